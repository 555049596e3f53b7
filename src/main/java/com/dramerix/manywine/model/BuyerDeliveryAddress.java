/*
 * Models one buyer delivery address: it is built from a server JSON object and sent back as JSON
 * when edited. The constructor reads every field and passes the contact phone through
 * CipherUtil.decode. toModifyJSONObject passes it through CipherUtil.encode, so between the two
 * calls the phone is held in decoded form. The three location-name getters turn blank names into
 * empty strings, and getPreAddressDesc and getAddressDesc build on them to form display text.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.CipherUtil;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app收货地址信息
 * 
 *
 */
public class BuyerDeliveryAddress implements Serializable {

    /**
     * Values come from the JSON constructor or from setters; with the no-arg constructor the int
     * fields start at 0 and the strings at null.
     */
    private int id;
    private int buyerId;
    private String contactPhone;
    private String contactName;
    private String address;
    private String description;
    private int isDefault;
    private int status;
    private String level1LocationCode; //第一级地址编码（省）
    private String level2LocationCode; //第二级地址编码（市）
    private String level3LocationCode; //第三级地址编码（区/县）
    private String level1LocationName; //第一级地址名称
    private String level2LocationName; //第二级地址名称
    private String level3LocationName; //第三级地址名称
    
    public BuyerDeliveryAddress() {
    
    }
    
    /**
     * Keys are read one after another with JsonUtil; a JSONException propagates to the caller and
     * no object is built.
     */
    public BuyerDeliveryAddress(JSONObject json) throws JSONException {
    	this.id = JsonUtil.getInt(json, "id");
    	this.buyerId = JsonUtil.getInt(json, "buyerId");
    	this.contactPhone = JsonUtil.getString(json, "contactPhone");
    	// A blank phone skips CipherUtil.decode and is stored exactly as read.
    	if (!StringUtil.isBlank(this.contactPhone)) {
    		this.contactPhone = CipherUtil.decode(this.contactPhone);
    	}
    	this.contactName = JsonUtil.getString(json, "contactName");
    	this.address = JsonUtil.getString(json, "address");
    	this.description = JsonUtil.getString(json, "description");
    	this.isDefault = JsonUtil.getInt(json, "isDefault");
    	this.status = JsonUtil.getInt(json, "status");
    	this.level1LocationCode = JsonUtil.getString(json, "level1LocationCode");
    	this.level2LocationCode = JsonUtil.getString(json, "level2LocationCode");
    	this.level3LocationCode = JsonUtil.getString(json, "level3LocationCode");
    	this.level1LocationName = JsonUtil.getString(json, "level1LocationName");
    	this.level2LocationName = JsonUtil.getString(json, "level2LocationName");
    	this.level3LocationName = JsonUtil.getString(json, "level3LocationName");
    }

	public String getAddress() {
		return address;
	}
	
	/**
	 * Joins the province, city and district names and the street address with no separator. For
	 * names A, B, C and address Road the result is ABCRoad, and a blank level adds nothing: A,
	 * blank, C gives ACRoad.
	 */
	public String getAddressDesc() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getLevel1LocationName());
		sb.append(this.getLevel2LocationName());
		sb.append(this.getLevel3LocationName());
		sb.append(this.address);
		return sb.toString();
	}

	public int getBuyerId() {
		return buyerId;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public String getLevel1LocationCode() {
		return level1LocationCode;
	}

	/**
	 * Returns an empty string for a blank or null name, so getAddressDesc and getPreAddressDesc
	 * never append the text null for a missing level.
	 */
	public String getLevel1LocationName() {
		if (StringUtil.isBlank(level1LocationName)) {
			return "";
		} else {
			return level1LocationName;
		}
	}

	public String getLevel2LocationCode() {
		return level2LocationCode;
	}

	public String getLevel2LocationName() {
		if (StringUtil.isBlank(level2LocationName)) {
			return "";
		} else {
			return level2LocationName;
		}
	}

	public String getLevel3LocationCode() {
		return level3LocationCode;
	}

	public String getLevel3LocationName() {
		if (StringUtil.isBlank(level3LocationName)) {
			return "";
		} else {
			return level3LocationName;
		}
	}
	
	/**
	 * Gives the same text as getAddressDesc without the street address, so getAddressDesc always
	 * equals this value followed by address.
	 */
	public String getPreAddressDesc() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getLevel1LocationName());
		sb.append(this.getLevel2LocationName());
		sb.append(this.getLevel3LocationName());
		return sb.toString();
	}

	public int getStatus() {
		return status;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public void setLevel1LocationCode(String level1LocationCode) {
		this.level1LocationCode = level1LocationCode;
	}

	public void setLevel1LocationName(String level1LocationName) {
		this.level1LocationName = level1LocationName;
	}

	public void setLevel2LocationCode(String level2LocationCode) {
		this.level2LocationCode = level2LocationCode;
	}

	public void setLevel2LocationName(String level2LocationName) {
		this.level2LocationName = level2LocationName;
	}

	public void setLevel3LocationCode(String level3LocationCode) {
		this.level3LocationCode = level3LocationCode;
	}

	public void setLevel3LocationName(String level3LocationName) {
		this.level3LocationName = level3LocationName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Builds the payload for an edit. It writes id, the encoded phone, contact, address,
	 * description, both flags and the three location codes, but not buyerId or the location names.
	 */
	public JSONObject toModifyJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		// Encoding here mirrors the decode in the constructor, but no blank check is made before
		// this call.
		json.put("contactPhone", CipherUtil.encode(this.contactPhone));
		json.put("contactName", this.contactName);
		json.put("address", this.address);
		json.put("description", this.description);
		json.put("isDefault", this.isDefault);
		json.put("status", this.status);
		json.put("level1LocationCode", this.level1LocationCode);
		json.put("level2LocationCode", this.level2LocationCode);
		json.put("level3LocationCode", this.level3LocationCode);
		return json;
	}

}
