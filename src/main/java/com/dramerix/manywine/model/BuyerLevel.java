/*
 * Holds one buyer level read from a JSON object: its id, name, rank, experience, discount and
 * description, plus a numeric type paired with a Chinese label. The constructor and later updates
 * both set the type through setType, so typeDesc stays in step with type. status is not read from
 * JSON and stays 0 until setStatus is called.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyerLevel {
	/**
	 * These four codes are the cases setType maps to labels, and any other type value gets the
	 * unknown label.
	 */
	public static final int LEVEL_TYPE_INIT = 0;
	public static final int LEVEL_TYPE_ONLINE = 1;
	public static final int LEVEL_TYPE_OFFLINE = 2;
	public static final int LEVEL_TYPE_ONOFFLINE = 3;

	private int id;
	private String name;
	private int type;
	private int rank;
	private long experience;
	private int discount;
	private String description;
	private int status;
	private String typeDesc;

	public BuyerLevel(JSONObject json) throws JSONException {
		id = JsonUtil.getInt(json, "id");
		name = JsonUtil.getString(json, "name");
		// This goes through setType instead of assigning the field so that typeDesc is filled at
		// construction time.
		setType(JsonUtil.getInt(json, "type"));
		rank = JsonUtil.getInt(json, "rank");
		experience = JsonUtil.getLong(json, "experience");
		discount = JsonUtil.getInt(json, "discount");
		description = JsonUtil.getString(json, "description");
	}

	public String getDescription() {
		return description;
	}

	public int getDiscount() {
		return discount;
	}

	public long getExperience() {
		return experience;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public String getTypeDesc() {
		return typeDesc;
	}

	public void setDescription(String description) {
		// A null is stored as an empty string, but only on this path, because the constructor
		// assigns description directly.
		this.description = description == null ? "" : description;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public void setExperience(long experience) {
		this.experience = experience;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
		// For example, a type of 2 gives the offline-customer label and a type of 7 falls to the
		// default unknown label.
		switch (type) {
		case LEVEL_TYPE_INIT:
			typeDesc = "未认证等级";
			break;
		case LEVEL_TYPE_ONLINE:
			typeDesc = "线上客户等级";
			break;
		case LEVEL_TYPE_OFFLINE:
			typeDesc = "线下客户等级";
			break;
		case LEVEL_TYPE_ONOFFLINE:
			typeDesc = "线上线下客户等级";
			break;
		default:
			typeDesc = "未知";
			break;
		}
	}
}
