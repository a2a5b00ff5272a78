package com.mivaria.operate.impl.floater;

import org.json.JSONObject;

/**
 * Floating-mode config from the game-tool conf: the engine the game runs on.
 */
public class FloaterConfig {

    public enum EngineType {
        NATIVE, WEB, UNREAL
    }

    private final EngineType engineType;

    /**
     * engine_type "web" or "unreal"; anything else is a native engine.
     */
    public FloaterConfig(JSONObject o) {
        String type = o.optString("engine_type");
        engineType = "web".equals(type) ? EngineType.WEB : "unreal".equals(type) ? EngineType.UNREAL : EngineType.NATIVE;
    }

    public EngineType getEngineType() {
        return engineType;
    }
}
