/*
 * Small UI helpers that can be called from any thread: a toast from a string or a string resource
 * id, shown through the main-thread handler, and immersive system UI flags for a window.
 */
package com.mivaria.operate.support;

import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class ActivityExt {

    public static void toast(int resId) {
        toast(Res.getString(resId));
    }

    public static void toast(String message) {
        // Posting lets worker threads show a toast; AlContext.init must have run first, or
        // appContext() is null when the post runs.
        AlContext.mainHandler.post(() -> Toast.makeText(AlContext.appContext(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Keeps the navigation and status bars hidden over the game.
     */
    public static void hideVirtualNavigation(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
