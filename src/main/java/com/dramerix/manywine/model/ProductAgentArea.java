/*
 * Builds one product's agent-area record from a JSON object and exposes it through getters and
 * setters. The constructor reads the scalar fields through JsonUtil and turns the two JSON arrays
 * into lists of AgentAreaSetting, so after construction both lists exist, though they may be
 * empty. getValidAgentAreaName is the only derived value: it joins the location names of the
 * valid-area list into one display string.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAgentArea {
	/**
	 * Nothing in this class compares statusCode with these three codes; they are for callers
	 * reading getStatusCode.
	 */
	public static final int STATUS_CODE_CAN_BE_AGENT = 0;
	public static final int AREA_BE_AGENT = -2;
	public static final int OUT_PRODUCT_AGENT_AREA = -1;
	
	private int productId;
	private String productName;
	private String unit;
	private List<AgentAreaSetting> agentAreaList;
	private String productThumbnail;
	private int statusCode;
	private List<AgentAreaSetting> allValidAgentAreaList;
	private boolean alreadyOwn;
	

	public ProductAgentArea(JSONObject json) throws JSONException {
		productId = JsonUtil.getInt(json, "productId");
		productName = JsonUtil.getString(json, "productName");
		unit = JsonUtil.getString(json, "unit");
		productThumbnail = JsonUtil.getString(json, "productThumbnail");
		
		// A missing key and an explicit JSON null both give an empty list instead of null;
		// getJSONArray and getJSONObject throw JSONException if the value or an element has
		// another type.
		agentAreaList = new ArrayList<AgentAreaSetting>();
		if (json.has("agentAreaList") && !json.isNull("agentAreaList")) {
			JSONArray array = json.getJSONArray("agentAreaList");
			for (int i = 0; i < array.length(); i++) {
				agentAreaList.add(new AgentAreaSetting(array.getJSONObject(i)));
			}
		}
		
		statusCode = JsonUtil.getInt(json, "statusCode");
		
		// Parsed the same way as agentAreaList, into its own separate list.
		allValidAgentAreaList = new ArrayList<AgentAreaSetting>();
		if (json.has("allValidAgentAreaList") && !json.isNull("allValidAgentAreaList")) {
			JSONArray array = json.getJSONArray("allValidAgentAreaList");
			for (int i = 0; i < array.length(); i++) {
				allValidAgentAreaList.add(new AgentAreaSetting(array.getJSONObject(i)));
			}
		}
		
		//获取商品的alreadyOwn默认为false
		alreadyOwn = JsonUtil.getBoolean(json, "alreadyOwn", false);
	}
	
	//以下是getter和setter

	public List<AgentAreaSetting> getAgentAreaList() {
		return agentAreaList;
	}

	public List<AgentAreaSetting> getAllValidAgentAreaList() {
		return allValidAgentAreaList;
	}
	
	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductThumbnail() {
		return productThumbnail;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getUnit() {
		return unit;
	}

	/**
	 * Joins location names in list order and puts the "、" separator only between items: names A,
	 * B, C give "A、B、C", one name gives just that name, and an empty or null list gives "". The
	 * null check matters because setAllValidAgentAreaList can store null.
	 */
	public String getValidAgentAreaName() {
		StringBuilder sb = new StringBuilder();
		int length = allValidAgentAreaList == null ? 0 : allValidAgentAreaList.size();
		for (int i = 0; i < length; i++) {
			sb.append(allValidAgentAreaList.get(i).getLocationName());
			if (i < length - 1) {
				sb.append("、");
			}
		}
		return sb.toString();
	}

	public boolean isAlreadyOwn() {
		return alreadyOwn;
	}

	public void setAgentAreaList(List<AgentAreaSetting> agentAreaList) {
		this.agentAreaList = agentAreaList;
	}

	public void setAllValidAgentAreaList(
			List<AgentAreaSetting> allValidAgentAreaList) {
		this.allValidAgentAreaList = allValidAgentAreaList;
	}

	public void setAlreadyOwn(boolean alreadyOwn) {
		this.alreadyOwn = alreadyOwn;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductThumbnail(String productThumbnail) {
		this.productThumbnail = productThumbnail;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
}
