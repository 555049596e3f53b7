/*
 * Models one line of a sale, built either from a shopping-cart entry while a sale is being created
 * or from a JSON object, and written back out by toJSONObject. A single-product line carries one
 * SellItemProduct snapshot of that product, while a package line copies only name, thumbnail,
 * price and cost from the package and gets no product list from the cart constructor. The JSON
 * constructor and toJSONObject use the same key names, so a line and its products can round-trip
 * through JSON, and serializing also pushes this line's itemCount into every child product.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sell（销售单）中销售的子项（单品、套餐），依据ItemType和ExtraId联合确定。
 * 1、单品：ItemType=0，ExtraId=ProductID
 * 2、套餐：ItemType=1，ExtraId=ProductPackageID
 * 另外可通过途径BuyCart到达相应的单品、套餐
 */
public class SellItem implements Serializable {
	private int id;											// 主键
	private int sellId;										//主单Id
	private int itemType;									// 子项类型
	private int extraId;									// 扩展类型，因子项类型而异，一般为商品/套餐ID
	private int itemCount;									// 销售数量
	private int buyerCartId;								// 销售的购物车ID
	private int status;										// 状态
	private BigDecimal itemPrice;							// 销售单价
	private String itemName;								// 名称
	private String thumbnail;								// 缩略图
	private int saleWay;									// 销售类型
	private BigDecimal itemCost;							// 商品采购价格
	private List<SellItemProduct> sellItemProducts;			// 所包含的商品信息列表
	private int activityId;									// 活动ID
	private int isGiveaway;									// 是否为赠品
	private BigDecimal activityReduce;						// 活动满减金额
	private int activityCouponInstanceId;					// 活动赠送优惠券实例ID
	private BigDecimal couponReduce;						// 优惠券满减抵扣金额
	
	/**
	 * Copies type, extraId, count, sale way and cart id from the cart entry unconditionally; name,
	 * price, thumbnail, cost and the product list are filled only when the matching detail object
	 * on the cart is non-null, otherwise they stay null. Id, sellId, status and the activity and
	 * coupon fields keep their defaults of 0 or null.
	 */
	public SellItem(BuyerCart buyerCart) {
		this.itemType = buyerCart.getType();
		this.extraId = buyerCart.getExtraId();
		this.itemCount = buyerCart.getItemCount();
		this.saleWay = buyerCart.getSaleWay();
		this.buyerCartId = buyerCart.getId();
		// For a single product the price is looked up by the cart's sale way, so the same product
		// can give different item prices for different saleWay values; the package branch takes
		// the package's fixed price instead.
		if (buyerCart.getType() == BuyerCart.TYPE_PRODUCT) {
			ProductSimpleInfo productSimpleInfo = buyerCart.getProductSimpleInfo();
			if (productSimpleInfo != null) {
				this.itemName = productSimpleInfo.getProductName();
				this.itemPrice = productSimpleInfo.getPriceBySaleType(buyerCart.getSaleWay());
				this.thumbnail = productSimpleInfo.getThumbnail();		
				this.itemCost = productSimpleInfo.getCost();
				// sellItemProducts
				SellItemProduct sellItemProduct = new SellItemProduct(productSimpleInfo, buyerCart.getSaleWay(), 1);
				List<SellItemProduct> siProductList = new ArrayList<SellItemProduct>();
				siProductList.add(sellItemProduct);
				this.sellItemProducts = siProductList;
			}
		} else if (buyerCart.getProductPackage() != null) {
			this.itemName = buyerCart.getProductPackage().getName();
			this.thumbnail = buyerCart.getProductPackage().getThumbnail();
			this.itemPrice = buyerCart.getProductPackage().getPrice();			// 固定售价
			this.itemCost = buyerCart.getProductPackage().getCost();			// 采购成本价		
		}
	}
	
	/**
	 * Reads each field by key through JsonUtil; unlike the cart constructor, it always leaves
	 * sellItemProducts as a list, empty when the key is absent or JSON null.
	 */
	public SellItem(JSONObject jsonObject) throws JSONException {
		this.id = JsonUtil.getInt(jsonObject, "id");
		this.sellId = JsonUtil.getInt(jsonObject, "sellId");
		this.itemType = JsonUtil.getInt(jsonObject, "itemType");
		this.status = JsonUtil.getInt(jsonObject, "status");
		this.extraId = JsonUtil.getInt(jsonObject, "extraId");
		this.itemCount = JsonUtil.getInt(jsonObject, "itemCount");
		this.buyerCartId = JsonUtil.getInt(jsonObject, "buyerCartId");
		this.itemCost = JsonUtil.getBigDecimal(jsonObject, "itemCost");
		this.itemName = JsonUtil.getString(jsonObject, "itemName");
		this.thumbnail = JsonUtil.getString(jsonObject, "thumbnail");
		this.saleWay = JsonUtil.getInt(jsonObject, "saleWay");
		this.itemPrice = JsonUtil.getBigDecimal(jsonObject, "itemPrice");
		this.sellItemProducts = new ArrayList<SellItemProduct>();
		if (jsonObject.has("sellItemProducts") && !jsonObject.isNull("sellItemProducts")) {
			JSONArray sellProductsArray = jsonObject.getJSONArray("sellItemProducts");
			int length = sellProductsArray == null ? 0 : sellProductsArray.length();
			SellItemProduct sellItemProduct = null;
			for(int i=0; i<length; i++) {
				// An array element that is not a JSON object makes getJSONObject throw
				// JSONException, which propagates out of this constructor.
				sellItemProduct = new SellItemProduct(sellProductsArray.getJSONObject(i));
				this.sellItemProducts.add(sellItemProduct);
			}
		}
		this.activityId = JsonUtil.getInt(jsonObject, "activityId");
		this.isGiveaway = JsonUtil.getInt(jsonObject, "isGiveaway");
		this.activityReduce = JsonUtil.getBigDecimal(jsonObject, "activityReduce");
		this.activityCouponInstanceId = JsonUtil.getInt(jsonObject, "activityCouponInstanceId");
		this.couponReduce = JsonUtil.getBigDecimal(jsonObject, "couponReduce");
	}

	public int getBuyerCartId() {
		return buyerCartId;
	}

	public int getExtraId() {
		return extraId;
	}

	public int getId() {
		return id;
	}

	public int getItemCount() {
		return itemCount;
	}

	public String getItemName() {
		return itemName;
	}

	public BigDecimal getItemPrice() {
		return itemPrice;
	}

	public int getItemType() {
		return itemType;
	}

	public int getSaleWay() {
		return saleWay;
	}

	public int getSellId() {
		return sellId;
	}

	public List<SellItemProduct> getSellItemProducts() {
		return sellItemProducts;
	}

	public int getStatus() {
		return status;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setBuyerCartId(int buyerCartId) {
		this.buyerCartId = buyerCartId;
	}

	public void setExtraId(int extraId) {
		this.extraId = extraId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setItemPrice(BigDecimal itemPrice) {
		this.itemPrice = itemPrice;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void setSaleWay(int saleWay) {
		this.saleWay = saleWay;
	}

	public void setSellId(int sellId) {
		this.sellId = sellId;
	}

	public void setSellItemProducts(List<SellItemProduct> sellItemProducts) {
		this.sellItemProducts = sellItemProducts;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * With org.json, putting a null value removes the key, so a null name, price or cost is left
	 * out of the output rather than written as null.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", this.id);
		jsonObject.put("sellId", this.sellId);
		jsonObject.put("itemType", this.itemType);
		jsonObject.put("extraId", this.extraId);
		jsonObject.put("itemCount", this.itemCount);
		jsonObject.put("status", this.status);
		jsonObject.put("saleWay", this.saleWay);
		jsonObject.put("buyerCartId", this.buyerCartId);
		jsonObject.put("itemName", this.itemName);
		jsonObject.put("itemPrice", this.itemPrice);
		jsonObject.put("thumbnail", this.thumbnail);
		jsonObject.put("itemCost", this.itemCost);
		JSONArray sellItemProductsJSONArray = new JSONArray();
		// A null or empty product list still produces an empty array under sellItemProducts, so
		// readers always find that key.
		int length = this.sellItemProducts == null ? 0 : this.sellItemProducts.size();
		if (length > 0) {
			for(SellItemProduct sellItemProduct : this.sellItemProducts) {
				// This changes the child objects held by this item: after serializing, each
				// SellItemProduct's itemCount equals this line's itemCount even if it differed
				// before.
				sellItemProduct.setItemCount(this.itemCount);
				sellItemProductsJSONArray.put(sellItemProduct.toJSONObject());
			}
		}
		jsonObject.put("sellItemProducts", sellItemProductsJSONArray);
		jsonObject.put("activityId", activityId);
		jsonObject.put("isGiveaway", isGiveaway);
		jsonObject.put("activityReduce", activityReduce);
		jsonObject.put("activityCouponInstanceId", activityCouponInstanceId);
		jsonObject.put("couponReduce", couponReduce);
		return jsonObject;
	}

}
