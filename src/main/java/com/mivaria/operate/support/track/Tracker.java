package com.mivaria.operate.support.track;

/**
 * Starts a tracked event; see TrackEvent.
 */
public class Tracker {

    public static TrackEvent make(String name) {
        return new TrackEvent(name);
    }
}
