/*
 * Carries a product filter as public fields: a selling point id, an order type, a price range, a
 * medal, a filter string and five string lists. It turns that filter into a JSON object for a
 * request. toJSONObject writes every field, and toJSONObjectForActivity writes the same keys
 * except sellingPointId.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelCondition implements Serializable {
	public long sellingPointId;
	public int orderType;
	public long lowPrice;
	public long upperPrice;
	public String medal;
	public String filter;
	public List<String> saleWays;
	public List<String> localities;
	public List<String> varieties;
	public List<String> tags;
	public List<String> productUses;

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("sellingPointId", sellingPointId);
		json.put("orderType", orderType);
		json.put("lowPrice", lowPrice);
		json.put("upperPrice", upperPrice);
		json.put("medal", medal);
		json.put("filter", filter);
		// Each list goes through JsonUtil.stringListToJsonArray, so what a null list becomes
		// depends on that helper.
		json.put("saleWays", JsonUtil.stringListToJsonArray(saleWays));
		json.put("localities", JsonUtil.stringListToJsonArray(localities));
		json.put("varieties", JsonUtil.stringListToJsonArray(varieties));
		json.put("tags", JsonUtil.stringListToJsonArray(tags));
		json.put("productUses", JsonUtil.stringListToJsonArray(productUses));
		return json;
	}

	/**
	 * This omits sellingPointId, and any field added to the class has to be added here too to
	 * reach the activity payload.
	 */
	public JSONObject toJSONObjectForActivity() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("orderType", orderType);
		json.put("lowPrice", lowPrice);
		json.put("upperPrice", upperPrice);
		json.put("medal", medal);
		json.put("filter", filter);
		json.put("saleWays", JsonUtil.stringListToJsonArray(saleWays));
		json.put("localities", JsonUtil.stringListToJsonArray(localities));
		json.put("varieties", JsonUtil.stringListToJsonArray(varieties));
		json.put("tags", JsonUtil.stringListToJsonArray(tags));
		json.put("productUses", JsonUtil.stringListToJsonArray(productUses));
		return json;
	}

}
