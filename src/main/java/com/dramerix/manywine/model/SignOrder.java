/*
 * Carries a signature type and signed value read from a JSON object, and with no setters they are
 * fixed once built.
 */
package com.dramerix.manywine.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签名订单信息
 */
public class SignOrder {
	private String signType;
	private String signedValue;
	
	public SignOrder(JSONObject jsonObject) throws JSONException {
		// A null object or an absent key leaves the matching field null instead of failing.
		if (jsonObject != null) {
			if (jsonObject.has("signType"))
				this.signType = jsonObject.getString("signType");
			if (jsonObject.has("signedValue"))
				this.signedValue = jsonObject.getString("signedValue");
		}
	}

	public String getSignType() {
		return signType;
	}

	public String getSignedValue() {
		return signedValue;
	}

}
