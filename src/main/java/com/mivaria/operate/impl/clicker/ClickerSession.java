package com.mivaria.operate.impl.clicker;

import android.util.Pair;

import com.mivaria.operate.dll.DLLImplApk;

import java.util.ArrayList;
import java.util.List;

/**
 * What the clicker runs: the enabled scheme, its click points, its recorded touches and the
 * content size the click points are fractions of (the game's content size until a point circle
 * sees the content laid out).
 */
public class ClickerSession {
    private final Scheme scheme;
    private final List<TouchEvent> touchEvents = new ArrayList<>();
    private final List<TouchEvent> recordedEvents = new ArrayList<>();
    private int contentWidth;
    private int contentHeight;

    public ClickerSession(Scheme scheme) {
        this.scheme = scheme;
        Pair<Integer, Integer> contentSize = DLLImplApk.singleton().getProvider().getContentSize();
        setContentSize(contentSize.first, contentSize.second);
    }

    public Scheme scheme() {
        return scheme;
    }

    /**
     * The points a click scheme presses in turn.
     */
    public List<TouchEvent> touchEvents() {
        return touchEvents;
    }

    /**
     * The touches a recorded scheme replays.
     */
    public List<TouchEvent> recordedEvents() {
        return recordedEvents;
    }

    public int contentWidth() {
        return contentWidth;
    }

    public int contentHeight() {
        return contentHeight;
    }

    public void setContentSize(int contentWidth, int contentHeight) {
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }
}
