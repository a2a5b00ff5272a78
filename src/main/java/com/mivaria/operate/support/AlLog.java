/*
 * A thin wrapper over android.util.Log that tags every line with TAG and passes each message
 * through format.
 */
package com.mivaria.operate.support;

import android.util.Log;

/**
 * SDK log. Messages are String.format patterns; a bad pattern is printed as it is.
 */
public class AlLog {

    public static final String TAG = "TheeOperate";

    public static boolean debuggable() {
        // True only when the loggable level for TAG has been lowered to DEBUG or VERBOSE by a
        // system property.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable tr, String format, Object... args) {
        Log.e(TAG, format(format, args), tr);
    }

    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            // Without args the pattern is never parsed, so a literal '%' survives, and a null
            // pattern prints as "null".
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }
}
