package com.mivaria.operate.impl.clicker;

/**
 * The clicker's scheme modes.
 */
public class EventClickerProvider {
    public static final int MODE_CLICK = 1;
    public static final int MODE_RECORD = 2;
}
