/*
 * Reads and writes the SDK's values in the app's private SharedPreferences file called NAME. Each
 * call opens that file through AlContext's application context, so AlContext must be set up before
 * any call. Strings and booleans go through static methods that apply each change at once. String
 * sets go through the single instance from instance(), and putStringSet hands back its editor
 * unapplied.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

import java.util.Set;

/**
 * The SDK's own stored values.
 */
public class SdkPreference {

    public static final String NAME = "thee_operate_sdk";

    private static final SdkPreference INSTANCE = new SdkPreference();

    public static SdkPreference instance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static boolean get(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    /**
     * apply writes to disk in the background, but a read in this process sees the new value at
     * once.
     */
    public static void set(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return preferences().getStringSet(key, defaultValue);
    }

    /**
     * The caller applies the returned edit.
     */
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return preferences().edit().putStringSet(key, values);
    }
}
