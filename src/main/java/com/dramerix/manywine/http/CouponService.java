/*
 * Builds request bodies for the coupon and activity endpoints under ApiConfig.couponBaseUrl and
 * sends them with HttpHelper.postAsync. Every method therefore returns at once, and results reach
 * the given OnResultHandler, typed to the reply each endpoint is expected to return. Each body
 * starts from NetworkUtil.createRequestJson, and methods without parameters send only those base
 * fields. A JSON error while adding fields is printed, or in listCouponsInCart dropped silently,
 * and the request is sent anyway.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.model.ActivitySaleInfo;
import com.dramerix.manywine.model.ChannelCondition;
import com.dramerix.manywine.model.CouponBanner;
import com.dramerix.manywine.model.CouponInfo;
import com.dramerix.manywine.model.CouponTagInfo;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券业务
 * 1.列表
 * 2.领取优惠券
 * 3.获取优惠券详情
 */

public class CouponService {
    private static CouponService instance;

    /**
     * Returns one shared instance, creating it on the first call.
     */
    public static CouponService getInstance() {
        if (instance == null) {
            instance = new CouponService();
        }
        return instance;
    }

    /**
     * The handler receives the reply's data converted to a String.
     */
    public void receiveCoupon(long couponId, long activityId, OnResultHandler<String> handler) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("couponId", couponId);
            params.put("activityId", activityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "receiveCoupon", params.toString(), handler);
    }

    public void getCouponDetail(long id, OnResultHandler<CouponInfo> handler) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "coupon/detail", params.toString(), handler);
    }

    /**
     * condition must not be null: it is dereferenced for toJSONObjectForActivity, and a
     * NullPointerException is not caught by the JSONException handler. The condition is sent in
     * its activity form under "queryCondition".
     */
    public void getActivityByCondition(long activityId, ChannelCondition condition,
                                       OnResultHandler<ActivitySaleInfo> handler) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("activityId", activityId);
            params.put("queryCondition", condition.toJSONObjectForActivity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "detailByCondition", params.toString(), handler);
    }

    /**
     * Handlers for list results need the Type constructor of OnResultHandler, because a Class
     * alone loses the element type and the items would not be parsed as ActivitySaleInfo.
     */
    public void listActivities(OnResultHandler<List<ActivitySaleInfo>> handler) {
        JSONObject params = NetworkUtil.createRequestJson();

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "list", params.toString(), handler);
    }

    /**
     * If converting couponIds throws, the empty catch lets the request go out without a
     * "couponIds" field.
     */
    public void listCouponsInCart(List<Integer> couponIds, OnResultHandler<List<CouponInfo>> handler) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("couponIds", JsonUtil.toJsonArray(couponIds));
        } catch (JSONException e) {
        }

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "activityCouponListOfCarts", params.toString(), handler);
    }

    public void listBanners(OnResultHandler<List<CouponBanner>> handler) {
        JSONObject params = NetworkUtil.createRequestJson();

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "coupon/banners", params.toString(), handler);
    }

    public void listCoupons(OnResultHandler<List<CouponInfo>> handler) {
        JSONObject params = NetworkUtil.createRequestJson();

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "coupon/list", params.toString(), handler);
    }

    public void listCouponTags(OnResultHandler<List<CouponTagInfo>> handler) {
        JSONObject params = NetworkUtil.createRequestJson();

        HttpHelper.postAsync(ApiConfig.couponBaseUrl + "coupon/tags", params.toString(), handler);
    }

}
