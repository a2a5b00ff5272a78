package com.mivaria.operate.impl.clicker.click;

/**
 * State of the click mode's floating control: stopped (pending clicks and the countdown end at
 * their next check) and editing (the point circles can be dragged).
 */
public class FloatingControlClick {
    private static boolean stopped = true;
    private static boolean editing;

    public static boolean isStopped() {
        return stopped;
    }

    public static void setStopped(boolean stopped) {
        FloatingControlClick.stopped = stopped;
    }

    public static boolean isEditing() {
        return editing;
    }

    public static void setEditing(boolean editing) {
        FloatingControlClick.editing = editing;
    }
}
