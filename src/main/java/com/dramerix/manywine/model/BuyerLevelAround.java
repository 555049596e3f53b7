/*
 * Holds a buyer's level together with its neighbouring levels, parsed from a JSON object. The
 * constructor reads two integers and then up to three nested level objects, and the getters and
 * setters expose the fields afterwards. Any nested level may be absent.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyerLevelAround {
	private BuyerLevel leftBuyerLevel;
	private BuyerLevel middleBuyerLevel;
	private BuyerLevel rightBuyerLevel;
	private int currentPos;
	private int buyerAuthStatus;

	public BuyerLevelAround(JSONObject jsonObject) throws JSONException {
		// Both integers are read before the nested objects. A JSONException raised while reading a
		// nested object propagates out of this constructor, so no partly built instance is
		// returned.
		buyerAuthStatus = JsonUtil.getInt(jsonObject, "buyerAuthStatus");
		currentPos = JsonUtil.getInt(jsonObject, "currentPos");
		// A nested level is built only when its key exists and is not JSON null. A missing or null
		// neighbour therefore leaves the field null, and callers of the getters must handle that.
		if (jsonObject.has("leftBuyerLevel")
				&& !jsonObject.isNull("leftBuyerLevel")) {
			leftBuyerLevel = new BuyerLevel(
					jsonObject.getJSONObject("leftBuyerLevel"));
		}
		if (jsonObject.has("middleBuyerLevel")
				&& !jsonObject.isNull("middleBuyerLevel")) {
			middleBuyerLevel = new BuyerLevel(
					jsonObject.getJSONObject("middleBuyerLevel"));
		}
		if (jsonObject.has("rightBuyerLevel")
				&& !jsonObject.isNull("rightBuyerLevel")) {
			rightBuyerLevel = new BuyerLevel(
					jsonObject.getJSONObject("rightBuyerLevel"));
		}
	}

	public int getBuyerAuthStatus() {
		return buyerAuthStatus;
	}

	public int getCurrentPos() {
		return currentPos;
	}

	public BuyerLevel getLeftBuyerLevel() {
		return leftBuyerLevel;
	}

	public BuyerLevel getMiddleBuyerLevel() {
		return middleBuyerLevel;
	}

	public BuyerLevel getRightBuyerLevel() {
		return rightBuyerLevel;
	}

	public void setBuyerAuthStatus(int buyerAuthStatus) {
		this.buyerAuthStatus = buyerAuthStatus;
	}

	public void setCurrentPos(int currentPos) {
		this.currentPos = currentPos;
	}

	public void setLeftBuyerLevel(BuyerLevel leftBuyerLevel) {
		this.leftBuyerLevel = leftBuyerLevel;
	}

	public void setMiddleBuyerLevel(BuyerLevel middleBuyerLevel) {
		this.middleBuyerLevel = middleBuyerLevel;
	}

	public void setRightBuyerLevel(BuyerLevel rightBuyerLevel) {
		this.rightBuyerLevel = rightBuyerLevel;
	}

}
