/*
 * Holds one media entry of a product, read once from a JSON object in the constructor and then
 * reached through plain getters and setters; it is Serializable, so all six fields travel with it.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail implements Serializable {
	private int id;
	private int productId;
	private String mediaContent;
	private String thumbnail;
	private int mediaType;
	private String description;
	
	/**
	 * Each field is read through JsonUtil under its own key, and mediaType is kept as the int
	 * given, with no check against any set of known values.
	 */
	public ProductDetail(JSONObject json) throws JSONException {
		id = JsonUtil.getInt(json, "id");
		productId = JsonUtil.getInt(json, "productId");
		mediaContent = JsonUtil.getString(json, "mediaContent");
		thumbnail = JsonUtil.getString(json, "thumbnail");
		mediaType = JsonUtil.getInt(json, "mediaType");
		description = JsonUtil.getString(json, "description");
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getMediaContent() {
		return mediaContent;
	}

	public int getMediaType() {
		return mediaType;
	}

	public int getProductId() {
		return productId;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
