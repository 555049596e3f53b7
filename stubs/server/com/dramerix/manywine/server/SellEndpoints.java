/*
 * Stand-in for the mall backend's order endpoints under ApiConfig.BASE_URL (http/SellHttp: preview, create, list, pay,
 * cancel, receive, freight, storage-out lists, downloads) and the payment endpoint under ApiConfig.baseUrl (util/PayUtil).
 */
package com.dramerix.manywine.server;

import com.dramerix.manywine.server.MallServer.Call;
import com.dramerix.manywine.server.MallServer.Fail;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dramerix.manywine.server.BuyerEndpoints.B;
import static com.dramerix.manywine.server.BuyerEndpoints.first;
import static com.dramerix.manywine.server.BuyerEndpoints.in;
import static com.dramerix.manywine.server.BuyerEndpoints.mine;
import static com.dramerix.manywine.server.BuyerEndpoints.newest;
import static com.dramerix.manywine.server.BuyerEndpoints.own;
import static com.dramerix.manywine.server.BuyerEndpoints.page;
import static com.dramerix.manywine.server.CatalogEndpoints.*;
import static com.dramerix.manywine.server.CouponEndpoints.activityOf;
import static com.dramerix.manywine.server.CouponEndpoints.couponAmount;
import static com.dramerix.manywine.server.CouponEndpoints.discount;
import static com.dramerix.manywine.server.CouponEndpoints.inActivity;
import static com.dramerix.manywine.server.CouponEndpoints.money;
import static com.dramerix.manywine.server.CouponEndpoints.promotion;
import static com.dramerix.manywine.server.CouponEndpoints.state;
import static com.dramerix.manywine.server.CouponEndpoints.sum;

/**
 * Answers the buyer's order and payment requests from the server's JSON tables, one handler per
 * path set up in register. generate turns chosen cart rows into a priced preview: catalogue
 * prices, then activity discounts, one owned coupon instance, per-box freight and a score discount
 * capped at the amount due. create stores that preview, numbers the order and its lines after the
 * highest existing ids, drops the cart rows, locks the coupon and takes the score, which cancel
 * gives back. pay sets appSellStatus from 0 to 1, and confirmReceived moves it from 2 to 9, adding
 * experience and possibly raising the buyer's level.
 */
final class SellEndpoints {

    static void register(MallServer s) {
        Stream.concat(rows(s, "products"), rows(s, "sells").flatMap(r -> objs(r, "sellItemList")).flatMap(i -> objs(i, "sellItemProducts")))
                .flatMap(p -> Stream.of(text(p, "filePath").split(","))).filter(path -> !path.isEmpty() && !path.startsWith("http")).distinct()
                .forEach(path -> s.page(path, "text/plain; charset=utf-8", ("一支酒商品资料 " + path + "\n").getBytes(StandardCharsets.UTF_8)));

        s.on(B + "list", c -> page(c, mine(c, "sells").filter(r -> num(r, "status") >= 0 && (c.num("appSellStatus") < 0
                || num(r, "appSellStatus") == c.num("appSellStatus"))).sorted(newest("createDt")).map(r -> view(s, r))));
        s.on(B + "static", c -> {
            List<JsonObject> sells = mine(c, "sells").filter(r -> num(r, "status") >= 0).collect(Collectors.toList());
            return arr(Stream.of(0, 1, 2).map(status -> obj("buyerId", c.userId, "appSellStatus", status,
                    "sellCount", sells.stream().filter(r -> num(r, "appSellStatus") == status).count())));
        });
        s.on(B + "sellItemProducts", c -> arr(objs(view(s, sell(c)), "sellItemList").flatMap(i -> objs(i, "sellItemProducts"))));
        s.on(B + "storageOutList", c -> {
            int sellId = num(sell(c), "id");
            return arr(rows(s, "storageOuts").filter(r -> num(r, "associateId") == sellId));
        });
        s.on(B + "generate", c -> generate(c, in(c, "sellGenerater")));
        s.on(B + "checkAgentStatus", c -> {
            JsonObject address = in(c, "buyerDeliveryAddress");
            Set<String> areas = Stream.of(1, 2, 3).map(i -> text(address, "level" + i + "LocationCode")).collect(Collectors.toSet());
            Set<Integer> products = items(c).stream().flatMap(i -> objs(i, "sellItemProducts")).map(p -> num(p, "productId")).collect(Collectors.toSet());
            long now = System.currentTimeMillis();
            if (rows(s, "agentApplies").anyMatch(a -> num(a, "applyStatus") == 1 && num(a, "buyerId") != c.userId && products.contains(num(a, "productId"))
                    && areas.contains(text(a, "locationCode")) && lng(a, "startDt") <= now && (lng(a, "endDt") == 0 || lng(a, "endDt") > now))) {
                throw new Fail("10017", "该寄送地址已被其他客户包销");
            }
            return null;
        });
        s.on(B + "orderFreight", c -> freight(s, c.num("deliveryType"), items(c)).intValue());
        s.on(B + "deliveryConfig", c -> {
            boolean free = free(s, new BigDecimal(c.has("totalFee") ? c.str("totalFee") : "0"));
            return arr(rows(s, "deliveryConfigs").filter(r -> "1".equals(text(r, "isShow")) && (num(r, "type") == 11) == free));
        });
        s.on(B + "checkFreeFreight", c -> first(s, "freeFreights", r -> true));
        s.on(B + "create", c -> {
            JsonObject in = in(c, "sell"), u = c.user();
            JsonObject g = copy(in, "receiverName", "receiverPhone", "receiverAddress", "deliveryType", "deliveryNote", "costScore", "activityCouponInstanceId");
            g.add("buyerCartIds", arr(objs(in, "sellItemList").map(i -> new JsonPrimitive(num(i, "buyerCartId")))));
            JsonObject sell = copyInto(generate(c, g), in, "buyerNote", "needInvoice", "invoiceType", "invoiceName", "taxNumber");
            sell.add("invoiceAmount", sell.get(bool(sell, "needInvoice") ? "totalFee" : "otherFee"));
            int[] next = {maxId(s, false), maxId(s, true)};
            s.insert("sells", sell);
            int id = num(sell, "id");
            sell.addProperty("sellNumber", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", id));
            sell.addProperty("payDeadline", lng(sell, "createDt") + config(s, "APP_OVERDATE_SETTING", "24").longValue() * 3600000L);
            objs(sell, "sellItemList").forEach(item -> {
                item.addProperty("id", ++next[0]);
                item.addProperty("sellId", id);
                objs(item, "sellItemProducts").forEach(p -> {
                    p.addProperty("id", ++next[1]);
                    p.addProperty("sellItemId", next[0]);
                    p.addProperty("sellId", id);
                });
                s.table("cartItems").remove(s.find("cartItems", num(item, "buyerCartId")));
            });
            JsonObject coupon = s.find("couponInstances", num(sell, "activityCouponInstanceId"));
            if (coupon != null) {
                coupon.addProperty("instanceStatus", 9);
                coupon.addProperty("sellId", id);
            }
            score(s, u, sell, -lng(sell, "costScore"), 1, "订单消费");
            return view(s, sell);
        });
        s.on(B + "cancel", c -> {
            JsonObject sell = sell(c);
            if (num(sell, "appSellStatus") != 0) {
                throw new Fail("1", "订单已付款，不能取消");
            }
            sell.addProperty("status", -1);
            sell.addProperty("sellStatus", -3);
            JsonObject coupon = s.find("couponInstances", num(sell, "activityCouponInstanceId"));
            if (coupon != null) {
                coupon.addProperty("instanceStatus", 1);
                coupon.addProperty("sellId", 0);
            }
            score(s, c.user(), sell, lng(sell, "costScore"), 4, "订单退还");
            return null;
        });
        s.on(B + "pay", c -> {
            JsonObject sell = payable(c);
            sell.addProperty("appSellStatus", 1);
            sell.addProperty("sellStatus", 2);
            return null;
        });
        s.on(B + "applyPayOffline", c -> {
            JsonObject sell = payable(c);
            sell.addProperty("sellStatus", 1);
            payment(c, text(sell, "sellNumber"), dec(sell, "totalFee"), "offline");
            return null;
        });
        s.on(B + "confirmReceived", c -> {
            JsonObject sell = sell(c), u = c.user();
            if (num(sell, "appSellStatus") != 2) {
                throw new Fail("1", "订单状态已变化");
            }
            sell.addProperty("appSellStatus", 9);
            sell.addProperty("sellStatus", 9);
            sell.addProperty("buyerConfirm", true);
            long experience = lng(u, "experience") + dec(sell, "totalFee").multiply(config(s, "EXPERIENCE_EXCHANGE_RATE", "1")).longValue();
            u.addProperty("experience", experience);
            if (num(u, "buyerLevelType") != 0) {
                BuyerEndpoints.levels(s).filter(l -> num(l, "type") != 0 && num(l, "rank") > num(u, "buyerLevelRank") && lng(l, "experience") <= experience)
                        .forEach(l -> BuyerEndpoints.level(u, l));
            }
            return null;
        });
        s.on(B + "downloadInfoSuccess", c -> {
            JsonObject p = objs(sell(c), "sellItemList").flatMap(i -> objs(i, "sellItemProducts"))
                    .filter(x -> num(x, "productId") == c.num("productId") && num(x, "leftDownloadCount") > 0).findFirst().orElse(null);
            if (p == null) {
                throw new Fail("1", "下载次数已用完");
            }
            p.addProperty("leftDownloadCount", num(p, "leftDownloadCount") - 1);
            return null;
        });
        s.on(B + "alipay/sign", c -> {
            if (!c.has("original")) {
                throw new Fail("20000", "参数错误");
            }
            return obj("signType", "RSA", "signedValue", Base64.getEncoder().encodeToString(sha256(c.str("original"))));
        });
        s.on("pay/createOrder", c -> {
            BigDecimal price = new BigDecimal(c.has("price") ? c.str("price") : "0");
            if (price.signum() <= 0 || !c.has("outTradeNumber")) {
                throw new Fail("20000", "参数错误");
            }
            JsonObject prepay = obj("appid", "wx0000000000000000", "partnerid", "1900000109", "prepayid", text(payment(c, c.str("outTradeNumber"), price, "wechat"),
                    "prepayid"), "pkgstr", "Sign=WXPay", "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp",
                    String.valueOf(System.currentTimeMillis() / 1000));
            prepay.addProperty("sign", Base64.getEncoder().encodeToString(sha256(prepay.toString())));
            return prepay;
        });
    }

    /** The order detail (BASE_URL "detail" with a sellId; the same path without one is the user detail). */
    static JsonObject detail(Call c) throws Fail {
        return view(c.server, sell(c));
    }

    private static JsonObject sell(Call c) throws Fail {
        JsonObject sell = own(c, "sells", c.num("sellId"));
        if (num(sell, "status") < 0) {
            throw new Fail("1", "订单已取消");
        }
        return sell;
    }

    private static JsonObject payable(Call c) throws Fail {
        JsonObject sell = sell(c);
        if (num(sell, "appSellStatus") != 0 || num(sell, "editStatus") == 1) {
            throw new Fail("1", "订单当前不能支付");
        }
        if (lng(sell, "payDeadline") < System.currentTimeMillis()) {
            throw new Fail("1", "订单已超时关闭");
        }
        return sell;
    }

    /** A Sell as sent: the pay countdown (ms left, 0 = closed) and full download URLs. */
    private static JsonObject view(MallServer s, JsonObject sell) {
        JsonObject v = sell.deepCopy();
        v.addProperty("overDateTime", num(sell, "appSellStatus") == 0 ? Math.max(0, lng(sell, "payDeadline") - System.currentTimeMillis()) : 0);
        objs(v, "sellItemList").flatMap(i -> objs(i, "sellItemProducts")).filter(p -> !text(p, "filePath").isEmpty()).forEach(p -> p.addProperty("filePath",
                Stream.of(text(p, "filePath").split(",")).map(path -> path.startsWith("http") ? path : s.baseUrl() + path).collect(Collectors.joining(","))));
        return v;
    }

    /** The Sell preview of a SellGenerater: the cart rows priced from the catalogue, activities, coupon, freight and score. */
    private static JsonObject generate(Call c, JsonObject g) throws Fail {
        MallServer s = c.server;
        JsonObject u = c.user();
        List<JsonObject> rows = new ArrayList<>(), items = new ArrayList<>();
        for (int id : ints(g, "buyerCartIds").collect(Collectors.toList())) {
            JsonObject row = s.find("cartItems", id);
            if (row == null || num(row, "buyerId") != c.userId) {
                throw new Fail("1", "购物车已变化，请重新下单");
            }
            rows.add(row);
            items.add(copyInto(item(s, row), row, "buyerCartId=id"));
        }
        if (rows.isEmpty()) {
            throw new Fail("20000", "请选择商品");
        }
        JsonArray promotions = new JsonArray();
        BigDecimal origin = sum(s, rows.stream()), activityReduce = money(BigDecimal.ZERO), couponReduce = money(BigDecimal.ZERO);
        for (JsonObject a : rows.stream().map(r -> activityOf(s, num(r, "type"), num(r, "extraId"))).filter(Objects::nonNull).distinct().collect(Collectors.toList())) {
            List<JsonObject> part = rows.stream().filter(r -> inActivity(s, r, a)).collect(Collectors.toList());
            BigDecimal amount = sum(s, part.stream()), off = discount(a, amount);
            part.forEach(r -> items.get(rows.indexOf(r)).addProperty("activityId", num(a, "id")));
            if (off.signum() > 0) {
                activityReduce = activityReduce.add(off);
                promotions.add(obj("activityDesc", text(a, "tag"), "promotionDesc", promotion(a, amount)[0], "activityType", num(a, "type")));
            }
        }
        int instanceId = num(g, "activityCouponInstanceId");
        if (instanceId > 0) {
            JsonObject instance = s.find("couponInstances", instanceId), coupon = instance == null ? null : s.find("coupons", num(instance, "couponId"));
            if (coupon == null || num(instance, "buyerId") != c.userId || state(instance) != 1) {
                throw new Fail("1", "优惠券不可用");
            }
            BigDecimal reached = couponAmount(s, coupon, rows);
            if (reached.signum() <= 0 || reached.compareTo(dec(instance, "restrictionAmount")) < 0) {
                throw new Fail("1", "未达到优惠券的使用条件");
            }
            couponReduce = money(dec(instance, "value").min(reached));
        }
        BigDecimal totalPrice = origin.subtract(activityReduce).subtract(couponReduce).max(BigDecimal.ZERO);
        BigDecimal freight = freight(s, num(g, "deliveryType"), items), withoutScore = totalPrice.add(freight), rate = config(s, "SCORE_COMSUME_RATE", "1");
        long costScore = Math.max(0, Math.min(lng(g, "costScore"), lng(u, "score")));
        BigDecimal scoreDiscount = money(rate.multiply(BigDecimal.valueOf(costScore)));
        if (scoreDiscount.compareTo(withoutScore) > 0) {
            scoreDiscount = withoutScore;
            costScore = withoutScore.divide(rate, 0, RoundingMode.HALF_UP).longValue();
        }
        return copyInto(obj("sellType", 2, "buyerId", c.userId, "buyerLevel", num(u, "buyerLevel"), "costScore", costScore, "couponInstanceId", 0,
                "deliveryType", 0, "status", 1, "appSellStatus", 0, "sellStatus", 0, "editStatus", 0, "sellNumber", "", "receiverName", "",
                "receiverPhone", "", "receiverAddress", "", "deliveryNote", "", "deliveryCompany", "", "deliveryCompanyName", "", "deliveryNumber", "",
                "buyerNote", "", "originPrice", origin, "scoreDiscount", scoreDiscount, "couponDiscount", couponReduce, "otherDiscount", activityReduce,
                "totalPrice", totalPrice, "otherFee", money(BigDecimal.ZERO), "freight", freight, "totalFee",
                withoutScore.subtract(scoreDiscount), "needInvoice", false, "invoiceType", 0, "invoiceName", "", "invoiceAmount", money(BigDecimal.ZERO),
                "taxNumber", "", "buyerConfirm", false, "createDt", System.currentTimeMillis(), "sellItemList", arr(items.stream()),
                "activityPromotions", promotions, "giveCouponInstanceList", new JsonArray(), "activityCouponInstanceId", instanceId,
                "totalFeeWithoutScore", withoutScore, "couponReduce", couponReduce, "activityReduce", activityReduce),
                g, "receiverName", "receiverPhone", "receiverAddress", "deliveryType", "deliveryNote");
    }

    /** The SellItems of the request's sellItems, priced from the catalogue. */
    private static List<JsonObject> items(Call c) throws Fail {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject in : objs(c.body, "sellItems").collect(Collectors.toList())) {
            items.add(item(c.server, copy(in, "type=itemType", "extraId", "itemCount", "saleWay")));
        }
        return items;
    }

    /** A SellItem of a cart-like row (type, extraId, itemCount, saleWay) with its products. */
    private static JsonObject item(MallServer s, JsonObject row) throws Fail {
        int type = num(row, "type"), id = num(row, "extraId"), count = num(row, "itemCount"), way = num(row, "saleWay");
        JsonObject source = s.find(type == 1 ? "packages" : "products", id);
        if (source == null || (type == 1 ? num(source, "status") != 1 : !onSale(source))) {
            throw new Fail("30001", "商品已下架");
        }
        List<JsonObject> products = new ArrayList<>();
        if (type == 1) {
            for (JsonObject pp : objs(source, "productList").collect(Collectors.toList())) {
                products.add(product(need(s, "products", num(pp, "productId")), num(pp, "productCount"), count, price(s, 0, num(pp, "productId"), 0)));
            }
        } else {
            products.add(product(source, 1, count, price(s, 0, id, way)));
        }
        return obj("id", 0, "sellId", 0, "itemType", type, "status", 1, "extraId", id, "itemCount", count, "buyerCartId", 0, "itemCost", dec(source, "cost"),
                "itemName", text(source, "name"), "thumbnail", text(source, "thumbnail"), "saleWay", way, "itemPrice", price(s, type, id, way),
                "sellItemProducts", arr(products.stream()), "activityId", 0, "isGiveaway", 0, "activityReduce", 0, "activityCouponInstanceId", 0,
                "couponReduce", 0);
    }

    /** A SellItemProduct: productCount per item, itemCount items; a product with files (filePath) can be downloaded 3 times. */
    private static JsonObject product(JsonObject p, int productCount, int itemCount, BigDecimal price) {
        return obj("id", 0, "sellItemId", 0, "sellId", 0, "productId", num(p, "id"), "productCount", productCount, "status", 1, "productName", text(p, "name"),
                "productEnglishName", text(p, "englishName"), "mediaContent", text(p, "mediaContent"), "thumbnail", text(p, "thumbnail"), "unit", text(p, "unit"),
                "bottlesPerBox", num(p, "bottlesPerBox"), "salePrice", price, "originPrice", dec(p, "originPrice"), "filePath", text(p, "filePath"),
                "leftDownloadCount", text(p, "filePath").isEmpty() ? 0 : 3, "itemCount", itemCount);
    }

    /** Freight: the deliveryConfigs rate of express (1) or logistics (2) per started box; none for other types or a free-freight amount. */
    private static BigDecimal freight(MallServer s, int type, List<JsonObject> items) {
        JsonObject rate = first(s, "deliveryConfigs", r -> num(r, "type") == type);
        BigDecimal total = items.stream().map(i -> dec(i, "itemPrice").multiply(BigDecimal.valueOf(num(i, "itemCount")))).reduce(BigDecimal.ZERO, BigDecimal::add);
        int boxes = items.stream().flatMap(i -> objs(i, "sellItemProducts"))
                .mapToInt(p -> -Math.floorDiv(-num(p, "productCount") * num(p, "itemCount"), Math.max(1, num(p, "bottlesPerBox")))).sum();
        return money(rate == null || type != 1 && type != 2 || free(s, total) ? BigDecimal.ZERO : dec(rate, "freight").multiply(BigDecimal.valueOf(boxes)));
    }

    private static boolean free(MallServer s, BigDecimal total) {
        JsonObject free = first(s, "freeFreights", r -> "1".equals(text(r, "isShow")));
        return free != null && total.compareTo(dec(free, "amount")) >= 0;
    }

    private static BigDecimal config(MallServer s, String key, String otherwise) {
        JsonObject row = first(s, "configs", r -> key.equals(text(r, "configkey")));
        return new BigDecimal(row == null ? otherwise : text(row, "configvalue"));
    }

    private static int maxId(MallServer s, boolean products) {
        Stream<JsonObject> items = rows(s, "sells").flatMap(r -> objs(r, "sellItemList"));
        return (products ? items.flatMap(i -> objs(i, "sellItemProducts")) : items).mapToInt(x -> num(x, "id")).max().orElse(0);
    }

    /** Moves a buyer's score by delta for an order (spent or given back) and records it. */
    private static void score(MallServer s, JsonObject u, JsonObject sell, long delta, int sourceType, String desc) {
        if (delta != 0) {
            long before = lng(u, "score");
            u.addProperty("score", before + delta);
            s.insert("scoreRecords", obj("buyerId", num(u, "id"), "sourceType", sourceType, "sourceTypeDesc", desc, "extraId", num(sell, "id"), "type",
                    delta > 0 ? 1 : 2, "beforeScore", before, "score", Math.abs(delta), "afterScore", before + delta, "createDt", System.currentTimeMillis(),
                    "orderCode", text(sell, "sellNumber")));
        }
    }

    private static JsonObject payment(Call c, String tradeNumber, BigDecimal price, String way) throws Fail {
        return c.server.insert("payments", obj("buyerId", num(c.user(), "id"), "outTradeNumber", tradeNumber, "price", price, "payWay", way,
                "prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""), "status", 0, "createDt", System.currentTimeMillis()));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
