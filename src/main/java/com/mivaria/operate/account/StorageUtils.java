package com.mivaria.operate.account;

import com.mivaria.operate.support.persist.SdkPreference;

/**
 * Login data kept for later: the user's encoded data and whether the last stored login failed.
 */
public class StorageUtils {

    public static final String KEY_EXTRA = "key_login_extra";
    public static final String USER_DATA_KEY = "key_login_user_data";
    public static final String KEY_AUTH_FAILED = "key_login_auth_failed";

    public static void setAuthFailed(boolean failed) {
        SdkPreference.set(KEY_AUTH_FAILED, failed);
    }

    public static void putString(String key, String value) {
        SdkPreference.set(key, value);
    }
}
