/*
 * Stand-in for the mall backend's catalogue ("product/": products, packages, agent applies) and home page ("homepage/")
 * endpoints, plus the JSON helpers and product views the other *Endpoints classes share.
 */
package com.dramerix.manywine.server;

import com.dramerix.manywine.server.MallServer.Call;
import com.dramerix.manywine.server.MallServer.Fail;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dramerix.manywine.server.CouponEndpoints.activityOf;
import static com.dramerix.manywine.server.CouponEndpoints.activityView;
import static com.dramerix.manywine.server.CouponEndpoints.couponsOf;

final class CatalogEndpoints {
    static final String[] SALE_WAYS = {"现货", "样品", "预售"};

    static void register(MallServer s) {
        s.on("product/detail", CatalogEndpoints::detail);
        s.on("product/conditions", c -> conditions(s));
        s.on("product/listByCondition", c -> {
            int limit = c.num("limit");
            return arr(query(s, c.body.getAsJsonObject("queryCondition")).skip(c.num("offset")).limit(limit > 0 ? limit : Long.MAX_VALUE).map(p -> simple(s, p, c.userId)));
        });
        s.on("product/recommendedProductsOfSellingPoint", c -> {
            JsonObject channel = s.find("channels", c.num("sellingPointId"));
            return arr(channel == null ? Stream.empty() : ints(channel, "recommendProductIds").map(id -> s.find("products", id)).filter(CatalogEndpoints::onSale).map(p -> simple(s, p, c.userId)));
        });
        s.on("product/listOfRecommend", c -> arr(rows(s, "products").filter(p -> onSale(p) && !text(p, "recommend").isEmpty()).map(p -> moduleProduct(s, p, null))));
        s.on("product/packagesOfProduct", c -> {
            int limit = c.num("limit");
            return arr(rows(s, "packages").filter(k -> num(k, "status") == 1 && ints(k, "productList", "productId").anyMatch(id -> id == c.num("productId")))
                    .skip(c.num("offset")).limit(limit > 0 ? limit : Long.MAX_VALUE).map(k -> pack(s, k, c.userId)));
        });
        s.on("product/packageDetail", c -> pack(s, need(s, "packages", c.num("id")), c.userId));
        s.on("product/remind", c -> {
            c.user();
            need(s, "products", c.num("productId"));
            if (rows(s, "reminds").noneMatch(r -> num(r, "buyerId") == c.userId && num(r, "productId") == c.num("productId"))) {
                s.insert("reminds", obj("buyerId", c.userId, "productId", c.num("productId"), "createDt", now()));
            }
            return null;
        });
        s.on("product/productAgent", CatalogEndpoints::productAgent);
        s.on("product/applyAgent", CatalogEndpoints::applyAgent);
        s.on("product/agentApplyList", c -> {
            c.user();
            return arr(rows(s, "agentApplies").filter(a -> num(a, "buyerId") == c.userId).sorted(Comparator.comparingInt(a -> -num(a, "id"))).map(a -> agentApply(s, a)));
        });
        s.on("product/applyDelayAgent", c -> {
            c.user();
            JsonObject a = need(s, "agentApplies", c.num("agentApplyId"));
            if (num(a, "buyerId") != c.userId) {
                throw new Fail("10008", "没有权限");
            }
            a.addProperty("delayApply", 1);
            a.addProperty("delayCount", c.num("delayCount"));
            a.addProperty("delayDays", c.num("delayDays"));
            return null;
        });

        s.on("homepage/banners", c -> arr(rows(s, "homepageBanners").filter(b -> num(b, "bannerStatus") == 1 && num(b, "status") == 1).map(b -> {
            JsonObject o = b.deepCopy();
            JsonObject p = num(b, "type") == 0 ? s.find("products", num(b, "extraId")) : null;
            o.addProperty("productStatus", p == null ? 0 : num(p, "productStatus"));
            return o;
        })));
        s.on("homepage/modules", c -> arr(rows(s, "homepageModules").filter(m -> num(m, "status") == 1).map(m -> {
            JsonObject o = m.deepCopy();
            o.add("moduleProductList", arr(objs(m, "moduleProductList").filter(mp -> num(mp, "status") == 1).sorted(Comparator.comparingInt(mp -> num(mp, "rank")))
                    .map(mp -> moduleProduct(s, s.find("products", num(mp, "productId")), mp))));
            o.add("advertorial", s.find("advertorials", num(m, "advertorialId")));
            o.add("advertorialSeries", s.find("advertorialSeries", num(m, "advertorialSeriesId")));
            return o;
        })));
        s.on("homepage/sellingPoints", c -> arr(rows(s, "channels").filter(ch -> num(ch, "status") == 1)));
        s.on("homepage/activityModules", c -> arr(rows(s, "homepageActivities")));
        s.on("homepage/advertorialSeriesDetails", c -> arr(rows(s, "advertorialSeriesDetails")
                .filter(d -> num(d, "advertorialSeriesId") == c.num("advertorialSeriesId") && num(d, "status") == 1).sorted(Comparator.comparingInt(d -> num(d, "rank")))));
        s.on("homepage/advertorialClicked", c -> {
            JsonObject a = need(s, "advertorials", c.num("id"));
            a.addProperty("clickCount", num(a, "clickCount") + 1);
            return null;
        });
    }

    private static Object detail(Call c) throws Fail {
        MallServer s = c.server;
        JsonObject p = need(s, "products", c.num("productId"));
        JsonObject user = s.find("users", c.userId);
        if (num(p, "minBuyerLevelRank") > (user == null ? 0 : num(user, "buyerLevelRank"))) {
            throw new Fail("10010", "您的等级暂时不能查看该商品");
        }
        JsonObject d = p.deepCopy();
        JsonObject country = s.find("countries", num(p, "country"));
        JsonObject sort = s.find("productSorts", num(p, "productSortId"));
        d.addProperty("countryName", country == null ? "" : text(country, "name"));
        d.addProperty("countryEnglishName", country == null ? "" : text(country, "englishName"));
        d.addProperty("countryFlag", country == null ? "" : text(country, "flag"));
        d.addProperty("sortDesc", sort == null ? "" : text(sort, "name"));
        d.addProperty("favourite", rows(s, "favourites").anyMatch(f -> num(f, "buyerId") == c.userId && num(f, "productId") == num(p, "id")));
        d.addProperty("remind", rows(s, "reminds").anyMatch(r -> num(r, "buyerId") == c.userId && num(r, "productId") == num(p, "id")));
        d.add("activity", activityView(activityOf(s, 0, num(p, "id"))));
        d.add("activityCouponList", couponsOf(s, 0, num(p, "id"), c.userId));
        if (user != null) {
            rows(s, "browseHistory").filter(h -> num(h, "buyerId") == c.userId && num(h, "productId") == num(p, "id")).findFirst().ifPresent(h -> s.table("browseHistory").remove(h));
            s.insert("browseHistory", obj("buyerId", c.userId, "productId", num(p, "id"), "status", 1, "createDt", now(), "updateDt", now(),
                    "productThumbnail", text(p, "thumbnail"), "productName", text(p, "name"), "productPriceForUser", dec(p, "salePrice"), "unit", text(p, "unit"), "bottlesPerBox", num(p, "bottlesPerBox")));
        }
        return d;
    }

    private static JsonObject conditions(MallServer s) {
        JsonObject o = new JsonObject();
        o.add("productSorts", arr(rows(s, "productSorts")));
        o.add("productPriceRanges", arr(rows(s, "productPriceRanges")));
        o.add("medals", strings(rows(s, "products").anyMatch(p -> onSale(p) && bool(p, "medal")) ? Stream.of("有奖牌") : Stream.empty()));
        o.add("saleWays", strings(Stream.of(SALE_WAYS).filter(w -> rows(s, "products").anyMatch(p -> onSale(p) && saleWays(p).contains(w)))));
        o.add("localities", strings(rows(s, "products").filter(CatalogEndpoints::onSale).map(p -> text(p, "locality"))));
        o.add("varieties", strings(rows(s, "products").filter(CatalogEndpoints::onSale).map(p -> text(p, "grape"))));
        o.add("tags", strings(rows(s, "products").filter(CatalogEndpoints::onSale).flatMap(p -> texts(p, "tags").stream())));
        return o;
    }

    /** The products on sale matching a ProductQueryCondition or ChannelCondition, in its order. */
    static Stream<JsonObject> query(MallServer s, JsonObject q) {
        BigDecimal low = dec(q, "lowPrice"), upper = dec(q, "upperPrice");
        String filter = text(q, "filter").toLowerCase();
        List<String> ways = texts(q, "saleWays"), localities = texts(q, "localities"), varieties = texts(q, "varieties"), tags = texts(q, "tags");
        Comparator<JsonObject> order = num(q, "orderType") == 0 ? Comparator.comparingInt(p -> num(p, "id")) : Comparator.comparing(p -> dec(p, "salePrice"));
        return rows(s, "products").filter(CatalogEndpoints::onSale)
                .filter(p -> num(q, "productSortId") <= 0 || num(p, "productSortId") == num(q, "productSortId"))
                .filter(p -> num(q, "sellingPointId") <= 0 || ints(p, "sellingPointIds").anyMatch(id -> id == num(q, "sellingPointId")))
                .filter(p -> low.signum() <= 0 || dec(p, "salePrice").compareTo(low) >= 0)
                .filter(p -> upper.signum() <= 0 || dec(p, "salePrice").compareTo(upper) <= 0)
                .filter(p -> !"1".equals(text(q, "medal")) || bool(p, "medal"))
                .filter(p -> filter.isEmpty() || (text(p, "name") + " " + text(p, "englishName")).toLowerCase().contains(filter))
                .filter(p -> ways.isEmpty() || saleWays(p).stream().anyMatch(ways::contains))
                .filter(p -> localities.isEmpty() || localities.contains(text(p, "locality")))
                .filter(p -> varieties.isEmpty() || varieties.contains(text(p, "grape")))
                .filter(p -> tags.isEmpty() || texts(p, "tags").stream().anyMatch(tags::contains))
                .sorted(num(q, "orderType") == 2 ? order.reversed() : order);
    }

    static List<String> saleWays(JsonObject p) {
        List<String> ways = new ArrayList<>();
        if (num(p, "spotStorageCount") > 0) {
            ways.add(SALE_WAYS[0]);
        }
        if (bool(p, "sellSample")) {
            ways.add(SALE_WAYS[1]);
        }
        if (num(p, "preSaleStorageCount") > 0) {
            ways.add(SALE_WAYS[2]);
        }
        return ways;
    }

    /** The unit price of a cart item: a product by sale way (0 spot, 1 sample, 2 presale) or a package (type 1). */
    static BigDecimal price(MallServer s, int type, int extraId, int saleWay) {
        JsonObject item = s.find(type == 1 ? "packages" : "products", extraId);
        return item == null ? BigDecimal.ZERO : dec(item, type == 1 ? "price" : saleWay == 1 ? "samplePrice" : saleWay == 2 ? "presalePrice" : "salePrice");
    }

    /** ProductSimpleInfo of a product record. */
    static JsonObject simple(MallServer s, JsonObject p, int userId) {
        JsonObject o = copy(p, "productId=id", "status=productStatus", "productName=name", "productEnName=englishName", "thumbnail", "productSalePriceForUser=salePrice",
                "productSamplePrice=samplePrice", "productPresalePrice=presalePrice", "bottlesPerBox", "unit", "productPlace=locality", "mediaContent", "originPrice", "weight",
                "attrLabel", "medal", "cost", "materiel", "specification", "sellingPoint", "aging", "box", "volumn", "depotCount=spotStorageCount");
        JsonObject country = s.find("countries", num(p, "country"));
        o.addProperty("countryName", country == null ? "" : text(country, "name"));
        o.addProperty("countryFlag", country == null ? "" : text(country, "flag"));
        JsonObject activity = activityOf(s, 0, num(p, "id"));
        o.addProperty("activityTag", activity == null ? "" : text(activity, "tag"));
        o.add("activity", activityView(activity));
        o.add("activityCouponList", couponsOf(s, 0, num(p, "id"), userId));
        return o;
    }

    /** ProductPackage of a package record, its products filled in. */
    static JsonObject pack(MallServer s, JsonObject k, int userId) {
        JsonObject o = k.deepCopy();
        o.add("productList", arr(objs(k, "productList").map(pp -> {
            JsonObject p = s.find("products", num(pp, "productId"));
            JsonObject x = pp.deepCopy();
            copyInto(x, p, "productName=name", "mediaContent", "thumbnail", "salePrice", "originalPrice=originPrice", "bottlesPerBox", "unit", "weight", "productSalePriceForUser=salePrice");
            return x;
        })));
        JsonObject activity = activityOf(s, 1, num(k, "id"));
        o.addProperty("activityTag", activity == null ? "" : text(activity, "tag"));
        o.addProperty("productInfo", objs(o, "productList").map(x -> text(x, "productName") + "×" + num(x, "productCount")).collect(Collectors.joining("，")));
        o.add("activity", activityView(activity));
        o.add("activityCouponList", couponsOf(s, 1, num(k, "id"), userId));
        return o;
    }

    /** ProductSimplePackage of a package record. */
    static JsonObject simplePack(MallServer s, JsonObject k, int userId) {
        JsonObject o = pack(s, k, userId);
        JsonObject first = objs(k, "productList").findFirst().map(pp -> s.find("products", num(pp, "productId"))).orElse(new JsonObject());
        o.addProperty("packageStatus", num(k, "status"));
        copyInto(o, first, "productCode=code", "productName=name", "volumn");
        o.remove("productList");
        return o;
    }

    /** HomepageModuleProduct of a product, with the module row's id/rank when there is one. */
    private static JsonObject moduleProduct(MallServer s, JsonObject p, JsonObject row) {
        JsonObject o = row == null ? obj("id", num(p, "id"), "moduleId", 0, "productId", num(p, "id"), "rank", num(p, "id"), "status", 1) : row.deepCopy();
        JsonObject country = s.find("countries", num(p, "country"));
        JsonObject activity = activityOf(s, 0, num(p, "id"));
        copyInto(o, p, "productPlace=locality", "productName=name", "productUnit=unit", "productMateriel=materiel", "productThumbnail=thumbnail", "attrLabel", "medal", "productSalePriceForUser=salePrice");
        o.addProperty("countryFlag", country == null ? "" : text(country, "flag"));
        o.addProperty("productCountry", country == null ? "" : text(country, "name"));
        o.addProperty("activityTag", activity == null ? "" : text(activity, "tag"));
        return o;
    }

    private static Object productAgent(Call c) throws Fail {
        MallServer s = c.server;
        c.user();
        JsonObject p = need(s, "products", c.num("productId"));
        long now = System.currentTimeMillis();
        List<JsonObject> settings = rows(s, "agentAreaSettings").filter(a -> num(a, "productId") == num(p, "id") && num(a, "status") == 1).collect(Collectors.toList());
        List<String> licensed = rows(s, "agentLicenses").filter(l -> num(l, "buyerId") == c.userId && num(l, "licenseStatus") == 1).map(l -> text(l, "locationCode")).collect(Collectors.toList());
        List<JsonObject> free = settings.stream().filter(a -> taken(s, a, 0) == null).collect(Collectors.toList());
        List<JsonObject> mine = free.stream().filter(a -> licensed.contains(text(a, "locationCode"))).collect(Collectors.toList());
        JsonObject o = obj("productId", num(p, "id"), "productName", text(p, "name"), "unit", text(p, "unit"), "productThumbnail", text(p, "thumbnail"));
        o.add("agentAreaList", arr(mine.stream().map(a -> area(s, a))));
        o.add("allValidAgentAreaList", arr(free.stream().map(a -> area(s, a))));
        o.addProperty("statusCode", !mine.isEmpty() ? 0 : settings.stream().anyMatch(a -> licensed.contains(text(a, "locationCode"))) ? -2 : -1);
        o.addProperty("alreadyOwn", rows(s, "agentApplies").anyMatch(a -> num(a, "buyerId") == c.userId && num(a, "productId") == num(p, "id")
                && (num(a, "applyStatus") == 0 || num(a, "applyStatus") == 1 && lng(a, "endDt") > now)));
        return o;
    }

    private static Object applyAgent(Call c) throws Fail {
        MallServer s = c.server;
        c.user();
        JsonObject apply = c.body.getAsJsonObject("agentApply");
        JsonObject setting = rows(s, "agentAreaSettings").filter(a -> num(a, "productId") == num(apply, "productId") && num(a, "status") == 1
                && text(a, "locationCode").equals(text(apply, "locationCode"))).findFirst().orElse(null);
        if (setting == null || rows(s, "agentLicenses").noneMatch(l -> num(l, "buyerId") == c.userId && num(l, "licenseStatus") == 1
                && text(l, "locationCode").equals(text(setting, "locationCode")))) {
            throw new Fail("10015", "您不能包销该商品");
        }
        if (taken(s, setting, c.userId) != null) {
            throw new Fail("10017", "该地区已被包销");
        }
        JsonObject a = copy(apply, "locationCode", "locationLevel", "productId", "productPrice", "productCount", "contactName", "contactPhone", "deliveryCode", "deliveryAddress", "unit", "saleWay");
        a.addProperty("buyerId", c.userId);
        a.addProperty("startDt", day(text(apply, "startDt")));
        a.addProperty("endDt", day(text(apply, "endDt")));
        a.addProperty("applyStatus", 0);
        a.addProperty("delayApply", 0);
        a.addProperty("delayDays", 0);
        a.addProperty("delayCount", 0);
        a.addProperty("createDt", now());
        return s.insert("agentApplies", a);
    }

    /** Another buyer's live apply (applied, or agreed and not ended) on an agent area, or null. */
    private static JsonObject taken(MallServer s, JsonObject setting, int exceptBuyer) {
        long now = System.currentTimeMillis();
        return rows(s, "agentApplies").filter(a -> num(a, "buyerId") != exceptBuyer && num(a, "productId") == num(setting, "productId")
                && text(a, "locationCode").equals(text(setting, "locationCode"))
                && (num(a, "applyStatus") == 0 || num(a, "applyStatus") == 1 && lng(a, "endDt") > now)).findFirst().orElse(null);
    }

    private static JsonObject area(MallServer s, JsonObject a) {
        JsonObject o = a.deepCopy();
        JsonObject place = code(s, text(a, "locationCode"));
        JsonObject parent = place == null ? null : code(s, text(place, "parentCode"));
        o.addProperty("locationName", place == null ? "" : text(place, "fullName"));
        o.addProperty("parentLocationName", parent == null ? "" : text(parent, "fullName"));
        return o;
    }

    private static JsonObject agentApply(MallServer s, JsonObject a) {
        JsonObject o = a.deepCopy();
        JsonObject p = s.find("products", num(a, "productId"));
        copyInto(o, p, "productName=name", "unit", "productThumbnail=thumbnail", "bottlesPerBox");
        JsonObject setting = rows(s, "agentAreaSettings").filter(x -> num(x, "productId") == num(a, "productId") && text(x, "locationCode").equals(text(a, "locationCode")))
                .findFirst().orElse(new JsonObject());
        copyInto(o, setting, "minCount", "minCount2", "minCount3");
        JsonObject area = area(s, obj("locationCode", text(a, "locationCode")));
        copyInto(o, area, "locationName", "parentLocationName");
        JsonObject place = code(s, text(a, "locationCode"));
        o.addProperty("parentLocationCode", place == null ? "" : text(place, "parentCode"));
        return o;
    }

    static JsonObject code(MallServer s, String code) {
        return rows(s, "addressCodes").filter(a -> text(a, "code").equals(code)).findFirst().orElse(null);
    }

    static boolean onSale(JsonObject p) {
        return p != null && num(p, "productStatus") == 9;
    }

    static JsonObject need(MallServer s, String table, int id) throws Fail {
        JsonObject o = s.find(table, id);
        if (o == null) {
            throw new Fail("20000", "参数错误");
        }
        return o;
    }

    // ---- JSON helpers shared by the *Endpoints classes ----

    static Stream<JsonObject> rows(MallServer s, String table) {
        return objs(s.table(table));
    }

    static Stream<JsonObject> objs(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? objs(o.getAsJsonArray(key)) : Stream.empty();
    }

    private static Stream<JsonObject> objs(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        a.forEach(e -> list.add(e.getAsJsonObject()));
        return list.stream();
    }

    static Stream<Integer> ints(JsonObject o, String key) {
        List<Integer> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            o.getAsJsonArray(key).forEach(e -> list.add(e.getAsInt()));
        }
        return list.stream();
    }

    private static Stream<Integer> ints(JsonObject o, String key, String field) {
        return objs(o, key).map(x -> num(x, field));
    }

    static List<String> texts(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            o.getAsJsonArray(key).forEach(e -> list.add(e.getAsString()));
        }
        return list;
    }

    static JsonArray arr(Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.filter(Objects::nonNull).forEach(a::add);
        return a;
    }

    private static JsonArray strings(Stream<String> items) {
        JsonArray a = new JsonArray();
        items.filter(x -> !x.isEmpty()).distinct().forEach(a::add);
        return a;
    }

    static boolean present(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static int num(JsonObject o, String key) {
        return present(o, key) && !o.get(key).getAsString().isEmpty() ? o.get(key).getAsInt() : 0;
    }

    static long lng(JsonObject o, String key) {
        return present(o, key) && !o.get(key).getAsString().isEmpty() ? o.get(key).getAsLong() : 0;
    }

    static String text(JsonObject o, String key) {
        return present(o, key) ? o.get(key).getAsString() : "";
    }

    static BigDecimal dec(JsonObject o, String key) {
        return present(o, key) && !o.get(key).getAsString().isEmpty() ? o.get(key).getAsBigDecimal() : BigDecimal.ZERO;
    }

    static boolean bool(JsonObject o, String key) {
        return present(o, key) && o.get(key).getAsBoolean();
    }

    /** A record from key/value pairs. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) pairs[i], (Boolean) v);
            } else {
                o.addProperty((String) pairs[i], String.valueOf(v));
            }
        }
        return o;
    }

    /** Copies fields, each named "key" or "toKey=fromKey"; absent ones are left out. */
    static JsonObject copy(JsonObject from, String... keys) {
        return copyInto(new JsonObject(), from, keys);
    }

    static JsonObject copyInto(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) {
            String[] pair = k.split("=");
            if (present(from, pair[pair.length - 1])) {
                to.add(pair[0], from.get(pair[pair.length - 1]).deepCopy());
            }
        }
        return to;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long day(String date) throws Fail {
        try {
            return date.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (ParseException e) {
            throw new Fail("20000", "日期格式错误");
        }
    }
}
