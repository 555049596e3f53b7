/*
 * Wraps the shopping-cart endpoints under ApiConfig.cartBaseUrl in one shared object. Most methods
 * make a blocking HttpHelper.postJson call, pass the reply to NetworkUtil.parseResult and copy its
 * code and message into the caller's ReqResult, so callers read that object after the call
 * returns. changeProductInCart instead posts asynchronously and reports through an
 * OnResultHandler. Each request body starts from NetworkUtil.createRequestJson and adds the
 * endpoint's fields. When a step inside a try fails, the ReqResult gets code "1" with message
 * "Return is null", and list methods still return a list holding whatever was built so far.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.BuyerCartActivityInfo;
import com.dramerix.manywine.model.BuyerCartGroup;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:购物车http请求接口
 */

public class BuyerCartApi {
    private static BuyerCartApi instance;

    /**
     * Returns the same instance on every call after the first, which creates it.
     */
    public static BuyerCartApi getInstance() {
        if (instance == null) {
            instance = new BuyerCartApi();
        }
        return instance;
    }

    /**
     * @param itemId   商品id
     * @param saleWay  销售方式
     * @param itemType 商品类型
     * @param result   请求结果
     * @return 活动信息，无数据时为null
     */
    public BuyerCartActivityInfo getActivityInfo(int itemId, int saleWay, int itemType, ReqResult result) {
        // The item id is sent under "extraId" and the item type under "type", so the server's
        // field names differ from the parameter names.
        JSONObject params = NetworkUtil.createRequestJson();
        BuyerCartActivityInfo buyerCartActivityInfo = null;
        try {
            params.put("saleWay", saleWay);
            params.put("type", itemType);
            params.put("extraId", itemId);
            // The post sits inside the try, so any exception it throws is also turned into code
            // "1" and a null return.
            String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "productActivityInfo", params.toString());
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            String data = reqResult.data;
            // Code and message are copied before the data check, so a reply with no data still
            // passes on the server's status while the method returns null.
            result.code = reqResult.code;
            result.message = reqResult.message;
            if (StringUtil.isBlank(data)) {
                return null;
            }
            // The data must be a single JSON object; an array or malformed text throws, lands in
            // the catch and leaves the return value null.
            JSONObject obj = new JSONObject(data);
            buyerCartActivityInfo = new BuyerCartActivityInfo(obj);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return buyerCartActivityInfo;

    }

    /**
     * The post runs before the try, so an exception from it reaches the caller rather than
     * becoming code "1".
     */
    public List<BuyerCart> listCarts(ReqResult result) {
        //请求参数
        JSONObject params = NetworkUtil.createRequestJson();
        //请求
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "list", params.toString());
        //解析
        List<BuyerCart> buyerCartList = new ArrayList<BuyerCart>();
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            // A blank data field yields an empty list, not null, and keeps the server's code.
            if (StringUtil.isBlank(data)) {
                return buyerCartList;
            }
            JSONArray array = new JSONArray(data);
            int length = array.length();
            // Each array element becomes one BuyerCart. If element i fails to parse, the catch
            // runs and the returned list holds only elements 0 to i-1. For example, three elements
            // with the second malformed give a one-element list and code "1".
            for (int i = 0; i < length; i++) {
                BuyerCart buyerCart = new BuyerCart(array.getJSONObject(i));
                buyerCartList.add(buyerCart);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return buyerCartList;
    }


    /**
     * Returns at once, and the outcome arrives through handler as the reply's data typed as a
     * String. A JSONException while filling params is only printed, and the request is still sent
     * with whatever keys were added before it.
     */
    public void changeProductInCart(long productId, int productType, long productCount, int saleWay, OnResultHandler<String> handler) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("itemId", productId);
            params.put("itemType", productType);
            params.put("itemCount", productCount);
            params.put("saleWay", saleWay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.cartBaseUrl + "changeProductInCart", params.toString(), handler);
    }

    /**
     * Sends the whole entry, as produced by BuyerCart.toJSONObject, under "buyerCart". Only code
     * and message are copied back; the reply's data is not read.
     */
    public void modifyCart(BuyerCart buyerCart, ReqResult result) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("buyerCart", buyerCart.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "modify", params.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /**
     * 批量修改购物车选中状态
     *
     * @param buyerCartIds 购物车id列表
     */
    public void updateSelectStatus(List<Integer> buyerCartIds, int isSelected, ReqResult result) {
        JSONObject params = NetworkUtil.createRequestJson();
        // A null or empty id list returns before any request, with the same code "1" and message
        // used for failures, so nothing is sent.
        if (buyerCartIds == null || buyerCartIds.size() == 0) {
            result.code = "1";
            result.message = "Return is null";
            return;
        }
        try {
            // isSelected is sent exactly as given; no range check is made on it.
            params.put("buyerCartIds", JsonUtil.toJsonArray(buyerCartIds));
            params.put("isSelected", isSelected);
            String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "modifySelectStatusBatch", params.toString());
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /**
     * 批量删除购物车
     *
     * @param buyerCartIds 购物车id列表
     */
    public void deleteCarts(List<Integer> buyerCartIds, ReqResult result) {
        // There is no empty-list check here, so an empty list is still posted to "deleteBatch".
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("buyerCartIds", JsonUtil.toJsonArray(buyerCartIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "deleteBatch", params.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /**
     * Follows the same flow as listCarts, against "group/list" and building BuyerCartGroup items.
     * A blank data field gives an empty list, and a parse failure partway through the array keeps
     * the groups built before it.
     */
    public List<BuyerCartGroup> listGroups(ReqResult result) {
        //请求参数
        JSONObject params = NetworkUtil.createRequestJson();
        //请求
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "group/list", params.toString());
        //解析
        List<BuyerCartGroup> buyerCartGroups = new ArrayList<BuyerCartGroup>();
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if (StringUtil.isBlank(data)) {
                return buyerCartGroups;
            }
            JSONArray array = new JSONArray(data);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                BuyerCartGroup buyerCartGroup = new BuyerCartGroup(array.getJSONObject(i));
                buyerCartGroups.add(buyerCartGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return buyerCartGroups;
    }

    /**
     * Uses the same body shape as modifyCart but posts to "add".
     */
    public void addCart(BuyerCart cart, ReqResult result) {
        JSONObject params = NetworkUtil.createRequestJson();
        try {
            params.put("buyerCart", cart.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "add", params.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /***
     * 全选
     * @param result
     */
    public void selectAll(ReqResult result) {
        // No cart ids are sent; the body holds only what createRequestJson provides. As in
        // listCarts, the post runs outside the try.
        JSONObject params = NetworkUtil.createRequestJson();
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "selectAll", params.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /***
     * 取消全选
     * @param result
     */
    public void cancelSelectAll(ReqResult result) {
        // Mirrors selectAll but posts to "cancelSelectAll", also with the post outside the try.
        JSONObject params = NetworkUtil.createRequestJson();
        String stringResult = HttpHelper.postJson(ApiConfig.cartBaseUrl + "cancelSelectAll", params.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(stringResult);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }


}
