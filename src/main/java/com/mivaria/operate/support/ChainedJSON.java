package com.mivaria.operate.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose puts chain and throw nothing; a put that fails is logged and skipped.
 */
public class ChainedJSON extends JSONObject {

    @Override
    public ChainedJSON put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            AlLog.e(e, "put %s failed", name);
        }
        return this;
    }
}
