/*
 * Drives the TurboAgent SDK. initSdk builds a TurboConfig from ksAppId and ksAppName, and
 * reportRegister and reportPurchase act only when getSemConfig finds ksSwitch on. Only successful
 * payments reach the SDK, while the tracker records every attempt.
 */
package com.mivaria.operate.report.dist;

import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.Tracker;

// [KS-CONVERTOR] 快手转化监测 SDK 集成

/**
 * 快手广告 SDK 上报
 */

public class KSReporter {

    public static final String TAG = "[KS-CONVERTOR]";

    public static boolean isPaySuccess(int reason) {
        // Zero is the only success code, matching the reason == 0 checks in the other reporters.
        return reason == 0;
    }

    /**
     * 初始化快手 SDK
     */
    public static void initSdk() {
        ConfigModel.SemConfig config = getSemConfig();
        if (config == null) {
            return;
        }
        AlLog.v(TAG + " ##### Init with AppId: %s, AppName: %s", config.ksAppId, config.ksAppName);
        TurboConfig turboConfig = TurboConfig.TurboConfigBuilder
                .create(AlContext.appContext())
                .setAppId(config.ksAppId)
                .setAppName(config.ksAppName)
                .setEnableDebug(AlLog.debuggable())
                .build();
        // The active tracker event is committed only after TurboAgent.init returns. An exception
        // from init propagates to DistReporter.runReport.
        TurboAgent.init(turboConfig);
        Tracker.make("mailiang_active").put("additional_information", "快手").commit();
    }

    public static ConfigModel.SemConfig getSemConfig() {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        if (config == null || config.semConfig == null || !config.semConfig.ksSwitch) {
            return null;
        }
        return config.semConfig;
    }

    // 游戏账号注册事件上报
    public static void reportRegister(boolean isFirstStart) {
        if (isDisabled()) {
            return;
        }
        // 首次启动游戏则上报注册
        if (isFirstStart) {
            AlLog.v(TAG + " ####### onEventRegister");
            TurboAgent.onRegister();
        }
    }

    public static boolean isDisabled() {
        return getSemConfig() == null;
    }

    // 充值事件上报
    public static void reportPurchase(OrderModel order, int reason, double totalMoneyFloat) {
        if (isDisabled()) {
            return;
        }
        if (isPaySuccess(reason)) {
            AlLog.v(TAG + " ####### onPurchase, totalMoneyFloat: %s", totalMoneyFloat);
            // Receives the yuan amount as a double, e.g. 12.5, not fen.
            TurboAgent.onPay(totalMoneyFloat);
        }
        // Runs for failed payments too, with result false.
        Tracker.make("mailiang_recharge").put("total_money", totalMoneyFloat)
                .put("result", reason == 0).put("pay_method", order.getPayMethod())
                .put("additional_information", "快手")
                .put("additional_information_2", order.getPayId()).commit();
    }
}
