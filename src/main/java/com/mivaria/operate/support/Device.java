/*
 * Collects device facts for request params. Static checks cover emulator detection and the active
 * network type. The per-instance ids are read again on every call from host settings and
 * Settings.Secure, while the OAID is held in memory once it has been set.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.mivaria.operate.support.persist.PublicSetting;

/**
 * Facts about this device, and the ids the SDK reports it under: the channel's vid and channel
 * id (host settings "sdk_vid" and "sdk_channel_id"), the Android id and the OAID once read.
 */
public class Device {

    public static final String Model = Build.MODEL;
    public static final String SOURCE = "android";

    public enum NetworkType {
        NONE("none"), WIFI("wifi"), MOBILE("mobile");

        public final String name;

        NetworkType(String name) {
            this.name = name;
        }
    }

    /**
     * Stays empty until setOaId is called; volatile, so a value set on one thread is seen by reads
     * on others.
     */
    private volatile String oaId = "";

    public static boolean isEmulator() {
        // A heuristic over build strings and emulator kernel names. It returns false for any
        // device matching none of them, including emulators with other values.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    public static NetworkType networkType() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Any connected type other than TYPE_WIFI, ethernet included, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }

    public String getVid() {
        return PublicSetting.get("sdk_vid", "");
    }

    public String getChannelId() {
        return PublicSetting.get("sdk_channel_id", "");
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(AlContext.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The secure setting can be null; returning an empty string keeps request params free of
        // nulls.
        return id == null ? "" : id;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId == null ? "" : oaId;
    }
}
