/*
 * Configures a banner through chained setters. show places the view in a PopupWindow over the
 * current activity's decor view, at the top unless another gravity is set. dismiss, called by the
 * caller or after duration, closes it. Settings must be made before show, which reads them once,
 * and window holds the popup of the latest show.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mivaria.operate.provider.OperateProvider;

/**
 * A banner over the current activity, in a popup window.
 */
public class BannerNotification {

    public View view;
    public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int gravity = Gravity.TOP;
    /**
     * The default 0 means the popup appears and leaves without animation.
     */
    public int animation;
    public long duration;
    public PopupWindow window;

    public static BannerNotification create() {
        return new BannerNotification();
    }

    public BannerNotification setView(View view) {
        this.view = view;
        return this;
    }

    public BannerNotification setWidth(int width) {
        this.width = width;
        return this;
    }

    public BannerNotification setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public BannerNotification setAnimation(int animation) {
        this.animation = animation;
        return this;
    }

    /**
     * How long the banner stays, in ms; 0 keeps it until dismiss().
     */
    public BannerNotification setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BannerNotification show() {
        // The activity comes from the provider at show time, so a view must be set and a current
        // activity recorded before this call.
        Activity activity = OperateProvider.getInstance().getCurrentActivity();
        // The height always wraps the content; only the width comes from the caller.
        window = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(animation);
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, 0);
        if (duration > 0) {
            // The timer runs on the view's handler. After duration ms it calls dismiss, which
            // closes the window unless it is already closed.
            view.postDelayed(this::dismiss, duration);
        }
        return this;
    }

    public void dismiss() {
        // Checking window and isShowing means a dismiss before show, or a second dismiss, has no
        // effect.
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}
