package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops clicks coming within INTERVAL ms of the last one it let through.
 */
public abstract class OnPreventMultipleClickListener implements View.OnClickListener {

    public static final long INTERVAL = 500;

    private long lastClickTime = -INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < INTERVAL) {
            return;
        }
        lastClickTime = now;
        OnPreventMultipleClick(v);
    }

    public abstract void OnPreventMultipleClick(View v);
}
