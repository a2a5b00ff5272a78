/*
 * Stand-in for the Cocos JS engine's speed hook: records the rate it is given; the engine has
 * not sped itself up.
 */
package com.mivaria.operate.dll.CocosJs;

public class CocosSpeedUp {

    /** The last rate given to the Cocos engine. */
    public static volatile double speed = 1.0;

    public static boolean isCocosSpeedUp() {
        return false;
    }

    public static void changeSpeed(double rate) {
        speed = rate;
    }
}
