package com.mivaria.operate.account.accountselector;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;

/**
 * Picks the sub-account to play with at login; the login waits for a pick, so it cannot be closed.
 */
public class AccountSelectorDialog extends BaseAccountsSelectorDialog {

    public AccountSelectorDialog(Activity activity, String token, PlatformUserInfoEntity userInfo, AccountsModel accounts, AlListener<Void> listener) {
        super(activity, Res.string("thee_ope_account_selector_title"), false, token, userInfo, accounts, listener);
    }
}
