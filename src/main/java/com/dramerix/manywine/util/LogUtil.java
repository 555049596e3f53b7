/*
 * Thin wrappers around android.util.Log that route error and debug messages through one place;
 * logHttp writes a single request and reply as a framed block of five debug lines under the given
 * tag.
 */
package com.dramerix.manywine.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {
    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logHttp(String tag, String url, String content, String result)
    {
        Log.d(tag, "*********************BEGIN**************************");
        Log.d(tag, "URL   : " + url);
        Log.d(tag, "BODY  : " + content);
        Log.d(tag, "RESULT: " + result);
        Log.d(tag, "*********************END  **************************");
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logStub(String tag, String msg) {
    }
}
