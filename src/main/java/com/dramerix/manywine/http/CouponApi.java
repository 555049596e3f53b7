/*
 * Fetches the user's coupons from the promotion service through a lazily created singleton.
 * getMyCoupons builds the base request, posts it synchronously, copies the reply's code and
 * message into the caller's ReqResult, and turns a non-blank data array into
 * ActivityCouponInstance objects.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.model.ActivityCouponInstance;
import com.dramerix.manywine.model.ReqResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponApi {
    private static CouponApi instance;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static CouponApi getInstance() {
        if (instance == null)
            instance = new CouponApi();
        return instance;
    }

    public List<ActivityCouponInstance> getMyCoupons(int couponInstanceStatus, List<Integer> shopCartIds , ReqResult reqResult) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        List<ActivityCouponInstance> activityCouponInstances = new ArrayList<>();

        try {
            jsonObject.put("couponInstanceStatus", couponInstanceStatus);
            // A null or empty list leaves buyerCartIds out, so only the status is sent; for
            // example, [5, 8] is sent as buyerCartIds [5,8].
            if (shopCartIds != null && shopCartIds.size()>0){
                jsonObject.put("buyerCartIds", JsonUtil.toJsonArray(shopCartIds));
            }
            String result = HttpHelper.postJson(ApiConfig.promotionUrl + "coupon/mine",
                    jsonObject.toString());

            ReqResult rtnReqResult = NetworkUtil.parseResult(result);
            String data = rtnReqResult.data;

            // These are copied before the data is parsed, so reqResult must be non-null. If a
            // later element fails, the catch overwrites them with code "1", and items already
            // added stay in the returned list.
            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;

            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    ActivityCouponInstance activityCouponInstance = new ActivityCouponInstance(jsonArray.getJSONObject(i));
                    activityCouponInstances.add(activityCouponInstance);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            reqResult.code = "1";
            reqResult.message = "Return is null";
        }

        return activityCouponInstances;
    }
}
