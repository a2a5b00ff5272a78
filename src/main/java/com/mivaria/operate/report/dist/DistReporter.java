/*
 * Coordinates three conversion reporters (GDTReporter, BDReporter, KSReporter). init records dist
 * info and fetches a server switch, then initImpl starts each SDK once the OAID is present or
 * after a fixed wait. Static flags track which SDKs are up. sdkReady becomes true only in
 * consumePendingLogin, and both login and recharge reporting check it. A login that arrives
 * earlier is parked in loginPending and replayed when initImpl finishes. Every per-channel call
 * goes through runReport, so one channel throwing does not stop the others.
 */
package com.mivaria.operate.report.dist;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;

public class DistReporter {

    // Logcat 标签
    public static final String TAG = "[DIST-CONVERTOR]";
    /**
     * Wait used when the OAID is empty: before initImpl's task runs, and, plus SHORT_DELAY_MS
     * (5800 ms in total), before login events are sent.
     */
    public static final int OAID_WAIT_MS = 5000;
    public static final int SHORT_DELAY_MS = 800;
    /**
     * Preference key behind firstStartStore. An absent value reads as true, so the first login
     * report after install carries firstStart true.
     */
    public static final String FIRST_START_KEY = "KEY_FIRST_START";

    /**
     * Each flag is set only after that channel's initSdk returns without throwing. This includes
     * an early return because the channel is switched off. A channel whose init threw stays false
     * and is tried again on a later initImpl.
     */
    public static volatile boolean gdtReady;
    public static volatile boolean bdReady;
    public static volatile boolean ksReady;
    /**
     * Becomes true only in consumePendingLogin, under the class lock. reportRecharge reads it
     * without the lock and relies on volatile.
     */
    public static volatile boolean sdkReady;
    /**
     * Not volatile, so it is only read and written inside synchronized (DistReporter.class)
     * blocks.
     */
    public static boolean loginPending;
    /**
     * 渠道 SDK 初始化
     */
    public static void init(Activity activity) {
        // 判空，避免 NPE
        if (activity == null) {
            AlLog.e(TAG + " init with null activity, skip");
            return;
        }
        // 先上报分发信息，再从服务端获取配置，配置开启后才执行后续初始化
        reportDistInfo(new Runnable() {
            @Override
            public void run() {
                // Runs once the dist-info request completes. Because reportDistInfo's callback
                // ignores the result, the config is fetched even if that request failed.
                Request.post().api(ApiProvider.buildStkUrl("sem-config")).body(OperateProvider.getInstance().getCommonParams())
                        .execute(SemConfigModel.class, result -> {
                            // Defaults to enabled: a failed request or empty data still leads to
                            // initImpl. Only a successful response with a switch value other than
                            // 1 turns it off.
                            boolean enable = true;
                            if (!result.success() || result.data() == null) {
                                AlLog.e(TAG + " get config failed: %s/%s, fallback to init",
                                        result.code(), result.message());
                            } else {
                                enable = result.data().switchOn;
                                AlLog.v(TAG + " config switch: %s", enable ? "ON" : "OFF");
                            }
                            if (enable) {
                                initImpl(activity);
                            }
                        });
            }
        });
    }

    /**
     * 执行渠道 SDK 初始化
     */
    public static void initImpl(final Activity activity) {
        if (activity == null) {
            AlLog.e(TAG + " initImpl with null activity, skip");
            return;
        }
        // activity 仍存活时才执行初始化
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task may run OAID_WAIT_MS later on the main handler, so the activity is
                // checked again here and not only at entry.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    AlLog.v(TAG + " activity gone, skip initImpl");
                    return;
                }
                // 各渠道 SDK 依次初始化，各自独立异常隔离
                if (!gdtReady) {
                    // The ready flag is set inside the guarded runnable after initSdk. An
                    // exception therefore leaves it false and skips the assignment.
                    runReport("gdt", new Runnable() {
                        @Override
                        public void run() {
                            GDTReporter.initSdk();
                            gdtReady = true;
                        }
                    });
                }
                if (!bdReady) {
                    runReport("bd", new Runnable() {
                        @Override
                        public void run() {
                            BDReporter.initSdk(activity);
                            bdReady = true;
                        }
                    });
                }
                if (!ksReady) {
                    runReport("ks", new Runnable() {
                        @Override
                        public void run() {
                            KSReporter.initSdk();
                            ksReady = true;
                        }
                    });
                }
                // 全部就绪后补报挂起的登录事件
                if (consumePendingLogin()) {
                    // consumePendingLogin also refreshes sdkReady, so recharge reporting becomes
                    // possible at this point. A held login is replayed only when all three flags
                    // are true.
                    reportLoginDelayed();
                }
            }
        };
        AlLog.v(TAG + " start initImpl, android_id: %s, oaId: %s",
                OperateProvider.getInstance().device().getAndroidId(), OperateProvider.getInstance().device().getOaId());
        // 等待 OAID 就绪后再执行
        runWhenOAIDRead(task);
    }

    /**
     * 上报分发信息（vid）
     */
    public static void reportDistInfo(final Runnable onSuccess) {
        String gameId = TheeOperate.getOptions().getGameId();
        String vid = OperateProvider.getInstance().device().getVid();
        String channelId = OperateProvider.getInstance().device().getChannelId();
        // onSuccess runs in the request callback whatever the result, so it runs after failed
        // requests too.
        AlLog.v(TAG + " Reporting dist info, game_id: %s, vid: %s, channel_id: %s", gameId, vid, channelId);
        Request.post()
                .api(ApiProvider.buildStkUrl("sem-recordVidLog"))
                .body("game_id", gameId)
                .body("vid", vid)
                .body("channel_id", channelId)
                .body(OperateProvider.getInstance().getCommonParams())
                .execute(result -> onSuccess.run());
    }

    /**
     * OAID 为空时延迟执行任务，否则立即执行
     */
    public static void runWhenOAIDRead(Runnable task) {
        // Waits one fixed period without rechecking: after OAID_WAIT_MS the task runs even if the
        // OAID is still empty.
        if (TextUtils.isEmpty(OperateProvider.getInstance().device().getOaId())) {
            AlLog.v(TAG + " OAId empty, delay %dms", OAID_WAIT_MS);
            AlContext.mainHandler.postDelayed(task, OAID_WAIT_MS);
            return;
        }
        task.run();
    }

    public static void reportLogin() {
        // Several logins made before the SDKs are ready collapse into one pending flag, which
        // consumePendingLogin replays only once.
        if (markLoginPendingIfNotReady()) {
            AlLog.v(TAG + " channel sdk not inited, hold login report");
            return;
        }
        reportLoginDelayed();
    }

    public static void reportLoginDelayed() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean firstStart;
                // The read-and-clear is done under the class lock, so two concurrent login reports
                // cannot both see true.
                synchronized (DistReporter.class) {
                    firstStart = checkFirstStart(firstStartStore);
                }
                runReport("gdt", new Runnable() {
                    @Override
                    public void run() {
                        GDTReporter.reportRegisterLogin(firstStart);
                    }
                });
                runReport("bd", new Runnable() {
                    @Override
                    public void run() {
                        BDReporter.reportRegister(firstStart);
                    }
                });
                runReport("ks", new Runnable() {
                    @Override
                    public void run() {
                        KSReporter.reportRegister(firstStart);
                    }
                });
            }
        };
        // 5000 + 800 = 5800 ms when the OAID is empty. Otherwise the three reports run at once on
        // the calling thread.
        int delay = OAID_WAIT_MS + SHORT_DELAY_MS;
        if (TextUtils.isEmpty(OperateProvider.getInstance().device().getOaId())) {
            AlLog.v(TAG + " OAId empty, delay %dms to report login event", delay);
            AlContext.mainHandler.postDelayed(task, delay);
        } else {
            task.run();
        }
    }


    /**
     * 上报充值事件
     */
    public static void reportRecharge(final OrderModel order, final int reason) {
        // 跳过无效或已上报的订单
        if (order == null || order.isReported() || TextUtils.isEmpty(order.getPayId())) {
            return;
        }
        // 还未初始化渠道 SDK，跳过上报
        if (!sdkReady) {
            AlLog.v(TAG + " not initialized, skip recharge report");
            return;
        }
        // Each channel gets its own amount form: the integer totalMoney for BD, fen from toFen for
        // GDT, and the float for KS.
        final int totalMoney = order.getTotalMoney();
        final double totalMoneyFloat = order.getTotalMoneyFloat();
        final int totalMoneyFen = toFen(totalMoneyFloat);
        // Only the integer amount is checked. An order with totalMoney 0 is skipped even if its
        // float amount is positive, and it returns before the finally, so it is not marked
        // reported.
        if (totalMoney <= 0) {
            AlLog.v(TAG + " invalid amount: %s, skip report", totalMoney);
            return;
        }
        final String payChannel = getPayChannel(order.getPayMethod());
        // 广点通、字节跳动、快手三个渠道各自独立上报
        try {
            runReport("gdt", new Runnable() {
                @Override
                public void run() {
                    GDTReporter.reportPurchase(order, reason, payChannel, totalMoneyFen);
                }
            });
            runReport("bd", new Runnable() {
                @Override
                public void run() {
                    BDReporter.reportPurchase(order, reason, payChannel, totalMoney);
                }
            });
            runReport("ks", new Runnable() {
                @Override
                public void run() {
                    KSReporter.reportPurchase(order, reason, totalMoneyFloat);
                }
            });
            AlLog.v(TAG + " onEventPurchase, payId: %s, commodity: %s, channelId: %s, success: %s, " +
                            "totalMoneyFloat: %s, totalMoney: %s, totalMoneyFen: %s ",
                    order.getPayId(), order.getCommodity(), payChannel, reason == 0,
                    totalMoneyFloat, totalMoney, totalMoneyFen);
        } finally {
            // Because this runs in finally, an order that passed the checks is marked even if
            // something in the try block throws. With the isReported check above, it is not
            // reported again.
            order.markReported();
        }
    }

    /**
     * Catches Throwable, Errors included, logs it under the channel name and returns normally, so
     * callers can chain channels without their own try blocks.
     */
    public static void runReport(String channel, Runnable task) {
        try {
            task.run();
        } catch (Throwable error) {
            AlLog.e(error, TAG + " %s report failed: %s", channel, error.getMessage());
        }

    }

    // 获取充值支付渠道
    public static String getPayChannel(String payMethod) {
        // Null or empty gives "wechat". "77" and "71" give "alipay", and any other code, such as
        // "1", gives "wechat".
        if (TextUtils.isEmpty(payMethod)) {
            return "wechat";
        }
        // 支付方式 77、71 归为支付宝，其余归为微信
        if (payMethod.equals("77") || payMethod.equals("71")) {
            return "alipay";
        }
        return "wechat";
    }

    public interface FirstStartStore {
        boolean isFirstStart();

        void setFirstStart(boolean isFirstStart);
    }

    public static final FirstStartStore firstStartStore = new FirstStartStore() {
        @Override
        public boolean isFirstStart() {
            // Returns true when the key has never been written.
            return SdkPreference.get(FIRST_START_KEY, true);
        }

        @Override
        public void setFirstStart(boolean isFirstStart) {
            SdkPreference.set(FIRST_START_KEY, isFirstStart);
        }
    };

    /**
     * Read-then-clear: this returns true at most once until the store is set back to true.
     * reportLoginDelayed calls it under the class lock, so concurrent callers cannot both get
     * true.
     */
    public static boolean checkFirstStart(FirstStartStore store) {
        boolean isFirstStart = store.isFirstStart();
        if (isFirstStart) {
            store.setFirstStart(false);
        }
        return isFirstStart;
    }

    public static int toFen(double totalMoneyFloat) {
        // Rounds rather than truncates, e.g. 0.29 * 100 is just under 29 in double arithmetic, so
        // Math.round gives 29 where a plain cast would give 28.
        return (int) Math.round(totalMoneyFloat * 100);
    }

    /**
     * Sets loginPending while sdkReady is false. It shares the lock with consumePendingLogin, so a
     * login cannot fall between the ready update and the replay.
     */
    public static boolean markLoginPendingIfNotReady() {
        synchronized (DistReporter.class) {
            if (!sdkReady) {
                loginPending = true;
                return true;
            }
        }
        return false;
    }

    public static boolean consumePendingLogin() {
        synchronized (DistReporter.class) {
            // For example, if gdt and bd are ready but ks failed, sdkReady stays false and a
            // pending login stays held.
            sdkReady = gdtReady && bdReady && ksReady;
            if (sdkReady && loginPending) {
                loginPending = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Does not recompute sdkReady; that waits for the next consumePendingLogin.
     */
    public static void setChannelStates(boolean gdt, boolean bd, boolean ks) {
        synchronized (DistReporter.class) {
            gdtReady = gdt;
            bdReady = bd;
            ksReady = ks;
        }
    }

    /**
     * Clears every flag and any held login, so a later initImpl initialises all three channels
     * again.
     */
    public static void resetStates() {
        synchronized (DistReporter.class) {
            gdtReady = false;
            bdReady = false;
            ksReady = false;
            sdkReady = false;
            loginPending = false;
        }
    }

    // SEM 配置模型
    public static class SemConfigModel implements ResponseModel {
        public boolean switchOn;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Success needs HTTP OK, a code equal to CODE_SUCCESS (a missing code reads as -1) and
            // a "result" key.
            return httpCode == ApiProvider.HTTP_OK && json != null && json.optInt("code", -1) == ApiProvider.CODE_SUCCESS && json.has("result");
        }

        @Override
        public void parse(JSONObject json) {
            // A missing switch reads as 0, so only the exact value 1 turns the channels on.
            int swRaw = json.optInt("switch", 0);
            switchOn = swRaw == 1;
            AlLog.v("[DIST-CONVERTOR] SemConfigModel parse: switch=" + swRaw + ", switchOn=" + switchOn);
        }
    }
}
