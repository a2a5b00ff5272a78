package com.mivaria.operate.impl.speedup;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class Speedup$8 implements Runnable {
    public final JSONObject val$object;
    public final Speedup this$0;
    public final IOperate.Callback val$callback;
    public final SpeedupConfig val$cfg;

    public Speedup$8(Speedup speedup, JSONObject jSONObject, IOperate.Callback callback, SpeedupConfig speedupConfig) {
        this.this$0 = speedup;
        this.val$object = jSONObject;
        this.val$callback = callback;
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
            // With no float view there is nothing to move, and the mode is still left.
            if (this.this$0.floatView != null) {
                this.this$0.floatView.computeRightEdgeX();
            }
            // The flag is changed only in memory, without saveConfig.
            this.val$cfg.enterMinimalMode = false;
            Speedup.getCurrentConfig();
            // Success is sent only when the object is non-null.
            if (this.val$object != null) {
                this.this$0.notifySuccess(this.val$callback, this.val$object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_exit_minimal_mode")));
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            this.this$0.notifyFailureByRes(this.val$callback, this.val$object, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"), e.getMessage());
        }
    }
}
