/*
 * Carries one fill request: the resource key, the target view, a built-in drawable id (0 by
 * default, meaning none) and a flag choosing between image and background. The setters return this
 * for chaining.
 */
package com.mivaria.operate.impl.dlr;

import android.widget.ImageView;

/**
 * DLR 填充参数，支持链式设置兜底资源与填充方式。
 */
public class DLRFillOptions {
    public final String key;
    public final ImageView view;
    public int resId;
    public boolean background;

    public DLRFillOptions(String key, ImageView view) {
        this.key = key;
        this.view = view;
    }

    public DLRFillOptions setResId(int resId) {
        this.resId = resId;
        return this;
    }

    public DLRFillOptions asImage() {
        this.background = false;
        return this;
    }

    public DLRFillOptions asBackground() {
        this.background = true;
        return this;
    }
}
