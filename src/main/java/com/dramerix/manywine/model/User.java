/*
 * Holds a user account and buyer profile as public fields that callers read and write directly,
 * filled either by the empty constructor or from a JSON object key by key. Buyer verification
 * status uses four integer codes, each paired with a Chinese label constant, and two helpers turn
 * the status and gender codes into display text.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Codes stored in buyerStatus; getBuyerStatusDesc returns the label constant paired with each
	 * one.
	 */
	public final static int BUYER_STATUS_INIT = 0;
	public final static String BUYER_STATUS_INIT_DESC = "未认证";
	public final static int BUYER_STATUS_PASS = 1;
	public final static String BUYER_STATUS_PASS_DESC = "已认证";
	public final static int BUYER_STATUS_REFUSE = -1;
	public final static String BUYER_STATUS_REFUSE_DESC = "认证被拒";
	public final static int BUYER_STATUS_FORBIDDEN = -9;
	public final static String BUYER_STATUS_FORBIDDEN_DESC = "禁用";
	
	public int id;
	public String phone;
	public String password;
	public String avatar;
	public String contact;
	public String name;
	public String realname;
	public int gender;
	public String birthday;
	public String companyName;
	public String locationCode;
	public String license;
	public int buyerLevel;
	public int buyerType;
	public int buyerStatus;
	public int staffUserId;
	public long score;
	public long experience;
	public int status;
	public String wxOpenId;
	public String buyerLevelName;
	public int buyerLevelType;
	public int buyerLevelRank;
	public String defaultAddressDetail;
	public String defaultPreAddress;
	public String locationName;
	public String parentLocationCode;
	public String parentLocationName;
	public String companyCard;
	public String companyAddress;
	public String companyType;
	public String registerNumber; 
	
	/**
	 * Set to "1" whenever the object is built from JSON; the empty constructor leaves it null.
	 */
	public String loginFlag;
	
	public User() {
		
	}
	
	/**
	 * Copies every public field except loginFlag from the key of the same name; score and
	 * experience are read as longs, the other numeric fields as ints.
	 */
	public User(JSONObject jsonObject) throws JSONException {
		this.id = JsonUtil.getInt(jsonObject, "id");
		this.phone = JsonUtil.getString(jsonObject, "phone");
		this.password = JsonUtil.getString(jsonObject, "password");
		this.avatar = JsonUtil.getString(jsonObject, "avatar");
		this.contact = JsonUtil.getString(jsonObject, "contact");
		this.name = JsonUtil.getString(jsonObject, "name");
		this.realname = JsonUtil.getString(jsonObject, "realname");
		this.gender = JsonUtil.getInt(jsonObject, "gender");
		this.birthday = JsonUtil.getString(jsonObject, "birthday");
		this.companyName = JsonUtil.getString(jsonObject, "companyName");
		this.locationCode = JsonUtil.getString(jsonObject, "locationCode");
		this.license = JsonUtil.getString(jsonObject, "license");	
		this.buyerLevel = JsonUtil.getInt(jsonObject, "buyerLevel");
		this.buyerType = JsonUtil.getInt(jsonObject, "buyerType");
		this.buyerStatus = JsonUtil.getInt(jsonObject, "buyerStatus");
		this.staffUserId = JsonUtil.getInt(jsonObject, "staffUserId");
		this.score = JsonUtil.getLong(jsonObject, "score");
		this.experience = JsonUtil.getLong(jsonObject, "experience");
		this.status = JsonUtil.getInt(jsonObject, "status");
		this.wxOpenId = JsonUtil.getString(jsonObject, "wxOpenId");
		this.buyerLevelName = JsonUtil.getString(jsonObject, "buyerLevelName");
		this.buyerLevelType = JsonUtil.getInt(jsonObject, "buyerLevelType");
		this.buyerLevelRank = JsonUtil.getInt(jsonObject, "buyerLevelRank");
		this.defaultAddressDetail = JsonUtil.getString(jsonObject, "defaultAddressDetail");
		this.defaultPreAddress = JsonUtil.getString(jsonObject, "defaultPreAddress");
		this.locationName = JsonUtil.getString(jsonObject, "locationName");
		this.parentLocationCode = JsonUtil.getString(jsonObject, "parentLocationCode");
		this.parentLocationName = JsonUtil.getString(jsonObject, "parentLocationName");
		this.companyCard = JsonUtil.getString(jsonObject, "companyCard");
		this.companyAddress = JsonUtil.getString(jsonObject, "companyAddress");
		this.companyType = JsonUtil.getString(jsonObject, "companyType");
		this.registerNumber = JsonUtil.getString(jsonObject, "registerNumber");
		this.loginFlag = "1";
	}

	/**
	 * A code outside the four known values, such as 5, falls through to default and gets the same
	 * 未认证 label as BUYER_STATUS_INIT, so an unknown status and a new buyer display identically.
	 */
	public String getBuyerStatusDesc() {
		switch(this.buyerStatus) {
		case BUYER_STATUS_FORBIDDEN:
			return BUYER_STATUS_FORBIDDEN_DESC;
		case BUYER_STATUS_REFUSE:
			return BUYER_STATUS_REFUSE_DESC;
		case BUYER_STATUS_INIT:
			return BUYER_STATUS_INIT_DESC;
		case BUYER_STATUS_PASS:
			return BUYER_STATUS_PASS_DESC;
		default:
			return BUYER_STATUS_INIT_DESC;
		}
	}
	
	/**
	 * Only 1 and 2 map to 男 and 女; 0, which an unset gender holds, and every other value give 未知.
	 */
	public String getGenderDesc() {
		if (this.gender == 1) {
			return "男";
		} else if (this.gender == 2) {
			return "女";
		} else {
			return "未知";
		}
	}
}
