package com.mivaria.operate.impl.speedup;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class Speedup$5 implements Runnable {
    public final JSONObject val$object;
    public final Speedup this$0;
    public final Activity val$activity;
    public final JSONObject val$arg;
    public final IOperate.Callback val$callback;
    public final SpeedupConfig val$cfg;

    public Speedup$5(Speedup speedup, JSONObject jSONObject, JSONObject jSONObject2, IOperate.Callback callback, SpeedupConfig speedupConfig, Activity activity) {
        this.this$0 = speedup;
        this.val$object = jSONObject;
        this.val$arg = jSONObject2;
        this.val$callback = callback;
        this.val$cfg = speedupConfig;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        if (this.val$object == null || !this.this$0.engineInited || this.val$arg == null) {
            this.this$0.notifyFailureByRes(this.val$callback, this.val$object, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"), DLLRes.getString(this.this$0.engineInited ? Res.string("thee_ope_speed_tip_field_error") : Res.string("thee_ope_speed_un_init")));
            return;
        }
        // optDouble gives NaN when "speedupRate" is missing, and NaN is then stored as the rate.
        double rate = this.val$arg.optDouble("speedupRate");
        this.val$cfg.rate = rate;
        // The rate goes to rate and to the rate for the chosen direction. For example,
        // {speedupRate: 2, isSpeedUp: false} sets rate and speedDownRate to 2.0 and leaves
        // speedUpRate as it was.
        this.val$cfg.isSpeedUp = this.val$arg.optBoolean("isSpeedUp");
        if (this.val$cfg.isSpeedUp) {
            this.val$cfg.speedUpRate = rate;
        } else {
            this.val$cfg.speedDownRate = rate;
        }
        // Static field, so the source applies to every later event until it is overwritten.
        ImplEventId.EventAttribute.source = DLLRes.getString(Res.string("thee_ope_event_str_float_ball"));
        this.this$0.resetSpeedupDeferred(this.val$activity);
        // Success is reported without checking the outcome of the reset above.
        this.this$0.notifySuccess(this.val$callback, this.val$object.optString("onSuccess"), DLLRes.getString(Res.string("thee_ope_speed_start")));
    }
}
