/*
 * Represents one invoice title record for a buyer. It is read from a JSON object and written back
 * to one under the same nine keys, so the output of toJSONObject can be fed to the JSON
 * constructor again. invoiceType and contentType are stored as int codes, while invoiceTypeDesc
 * holds text read alongside them.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app发票
 * 
 *
 */
public class BuyerInvoice implements Serializable {
    
    /**普通发票**/
    public final static String NORMAL_INVOICE = "普通发票";
    
    /**增值税发票**/
    public final static String ZENGZHI_INVOICE = "增值税发票";
    
    private int id;
    private int buyerId;
    private String name;
    private String taxNumber;
    /**
     * The class never maps this code to NORMAL_INVOICE, ZENGZHI_INVOICE or invoiceTypeDesc, so
     * that text must be set or read separately.
     */
    private int invoiceType;
    private int contentType;
    private int isDefault;
    private int status;
    private String invoiceTypeDesc;  //描述

    public BuyerInvoice() {
    
    }
    
    /**
     * Each key is read with JsonUtil; a JSONException propagates to the caller and no object is
     * built.
     */
    public BuyerInvoice(JSONObject json) throws JSONException {
    	this.id = JsonUtil.getInt(json, "id");
    	this.buyerId = JsonUtil.getInt(json, "buyerId");
    	this.name = JsonUtil.getString(json, "name");
    	this.taxNumber = JsonUtil.getString(json, "taxNumber");
    	this.invoiceType = JsonUtil.getInt(json, "invoiceType");
    	this.contentType = JsonUtil.getInt(json, "contentType");
    	this.isDefault = JsonUtil.getInt(json, "isDefault");
    	this.status = JsonUtil.getInt(json, "status");
    	this.invoiceTypeDesc = JsonUtil.getString(json, "invoiceTypeDesc");
    }

	public int getBuyerId() {
		return buyerId;
	}

	public int getContentType() {
		return contentType;
	}

	public int getId() {
		return id;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public String getInvoiceTypeDesc() {
		return invoiceTypeDesc;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public void setInvoiceTypeDesc(String invoiceTypeDesc) {
		this.invoiceTypeDesc = invoiceTypeDesc;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}
	
	/**
	 * Unlike the constructor, this method declares no JSONException. If put fails, the exception
	 * is printed and the object built so far is returned, so keys after the failing one would be
	 * absent.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("buyerId", this.buyerId);
			json.put("name", this.name);
			json.put("taxNumber", this.taxNumber);
			json.put("invoiceType", this.invoiceType);
			json.put("contentType", this.contentType);
			json.put("isDefault", this.isDefault);
			json.put("status", this.status);
			json.put("invoiceTypeDesc", this.invoiceTypeDesc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
}
