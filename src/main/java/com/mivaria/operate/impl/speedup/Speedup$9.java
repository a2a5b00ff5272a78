package com.mivaria.operate.impl.speedup;

class Speedup$9 implements Runnable {
    public final Speedup this$0;
    public final SpeedupConfig val$cfg;

    public Speedup$9(Speedup speedup, SpeedupConfig cfg) {
        this.this$0 = speedup;
        this.val$cfg = cfg;
    }

    @Override
    public void run() {
        // The engine result is not checked. accelerating becomes true even when the rate was
        // rejected.
        this.this$0.applySpeedRate(this.val$cfg.rate, "");
        this.val$cfg.accelerating = true;
        Speedup.getCurrentConfig();
        if (this.this$0.floatView != null) {
            this.this$0.floatView.refreshPosition();
        }
    }
}
