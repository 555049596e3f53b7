/*
 * Wraps the product endpoints of the server in one shared object, with one method per endpoint
 * under `ApiConfig.PRODUCT_URL`. Each blocking method starts from
 * `NetworkUtil.createRequestJson()`, adds its own fields, and posts the body with
 * `HttpHelper.postJson`. It then reads the reply with `NetworkUtil.parseResult` and copies the
 * code and message into the caller's `ReqResult` before building model objects from the `data`
 * string. On a parse failure it overwrites that result with code "1". The `Async` methods only
 * build the body and pass it, with the handler, to `HttpHelper.postAsync`, so they never touch a
 * `ReqResult`.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.model.AgentApply;
import com.dramerix.manywine.model.ChannelCondition;
import com.dramerix.manywine.model.HomepageModuleProduct;
import com.dramerix.manywine.model.Product;
import com.dramerix.manywine.model.ProductAgentArea;
import com.dramerix.manywine.model.ProductConditionList;
import com.dramerix.manywine.model.ProductPackage;
import com.dramerix.manywine.model.ProductQueryCondition;
import com.dramerix.manywine.model.ProductSimpleInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi {
    private static ProductApi instance;
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call; the check is not synchronized.
     */
    public static ProductApi getInstance() {
        if(instance == null) {
            instance = new ProductApi();
        }
        return instance;
    }

    /**
     * Returns a Product only when the server code is "0" and `data` is not blank; any other code,
     * blank data or a failure returns null, and the caller reads `result` to tell these cases
     * apart.
     */
    public Product getProductDetail(int productId, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "detail", main.toString());
        try {
            // The server's code and message are copied before the success check, so a null return
            // still carries the server's own reason in `result`.
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONObject json = new JSONObject(data);
                return new Product(json);
            }
        } catch (Exception e) {
            // Any exception here, including malformed JSON in `data` or a constructor failure,
            // replaces the copied code with "1" and a fixed message.
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    /**
     * Unlike `getProductDetail`, this builds the object whenever `data` is non-blank, without
     * checking that the code is "0".
     */
    public ProductConditionList getProductConditions(ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "conditions", main.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if(!StringUtil.isBlank(data)) {
                JSONObject json = new JSONObject(data);
                return new ProductConditionList(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    /**
     * Always returns a non-null list, which is empty on a non-zero code, blank data or a failure.
     * Items parsed before a failure stay in it: if the third element of a five-item array fails,
     * the list holds two packages and `result.code` is "1".
     */
    public List<ProductPackage> getPackagesOfProduct(int productId, int offset, int limit, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("productId", productId);
            main.put("offset", offset);
            main.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "packagesOfProduct", main.toString());
        List<ProductPackage> packages = new ArrayList<>();
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                for(int i = 0; i < jsonArray.length(); i ++) {
                    ProductPackage ps = new ProductPackage(jsonArray.getJSONObject(i));
                    packages.add(ps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return packages;
    }

    /**
     * Like `getProductConditions`, this does not check the code; any non-blank `data` is parsed as
     * an array, and the list is never null.
     */
    public List<ProductSimpleInfo> listProductsByCondition(ProductQueryCondition queryCondition, int offset, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("queryCondition", queryCondition.toJSONObject());
            main.put("offset", offset);
            // The page size is fixed at 30 here, so the caller can only move through the results
            // by changing `offset`.
            main.put("limit", 30);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "listByCondition", main.toString());
        List<ProductSimpleInfo> products = new ArrayList<>();
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if(!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int num = jsonArray.length();
                for(int i = 0; i < num; i ++) {
                    ProductSimpleInfo ps = new ProductSimpleInfo(jsonArray.getJSONObject(i));
                    products.add(ps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return products;
    }

    /**
     * Only builds the body with the package under the key "id". Sending the request and delivering
     * the reply through `handler` are left entirely to `HttpHelper.postAsync`.
     */
    public void getPackageDetailAsync(int packageId, OnResultHandler<ProductPackage> handler) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("id", packageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.PRODUCT_URL + "packageDetail", main.toString(), handler);
    }

    /**
     * The id is a long here, unlike the int ids that the other methods use.
     */
    public void getRecommendedProductsAsync(long sellingPointId, OnResultHandler<List<ProductSimpleInfo>> handler) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("sellingPointId", sellingPointId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.PRODUCT_URL + "recommendedProductsOfSellingPoint", main.toString(), handler);
    }

    /**
     * Posts the same empty request to the same "conditions" endpoint as `getProductConditions`,
     * but the reply goes to `handler`.
     */
    public void getProductConditionsAsync(OnResultHandler<ProductConditionList> handler) {
        JSONObject main = NetworkUtil.createRequestJson();
        HttpHelper.postAsync(ApiConfig.PRODUCT_URL + "conditions", main.toString(), handler);
    }

    /**
     * Reports only status through `result`; any `data` in the reply is ignored.
     */
    public void applyAgent(AgentApply agentApply, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("agentApply", agentApply.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "applyAgent", main.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /**
     * Uses the same "listByCondition" endpoint and "queryCondition" key as
     * `listProductsByCondition`, but sends no offset or limit fields.
     */
    public void listProductsByChannelAsync(ChannelCondition condition, OnResultHandler<List<ProductSimpleInfo>> handler) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("queryCondition", condition.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.PRODUCT_URL + "listByCondition", main.toString(), handler);
    }

    /**
     * Blocking form of `getPackageDetailAsync` with the same endpoint and "id" key; it returns
     * null unless the code is "0" and `data` is non-blank.
     */
    public ProductPackage getPackageDetail(int packageId, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("id", packageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "packageDetail", main.toString());
        ProductPackage productPackage = null;
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONObject json = new JSONObject(data);
                productPackage = new ProductPackage(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return productPackage;
    }

    /**
     * There is no code check, as in `listProductsByCondition`; the returned list is empty rather
     * than null when nothing is parsed.
     */
    public List<HomepageModuleProduct> getRecommendedProducts(ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "listOfRecommend", main.toString());
        List<HomepageModuleProduct> module = new ArrayList<>();
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if(!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int num = jsonArray.length();
                for(int i = 0; i < num; i ++) {
                    HomepageModuleProduct hmp = new HomepageModuleProduct(jsonArray.getJSONObject(i));
                    module.add(hmp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return module;
    }

    /**
     * The signature takes `delayDays` before `delayCount`, while the body puts them in the other
     * order; callers must pass the arguments by position as declared.
     */
    public void applyDelayAgent(int applyId, int delayDays, int delayCount, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            // The server key is "agentApplyId", not "id" as the package endpoints use.
            main.put("agentApplyId", applyId);
            main.put("delayCount", delayCount);
            main.put("delayDays", delayDays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "applyDelayAgent", main.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /**
     * Returns null unless the code is "0" and `data` is non-blank, following the same rule as
     * `getProductDetail`.
     */
    public ProductAgentArea getProductAgentArea(int productId, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "productAgent", main.toString());
        ProductAgentArea productAgentArea = null;
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONObject json = new JSONObject(data);
                productAgentArea = new ProductAgentArea(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return productAgentArea;
    }

    /**
     * Returns an empty list on a non-zero code, blank data or a failure; entries parsed before a
     * failure are kept.
     */
    public List<AgentApply> getAgentApplyList(ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "agentApplyList", main.toString());
        List<AgentApply> list = new ArrayList<>();
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            String data = reqResult.data;
            result.code = reqResult.code;
            result.message = reqResult.message;
            if("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                for(int i = 0; i < jsonArray.length(); i ++) {
                    AgentApply as = new AgentApply(jsonArray.getJSONObject(i));
                    list.add(as);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return list;
    }

    /**
     * Reports only status; the reply's `data` is not read.
     */
    public void remindProduct(int productId, ReqResult result) {
        JSONObject main = NetworkUtil.createRequestJson();
        try {
            main.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String returnStr = HttpHelper.postJson(ApiConfig.PRODUCT_URL + "remind", main.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(returnStr);
            result.code = reqResult.code;
            result.message = reqResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }
}
