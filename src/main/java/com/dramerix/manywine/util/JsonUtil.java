/*
 * Static helpers turn Java objects into JSON text and back with Gson, and read typed values from
 * org.json objects. Missing or JSON-null keys give fallback values instead of failures. The Gson
 * methods catch any error and return null or an empty string. The getters return 0, an empty
 * string, a zero BigDecimal or a caller default for absent or null keys. formatDate reads its time
 * through getLong, so a missing key formats as the epoch. The list helpers copy integers or
 * strings into a new JSONArray.
 */
package com.dramerix.manywine.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json工具类
 */

public class JsonUtil {
    /**
     * Returns null both for null or empty text and for any parse failure, so callers cannot tell
     * bad JSON from no JSON; a new Gson is built on each call.
     */
    public static <T> T fromJson(String json, Class<T> klass) {
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                return gson.fromJson(json, klass);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }
    /**
     * Overload for generic targets whose Type carries type arguments; it has the same
     * null-on-empty-or-error rule.
     */
    public static <T> T fromJson(String json, Type type) {
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                return gson.fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null argument and a serialization error both give an empty string.
     */
    public static <T> String toJson(T t) {
        if (t != null) {
            try {
                Gson gson = new Gson();
                return gson.toJson(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * A missing or null key reads as 0 milliseconds and formats as the epoch in the default time
     * zone; a bad pattern or a non-numeric value is caught and gives an empty string.
     */
    public static String formatDate(JSONObject jsonObj, String name, String format)
    {
        try {
            long miliseconds = getLong(jsonObj, name);
            SimpleDateFormat formator = new SimpleDateFormat(format);
            Date date = new Date(miliseconds);
            return formator.format(date);
        } catch (Exception e) {
            //do nothing
        }

        return "";
    }

    public static JSONArray toJsonArray(List<Integer> items) {
        JSONArray array = new JSONArray();
        for (Integer item : items) {
            array.put(item);
        }
        return array;
    }

    /**
     * The value is read through getString and then parsed, so a number and a quoted number both
     * work, e.g. 3.2 or "3.2" give 3.2; absent, null or unparsable values give zero.
     */
    public static BigDecimal getBigDecimal(JSONObject jsonObject, String key) throws JSONException {
        if(jsonObject.has(key) && !jsonObject.isNull(key)) {
            String value = jsonObject.getString(key);
            try
            {
                return new BigDecimal(value);
            } catch (Exception ex) {
            }
        }
        return new BigDecimal(0);
    }

    /**
     * The default applies only to absent or null keys; a present value that cannot be read as a
     * boolean throws JSONException.
     */
    public static boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) throws JSONException {
        boolean result = defaultValue;
        if(jsonObject.has(key) && !jsonObject.isNull(key)) {
            result = jsonObject.getBoolean(key);
        }
        return result;
    }

    /**
     * Absent or null gives 0; a present non-numeric value throws JSONException rather than falling
     * back.
     */
    public static long getLong(JSONObject jsonObject, String key) throws JSONException {
        long result = 0;
        if(jsonObject.has(key) && !jsonObject.isNull(key)) {
            result = jsonObject.getLong(key);
        }
        return result;
    }

    public static int getInt(JSONObject jsonObject, String key) throws JSONException {
        int result = 0;
        if(jsonObject.has(key) && !jsonObject.isNull(key)) {
            result = jsonObject.getInt(key);
        }
        return result;
    }

    /**
     * Absent or null gives an empty string; non-string values come back in their string form.
     */
    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        String result = "";
        if(jsonObject.has(key) && !jsonObject.isNull(key)) {
            result = jsonObject.getString(key);
        }
        return result;
    }

    /**
     * Same presence test the getters use: true only when the key exists and is not JSON null.
     */
    public static boolean hasValue(JSONObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

    /**
     * Unlike toJsonArray, a null or empty list is accepted and yields an empty array.
     */
    public static JSONArray stringListToJsonArray(List<String> items) {
        JSONArray result = new JSONArray();
        if(items != null && items.size() > 0)
        {
            for(String str : items)
            {
                result.put(str);
            }
        }

        return result;
    }
}
