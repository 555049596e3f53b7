/*
 * Static helpers that each look up the application instance as their context. They cover a
 * connectivity check, parsing a JSON reply into a ReqResult, building request headers, string
 * storage in SharedPreferences, app name and version lookups, the push SDK client id, and a
 * password rule check. The class keeps no state of its own, so calls can be made in any order from
 * any caller.
 */
package com.dramerix.manywine.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.model.ReqResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NetworkUtil {
    private static final String AUTH_FILE = "Auth";

    public NetworkUtil() {
    }

    private static Context context() {
        return ManyWineApp.getInstance();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the method
        // returns false instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static JSONObject createRequestJson() {
        return new JSONObject();
    }

    /**
     * A null reply raises the same JSONException as malformed text, so callers need to handle only
     * one kind of failure.
     */
    public static ReqResult parseResult(String result) throws JSONException {
        if (result == null) {
            throw new JSONException("result is null");
        }
        JSONObject jsonObject = new JSONObject(result);
        ReqResult reqResult = new ReqResult();
        reqResult.code = jsonObject.optString("code");
        // The message is read from "message", then from "msg", then falls back to an empty string;
        // for {"code":"0","msg":"ok"} it becomes "ok".
        reqResult.message = jsonObject.optString("message", jsonObject.optString("msg"));
        // isNull is true both for an absent key and for JSON null, so either case gives an empty
        // string; an object or array value is kept as its JSON text.
        reqResult.data = jsonObject.isNull("data") ? "" : jsonObject.optString("data");
        return reqResult;
    }

    public static Map<String, String> getHeaders(int userId) {
        Map<String, String> headers = new HashMap<>();
        // A userId of zero or less gives an empty map, so no userId header is sent for a
        // logged-out caller.
        if (userId > 0) {
            headers.put("userId", String.valueOf(userId));
        }
        return headers;
    }

    public static void saveAuth(String account, String token) {
        // commit writes synchronously, so the account and token are stored in the "Auth" file by
        // the time this returns.
        context().getSharedPreferences(AUTH_FILE, Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("token", token).commit();
    }

    public static void saveValue(String file, String key, String value) {
        SharedPreferences preferences = context().getSharedPreferences(file, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).commit();
    }

    public static String getValue(String file, String key) {
        // A missing key returns an empty string, never null.
        return context().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static String getAppName() {
        Context context = context();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static PackageInfo getPackageInfo() {
        Context context = context();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo stands in when the lookup fails, so getVersionName yields ""
            // and getVersionCode yields 0 instead of throwing.
            return new PackageInfo();
        }
    }

    public static String getVersionName() {
        String versionName = getPackageInfo().versionName;
        return versionName == null ? "" : versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getClientId() {
        return com.igexin.sdk.PushManager.getInstance().getClientid(context());
    }

    /**
     * Returns an error message, or an empty string when the password is valid. Length is checked
     * before characters, so "abc" fails on length and "abc!ef" fails on the letters-and-digits
     * rule.
     */
    public static String checkPassword(String password) {
        if (password == null || password.length() < 6 || password.length() > 16) {
            return "密码长度应为6-16位";
        }
        if (!password.matches("^[A-Za-z0-9]+$")) {
            return "密码只能由字母和数字组成";
        }
        return "";
    }
}
