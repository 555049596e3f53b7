/*
 * Describes one promotion attached to a cart group; it is read once from a JSON object and then
 * exposed through getters and setters. The int activityType is matched against the six type
 * constants, and getTypeDesc maps it to a short display label. The product image list is built
 * only when the JSON holds a value for it, and stays null otherwise.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车优惠活动
 *
 */
public class BuyerCartActivityInfo {
	
	/**满减*/
	public final static int ACTIVITY_TYPE_REDUCE = 0;
	/**满赠(赠送优惠券)*/
	public final static int ACTIVITY_TYPE_SELL_COUPON = 1;
	/**
	 * Has no label comment of its own; getTypeDesc treats it exactly like
	 * ACTIVITY_TYPE_SELL_COUPON.
	 */
	public final static int ACTIVITY_TYPE_GIVE_COUPON = 2;
	/**满赠(赠送商品)*/
	public final static int ACTIVITY_TYPE_GIVEAWAY = 3;
	/**打折*/
	public final static int ACTIVITY_TYPE_DISCOUNT = 4;
	/**买一赠一*/
	public final static int ACTIVITY_TYPE_SAME_GIVE = 5;
	
	private int activityId;
	private int activityType;  //活动类型
	private String activityDetail;
	private String activityTag;
	private String currentPromotionInfo;
	private String activityFirstRule;
	private String morePromotionInfo;
	/**
	 * Null rather than empty when the JSON had no value for it, so callers must null-check before
	 * iterating.
	 */
	private List<String> productImageList;
	
	public BuyerCartActivityInfo(JSONObject json) throws JSONException {
		this.activityId = JsonUtil.getInt(json, "activityId");
		this.activityType = JsonUtil.getInt(json, "activityType");
		this.activityDetail = JsonUtil.getString(json, "activityDetail");
		this.activityTag = JsonUtil.getString(json, "activityTag");
		this.currentPromotionInfo = JsonUtil.getString(json, "currentPromotionInfo");
		this.activityFirstRule = JsonUtil.getString(json, "activityFirstRule");
		this.morePromotionInfo = JsonUtil.getString(json, "morePromotionInfo");
		// The array is read only when JsonUtil.hasValue reports a value; its elements are then
		// copied into a new list in array order with getString.
		if (JsonUtil.hasValue(json, "productImageList")) {
			JSONArray imageJsons = json.getJSONArray("productImageList");
			this.productImageList = new ArrayList<String>();
			for (int i = 0; i < imageJsons.length(); ++i) {
				productImageList.add(imageJsons.getString(i));
			}
		}
	}

	public String getActivityDetail() {
		return activityDetail;
	}

	public String getActivityFirstRule() {
		return activityFirstRule;
	}

	public int getActivityId() {
		return activityId;
	}

	public String getActivityTag() {
		return activityTag;
	}

	public int getActivityType() {
		return activityType;
	}

	public String getCurrentPromotionInfo() {
		return currentPromotionInfo;
	}

	public String getMorePromotionInfo() {
		return morePromotionInfo;
	}

	public List<String> getProductImageList() {
		return productImageList;
	}

	/**
	 * Reduce (0) and discount (4) each get their own label. The two coupon types (1, 2), giveaway
	 * (3) and buy-one-get-one (5) all share one gift label, and any other value, e.g. 7, gives the
	 * empty string.
	 */
	public String getTypeDesc() {
		if (this.activityType == ACTIVITY_TYPE_REDUCE) {
			return "满减";
		} else if (this.activityType == ACTIVITY_TYPE_SELL_COUPON || this.activityType == ACTIVITY_TYPE_GIVE_COUPON) {
			return "满送";
		} else if (this.activityType == ACTIVITY_TYPE_GIVEAWAY) {
			return "满送";
		} else if (this.activityType == ACTIVITY_TYPE_DISCOUNT) {
			return "折扣";
		} else if (this.activityType == ACTIVITY_TYPE_SAME_GIVE) {
			return "满送";
		} else {
			return "";
		}
	}

	public void setActivityDetail(String activityDetail) {
		this.activityDetail = activityDetail;
	}

	public void setActivityFirstRule(String activityFirstRule) {
		this.activityFirstRule = activityFirstRule;
	}
	
	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	
	public void setActivityTag(String activityTag) {
		this.activityTag = activityTag;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public void setCurrentPromotionInfo(String currentPromotionInfo) {
		this.currentPromotionInfo = currentPromotionInfo;
	}

	public void setMorePromotionInfo(String morePromotionInfo) {
		this.morePromotionInfo = morePromotionInfo;
	}

	public void setProductImageList(List<String> productImageList) {
		this.productImageList = productImageList;
	}
	
}
