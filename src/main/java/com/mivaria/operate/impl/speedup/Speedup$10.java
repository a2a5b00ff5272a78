package com.mivaria.operate.impl.speedup;

class Speedup$10 implements Runnable {
    public final Speedup this$0;
    public final SpeedupConfig val$cfg;

    public Speedup$10(Speedup speedup, SpeedupConfig cfg) {
        this.this$0 = speedup;
        this.val$cfg = cfg;
    }

    @Override
    public void run() {
        // The flag is cleared before the reset to 1.0, and stays cleared even when the engine call
        // fails.
        this.val$cfg.accelerating = false;
        Speedup.getCurrentConfig();
        this.this$0.applySpeedRate(1.0d, "");
        if (this.this$0.floatView != null) {
            this.this$0.floatView.refreshPosition();
        }
    }
}
