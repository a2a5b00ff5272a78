/*
 * Wraps the BDConvert conversion SDK. initSdk configures and starts it when the remote SEM config
 * allows it, and reportRegister and reportPurchase forward account and payment events to
 * ConvertReportHelper and the internal Tracker. reportPurchase keeps the order in the shared
 * volatile currentOrder only when reason is 0. The lifecycle callback registered in initSdk hands
 * that order to ChannelReport.reportRecharge after a "purchase" event is sent and then clears it.
 * fetchOaId is independent: it runs an SDK task in the background and delivers the OAID or an
 * error on the main thread.
 */
package com.mivaria.operate.report.dist;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bytedance.ads.convert.flat.k.a;
import com.bytedance.ads.convert.flat.k.b;
import com.bytedance.ads.convert.flat.k.d;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.ChannelReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.track.Tracker;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// [BD-CONVERTOR] 巨量转化监测SDK集成

/**
 * 字节跳动广告SDK上报
 */

public class BDReporter {

    /**
     * Only an onEventSendSuccess for this event name triggers the channel recharge report.
     */
    public static final String PURCHASE_EVENT = "purchase";
    /**
     * This is the most fetchOaId waits for the SDK's OAID future; a slower answer lands in the
     * catch branch as a failure.
     */
    public static final int TIMEOUT_MILLIS = 3000;
    /**
     * Holds one order at a time, so a second successful purchase replaces the first before it is
     * sent. It is volatile because it is written here and cleared from the SDK callbacks.
     */
    public static volatile OrderModel currentOrder;

    public static OrderModel getCurrentOrder() {
        return currentOrder;
    }

    public static OrderModel setCurrentOrder(OrderModel order) {
        return currentOrder = order;
    }

    /**
     * The listener is never called on the calling thread. The work runs on AlContext.executor(),
     * and every outcome, exceptions included, is posted to AlContext.mainHandler. Every failure is
     * an AlResult with code 3 and false.
     */
    public static void fetchOaId(Context context, AlListener<String> listener) {
        AlContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                b convertTask = new b(new b.a(context));
                try {
                    // compareAndSet lets the submit run at most once for this task object, and a
                    // fresh object is built on each call.
                    if (convertTask.e.compareAndSet(false, true)) {
                        convertTask.f = com.bytedance.ads.convert.flat.o.a.b.b().submit(new a(convertTask));
                    }
                    if (convertTask.g != null || convertTask.f == null) {
                        deliver(new AlResult<String>(3, false, "bdOaId:fail to get tt oaId"));
                        return;
                    }
                    // Blocks this background thread for up to 3000 ms. A timeout, interruption or
                    // task error is thrown and handled in the catch below.
                    d oaIdResult = convertTask.f.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    AlLog.v("[BD-CONVERTOR] BD-SDK oaId: %s", oaIdResult == null ? "" : oaIdResult.a);
                    if (oaIdResult != null && !TextUtils.isEmpty(oaIdResult.a)) {
                        deliver(new AlResult<String>(AlResult.OK, oaIdResult.a));
                        return;
                    } else {
                        deliver(new AlResult<String>(3, false, "bdOaId:fail to get tt oaId"));
                        return;
                    }
                } catch (Throwable e) {
                    // Cancels the pending future with interruption so the work stops once a
                    // failure has been delivered.
                    Future<d> taskFuture = convertTask.f;
                    if (taskFuture != null) {
                        taskFuture.cancel(true);
                    }
                    d instanceResult = convertTask.g;
                    if (instanceResult != null) {
                        instanceResult.h = e.getMessage();
                    }
                    AlLog.v("[BD-CONVERTOR] get tt oaId error: %s", e.getMessage());
                    deliver(new AlResult<String>(3, false, "bdOaId:" + e.getMessage()));
                }
            }

            private void deliver(final AlResult<String> result) {
                AlContext.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished(result);
                    }
                });
            }
        });
    }

    /**
     * 初始化字节跳动SDK
     */
    public static void initSdk(final Activity activity) {
        // 判断是否需要上报
        if (isReportDisabled()) {
            return;
        }
        // 是否开启OA预置
        final ConfigModel.SemConfig config = OperateProvider.getInstance().getConfig().semConfig;
        // isReportDisabled has already checked that config and semConfig are non-null, so config
        // is used here without another check.
        AlLog.v("[BD-CONVERTOR] ####### init BD sdk with config: %s(ttOAIDEnabled)", config.ttOaid);
        BDConvertConfig bdConfig = new BDConvertConfig();
        bdConfig.setAutoSendLaunchEvent(true);
        bdConfig.setEnableLog(AlLog.debuggable());
        bdConfig.setPlaySessionEnable(true);
        // With ttOaid on, the SDK obtains the OAID itself. Otherwise it is told not to, and it
        // asks the callback, which returns the OAID the device provider already holds.
        if (config.ttOaid) {
            bdConfig.setEnableOAID(true);
        } else {
            // 设置OAID自定义回调
            bdConfig.setCustomOaidCallback(() -> {
                String oaId = OperateProvider.getInstance().device().getOaId();
                AlLog.v("[BD-CONVERTOR] set custom oaid for BD sdk: %s", oaId);
                return oaId;
            });
            bdConfig.setEnableOAID(false);
        }
        // 设置AndroidID自定义回调
        bdConfig.setCustomAndroidIDCallback(() -> OperateProvider.getInstance().device().getAndroidId());
        // 设置SDK生命周期事件监听
        bdConfig.setLifecycleCallback(new BDConvertLifecycleCallback() {
            @Override
            public void onInitSuccess() {
                AlLog.v("[BD-CONVERTOR] init success");
            }

            @Override
            public void onInitFailure(int reason, Throwable throwable) {
                AlLog.v("[BD-CONVERTOR] init failure, reason: %d, cause: %s", reason, throwable);
                // Drops any pending order when init fails.
                currentOrder = null;
            }

            @Override
            public void onEventSendSuccess(String eventName, String requestId) {
                AlLog.v("[BD-CONVERTOR] event send success, event: %s, requestId: %s", eventName, requestId);
                // 发送充值事件成功后上报渠道推广渠道充值
                if (PURCHASE_EVENT.equals(eventName)) {
                    // getCurrentOrder is null here if the last reportPurchase had a non-zero
                    // reason or init failed.
                    ChannelReport.reportRecharge(getCurrentOrder());
                    setCurrentOrder(null);
                }
            }

            @Override
            public void onEventSendFailure(String eventName, int reason, String requestId, Throwable exception) {
                AlLog.v("[BD-CONVERTOR] event send failure, event: %s, reason: %d, requestId: %s, cause: %s",
                        eventName, reason, requestId, exception);
            }

            @Override
            public void onOtherError(int reason, Throwable throwable) {
                AlLog.v("[BD-CONVERTOR] other error, reason: %d, cause: %s", reason, throwable);
            }
        });
        // The SDK gets the application context plus the activity. The mailiang_active tracker
        // event is committed right after init is called, whether or not onInitSuccess fires.
        BDConvert.INSTANCE.init(activity.getApplicationContext(), bdConfig, activity);
        Tracker.make("mailiang_active").put("additional_information", "头条").commit();
    }

    /**
     * 上报游戏账号注册事件
     */
    public static void reportRegister(boolean isNewReg) {
        // 判断是否需要上报
        if (isReportDisabled()) {
            return;
        }
        // 上报游戏账号注册事件
        if (isNewReg) {
            AlLog.v("[BD-CONVERTOR] ####### onEventRegister");
            // Only new registrations are sent, with "phone" as the method and success true.
            ConvertReportHelper.onEventRegister("phone", true);
        }
    }

    /**
     * 上报充值事件
     */
    public static void reportPurchase(OrderModel order, int reason, String payChannel, int totalMoney) {
        // 判断是否需要上报
        if (isReportDisabled()) {
            return;
        }
        // 上报充值事件
        AlLog.v("[BD-CONVERTOR] ####### onPurchase, totalMoney: " + totalMoney);
        // Zero is the only success reason. A successful order is kept for ChannelReport, and any
        // other reason clears an earlier one.
        if (reason == 0) {
            currentOrder = order;
        } else {
            currentOrder = null;
        }
        // order must be non-null. totalMoney is passed unchanged, whereas the GDT path receives
        // fen.
        ConvertReportHelper.onEventPurchase("game_item", order.getCommodity(), "", 1,
                payChannel, "¥", reason == 0, totalMoney);
        Tracker.make("mailiang_recharge").put("total_money", totalMoney)
                .put("result", reason == 0).put("pay_method", order.getPayMethod())
                .put("additional_information", "头条")
                .put("additional_information_2", order.getPayId()).commit();
    }

    /**
     * 判断是否关闭字节跳动监测上报
     */
    public static boolean isReportDisabled() {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        // A missing config or semConfig counts as disabled, so reporting runs only when ttSwitch
        // is true.
        return config == null || config.semConfig == null || !config.semConfig.ttSwitch;
    }

}
