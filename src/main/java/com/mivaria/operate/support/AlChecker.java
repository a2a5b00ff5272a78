/*
 * Yes/no checks on the active network and on whether an activity can still show UI.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AlChecker {

    public static boolean isNetworkValid() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network rather than throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isActivityValid(Activity activity) {
        // An activity that is finishing or already destroyed counts as invalid, as does null.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
