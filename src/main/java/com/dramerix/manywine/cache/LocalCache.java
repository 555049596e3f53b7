/*
 * String key-value store over the private SharedPreferences file named by PREFS_NAME, reached
 * through the application singleton.
 */
package com.dramerix.manywine.cache;

import android.content.Context;

import com.dramerix.manywine.ManyWineApp;

/**
 * 本地键值缓存
 */
public class LocalCache {

    private static final String PREFS_NAME = "local_cache";

    public static String get(String key) {
        // A missing key reads as an empty string.
        return ManyWineApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void put(String key, String value) {
        ManyWineApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
