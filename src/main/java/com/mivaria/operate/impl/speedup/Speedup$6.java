package com.mivaria.operate.impl.speedup;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class Speedup$6 implements Runnable {
    public final JSONObject val$object;
    public final Speedup this$0;
    public final Activity val$activity;
    public final IOperate.Callback val$callback;

    public Speedup$6(Speedup speedup, JSONObject jSONObject, IOperate.Callback callback, Activity activity) {
        this.this$0 = speedup;
        this.val$object = jSONObject;
        this.val$callback = callback;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        if (this.val$object == null || !this.this$0.engineInited) {
            this.this$0.notifyFailureByRes(this.val$callback, this.val$object, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"), DLLRes.getString(this.this$0.engineInited ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init")));
            return;
        }
        // The result of stopAcceleration is not checked, so success is reported whether or not the
        // engine accepted 1.0.
        this.this$0.stopAcceleration(this.val$activity);
        this.this$0.notifySuccess(this.val$callback, this.val$object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_stop")));
    }
}
