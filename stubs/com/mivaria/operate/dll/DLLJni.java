/*
 * Stand-in for the device's native hook library (its JNI entry points), which can't be had here:
 * it records what it is asked, so a run can see the hooks started and the rate that reached the
 * engine. Every hook starts; no library is a Cocos one.
 */
package com.mivaria.operate.dll;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DLLJni {

    /** Each call as "name args", oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** The last rate given to the engine. */
    public static volatile double speed = 1.0;

    public static void initLib() {
        calls.add("initLib");
    }

    public static boolean startHook(String soName, int hookType, long address) {
        calls.add("startHook " + soName + " " + hookType + " " + address);
        return true;
    }

    public static void changeSpeed(double rate) {
        speed = rate;
        calls.add("changeSpeed " + rate);
    }

    public static boolean getCocosLib(String path) {
        calls.add("getCocosLib " + path);
        return false;
    }
}
