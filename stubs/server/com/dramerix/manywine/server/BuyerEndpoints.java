/*
 * Stand-in for the mall backend's buyer endpoints under ApiConfig.BASE_URL (http/BuyerApi): accounts and SMS codes,
 * profile, levels, scores, address book, search and browse history, favourites, invoices and agent licences.
 */
package com.dramerix.manywine.server;

import com.dramerix.manywine.server.MallServer.Call;
import com.dramerix.manywine.server.MallServer.Fail;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dramerix.manywine.server.CatalogEndpoints.*;

final class BuyerEndpoints {

    static final String B = "buyer/";
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(MallServer s) {
        s.on(B + "sendCode", c -> {
            String phone = c.str("phone"), type = c.str("type");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail("20000", "手机号码格式不正确");
            }
            if ("1".equals(type) && byPhone(s, phone) != null) {
                throw new Fail("10000", "该手机号已注册");
            }
            if (!"1".equals(type) && byPhone(s, phone) == null) {
                throw new Fail("10006", "用户不存在");
            }
            s.smsCodes.put(phone + ":" + type, String.format("%06d", RANDOM.nextInt(1000000)));
            return null;
        });
        s.on(B + "login", c -> {
            JsonObject u = account(c);
            if (!text(u, "password").equals(c.str("password"))) {
                throw new Fail("10005", "用户名或密码错误");
            }
            return signIn(s, u);
        });
        s.on(B + "loginWithSMS", c -> {
            JsonObject u = account(c);
            checkCode(c, "3", true);
            return signIn(s, u);
        });
        s.on(B + "loginWithWechat", c -> {
            JsonObject u = wechat(s, c.str("wechatOpenId"));
            if (u == null) {
                throw new Fail("10006", "该微信未绑定账号");
            }
            return signIn(s, u);
        });
        s.on(B + "register", c -> {
            if (byPhone(s, phone(c)) != null) {
                throw new Fail("10000", "该手机号已注册");
            }
            checkCode(c, "1", true);
            return signIn(s, newUser(c));
        });
        s.on(B + "bindAccount", c -> {
            String openId = c.str("wechatOpenId");
            JsonObject u = byPhone(s, phone(c)), other = wechat(s, openId);
            if (openId.isEmpty()) {
                throw new Fail("20000", "参数错误");
            }
            if (other != null && other != u) {
                throw new Fail("10018", "该微信已绑定其他账号");
            }
            if (c.num("bindType") == 1) {
                if (u == null || num(u, "id") != c.userId) {
                    throw new Fail("10011", "用户身份验证失败");
                }
            } else if (u == null) {
                checkCode(c, "1", true);
                u = newUser(c);
            } else {
                checkCode(c, "3", true);
            }
            u.addProperty("wxOpenId", openId);
            return signIn(s, u);
        });
        s.on(B + "unbindAccount", c -> {
            c.user().addProperty("wxOpenId", "");
            return null;
        });
        s.on(B + "checkAccountExist", c -> byPhone(s, phone(c)) != null ? "1" : "0");
        s.on(B + "checkAccount", c -> {
            String phone = phone(c);
            return first(s, "staffUsers", r -> text(r, "phone").equals(phone)) != null ? 2 : byPhone(s, phone) != null ? 1 : 0;
        });
        s.on(B + "checkRegisterVerifyCode", c -> {
            checkCode(c, "1", false);
            return null;
        });
        s.on(B + "checkResetVerifyCode", c -> {
            checkCode(c, "2", false);
            return null;
        });
        s.on(B + "resetPwd", c -> {
            JsonObject u = account(c);
            checkCode(c, "2", true);
            u.addProperty("password", password(c));
            return view(s, u);
        });
        s.on(B + "detail", c -> c.has("sellId") ? SellEndpoints.detail(c) : view(s, c.user()));
        s.on(B + "modify", c -> {
            JsonObject u = copyInto(c.user(), c.body, "name", "gender", "realname", "birthday", "avatar", "locationCode");
            if (c.has("contact")) {
                u.addProperty("contact", plain(c.str("contact")));
            }
            return view(s, u);
        });
        s.on(B + "uploadUserAvatar", c -> MallEndpoints.upload(c, "avatar"));
        s.on(B + "authApply", c -> {
            JsonObject u = copyInto(c.user(), c.body, "locationCode", "companyName", "companyType", "companyAddress", "license", "companyCard", "realname",
                    "registerNumber");
            u.addProperty("buyerStatus", 0);
            rows(s, "authApplies").filter(a -> num(a, "buyerId") == num(u, "id") && num(a, "status") == 0).collect(Collectors.toList())
                    .forEach(a -> s.table("authApplies").remove(a));
            s.insert("authApplies", obj("buyerId", num(u, "id"), "status", 0, "statusDesc", "待审核", "createDt", now()));
            return view(s, u);
        });
        s.on(B + "customService", c -> service(s, c.userId > 0 ? c.user() : null));
        s.on(B + "customServiceByUserName", c -> service(s, account(c)));
        s.on(B + "buyerLevelAround", c -> {
            JsonObject u = c.user();
            List<JsonObject> ladder = levels(s).collect(Collectors.toList());
            int at = Math.max(0, ladder.indexOf(s.find("buyerLevels", num(u, "buyerLevel"))));
            int from = Math.max(0, Math.min(at - 1, ladder.size() - 3));
            JsonObject around = obj("buyerAuthStatus", num(u, "buyerStatus") == 1 ? 1 : 0, "currentPos", at - from + 1);
            String[] keys = {"leftBuyerLevel", "middleBuyerLevel", "rightBuyerLevel"};
            for (int i = 0; i < 3 && from + i < ladder.size(); i++) {
                around.add(keys[i], ladder.get(from + i));
            }
            return around;
        });
        s.on(B + "buyerScoreRecordList", c -> {
            long from = time(c.str("startTime"), false), to = time(c.str("endTime"), true);
            return page(c, mine(c, "scoreRecords").filter(r -> lng(r, "createDt") >= from && lng(r, "createDt") <= to).sorted(newest("createDt")));
        });
        s.on(B + "getDefaultSubmitOrderInfo", c -> {
            JsonObject info = obj("score", lng(c.user(), "score"));
            mine(c, "addresses").filter(a -> num(a, "isDefault") == 1).findFirst().ifPresent(a -> info.add("defaultDeliveryAddress", a));
            return info;
        });
        s.on(B + "buyerDeliveryAddresses", c -> arr(mine(c, "addresses")));
        s.on(B + "addBuyerDeliveryAddress", c -> {
            JsonObject a = s.insert("addresses", address(c, obj("buyerId", num(c.user(), "id"), "status", 1)));
            if (num(a, "isDefault") == 1 || mine(c, "addresses").count() == 1) {
                makeDefault(c, "addresses", a);
            }
            return a;
        });
        s.on(B + "modifyBuyerDeliveryAddress", c -> {
            JsonObject a = address(c, own(c, "addresses", num(in(c, "address"), "id")));
            if (num(a, "isDefault") == 1) {
                makeDefault(c, "addresses", a);
            }
            return a;
        });
        s.on(B + "deleteBuyerDeliveryAddress", c -> {
            JsonObject a = own(c, "addresses", num(in(c, "address"), "id"));
            s.table("addresses").remove(a);
            if (num(a, "isDefault") == 1) {
                mine(c, "addresses").findFirst().ifPresent(next -> next.addProperty("isDefault", 1));
            }
            return null;
        });
        s.on(B + "checkBuyerDeliveryMobile", c -> {
            if (!plain(c.str("code")).matches("1\\d{10}")) {
                throw new Fail("20000", "手机号码格式不正确");
            }
            return null;
        });
        s.on(B + "searchHistory", c -> arr(mine(c, "searchHistories").sorted(newest("id")).limit(10).map(r -> new JsonPrimitive(text(r, "searchContent")))));
        s.on(B + "addSearchHistory", c -> {
            String word = c.str("searchContent").trim();
            if (!word.isEmpty()) {
                remove(c, "searchHistories", r -> text(r, "searchContent").equals(word));
                s.insert("searchHistories", obj("buyerId", c.userId, "searchContent", word, "createDt", now()));
            }
            return null;
        });
        s.on(B + "browseHistory", c -> page(c, withProducts(s, mine(c, "browseHistory").sorted(newest("updateDt")))));
        s.on(B + "deleteBrowseHistoryBatch", c -> remove(c, "browseHistory", r -> ids(c).contains(num(r, "id"))));
        s.on(B + "clearBrowseHistory", c -> remove(c, "browseHistory", r -> true));
        s.on(B + "favourite", c -> favourite(c, c.num("productId")));
        s.on(B + "favouriteBatch", c -> {
            for (int productId : ids(c)) {
                favourite(c, productId);
            }
            return null;
        });
        s.on(B + "cancelFavourite", c -> remove(c, "favourites", r -> num(r, "productId") == c.num("productId")));
        s.on(B + "cancelFavouriteBatch", c -> remove(c, "favourites", r -> ids(c).contains(num(r, "id"))));
        s.on(B + "favouriteList", c -> arr(withProducts(s, mine(c, "favourites").sorted(newest("id")))));
        s.on(B + "getCouponListByInstanceStatus", c -> arr(mine(c, "couponInstances").filter(i -> legacyState(i) == c.num("couponInstanceStatus")).map(i -> {
            JsonObject o = copy(i, "id", "couponId", "couponCode", "startDt", "endDt", "buyerId", "userId=buyerId", "couponValue=value", "maxDiscount=value", "couponName",
                    "couponDescription=description", "minAmount=restrictionAmount");
            o.addProperty("instanceStatus", legacyState(i));
            o.addProperty("status", 1);
            o.addProperty("couponType", 2);
            o.addProperty("restrictionType", dec(i, "restrictionAmount").signum() > 0 ? 1 : 0);
            o.addProperty("isStart", lng(i, "startDt") > System.currentTimeMillis() ? 0 : 1);
            return o;
        })));
        s.on(B + "invoice/list", c -> arr(mine(c, "invoices")));
        s.on(B + "invoice/add", c -> {
            JsonObject inv = s.insert("invoices", invoice(c, obj("buyerId", num(c.user(), "id"))));
            if (num(inv, "isDefault") == 1) {
                makeDefault(c, "invoices", inv);
            }
            return inv;
        });
        s.on(B + "invoice/modify", c -> {
            JsonObject inv = invoice(c, own(c, "invoices", num(in(c, "buyerInvoice"), "id")));
            if (num(inv, "isDefault") == 1) {
                makeDefault(c, "invoices", inv);
            }
            return inv;
        });
        s.on(B + "agentLicenseList", c -> arr(mine(c, "agentLicenses").sorted(newest("id"))));
        s.on(B + "createAgentLicense", c -> s.insert("agentLicenses", license(c, obj("buyerId", num(c.user(), "id"), "createDt", now()))));
        s.on(B + "modifyAgentLicense", c -> license(c, own(c, "agentLicenses", num(in(c, "agentLicense"), "id"))));
    }

    private static JsonObject signIn(MallServer s, JsonObject u) throws Fail {
        if (num(u, "status") == -9 || num(u, "buyerStatus") == -9) {
            throw new Fail("100062", "账号已被禁用");
        }
        return view(s, u);
    }

    /** The User JSON of a user record: its default address and location names filled in. */
    static JsonObject view(MallServer s, JsonObject u) {
        JsonObject v = u.deepCopy();
        JsonObject a = rows(s, "addresses").filter(r -> num(r, "buyerId") == num(u, "id") && num(r, "isDefault") == 1).findFirst().orElse(null);
        v.addProperty("defaultPreAddress", a == null ? "" : text(a, "level1LocationName") + text(a, "level2LocationName") + text(a, "level3LocationName"));
        v.addProperty("defaultAddressDetail", a == null ? "" : text(a, "address"));
        return locate(s, v, text(u, "locationCode"));
    }

    /** Puts a user on a level of the ladder (the level fields product views read from the record). */
    static void level(JsonObject u, JsonObject level) {
        copyInto(u, level, "buyerLevel=id", "buyerLevelName=name", "buyerLevelType=type", "buyerLevelRank=rank");
    }

    static Stream<JsonObject> levels(MallServer s) {
        return rows(s, "buyerLevels").sorted(Comparator.comparingInt(l -> num(l, "rank")));
    }

    private static JsonObject newUser(Call c) throws Fail {
        MallServer s = c.server;
        JsonObject staff = first(s, "staffUsers", r -> c.has("staffUserPhone") && text(r, "phone").equals(c.str("staffUserPhone")));
        JsonObject u = obj("phone", phone(c), "password", password(c), "avatar", "", "contact", phone(c), "name", "", "realname", "", "gender", 0,
                "birthday", "", "companyName", "", "locationCode", "", "license", "", "buyerType", 0, "buyerStatus", 0, "staffUserId",
                staff == null ? 0 : num(staff, "id"), "score", 0, "experience", 0, "status", 1, "wxOpenId", "", "companyCard", "", "companyAddress", "",
                "companyType", "", "registerNumber", "", "createDt", now());
        levels(s).findFirst().ifPresent(l -> level(u, l));
        return s.insert("users", u);
    }

    private static String password(Call c) throws Fail {
        if (!c.has("password")) {
            throw new Fail("10002", "密码不能为空");
        }
        return c.str("password");
    }

    private static JsonObject account(Call c) throws Fail {
        JsonObject u = byPhone(c.server, phone(c));
        if (u == null) {
            throw new Fail("10006", "用户不存在");
        }
        return u;
    }

    private static String phone(Call c) throws Fail {
        if (!c.has("userName")) {
            throw new Fail("10001", "用户名不能为空");
        }
        return plain(c.str("userName"));
    }

    /** Undoes the app's CipherUtil (Base64 of the UTF-8 text). */
    private static String plain(String ciphered) throws Fail {
        try {
            return new String(Base64.getDecoder().decode(ciphered), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail("20000", "参数错误");
        }
    }

    private static JsonObject byPhone(MallServer s, String phone) {
        return first(s, "users", r -> text(r, "phone").equals(phone));
    }

    private static JsonObject wechat(MallServer s, String openId) {
        return first(s, "users", r -> !openId.isEmpty() && text(r, "wxOpenId").equals(openId));
    }

    /** Checks the request's verifyCode against the last code sent to its userName for an SMS type. */
    private static void checkCode(Call c, String type, boolean consume) throws Fail {
        String key = phone(c) + ":" + type, sent = c.server.smsCodes.get(key);
        if (!c.has("verifyCode")) {
            throw new Fail("10013", "验证码不能为空");
        }
        if (sent == null) {
            throw new Fail("10004", "验证码已失效，请重新获取");
        }
        if (!sent.equals(c.str("verifyCode"))) {
            throw new Fail("10003", "验证码错误");
        }
        if (consume) {
            c.server.smsCodes.remove(key);
        }
    }

    /** CustomService / CustomServiceInfo: the service line and the buyer's salesman (blank when anonymous). */
    private static JsonObject service(MallServer s, JsonObject u) {
        JsonObject staff = u == null ? null : s.find("staffUsers", num(u, "staffUserId"));
        JsonObject o = copy(s.table("customServices").get(0).getAsJsonObject(), "customServicePhone", "customServiceQQ");
        o.addProperty("staffUserId", staff == null ? 0 : num(staff, "id"));
        o.addProperty("staffName", staff == null ? "" : text(staff, "name"));
        o.addProperty("staffContact", staff == null ? "" : text(staff, "phone"));
        return o;
    }

    /** Fills locationName / parentLocationCode / parentLocationName of an area code from addressCodes. */
    private static JsonObject locate(MallServer s, JsonObject v, String code) {
        JsonObject place = code(s, code), parent = place == null ? null : code(s, text(place, "parentCode"));
        v.addProperty("locationName", place == null ? "" : text(place, "fullName"));
        v.addProperty("parentLocationCode", parent == null ? "" : text(parent, "code"));
        v.addProperty("parentLocationName", parent == null ? "" : text(parent, "fullName"));
        return v;
    }

    private static JsonObject address(Call c, JsonObject a) throws Fail {
        copyInto(a, in(c, "address"), "contactPhone", "contactName", "address", "description", "isDefault", "level1LocationCode", "level2LocationCode",
                "level3LocationCode");
        for (int i = 1; i <= 3; i++) {
            JsonObject place = code(c.server, text(a, "level" + i + "LocationCode"));
            a.addProperty("level" + i + "LocationName", "-1".equals(text(a, "level" + i + "LocationCode")) ? "城区" : place == null ? "" : text(place, "fullName"));
        }
        return a;
    }

    private static JsonObject invoice(Call c, JsonObject inv) throws Fail {
        copyInto(inv, in(c, "buyerInvoice"), "name", "taxNumber", "invoiceType", "contentType", "isDefault");
        inv.addProperty("status", 1);
        inv.addProperty("invoiceTypeDesc", num(inv, "invoiceType") == 1 ? "增值税发票" : "普通发票");
        return inv;
    }

    private static JsonObject license(Call c, JsonObject l) throws Fail {
        copyInto(l, in(c, "agentLicense"), "locationCode", "locationLevel", "companyName", "companyType", "registerNumber", "idPic", "address", "licensePic",
                "description");
        l.addProperty("licenseStatus", 0);
        l.addProperty("licenseStatusDesc", "待审核");
        l.addProperty("updateDt", now());
        return locate(c.server, l, text(l, "locationCode"));
    }

    /** The legacy CouponInstance status (0 unused, 1 used, 9 expired) of a coupon instance. */
    private static int legacyState(JsonObject i) {
        int state = CouponEndpoints.state(i);
        return state == 9 ? 1 : state == -1 ? 9 : state == 1 ? 0 : -1;
    }

    private static Object favourite(Call c, int productId) throws Fail {
        need(c.server, "products", productId);
        if (mine(c, "favourites").noneMatch(r -> num(r, "productId") == productId)) {
            c.server.insert("favourites", obj("buyerId", c.userId, "productId", productId, "status", 1, "createDt", now(), "updateDt", now()));
        }
        return null;
    }

    /** Favourite / history rows with the product's current name, picture and price. */
    private static Stream<JsonObject> withProducts(MallServer s, Stream<JsonObject> rows) {
        return rows.map(r -> {
            JsonObject p = s.find("products", num(r, "productId"));
            JsonObject v = copyInto(r.deepCopy(), p, "productThumbnail=thumbnail", "productName=name", "unit", "bottlesPerBox", "attrLabel", "medal");
            v.addProperty("productPriceForUser", price(s, 0, num(r, "productId"), 0));
            return v;
        });
    }

    // ---- helpers shared with SellEndpoints ----

    static JsonObject first(MallServer s, String table, Predicate<JsonObject> test) {
        return rows(s, table).filter(test).findFirst().orElse(null);
    }

    /** The caller's rows of a table (by buyerId); Fail 10011 when not logged in. */
    static Stream<JsonObject> mine(Call c, String table) throws Fail {
        int uid = num(c.user(), "id");
        return rows(c.server, table).filter(r -> num(r, "buyerId") == uid);
    }

    /** The caller's row of a table with this id, or Fail. */
    static JsonObject own(Call c, String table, int id) throws Fail {
        JsonObject r = c.server.find(table, id);
        if (r == null || num(r, "buyerId") != num(c.user(), "id")) {
            throw new Fail("20000", "记录不存在");
        }
        return r;
    }

    /** An object of the request body, or Fail. */
    static JsonObject in(Call c, String key) throws Fail {
        if (!c.body.has(key) || !c.body.get(key).isJsonObject()) {
            throw new Fail("20000", "参数错误");
        }
        return c.body.getAsJsonObject(key);
    }

    /** Newest first, by a number or a "yyyy-MM-dd HH:mm:ss" text. */
    static Comparator<JsonObject> newest(String key) {
        return Comparator.comparing((JsonObject r) -> r.has(key) && r.get(key).getAsJsonPrimitive().isNumber() ? String.format("%020d", lng(r, key))
                : text(r, key)).reversed();
    }

    /** The offset / limit window of a list (limit 0 = all). */
    static JsonArray page(Call c, Stream<JsonObject> rows) {
        int limit = c.num("limit");
        return arr(rows.skip(Math.max(0, c.num("offset"))).limit(limit > 0 ? limit : Long.MAX_VALUE));
    }

    private static void makeDefault(Call c, String table, JsonObject chosen) throws Fail {
        mine(c, table).forEach(r -> r.addProperty("isDefault", r == chosen ? 1 : 0));
    }

    private static Object remove(Call c, String table, Predicate<JsonObject> test) throws Fail {
        mine(c, table).filter(test).collect(Collectors.toList()).forEach(r -> c.server.table(table).remove(r));
        return null;
    }

    private static List<Integer> ids(Call c) {
        return ints(c.body, "ids").collect(Collectors.toList());
    }

    private static long time(String text, boolean end) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                long t = new SimpleDateFormat(pattern).parse(text.trim()).getTime();
                return end && pattern.length() == 10 ? t + 86399999L : t;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return end ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
}
