/*
 * Coupon granted with an order, built from a JSON object and written back to one with the same
 * five keys, so toJSONObject output can feed the constructor again; being Serializable, it can
 * also travel in an Intent or Bundle.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单赠送的优惠券
 */
public class GiveCouponInstance implements Serializable {

    /**主键ID*/
    private int id;
    /**优惠券id*/
    private int couponId;
    /**活动id*/
    private int activityId;
    /**优惠券名称*/
    private String couponName;
    /**优惠券面值*/
    private int value;

    /**
     * Values are read through JsonUtil; these key names must stay in step with toJSONObject.
     */
    public GiveCouponInstance(JSONObject json) throws JSONException {
        id = JsonUtil.getInt(json, "id");
        couponId = JsonUtil.getInt(json, "couponId");
        activityId = JsonUtil.getInt(json, "activityId");
        couponName = JsonUtil.getString(json, "couponName");
        value = JsonUtil.getInt(json, "value");
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("couponId", couponId);
        json.put("activityId", activityId);
        json.put("couponName", couponName);
        json.put("value", value);
        return json;
    }
}
