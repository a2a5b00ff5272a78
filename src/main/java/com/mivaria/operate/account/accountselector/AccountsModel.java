/*
 * This ArrayList is itself the sub-account list: parse appends one AccountEntity per entry of the
 * result's "list", and BaseAccountsSelectorDialog shows them in that order.
 */
package com.mivaria.operate.account.accountselector;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The sub-accounts of a platform user, in the server's order.
 */
public class AccountsModel extends ArrayList<AccountsModel.AccountEntity> implements ResponseModel {

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(ApiProvider.CODE_SUCCESS, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        // A missing or non-array "list" leaves the model empty; parse adds to any existing entries
        // without clearing them.
        JSONArray list = result.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            add(new AccountEntity(list.optJSONObject(i)));
        }
    }

    public static class AccountEntity {

        public final String accountId;
        public final String accountName;
        public final boolean isDefault;

        public AccountEntity(JSONObject json) {
            // A missing id or name reads as an empty string.
            accountId = json.optString("account_id");
            accountName = json.optString("account_name");
            // Only the value 1 marks the default; a missing field reads as 0, which gives false.
            isDefault = json.optInt("is_default") == 1;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountName() {
            return accountName;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }
}
