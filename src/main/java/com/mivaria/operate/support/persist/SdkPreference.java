package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * The SDK's own stored values.
 */
public class SdkPreference {

    public static final String NAME = "thee_operate_sdk";

    public static SharedPreferences instance() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return instance().getString(key, defaultValue);
    }

    public static boolean get(String key, boolean defaultValue) {
        return instance().getBoolean(key, defaultValue);
    }

    public static void set(String key, String value) {
        instance().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        instance().edit().putBoolean(key, value).apply();
    }
}
