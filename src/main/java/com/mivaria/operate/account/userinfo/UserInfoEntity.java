/*
 * Holds the sub-account a login picks. The server path fills it through isSuccess and parse, while
 * the two-argument constructor builds one directly from known values.
 */
package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The sub-account the game plays with: its id (account) and the token the server issued for it.
 */
public class UserInfoEntity implements ResponseModel {

    public String account;
    public String token;

    /**
     * Fields stay null until parse runs. The account store also hands out one of these as the
     * empty player.
     */
    public UserInfoEntity() {
    }

    public UserInfoEntity(String account, String token) {
        this.account = account;
        this.token = token;
    }

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // Needs the success code and a non-empty result, the same test the other login replies
        // use.
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // Missing keys become empty strings here, unlike the null fields of a fresh instance.
        account = result.optString("account");
        token = result.optString("token");
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
