/*
 * Builds and sends each account request of the login flow. post fills a POST request with the
 * common params and a udb address made from a module and an action, and each method chains its own
 * fields onto it. execute then either parses the reply into the named model class or, when no
 * class is passed, hands the listener the raw Response. The methods share no state, so one
 * instance can serve many calls in any order. fetchUserData and verifyToken only forward to
 * fetchExtraData and queryAccountList.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.account.accountselector.AccountTipsModel;
import com.mivaria.operate.account.accountselector.AccountsModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

/**
 * The sign-in server's calls, one method each. Every call posts the common params with its own
 * fields to a udb address ("login", "user" or "account" module) and answers on the main thread.
 */
public class LoginModel {

    public static final String MODULE_LOGIN = "login";
    public static final String MODULE_USER = "user";
    public static final String MODULE_ACCOUNT = "account";

    /**
     * Public and static so other classes can send their own actions with the same common params,
     * as the login dialog's preload does with "login-conf". Callers add fields with body and then
     * call execute.
     */
    public static Request post(String module, String action) {
        return Request.post().api(ApiProvider.buildUdbUrl(module, action)).body(OperateProvider.getInstance().getCommonParams());
    }

    public void loginByPassword(String account, String password, String passToken, AlListener<LoginEntity> listener) {
        // A null passToken is sent as an empty string, so the pass_token field is always in the
        // body.
        post(MODULE_LOGIN, "login-password").body("account", account).body("password", password)
                .body("pass_token", passToken == null ? "" : passToken).execute(LoginEntity.class, listener);
    }

    public void loginByApp(String account, String password, AlListener<LoginEntity> listener) {
        post(MODULE_LOGIN, "login-app").body("account", account).body("password", password).execute(LoginEntity.class, listener);
    }

    public void sendSmsCode(String phone, AlListener<SmsModel> listener) {
        post(MODULE_LOGIN, "sms-send").body("phone", phone).execute(SmsModel.class, listener);
    }

    public void loginByPhone(String phone, String code, AlListener<LoginEntity> listener) {
        post(MODULE_LOGIN, "login-phone").body("phone", phone).body("code", code).execute(LoginEntity.class, listener);
    }

    /**
     * One-key login: the carrier's token and the type of one-key login it came from.
     */
    public void loginQuick(String type, String token, AlListener<LoginEntity> listener) {
        post(MODULE_LOGIN, "login-onekey").body("type", type).body("token", token).execute(LoginEntity.class, listener);
    }

    public void loginWithSource(String token, String data, AlListener<LoginEntity> listener) {
        post(MODULE_LOGIN, "login-source").body("token", token).body("data", data).execute(LoginEntity.class, listener);
    }

    public void requestVerifyCode(String source, String type, boolean isDeviceVerify, AlListener<Response> listener) {
        // isDeviceVerify goes out as the number 1 or 0 under "device". These verify and register
        // calls pass no model class, so the listener gets the raw Response and must read the
        // outcome itself.
        post(MODULE_LOGIN, "verify-send").body("source", source).body("type", type).body("device", isDeviceVerify ? 1 : 0).execute(listener);
    }

    public void checkVerifyCode(String source, String verifyCode, String type, AlListener<Response> listener) {
        post(MODULE_LOGIN, "verify-check").body("source", source).body("code", verifyCode).body("type", type).execute(listener);
    }

    public void register(String source, String verifyCode, String password, String type, AlListener<Response> listener) {
        post(MODULE_LOGIN, "user-register").body("source", source).body("code", verifyCode).body("password", password)
                .body("type", type).execute(listener);
    }

    public void fetchPlatformUserInfo(String token, AlListener<PlatformUserInfoEntity> listener) {
        post(MODULE_USER, "user-info").body("token", token).execute(PlatformUserInfoEntity.class, listener);
    }

    /**
     * The reply's body as text; null when no reply came.
     */
    public void fetchExtraData(String token, AlListener<String> listener) {
        // Builds the listener's result from r and the body text. When r carries no data, as when
        // no reply came, null is passed on instead of calling string() on it.
        post(MODULE_USER, "user-extra").body("token", token)
                .execute((AlResult<Response> r) -> listener.onFinished(new AlResult<>(r, r.data() == null ? null : r.data().string())));
    }

    public void fetchUserData(String token, AlListener<String> listener) {
        // Same request and result as fetchExtraData, so both names reach "user-extra".
        fetchExtraData(token, listener);
    }

    public void queryAccountList(String token, AlListener<AccountsModel> listener) {
        post(MODULE_ACCOUNT, "account-list").body("token", token).execute(AccountsModel.class, listener);
    }

    /**
     * The server checks the token with the account list, which a valid token gets.
     */
    public void verifyToken(String token, AlListener<AccountsModel> listener) {
        queryAccountList(token, listener);
    }

    public void authorize(String token, String accountId, AlListener<UserInfoEntity> listener) {
        post(MODULE_ACCOUNT, "account-authorize").body("token", token).body("account_id", accountId).execute(UserInfoEntity.class, listener);
    }

    public void addAccount(String token, AlListener<UserInfoEntity> listener) {
        post(MODULE_ACCOUNT, "account-add").body("token", token).execute(UserInfoEntity.class, listener);
    }

    public void queryAccountTips(AlListener<AccountTipsModel> listener) {
        // The only call with no token or other field, so just the common params are sent.
        post(MODULE_ACCOUNT, "account-tips").execute(AccountTipsModel.class, listener);
    }
}
