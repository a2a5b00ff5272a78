package com.mivaria.operate.impl.floater;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's floating mode: while it is on, the game runs in a floating container, which takes the
 * clicker's touches.
 */
public class Floater {
    private View container;

    /**
     * Turns floating mode on with the container holding the game, or off with null.
     */
    public void setContainer(View container) {
        this.container = container;
    }

    public boolean isOn() {
        return container != null;
    }

    /**
     * The container's size, or (-1, -1) without one.
     */
    public Point getContainerSize() {
        return container == null ? new Point(-1, -1) : new Point(container.getWidth(), container.getHeight());
    }

    public void dispatchTouchEvent(MotionEvent event) {
        container.dispatchTouchEvent(event);
    }
}
