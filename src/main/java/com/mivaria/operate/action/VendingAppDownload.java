package com.mivaria.operate.action;

import org.json.JSONObject;

/**
 * Where the game's app is downloaded from, as the config's "box" section gives it.
 */
public class VendingAppDownload {

    public static String downloadUrl = "";
    public static String apkDownloadUrl = "";

    public void parseConfig(JSONObject box) {
        downloadUrl = box.optString("download_url");
        apkDownloadUrl = box.optString("apk_download_url");
    }
}
