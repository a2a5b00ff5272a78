package com.mivaria.operate.support.track;

/**
 * Starts a tracked event; see TrackEvent.
 */
public class Tracker {

    public static TrackEvent make(String name) {
        return new TrackEvent(name);
    }

    /** Same as make. */
    public static TrackEvent opt(String name) {
        return make(name);
    }

    /** Same as make. */
    public static TrackEvent take(String name) {
        return make(name);
    }
}
