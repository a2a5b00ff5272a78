/*
 * Drives the GDTAction SDK for DistReporter. initSdk initialises the SDK and logs START_APP,
 * reportRegisterLogin sends a registration on first start and a login on every call, and
 * reportPurchase sends the amount in fen. Every entry point first asks getSemConfig, which returns
 * null when the config is missing or txSwitch is off, and then does nothing.
 */
package com.mivaria.operate.report.dist;

import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.Tracker;

// [GDT-CONVERTOR] 广点通转化监测 SDK 集成

/**
 * 腾讯广点通 SDK 上报
 */

public class GDTReporter {

    public static final String CHANNEL_MOBILE = "mobile";
    public static final String CURRENCY = "CNY";

    public static final String TAG = "[GDT-CONVERTOR]";

    /**
     * 初始化广点通 SDK
     */
    public static void initSdk() {
        ConfigModel.SemConfig config = getSemConfig();
        if (config == null) {
            return;
        }
        // The secret is logged only in masked form; GDTAction.init gets the full value.
        AlLog.v(TAG + " ##### Init with AppId: %s, Secret: %s", config.txAppId, maskSecret(config.txSecret));
        GDTAction.init(AlContext.appContext(), config.txAppId, config.txSecret);
        Tracker.make("mailiang_active").put("additional_information", "广点通").commit();
        // 起步 APP
        AlLog.v(TAG + " ####### onStart");
        GDTAction.start();
        GDTAction.logAction("START_APP");
    }

    public static ConfigModel.SemConfig getSemConfig() {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        if (config == null || config.semConfig == null || !config.semConfig.txSwitch) {
            return null;
        }
        return config.semConfig;
    }

    public static String maskSecret(String secret) {
        if (secret == null) return null;
        // Secrets of four characters or fewer become "***". Longer ones keep two characters at
        // each end, e.g. "abcdef" becomes "ab***ef".
        if (secret.length() <= 4) return "***";
        return secret.substring(0, 2) + "***" + secret.substring(secret.length() - 2);
    }

    // 用户注册 / 登录上报
    public static void reportRegisterLogin(boolean isFirstStart) {
        if (isDisabled()) {
            return;
        }
        // 第一次启动游戏的情况上报注册
        if (isFirstStart) {
            AlLog.v(TAG + " ####### onRegister");
            ActionUtils.onRegister(CHANNEL_MOBILE, true);
        }
        AlLog.v(TAG + " ####### onLogin");
        // Sent on every call, whatever isFirstStart is.
        ActionUtils.onLogin(CHANNEL_MOBILE, true);
    }

    public static boolean isDisabled() {
        return getSemConfig() == null;
    }

    public static void reportPurchase(OrderModel order, int reason, String payChannel, int totalMoneyFen) {
        if (isDisabled()) {
            return;
        }
        AlLog.v(TAG + " ####### onPurchase, totalMoneyFen: %s", totalMoneyFen);
        // The amount arrives as integer fen, e.g. 12.5 yuan as 1250, and reason 0 is the only
        // success value.
        ActionUtils.onPurchase(
                /*付费类型*/
                Res.getString(Res.string("thee_ope_event_id_gdt_pay_type")),
                /*商品 ID*/
                order.getCommodity(),
                "",
                1,
                /*支付渠道*/
                payChannel,
                /*货币单位*/
                CURRENCY,
                /*支付金额*/
                totalMoneyFen,
                /*是否成功*/
                reason == 0
        );

        // The tracker records the yuan float, not the fen figure sent to the SDK.
        Tracker.make("mailiang_recharge").put("total_money", order.getTotalMoneyFloat())
                .put("result", reason == 0).put("pay_method", order.getPayMethod())
                .put("additional_information", "广点通")
                .put("additional_information_2", order.getPayId()).commit();
    }
}
