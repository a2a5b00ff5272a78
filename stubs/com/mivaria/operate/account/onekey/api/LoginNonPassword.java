/*
 * Stand-in for the carrier one-key sign-in library (LoginNonPassword), which can't be had here.
 * Support is answered from the device the SDK runs on: a phone number on the SIM. Login
 * answers at once, as if the user accepted the carrier's page, with a token the replacement server
 * takes for that number. What it is told is kept in the public fields.
 */
package com.mivaria.operate.account.onekey.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;

public class LoginNonPassword {

    public interface Callback {
        void onResult(int code, String message);
    }

    public interface LoginCallback {
        void onResult(int code, String message, LoginResult result);
    }

    public static Options options;
    public static Client client;
    public static LoginUiModel uiModel;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void init(Options options, Client client, Callback callback) {
        LoginNonPassword.options = options;
        LoginNonPassword.client = client;
        MAIN.post(() -> callback.onResult(0, "init ok"));
    }

    public static void checkSupport(Callback callback) {
        MAIN.post(() -> {
            if (options == null) {
                callback.onResult(1, "not initialized");
            } else if (TextUtils.isEmpty(number())) {
                callback.onResult(2, "no phone number on this device");
            } else {
                callback.onResult(0, "supported");
            }
        });
    }

    public static void login(Activity activity, LoginCallback callback, LoginUiModel uiModel) {
        LoginNonPassword.uiModel = uiModel;
        MAIN.post(() -> {
            String number = number();
            if (TextUtils.isEmpty(number)) {
                callback.onResult(2, "no phone number on this device", null);
            } else {
                callback.onResult(0, "ok", new LoginResult("carrier:" + number, telephony().getSimOperator(), false));
            }
        });
    }

    /**
     * The device's number as the carrier's page shows it: 138****0001.
     */
    public static String maskedNumber() {
        String number = number();
        return number.length() < 11 ? number : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static String number() {
        try {
            String number = telephony().getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
