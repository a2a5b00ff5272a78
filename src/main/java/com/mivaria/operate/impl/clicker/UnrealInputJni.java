/*
 * Forwards input commands to native code through DLLJni.startHook, encoding each command as a
 * negative int and the coordinates as one long.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.dll.DLLJni;

class UnrealInputJni {
    static final int CMD_CLEAR = -2;
    static final int CMD_START = -1;
    static final int CMD_INJECT_BASE = -100;

    public UnrealInputJni() {
    }

    public static void clearUnrealMotion() {
        DLLJni.startHook("", CMD_CLEAR, 0L);
    }

    public static void injectUnrealMotion(int action, float x, float y) {
        // Example: ACTION_DOWN (0) is sent as -100 and ACTION_UP (1) as -101.
        DLLJni.startHook("", CMD_INJECT_BASE - action, packXy(x, y));
    }

    // 高 32 位为 x 的位模式，低 32 位为 y 的位模式
    private static long packXy(float x, float y) {
        long xb = (long) Float.floatToRawIntBits(x) << 32;
        // The mask stops a negative y bit pattern from sign-extending over x's high half.
        long yb = Float.floatToRawIntBits(y) & 0xFFFFFFFFL;
        return xb | yb;
    }

    public static boolean startUnrealInputHook() {
        return DLLJni.startHook("", CMD_START, 0L);
    }

}
