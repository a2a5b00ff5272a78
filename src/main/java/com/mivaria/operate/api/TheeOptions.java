/*
 * Carries the game's id and screen orientation, fixed at construction, for the rest of the SDK to
 * read.
 */
package com.mivaria.operate.api;

/**
 * What the game tells the SDK about itself.
 */
public class TheeOptions {

    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    private final String gameId;
    private final int orientation;

    public TheeOptions(String gameId, int orientation) {
        this.gameId = gameId;
        this.orientation = orientation;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * 0 landscape, 1 portrait.
     */
    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        // Only 1 counts as portrait; for any other value, such as 2, this gives false.
        return orientation == ORIENTATION_PORTRAIT;
    }
}
