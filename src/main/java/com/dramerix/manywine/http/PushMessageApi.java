/*
 * Wraps the push-message endpoints under `ApiConfig.PUSH_MESSAGE_URL`, with each endpoint URL
 * built once as a constant. Each call posts a body from `NetworkUtil.createRequestJson()` through
 * `HttpHelper.postJson` and reads the reply with `NetworkUtil.parseResult`. Status comes back
 * either by filling a caller's `ReqResult` or by returning one. The history and collect calls
 * first require a non-blank client id from `NetworkUtil.getClientId()` and fail with code "1"
 * without a request when it is blank.
 */
package com.dramerix.manywine.http;

import com.dramerix.manywine.common.ApiConfig;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.model.PushMessage;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.HttpHelper;
import com.dramerix.manywine.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageApi {
    private static PushMessageApi instance;

    /**
     * Creates the single instance lazily on the first call; every later call returns that same
     * object.
     */
    public static PushMessageApi getInstance() {
        if(instance == null) {
            instance = new PushMessageApi();
        }
        return instance;
    }

    /**
     * These URLs are concatenated once when the class is initialised, so the prefix in `ApiConfig`
     * must already hold its final value by then.
     */
    private static final String collectUrl = ApiConfig.PUSH_MESSAGE_URL + "collect";
    private static final String historyUrl = ApiConfig.PUSH_MESSAGE_URL + "history";
    private static final String readAllUrl = ApiConfig.PUSH_MESSAGE_URL + "readAll";
    private static final String clearAllUrl = ApiConfig.PUSH_MESSAGE_URL + "clearAll";
    private static final String removeOneUrl = ApiConfig.PUSH_MESSAGE_URL + "removeOne";
    private static final String unReadMessageCountUrl = ApiConfig.PUSH_MESSAGE_URL + "unReadMessageCount";

    /**
     * 获取未读消息个数
     */
    public int getUnreadMessageCount(ReqResult result) {
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String body = jsonObject.toString();
        String ret = HttpHelper.postJson(unReadMessageCountUrl, body);
        try {
            ReqResult reqResult = NetworkUtil.parseResult(ret);
            result.code = reqResult.code;
            result.message = reqResult.message;
            // A non-zero code returns 0 but keeps the server's own code and message in `result`,
            // so a count of 0 alone does not mean success.
            if (!"0".equals(reqResult.code)) {
                return 0;
            }
            // `data` must be a decimal integer: "7" gives 7, while null or non-numeric data
            // throws, which the catch below turns into code "1" and a return of 0.
            return Integer.valueOf(reqResult.data);
        } catch (Exception e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "wrongly process json";
        }
        return 0;
    }

    /**
     * 删除某条消息
     */
    public ReqResult removeMessage(int id) {
        // This local result is returned only when parsing fails; on success the freshly parsed
        // `ReqResult` is returned instead.
        ReqResult result = new ReqResult();
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        try {
            jsonObject.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = jsonObject.toString();
        String ret = HttpHelper.postJson(removeOneUrl, body);
        try {
            // Only `JSONException` is caught, so any other exception from the request or the parse
            // propagates to the caller.
            return NetworkUtil.parseResult(ret);
        } catch (JSONException e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "wrongly process json";
        }
        return result;
    }

    /**
     * 获取历史消息，未取得 CLIENT_ID 时返回 null
     */
    public List<PushMessage> getMessageHistory(int offset, int limit, ReqResult result) {
        // A blank client id returns null, whereas a failed request returns an empty list, so
        // callers can tell the two cases apart.
        if(!StringUtil.isBlank(NetworkUtil.getClientId())) {
            List<PushMessage> list = new ArrayList<>();
            // Building the body sits inside the try, so an error while adding fields also ends as
            // code "1" with an empty list.
            try {
                JSONObject jsonObject = NetworkUtil.createRequestJson();
                jsonObject.put("offset", offset);
                jsonObject.put("limit", limit);
                String body = jsonObject.toString();
                String ret = HttpHelper.postJson(historyUrl, body);
                ReqResult reqResult = NetworkUtil.parseResult(ret);
                result.code = reqResult.code;
                result.message = reqResult.message;
                // Entries are parsed only for code "0"; other codes leave the list empty, and
                // elements added before a parse failure are kept.
                if ("0".equals(reqResult.code)) {
                    JSONArray jsonArray = new JSONArray(reqResult.data);
                    int num = jsonArray.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject msgJson = jsonArray.getJSONObject(i);
                        list.add(new PushMessage(msgJson));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = "1";
                result.message = "wrongly process json";
            }
            return list;
        } else {
            result.code = "1";
            result.message = "客户端获取CLIENT_ID失败";
            return null;
        }
    }

    /**
     * 向 collect 接口提交 clientId
     */
    public ReqResult getCollectedMessages() {
        ReqResult result = new ReqResult();
        // Without a client id no request is made, and the returned result carries code "1".
        if(!StringUtil.isBlank(NetworkUtil.getClientId())) {
            JSONObject jsonObject = NetworkUtil.createRequestJson();
            try {
                // The client id is read a second time here rather than reused from the check
                // above.
                jsonObject.put("clientId", NetworkUtil.getClientId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = jsonObject.toString();
            String ret = HttpHelper.postJson(collectUrl, body);
            try {
                return NetworkUtil.parseResult(ret);
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = "1";
                result.message = "wrongly process json";
            }
        } else {
            result.code = "1";
            result.message = "客户端获取CLIENT_ID失败";
        }
        return result;
    }

    /**
     * 将全部消息标记为已读
     */
    public ReqResult readAllMessages() {
        // Has the same shape as `clearAllMessages`, with only the URL different; the parsed reply
        // is returned as is, and a new result with code "1" is returned only on a JSON failure.
        ReqResult result = new ReqResult();
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String body = jsonObject.toString();
        String ret = HttpHelper.postJson(readAllUrl, body);
        try {
            return NetworkUtil.parseResult(ret);
        } catch (JSONException e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "wrongly process json";
        }
        return result;
    }

    /**
     * 清理消息记录
     */
    public ReqResult clearAllMessages() {
        ReqResult result = new ReqResult();
        JSONObject jsonObject = NetworkUtil.createRequestJson();
        String body = jsonObject.toString();
        String ret = HttpHelper.postJson(clearAllUrl, body);
        try {
            return NetworkUtil.parseResult(ret);
        } catch (JSONException e) {
            e.printStackTrace();
            result.code = "1";
            result.message = "wrongly process json";
        }
        return result;
    }
}
