package com.mivaria.operate.impl.speedup;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class Speedup$7 implements Runnable {
    public final JSONObject val$object;
    public final Speedup this$0;
    public final Activity val$activity;
    public final IOperate.Callback val$callback;
    public final SpeedupConfig val$cfg;

    public Speedup$7(Speedup speedup, JSONObject jSONObject, IOperate.Callback callback, Activity activity, SpeedupConfig speedupConfig) {
        this.this$0 = speedup;
        this.val$object = jSONObject;
        this.val$callback = callback;
        this.val$activity = activity;
        this.val$cfg = speedupConfig;
    }

    @Override
    public void run() {
        if (!this.this$0.engineInited) {
            if (this.val$object != null) {
                this.this$0.notifyFailure(this.val$callback, this.val$object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_un_init")));
            }
            return;
        }
        try {
            // An existing view is reused and not recreated.
            if (this.this$0.floatView == null) {
                this.this$0.floatView = new FloatControlView();
            }
            // The attach result is ignored, so the flag and the success result follow even if
            // nothing was shown.
            this.this$0.floatView.attachToWindow(this.val$activity);
            // The flag is changed only in memory. saveConfig is not called, so the server keeps
            // the old value.
            this.val$cfg.enterMinimalMode = true;
            Speedup.getCurrentConfig();
            if (this.val$object != null) {
                this.this$0.notifySuccess(this.val$callback, this.val$object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode")));
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            if (this.val$object != null) {
                this.this$0.notifyFailure(this.val$callback, this.val$object.optString("onFailure"), DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
            }
        }
    }
}
