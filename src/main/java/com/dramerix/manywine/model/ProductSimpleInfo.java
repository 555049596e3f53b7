/*
 * Holds one product or package entry for listing and cart display, built either from a JSON object
 * or from a coupon item. The JSON constructor copies scalar fields through JsonUtil and turns the
 * coupon array and the activity object into CouponInfo and ActivityInfo instances. Derived getters
 * then read these fields to produce promotion texts, per-box prices and the minimum order step,
 * substituting zero for missing prices and one for a missing bottle count. The type field, 0 for
 * an ordinary item and 1 for a package, decides which of those rules apply.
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

public class ProductSimpleInfo implements Serializable {

	/**
	 * Compared against SaleWay constants in getMiniScale; it is not read by the JSON constructor,
	 * so it stays 0 unless set directly or by buildProductSimpleInfo.
	 */
	public int saleWay;

	public List<CouponInfo> activityCouponList;

	private int productId;

	private int status;

	private String productName;

	private String productEnName;

	private String thumbnail;// 缩略图

	private BigDecimal productSalePriceForUser;// 用户价格

	private String countryName;

	private int bottlesPerBox;// 每箱瓶数

	private String unit;

	private String countryFlag;

	private String productPlace;// 产地

	private BigDecimal productSamplePrice;

	private BigDecimal productPresalePrice;

	private String mediaContent;

	private BigDecimal originPrice;// 原价

	private int weight;

	private BigDecimal cost;

	private int materiel;

	private String specification;// 规格

	private String attrLabel;// 促销类型显示

	private boolean medal;// 是否是金奖,标签

	/**
	 * 商品卖点
	 * */
	private String sellingPoint;

	private String aging;

	/**
	 * 装材
	 * */
	private String box;

	private String volumn;

	/**
	 * Selected quantity, written only through setCount.
	 */
	private long mCount = 0;

	private long depotCount;// 该库存的可用库存

	/**
	 * Read by getMiniScale and getProductDesc, which apply box-based rules only when it is 0.
	 */
	private int mType;// 0 表示普通商品, 1 表示套餐类型

	private String activityTag;

	public ProductSimpleInfo() {

	}

	/**
	 * Coupons and activity are parsed only when their keys have a value, so activityCouponList and
	 * activity stay null otherwise; saleWay, depotCount and the count are never taken from the
	 * JSON.
	 */
	public ProductSimpleInfo(JSONObject jsonObject) throws JSONException {
		productId = JsonUtil.getInt(jsonObject, "productId");
		status = JsonUtil.getInt(jsonObject, "status");
		productName = JsonUtil.getString(jsonObject, "productName");
		productEnName = JsonUtil.getString(jsonObject, "productEnName");
		thumbnail = JsonUtil.getString(jsonObject, "thumbnail");
		productSalePriceForUser = JsonUtil.getBigDecimal(jsonObject, "productSalePriceForUser");
		countryName = JsonUtil.getString(jsonObject, "countryName");
		bottlesPerBox = JsonUtil.getInt(jsonObject, "bottlesPerBox");
		unit = JsonUtil.getString(jsonObject, "unit");
		countryFlag = JsonUtil.getString(jsonObject, "countryFlag");
		productPlace = JsonUtil.getString(jsonObject, "productPlace");
		productSamplePrice = JsonUtil.getBigDecimal(jsonObject, "productSamplePrice");
		productPresalePrice = JsonUtil.getBigDecimal(jsonObject, "productPresalePrice");
		mediaContent = JsonUtil.getString(jsonObject, "mediaContent");
		originPrice = JsonUtil.getBigDecimal(jsonObject, "originPrice");
		weight = JsonUtil.getInt(jsonObject, "weight");
		attrLabel = JsonUtil.getString(jsonObject, "attrLabel");
		medal = JsonUtil.getBoolean(jsonObject, "medal", false);
		cost = JsonUtil.getBigDecimal(jsonObject, "cost");
		materiel = JsonUtil.getInt(jsonObject, "materiel");
		specification = JsonUtil.getString(jsonObject, "specification");
		sellingPoint = JsonUtil.getString(jsonObject, "sellingPoint");
		aging = JsonUtil.getString(jsonObject, "aging");
		box = JsonUtil.getString(jsonObject, "box");
		volumn = JsonUtil.getString(jsonObject, "volumn");
		activityTag = JsonUtil.getString(jsonObject, "activityTag");
		if (JsonUtil.hasValue(jsonObject, "activityCouponList")) {
			JSONArray activityCouponListJsonArray = jsonObject.getJSONArray("activityCouponList");
			activityCouponList = new ArrayList<CouponInfo>();
			for (int i = 0; i < activityCouponListJsonArray.length(); i++) {
				// Each array element is read back as a string and then mapped by
				// JsonUtil.fromJson, so elements arrive as JSON text rather than as JSONObject
				// instances.
				String couponJsonStr = activityCouponListJsonArray.getString(i);
				CouponInfo couponInfo = JsonUtil.fromJson(couponJsonStr, CouponInfo.class);
				activityCouponList.add(couponInfo);
			}
		}

		if (JsonUtil.hasValue(jsonObject, "activity")) {
			String activityStr = jsonObject.getString("activity");
			// Fills the public activity field declared at the end of the class.
			activity = JsonUtil.fromJson(activityStr, ActivityInfo.class);
		}

	}

	/**
	 * For itemType 0 the coupon item's own product instance is returned and modified in place, so
	 * the label, count, sale way and type written here are visible wherever that product is also
	 * held. For itemType 1 a new instance is filled from the package with type 1. Any other
	 * itemType yields an empty new instance.
	 */
	public static ProductSimpleInfo buildProductSimpleInfo(CouponItemInfo couponItem) {
		ProductSimpleInfo product = new ProductSimpleInfo();
		if (couponItem.itemType == 0) {
			product = couponItem.product;
			product.setAttrLabel(couponItem.couponName);
			product.setCount(couponItem.buyerCartSelectedCount);
			product.saleWay = couponItem.saleWay;
			product.setType(0);
		} else if (couponItem.itemType == 1) {
			ProductSimplePackage productSimplePackage = couponItem.productPackage;
			product.setAttrLabel(couponItem.couponName);
			product.setProductName(productSimplePackage.name);
			product.setCount(couponItem.buyerCartSelectedCount);
			product.setThumbnail(productSimplePackage.thumbnail);
			product.setType(1);
			product.setProductId(productSimplePackage.id);
			product.setUnit("套");
			product.setProductSalePriceForUser(productSimplePackage.price);
			product.saleWay = couponItem.saleWay;
			product.activityTag = productSimplePackage.activityTag;
		}
		return product;
	}

	public String getActivityFirstRule() {
		if (activity != null && activity.promotionDesc != null) {
			// The pipe is escaped because split takes a regex; "a|b" gives "a", and an empty
			// description gives one empty element, so "" is returned.
			String[] activityArrays = activity.promotionDesc.split("\\|");
			if (activityArrays.length > 0) {
				return activityArrays[0];
			}
		}
		return "";
	}

	/**
	 * Returns null when the activity exists but its promotionDesc is null, unlike
	 * getActivityFirstRule, which returns "" in that case.
	 */
	public String getActivityDesc() {
		if (activity != null) {
			return activity.promotionDesc;
		}
		return "";
	}

	public String getCouponDesc() {
		if (activityCouponList == null || activityCouponList.isEmpty()) {
			return "";
		}
		return activityCouponList.get(0).getPromoDesc();
	}

	/**
	 * Needs at least two coupons, so a single coupon gives "". Because the comparison is strict,
	 * the first coupon with the highest value wins ties; values 5, 10, 10 pick the first 10.
	 */
	public String getMaxPromotionCouponRule() {
		if (activityCouponList == null || activityCouponList.isEmpty() || activityCouponList.size() <= 1) {
			return "";
		}
		CouponInfo tempCoupon = activityCouponList.get(0);
		for (CouponInfo coup : activityCouponList) {
			if (coup.value > tempCoupon.value) {
				tempCoupon = coup;
			}
		}
		return tempCoupon.getPromoDesc();
	}

	/**
	 * Works with a single coupon too; with values 3, 1, 1 the strict comparison keeps the first 1.
	 */
	public String getMinPromotionCouponRule() {
		if (activityCouponList == null || activityCouponList.isEmpty() || activityCouponList.size() <= 0) {
			return "";
		}

		CouponInfo tempCoupon = activityCouponList.get(0);
		for (CouponInfo coup : activityCouponList) {
			if (coup.value < tempCoupon.value) {
				tempCoupon = coup;
			}
		}
		return tempCoupon.getPromoDesc();
	}

	public String getActivityTag() {
		return activityTag;
	}

	public String getAging() {
		return aging;
	}

	public String getAttrLabel() {
		return attrLabel;
	}

	/**
	 * A missing or zero count is treated as one bottle, so callers that multiply by it never get
	 * zero.
	 */
	public int getBottlesPerBox() {
		if (bottlesPerBox == 0) {
			return 1;// 默认返回1
		}
		return bottlesPerBox;
	}

	/**
	 * 单箱瓶数描述
	 */
	public String getBottlesPerBoxDesc() {
		// Reads the field rather than getBottlesPerBox, so a zero count gives "" instead of a
		// description for one bottle.
		if (bottlesPerBox > 0) {
			return bottlesPerBox + getUnit() + "装";
		}
		return "";
	}

	public String getBox() {
		if (box == null) {
			return "";
		}
		return box;
	}

	public BigDecimal getCost() {
		return cost;
	}

	public long getCount() {
		return mCount;
	}

	public String getCountryFlag() {

		// Rewrites the stored field on each call. "em-xx-yy" becomes "flag_xx_yy", and calling
		// again leaves it unchanged because it has no hyphen left and already starts with "flag".
		if (!StringUtil.isBlank(countryFlag)) {
			countryFlag = countryFlag.replace("em-", "").replace("-", "_");
			if (!countryFlag.startsWith("flag")) {
				countryFlag = "flag_" + countryFlag;
			}
		}

		return countryFlag;
	}

	public String getCountryName() {
		return countryName;
	}

	public long getDepotCount() {
		return depotCount;
	}

	public int getMateriel() {
		return materiel;
	}

	public String getMediaContent() {
		return mediaContent;
	}

	/**
	 * For type 0 with bottlesPerBox 6 the step is 6, or 1 when the sale is a sample or materiel is
	 * 1; a zero count also gives 1 through getBottlesPerBox. Any other type always gives 1.
	 */
	public int getMiniScale() {
		// 样品或 materiel 为 1 时按单瓶计，其余普通商品按箱计
		if (getType() == 0) {
			if (saleWay == SaleWay.SAMPLE_SALE || materiel == 1) {
				return 1;
			} else {
				return getBottlesPerBox();
			}
		}
		return 1;
	}

	public BigDecimal getOriginPrice() {
		return originPrice;
	}

	/**
	 * Goes through the getters, so a missing price for the chosen sale type comes back as zero,
	 * not null.
	 */
	public BigDecimal getPriceBySaleType(int saleType) {
		if (saleType == SaleWay.PRE_SALE) {
			return getProductPresalePrice();
		} else if (saleType == SaleWay.SAMPLE_SALE) {
			return getProductSamplePrice();
		} else {
			return getProductSalePriceForUser();
		}
	}

	/**
	 * For type 0 with box "A" and specification "B" the result is "A", two spaces, the sale type
	 * text, two spaces, then "B"; blank parts and their spacing are skipped.
	 */
	public String getProductDesc(int saleType) {

		if (mType == 0) {// 普通商品
			StringBuilder sb = new StringBuilder();

			if (!StringUtil.isBlank(box)) {
				sb.append(box + "  ");
			}
			sb.append(new SaleWay(saleType).getTypeDesc());
			if (!StringUtil.isBlank(specification)) {
				sb.append("  " + specification);
			}
			return sb.toString();
		} else {// 套餐
			return "";
		}

	}

	public String getProductEnName() {
		return productEnName;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductPlace() {
		return productPlace;
	}

	/**
	 * A new zero is returned on each call, so callers can do arithmetic without a null check.
	 */
	public BigDecimal getProductPresalePrice() {
		if (productPresalePrice == null) {
			return new BigDecimal(0);
		} else {
			return productPresalePrice;
		}

	}

	public BigDecimal getProductSalePriceForUser() {
		if (productSalePriceForUser == null) {
			return new BigDecimal(0);
		} else {
			return productSalePriceForUser;
		}
	}

	public BigDecimal getProductSamplePrice() {
		if (productSamplePrice == null) {
			return new BigDecimal(0);
		} else {
			return productSamplePrice;
		}
	}

	/**
	 * A user price of 100 with 6 bottles per box gives 600; with a zero bottle count it stays 100.
	 */
	public BigDecimal getSalePriceForUserPerBox() {

		return getProductSalePriceForUser().multiply(new BigDecimal(getBottlesPerBox()));
	}

	public String getSellingPoint() {
		return sellingPoint;
	}

	/**
	 * Null is turned into "" for display, as getBox does for box.
	 */
	public String getSpecification() {
		if (specification == null) {
			return "";
		}
		return specification;
	}

	public int getStatus() {
		return status;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public int getType() {
		return mType;
	}

	public String getUnit() {
		return unit;
	}

	public int getWeight() {
		return weight;
	}

	public boolean isMedal() {
		return medal;
	}

	public void setActivityTag(String activityTag) {
		this.activityTag = activityTag;
	}

	public void setAging(String aging) {
		this.aging = aging;
	}

	public void setAttrLabel(String attrLabel) {
		this.attrLabel = attrLabel;
	}

	public void setBottlesPerBox(int bottlesPerBox) {
		this.bottlesPerBox = bottlesPerBox;
	}

	public void setBox(String box) {
		this.box = box;
	}

	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	public void setCount(long count) {
		mCount = count;
	}

	public void setCountryFlag(String countryFlag) {
		this.countryFlag = countryFlag;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setDepotCount(long depotCount) {
		this.depotCount = depotCount;
	}

	public void setMateriel(int materiel) {
		this.materiel = materiel;
	}

	public void setMedal(boolean medal) {
		this.medal = medal;
	}

	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}

	public void setOriginPrice(BigDecimal originPrice) {
		this.originPrice = originPrice;
	}

	public void setProductEnName(String productEnName) {
		this.productEnName = productEnName;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductPlace(String productPlace) {
		this.productPlace = productPlace;
	}

	public void setProductPresalePrice(BigDecimal productPresalePrice) {
		this.productPresalePrice = productPresalePrice;
	}

	public void setProductSalePriceForUser(BigDecimal productSalePriceForUser) {
		this.productSalePriceForUser = productSalePriceForUser;
	}

	public void setProductSamplePrice(BigDecimal productSamplePrice) {
		this.productSamplePrice = productSamplePrice;
	}

	public void setSellingPoint(String sellingPoint) {
		this.sellingPoint = sellingPoint;
	}

	public void setSpecification(String specification) {
		this.specification = specification;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * 活动相关信息
	 * */
	public ActivityInfo activity;
}
