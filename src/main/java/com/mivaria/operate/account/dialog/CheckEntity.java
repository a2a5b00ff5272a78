package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * The device check's texts, shown by DeviceVerifyDialog when a password login must verify the
 * device.
 */
public class CheckEntity {

    public final String title;
    public final String tips;

    public CheckEntity(JSONObject json) {
        title = json.optString("title");
        tips = json.optString("tips");
    }
}
