package com.mivaria.operate.account.accountselector;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;

/**
 * Switches to another sub-account while logged in; it can be closed to play on.
 */
public class AccountChangeDialog extends BaseAccountsSelectorDialog {

    public AccountChangeDialog(Activity activity, String token, PlatformUserInfoEntity userInfo, AccountsModel accounts, AlListener<Void> listener) {
        super(activity, Res.string("thee_ope_account_change_title"), true, token, userInfo, accounts, listener);
    }
}
