/*
 * Stand-in for the carrier one-key sign-in library's page hook (HackQuickLogin), which can't be had
 * here: it keeps whether it is installed, and observe() reports the masked number the carrier's
 * page would show.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.support.data.DataListener;

public class HackQuickLogin {

    public boolean installed;

    public void install(Activity activity) {
        installed = true;
    }

    public void uninstall(Activity activity) {
        installed = false;
    }

    public void observe(Activity activity, DataListener<String> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(0, "", LoginNonPassword.maskedNumber()));
    }
}
