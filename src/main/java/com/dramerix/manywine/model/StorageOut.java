/*
 * Builds a stock-out record from one JSON object. Scalar fields are read by key through JsonUtil,
 * and the three timestamps are formatted into strings with the pattern yyyy-MM-dd HH:mm:ss. Each
 * element of the productList array becomes a StorageOutProduct. After construction the object is a
 * plain holder whose getters and setters read and replace fields directly, including the product
 * list.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出库信息
 */
public class StorageOut {
	private int id;					// 主键
	private String outNumber;		// 出库编号
	private int businessType;		// 业务类型
	private int associateId;		// 关联业务ID
	private int depotId;			// 仓库ID
	private int deliveryType;		// 出货方式
	private String deliveryNumber;	// 物流单号
	private String deliveryCompany;	// 物流公司 
	private String deliveryDate;	// 出货时间
	private String locationCode;	// 地区CODE
	private String address;			// 寄送地址(详细)
	private int status;				// 状态
	private String createDt;		// 创建时间
	private String updateDt;		// 更新时间
	private String deliveryCompanyName; //物流公司name
	private String deliveryTypeDesc; // 出货方式描述
	private String locationCodeDesc; // 地区名称
	/**
	 * Never null right after construction, though setProductList can later replace it with any
	 * reference, null included.
	 */
	private List<StorageOutProduct> productList; // 出库产品列表
	
	/**
	 * A JSONException from any read, or from a malformed product element, propagates, so the
	 * caller never receives a partly built record.
	 */
	public StorageOut(JSONObject jsonObject) throws JSONException {
		this.id = JsonUtil.getInt(jsonObject, "id");
		this.outNumber = JsonUtil.getString(jsonObject, "outNumber");
		this.businessType = JsonUtil.getInt(jsonObject, "businessType");
		this.associateId = JsonUtil.getInt(jsonObject, "associateId");
		this.depotId = JsonUtil.getInt(jsonObject, "depotId");
		this.deliveryType = JsonUtil.getInt(jsonObject, "deliveryType");
		this.deliveryNumber = JsonUtil.getString(jsonObject, "deliveryNumber");
		this.deliveryCompany = JsonUtil.getString(jsonObject, "deliveryCompany");
		// Kept as a formatted string rather than a date type, so callers that need a date must
		// parse it with the same pattern.
		this.deliveryDate = JsonUtil.formatDate(jsonObject, "deliveryDate", "yyyy-MM-dd HH:mm:ss");	
		this.locationCode = JsonUtil.getString(jsonObject, "locationCode");
		this.address = JsonUtil.getString(jsonObject, "address");
		this.status = JsonUtil.getInt(jsonObject, "status");
		this.createDt = JsonUtil.formatDate(jsonObject, "createDt", "yyyy-MM-dd HH:mm:ss");	
		this.updateDt = JsonUtil.formatDate(jsonObject, "updateDt", "yyyy-MM-dd HH:mm:ss");
		this.deliveryCompanyName = JsonUtil.getString(jsonObject, "deliveryCompanyName");
		this.deliveryTypeDesc = JsonUtil.getString(jsonObject, "deliveryTypeDesc");
		this.locationCodeDesc = JsonUtil.getString(jsonObject, "locationCodeDesc");
		// Created before the key check so that an absent or JSON-null productList yields an empty
		// list rather than null.
		this.productList = new ArrayList<StorageOutProduct>();
		// A has check alone is not enough, because a key present with JSON null would make
		// getJSONArray throw, so isNull filters that case out.
		if (jsonObject.has("productList") && !jsonObject.isNull("productList")) {
			JSONArray jsonArray = jsonObject.getJSONArray("productList");
			for(int i=0; i<jsonArray.length(); i++) {
				// Elements are converted in array order, so list index i matches array index i.
				// getJSONObject throws if an element is not an object, which aborts the whole
				// construction.
				this.productList.add(new StorageOutProduct(jsonArray.getJSONObject(i)));
			}
		}	
	}
	
	public String getAddress() {
		return address;
	}
	public int getAssociateId() {
		return associateId;
	}
	public int getBusinessType() {
		return businessType;
	}
	public String getCreateDt() {
		return createDt;
	}
	public String getDeliveryCompany() {
		return deliveryCompany;
	}
	public String getDeliveryCompanyName() {
		return deliveryCompanyName;
	}
	public String getDeliveryDate() {
		return deliveryDate;
	}
	public String getDeliveryNumber() {
		return deliveryNumber;
	}
	public int getDeliveryType() {
		return deliveryType;
	}
	public String getDeliveryTypeDesc() {
		return deliveryTypeDesc;
	}
	public int getDepotId() {
		return depotId;
	}
	public int getId() {
		return id;
	}
	public String getLocationCode() {
		return locationCode;
	}
	public String getLocationCodeDesc() {
		return locationCodeDesc;
	}
	public String getOutNumber() {
		return outNumber;
	}
	/**
	 * Returns the field itself, not a copy, so changes the caller makes to the list alter this
	 * record.
	 */
	public List<StorageOutProduct> getProductList() {
		return productList;
	}
	public int getStatus() {
		return status;
	}

	public String getUpdateDt() {
		return updateDt;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAssociateId(int associateId) {
		this.associateId = associateId;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public void setCreateDt(String createDt) {
		this.createDt = createDt;
	}

	public void setDeliveryCompany(String deliveryCompany) {
		this.deliveryCompany = deliveryCompany;
	}

	public void setDeliveryCompanyName(String deliveryCompanyName) {
		this.deliveryCompanyName = deliveryCompanyName;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryNumber(String deliveryNumber) {
		this.deliveryNumber = deliveryNumber;
	}

	public void setDeliveryType(int deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setDeliveryTypeDesc(String deliveryTypeDesc) {
		this.deliveryTypeDesc = deliveryTypeDesc;
	}

	public void setDepotId(int depotId) {
		this.depotId = depotId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setLocationCodeDesc(String locationCodeDesc) {
		this.locationCodeDesc = locationCodeDesc;
	}

	public void setOutNumber(String outNumber) {
		this.outNumber = outNumber;
	}

	/**
	 * Stores the given reference as is, and passing null drops the empty-list default set up by
	 * the constructor.
	 */
	public void setProductList(List<StorageOutProduct> productList) {
		this.productList = productList;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUpdateDt(String updateDt) {
		this.updateDt = updateDt;
	}
}
