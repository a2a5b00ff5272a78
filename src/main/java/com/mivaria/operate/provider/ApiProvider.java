/*
 * Holds the API domain and version and builds endpoint URLs from them. The defaults use
 * MAPI_DOMAIN and version 2.0; init replaces them from PublicSetting and rebuilds stkBaseUrl and
 * labelUrl.
 */
package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

/**
 * apis providers.
 */
public class ApiProvider {

    public static final int HTTP_OK = 200;
    public static final int CODE_SUCCESS = 0;
    public static final String DEFAULT_API_VERSION = "2.0";
    public static final String MAPI_DOMAIN = "https://mapi.vendor-api.example";

    public static String apiVersion = DEFAULT_API_VERSION;
    public static String apiDomain = MAPI_DOMAIN;
    /**
     * Computed from the defaults. Constants derived from it elsewhere, such as
     * ProtocolTrace.SAVE_LOG_URL, keep whatever value it had when their class loaded, so init must
     * run before those classes are first used if they are to pick up a configured domain.
     */
    public static String stkBaseUrl = String.format("%s/stk/sdk/v%s/", MAPI_DOMAIN, DEFAULT_API_VERSION);
    public static String labelUrl = stkBaseUrl + "label-single";

    public static String buildUdbUrl(String module, String action) {
        // With the default version, buildUdbUrl("user", "login") gives apiDomain +
        // "/udb/user/sdk/v2.0/login".
        return String.format("%s/udb/%s/sdk/v%s/%s", apiDomain, module, apiVersion, action);
    }

    public static String buildStkUrl(String action) {
        return stkBaseUrl + action;
    }

    public static String buildCloudgameUrl(String action){
        return String.format("%s/cloudgame/sdk/v%s/%s", apiDomain, apiVersion, action);
    }

    public static String getEnvironment() {
        // A prefix match, so any domain beginning with MAPI_DOMAIN counts as online.
        return apiDomain.startsWith(MAPI_DOMAIN) ? "online" : "test";
    }

    public static void init() {
        apiDomain = PublicSetting.get("sdk_api_domain", MAPI_DOMAIN);
        apiVersion = PublicSetting.get("sdk_api_version", DEFAULT_API_VERSION);
        stkBaseUrl = String.format("%s/stk/sdk/v%s/", apiDomain, apiVersion);
        labelUrl = stkBaseUrl + "label-single";

        AlLog.v("Api initialized, sdk base: %s, stk: %s", apiDomain, stkBaseUrl);
        AlLog.v("previewMode: %s, domain: %s", PublicSetting.get("sdk_preview_mode", false), stkBaseUrl);
    }

    public static final String EVENT_IMAGE_URL = "https://sdk-event.vendor.example/c.jpg";
    public static String getStatisticsImageUrl() {
        ConfigModel model = OperateProvider.getInstance().getConfig();
        if(model != null && model.statistics != null) {
            String clickUrl = model.statistics.clickUrl;
            // Falls back to EVENT_IMAGE_URL when there is no config, no statistics section, or an
            // empty clickUrl.
            return TextUtils.isEmpty(clickUrl) ? EVENT_IMAGE_URL : clickUrl;
        }
        return EVENT_IMAGE_URL;
    }

    public static final String PAY_DOMAIN = "https://pay.vendor.example/";
}
