/*
 * Adds a layout inflater and a drawable getter to Res.
 */
package com.mivaria.operate.impl.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.support.Res;

/**
 * The game tools' resources: the same ones Res looks up.
 */
public class DLLRes extends Res {

    public static View inflate(Context context, int layoutId) {
        // No parent is given, so the root's layout params from the XML are dropped until the view
        // is added to a parent.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id, null);
    }
}
