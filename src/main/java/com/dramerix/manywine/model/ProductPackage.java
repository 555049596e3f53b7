/*
 * Represents a purchasable package of several products, parsed from JSON and then priced for a
 * chosen quantity. The constructor fills the catalogue fields and builds productList from the
 * nested array. count is not read from JSON and starts at 1, so callers set it with setCount
 * before asking for totals. getTotalPrice and getPromPrice both multiply by count and go through
 * getPrice and getOriginPrice, which turn a null price into zero.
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

public class ProductPackage implements Serializable {
	private String activityTag;
	private BigDecimal cost;
	/**
	 * Quantity chosen for purchase, kept apart from packageCount, which is read from JSON.
	 */
	private int count = 1;
	private String coverImg;
	private String description;
	private int id;
	private String name;
	private int packageCount;
	private BigDecimal originPrice;
	private BigDecimal price;
	private List<ProductPackageProduct> productList;
	/**
	 * The constructor never fills productInfo; it changes only through setProductInfo.
	 */
	private String productInfo;
	private int status;
	private String thumbnail;
	
	public ProductPackage(JSONObject json) throws JSONException {
		id = JsonUtil.getInt(json, "id");
		name = JsonUtil.getString(json, "name");
		description = JsonUtil.getString(json, "description");
		price = JsonUtil.getBigDecimal(json, "price");
		coverImg = JsonUtil.getString(json, "coverImg");
		thumbnail = JsonUtil.getString(json, "thumbnail");
		status = JsonUtil.getInt(json, "status");
		originPrice = JsonUtil.getBigDecimal(json, "originPrice");
		cost = JsonUtil.getBigDecimal(json, "cost");
		activityTag = JsonUtil.getString(json, "activityTag");
		
		// A missing or JSON-null productList gives an empty list, never null.
		productList = new ArrayList<ProductPackageProduct>();
		if (json.has("productList") && !json.isNull("productList")) {
			JSONArray array = json.getJSONArray("productList");
			for (int i = 0; i < array.length(); i++) {
				productList.add(new ProductPackageProduct(array.getJSONObject(i)));
			}
		}
		packageCount = JsonUtil.getInt(json, "packageCount");
	}
	
	//以下是getter和setter
	
	public String getActivityTag() {
		return activityTag;
	}

	public BigDecimal getCost() {
		return cost;
	}

	public int getCount() {
		return count;
	}
	
	public String getCoverImg() {
		return coverImg;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public BigDecimal getOriginPrice() {
		// Unlike getPrice, a null originPrice is replaced in the field itself, so later reads see
		// the stored zero.
		if (originPrice == null) {
			originPrice = new BigDecimal(0);
		}
		return originPrice;
	}

	public int getPackageCount() {
		return packageCount;
	}

	public BigDecimal getPrice() {
		if (price == null) {
			return new BigDecimal(0);
		}
		return price;
	}

	public String getProductInfo() {
		return productInfo;
	}

	public List<ProductPackageProduct> getProductList() {
		return productList;
	}

	/**
	 * 获取套餐优惠价格
	 */
	public BigDecimal getPromPrice() {
		// Discount for the whole quantity, count × (origin − price): origin 120, price 100 and
		// count 3 give 3 × 20 = 60. A null price counts as 0, so the discount then equals count ×
		// origin.
		return new BigDecimal(count).multiply(getOriginPrice().subtract(getPrice()));
	}

	public int getStatus() {
		return status;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * 获取当前套餐数量对应的最终需要支付的价格
	 */
	public BigDecimal getTotalPrice() {
		// count × price, with a null price read as 0: price 100 and count 3 give 300, and count 0
		// gives 0.
		return new BigDecimal(count).multiply(getPrice());
	}

	public void setActivityTag(String activityTag) {
		this.activityTag = activityTag;
	}

	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCoverImg(String coverImg) {
		this.coverImg = coverImg;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOriginPrice(BigDecimal originPrice) {
		this.originPrice = originPrice;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public void setProductInfo(String productInfo) {
		this.productInfo = productInfo;
	}

	public void setProductList(List<ProductPackageProduct> productList) {
		this.productList = productList;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
