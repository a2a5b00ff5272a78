/*
 * Stand-in for the web engine's speed hook of the native hook library: records the rate it is
 * given.
 */
package com.mivaria.operate.dll;

public class WebEnginePreHook {

    /** The last rate given to the web engine. */
    public static volatile double speed = 1.0;

    public static void changewebspeed(double rate) {
        speed = rate;
    }
}
