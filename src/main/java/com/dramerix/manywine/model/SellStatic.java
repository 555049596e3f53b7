/*
 * Holds one record of buyer ID, app sell status and sell count. The values are filled from a JSON
 * object through JsonUtil helpers, and afterwards they are read and replaced through plain
 * accessors.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SellStatic {
	private int buyerId;
	private int appSellStatus;
	private int sellCount;
	
	/**
	 * Reads the three fields by key from the given object, and any JSONException raised while
	 * reading passes to the caller.
	 */
	public SellStatic(JSONObject jsonObject) throws JSONException {
		this.buyerId = JsonUtil.getInt(jsonObject, "buyerId");
		this.appSellStatus = JsonUtil.getInt(jsonObject, "appSellStatus");
		this.sellCount = JsonUtil.getInt(jsonObject, "sellCount");
	}

	public int getAppSellStatus() {
		return appSellStatus;
	}

	public int getBuyerId() {
		return buyerId;
	}

	public int getSellCount() {
		return sellCount;
	}

	public void setAppSellStatus(int appSellStatus) {
		this.appSellStatus = appSellStatus;
	}

	public void setBuyerId(int buyerId) {
		this.buyerId = buyerId;
	}

	public void setSellCount(int sellCount) {
		this.sellCount = sellCount;
	}
	
}
