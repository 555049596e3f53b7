/*
 * Describes one activity promotion as an activity text, a promotion text and a type code. It can
 * be built from the two texts or parsed from JSON, and toJSONObject writes the same three keys
 * that the JSON constructor reads, so a round trip keeps all three values.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动优惠
 * 
 */
public class ActivityPromotionItem implements Serializable {

    /**活动描述*/
    private String activityDesc;
    /**优惠描述*/
    private String promotionDesc;
    /**活动类别*/
    private int activityType;
    
    /**
     * Sets only the two texts, so activityType stays 0 until setActivityType is called.
     */
    public ActivityPromotionItem(String activityDesc, String promotionDesc) {
        this.activityDesc = activityDesc;
        this.promotionDesc = promotionDesc;
    }
    
    public ActivityPromotionItem(JSONObject json) throws JSONException {
        activityDesc = JsonUtil.getString(json, "activityDesc");
        promotionDesc = JsonUtil.getString(json, "promotionDesc");
        activityType = JsonUtil.getInt(json, "activityType");
    }

    public String getActivityDesc() {
        return activityDesc;
    }
    
    public int getActivityType() {
        return activityType;
    }

    public String getPromotionDesc() {
        return promotionDesc;
    }

    public void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }
    
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setPromotionDesc(String promotionDesc) {
        this.promotionDesc = promotionDesc;
    }

    /**
     * The key names must match those read in the JSON constructor, or a parse of this output would
     * lose values.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("activityDesc", activityDesc);
        json.put("promotionDesc", promotionDesc);
        json.put("activityType", activityType);
        return json;
    }
}
