/*
 * Reads the account selector's tips. A reply succeeds when JSONLint finds code equal to
 * CODE_SUCCESS and a non-empty result, and parse keeps its content.
 */
package com.mivaria.operate.account.accountselector;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The tips the account selector shows about sub-accounts.
 */
public class AccountTipsModel implements ResponseModel {

    public String content;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // optString gives an empty string when content is missing.
        content = result.optString("content");
    }
}
