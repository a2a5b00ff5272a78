/*
 * Drives a native game speed-change engine and its floating control view, using the current game's
 * SpeedupConfig as the shared state. initEngine must succeed first: every rate change and
 * float-view step checks engineInited before doing anything. The public entry points check the
 * config and the activity, then move to the activity's UI thread. There the work methods go
 * through applyRate or applySpeedRate to the engine, persist the state with saveConfig, and answer
 * the callback with JSON of the form {methodName, args:[ok, code, msg]}. The nested Runnable
 * classes keep their arguments in fields and carry out the start, stop, enter-minimal-mode and
 * exit-minimal-mode steps in the same way.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Speedup {

    // region fields
    public FloatControlView floatView;
    /**
     * Holds only the delayed usage-report runnable. A posted runnable carries what 0, which is
     * what applySpeedRate removes before it schedules a new report; resetSpeedup clears everything
     * queued here.
     */
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Target of runOnMainThread when a caller is not already on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by initEngine and read by every work method and nested runnable. Those run on the UI
     * thread while initEngine may run elsewhere, hence volatile.
     */
    public volatile boolean engineInited;
    // endregion

    public boolean initEngine(Context context) {
        // Once inited it returns true at once, so a second call never re-applies the saved rate.
        // Otherwise it needs a config, a non-empty uid and isHookable() false before the native
        // engine is touched.
        SpeedupConfig config = getCurrentConfig();
        if (engineInited) return true;
        if (config == null) return false;
        if (TextUtils.isEmpty(DLLImplApk.singleton().getProvider().getUid())) return false;
        if (config.isHookable()) return false;
        try {
            SpeedupConfig.InitType initType = config.initType;
            // initType.type 1 selects the file-name and word-replacement form of initSpeedEngine.
            // A missing initType, or any other type, selects the hook-type form with two parsed
            // addresses.
            if (initType != null && initType.type == 1) {
                String changeWord = initType.changeWord;
                String replaceWord = initType.replaceWord;
                // All three strings must be non-empty, and soName is checked here but not passed
                // on. If any is empty, engineInited stays false and the method returns false
                // without logging anything.
                if (!TextUtils.isEmpty(changeWord) && !TextUtils.isEmpty(replaceWord) && !TextUtils.isEmpty(config.soName)) {
                    engineInited = SpeedupNative.initSpeedEngine(context, initType.fileName, initType.changeWord, initType.replaceWord);
                }
            } else {
                // Long.parseLong throws NumberFormatException for a null or non-numeric address.
                // The catch below only logs it, so engineInited stays false.
                engineInited = SpeedupNative.initSpeedEngine(context, config.hookType, Long.parseLong(config.v8aAddress), Long.parseLong(config.v7aAddress));
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
        }
        // An engine just started with a saved accelerating state gets the saved rate back.
        if (engineInited && config.accelerating) {
            // This runs only after engineInited is true, because applySpeedRate refuses to run
            // before that. Posting also keeps the float view refresh on the main thread.
            runOnMainThread(() -> {
                applySpeedRate(config.rate, "");
                config.accelerating = true;
                if (floatView != null) {
                    floatView.refreshPosition();
                }
            });
        }
        return engineInited;
    }

    /**
     * With a null activity the failure is sent straight away; notifyFailure still delivers it on
     * the main thread. Otherwise doStop runs on the activity's UI thread.
     */
    public void stop(final Activity activity, final JSONObject object, final IOperate.Callback callback) {
        if (activity == null) {
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> doStop(activity, object, callback));
    }

    public final void doStop(final Activity activity, JSONObject object, IOperate.Callback callback) {
        try {
            // The failure reason tells the two cases apart: un_init when the engine is not ready,
            // field_error when the request object is null.
            if (object == null || !engineInited) {
                notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                        DLLRes.getString(engineInited ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init")));
                return;
            }
            // doStop runs on the UI thread, so applyRate's inner runOnUiThread executes inline and
            // this result reflects the engine's real answer to rate 1.0.
            if (!stopAcceleration(activity)) {
                AlLog.e("[GT] speedup stop failed, rate: 1");
                notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                        DLLRes.getString(Res.string("thee_ope_speed_tip_engine_change_failed")));
                return;
            }
            notifySuccess(callback, object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_stop")));
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"), e.getMessage());
        }
    }

    public boolean stopAcceleration(Activity activity) {
        SpeedupConfig config = getCurrentConfig();
        if (config == null) return false;
        // Stopping means applying rate 1.0 with accelerating false. saveConfig inside applyRate
        // then persists the off state.
        return applyRate(activity, config, 1.0d, false, "");
    }

    // region 内部实现
    public boolean applySpeedRate(double speedUpRate, String source) {
        // The engine rate comes from SpeedupCalc, which combines the config's direction
        // (isSpeedUp), multiple and maxSpeedUpRate with the requested value. config.accelerating
        // is left alone here; callers set it.
        SpeedupConfig config = getCurrentConfig();
        if (config == null) return false;
        if (!engineInited) return false;
        try {
            double rate = SpeedupCalc.computeSpeedRate(config.isSpeedUp, config.multiple, config.maxSpeedUpRate, speedUpRate);
            SpeedupNative.speedChange(rate);
            // A pending report is dropped first, so only a speed held for the full delay with no
            // further change is reported. The test below uses the requested rate, not the computed
            // one: a request of 1.0 cancels the report and schedules none.
            timerHandler.removeMessages(0);
            if (speedUpRate != 1.0d) {
                // Report the changed speed once it has been kept for 30 seconds
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImplEventReport.reportSpeedupUsage(source);
                        } catch (Throwable e) {
                            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
                        }
                    }
                }, 30000L);
            }
            return true;
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            return false;
        }
    }

    public void resetSpeedup(final Activity activity) {
        // Off the main thread the reset re-enters itself on the main looper through
        // resetSpeedupDeferred and returns. The steps below therefore always run on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(() -> resetSpeedupDeferred(activity));
            return;
        }
        // Removes every queued report, whatever its what value.
        this.timerHandler.removeCallbacksAndMessages(null);
        // With no game conf loaded nothing is reset, not even the float view.
        if (GameTool.getInstance().getConfManager().getConf() != null) {
            try {
                if (this.floatView != null) {
                    FloatControlView floatView = this.floatView;
                    this.floatView = null;
                    floatView.removeFloatView();
                }
            } catch (Throwable e) {
                AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            }
            // floatView was just nulled, so the refresh inside runs only if a view has been
            // attached again before this runnable executes.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // accelerating is cleared in memory only; nothing here calls saveConfig.
                        // If the config is gone, the NullPointerException is caught and logged
                        // below.
                        getCurrentConfig().accelerating = false;
                        applySpeedRate(1.0d, "");
                        if (floatView != null) {
                            floatView.refreshPosition();
                        }
                    } catch (Throwable e) {
                        AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
                    }
                }
            };
            if (activity != null) {
                activity.runOnUiThread(runnable);
            } else {
                runOnMainThread(runnable);
            }
        }
    }

    public final void resetSpeedupDeferred(Activity activity) {
        // A plain delegate to resetSpeedup, used by that method's off-main-thread branch and by
        // StartRunnable.
        resetSpeedup(activity);
    }

    public final void applyRateChange(final SpeedupConfig config, JSONObject object, JSONObject arg, IOperate.Callback callback) {
        try {
            if (object != null && arg != null) {
                // The change goes to SpeedupRate.applyRateWithRollback along with two hooks. A
                // false result is reported as an engine change failure.
                if (!SpeedupRate.applyRateWithRollback(config, arg, new SpeedupRate.RateChangeOps() {
                    @Override
                    public boolean validateRate(double speedUpRate) {
                        // While not accelerating there is nothing to push to the engine, so any
                        // rate passes this check.
                        if (!SpeedupRate.isAccelerating(config)) {
                            return true;
                        }
                        return applySpeedRate(speedUpRate, DLLRes.getString(Res.string("thee_ope_event_str_float_ball")));
                    }

                    @Override
                    public void commit() {
                        // Persists the config to the server through saveConfig.
                        saveConfig();
                    }
                })) {
                    AlLog.e("[GT] speedup applyAndPersist failed, rate: %s", arg.optDouble("speedupRate"));
                    notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                            DLLRes.getString(Res.string("thee_ope_speed_tip_engine_change_failed")));
                    return;
                }
                notifySuccess(callback, object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_tip_change_rate_success")));
                return;
            }
            // Reached only when object or arg is null.
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"), e.getMessage());
        }
    }

    public void requestRateChange(final Activity activity, final JSONObject object, final JSONObject arg, final IOperate.Callback callback) {
        // The config is read on the caller's thread, and that same object is handed to the
        // UI-thread work.
        SpeedupConfig config = getCurrentConfig();
        if (config == null) {
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        if (activity == null) {
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> applyRateChange(config, object, arg, callback));
    }

    public void showFloatView(final Activity activity, JSONObject object, final IOperate.Callback callback) {
        // Checks run in this order: uid, then config, then activity. Each failure answers
        // onFailure only when a request object was given; otherwise it returns silently.
        if (TextUtils.isEmpty(DLLImplApk.singleton().getProvider().getUid())) {
            AlLog.i("[GT] addView skipped: uid empty");
            if (object != null) {
                notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
                return;
            }
            return;
        }
        SpeedupConfig config = getCurrentConfig();
        if (config == null) {
            AlLog.i("[GT] addView skipped: config null");
            if (object != null) {
                notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
                return;
            }
            return;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> enterMinimalMode(activity, config, object, callback));
            return;
        }
        if (object != null) {
            notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
        }
    }

    public void startSpeedup(final Activity activity, JSONObject object, JSONObject arg, IOperate.Callback callback) {
        // Same checks as requestRateChange; the actual start happens in startAcceleration on the
        // UI thread.
        SpeedupConfig config = getCurrentConfig();
        if (config == null) {
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        if (activity == null) {
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> startAcceleration(activity, config, object, arg, callback));
    }

    public final void enterMinimalMode(Activity activity, SpeedupConfig config, JSONObject object, IOperate.Callback callback) {
        // Here and in every other minimal-mode failure the callback is skipped when object is
        // null.
        if (!engineInited) {
            if (object != null) {
                notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
            }
            return;
        }
        try {
            // An existing view is reused. A failed attach drops the field, so the next call builds
            // a fresh view.
            if (this.floatView == null) {
                this.floatView = new FloatControlView();
                AlLog.i("[GT] addView: float view created");
            } else {
                AlLog.i("[GT] addView: float view reused");
            }
            if (!this.floatView.attachToWindow(activity)) {
                this.floatView = null;
                if (object != null) {
                    notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
                }
            } else {
                // The flag is set and saved only after the view is attached.
                config.enterMinimalMode = true;
                saveConfig();
                if (object != null) {
                    notifySuccess(callback, object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode")));
                }
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            if (object != null) {
                notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
            }
        }
    }

    public final void startAcceleration(final Activity activity, SpeedupConfig config, JSONObject object, JSONObject arg, IOperate.Callback callback) {
        try {
            if (object == null || !engineInited || arg == null) {
                notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                        DLLRes.getString(engineInited ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init")));
                return;
            }
            // Writes the rate from arg into config before startAccelerating reads config.rate,
            // so this order must stay. The backup undoes the write when the engine rejects the
            // rate.
            SpeedupRate.RateBackup rateBackup = SpeedupRate.applyRate(config, arg);
            // startAccelerating re-reads the config and applies config.rate with accelerating
            // true. This code already runs on the UI thread, so the returned value reflects the
            // engine call.
            if (!startAccelerating(activity, DLLRes.getString(Res.string("thee_ope_event_str_float_ball")))) {
                // restore runs before the log line, so the logged rate is the previous one. For
                // example, a rejected 3.0 over a stored 2.0 logs 2.0.
                rateBackup.restore(config);
                AlLog.e("[GT] speedup start failed, rate: %s", config.rate);
                notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                        DLLRes.getString(Res.string("thee_ope_speed_tip_engine_change_failed")));
                return;
            }
            notifySuccess(callback, object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_start")));
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"), e.getMessage());
        }
    }

    public final void exitMinimalMode(SpeedupConfig config, JSONObject object, IOperate.Callback callback) {
        // Checks engineInited only; the config was already checked by hideFloatView.
        if (!engineInited) {
            if (object != null) {
                notifyFailure(callback, object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
            }
            return;
        }
        try {
            // Exit succeeds even when no view is shown, so the saved flag is brought back in line
            // with the screen.
            if (this.floatView != null) {
                FloatControlView v = this.floatView;
                this.floatView = null;
                v.removeFloatView();
            } else {
                AlLog.i("[GT] hideView no-op: float view already gone, state aligned");
            }
            // The flag is cleared and saved in both branches.
            config.enterMinimalMode = false;
            saveConfig();
            if (object != null) {
                notifySuccess(callback, object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_exit_minimal_mode")));
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"), e.getMessage());
        }
    }

    public void hideFloatView(Activity activity, JSONObject object, IOperate.Callback callback) {
        // Same order as the other entry points: config, then activity, then exitMinimalMode on the
        // UI thread.
        SpeedupConfig config = getCurrentConfig();
        if (config == null) {
            AlLog.i("[GT] hideView skipped: config null");
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        if (activity == null) {
            notifyFailureByRes(callback, object, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> exitMinimalMode(config, object, callback));
    }

    /**
     * Builds {"methodName": methodName, "args": [true, 0, msg]} and calls back on the current
     * thread. Unlike notifyFailure it does not move to the main thread, and a null callback only
     * causes a logged exception.
     */
    public void notifySuccess(IOperate.Callback callback, String methodName, String msg) {
        try {
            JSONObject object = new JSONObject();
            // JSONObject.put with a null value removes the key, so a missing onSuccess name leaves
            // methodName out of the JSON.
            object.put("methodName", methodName);
            JSONArray args = new JSONArray();
            args.put(true);
            args.put(0);
            args.put(msg);
            object.put("args", args);
            callback.onResult(object);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
        }
    }

    /**
     * Same shape as notifySuccess with args [false, 1, msg], always delivered on the main thread
     * via runOnMainThread.
     */
    public void notifyFailure(final IOperate.Callback callback, final String methodName, final String msg) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("methodName", methodName);
                    JSONArray args = new JSONArray();
                    args.put(false);
                    args.put(1);
                    args.put(msg);
                    object.put("args", args);
                    callback.onResult(object);
                } catch (Throwable e) {
                    AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * On the main looper the runnable runs inline, so its effects are visible before this returns.
     * From any other thread it is queued on mainHandler and runs later.
     */
    public final void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
    }

    public final void notifyFailureByRes(IOperate.Callback callback, JSONObject object, String key, int resId, Object... args) {
        // Every caller in this class passes "onFailure" as key. With a null request the method
        // name is null and is left out of the JSON.
        String methodName = (object != null) ? object.optString(key) : null;
        // The message is resource resId formatted with args, usually one nested reason string or
        // an exception message.
        notifyFailure(callback, methodName, DLLRes.getString(resId, args));
    }

    public boolean startAccelerating(Activity activity, String source) {
        SpeedupConfig config = getCurrentConfig();
        if (config == null) return false;
        // Applies the stored config.rate, so a new rate must be written into the config before
        // this is called.
        return applyRate(activity, config, config.rate, true, source);
    }

    public void saveConfig() {
        SpeedupConfig config = getCurrentConfig();
        if (config == null) return;
        // Logs the three values that decide the saved state before they are sent.
        AlLog.i("[GT] speedup save: minimal=%b, accelerating=%b, rate=%s",
                config.enterMinimalMode, config.accelerating, String.valueOf(config.rate));
        // putAll lets the speed fields override any common parameter of the same name.
        Map<String, String> map = ImplOpeProvider.getInstance().getParamsProvider().getCommonParams();
        map.putAll(buildReportParams(config));
        // The request is committed and its response is not read here, so callers cannot see
        // whether the save reached the server.
        Request.post()
                .api(DLLImplApk.singleton().getProvider().apiStk() + "tool-speedupSave")
                .body(map)
                .commit();
    }

    public final boolean applyRate(final Activity activity, final SpeedupConfig config, final double rate, final boolean accelerating, final String source) {
        // Shared by start and stop: config.rate with accelerating true, or 1.0 with accelerating
        // false. It needs both an inited engine and an activity.
        if (!engineInited || activity == null) {
            return false;
        }
        // Only set to true here when this is already running on the UI thread
        final boolean[] result = {false};
        activity.runOnUiThread(() -> {
            try {
                if (!applySpeedRate(rate, source)) {
                    return;
                }
                // The flag changes only after the engine accepted the rate, and before saveConfig,
                // so the saved record matches the engine.
                config.accelerating = accelerating;
                saveConfig();
                if (Speedup.this.floatView != null) {
                    Speedup.this.floatView.refreshSelectedState();
                }
                result[0] = true;
            } catch (Throwable e) {
                AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            }
        });
        return result[0];
    }

    public static SpeedupConfig getCurrentConfig() {
        // Returns null while no conf is loaded; otherwise the conf's own speedupConfig object,
        // which callers then change in place.
        GameToolConf conf = GameTool.getInstance().getConfManager().getConf();
        if (conf == null) {
            return null;
        }
        return conf.speedupConfig;
    }

    public static Map<String, String> buildReportParams(SpeedupConfig config) {
        Map<String, String> map = new HashMap<>();
        // Rates are sent as Java double strings, for example 2.0 as "2.0".
        map.put("rate", String.valueOf(config.rate));
        map.put("speed_up_rate", String.valueOf(config.speedUpRate));
        map.put("speed_down_rate", String.valueOf(config.speedDownRate));
        // Booleans become "1" or "0". For example, accelerating true, minimal false and isSpeedUp
        // true give open=1, minimal=0 and is_speed_up=1.
        map.put("open", config.accelerating ? "1" : "0");
        map.put("minimal", config.enterMinimalMode ? "1" : "0");
        map.put("is_speed_up", !config.isSpeedUp ? "0" : "1");
        return map;
    }

    public boolean isSupportedAbi(Context context) {
        String preferredABI = SpeedupNative.getPreferredABI(context);
        // A null ABI is rejected, and so is any ABI name containing x86, which covers both x86 and
        // x86_64; for example, arm64-v8a passes.
        return preferredABI != null && !preferredABI.contains("x86");
    }
    // endregion

    static class StartRunnable implements Runnable {
        public final JSONObject object;
        public final Speedup speedup;
        public final Activity activity;
        public final JSONObject arg;
        public final IOperate.Callback callback;
        public final SpeedupConfig cfg;

        /**
         * Holds one start request, including the config to fill, so the step can run later as a
         * Runnable.
         */
        public StartRunnable(Speedup speedup, JSONObject object, JSONObject arg, IOperate.Callback callback, SpeedupConfig cfg, Activity activity) {
            this.speedup = speedup;
            this.object = object;
            this.arg = arg;
            this.callback = callback;
            this.cfg = cfg;
            this.activity = activity;
        }

        /**
         * Needs an inited engine plus both request objects; on failure the reason is chosen the
         * same way as in startAcceleration.
         */
        @Override
        public void run() {
            if (this.object == null || !this.speedup.engineInited || this.arg == null) {
                this.speedup.notifyFailureByRes(this.callback, this.object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"), DLLRes.getString(this.speedup.engineInited ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init")));
                return;
            }
            // optDouble yields NaN when speedupRate is missing, and that NaN is stored as is.
            double rate = this.arg.optDouble("speedupRate");
            this.cfg.rate = rate;
            this.cfg.isSpeedUp = this.arg.optBoolean("isSpeedUp");
            // rate always takes the new value. The direction decides which of speedUpRate or
            // speedDownRate also records it.
            if (this.cfg.isSpeedUp) {
                this.cfg.speedUpRate = rate;
            } else {
                this.cfg.speedDownRate = rate;
            }
            // Sets a static event source field used by the report code.
            ImplEventId.EventAttribute.source = DLLRes.getString(Res.string("thee_ope_event_str_float_ball"));
            // resetSpeedup then removes the float view and resets the engine to 1.0, and success
            // is reported right after.
            this.speedup.resetSpeedupDeferred(this.activity);
            this.speedup.notifySuccess(this.callback, this.object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_start")));
        }
    }

    static class StopRunnable implements Runnable {
        public final JSONObject object;
        public final Speedup speedup;
        public final Activity activity;
        public final IOperate.Callback callback;

        public StopRunnable(Speedup speedup, JSONObject object, IOperate.Callback callback, Activity activity) {
            this.speedup = speedup;
            this.object = object;
            this.callback = callback;
            this.activity = activity;
        }

        /**
         * Success is reported whatever stopAcceleration returns.
         */
        @Override
        public void run() {
            if (this.object == null || !this.speedup.engineInited) {
                this.speedup.notifyFailureByRes(this.callback, this.object, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"), DLLRes.getString(this.speedup.engineInited ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init")));
                return;
            }
            this.speedup.stopAcceleration(this.activity);
            this.speedup.notifySuccess(this.callback, this.object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_stop")));
        }
    }

    static class EnterMinimalModeRunnable implements Runnable {
        public final JSONObject object;
        public final Speedup speedup;
        public final Activity activity;
        public final IOperate.Callback callback;
        public final SpeedupConfig cfg;

        public EnterMinimalModeRunnable(Speedup speedup, JSONObject object, IOperate.Callback callback, Activity activity, SpeedupConfig cfg) {
            this.speedup = speedup;
            this.object = object;
            this.callback = callback;
            this.activity = activity;
            this.cfg = cfg;
        }

        /**
         * Creates the view if absent and attaches it without checking the attach result. The mode
         * flag is then set on cfg in memory only.
         */
        @Override
        public void run() {
            if (!this.speedup.engineInited) {
                if (this.object != null) {
                    this.speedup.notifyFailure(this.callback, this.object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
                }
                return;
            }
            try {
                if (this.speedup.floatView == null) {
                    this.speedup.floatView = new FloatControlView();
                }
                this.speedup.floatView.attachToWindow(this.activity);
                this.cfg.enterMinimalMode = true;
                Speedup.getCurrentConfig();
                if (this.object != null) {
                    this.speedup.notifySuccess(this.callback, this.object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode")));
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
                if (this.object != null) {
                    this.speedup.notifyFailure(this.callback, this.object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
                }
            }
        }
    }

    static class ExitMinimalModeRunnable implements Runnable {
        public final JSONObject object;
        public final Speedup speedup;
        public final IOperate.Callback callback;
        public final SpeedupConfig cfg;

        public ExitMinimalModeRunnable(Speedup speedup, JSONObject object, IOperate.Callback callback, SpeedupConfig cfg) {
            this.speedup = speedup;
            this.object = object;
            this.callback = callback;
            this.cfg = cfg;
        }

        /**
         * Instead of removing an existing view, this calls computeRightEdgeX on it, then clears
         * the mode flag on cfg in memory.
         */
        @Override
        public void run() {
            if (!this.speedup.engineInited) {
                if (this.object != null) {
                    this.speedup.notifyFailure(this.callback, this.object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
                }
                return;
            }
            try {
                // With no float view there is nothing to move, and the mode is still left.
                if (this.speedup.floatView != null) {
                    this.speedup.floatView.computeRightEdgeX();
                }
                this.cfg.enterMinimalMode = false;
                Speedup.getCurrentConfig();
                // Success is sent only when the object is non-null.
                if (this.object != null) {
                    this.speedup.notifySuccess(this.callback, this.object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_exit_minimal_mode")));
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
                // Unlike the success path, a failure is sent even with a null object; the method
                // name is then null.
                this.speedup.notifyFailureByRes(this.callback, this.object, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"), e.getMessage());
            }
        }
    }
}
