/*
 * Groups shared mall endpoints under ApiConfig.commonUrl: logistics tracking, image upload,
 * version check, the province, city and district address lookups, and the configuration list.
 * Every call posts synchronously through HttpHelper and reads the reply with
 * NetworkUtil.parseResult, where code "0" marks success. getLogisticState and checkVersion copy
 * the server code and message into a ReqResult and return a parsed object or null. The address and
 * config methods keep errors to themselves and return a list. getConfigList also stores the
 * PRODUCT_MINI_QUANTITY value through Config as a side effect.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.LogUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.model.AddressCode;
import com.dramerix.manywine.model.Config;
import com.dramerix.manywine.model.LogisticState;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallApi {
    /**
     * These endpoint URLs are built once from ApiConfig.commonUrl when the class is initialised;
     * uploadImgUrl below is built per instance.
     */
    private static final String versionUrl = ApiConfig.commonUrl + "version";
    private static final String logisticStateUrl = ApiConfig.commonUrl + "logisticState";

    private final String uploadImgUrl = ApiConfig.commonUrl + "uploadImg";

    private static MallApi instance;

    public static MallApi getInstance() {
        if (instance == null)
            instance = new MallApi();

        return instance;
    }
    /**
     * Returns the tracking state only when the code is "0" and data is non-blank, otherwise null.
     * Passing a null reqResult makes a local one, so the caller then cannot see the code or
     * message.
     */
    public LogisticState getLogisticState(String logisticCompanyCode, String logisticCode, ReqResult reqResult) {
        if (reqResult == null)
            reqResult = new ReqResult();

        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("logisticCompanyCode", logisticCompanyCode);
            jsonObject.put("logisticCode", logisticCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonIn = jsonObject.toString();
        String result = HttpHelper.postJson(logisticStateUrl, jsonIn);

        try {
            ReqResult rtnReqResult = NetworkUtil.parseResult(result);
            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;
            String data = rtnReqResult.data;
            if ("0".equals(rtnReqResult.code) && !StringUtil.isBlank(data)) {
                return new LogisticState(new JSONObject(data));
            }
        } catch (JSONException e) {
            LogUtil.logError("getLogisticState", "getLogisticState: " + e.toString());
            reqResult.code = "1";
            reqResult.message = "返回结果解析失败";
        }

        return null;
    }
    /**
     * Posts the file under the name "image" and returns the parsed reply itself. If parsing throws
     * or yields null, a new ReqResult with code "1" and a parse-failure message is returned
     * instead, so the result is never null.
     */
    public ReqResult uploadImage(File image) {
        String result = HttpHelper.postFile(uploadImgUrl, "image", image);
        ReqResult reqResult = null;
        try {
            reqResult = NetworkUtil.parseResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (reqResult == null) {
            reqResult = new ReqResult();
            reqResult.code = "1";
            reqResult.message = "返回结果解析失败";
        }
        return reqResult;
    }
    public Version checkVersion(ReqResult reqResult) {
        if (reqResult == null)
            reqResult = new ReqResult();

        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // Sends clientType 0 with versionName and versionCode from NetworkUtil. The reply
            // becomes a Version only for code "0" with non-blank data; otherwise null is returned.
            jsonObject.put("clientType", 0);
            jsonObject.put("versionName", NetworkUtil.getVersionName());
            jsonObject.put("versionCode", NetworkUtil.getVersionCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonIn = jsonObject.toString();
        String result = HttpHelper.postJson(versionUrl, jsonIn);

        try {
            ReqResult rtnReqResult = NetworkUtil.parseResult(result);
            reqResult.code = rtnReqResult.code;
            reqResult.message = rtnReqResult.message;
            String data = rtnReqResult.data;
            if ("0".equals(rtnReqResult.code) && !StringUtil.isBlank(data)) {
                return new Version(new JSONObject(data));
            }
        } catch (JSONException e) {
            LogUtil.logError("checkVersion", "checkVersion: " + e.toString());
            reqResult.code = "1";
            reqResult.message = "返回结果解析失败";
        }

        return null;
    }

    /**
     * Looks up the cities under provinceCode. The reply code and message are dropped, so an empty
     * list is all the caller sees of a failure.
     */
    public ArrayList<AddressCode> getCitiesOfProvince(String provinceCode) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        try {
            jsonObject.put("code", provinceCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<AddressCode> addressCodes = new ArrayList<>();

        String result = HttpHelper.postJson(ApiConfig.commonUrl + "cityOfProvince",
                jsonObject.toString());

        try {
            ReqResult reqResult = NetworkUtil.parseResult(result);

            String data = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    addressCodes.add(new AddressCode(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressCodes;
    }

    /**
     * Parses the same way as getCitiesOfProvince but sends no parameter. A partial list can come
     * back if an element fails after earlier ones were added.
     */
    public ArrayList<AddressCode> getProvinces() {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        ArrayList<AddressCode> addressCodes = new ArrayList<>();

        String result = HttpHelper.postJson(ApiConfig.commonUrl + "province",
                jsonObject.toString());

        try {
            ReqResult reqResult = NetworkUtil.parseResult(result);

            String data = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    addressCodes.add(new AddressCode(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressCodes;
    }

    public ArrayList<AddressCode> getDistrictsOfCity(String cityCode) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        try {
            jsonObject.put("code", cityCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<AddressCode> addressCodes = new ArrayList<>();

        String result = HttpHelper.postJson(ApiConfig.commonUrl + "districtOfCity",
                jsonObject.toString());

        try {
            ReqResult reqResult = NetworkUtil.parseResult(result);

            String data = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    addressCodes.add(new AddressCode(jsonArray.getJSONObject(i)));
                }
            }

            // A successful reply with no districts still yields one entry, code "-1" labelled 城区.
            // For example, an empty data array returns a single-element list, while a reply whose
            // code is not "0" returns an empty one. An exception in the loop skips this step.
            if ("0".equals(reqResult.code) && addressCodes.size() == 0) {
                addressCodes = new ArrayList<>();
                AddressCode addressCode = new AddressCode("-1", "城区");
                addressCodes.add(addressCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressCodes;
    }

    /**
     * Returns the config entries only for code "0"; failures are printed and yield the entries
     * parsed so far, which may be none.
     */
    public List<Config> getConfigList() {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String result = HttpHelper.postJson(ApiConfig.commonUrl + "configList",
                jsonObject.toString());

        List<Config> configList = new ArrayList<>();

        try {
            ReqResult reqResult = NetworkUtil.parseResult(result);

            String data = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    Config config = new Config(jsonArray.getJSONObject(i));
                    configList.add(config);
                    // Each entry with this key is passed to Config.saveProductMiniQuantity as it
                    // is read, so duplicate keys are each saved in list order.
                    if ("PRODUCT_MINI_QUANTITY".equals(config.getConfigkey())) {
                        Config.saveProductMiniQuantity(config.getConfigvalue());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return configList;
    }
}
