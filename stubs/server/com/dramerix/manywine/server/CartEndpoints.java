/*
 * Stand-in for the mall backend's buyer cart endpoints ("cart/", BuyerCartApi): rows of table cartItems,
 * priced from the products and packages, grouped by activity and sale way.
 */
package com.dramerix.manywine.server;

import com.dramerix.manywine.server.MallServer.Call;
import com.dramerix.manywine.server.MallServer.Fail;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.dramerix.manywine.server.CatalogEndpoints.*;
import static com.dramerix.manywine.server.CouponEndpoints.*;

final class CartEndpoints {

    static void register(MallServer s) {
        s.on("cart/list", c -> {
            c.user();
            return arr(cart(s, c.userId).stream().map(r -> view(s, r)));
        });
        s.on("cart/group/list", c -> {
            c.user();
            return groups(s, c.userId);
        });
        s.on("cart/add", c -> {
            c.user();
            JsonObject in = c.body.getAsJsonObject("buyerCart");
            JsonObject row = row(s, c.userId, num(in, "type"), num(in, "extraId"), num(in, "saleWay"));
            return put(s, c.userId, num(in, "type"), num(in, "extraId"), num(in, "saleWay"), (row == null ? 0 : num(row, "itemCount")) + num(in, "itemCount"));
        });
        s.on("cart/modify", c -> {
            JsonObject in = c.body.getAsJsonObject("buyerCart");
            JsonObject row = mine(c, num(in, "id"));
            JsonObject kept = put(s, c.userId, num(row, "type"), num(row, "extraId"), num(row, "saleWay"), num(in, "itemCount"));
            if (kept != null) {
                kept.addProperty("isSelected", num(in, "isSelected"));
            }
            return null;
        });
        s.on("cart/modifySelectStatusBatch", c -> {
            c.user();
            for (int id : ints(c.body, "buyerCartIds").collect(Collectors.toList())) {
                mine(c, id).addProperty("isSelected", c.num("isSelected"));
            }
            return null;
        });
        s.on("cart/deleteBatch", c -> {
            c.user();
            for (int id : ints(c.body, "buyerCartIds").collect(Collectors.toList())) {
                s.table("cartItems").remove(mine(c, id));
            }
            return null;
        });
        s.on("cart/selectAll", c -> {
            c.user();
            cart(s, c.userId).forEach(r -> r.addProperty("isSelected", 1));
            return null;
        });
        s.on("cart/cancelSelectAll", c -> {
            c.user();
            cart(s, c.userId).forEach(r -> r.addProperty("isSelected", 0));
            return null;
        });
        s.on("cart/changeProductInCart", c -> {
            c.user();
            put(s, c.userId, c.num("itemType"), c.num("itemId"), c.num("saleWay"), c.num("itemCount"));
            return null;
        });
        s.on("cart/productActivityInfo", c -> {
            c.user();
            JsonObject a = activityOf(s, c.num("type"), c.num("extraId"));
            return a == null || c.num("type") == 0 && c.num("saleWay") != 0 ? null : activityInfo(s, a, c.userId);
        });
    }

    /** The buyer's cart rows, newest first. */
    static List<JsonObject> cart(MallServer s, int userId) {
        return rows(s, "cartItems").filter(r -> userId > 0 && num(r, "buyerId") == userId).sorted(Comparator.comparingInt(r -> -num(r, "id"))).collect(Collectors.toList());
    }

    /** A cart row's price: unit price by sale way times its count. */
    static BigDecimal amount(MallServer s, JsonObject row) {
        return price(s, num(row, "type"), num(row, "extraId"), num(row, "saleWay")).multiply(BigDecimal.valueOf(num(row, "itemCount")));
    }

    private static JsonObject row(MallServer s, int userId, int type, int extraId, int saleWay) {
        return cart(s, userId).stream().filter(r -> num(r, "type") == type && num(r, "extraId") == extraId && num(r, "saleWay") == saleWay).findFirst().orElse(null);
    }

    private static JsonObject mine(Call c, int id) throws Fail {
        c.user();
        JsonObject row = c.server.find("cartItems", id);
        if (row == null || num(row, "buyerId") != c.userId) {
            throw new Fail("20000", "购物车中没有该商品");
        }
        return row;
    }

    /** Sets the count of an item in the cart (0 removes it); a new or grown row is selected. Answers the row, or null when removed. */
    private static JsonObject put(MallServer s, int userId, int type, int extraId, int saleWay, int count) throws Fail {
        JsonObject row = row(s, userId, type, extraId, saleWay);
        if (count <= 0) {
            if (row != null) {
                s.table("cartItems").remove(row);
            }
            return null;
        }
        JsonObject item = need(s, type == 1 ? "packages" : "products", extraId);
        if (type == 1 ? num(item, "status") != 1 : !onSale(item)) {
            throw new Fail("30001", "商品已下架");
        }
        int stock = type == 1 ? Integer.MAX_VALUE : saleWay == 1 ? (bool(item, "sellSample") ? num(item, "sampleLimit") : 0)
                : num(item, saleWay == 2 ? "preSaleStorageCount" : "spotStorageCount");
        if (count > stock) {
            throw new Fail("30002", "库存不足");
        }
        if (row == null) {
            row = s.insert("cartItems", obj("buyerId", userId, "type", type, "extraId", extraId, "itemCount", 0, "status", 1, "isSelected", 1, "saleWay", saleWay,
                    "isPriceReduced", 0, "isOftenBought", 0, "addPrice", price(s, type, extraId, saleWay)));
        }
        if (count > num(row, "itemCount")) {
            row.addProperty("isSelected", 1);
        }
        row.addProperty("itemCount", count);
        return row;
    }

    /** BuyerCart as sent: the row with its product or package, price-reduced and often-bought flags. */
    static JsonObject view(MallServer s, JsonObject r) {
        JsonObject o = r.deepCopy();
        int type = num(r, "type"), extraId = num(r, "extraId");
        if (type == 1) {
            o.add("productPackage", pack(s, s.find("packages", extraId), num(r, "buyerId")));
        } else {
            JsonObject p = simple(s, s.find("products", extraId), num(r, "buyerId"));
            p.addProperty("saleWay", num(r, "saleWay"));
            o.add("productSimpleInfo", p);
        }
        o.addProperty("isPriceReduced", price(s, type, extraId, num(r, "saleWay")).compareTo(dec(r, "addPrice")) < 0 ? 1 : 0);
        o.addProperty("isOftenBought", rows(s, "sells").filter(x -> num(x, "buyerId") == num(r, "buyerId")
                && objs(x, "sellItemList").anyMatch(i -> num(i, "itemType") == type && num(i, "extraId") == extraId)).count() >= 2 ? 1 : 0);
        return o;
    }

    /** BuyerCartGroup list: one group per live activity, then one per sale way (packages with spot). */
    static JsonArray groups(MallServer s, int userId) {
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonObject r : cart(s, userId)) {
            JsonObject a = activityOf(s, num(r, "type"), num(r, "extraId"));
            String key = a != null && inActivity(s, r, a) ? "a" + num(a, "id") : "w" + (num(r, "type") == 1 ? 0 : num(r, "saleWay"));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return arr(groups.entrySet().stream().map(e -> {
            List<JsonObject> rows = e.getValue();
            JsonObject a = e.getKey().startsWith("a") ? s.find("activities", Integer.parseInt(e.getKey().substring(1))) : null;
            BigDecimal selected = sum(s, rows.stream().filter(r -> num(r, "isSelected") == 1));
            JsonArray couponIds = arr(rows(s, "coupons").filter(k -> liveCoupon(k) && rows.stream().anyMatch(r -> applies(k, num(r, "type"), num(r, "extraId"))
                    && (num(r, "type") == 1 || num(r, "saleWay") == num(k, "type")))).map(k -> new JsonPrimitive(num(k, "id"))));
            JsonObject o = obj("buyerCarts", arr(rows.stream().map(r -> view(s, r))), "groupType", a != null ? 1 : 2 + e.getKey().charAt(1) - '0',
                    "couponIds", couponIds, "totalAmount", selected, "discountAmount", discount(a, selected),
                    "couponPromotionInfo", couponIds.size() == 0 ? "" : "有" + couponIds.size() + "张优惠券");
            o.add("activityInfo", a == null ? null : activityInfo(s, a, userId));
            return o;
        }));
    }

    /** BuyerCartActivityInfo of an activity for the buyer's cart. */
    static JsonObject activityInfo(MallServer s, JsonObject a, int userId) {
        List<JsonObject> rows = cart(s, userId).stream().filter(r -> inActivity(s, r, a)).collect(Collectors.toList());
        String[] promotion = promotion(a, sum(s, rows.stream().filter(r -> num(r, "isSelected") == 1)));
        String firstRule = text(activityView(a), "promotionDesc").split("\\|")[0];
        JsonObject o = obj("activityId", num(a, "id"), "activityType", num(a, "type"), "activityDetail", text(a, "detail"), "activityTag", text(a, "tag"),
                "currentPromotionInfo", promotion[0], "activityFirstRule", firstRule.isEmpty() ? text(a, "description") : firstRule, "morePromotionInfo", promotion[1]);
        o.add("productImageList", arr(rows.stream().map(r -> new JsonPrimitive(text(s.find(num(r, "type") == 1 ? "packages" : "products", num(r, "extraId")), "thumbnail")))));
        return o;
    }
}
