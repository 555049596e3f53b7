/*
 * Parses the defaults an order starts from out of one JSON object: the user's score and an
 * optional default delivery address.
 */
package com.dramerix.manywine.model;

import com.dramerix.manywine.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: DefaultSubmitOrderInfo
 * @Description: 订单默认信息,包括默认地址、用户积分等
 */
public class DefaultSubmitOrderInfo {
    // 用户积分
    private long score;
    // 默认地址
    private BuyerDeliveryAddress defaultDeliveryAddress;

    public DefaultSubmitOrderInfo(JSONObject jsonObject) throws JSONException {
        score = JsonUtil.getLong(jsonObject, "score");
        // The address is built only when the key exists and is not JSON null. Otherwise the field
        // stays null, so callers of getDefaultDeliveryAddress must check for null.
        if (jsonObject.has("defaultDeliveryAddress") && !jsonObject.isNull("defaultDeliveryAddress"))
            defaultDeliveryAddress = new BuyerDeliveryAddress(jsonObject.getJSONObject("defaultDeliveryAddress"));
    }

    public BuyerDeliveryAddress getDefaultDeliveryAddress() {
        return defaultDeliveryAddress;
    }

    public long getScore() {
        return score;
    }

    public void setDefaultDeliveryAddress(BuyerDeliveryAddress defaultDeliveryAddress) {
        this.defaultDeliveryAddress = defaultDeliveryAddress;
    }

    public void setScore(long score) {
        this.score = score;
    }
}
