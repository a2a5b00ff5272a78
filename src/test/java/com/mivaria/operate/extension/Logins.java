/*
 * Test helpers that log in through LoginModel against the test server and wait for the
 * asynchronous callback by polling an AtomicReference with TestHost.await. login stores the
 * platform login entity and the authorised sub-account in the UserProvider and sets the login flag
 * on OperateProvider; logout clears those same three pieces of state, so tests call login during a
 * test and logout in tearDown.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertTrue;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Signs the demo user in against the server and puts it in the account store, as a finished
 * login leaves it.
 */
class Logins {

    static final String ACCOUNT = "demo";
    static final String PASSWORD = "demo123";

    /** A fresh platform login token for the demo user. */
    static String loginToken() throws Exception {
        // The callback result is handed over through an AtomicReference, which the await condition
        // polls until it is set.
        AtomicReference<AlResult<LoginEntity>> login = new AtomicReference<>();
        new LoginModel().loginByPassword(ACCOUNT, PASSWORD, "", login::set);
        TestHost.await(() -> login.get() != null);
        // Fails with the server's message when the password login is refused.
        assertTrue(login.get().message(), login.get().success());
        // Nothing is stored, so the caller receives a new token that differs from the one already
        // in the account store.
        return login.get().data().getToken();
    }

    /** Logs in with the sub-account accountId and returns it. */
    static UserInfoEntity login(String accountId) throws Exception {
        AtomicReference<AlResult<LoginEntity>> login = new AtomicReference<>();
        new LoginModel().loginByPassword(ACCOUNT, PASSWORD, "", login::set);
        TestHost.await(() -> login.get() != null);
        UserProvider users = OperateProvider.getInstance().getUserProvider();
        // The login entity is stored first, and the sub-account returned by authorize is stored
        // after it.
        users.setLoginEntity(login.get().data());
        UserInfoEntity user = authorize(login.get().data().getToken(), accountId);
        users.setUserInfo(user);
        OperateProvider.getInstance().setLogin(true);
        // Clears the floating button controller's dialog flag, as a finished login leaves it.
        OperateProvider.getInstance().getFabController().setDialogShowing(false);
        return user;
    }

    /**
     * Exchanges a platform login token for the sub-account accountId and fails the test if the
     * server refuses.
     */
    static UserInfoEntity authorize(String token, String accountId) throws Exception {
        AtomicReference<AlResult<UserInfoEntity>> user = new AtomicReference<>();
        new LoginModel().authorize(token, accountId, user::set);
        TestHost.await(() -> user.get() != null);
        assertTrue(user.get().message(), user.get().success());
        return user.get().data();
    }

    /**
     * Clears the login flag and both stored entities, so the next test starts as a guest.
     */
    static void logout() {
        OperateProvider.getInstance().setLogin(false);
        OperateProvider.getInstance().getUserProvider().setUserInfo(null);
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }
}
