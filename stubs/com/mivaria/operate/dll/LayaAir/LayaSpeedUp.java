/*
 * Stand-in for the LayaAir engine's speed hook: records the rate it is given.
 */
package com.mivaria.operate.dll.LayaAir;

public class LayaSpeedUp {

    /** The last rate given to the LayaAir engine. */
    public static volatile double speed = 1.0;

    public static void layaChangeSpeed(double rate) {
        speed = rate;
    }
}
