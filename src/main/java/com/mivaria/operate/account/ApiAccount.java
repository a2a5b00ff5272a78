package com.mivaria.operate.account;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * Account changes after login. The game hears them through the listener it gave login: OK again
 * for a new sub-account, and the new login's result after a logout.
 */
public class ApiAccount {

    public static void onAccountChanged(UserInfoEntity userInfo) {
        switchRole(userInfo);
    }

    /**
     * Plays on with this sub-account, announced to the user observers as a login.
     */
    @SuppressWarnings("unchecked")
    public static void switchRole(UserInfoEntity userInfo) {
        OperateProvider.getInstance().getUserProvider().setUserInfo(userInfo);
        OperateProvider.getInstance().getUserProvider().onUserInfoLoaded();
        Login.getInstance().onResult(AlResult.OK);
    }

    public static void onAccountInvalid() {
        ActivityExt.toast(Res.string("thee_ope_user_invalid"));
        logout();
    }

    /**
     * Forgets the login, the stored token too, and opens the login dialog again.
     */
    public static void logout() {
        OperateProvider p = OperateProvider.getInstance();
        p.setLogin(false);
        p.getFabController().hide();
        p.getUserProvider().clear();
        Login.getInstance().start(p.getCurrentActivity());
    }
}
