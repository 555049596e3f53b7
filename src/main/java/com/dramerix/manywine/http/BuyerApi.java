/*
 * Sends the buyer's account, delivery address, favourite, history, coupon, score, invoice and
 * licence requests to the server as JSON posts and turns the replies into model objects. Most
 * methods follow one path: build a request object, add fields, post it to ApiConfig.BASE_URL plus
 * an endpoint name, then pass the reply text to NetworkUtil.parseResult. Results reach the caller
 * in one of three ways: a returned ReqResult, a caller-supplied ReqResult whose code and message
 * are overwritten next to a returned model or list, or an OnResultHandler given to
 * HttpHelper.postAsync. Login, register, bind, modify and detail calls also write the user into
 * UserSession and set MainActivity flags, so they change shared app state as well as returning a
 * result. In most methods a failure while parsing the reply becomes code "1" with the message
 * "Return is null".
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.util.CipherUtil;
import com.dramerix.manywine.util.DigestUtil;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.JsonUtil;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.model.AgentLicense;
import com.dramerix.manywine.model.BuyerBrowseHistory;
import com.dramerix.manywine.model.BuyerDeliveryAddress;
import com.dramerix.manywine.model.BuyerFavourite;
import com.dramerix.manywine.model.BuyerInvoice;
import com.dramerix.manywine.model.BuyerLevelAround;
import com.dramerix.manywine.model.BuyerReq;
import com.dramerix.manywine.model.BuyerScoreRecord;
import com.dramerix.manywine.model.CouponInstance;
import com.dramerix.manywine.model.CustomService;
import com.dramerix.manywine.model.CustomServiceInfo;
import com.dramerix.manywine.model.DefaultSubmitOrderInfo;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.User;
import com.dramerix.manywine.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only field that is not final is the shared static instance; the rest are constant endpoint
 * names, so one object serves every caller.
 */
public class BuyerApi {

    /**
     * Set once by getInstance and returned from then on.
     */
    private static BuyerApi instance;

    /**
     * Unlike the other path fields this one already includes ApiConfig.BASE_URL, so uploadAvatar
     * hands it to HttpHelper.postFile unchanged; every other path field is a suffix appended at
     * its call site.
     */
    private final String uploadAvatarPath = ApiConfig.BASE_URL + "uploadUserAvatar";
    private final String customServicePath = "customService";
    private final String buyerLevelAroundPath = "buyerLevelAround";
    private final String buyerDeliveryAddressesPath = "buyerDeliveryAddresses";
    private final String addDeliveryAddressPath = "addBuyerDeliveryAddress";
    private final String checkDeliveryMobilePath = "checkBuyerDeliveryMobile";
    private final String modifyDeliveryAddressPath = "modifyBuyerDeliveryAddress";
    private final String deleteDeliveryAddressPath = "deleteBuyerDeliveryAddress";
    /**
     * Several other endpoints are written inline as string literals inside their methods, so
     * renaming a server route means checking both these fields and those literals.
     */
    private final String searchHistoryPath = "searchHistory";
    private final String addSearchHistoryPath = "addSearchHistory";
    private final String browseHistoryPath = "browseHistory";
    private final String addBrowseHistoryPath = "addBrowseHistory";
    private final String deleteBrowseHistoryBatchPath = "deleteBrowseHistoryBatch";
    private final String clearBrowseHistoryPath = "clearBrowseHistory";
    private final String cancelFavouriteBatchPath = "cancelFavouriteBatch";

    public static BuyerApi getInstance() {
        // Creates the instance on the first call and returns that same object afterwards; nothing
        // in this class clears it.
        if (instance == null) {
            instance = new BuyerApi();
        }
        return instance;
    }

    public BuyerDeliveryAddress addDeliveryAddress(BuyerDeliveryAddress deliveryAddress, ReqResult result) {
        // Starts from NetworkUtil.createRequestJson, the base used by most requests here; a
        // JSONException while adding fields is only logged, so the post is still made without the
        // missing key.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The address is serialised with toModifyJSONObject under the key "address", the same
            // form that modifyDeliveryAddress and deleteDeliveryAddress send.
            jsonObject.put("address", deliveryAddress.toModifyJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + addDeliveryAddressPath, jsonObject.toString());
        try {
            // The reply's code and message are copied into the caller's result before any check,
            // so a non-"0" reply still reaches the caller even though null is returned; the
            // reply's data is not copied.
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // A new address is built only for code "0" with non-blank data; for example code "0"
            // with an empty data string returns null while result holds code "0".
            if ("0".equals(tmpResult.code) && !StringUtil.isBlank(data)) {
                return new BuyerDeliveryAddress(new JSONObject(data));
            }
        } catch (Exception e) {
            // Any failure in parsing the reply or building the address, including data that is not
            // a JSON object, lands here and overwrites the copied code with "1".
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    public CustomService getCustomService(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + customServicePath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // Unlike addDeliveryAddress there is no check for code "0": any non-blank data is
            // stored and parsed, even when the server reports a failure code.
            if (!StringUtil.isBlank(data)) {
                // The raw string is handed to CustomService.saveInstance before the object is
                // built, so if new JSONObject(data) then throws, saveInstance has already run
                // while the caller gets null and code "1".
                CustomService.saveInstance(data);
                return new CustomService(new JSONObject(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    public ReqResult addFavourite(int productId) {
        // Returns the parsed reply itself. The ReqResult created below only matters when parsing
        // throws, in which case that fresh object gets code "1" and the fixed message.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReqResult result = new ReqResult();

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "favourite", jsonObject.toString());
        try {
            result = NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    public ReqResult createAgentLicense(AgentLicense agentLicense) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // A JSONException here is swallowed without logging, so the post still goes out, just
            // without the "agentLicense" key.
            jsonObject.put("agentLicense", agentLicense.toJSONObject());
        } catch (JSONException e) {
        }

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "createAgentLicense", jsonObject.toString());
        ReqResult result = new ReqResult();
        try {
            result = NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    public ReqResult bindAccount(BuyerReq buyerReq) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // The user name goes through CipherUtil.encode and the password through DigestUtil.digest;
        // the verify code, staff phone, open id and bind type are sent as given. Any exception
        // while filling stops the filling at that key and the partial request is still posted.
        try {
            jsonObject.put("userName", CipherUtil.encode(buyerReq.getUserName()));
            jsonObject.put("password", DigestUtil.digest(buyerReq.getPassword()));
            jsonObject.put("verifyCode", buyerReq.getVerifyCode());
            jsonObject.put("staffUserPhone", buyerReq.getStaffUserPhone());
            jsonObject.put("wechatOpenId", buyerReq.getWechatOpenId());
            jsonObject.put("bindType", buyerReq.getBindType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "bindAccount", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            // On code "0" the data is parsed without a blank check, so blank or non-object data
            // throws before anything is saved and the caller gets code "1" instead of the server's
            // reply.
            if ("0".equals(reqResult.code)) {
                User loginInfo = new User(new JSONObject(reqResult.data));
                // Every User this class builds from a reply gets loginFlag "1" before it is saved
                // to the session.
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);

                // Makes a second request in sequence that re-fetches and saves the user; its
                // result is ignored and its own failures are caught inside it, so the two
                // MainActivity flags below are set either way.
                getUserDetail();
                MainActivity.accountNormal = true;
                MainActivity.improveInfoPending = true;
            }
            // Both a success and a refused reply are returned exactly as parsed; only an exception
            // replaces them with the fixed error result.
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    public ReqResult modifyUser(User user) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // Writes name into realname on the caller's User before sending, so the argument is
        // changed even if the request fails, and both keys carry the same value.
        user.realname = user.name;
        try {
            jsonObject.put("name", user.name);
            jsonObject.put("gender", user.gender);
            jsonObject.put("realname", user.realname);
            jsonObject.put("birthday", user.birthday);
            jsonObject.put("avatar", user.avatar);
            jsonObject.put("locationCode", user.locationCode);
            // Of all the fields sent here only contact is passed through CipherUtil.encode.
            jsonObject.put("contact", CipherUtil.encode(user.contact));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "modify", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            String data = reqResult.data;
            // The session gets the user the server returns, not the argument, and only when data
            // is non-blank and the code is "0".
            if (!StringUtil.isBlank(data) && "0".equals(reqResult.code)) {
                User loginInfo = new User(new JSONObject(data));
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    public ReqResult uploadAvatar(File avatarFile) {
        // Posts the file under the field name "avatar" through HttpHelper.postFile; no
        // createRequestJson body is built for this call.
        String post = HttpHelper.postFile(uploadAvatarPath, "avatar", avatarFile);

        ReqResult result = null;
        // Only JSONException is caught, so any other exception from parseResult reaches the
        // caller. A caught exception or a null from parseResult leaves result null, which the
        // block below turns into code "1" with an empty message instead of "Return is null".
        try {
            result = NetworkUtil.parseResult(post);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = new ReqResult();
            result.code = "1";
            result.message = "";
        }
        return result;
    }

    public ReqResult checkAccountExist(String userName) {
        // Only the encoded user name is sent; the parsed reply is returned unchanged and no
        // session state is touched.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "checkAccountExist", jsonObject.toString());
        try {
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 发送CODE
     *
     * @param phone String 手机号
     * @param type  String 短信类型
     * @return ReqResult
     */
    public ReqResult sendVerifyCode(String phone, String type) {
        // Built with a plain JSONObject rather than NetworkUtil.createRequestJson, so whatever
        // common fields that helper adds are absent here; resetPassword and resetPasswordAndStore
        // do the same. The phone number is sent as given, not encoded.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "sendCode", jsonObject.toString());
        try {
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 用户登录,可能用户密码登录，也可能用验证码登录
     *
     * @param userName  String 用户名
     * @param secret    String 密码或验证码
     * @param loginType int 登陆方式 0：密码登录 1:短信验证码登陆
     * @return ReqResult
     */
    public ReqResult login(String userName, String secret, int loginType) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // The user name is encoded for both login types. Type 0 sends the digested secret as
        // "password" to "login"; type 1 sends the secret unchanged as "verifyCode" to
        // "loginWithSMS". For any other value neither key is added and postUrl stays the empty
        // string handed to postJson.
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
            if (loginType == 0) {
                jsonObject.put("password", DigestUtil.digest(secret));
            } else if (loginType == 1) {
                jsonObject.put("verifyCode", secret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String postUrl = "";
        if (loginType == 0) {
            postUrl = ApiConfig.BASE_URL + "login";
        } else if (loginType == 1) {
            postUrl = ApiConfig.BASE_URL + "loginWithSMS";
        }
        String post = HttpHelper.postJson(postUrl, jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            String data = reqResult.data;
            // A successful login saves the user, raises both MainActivity flags and then asks
            // PushMessageApi for collected messages, in that order; register and loginWithWechat
            // repeat this sequence. Code "0" with blank data saves nothing and returns the reply
            // as is.
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                User loginInfo = new User(new JSONObject(data));
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);
                MainActivity.accountNormal = true;
                MainActivity.improveInfoPending = true;
                // Runs after the new user is saved to UserSession; its outcome is not checked
                // here.
                PushMessageApi.getInstance().getCollectedMessages();
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 重设登录密码
     *
     * @param userName   String 用户名
     * @param password   String 密码
     * @param verifyCode String 验证码
     * @return ReqResult
     */
    public ReqResult resetPassword(String userName, String password, String verifyCode) {
        JSONObject jsonObject = new JSONObject();
        // Returns the reply without touching the session; resetPasswordAndStore posts the same
        // body to the same endpoint but also saves the user it gets back.
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
            jsonObject.put("password", DigestUtil.digest(password));
            jsonObject.put("verifyCode", verifyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "resetPwd", jsonObject.toString());
        try {
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    public ReqResult register(String userName, String password, String staffUserPhone, String verifyCode) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // Only the user name is encoded and the password digested; the staff phone and verify code
        // go out as given.
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
            jsonObject.put("password", DigestUtil.digest(password));
            jsonObject.put("staffUserPhone", staffUserPhone);
            jsonObject.put("verifyCode", verifyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "register", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            String data = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                User loginInfo = new User(new JSONObject(data));
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);
                MainActivity.accountNormal = true;
                MainActivity.improveInfoPending = true;
                PushMessageApi.getInstance().getCollectedMessages();
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    public ReqResult deleteBrowseHistoryBatch(List<Integer> ids) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // JsonUtil.toJsonArray turns the id list into the "ids" array; an empty list still
            // makes a request.
            jsonObject.put("ids", JsonUtil.toJsonArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + deleteBrowseHistoryBatchPath, jsonObject.toString());

        ReqResult result = new ReqResult();
        try {
            // The parsed reply is returned straight from inside the try, so the ReqResult created
            // above is returned only after an exception.
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }


    public List<BuyerBrowseHistory> getBrowseHistory(int offset, int limit, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // Offset and limit are posted as given with no range check here; for example offset 20
            // and limit 10 are sent as those two numbers and paging is left to the server.
            jsonObject.put("offset", offset);
            jsonObject.put("limit", limit);
        } catch (JSONException e) {
        }

        // Created before the try, so the caller never receives null from this method.
        List<BuyerBrowseHistory> histories = new ArrayList<>();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + browseHistoryPath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // The code is not checked before parsing, so a non-"0" reply that carries array data
            // still fills the list. If the third of three elements is not an object, getJSONObject
            // throws after two entries were added, and the caller gets a two-item list with code
            // "1".
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    histories.add(new BuyerBrowseHistory(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return histories;
    }


    public List<CouponInstance> getCouponList(int couponInstanceStatus, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The status filter is sent as given, and a JSONException here is ignored without
            // logging; the parsing below follows getBrowseHistory, including the partial list on
            // failure.
            jsonObject.put("couponInstanceStatus", couponInstanceStatus);
        } catch (JSONException e) {
        }

        List<CouponInstance> coupons = new ArrayList<>();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "getCouponListByInstanceStatus", jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    coupons.add(new CouponInstance(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return coupons;
    }

    public List<BuyerScoreRecord> getBuyerScoreRecords(String startTime, String endTime, int offset, int limit, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // startTime and endTime are forwarded as the caller formatted them, with offset and
            // limit for paging.
            jsonObject.put("startTime", startTime);
            jsonObject.put("endTime", endTime);
            jsonObject.put("offset", offset);
            jsonObject.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "buyerScoreRecordList", jsonObject.toString());
        List<BuyerScoreRecord> buyerScoreRecords = new ArrayList<>();
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // Unlike the other list getters this returns a list only for code "0" with non-blank
            // data. For example code "0" with data "[]" returns an empty list, while code "0" with
            // empty data returns null.
            if ("0".equals(tmpResult.code) && !StringUtil.isBlank(data)) {
                if (!StringUtil.isBlank(data)) {
                    JSONArray jsonArray = new JSONArray(data);
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        BuyerScoreRecord buyerScoreRecord = new BuyerScoreRecord(jsonArray.getJSONObject(i));
                        buyerScoreRecords.add(buyerScoreRecord);
                    }
                }
                // A parse failure skips this return and falls through to null, discarding any
                // records already built.
                return buyerScoreRecords;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    public void modifyInvoice(BuyerInvoice buyerInvoice, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("buyerInvoice", buyerInvoice.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "invoice/modify", jsonObject.toString());
        try {
            // Reports only through the caller's result; any data in the reply is discarded.
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    public void getCustomServiceByUserName(String userName, OnResultHandler<CustomServiceInfo> resultHandler) {
        // Returns once postAsync returns; the outcome reaches the caller only through
        // resultHandler, and this method changes no session state.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.BASE_URL + "customServiceByUserName", jsonObject.toString(), resultHandler);
    }

    public void checkDeliveryMobile(String mobile, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The mobile number is encoded and sent under the key "code", not "mobile"; the
            // server's verdict reaches the caller only through result's code and message.
            jsonObject.put("code", CipherUtil.encode(mobile));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + checkDeliveryMobilePath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    public void checkRegisterVerifyCode(String userName, String verifyCode, OnResultHandler<String> resultHandler) {
        // Posts the encoded user name and the unencoded verify code asynchronously;
        // checkResetVerifyCode builds the same body for a different endpoint.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
            jsonObject.put("verifyCode", verifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.BASE_URL + "checkRegisterVerifyCode", jsonObject.toString(), resultHandler);
    }

    public BuyerInvoice addInvoice(BuyerInvoice buyerInvoice, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("buyerInvoice", buyerInvoice.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "invoice/add", jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // Returns the created invoice only for code "0" with non-blank data; otherwise null,
            // with the server's code and message in result, or code "1" if parsing throws.
            if ("0".equals(tmpResult.code) && !StringUtil.isBlank(data) && !StringUtil.isBlank(data)) {
                return new BuyerInvoice(new JSONObject(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    public BuyerLevelAround getBuyerLevelAround(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + buyerLevelAroundPath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // Builds the object from any non-blank data without checking for code "0", so a
            // failure reply that still carries data gives a non-null result.
            if (!StringUtil.isBlank(data)) {
                return new BuyerLevelAround(new JSONObject(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    /**
     * 获取用户详情
     *
     * @return ReqResult
     */
    public ReqResult getUserDetail() {
        // Posts the base request with no extra fields and, on code "0" with data, replaces the
        // session user; bindAccount and unbindWechat call this to refresh the stored user after
        // their own request.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "detail", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            String responseData = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(responseData)) {
                User loginInfo = new User(new JSONObject(responseData));
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 取消收藏
     *
     * @param productId int 商品ID
     * @return ReqResult
     */
    public ReqResult cancelFavourite(int productId) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // Mirrors addFavourite on the "cancelFavourite" endpoint for one product id;
        // cancelFavouriteBatch takes a list.
        try {
            jsonObject.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReqResult result = new ReqResult();

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "cancelFavourite", jsonObject.toString());
        try {
            result = NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    public ReqResult modifyAgentLicense(AgentLicense agentLicense) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // Same body as createAgentLicense posted to a different endpoint; a JSONException from
            // toJSONObject is again ignored without logging.
            jsonObject.put("agentLicense", agentLicense.toJSONObject());
        } catch (JSONException e) {
        }

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "modifyAgentLicense", jsonObject.toString());
        ReqResult result = new ReqResult();
        try {
            result = NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    /**
     * 企业认证
     */
    public ReqResult applyAuth(User user) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The company fields are copied from the given user as they are, with no encoding.
            jsonObject.put("locationCode", user.locationCode);
            jsonObject.put("companyName", user.companyName);
            jsonObject.put("companyType", user.companyType);
            jsonObject.put("companyAddress", user.companyAddress);
            jsonObject.put("license", user.license);
            jsonObject.put("companyCard", user.companyCard);
            jsonObject.put("realname", user.realname);
            jsonObject.put("registerNumber", user.registerNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "authApply", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            // On success the session stores this same argument object, not anything parsed from
            // the reply, and its loginFlag is left as the caller set it; data only has to be
            // non-blank for the save to happen.
            if (!StringUtil.isBlank(reqResult.data) && "0".equals(reqResult.code)) {
                UserSession.saveUser(user);
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 通过微信登录
     */
    public ReqResult loginWithWechat(String wechatOpenId) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The open id is sent as given, without CipherUtil.encode.
            jsonObject.put("wechatOpenId", wechatOpenId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "loginWithWechat", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            String data = reqResult.data;
            if ("0".equals(reqResult.code) && !StringUtil.isBlank(data)) {
                User loginInfo = new User(new JSONObject(data));
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);
                MainActivity.accountNormal = true;
                MainActivity.improveInfoPending = true;
                PushMessageApi.getInstance().getCollectedMessages();
            } else {
                // Any reply that is not code "0" with non-blank data has its code replaced by
                // "10006" while the server's message is kept. For example a reply with code "0"
                // but empty data is also returned as "10006".
                reqResult.code = "10006";
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 重设登录密码
     *
     * @param userName   String 用户名
     * @param password   String 密码
     * @param verifyCode String 验证码
     * @return ReqResult
     */
    public ReqResult resetPasswordAndStore(String userName, String password, String verifyCode) {
        JSONObject jsonObject = new JSONObject();
        // Same body and endpoint as resetPassword; the difference is that a successful reply with
        // data is parsed into a User and saved to the session with loginFlag "1".
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
            jsonObject.put("password", DigestUtil.digest(password));
            jsonObject.put("verifyCode", verifyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "resetPwd", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            String data = reqResult.data;
            if (!StringUtil.isBlank(data) && "0".equals(reqResult.code)) {
                User loginInfo = new User(new JSONObject(data));
                loginInfo.loginFlag = "1";
                UserSession.saveUser(loginInfo);
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    /**
     * 批量添加收藏
     *
     * @param ids List<Integer> 商品ID列表
     * @return ReqResult
     */
    public ReqResult addFavouriteBatch(List<Integer> ids) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // All product ids go out as one JSON array in a single request, so the one reply
            // covers the whole batch.
            jsonObject.put("ids", JsonUtil.toJsonArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ReqResult result = new ReqResult();

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "favouriteBatch", jsonObject.toString());
        try {
            result = NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    /**
     * 修改收货地址
     *
     * @param deliveryAddress BuyerDeliveryAddress 收货地址
     * @param result          ReqResult
     */
    public void modifyDeliveryAddress(BuyerDeliveryAddress deliveryAddress, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // Uses the same toModifyJSONObject form as add and delete; any updated address in the
            // reply is ignored, so callers needing it must fetch again with getDeliveryAddresses.
            jsonObject.put("address", deliveryAddress.toModifyJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + modifyDeliveryAddressPath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    /**
     * 检测账户可用性
     *
     * @param userName      String 用户名
     * @param resultHandler OnResultHandler<Integer>
     */
    public void checkAccount(String userName, OnResultHandler<Integer> resultHandler) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The handler is typed for an Integer; turning the reply into that type is not done
            // here but left to postAsync and the handler.
            jsonObject.put("userName", CipherUtil.encode(userName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.BASE_URL + "checkAccount", jsonObject.toString(), resultHandler);
    }

    public void checkResetVerifyCode(String userName, String verifyCode, OnResultHandler<String> resultHandler) {
        // Same body as checkRegisterVerifyCode, posted asynchronously to the reset endpoint.
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("userName", CipherUtil.encode(userName));
            jsonObject.put("verifyCode", verifyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.postAsync(ApiConfig.BASE_URL + "checkResetVerifyCode", jsonObject.toString(), resultHandler);
    }

    public ReqResult unbindAccount() {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "unbindAccount", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            // On code "0" NetworkUtil.saveAuth receives two empty strings and
            // UserSession.clearUser runs; on any other code, or a parse failure, local state is
            // left as it was.
            if ("0".equals(reqResult.code)) {
                NetworkUtil.saveAuth("", "");
                UserSession.clearUser();
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    public ReqResult unbindWechat() {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // Posts the same base body to the same "unbindAccount" endpoint as unbindAccount, but on
        // success keeps the session and refreshes it through getUserDetail instead of clearing it.
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "unbindAccount", jsonObject.toString());
        try {
            ReqResult reqResult = NetworkUtil.parseResult(post);
            if ("0".equals(reqResult.code)) {
                getUserDetail();
            }
            return reqResult;
        } catch (Exception e) {
            e.printStackTrace();
            return ReqResult.getErrorReqResult("1", "Return is null");
        }
    }

    public ReqResult addSearchHistory(String searchContent) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The search text is sent as given; the reply is returned from inside the try, so the
            // preset result below is used only after an exception.
            jsonObject.put("searchContent", searchContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + addSearchHistoryPath, jsonObject.toString());

        ReqResult result = new ReqResult();
        try {
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    public ReqResult cancelFavouriteBatch(List<Integer> ids) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // Counterpart of addFavouriteBatch: the ids are sent as one array and the single
            // parsed reply is returned.
            jsonObject.put("ids", JsonUtil.toJsonArray(ids));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + cancelFavouriteBatchPath, jsonObject.toString());

        ReqResult result = new ReqResult();
        try {
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    public List<BuyerDeliveryAddress> getDeliveryAddresses(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        // Never returns null: the list is empty when data is blank and partly filled when an
        // element fails to parse, with result then holding code "1". The code is not checked
        // before parsing.
        List<BuyerDeliveryAddress> deliveryAddresses = new ArrayList<>();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + buyerDeliveryAddressesPath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    deliveryAddresses.add(new BuyerDeliveryAddress(jsonArray.getJSONObject(i)));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return deliveryAddresses;
    }

    public void deleteDeliveryAddress(BuyerDeliveryAddress deliveryAddress, ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            // The address is identified by sending its whole toModifyJSONObject form rather than a
            // separate id field.
            jsonObject.put("address", deliveryAddress.toModifyJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + deleteDeliveryAddressPath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
    }

    public ReqResult clearBrowseHistory() {
        // Posts the base request with no extra fields; deleteBrowseHistoryBatch is the variant
        // that names the ids to remove.
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        String post = HttpHelper.postJson(ApiConfig.BASE_URL + clearBrowseHistoryPath, jsonObject.toString());

        ReqResult result = new ReqResult();
        try {
            return NetworkUtil.parseResult(post);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return result;
    }

    public List<String> getSearchHistory(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        List<String> searchHistories = new ArrayList<>();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + searchHistoryPath, jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    // Entries are read with getString and kept as plain strings rather than model
                    // objects, in the order the array lists them.
                    searchHistories.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return searchHistories;
    }

    /**
     * 获取买家收藏列表
     *
     * @param result ReqResult
     * @return List<BuyerFavourite>
     */
    public List<BuyerFavourite> getFavouriteList(ReqResult result) {
        // No paging fields are sent, so the whole list comes back in one reply; parsing matches
        // getBrowseHistory and returns a non-null, possibly partial list.
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        List<BuyerFavourite> favourites = new ArrayList<>();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "favouriteList", jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    favourites.add(new BuyerFavourite(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return favourites;
    }


    /**
     * 获取agent 列表
     *
     * @param result ReqResult
     * @return List<AgentLicense>
     */
    public List<AgentLicense> getAgentLicenseList(ReqResult result) {
        // Same flow as getFavouriteList: no filter is sent, and a non-null list of AgentLicense
        // objects is returned, partial if an element fails to parse.
        JSONObject jsonObject = NetworkUtil.createRequestJson();

        List<AgentLicense> agentLicenses = new ArrayList<>();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "agentLicenseList", jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            if (!StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    agentLicenses.add(new AgentLicense(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return agentLicenses;
    }


    /**
     * 获取默认提交订单信息
     *
     * @param result ReqResult
     * @return DefaultSubmitOrderInfo
     */
    public DefaultSubmitOrderInfo getDefaultSubmitOrderInfo(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "getDefaultSubmitOrderInfo", jsonObject.toString());
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // Returns null unless the code is "0" and data is non-blank; for a non-"0" reply
            // result still carries the server's code and message.
            if ("0".equals(tmpResult.code) && !StringUtil.isBlank(data)) {
                return new DefaultSubmitOrderInfo(new JSONObject(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }

    /**
     * 获取买家发票列表
     *
     * @param result ReqResult
     * @return List<BuyerInvoice>
     */
    public List<BuyerInvoice> getInvoiceList(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String post = HttpHelper.postJson(ApiConfig.BASE_URL + "invoice/list", jsonObject.toString());
        List<BuyerInvoice> invoices = new ArrayList<>();
        try {
            ReqResult tmpResult = NetworkUtil.parseResult(post);
            result.code = tmpResult.code;
            result.message = tmpResult.message;

            String data = tmpResult.data;
            // Like getBuyerScoreRecords this returns null instead of an empty list for a non-"0"
            // code, blank data or any parse failure; only a successful reply gives a list, which
            // is empty when data is "[]".
            if ("0".equals(tmpResult.code) && !StringUtil.isBlank(data) && !StringUtil.isBlank(data)) {
                JSONArray jsonArray = new JSONArray(data);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    BuyerInvoice invoice = new BuyerInvoice(jsonArray.getJSONObject(i));
                    invoices.add(invoice);
                }
                return invoices;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "Return is null";
        }
        return null;
    }
}
