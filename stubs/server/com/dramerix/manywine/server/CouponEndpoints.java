/*
 * Stand-in for the mall backend's activity and coupon endpoints ("activity/", CouponService) and the buyer's own
 * coupons ("promotion/", CouponApi); also the activity and coupon rules the cart and orders share.
 */
package com.dramerix.manywine.server;

import com.dramerix.manywine.server.MallServer.Call;
import com.dramerix.manywine.server.MallServer.Fail;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dramerix.manywine.server.CartEndpoints.amount;
import static com.dramerix.manywine.server.CartEndpoints.cart;
import static com.dramerix.manywine.server.CatalogEndpoints.*;

final class CouponEndpoints {

    static void register(MallServer s) {
        s.on("activity/list", c -> arr(rows(s, "activities").filter(CouponEndpoints::live).map(a -> saleInfo(s, a, c.userId, null))
                .filter(info -> info.getAsJsonArray("productList").size() > 0)));
        s.on("activity/detailByCondition", c -> saleInfo(s, need(s, "activities", c.num("activityId")), c.userId, c.body.getAsJsonObject("queryCondition")));
        s.on("activity/coupon/list", c -> arr(rows(s, "coupons").filter(k -> num(k, "status") == 1).map(k -> couponInfo(s, k, c.userId))));
        s.on("activity/coupon/tags", c -> arr(rows(s, "couponTags").filter(t -> num(t, "status") == 1).map(t -> {
            JsonObject o = t.deepCopy();
            List<JsonObject> list = ints(t, "couponIds").map(id -> s.find("coupons", id)).filter(Objects::nonNull).map(k -> couponInfo(s, k, c.userId)).collect(Collectors.toList());
            o.add("couponList", arr(list.stream()));
            o.addProperty("count", list.size());
            o.addProperty("totalCount", list.stream().mapToInt(k -> num(k, "totalCount")).sum());
            o.addProperty("allReceivedCount", list.stream().mapToInt(k -> num(k, "allReceivedCount")).sum());
            o.addProperty("alreadyReceivedCount", list.stream().mapToInt(k -> num(k, "alreadyReceivedCount")).sum());
            o.addProperty("canBeStillReceived", list.stream().anyMatch(k -> bool(k, "canBeStillReceived")));
            return o;
        })));
        s.on("activity/coupon/banners", c -> arr(rows(s, "couponBanners").filter(b -> num(b, "bannerStatus") == 1 && num(b, "status") == 1)));
        s.on("activity/coupon/detail", c -> couponDetail(s, need(s, "coupons", c.num("id")), c.userId));
        s.on("activity/activityCouponListOfCarts", c -> arr(ints(c.body, "couponIds").map(id -> s.find("coupons", id)).filter(Objects::nonNull).map(k -> couponInfo(s, k, c.userId))));
        s.on("activity/receiveCoupon", CouponEndpoints::receive);
        s.on("promotion/coupon/mine", c -> {
            c.user();
            List<JsonObject> carts = c.body.has("buyerCartIds") ? ints(c.body, "buyerCartIds").map(id -> s.find("cartItems", id))
                    .filter(r -> r != null && num(r, "buyerId") == c.userId).collect(Collectors.toList()) : null;
            return arr(rows(s, "couponInstances").filter(i -> num(i, "buyerId") == c.userId && state(i) == c.num("couponInstanceStatus")).map(i -> {
                JsonObject o = i.deepCopy();
                JsonObject k = s.find("coupons", num(i, "couponId"));
                BigDecimal reached = carts == null || k == null ? BigDecimal.ZERO : couponAmount(s, k, carts);
                o.addProperty("instanceStatus", state(i));
                o.addProperty("canBeUsedInThisOrder", state(i) == 1 && reached.signum() > 0 && reached.compareTo(dec(i, "restrictionAmount")) >= 0);
                return o;
            }));
        });
    }

    private static Object receive(Call c) throws Fail {
        MallServer s = c.server;
        c.user();
        JsonObject k = need(s, "coupons", c.num("couponId"));
        if (!bool(couponInfo(s, k, c.userId), "canBeStillReceived")) {
            throw new Fail("1", num(k, "allReceivedCount") >= num(k, "totalCount") ? "优惠券已领完" : !liveCoupon(k) ? "活动已结束" : "您已领取过该优惠券");
        }
        long now = System.currentTimeMillis();
        k.addProperty("allReceivedCount", num(k, "allReceivedCount") + 1);
        s.insert("couponInstances", obj("couponId", num(k, "id"), "activityId", num(k, "activityId"), "sellId", 0, "buyerId", c.userId, "couponCode", "CP" + now,
                "startDt", now, "endDt", num(k, "effectiveType") == 1 ? now + lng(k, "effectiveDay") * 86400000L : lng(k, "endDt"), "instanceStatus", 1,
                "type", num(k, "type"), "couponName", text(k, "name"), "value", num(k, "value"), "restrictionAmount", dec(k, "restrictionAmount"),
                "description", text(k, "description"), "status", 1, "createDt", now(), "updateDt", now()));
        return null;
    }

    /** ActivitySaleInfo: the activity's items (filtered by a ChannelCondition when given) with the buyer's cart counts and totals. */
    static JsonObject saleInfo(MallServer s, JsonObject a, int userId, JsonObject cond) {
        List<JsonObject> carts = cart(s, userId);
        String filter = cond == null ? "" : text(cond, "filter");
        Stream<JsonObject> products = (cond == null ? rows(s, "products").filter(CatalogEndpoints::onSale) : query(s, cond)).filter(p -> num(p, "activityId") == num(a, "id"))
                .map(p -> saleItem(s, a, 0, p, userId, carts));
        Stream<JsonObject> packs = rows(s, "packages").filter(k -> num(k, "status") == 1 && num(k, "activityId") == num(a, "id") && text(k, "name").contains(filter))
                .map(k -> saleItem(s, a, 1, k, userId, carts));
        List<JsonObject> inActivity = carts.stream().filter(r -> inActivity(s, r, a)).collect(Collectors.toList());
        BigDecimal valid = sum(s, inActivity.stream().filter(r -> num(r, "isSelected") == 1));
        String[] promotion = promotion(a, valid);
        JsonObject o = obj("activity", activityView(a), "productList", arr(Stream.concat(products, packs)), "totalAmount", sum(s, inActivity.stream()),
                "validActivityAmount", valid, "discountAmount", discount(a, valid), "currentPromotionInfo", promotion[0], "morePromotionInfo", promotion[1]);
        o.addProperty("promotionTip", promotion[1].isEmpty() ? promotion[0] : promotion[1]);
        return o;
    }

    private static JsonObject saleItem(MallServer s, JsonObject a, int type, JsonObject item, int userId, List<JsonObject> carts) {
        int count = carts.stream().filter(r -> num(r, "type") == type && num(r, "extraId") == num(item, "id") && num(r, "saleWay") == 0).mapToInt(r -> num(r, "itemCount")).sum();
        BigDecimal unit = price(s, type, num(item, "id"), 0);
        JsonObject o = obj("type", type, "countInCart", count, "saleWay", 0, "unitPrice", unit, "amount", money(unit.multiply(BigDecimal.valueOf(count))),
                "outLimit", num(a, "limitCount") > 0 && count > num(a, "limitCount"), "activityLimitCount", num(a, "limitCount"));
        if (type == 0) {
            JsonObject p = simple(s, item, userId);
            p.addProperty("saleWay", 0);
            o.add("product", p);
        } else {
            o.add("productPackage", simplePack(s, item, userId));
        }
        return o;
    }

    /** The live activity a product (type 0) or package (type 1) takes part in, or null. */
    static JsonObject activityOf(MallServer s, int type, int extraId) {
        JsonObject item = s.find(type == 1 ? "packages" : "products", extraId);
        JsonObject a = item == null ? null : s.find("activities", num(item, "activityId"));
        return live(a) ? a : null;
    }

    /** Whether a cart row counts for an activity: its item takes part and it is sold spot (or is a package). */
    static boolean inActivity(MallServer s, JsonObject row, JsonObject a) {
        JsonObject of = activityOf(s, num(row, "type"), num(row, "extraId"));
        return of != null && num(of, "id") == num(a, "id") && (num(row, "type") == 1 || num(row, "saleWay") == 0);
    }

    static boolean live(JsonObject a) {
        long now = System.currentTimeMillis();
        return a != null && num(a, "status") == 1 && lng(a, "startDt") <= now && (lng(a, "endDt") == 0 || lng(a, "endDt") > now);
    }

    /** ActivityInfo as sent: the record with its rules written out in promotionDesc. */
    static JsonObject activityView(JsonObject a) {
        if (a == null) {
            return null;
        }
        JsonObject o = a.deepCopy();
        o.addProperty("promotionDesc", rules(a).map(r -> ruleText(a, r)).collect(Collectors.joining("|")));
        return o;
    }

    private static Stream<JsonObject> rules(JsonObject a) {
        return objs(a, "rules").sorted(Comparator.comparing(r -> dec(r, "amount")));
    }

    private static String ruleText(JsonObject a, JsonObject r) {
        return num(a, "type") == 4 ? "满" + plain(dec(r, "amount")) + "元享" + plain(dec(r, "discount").movePointLeft(1)) + "折"
                : "满" + plain(dec(r, "amount")) + "元减" + plain(dec(r, "reduce")) + "元";
    }

    private static JsonObject ruleMet(JsonObject a, BigDecimal amount) {
        return amount.signum() <= 0 ? null : rules(a).filter(r -> dec(r, "amount").compareTo(amount) <= 0).reduce((x, y) -> y).orElse(null);
    }

    /** What an activity takes off a selected amount: the best rule met (type 0 reduce, type 4 discount). */
    static BigDecimal discount(JsonObject a, BigDecimal amount) {
        JsonObject r = a == null ? null : ruleMet(a, amount);
        if (r == null) {
            return money(BigDecimal.ZERO);
        }
        return money(num(a, "type") == 4 ? amount.multiply(BigDecimal.valueOf(100).subtract(dec(r, "discount"))).movePointLeft(2) : dec(r, "reduce"));
    }

    /** {current promotion, next promotion} texts for an amount. */
    static String[] promotion(JsonObject a, BigDecimal amount) {
        JsonObject met = ruleMet(a, amount);
        JsonObject next = rules(a).filter(r -> dec(r, "amount").compareTo(amount) > 0).findFirst().orElse(null);
        return new String[] {met == null ? "" : "已满足" + ruleText(a, met) + "，已优惠" + plain(discount(a, amount)) + "元",
                next == null ? "" : "再买" + plain(dec(next, "amount").subtract(amount)) + "元，可享" + ruleText(a, next)};
    }

    /** CouponInfo with the buyer's counters (itemList only in the detail). */
    static JsonObject couponInfo(MallServer s, JsonObject k, int userId) {
        JsonObject o = k.deepCopy();
        o.remove("itemList");
        List<JsonObject> mine = rows(s, "couponInstances").filter(i -> userId > 0 && num(i, "buyerId") == userId && num(i, "couponId") == num(k, "id")).collect(Collectors.toList());
        o.addProperty("alreadyReceivedCount", mine.size());
        o.addProperty("validReceivedCount", mine.stream().filter(i -> state(i) == 1).count());
        o.addProperty("canBeStillReceived", liveCoupon(k) && num(k, "allReceivedCount") < num(k, "totalCount") && (num(k, "count") == 0 || mine.size() < num(k, "count")));
        return o;
    }

    static boolean liveCoupon(JsonObject k) {
        long now = System.currentTimeMillis();
        return num(k, "status") == 1 && (lng(k, "activityEndDate") == 0 || lng(k, "activityEndDate") > now) && (lng(k, "endDt") == 0 || lng(k, "endDt") > now);
    }

    /** The coupons that apply to a product (type 0) or package (type 1). */
    static JsonArray couponsOf(MallServer s, int type, int extraId, int userId) {
        return arr(rows(s, "coupons").filter(k -> liveCoupon(k) && applies(k, type, extraId)).map(k -> couponInfo(s, k, userId)));
    }

    static boolean applies(JsonObject k, int type, int extraId) {
        return objs(k, "itemList").anyMatch(it -> num(it, "itemType") == type && num(it, "itemId") == extraId);
    }

    /** The part of some cart rows a coupon applies to (its items, products in the coupon's sale way), in money. */
    static BigDecimal couponAmount(MallServer s, JsonObject k, List<JsonObject> rows) {
        return sum(s, rows.stream().filter(r -> applies(k, num(r, "type"), num(r, "extraId")) && (num(r, "type") == 1 || num(r, "saleWay") == num(k, "type"))));
    }

    private static JsonObject couponDetail(MallServer s, JsonObject k, int userId) {
        JsonObject o = couponInfo(s, k, userId);
        List<JsonObject> carts = cart(s, userId);
        o.add("itemList", arr(objs(k, "itemList").map(it -> {
            int type = num(it, "itemType"), id = num(it, "itemId"), saleWay = type == 1 ? 0 : num(k, "type");
            JsonObject item = s.find(type == 1 ? "packages" : "products", id);
            JsonObject row = carts.stream().filter(r -> num(r, "type") == type && num(r, "extraId") == id && num(r, "saleWay") == saleWay).findFirst().orElse(null);
            int selected = row != null && num(row, "isSelected") == 1 ? num(row, "itemCount") : 0;
            JsonObject x = it.deepCopy();
            copyInto(x, item, "itemName=name", "productCode=code", "productEnglishName=englishName", "productSpecification=specification");
            x.addProperty("itemTypeDesc", type == 1 ? "套餐" : "单品");
            x.addProperty("couponName", text(k, "name"));
            x.addProperty("buyerCartId", row == null ? 0 : num(row, "id"));
            x.addProperty("buyerCartSelectedCount", selected);
            x.addProperty("saleWay", saleWay);
            x.addProperty("totalAmount", money(price(s, type, id, saleWay).multiply(BigDecimal.valueOf(selected))));
            if (type == 1) {
                x.add("productPackage", simplePack(s, item, userId));
            } else {
                JsonObject p = simple(s, item, userId);
                p.addProperty("saleWay", saleWay);
                x.add("product", p);
            }
            return x;
        })));
        return o;
    }

    /** A coupon instance's status as the buyer sees it: 1 valid, -1 expired, 9 used. */
    static int state(JsonObject i) {
        long end = lng(i, "endDt");
        return num(i, "instanceStatus") == 1 && end > 0 && end < System.currentTimeMillis() ? -1 : num(i, "instanceStatus");
    }

    static BigDecimal sum(MallServer s, Stream<JsonObject> rows) {
        return money(rows.map(r -> amount(s, r)).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }
}
