package com.mivaria.operate.impl.clicker;

/**
 * One touch of a scheme. In a click scheme x and y are fractions of the content size and the point
 * is pressed count times, held hold ms and followed by pause ms; in a recorded scheme x and y are
 * pixels and time is when the action happened.
 */
public class TouchEvent {
    /**
     * Id of the circle view that shows the point.
     */
    public int id;
    public int action;
    public float x;
    public float y;
    public long time;
    public int count = 1;
    public int pause = 100;
    public int hold = 50;
    /**
     * Set when the point was moved in the editor.
     */
    public boolean changed;

    public TouchEvent(float x, float y, int action, int id) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.id = id;
    }
}
