/*
 * Stand-in for the ByteDance ad-conversion SDK's entry (outside code, not available here): keeps
 * the config it was started with, tells its lifecycle callback that init succeeded, and records
 * the call.
 */
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BDConvert {

    public static final BDConvert INSTANCE = new BDConvert();

    /** What the SDK was told, oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /** The config of the last init; null before any. */
    public volatile BDConvertConfig config;

    public void init(Context context, BDConvertConfig config, Activity activity) {
        this.config = config;
        calls.add("init");
        if (config.lifecycleCallback != null) {
            config.lifecycleCallback.onInitSuccess();
        }
    }
}
