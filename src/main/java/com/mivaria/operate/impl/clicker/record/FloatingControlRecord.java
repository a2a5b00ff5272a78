package com.mivaria.operate.impl.clicker.record;

/**
 * State of the record mode's floating control: stopped ends a replay at its next check.
 */
public class FloatingControlRecord {
    private static boolean stopped = true;

    public static boolean isStopped() {
        return stopped;
    }

    public static void setStopped(boolean stopped) {
        FloatingControlRecord.stopped = stopped;
    }
}
