/*
 * Holds one product record that is built from a JSON object and read or changed through getters
 * and setters. The constructor reads every scalar field with JsonUtil helpers. It then builds the
 * media and detail lists from nested arrays and parses the optional activity and coupon entries
 * with JsonUtil.fromJson. Several getters work out their result instead of returning the field:
 * prices become null-safe and rounded to two decimals, the unit and bottles-per-box depend on
 * materiel, and the country flag is rewritten in place. getPrice and getMiniScale choose among
 * these values by comparing a sale-way code with SaleWay constants.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializing an instance also serializes the media, detail, activity and coupon objects it holds,
 * so those types need to be Serializable for Java serialization to succeed.
 */
public class Product implements Serializable {
    public static final int PRODUCT_STATUS_ON_SELL = 9;

    private int id;
    private String code;
    private String name;
    private String englishName;
    private String mediaContent;
    private String thumbnail;
    private BigDecimal originPrice;
    private BigDecimal salePrice;
    private BigDecimal presalePrice;
    private BigDecimal samplePrice;
    private boolean sellSample;
    private int sampleLimit;
    private int bottlesPerBox;
    private String category;
    private int country;
    /**
     * When this equals 1, getBottlesPerBox and getMiniScale return 1 and getUnit switches to its
     * first default string, whatever bottlesPerBox and unit hold.
     */
    private int materiel;
    private String locality;
    private String region;
    private String volumn;
    private String level;
    private String age;
    private String grape;
    private String alcohol;
    private String message;
    private boolean medal;
    private String aging;
    private String color;
    private String tannin;
    private String flavor;
    private String taste;
    private String wine;
    private String acidity;
    private String stopper;
    private String label;
    private String cover;
    private String box;
    private String weight;
    private String unit;
    private boolean freight;
    private String specification;
    private String sellingPoint;
    private String recommend;
    private int productStatus;
    private int stock;
    private String countryName;
    private String countryEnglishName;
    /**
     * Holds the raw value from JSON or the setter until getCountryFlag first rewrites it into its
     * normalized form.
     */
    private String countryFlag;
    /**
     * The constructor always sets this to a list, empty when the JSON has no array, so callers can
     * iterate it without a null check unless a setter later stores null.
     */
    private List<ProductMedia> mediaList;
    private List<ProductDetail> detailList;
    private int spotStorageCount;
    private int preSaleStorageCount;
    private String sortDesc;
    private boolean isFavourite;
    private boolean isRemind;

    /**
     * Both public fields stay null unless the JSON carries a non-null entry under the matching
     * key, so readers must check for null.
     */
    public ActivityInfo activityInfo;
    public List<CouponInfo> activityCouponList;

    /**
     * Reads the fields in a fixed order. A JSONException from a nested getJSONArray or
     * getJSONObject call stops construction, and no partly built object is returned to the caller.
     */
    public Product(JSONObject jo) throws JSONException {
        this.id = JsonUtil.getInt(jo, "id");
        this.code = JsonUtil.getString(jo, "code");
        this.name = JsonUtil.getString(jo, "name");
        this.englishName = JsonUtil.getString(jo, "englishName");
        this.mediaContent = JsonUtil.getString(jo, "mediaContent");
        this.thumbnail = JsonUtil.getString(jo, "thumbnail");
        this.originPrice = JsonUtil.getBigDecimal(jo, "originPrice");
        this.salePrice = JsonUtil.getBigDecimal(jo, "salePrice");
        this.presalePrice = JsonUtil.getBigDecimal(jo, "presalePrice");
        this.samplePrice = JsonUtil.getBigDecimal(jo, "samplePrice");
        // Each boolean passes an explicit default of false, which is used when the key is missing.
        this.sellSample = JsonUtil.getBoolean(jo, "sellSample", false);
        this.sampleLimit = JsonUtil.getInt(jo, "sampleLimit");
        this.bottlesPerBox = JsonUtil.getInt(jo, "bottlesPerBox");
        this.category = JsonUtil.getString(jo, "category");
        this.country = JsonUtil.getInt(jo, "country");
        this.materiel = JsonUtil.getInt(jo, "materiel");
        this.locality = JsonUtil.getString(jo, "locality");
        this.region = JsonUtil.getString(jo, "region");
        this.volumn = JsonUtil.getString(jo, "volumn");
        this.level = JsonUtil.getString(jo, "level");
        this.age = JsonUtil.getString(jo, "age");
        this.grape = JsonUtil.getString(jo, "grape");
        this.alcohol = JsonUtil.getString(jo, "alcohol");
        this.message = JsonUtil.getString(jo, "message");
        this.medal = JsonUtil.getBoolean(jo, "medal", false);
        this.aging = JsonUtil.getString(jo, "aging");
        this.color = JsonUtil.getString(jo, "color");
        this.tannin = JsonUtil.getString(jo, "tannin");
        this.flavor = JsonUtil.getString(jo, "flavor");
        this.taste = JsonUtil.getString(jo, "taste");
        this.wine = JsonUtil.getString(jo, "wine");
        this.acidity = JsonUtil.getString(jo, "acidity");
        this.stopper = JsonUtil.getString(jo, "stopper");
        this.label = JsonUtil.getString(jo, "label");
        this.cover = JsonUtil.getString(jo, "cover");
        this.box = JsonUtil.getString(jo, "box");
        this.weight = JsonUtil.getString(jo, "weight");
        this.unit = JsonUtil.getString(jo, "unit");
        this.freight = JsonUtil.getBoolean(jo, "freight", false);
        this.specification = JsonUtil.getString(jo, "specification");
        this.sellingPoint = JsonUtil.getString(jo, "sellingPoint");
        this.recommend = JsonUtil.getString(jo, "recommend");
        this.productStatus = JsonUtil.getInt(jo, "productStatus");
        this.stock = JsonUtil.getInt(jo, "stock");
        this.countryName = JsonUtil.getString(jo, "countryName");
        this.countryEnglishName = JsonUtil.getString(jo, "countryEnglishName");
        this.countryFlag = JsonUtil.getString(jo, "countryFlag");
        // The list is created before the key check, so a missing key or a JSON null gives an empty
        // list instead of null.
        mediaList = new ArrayList<ProductMedia>();
        if (jo.has("mediaList") && !jo.isNull("mediaList")) {
            // org.json's getJSONArray throws JSONException when the value is not an array, and
            // getJSONObject throws when an element is not an object.
            JSONArray jamedia = jo.getJSONArray("mediaList");
            for (int i = 0; i < jamedia.length(); i++) {
                mediaList.add(new ProductMedia(jamedia.getJSONObject(i)));
            }
        }
        detailList = new ArrayList<ProductDetail>();
        if (jo.has("detailList") && !jo.isNull("detailList")) {
            JSONArray jadetail = jo.getJSONArray("detailList");
            for (int i = 0; i < jadetail.length(); i++) {
                detailList.add(new ProductDetail(jadetail.getJSONObject(i)));
            }
        }
        spotStorageCount = JsonUtil.getInt(jo, "spotStorageCount");
        preSaleStorageCount = JsonUtil.getInt(jo, "preSaleStorageCount");
        sortDesc = JsonUtil.getString(jo, "sortDesc");
        // The JSON keys have no "is" prefix, unlike the field names, so renaming either side means
        // changing this mapping too.
        isFavourite = JsonUtil.getBoolean(jo, "favourite", false);
        isRemind = JsonUtil.getBoolean(jo, "remind", false);

        if (jo.has("activity") && !jo.isNull("activity")) {
            // The value is read as a string and then passed to JsonUtil.fromJson to be mapped onto
            // ActivityInfo.
            activityInfo = JsonUtil.fromJson(jo.getString("activity"), ActivityInfo.class);
        }
        if (jo.has("activityCouponList") && !jo.isNull("activityCouponList")) {
            JSONArray jsonArray = jo.getJSONArray("activityCouponList");
            // Unlike mediaList, this list is created only inside the branch, so it stays null when
            // the key is missing. When present, each coupon entry is read as a string and parsed
            // separately.
            activityCouponList = new ArrayList<CouponInfo>();
            for (int i = 0; i < jsonArray.length(); i++) {
                CouponInfo couponInfo = JsonUtil.fromJson(jsonArray.getString(i), CouponInfo.class);
                activityCouponList.add(couponInfo);
            }
        }
    }

    public String getAcidity() {
        return acidity;
    }

    public String getAge() {
        return age;
    }

    public String getAging() {
        return aging;
    }

    public String getAlcohol() {
        return alcohol;
    }

    /**
     * materiel 1 forces a result of 1 and ignores the stored count. For example, with materiel 0
     * and bottlesPerBox 6 it returns 6, and with materiel 1 it returns 1.
     */
    public int getBottlesPerBox() {
        if (this.materiel == 1) {
            return 1;
        } else
            return bottlesPerBox;
    }

    public String getBox() {
        return box;
    }

    public String getCategory() {
        return category;
    }

    public String getCode() {
        return code;
    }

    public String getColor() {
        return color;
    }

    public int getCountry() {
        return country;
    }

    public String getCountryEnglishName() {
        return countryEnglishName;
    }

    /**
     * Writes the converted value back into the field, so later calls see the converted form. Blank
     * input, including null, is returned unchanged.
     */
    public String getCountryFlag() {
        if (!StringUtil.isBlank(countryFlag)) {
            // Example: "em-fr" loses "em-" to give "fr", has no dashes left, and gets the prefix
            // to become "flag_fr". A second call leaves "flag_fr" unchanged because it has no
            // "em-" or "-" and already starts with "flag", so repeated calls give the same result.
            countryFlag = countryFlag.replace("em-", "").replace("-", "_");
            if (!countryFlag.startsWith("flag"))
                countryFlag = "flag_" + countryFlag;
            return countryFlag;
        } else return countryFlag;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCover() {
        return cover;
    }

    public List<ProductDetail> getDetailList() {
        return detailList;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getFlavor() {
        return flavor;
    }

    public String getGrape() {
        return grape;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLevel() {
        return level;
    }

    public String getLocality() {
        return locality;
    }

    public int getMateriel() {
        return materiel;
    }

    public String getMediaContent() {
        return mediaContent;
    }

    public List<ProductMedia> getMediaList() {
        return mediaList;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @param saleWay 为1或物料为1时最小单位为1, 否则为每箱瓶数
     */
    public int getMiniScale(int saleWay) {
        // With a non-sample sale way, materiel 0 and bottlesPerBox 12, the result is 12. A sample
        // sale way gives 1 whatever the box size. The else branch runs only when materiel is not
        // 1, so getBottlesPerBox returns the raw field there.
        int miniScale;
        if (saleWay == SaleWay.SAMPLE_SALE || getMateriel() == 1) {
            miniScale = 1;
        } else
            miniScale = getBottlesPerBox();
        return miniScale;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getOriginPrice() {
        // A null price becomes 0.00, and any value is rounded to two decimals half-up. For
        // example, 12.345 gives 12.35, 12.344 gives 12.34, and 5 gives 5.00.
        return (originPrice == null ? new BigDecimal(0) : originPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public int getPreSaleStorageCount() {
        return preSaleStorageCount;
    }

    public BigDecimal getPresalePrice() {
        return (presalePrice == null ? new BigDecimal(0) : presalePrice).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取对应模式的价格
     *
     * @param saleWay 1-样品价, 2-预售价, 其他-销售价
     */
    public BigDecimal getPrice(int saleWay) {
        // Goes through the null-safe getters, so the result is never null and always has scale 2.
        // Any code matching neither constant falls back to the sale price.
        BigDecimal price;
        if (saleWay == SaleWay.SAMPLE_SALE) {
            price = getSamplePrice();
        } else if (saleWay == SaleWay.PRE_SALE) {
            price = getPresalePrice();
        } else {
            price = getSalePrice();
        }
        return price;
    }

    public int getProductStatus() {
        return productStatus;
    }

    public String getRecommend() {
        return recommend;
    }

    public String getRegion() {
        return region;
    }

    public BigDecimal getSalePrice() {
        return (salePrice == null ? new BigDecimal(0) : salePrice).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public BigDecimal getSamplePrice() {
        return (samplePrice == null ? new BigDecimal(0) : samplePrice).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public String getSellingPoint() {
        return sellingPoint;
    }

    public String getSortDesc() {
        return sortDesc;
    }

    public String getSpecification() {
        return specification;
    }

    public int getSpotStorageCount() {
        return spotStorageCount;
    }

    public int getStock() {
        return stock;
    }

    public String getStopper() {
        return stopper;
    }

    public String getTannin() {
        return tannin;
    }

    public String getTaste() {
        return taste;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUnit() {
        // A blank or null unit falls back to one of two fixed strings, chosen by whether materiel
        // is 1. The field itself is not changed, so a later setUnit value takes over again.
        if (StringUtil.isBlank(unit)) {
            if (this.materiel == 1)
                return "个";
            else
                return "瓶";
        }

        return unit;
    }

    public String getVolumn() {
        return volumn;
    }

    public String getWeight() {
        return weight;
    }

    public String getWine() {
        return wine;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public boolean isFreight() {
        return freight;
    }

    public boolean isMedal() {
        return medal;
    }

    public boolean isRemind() {
        return isRemind;
    }

    public boolean isSellSample() {
        return sellSample;
    }

    public void setAcidity(String acidity) {
        this.acidity = acidity;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setAging(String aging) {
        this.aging = aging;
    }

    public void setAlcohol(String alcohol) {
        this.alcohol = alcohol;
    }

    /**
     * While materiel is 1, getBottlesPerBox ignores the value stored here.
     */
    public void setBottlesPerBox(int bottlesPerBox) {
        this.bottlesPerBox = bottlesPerBox;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public void setCountryEnglishName(String countryEnglishName) {
        this.countryEnglishName = countryEnglishName;
    }

    /**
     * Stores the value unconverted. The next getCountryFlag call converts it and overwrites the
     * field.
     */
    public void setCountryFlag(String countryFlag) {
        this.countryFlag = countryFlag;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDetailList(List<ProductDetail> detailList) {
        this.detailList = detailList;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    public void setFreight(boolean freight) {
        this.freight = freight;
    }

    public void setGrape(String grape) {
        this.grape = grape;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public void setIsRemind(boolean isRemind) {
        this.isRemind = isRemind;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    /**
     * Changing this changes the results of getBottlesPerBox, getMiniScale and getUnit without
     * touching their fields.
     */
    public void setMateriel(int materiel) {
        this.materiel = materiel;
    }

    public void setMedal(boolean medal) {
        this.medal = medal;
    }

    public void setMediaContent(String mediaContent) {
        this.mediaContent = mediaContent;
    }

    /**
     * Passing null here removes the non-null guarantee that the constructor gives this list.
     */
    public void setMediaList(List<ProductMedia> mediaList) {
        this.mediaList = mediaList;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginPrice(BigDecimal originPrice) {
        this.originPrice = originPrice;
    }

    public void setPreSaleStorageCount(int preSaleStorageCount) {
        this.preSaleStorageCount = preSaleStorageCount;
    }

    public void setPresalePrice(BigDecimal presalePrice) {
        this.presalePrice = presalePrice;
    }

    public void setProductStatus(int productStatus) {
        this.productStatus = productStatus;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * A null stored here reads back as 0.00 through getSalePrice and getPrice.
     */
    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }

    public void setSamplePrice(BigDecimal samplePrice) {
        this.samplePrice = samplePrice;
    }

    public void setSellSample(boolean sellSample) {
        this.sellSample = sellSample;
    }

    public void setSellingPoint(String sellingPoint) {
        this.sellingPoint = sellingPoint;
    }

    public void setSortDesc(String sortDesc) {
        this.sortDesc = sortDesc;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public void setSpotStorageCount(int spotStorageCount) {
        this.spotStorageCount = spotStorageCount;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setStopper(String stopper) {
        this.stopper = stopper;
    }

    public void setTannin(String tannin) {
        this.tannin = tannin;
    }

    public void setTaste(String taste) {
        this.taste = taste;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Blank values are kept as given, but getUnit replaces them with a default on read.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setVolumn(String volumn) {
        this.volumn = volumn;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setWine(String wine) {
        this.wine = wine;
    }
}
