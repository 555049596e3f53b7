/*
 * Stand-in for the ManyWine mall backend (not the real server): a small HTTP server on 127.0.0.1 built on
 * the JDK's com.sun.net.httpserver and Gson. Its state lives in memory, seeded from seed.json and seed-accounts.json beside
 * this file; every endpoint computes its reply from that state and the request, with the envelope
 * {"code","msg","message","data"} the app reads. Endpoints are registered by the *Endpoints classes.
 */
package com.dramerix.manywine.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class MallServer {

    /** One endpoint: answers the data of a success reply, or throws Fail for a business error. */
    public interface Handler {
        Object handle(Call call) throws Fail;
    }

    /** A business error: sent as {"code": code, "msg": message, "message": message}. */
    public static final class Fail extends Exception {
        public final String code;

        public Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its path, JSON body (empty for multipart), the caller's user id (0 when anonymous) and raw bytes. */
    public static final class Call {
        public final MallServer server;
        public final String path;
        public final JsonObject body;
        public final int userId;
        public final byte[] raw;
        public final String contentType;

        Call(MallServer server, String path, JsonObject body, int userId, byte[] raw, String contentType) {
            this.server = server;
            this.path = path;
            this.body = body;
            this.userId = userId;
            this.raw = raw;
            this.contentType = contentType;
        }

        public boolean has(String key) {
            return body.has(key) && !body.get(key).isJsonNull() && !body.get(key).getAsString().isEmpty();
        }

        public String str(String key) {
            return has(key) ? body.get(key).getAsString() : "";
        }

        public int num(String key) {
            return has(key) ? body.get(key).getAsInt() : 0;
        }

        /** The logged-in caller's user record, or Fail 10011 when the userId header names nobody. */
        public JsonObject user() throws Fail {
            JsonObject user = server.find("users", userId);
            if (user == null) {
                throw new Fail("10011", "用户身份验证失败");
            }
            return user;
        }
    }

    public static final String USER_HEADER = "userId";
    private static MallServer instance;

    public final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, Handler> handlers = new HashMap<>();
    /** Files answered to GET by path (agreement pages, uploaded images): {content type, bytes}. */
    private final Map<String, Object[]> pages = new HashMap<>();
    /** The in-memory state: each top-level key of seed.json is a table (a JSON array of records with "id"). */
    public JsonObject db;
    /** The last SMS code "sent" to each phone number, by "phone:type"; tests and the start read it here. */
    public final Map<String, String> smsCodes = new HashMap<>();
    private final HttpServer http;

    private MallServer() throws IOException {
        reset();
        BuyerEndpoints.register(this);
        SellEndpoints.register(this);
        CatalogEndpoints.register(this);
        CartEndpoints.register(this);
        CouponEndpoints.register(this);
        MallEndpoints.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server once per JVM and points the app's manywine.server setting at it. */
    public static synchronized MallServer get() {
        if (instance == null) {
            try {
                instance = new MallServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("manywine.server", instance.baseUrl());
        }
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Drops every change and reloads the seed data. */
    public synchronized void reset() {
        db = new JsonObject();
        for (String file : new String[] {"seed.json", "seed-accounts.json"}) {
            try (InputStream in = MallServer.class.getResourceAsStream(file)) {
                JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                    db.add(e.getKey(), e.getValue());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        smsCodes.clear();
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public void page(String path, String type, byte[] bytes) {
        pages.put(path, new Object[] {type, bytes});
    }

    public JsonArray table(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    public JsonObject find(String table, int id) {
        for (JsonElement e : table(table)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Adds a record to a table with the next free id, and answers it. */
    public JsonObject insert(String table, JsonObject record) {
        int max = 0;
        for (JsonElement e : table(table)) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        }
        record.addProperty("id", max + 1);
        table(table).add(record);
        return record;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] raw = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Handler handler = handlers.get(path);
        Object[] page = pages.get(path);
        if (page != null && "GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, (String) page[0], (byte[]) page[1]);
            return;
        }
        if (handler == null) {
            send(exchange, 404, "text/plain", ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject reply = new JsonObject();
        try {
            JsonObject body = new JsonObject();
            if (type != null && type.startsWith("application/json") && raw.length > 0) {
                body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String uid = exchange.getRequestHeaders().getFirst(USER_HEADER);
            int userId = uid == null || uid.isEmpty() ? 0 : Integer.parseInt(uid);
            Object data;
            synchronized (this) {
                data = handler.handle(new Call(this, path, body, userId, raw, type));
            }
            reply.addProperty("code", "0");
            reply.addProperty("msg", "成功");
            reply.addProperty("message", "成功");
            if (data != null) {
                reply.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
            }
        } catch (Fail fail) {
            reply.addProperty("code", fail.code);
            reply.addProperty("msg", fail.getMessage());
            reply.addProperty("message", fail.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.addProperty("code", "1");
            reply.addProperty("msg", "服务器错误");
            reply.addProperty("message", "服务器错误");
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
