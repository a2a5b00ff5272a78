/*
 * Process-wide watcher of connectivity broadcasts that forwards network-type changes to a single
 * observer. register stores the observer and registers one static receiver on the application
 * context. The receiver compares Device.networkType() with the last reported name and notifies
 * only when it differs. unregister detaches the receiver and clears the observer. All state is
 * static, so a second register replaces the first observer.
 */
package com.mivaria.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;

public class NetworkChange {

    /**
     * Lets unregister call unregisterReceiver only after a register; it is reset even if that call
     * throws.
     */
    public static boolean registered;
    /**
     * Last reported name; unregister does not clear it. After re-registering, a first broadcast
     * with the same type is not reported.
     */
    public static String networkType;
    public static NetStateChangeObserver observer;
    public static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                String currentNetworkType = Device.networkType().name;
                // The stored type is updated only when an observer exists. Example: null stored
                // and type A arrives, so the observer is notified and A is stored; a later A is
                // ignored, while B notifies again.
                if ((getNetworkType() == null || !getNetworkType().equals(currentNetworkType))
                        && getObserver() != null) {
                    getObserver().onNetworkChanged(currentNetworkType);
                    setNetworkType(currentNetworkType);
                }
            }
        }

    };

    public static String getNetworkType() {
        return networkType;
    }

    public static NetStateChangeObserver getObserver() {
        return observer;
    }

    public static String setNetworkType(String networkType) {
        NetworkChange.networkType = networkType;
        return networkType;
    }

    public static void register(Context context, NetStateChangeObserver listener) {
        if (context == null) {
            return;
        }
        observer = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context is used for both register and unregister, so the receiver
        // outlives the caller's activity until unregister.
        context.getApplicationContext().registerReceiver(receiver, filter);
        registered = true;
    }

    public static void unregister(Context context) {
        try {
            if (registered && context != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            // The failure is logged and swallowed; the state below is reset either way.
            AlLog.e(e, "this is a network change unregister exception: %s", e.getMessage());
        }
        registered = false;
        observer = null;
    }

    public interface NetStateChangeObserver {
        void onNetworkChanged(String networkName);
    }

}
