/*
 * Receives the user-info reply. isSuccess gates it on the server code and a non-empty result, then
 * parse fills nickname and avatar for the getters.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The platform user behind a login: nickname and avatar.
 */
public class PlatformUserInfoEntity implements ResponseModel {

    public String nickname;
    public String avatar;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // Both checks must hold, so a matching code with an empty result still counts as failure.
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // optString turns a missing key into an empty string, not null.
        nickname = result.optString("nickname");
        avatar = result.optString("avatar");
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }
}
