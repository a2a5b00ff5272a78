package com.mivaria.operate.anti;

/**
 * Whether the logged-in user is known to be an adult; unknown counts as not.
 */
public class AdultStatusProvider {

    public static boolean adult;

    public static boolean isAdult() {
        return adult;
    }
}
