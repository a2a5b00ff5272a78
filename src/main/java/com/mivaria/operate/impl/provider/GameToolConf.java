/*
 * Reads the game-tool conf response. isSuccess accepts a body whose code matches
 * ApiProvider.CODE_SUCCESS and whose result is not empty. parse then builds each tool's config
 * from its own section of the result.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.impl.clicker.ClickerConfig;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The game tools' conf: one section per tool. A missing section leaves its config null.
 */
public class GameToolConf implements ResponseModel {

    public SpeedupConfig speedupConfig;
    public ClickerConfig clickerConfig;
    public FloaterConfig floaterConfig;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // parse sets all three fields on every call, so a section missing from a later conf resets
        // its config to null rather than keeping the old one.
        JSONObject speedup = result.optJSONObject("speedup");
        speedupConfig = speedup == null ? null : new SpeedupConfig(speedup);
        JSONObject clicker = result.optJSONObject("clicker");
        clickerConfig = clicker == null ? null : new ClickerConfig(clicker);
        JSONObject floater = result.optJSONObject("floater");
        floaterConfig = floater == null ? null : new FloaterConfig(floater);
    }
}
