package com.mivaria.operate.support.network.toolbox;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained checks on a JSON body; on() is true when every check holds.
 */
public class JSONLint {

    private final List<Check> checks = new ArrayList<>();

    private interface Check {
        boolean test(JSONObject json);
    }

    /**
     * The value under key equals expected (compared as text, so 0 matches "0").
     */
    public JSONLint same(Object expected, String key) {
        checks.add(json -> json.has(key) && String.valueOf(expected).equals(json.optString(key)));
        return this;
    }

    /**
     * The value under key is there and is not empty.
     */
    public JSONLint notEmpty(String key) {
        checks.add(json -> {
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                return false;
            }
            return !String.valueOf(value).isEmpty() && !"{}".equals(String.valueOf(value)) && !"[]".equals(String.valueOf(value));
        });
        return this;
    }

    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Check check : checks) {
            if (!check.test(json)) {
                return false;
            }
        }
        return true;
    }
}
