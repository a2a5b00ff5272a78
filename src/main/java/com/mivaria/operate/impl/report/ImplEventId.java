package com.mivaria.operate.impl.report;

/**
 * Event names of the game tools.
 */
public class ImplEventId {
    public static final String speedupUsage = "speedup_usage";
    public static final String speedupFloatAction = "speedup_float_action";
    public static final String clickerAction = "clicker_action";
    public static final String clickerRound = "clicker_round";

    /**
     * Values the tools set before calling the matching report; they stay until overwritten.
     */
    public static class EventAttribute {
        public static String floatAction = "";
        public static String source = "";
    }
}
