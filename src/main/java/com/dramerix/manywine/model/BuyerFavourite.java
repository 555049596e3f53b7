/*
 * Holds one product a buyer has favourited, and it is filled only from a JSON object, because its
 * sole constructor takes one. It carries the product's name, thumbnail, price, unit and label
 * alongside the favourite's own ids and status.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app收藏
 */
public class BuyerFavourite {

	private int id;
	private int buyerId;
	private int productId;
	private int status;
	/**
	 * The creation and update timestamps are kept as the strings read from JSON and can be set,
	 * but no getter exposes them.
	 */
	private String createDt;
	private String updateDt;
	private String productThumbnail;
	private String productName;
	/**
	 * BigDecimal holds the per-user price as a decimal value, as returned by
	 * JsonUtil.getBigDecimal, rather than as a binary floating-point number.
	 */
	private BigDecimal productPriceForUser;
	private String unit;
	private String attrLabel;
	private boolean medal;
	
	/**
	 * Any JSONException from JsonUtil propagates to the caller, so a failed parse yields no
	 * object.
	 */
	public BuyerFavourite(JSONObject json) throws JSONException {
		this.id = JsonUtil.getInt(json, "id");
		this.buyerId = JsonUtil.getInt(json, "buyerId");
		this.productId = JsonUtil.getInt(json, "productId");
		this.status = JsonUtil.getInt(json, "status");
		this.createDt = JsonUtil.getString(json, "createDt");
		this.updateDt = JsonUtil.getString(json, "updateDt");
		this.productThumbnail = JsonUtil.getString(json, "productThumbnail");
		this.productName = JsonUtil.getString(json, "productName");
		this.productPriceForUser = JsonUtil.getBigDecimal(json, "productPriceForUser");
		this.unit = JsonUtil.getString(json, "unit");
		this.attrLabel = JsonUtil.getString(json, "attrLabel");
		// medal is the only field read with an explicit fallback argument, which is false here.
		this.medal = JsonUtil.getBoolean(json, "medal", false);
	}
	
	public String getAttrLabel() {
		return attrLabel;
	}

	public int getBuyerId() {
		return buyerId;
	}

	public int getId() {
		return id;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public BigDecimal getProductPriceForUser() {
		return productPriceForUser;
	}

	public String getProductThumbnail() {
		return productThumbnail;
	}

	public int getStatus() {
		return status;
	}



	public String getUnit() {
		return unit;
	}
	
	/**
	 * This is the only accessor for medal; there is no getMedal.
	 */
	public boolean isMedal() {
		return medal;
	}
	
	public void setAttrLabel(String attrLabel) {
		this.attrLabel = attrLabel;
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setCreateDt(String createDt) {
		this.createDt = createDt;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMedal(boolean medal) {
		this.medal = medal;
	}
	
	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductPriceForUser(BigDecimal productPriceForUser) {
		this.productPriceForUser = productPriceForUser;
	}

	public void setProductThumbnail(String productThumbnail) {
		this.productThumbnail = productThumbnail;
	}


	public void setStatus(int status) {
		this.status = status;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setUpdateDt(String updateDt) {
		this.updateDt = updateDt;
	}
	
}
