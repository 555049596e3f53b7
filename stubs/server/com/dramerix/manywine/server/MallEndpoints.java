/*
 * Stand-in for the mall backend's common endpoints ("common/", MallApi: version, config, area codes, logistics,
 * image upload), push messages ("pushMessage/", PushMessageApi) and the agreement pages (GET text/html).
 */
package com.dramerix.manywine.server;

import com.dramerix.manywine.server.MallServer.Call;
import com.dramerix.manywine.server.MallServer.Fail;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dramerix.manywine.server.CatalogEndpoints.*;

final class MallEndpoints {

    static void register(MallServer s) {
        page(s, "agreementuse", "一支酒用户使用协议", "欢迎使用一支酒。注册即表示您同意遵守本平台的交易规则，妥善保管账户与密码，并对账户下的行为负责。");
        page(s, "agreementagent", "一支酒包销协议", "包销商在包销期内享有约定地区该商品的独家销售权，并须在包销期内完成约定的提货数量。");
        page(s, "agreementpayment/", "一支酒支付协议", "订单须在规定时间内完成支付，逾期未付的订单将自动取消；线下支付以到账为准。");
        // The bytes served here under the Android package content type are only the text "ManyWine
        // " plus the version name, not a ZIP archive as a real Android package is, so an installer
        // cannot open what the upgrade URL returns.
        rows(s, "versions").forEach(v -> s.page(text(v, "upgradeUrl"), "application/vnd.android.package-archive",
                ("ManyWine " + text(v, "versionName")).getBytes(StandardCharsets.UTF_8)));

        s.on("common/version", c -> {
            JsonObject v = rows(s, "versions").filter(x -> num(x, "clientType") == c.num("clientType")).max(Comparator.comparingInt(x -> num(x, "versionCode"))).orElse(null);
            if (v == null) {
                return null;
            }
            JsonObject o = v.deepCopy();
            o.addProperty("upgradeUrl", s.baseUrl() + text(v, "upgradeUrl"));
            o.addProperty("needUpgrade", num(v, "versionCode") > c.num("versionCode"));
            return o;
        });
        s.on("common/configList", c -> arr(rows(s, "configs")));
        s.on("common/province", c -> arr(rows(s, "addressCodes").filter(a -> num(a, "level") == 1)));
        s.on("common/cityOfProvince", c -> arr(rows(s, "addressCodes").filter(a -> num(a, "level") == 2 && text(a, "parentCode").equals(c.str("code")))));
        s.on("common/districtOfCity", c -> arr(rows(s, "addressCodes").filter(a -> num(a, "level") == 3 && text(a, "parentCode").equals(c.str("code")))));
        s.on("common/logisticState", c -> {
            JsonArray traces = arr(rows(s, "logisticTraces").filter(t -> text(t, "logisticCode").equals(c.str("logisticCode"))).map(t -> copy(t, "acceptTime", "acceptStation")));
            int state = rows(s, "logisticTraces").filter(t -> text(t, "logisticCode").equals(c.str("logisticCode"))).reduce((x, y) -> y).map(t -> num(t, "state")).orElse(0);
            return obj("shipperCode", c.str("logisticCompanyCode"), "logisticCode", c.str("logisticCode"), "state", state, "traces", traces);
        });
        s.on("common/uploadImg", c -> upload(c, "image"));

        s.on("pushMessage/collect", c -> {
            c.user();
            rows(s, "pushClients").filter(p -> text(p, "clientId").equals(c.str("clientId"))).forEach(p -> s.table("pushClients").remove(p));
            return s.insert("pushClients", obj("clientId", c.str("clientId"), "userId", c.userId, "createDt", now()));
        });
        s.on("pushMessage/history", c -> {
            c.user();
            int limit = c.num("limit");
            return arr(rows(s, "pushMessages").filter(m -> num(m, "customerId") == c.userId).sorted(Comparator.comparingInt(m -> -num(m, "id")))
                    .skip(c.num("offset")).limit(limit > 0 ? limit : Long.MAX_VALUE));
        });
        s.on("pushMessage/unReadMessageCount", c -> {
            c.user();
            return rows(s, "pushMessages").filter(m -> num(m, "customerId") == c.userId && num(m, "status") == 0).count();
        });
        s.on("pushMessage/readAll", c -> {
            c.user();
            rows(s, "pushMessages").filter(m -> num(m, "customerId") == c.userId && num(m, "status") == 0).forEach(m -> {
                m.addProperty("status", 1);
                m.addProperty("updateDt", now() + ".0");
            });
            return null;
        });
        s.on("pushMessage/clearAll", c -> {
            c.user();
            rows(s, "pushMessages").filter(m -> num(m, "customerId") == c.userId).forEach(m -> s.table("pushMessages").remove(m));
            return null;
        });
        s.on("pushMessage/removeOne", c -> {
            c.user();
            JsonObject m = s.find("pushMessages", c.num("id"));
            if (m == null || num(m, "customerId") != c.userId) {
                throw new Fail("20000", "消息不存在");
            }
            s.table("pushMessages").remove(m);
            return null;
        });
    }

    private static void page(MallServer s, String path, String title, String text) {
        s.page(path, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the file of a multipart part (table uploads) and answers the URL this server serves it at. */
    static String upload(Call c, String part) throws Fail {
        String body = new String(c.raw, StandardCharsets.ISO_8859_1);
        String type = c.contentType == null ? "" : c.contentType;
        int at = body.indexOf("name=\"" + part + "\"");
        if (at < 0 || !type.contains("boundary=")) {
            throw new Fail("20000", "没有上传文件");
        }
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        int start = body.indexOf("\r\n\r\n", at) + 4;
        String head = body.substring(at, start);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
        Matcher mime = Pattern.compile("Content-Type:\\s*([^\\r\\n]+)", Pattern.CASE_INSENSITIVE).matcher(head);
        String fileName = name.find() ? new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : part;
        byte[] bytes = Arrays.copyOfRange(c.raw, start, body.indexOf(boundary, start));
        JsonObject file = c.server.insert("uploads", obj("fileName", fileName, "contentType", mime.find() ? mime.group(1).trim() : "application/octet-stream",
                "size", bytes.length, "createDt", now()));
        String path = "upload/" + num(file, "id") + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
        file.addProperty("path", path);
        c.server.page(path, text(file, "contentType"), bytes);
        return c.server.baseUrl() + path;
    }
}
