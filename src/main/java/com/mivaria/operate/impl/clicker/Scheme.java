package com.mivaria.operate.impl.clicker;

/**
 * A clicker scheme: how its touches run (mode, rounds, start) and how its points are drawn.
 */
public class Scheme {
    /**
     * EventClickerProvider.MODE_CLICK presses the session's points; MODE_RECORD replays its
     * recorded touches.
     */
    public int mode = EventClickerProvider.MODE_CLICK;
    /**
     * true: runs repeats rounds; false: runs until stopped.
     */
    public boolean loop;
    public int repeats = 1;
    /**
     * Pause between rounds, ms.
     */
    public int interval = 1000;
    /**
     * 1 at once, 2 daily at hour:minute:second, 3 after a countdown of hour:minute:second.
     */
    public int startType = 1;
    public int hour;
    public int minute;
    public int second;
    /**
     * Number sizes (sp) of the point circles; largeTextSize is for numbers of three digits.
     */
    public int textSize = 14;
    public int largeTextSize = 10;
    /**
     * Circle radii (dp). radius * 1.5 = outerRadius + 5 puts the drawn circle in the view's centre.
     */
    public int radius = 20;
    public int outerRadius = 25;
}
