/*
 * Stand-in for the ByteDance ad-conversion SDK's lifecycle callback (outside code).
 */
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {

    void onInitSuccess();

    void onInitFailure(int reason, Throwable cause);

    void onEventSendSuccess(String eventName, String requestId);

    void onEventSendFailure(String eventName, int reason, String requestId, Throwable cause);

    void onOtherError(int reason, Throwable cause);
}
