package com.mivaria.operate.impl.clicker;

import org.json.JSONObject;

/**
 * Clicker config from the game-tool conf.
 */
public class ClickerConfig {
    /**
     * How the point circles show during a run: 0 each hides once pressed, 1 all stay, 2 all hidden.
     */
    public int clickMode;
    /**
     * 1 moves each round's touches by up to ±2 dp.
     */
    public int jitterMode;

    public ClickerConfig(JSONObject o) {
        clickMode = o.optInt("click_mode", 1);
        jitterMode = o.optInt("jitter_mode", 0);
    }
}
