package com.mivaria.operate.api;

import org.json.JSONObject;

public interface IOperate {

    /**
     * Takes the results of the game tools: {methodName, args:[ok, code, msg]}.
     */
    interface Callback {
        void onResult(JSONObject result);
    }
}
