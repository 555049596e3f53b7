/*
 * Holds one product line of a stock-out: its identity, count and descriptive text, read by key
 * from a JSON object through JsonUtil. StorageOut builds one of these for each element of its
 * productList array. After that the fields are read and replaced only through the plain getters
 * and setters.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageOutProduct {
	private int id;						// 主键
	/**
	 * Refers back to the owning stock-out record's id, and nothing in this class checks that the
	 * two match.
	 */
	private int storageOutId;			// 出库ID
	private int productId;				// 产品ID
	/**
	 * Taken as an int with no range check, so a zero or negative count from the JSON passes
	 * through unchanged.
	 */
	private int productCount;			// 产品数量
	private String productName;			// 产品名称
	private String productCode;			// 产品商品编号
	private String productSpecification;// 产品规格
	private String productEnglishName;	// 产品英文名称
	private String productUnit;			// 产品单位
	/**
	 * Kept as the string that was read, and the class neither loads nor checks it.
	 */
	private String productThumbnail;	// 产品缩略图
	
	/**
	 * Reads all ten fields in declaration order. When StorageOut calls this, a JSONException from
	 * any read ends that StorageOut's construction too.
	 */
	public StorageOutProduct(JSONObject jsonObject) throws JSONException {
		this.id = JsonUtil.getInt(jsonObject, "id");
		this.storageOutId = JsonUtil.getInt(jsonObject, "storageOutId");
		this.productId = JsonUtil.getInt(jsonObject, "productId");
		this.productCount = JsonUtil.getInt(jsonObject, "productCount");
		this.productName = JsonUtil.getString(jsonObject, "productName");
		this.productCode = JsonUtil.getString(jsonObject, "productCode");
		this.productSpecification = JsonUtil.getString(jsonObject, "productSpecification");
		this.productEnglishName = JsonUtil.getString(jsonObject, "productEnglishName");
		this.productUnit = JsonUtil.getString(jsonObject, "productUnit");
		this.productThumbnail = JsonUtil.getString(jsonObject, "productThumbnail");		
	}
	
	public int getId() {
		return id;
	}
	public String getProductCode() {
		return productCode;
	}
	public int getProductCount() {
		return productCount;
	}
	public String getProductEnglishName() {
		return productEnglishName;
	}
	public int getProductId() {
		return productId;
	}
	public String getProductName() {
		return productName;
	}
	public String getProductSpecification() {
		return productSpecification;
	}
	public String getProductThumbnail() {
		return productThumbnail;
	}
	public String getProductUnit() {
		return productUnit;
	}
	public int getStorageOutId() {
		return storageOutId;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}
	public void setProductEnglishName(String productEnglishName) {
		this.productEnglishName = productEnglishName;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public void setProductSpecification(String productSpecification) {
		this.productSpecification = productSpecification;
	}
	public void setProductThumbnail(String productThumbnail) {
		this.productThumbnail = productThumbnail;
	}
	public void setProductUnit(String productUnit) {
		this.productUnit = productUnit;
	}
	public void setStorageOutId(int storageOutId) {
		this.storageOutId = storageOutId;
	}
}
