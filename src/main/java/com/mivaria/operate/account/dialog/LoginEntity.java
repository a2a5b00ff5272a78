package com.mivaria.operate.account.dialog;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A platform login: its token, the user's uid and whether the login registered a new user. Kept
 * on disk (SdkSerialize) for the next auto login.
 */
public class LoginEntity implements ResponseModel, Serializable {

    private static final long serialVersionUID = 1L;

    public String token;
    public String uid;
    public boolean register;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        uid = result.optString("uid");
        register = result.optInt("is_register") == 1;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public boolean isRegister() {
        return register;
    }
}
