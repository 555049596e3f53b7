/*
 * Wraps the homepage service endpoints behind a lazily created singleton. Synchronous calls build
 * the base request with NetworkUtil.createRequestJson, add any parameters, and post to
 * ApiConfig.homepageUrl plus an endpoint name. They then copy the parsed code and message into the
 * caller's ReqResult and convert a non-blank data array into model objects. Two calls instead pass
 * the request and an OnResultHandler to HttpHelper.postAsync and return at once, so the result
 * goes to the handler.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.model.AdvertorialSeriesDetail;
import com.dramerix.manywine.model.HomepageActivity;
import com.dramerix.manywine.model.HomepageBanner;
import com.dramerix.manywine.model.HomepageChannel;
import com.dramerix.manywine.model.HomepageModule;
import com.dramerix.manywine.model.ReqResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageApi {
    private static HomepageApi instance;
    public static HomepageApi getInstance() {
        if (instance == null) {
            instance = new HomepageApi();
        }
        return instance;
    }



    /**
     * Returns the details of one advertorial series. The list is empty when data is blank or
     * parsing fails, and the caller's reqResult, which must be non-null, carries the outcome.
     */
    public List<AdvertorialSeriesDetail> getAdvertorialSeriesDetails(int advertorialSeriesId, ReqResult reqResult) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("advertorialSeriesId", advertorialSeriesId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = HttpHelper.postJson(ApiConfig.homepageUrl + "advertorialSeriesDetails", jsonObject.toString());

        List<AdvertorialSeriesDetail> asDetails = new ArrayList<>();
        try {
            ReqResult rtnReqResult = NetworkUtil.parseResult(result);

            String data = rtnReqResult.data;

            // These are copied before the array is parsed. If an element fails later, the catch
            // overwrites them with code "1", and the list keeps the elements added so far, for
            // example two of three.
            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;

            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    AdvertorialSeriesDetail asDetail = new AdvertorialSeriesDetail(jsonArray.getJSONObject(i));
                    asDetails.add(asDetail);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            reqResult.code = "1";
            reqResult.message = "Return is null";
        }

        return asDetails;
    }


    /**
     * Follows the same flow as getAdvertorialSeriesDetails but sends only the base request fields.
     * Blank data yields an empty list while reqResult still holds the server's code.
     */
    public List<HomepageBanner> getBanners(ReqResult reqResult) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String result = HttpHelper.postJson(ApiConfig.homepageUrl + "banners", jsonObject.toString());

        List<HomepageBanner> banners = new ArrayList<>();
        try {
            ReqResult rtnReqResult = NetworkUtil.parseResult(result);

            String data = rtnReqResult.data;

            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;

            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    HomepageBanner banner = new HomepageBanner(jsonArray.getJSONObject(i));
                    banners.add(banner);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            reqResult.code = "1";
            reqResult.message = "Return is null";
        }

        return banners;
    }

    /**
     * 获取首页一级栏目
     */
    public void getSellingPoints(OnResultHandler<List<HomepageChannel>> asyncCallback) {
        // Sends only the base request fields; the reply goes to asyncCallback through
        // HttpHelper.postAsync instead of being returned.
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String jsonIn = jsonObject.toString();
        HttpHelper.postAsync(ApiConfig.homepageUrl + "sellingPoints", jsonIn, asyncCallback);
    }

    /**
     * 获得首页栏目模块元素
     */
    public List<HomepageModule> getModules(ReqResult reqResult) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String jsonIn = jsonObject.toString();
        String result = HttpHelper.postJson(ApiConfig.homepageUrl + "modules",
                jsonIn);

        List<HomepageModule> modules = new ArrayList<>();
        try {
            ReqResult rtnReqResult = NetworkUtil.parseResult(result);

            String data = rtnReqResult.data;

            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;

            // Blank data yields an empty list while reqResult still holds the server's code and
            // message, so callers must check the code to tell "no modules" from a failure.
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    HomepageModule hModule = new HomepageModule(jsonArray.getJSONObject(i));
                    modules.add(hModule);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            reqResult.code = "1";
            reqResult.message = "Return is null";
        }


        return modules;
    }

    /**
     * 标记广告已点击
     */
    public void markAdvertorialClicked(int id, ReqResult reqResult) {
        // Reports only a status: the reply's data is ignored, and the outcome reaches the caller
        // through reqResult's code and message, which is "1" if parsing throws.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = HttpHelper.postJson(ApiConfig.homepageUrl + "advertorialClicked", jsonObject.toString());
        try {
            ReqResult rtnReqResult = NetworkUtil.parseResult(result);
            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            reqResult.code = "1";
            reqResult.message = "Return is null";
        }
    }

    /**
     * 异步获取首页特卖模块
     */
    public void getActivityModules(OnResultHandler<List<HomepageActivity>> asyncCallback) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String jsonIn = jsonObject.toString();
        // Like getSellingPoints, this returns before the server replies; asyncCallback receives
        // the list of HomepageActivity items.
        HttpHelper.postAsync(ApiConfig.homepageUrl + "activityModules", jsonIn, asyncCallback);
    }

}
