/*
 * Stand-in for the ByteDance ad-conversion SDK's event reports (outside code): records each event
 * and, once the SDK was started, tells the lifecycle callback that the event was sent.
 */
package com.bytedance.ads.convert.event;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;

import java.util.UUID;

public class ConvertReportHelper {

    public static void onEventRegister(String method, boolean success) {
        send("register", method + ":" + success);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        send("purchase", name + ":" + channel + ":" + currency + ":" + success + ":" + amount);
    }

    private static void send(String event, String detail) {
        BDConvert.calls.add(event + ":" + detail);
        BDConvertConfig config = BDConvert.INSTANCE.config;
        if (config != null && config.lifecycleCallback != null) {
            config.lifecycleCallback.onEventSendSuccess(event, UUID.randomUUID().toString());
        }
    }
}
