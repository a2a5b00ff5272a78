/*
 * Stand-in for the ByteDance ad-conversion SDK's config (outside code): holds what it is set to.
 */
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

import java.util.function.Supplier;

public class BDConvertConfig {

    public boolean autoSendLaunchEvent;
    public boolean enableLog;
    public boolean playSessionEnable;
    public boolean enableOAID;
    public Supplier<String> customOaidCallback;
    public Supplier<String> customAndroidIDCallback;
    public BDConvertLifecycleCallback lifecycleCallback;

    public void setAutoSendLaunchEvent(boolean autoSendLaunchEvent) {
        this.autoSendLaunchEvent = autoSendLaunchEvent;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setPlaySessionEnable(boolean playSessionEnable) {
        this.playSessionEnable = playSessionEnable;
    }

    public void setEnableOAID(boolean enableOAID) {
        this.enableOAID = enableOAID;
    }

    public void setCustomOaidCallback(Supplier<String> callback) {
        this.customOaidCallback = callback;
    }

    public void setCustomAndroidIDCallback(Supplier<String> callback) {
        this.customAndroidIDCallback = callback;
    }

    public void setLifecycleCallback(BDConvertLifecycleCallback callback) {
        this.lifecycleCallback = callback;
    }
}
