/*
 * Describes one product line inside a package, filled from a JSON object through JsonUtil and then
 * read through getters. Beyond plain access it derives two values: bottles per box, falling back
 * to 1 when the stored value is 0, and how many whole boxes the product count fills. Prices stay
 * BigDecimal, and their getters hand them back unchanged, with no fallback for null.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPackageProduct implements Serializable {
	private int bottlesPerBox;
	private int id;
	private String mediaContent;
	private BigDecimal originalPrice;
	private int packageId;
	private int productCount;
	private int productId;
	private String productName;
	/**
	 * Read from its own key, separate from salePrice and originalPrice; nothing in this class
	 * relates the three prices.
	 */
	private BigDecimal productSalePriceForUser;
	private BigDecimal salePrice;
	private int status;
	private String thumbnail;
	private String unit;
	private int weight;
	
	public ProductPackageProduct(JSONObject json) throws JSONException {
		id = JsonUtil.getInt(json, "id");
		packageId = JsonUtil.getInt(json, "packageId");
		productId = JsonUtil.getInt(json, "productId");
		productCount = JsonUtil.getInt(json, "productCount");
		status = JsonUtil.getInt(json, "status");
		productName = JsonUtil.getString(json, "productName");
		mediaContent = JsonUtil.getString(json, "mediaContent");
		thumbnail = JsonUtil.getString(json, "thumbnail");
		salePrice = JsonUtil.getBigDecimal(json, "salePrice");
		originalPrice = JsonUtil.getBigDecimal(json, "originalPrice");
		bottlesPerBox = JsonUtil.getInt(json, "bottlesPerBox");
		unit = JsonUtil.getString(json, "unit");
		weight = JsonUtil.getInt(json, "weight");
		productSalePriceForUser = JsonUtil.getBigDecimal(json, "productSalePriceForUser");
    }
		
	/**
	 * 每箱瓶数，未设置时按1计
	 */
	public int getBottlesPerBox() {
		// Writes 1 into the field, so a zero from JSON or from setBottlesPerBox(0) is replaced the
		// first time this getter runs.
		if (bottlesPerBox == 0) {
			bottlesPerBox = 1;
		}
		return bottlesPerBox;
	}
	
	/**
	 * 商品数量对应的箱个数
	 */
	public int getBoxCount() {
		// Integer division drops a partly filled box: 13 bottles at 6 per box give 2. It reads the
		// field, not getBottlesPerBox, yet the zero case returns productCount and dividing by 1
		// gives the same, so the result does not depend on whether that getter ran first.
		return (bottlesPerBox != 0 ? productCount / bottlesPerBox : productCount);
	}
	
	//以下是getter和setter

	public int getId() {
		return id;
	}

	public String getMediaContent() {
		return mediaContent;
	}

	public BigDecimal getOriginalPrice() {
		return originalPrice;
	}

	public int getPackageId() {
		return packageId;
	}

	public int getProductCount() {
		return productCount;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public BigDecimal getProductSalePriceForUser() {
		return productSalePriceForUser;
	}

	public BigDecimal getSalePrice() {
		return salePrice;
	}
	
	public int getStatus() {
		return status;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getUnit() {
		return unit;
	}

	public int getWeight() {
		return weight;
	}
	
	public void setBottlesPerBox(int bottlesPerBox) {
		this.bottlesPerBox = bottlesPerBox;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}
	
	public void setOriginalPrice(BigDecimal originalPrice) {
		this.originalPrice = originalPrice;
	}
	
	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}
	
	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}
	
	public void setProductId(int productId) {
		this.productId = productId;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public void setProductSalePriceForUser(BigDecimal productSalePriceForUser) {
		this.productSalePriceForUser = productSalePriceForUser;
	}
	
	public void setSalePrice(BigDecimal salePrice) {
		this.salePrice = salePrice;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
}
