/*
 * Runs the SDK's account login flows. It opens the login dialog, with one-key quick login when
 * supported, and sends password, SMS, app, quick, source and saved-token logins through
 * LoginModel. On success, every login method except autoLogin calls onLoginSuccess, then
 * loadUserInfo, then onAccountSwitched. After the anti-addiction check, onAccountSwitched may call
 * handleAccountSelection, which authorizes a default or first account or shows an account
 * selector. Results go to the shared listener field, which showLoginDialog replaces. The token,
 * userInfo and registered fields are written by the user-info step and read by later account
 * queries and authorizations, so those calls depend on that step having finished first.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountselector.AccountChangeDialog;
import com.mivaria.operate.account.accountselector.AccountSelectorDialog;
import com.mivaria.operate.account.accountselector.AccountTipsModel;
import com.mivaria.operate.account.accountselector.AccountsModel;
import com.mivaria.operate.account.accountselector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.anti.AgaStatus;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.anti.view.SyncDialog;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.protocol.ProtocolUpgradeModel;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.persist.SdkSerialize;
import com.mivaria.operate.support.track.Tracker;

/**
 * One shared presenter whose public fields are overwritten by asynchronous callbacks, so they hold
 * whatever the most recently finished login step wrote.
 */
public class LoginPresenter {
    /**
     * Created when the class loads; getInstance and every caller share this single object and its
     * mutable state.
     */
    public static final LoginPresenter INSTANCE = new LoginPresenter();

    public static LoginPresenter getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the data for the login dialog; preloadDialog starts it early, and loadLoginEntity
     * later receives the result through load.
     */
    public final LoginDialogEntityPreload preload = new LoginDialogEntityPreload();
    public final LoginModel model = new LoginModel();

    /**
     * True when the last completed login marked the user as newly registered. Account selection
     * then authorizes the first account directly instead of showing a selector. setListener resets
     * it to false.
     */
    public boolean registered;
    /**
     * Login token written by loadUserInfo and autoLogin once user info has loaded.
     * startAccountLogin, handleAccountSelection, showAccountBubble and the authorizeAccount
     * failure path send it as the account-list or authorize token.
     */
    public String token;
    public PlatformUserInfoEntity userInfo;
    /**
     * Receives the final result of the current flow; failures here mostly use code 3 with the
     * server message, and setListener replaces it for each login dialog.
     */
    public AlListener<Void> listener;

    public static final String KEY_LAST_LOGIN_ACCOUNT = "key_last_login_account";
    /**
     * Used as a suffix after the mobile number, so each number has its own pass token; mobile
     * "123" is stored under "123key_device_verify_pass_token".
     */
    public static final String KEY_DEVICE_VERIFY_PASS_TOKEN = "key_device_verify_pass_token";

    /**
     * Preference key for the last login type; only TYPE_PASSWORD and TYPE_PHONE are written by
     * this class, through saveLoginType.
     */
    public static final String KEY_LOGIN_TYPE = "login_type";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_ONEKEY = "onekey";
    public static final String TYPE_TEST = "test";
    public static final String TYPE_QUICK = "quick";

    /**
     * Server result codes checked below. CODE_SMS_REQUIRED is handled in sendSmsCode.
     * CODE_DEVICE_VERIFY, CODE_PASSWORD_ERROR and CODE_ERROR_TIPS are handled in
     * loginWithDeviceCheck.
     */
    public static final int CODE_SMS_REQUIRED = 100002;
    public static final int CODE_DEVICE_VERIFY = 100004;
    public static final int CODE_PASSWORD_ERROR = 100005;
    public static final int CODE_ERROR_TIPS = 100101;

    /**
     * Static accessor for the token field; returns null until a user-info load has stored a token.
     */
    public static String getToken(LoginPresenter presenter) {
        return presenter.token;
    }

    public void preloadDialog() {
        preload.preload();
    }

    public String getLoginType() {
        // Returns an empty string when no login type has been saved yet.
        return SdkPreference.get(KEY_LOGIN_TYPE, "");
    }

    public void setListener(AlListener<Void> listener) {
        // Clearing registered here stops a new flow from reusing the flag left by an earlier
        // login.
        this.registered = false;
        this.listener = listener;
    }

    public void saveLoginType(String loginType) {
        SdkPreference.set(KEY_LOGIN_TYPE, loginType);
    }

    public void saveDeviceVerifyToken(String mobile, String token) {
        // Stored per mobile through the suffix key, so pass tokens for different numbers do not
        // overwrite each other.
        SdkPreference.set(mobile + KEY_DEVICE_VERIFY_PASS_TOKEN, token);
    }

    public String getDeviceVerifyToken(String mobile) {
        return SdkPreference.get(mobile + KEY_DEVICE_VERIFY_PASS_TOKEN, "");
    }

    public void setToken(String token) {
        this.token = token;
    }

    public final void saveLastAccount(String lastAccount) {
        SdkPreference.set(KEY_LAST_LOGIN_ACCOUNT, lastAccount);
    }

    public String getLastAccount() {
        // Returns an empty string when no account has been saved.
        return SdkPreference.get(KEY_LAST_LOGIN_ACCOUNT, "");
    }

    public void queryAccountTips(AlListener<AccountTipsModel> listener) {
        model.queryAccountTips(listener);
    }

    /**
     * 使用已有的token自动登录
     */
    public void autoLogin(final String token) {
        // Records the login source before the request; the other login methods write different
        // values under this same key.
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_AUTO_LOGIN_SOURCE");
        model.fetchPlatformUserInfo(token, new AlListener<PlatformUserInfoEntity>() {
            @Override
            public void onFinished(final AlResult<PlatformUserInfoEntity> result) {
                // If the platform user info cannot be fetched, the flow stops with code 3 and the
                // protocol check never runs.
                if (!result.success()) {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    return;
                }
                // A protocol result with code 1 is handled like success even when success() is
                // false; any other failure is passed to the listener with its own code and
                // message.
                ProtocolUpgradeModel.checkUpgrade(protocolResult -> {
                    if (!protocolResult.success() && protocolResult.code() != 1) {
                        // Code 5 also shows a tips dialog before the listener gets the result.
                        if (protocolResult.code() == 5) {
                            ApiMain.showTips(OperateProvider.getInstance().getCurrentActivity(),
                                    Res.string("thee_ope_cloud_quick_trace_protocol"),
                                    Res.string("thee_ope_cloud_quick_from_protocol_aborted"),
                                    Res.string("thee_ope_cloud_quick_prompt_protocol"));
                        }
                        listener.onFinished(new AlResult<Void>(protocolResult.code(), protocolResult.success(), protocolResult.message()));
                        return;
                    }
                    // The login flag and login entity are set before onUserInfoLoaded is called.
                    // The entity is read back from serialized storage rather than taken from a
                    // response.
                    OperateProvider.getInstance().setLogin(true);
                    LoginEntity loginEntity = SdkSerialize.deserialize(LoginEntity.class);
                    OperateProvider.getInstance().getUserProvider().setLoginEntity(loginEntity);
                    PlatformUserInfoEntity data = result.data();
                    OperateProvider.getInstance().getUserProvider().setPlatformUserInfo(data);
                    LoginPresenter.this.registered = false;
                    // Same rule as loadUserInfo: the token field keeps this token, which the
                    // account list queries later send.
                    LoginPresenter.this.token = token;
                    LoginPresenter.this.userInfo = data;
                    OperateProvider.getInstance().getUserProvider().onUserInfoLoaded();
                    // No progress dialog here; onAccountSwitched and handleAccountSelection both
                    // check it for null before dismissing.
                    onAccountSwitched(null);
                });
            }
        });
    }

    public void startQuickLogin(final Activity activity) {
        // This progress dialog stays up until showLoginDialog dismisses it after the login dialog
        // shows, or until loadLoginEntity fails.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();

        final QuickLogin quickLogin = new QuickLogin();
        // Without quick-login support the dialog opens at once with the one-key flag off and an
        // empty mobile.
        if (quickLogin.isQuickLoginSupported()) {
            quickLogin.loginAfterPreload(activity, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    // When loginAfterPreload succeeds this listener does nothing; the dialog is then opened
                    // from the second callback below, with the one-key flag and a masked number
                    // when the mobile is empty.
                    if (result.success()) {
                        return;
                    }
                    loadLoginEntity(activity, quickLogin, progressDialog, false, "");
                }
            }, (code, msg, mobile) -> loadLoginEntity(activity, quickLogin, progressDialog, true, TextUtils.isEmpty(mobile) ? "***********" : mobile));
        } else {
            loadLoginEntity(activity, quickLogin, progressDialog, false, "");
        }
    }

    public final void loadLoginEntity(final Activity activity, final QuickLogin quickLogin, final ProgressDialog progressDialog, final boolean isOneKey, final String mobile) {
        // A non-zero code or a null entity ends the flow: the progress dialog closes and Login
        // receives code 3 with the load message.
        preload.load((code, msg, entity) -> {
            if (code != 0 || entity == null) {
                progressDialog.dismiss();
                Login.getInstance().onResult(new AlResult<Void>(3, false, msg));
                return;
            }
            // withQuickLogin attaches the one-key flag and the mobile number to the entity before
            // the dialog is built.
            showLoginDialog(activity, quickLogin, progressDialog, entity.withQuickLogin(isOneKey, mobile));
        });
    }

    public void showLoginDialog(final Activity activity, final QuickLogin quickLogin, ProgressDialog progressDialog, LoginDialogEntity entity) {
        // 关闭先前的登录弹窗
        BaseLoginDialog.dismissAll(activity);
        // 显示登录弹窗
        LoginDialog loginDialog = new LoginDialog(activity, entity, quickLogin);
        // Replacing the shared listener here also resets registered, so every login method started
        // from this dialog reports through this callback. Success is forwarded to Login; a failure
        // is shown as a toast.
        setListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    Login.getInstance().onResult(result);
                } else {
                    //登录失败，没网时显示通用网络异常
                    if (result.message().equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                        ActivityExt.toast(Res.string("thee_network_error_normal"));
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Quick-login resources are released on every dismissal, whether the dialog closed
                // after a login or after a cancel.
                quickLogin.release(activity);
            }
        });

        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 用户取消登录
                Login.getInstance().onResult(new AlResult<Void>(1, false, Res.string("thee_ope_account_login_user_cancelled")));
            }
        });

        // The login dialog is shown before the progress dialog is removed, so the screen is never
        // left without either.
        loginDialog.show();
        progressDialog.dismiss();
    }

    public void startAccountLogin() {
        if (TheeOperate.isLogin()) {
            // Does nothing when already logged in, so account selection is not repeated.
            return;
        }
        // Sends the token field, so a user-info load must already have stored the login token.
        queryAccountList(token, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (!result.success()) {
                    // On a failed list query the stored user data is cleared before failure is
                    // reported with code 3.
                    OperateProvider.getInstance().getUserProvider().clear();
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    return;
                }
                final Activity activity = OperateProvider.getInstance().getCurrentActivity();
                // Closes any login, sync or selector dialog before deciding which account UI to
                // show.
                BaseLoginDialog.dismissAll(activity);
                SyncDialog.dismissAll(activity);
                BaseAccountsSelectorDialog.dismissAll(activity);
                int hasDefaultAccount = 0;
                String defaultAccountId = "";
                String defaultAccountName = "";
                // Only the first account marked default is used; hasDefaultAccount is just a 0/1
                // flag for whether one was found.
                for (AccountsModel.AccountEntity entity : result.data()) {
                    if (entity.isDefault()) {
                        hasDefaultAccount = 1;
                        defaultAccountId = entity.getAccountId();
                        defaultAccountName = entity.getAccountName();
                        break;
                    }
                }

                // The default account is used only when config enables defaultAccountLogin. The
                // bubble then authorizes that account automatically, and no selector is shown.
                if (hasDefaultAccount != 0 && OperateProvider.getInstance().getConfig().login.defaultAccountLogin) {
                    showAccountBubble(result, defaultAccountId, defaultAccountName);
                    return;
                }
                if (registered) {
                    // A newly registered user skips the selector and the first listed account is
                    // authorized; this relies on the list holding at least one account.
                    fetchUserInfo(token, result.data().get(0).getAccountId());
                    return;
                }
                BaseAccountsSelectorDialog.dismissAll(activity);
                EventId.EventAttribute.scene = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                // Otherwise the selector receives the token, user info, account list and shared
                // listener, and reports the chosen account through that listener.
                BaseAccountsSelectorDialog dialog = new AccountSelectorDialog(activity, token, userInfo, result.data(), listener);
                dialog.setReportSource(Res.getString(Res.string("thee_ope_account_report_source_login")));
                dialog.show();
            }
        });
    }

    /**
     * Makes the same decision as startAccountLogin, with three differences: it has no
     * already-logged-in guard, it does not clear user data when the query fails, and it always
     * closes the given progress dialog at the end.
     */
    public void handleAccountSelection(final ProgressDialog progressDialog) {
        queryAccountList(token, new AlListener<AccountsModel>() {
            @Override
            public void onFinished(AlResult<AccountsModel> result) {
                if (result.success()) {
                    final Activity activity = OperateProvider.getInstance().getCurrentActivity();
                    BaseLoginDialog.dismissAll(activity);
                    SyncDialog.dismissAll(activity);
                    BaseAccountsSelectorDialog.dismissAll(activity);
                    int hasDefaultAccount = 0;
                    String defaultAccountId = "";
                    String defaultAccountName = "";
                    for (AccountsModel.AccountEntity entity : result.data()) {
                        if (entity.isDefault()) {
                            hasDefaultAccount = 1;
                            defaultAccountId = entity.getAccountId();
                            defaultAccountName = entity.getAccountName();
                            break;
                        }
                    }
                    // Example: if the config flag is off, a list with a default account still
                    // falls through to the registered check or the selector.
                    if (hasDefaultAccount != 0 && OperateProvider.getInstance().getConfig().login.defaultAccountLogin) {
                        showAccountBubble(result, defaultAccountId, defaultAccountName);
                    } else {
                        if (registered) {
                            fetchUserInfo(token, result.data().get(0).getAccountId());
                        } else {
                            BaseAccountsSelectorDialog.dismissAll(activity);
                            EventId.EventAttribute.scene = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                            BaseAccountsSelectorDialog dialog = new AccountSelectorDialog(activity, token, userInfo, result.data(), listener);
                            dialog.setReportSource(Res.getString(Res.string("thee_ope_account_report_source_login")));
                            dialog.show();
                        }
                    }
                } else {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                }
                // Runs after every branch, including the failure branch; a null dialog, as passed
                // by autoLogin, is skipped.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Authorizes the account with the given token and stores the returned user info before
     * reporting success; on failure nothing is stored and code 3 is reported.
     */
    public final void fetchUserInfo(final String token, final String accountId) {
        model.authorize(token, accountId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (!result.success()) {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    return;
                }
                // 保存userinfo
                OperateProvider.getInstance().getUserProvider().setUserInfo(result.data());
                listener.onFinished(AlResult.OK);
            }
        });
    }

    /**
     * The selector is closed only after a successful authorization. On failure it stays open with
     * a toast, and an empty server message is replaced by the disabled-account tip.
     */
    public void switchAccount(final Activity activity, String token, String accountId) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();
        model.authorize(token, accountId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    BaseAccountsSelectorDialog.dismissAll(activity);
                    OperateProvider.getInstance().getUserProvider().setUserInfo(result.data());
                    listener.onFinished(AlResult.OK);
                } else if (TextUtils.isEmpty(result.message())) {
                    ActivityExt.toast(Res.string("thee_ope_account_selector_item_disable_click_tips"));
                } else {
                    ActivityExt.toast(result.message());
                }
                // The progress dialog is dismissed whatever the outcome.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows the floating button, then runs the anti-addiction check and picks the next step from
     * its result.
     */
    public void onAccountSwitched(final ProgressDialog progressDialog) {
        final OperateProvider p = OperateProvider.getInstance();
        p.getFabController().show(FabController.ShowSource.ACCOUNT_SWITCH);
        final AntiPresenter antiPresenter = p.getAntiPresenter();
        antiPresenter.check(result -> {
            // An error result shows its message and closes the progress dialog; no account
            // selection follows.
            if (AgaStatus.isError(result)) {
                ActivityExt.toast(result.message());
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if (AgaStatus.isPassed(result) && !antiPresenter.isVerified()) {
                handleAccountSelection(progressDialog);
            } else if (AdultStatusProvider.isAdult()) {
                handleAccountSelection(progressDialog);
            } else {
                // In the remaining case the progress dialog is closed only when the presenter
                // reports the user as verified; otherwise it is left showing.
                if (antiPresenter.isVerified() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Authorizes the default account shown in the bubble; notification and imageView belong to
     * that bubble, and accountsModel is the list to fall back to.
     */
    public final void authorizeAccount(String token, final String accountId, final BannerNotification notification, final ImageView imageView, final AccountsModel accountsModel) {
        model.authorize(token, accountId, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(AlResult<UserInfoEntity> result) {
                if (result.success()) {
                    OperateProvider.getInstance().getUserProvider().setUserInfo(result.data());
                    listener.onFinished(AlResult.OK);
                    // On success the bubble's progress image switches to the selected icon, and
                    // the bubble stays visible for 3000 ms.
                    imageView.setImageResource(Res.drawable("thee_ope_account_agreement_ic_select"));
                    // new Handler() binds to the looper of the thread running this callback, so
                    // the dismissal runs on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (notification != null) {
                                notification.dismiss();
                            }
                        }
                    }, 3000);
                } else {
                    // On failure the bubble is removed at once instead of after the delay.
                    if (notification != null) {
                        notification.dismiss();
                    }

                    // 授权失败，弹出帐号列表
                    Activity activity = OperateProvider.getInstance().getCurrentActivity();
                    BaseAccountsSelectorDialog.dismissAll(activity);
                    EventId.EventAttribute.scene = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                    ActivityExt.toast(Res.string("thee_ope_account_selector_default_auth_failure"));
                    // Sends the token field rather than the token parameter; from
                    // showAccountBubble both hold the same value.
                    BaseAccountsSelectorDialog dialog = new AccountSelectorDialog(activity, LoginPresenter.this.token, userInfo, accountsModel, listener);
                    dialog.setReportSource(Res.getString(Res.string("thee_ope_account_report_source_login")));
                    dialog.show();
                }
            }
        });
    }

    /**
     * Adds an account under the given token and then refreshes the list, with a progress dialog
     * owned by the selector's activity.
     */
    public void addAccount(final BaseAccountsSelectorDialog dialog, final String token) {
        final ProgressDialog progressDialog = ProgressDialog.show(dialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        progressDialog.show();

        model.addAccount(token, new AlListener<UserInfoEntity>() {
            @Override
            public void onFinished(final AlResult<UserInfoEntity> result) {
                // The list is re-queried whether or not the add succeeded, with the same
                // token. Tracking and the onAccountAdded callback happen only when both calls
                // succeed.
                queryAccountList(token, new AlListener<AccountsModel>() {
                    @Override
                    public void onFinished(AlResult<AccountsModel> listResult) {
                        // Tracking reads the UID from the serialized LoginEntity, and the dialog
                        // gets the new account name with the refreshed list.
                        if (result.success() && listResult.success()) {
                            dialog.onAccountAdded(result.data().getAccount(), listResult.data());
                            LoginEntity loginEntity = SdkSerialize.deserialize(LoginEntity.class);
                            Tracker.make("create_account")
                                    .put("ACCOUNT", result.data().getAccount())
                                    .put("UID", loginEntity.getUid())
                                    .put("referrer", Res.getString(Res.string("thee_ope_event_id_login_account_select_dialog")))
                                    .commit();
                        }

                        // Toast choice: both calls succeeded gives the success text; add succeeded
                        // but list failed gives the list message; a failed add gives the add
                        // message, whatever the list result.
                        if (result.success() && listResult.success()) {
                            ActivityExt.toast(Res.string("thee_ope_account_add_success"));
                        } else if (result.success()) {
                            ActivityExt.toast(listResult.message());
                        } else {
                            ActivityExt.toast(result.message());
                        }

                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Thin delegate to the model, used directly and through the static queryAccounts wrapper.
     */
    public final void queryAccountList(String token, AlListener<AccountsModel> listener) {
        model.queryAccountList(token, listener);
    }

    public void requestVerifyCode(String source, String type, boolean isDeviceVerify, AlListener<Response> callback) {
        model.requestVerifyCode(source, type, isDeviceVerify, callback);
    }

    public void requestRegister(String source, String verifyCode, String password, String type, AlListener<Response> listener) {
        model.register(source, verifyCode, password, type, listener);
    }

    public void checkVerifyCode(String source, String verifyCode, String type, AlListener<Response> listener) {
        model.checkVerifyCode(source, verifyCode, type, listener);
    }

    /**
     * 帐号密码登录，包含设备校验流程
     *
     * @param loginDialog 触发的登录弹窗
     * @param entity    设备校验的实体
     * @param source    手机号/账号
     * @param password  密码
     * @param token     设备校验流程拿到的通过token
     * @param isPhoneEt 为 true 时不记录登录类型和帐号
     */
    public void loginWithDeviceCheck(final LoginDialog loginDialog, final CheckEntity entity, final String source, final String password, final String token, final boolean isPhoneEt) {
        // The source is recorded before the request, so it is set even if the login fails.
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_PASSWORD_LOGIN_SOURCE");
        final ProgressDialog progressDialog = ProgressDialog.show(loginDialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        model.loginByPassword(source, password, token, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(final AlResult<LoginEntity> result) {
                if (result.success()) {
                    // When isPhoneEt is true, neither the login type nor the account is saved, but
                    // the login still completes.
                    if (!isPhoneEt) {
                        // 记录这次登陆类型
                        saveLoginType(TYPE_PASSWORD);
                        // 记录手机号
                        saveLastAccount(source);
                    }
                    LoginEntity loginEntity = result.data();
                    onLoginSuccess(progressDialog, loginEntity.isRegister(), loginEntity);
                } else {
                    int code = result.code();
                    // Both codes show the server's message in ErrorTipsDialog; its boolean flag is
                    // true only for CODE_ERROR_TIPS.
                    if (code == CODE_ERROR_TIPS
                            || code == CODE_PASSWORD_ERROR) {
                        // 显示透传错误提示
                        ErrorTipsDialog dialog = new ErrorTipsDialog(loginDialog.getOwnerActivity(), result.message(), code == CODE_ERROR_TIPS, tipsResult -> {
                            // A positive choice in the tips dialog switches to SMS login with the
                            // same account; otherwise, for a password error, the forgot-password
                            // layout opens first, and then focus returns to the account field.
                            if (tipsResult.success()) {
                                loginDialog.showSmsLogin(source);
                            } else {
                                if (code == CODE_PASSWORD_ERROR) {
                                    // 显示忘记密码
                                    PasswordLayoutInflater.showForgetPassword(loginDialog);
                                }
                                loginDialog.focus(loginDialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone")));
                            }
                        });
                        dialog.show();
                        progressDialog.dismiss();
                    } else if (code == CODE_DEVICE_VERIFY) {
                        // 设备验证码校验
                        DeviceVerifyDialog dialog = new DeviceVerifyDialog(loginDialog.getOwnerActivity(), entity, source,
                                // 复用之前的登录请求接口
                                verifyResult -> loginWithDeviceCheck(loginDialog, entity, source, password, verifyResult.data(), isPhoneEt));
                        // Once the device is verified, the result data is the pass token and the
                        // same login is retried with it; if the server again answers
                        // CODE_DEVICE_VERIFY, another verify dialog opens.
                        dialog.show();
                        progressDialog.dismiss();
                    } else {
                        // 不能登录，通知登录失败
                        listener.onFinished(new AlResult<Void>(3, false, result.message()));
                        // Any other failure code ends the flow with code 3 and the server message.
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * isRegister comes from the caller rather than from the response, and the caller owns the
     * progress dialog.
     */
    public void loginQuick(final ProgressDialog progressDialog, String onekeyType, final String token, final boolean isRegister) {
        model.loginQuick(onekeyType, token, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                // The quick source is written only after the response arrives, whether it
                // succeeded or failed.
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_QUICK_LOGIN_SOURCE");
                if (result.success()) {
                    onLoginSuccess(progressDialog, isRegister, result.data());
                } else {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    progressDialog.dismiss();
                }
            }
        });
    }


    /**
     * 以指定来源登录
     *
     * @param token  当前登录用户的token
     * @param source 需要传入的来源
     */
    public void loginWithSource(String token, String data, final String source) {
        // The caller's source string is stored unchanged as the login source.
        SdkPreference.set("KEY_LOGIN_SOURCE", source);
        model.loginWithSource(token, data, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    final OperateProvider p = OperateProvider.getInstance();
                    // The login flag and registered are set here before onLoginSuccess;
                    // loadUserInfo later writes registered again with the same value.
                    p.setLogin(true);
                    LoginEntity loginEntity = result.data();
                    registered = loginEntity.isRegister();
                    onLoginSuccess(null, loginEntity.isRegister(), loginEntity);
                } else {
                    // Code 100103 also sets the stored auth-failed flag; unlike other login paths,
                    // the failure keeps the server's own code instead of 3.
                    if (result.code() == 100103) {
                        StorageUtils.setAuthFailed(true);
                    }
                    listener.onFinished(new AlResult<Void>(result.code(), false, result.message()));
                }
            }
        });
    }


    public void sendSmsCode(final LoginDialog dialog, final EditText etPhone, final TextView btnGetCode) {
        final ProgressDialog progressDialog = ProgressDialog.show(dialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        progressDialog.show();
        // The number is trimmed before sending, so " 123 " is sent as "123".
        final String phone = etPhone.getText().toString().trim();
        model.sendSmsCode(phone, new AlListener<SmsModel>() {
            @Override
            public void onFinished(AlResult<SmsModel> result) {
                if (result.success()) {
                    // A successful call is further split by code: CODE_SUCCESS starts the
                    // countdown with the seconds the server returned; CODE_SMS_REQUIRED shows the
                    // number and text the user must send; any other code is reported as failure.
                    if (result.code() == ApiProvider.CODE_SUCCESS) {
                        dialog.startCountdown(btnGetCode, etPhone, result.data().getCountdown(), result.message());
                    } else if (result.code() == CODE_SMS_REQUIRED) {
                        SmsModel smsModel = result.data();
                        dialog.showSmsTips(smsModel.getNumber(), smsModel.getContent(), result.message());
                    } else {
                        listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    }
                } else {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                }
                // The progress dialog is dismissed on every branch.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * 密码登录
     */
    public void loginByPassword(Activity activity, final String etPhoneContent, final String password, String passToken) {
        // Saves the login type and last account only after a successful response; a failure
        // reports code 3 and dismisses the progress dialog.
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_PASSWORD_LOGIN_SOURCE");
        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        model.loginByPassword(etPhoneContent, password, passToken, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                if (result.success()) {
                    // 记录这次登陆类型
                    saveLoginType(TYPE_PASSWORD);
                    // 记录手机号
                    saveLastAccount(etPhoneContent);
                    LoginEntity loginEntity = result.data();
                    onLoginSuccess(dialog, loginEntity.isRegister(), loginEntity);
                } else {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The caller supplies the progress dialog; this path saves no login type or last account, and
     * the source is written when the response arrives.
     */
    public void loginByApp(final ProgressDialog dialog, String etPhoneContent, final String password) {
        model.loginByApp(etPhoneContent, password, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_APP_LOGIN_SOURCE");
                if (result.success()) {
                    LoginEntity loginEntity = result.data();
                    onLoginSuccess(dialog, loginEntity.isRegister(), loginEntity);
                } else {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * 手机验证码登录
     */
    public void loginByPhone(Activity activity, final String etPhoneContent, final String smsCodeContent) {
        // On success TYPE_PHONE is saved before onLoginSuccess and the last account after it; both
        // writes happen in the same callback, before any user-info response.
        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        model.loginByPhone(etPhoneContent, smsCodeContent, new AlListener<LoginEntity>() {
            @Override
            public void onFinished(AlResult<LoginEntity> result) {
                SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_MOBILE_LOGIN_SOURCE");
                if (result.success()) {
                    saveLoginType(TYPE_PHONE);
                    LoginEntity loginEntity = result.data();
                    onLoginSuccess(dialog, loginEntity.isRegister(), loginEntity);
                    saveLastAccount(etPhoneContent);
                } else {
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The extra-data request runs alongside the user-info load, and nothing in the login path
     * waits for it. Its callback stores result.data() in encoded form under KEY_EXTRA without
     * checking success.
     */
    public final void onLoginSuccess(final ProgressDialog progressDialog, boolean isRegister, final LoginEntity loginEntity) {
        model.fetchExtraData(loginEntity.getToken(), new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                StorageUtils.putString(StorageUtils.KEY_EXTRA, XBoxUtils.encode(result.data()));
            }
        });

        // The login entity is stored before user info is requested.
        OperateProvider.getInstance().getUserProvider().setLoginEntity(loginEntity);
        final String token = loginEntity.getToken();
        // The token comes from the fresh login entity rather than the token field, which
        // loadUserInfo updates only after the fetch succeeds.
        loadUserInfo(progressDialog, isRegister, token);
    }

    public final void loadUserInfo(final ProgressDialog progressDialog, final boolean isRegister, final String token) {
        final OperateProvider p = OperateProvider.getInstance();
        model.fetchPlatformUserInfo(token, new AlListener<PlatformUserInfoEntity>() {
            @Override
            public void onFinished(AlResult<PlatformUserInfoEntity> result) {
                if (!result.success()) {
                    // On failure the presenter fields keep their previous values, code 3 is
                    // reported and the progress dialog is closed if it is showing.
                    listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }
                PlatformUserInfoEntity data = result.data();
                p.getUserProvider().setPlatformUserInfo(data);
                // onUserInfoLoaded is called before registered, token and userInfo are updated on
                // this presenter.
                p.getUserProvider().onUserInfoLoaded();
                LoginPresenter.this.registered = isRegister;
                // The token field holds the login token from here on;
                // queryAccountList and authorize later receive it as their token.
                LoginPresenter.this.token = token;
                LoginPresenter.this.userInfo = data;
                // Passes the caller's progress dialog on, so it stays up through the
                // anti-addiction check and account selection.
                onAccountSwitched(progressDialog);
            }
        });
    }

    public boolean isPhoneValid(CharSequence src) {
        // Checks only length: "12345678901" passes, "1234567890" fails, and null or empty fails
        // through TextUtils.isEmpty.
        return !TextUtils.isEmpty(src) && src.length() == 11;
    }

    // 显示泡泡
    public final void showAccountBubble(AlResult<AccountsModel> result, String accountId, final String accountName) {
        // Builds a top banner that shows the default account, starts authorizing it at once, and
        // lets the user switch accounts from the banner.
        final View accountBubble = AlContext.inflate(Res.layout("thee_ope_account_default_bubble"));
        final ImageView imageView = accountBubble.findViewById(Res.id("thee_ope_account_default_iv_pcb"));
        // Draws a progress ring of width 2 around the image until authorizeAccount changes it to
        // the selected icon.
        CircleProgressController.apply(imageView, Res.getColor(Res.color("thee_color_progress")), 2);
        NetworkImageView bubble = accountBubble.findViewById(Res.id("thee_ope_account_default_bubble"));
        // The avatar URL comes from the userInfo field, so a user-info load must already have
        // stored it; the default image is used while loading and on error.
        NetworkImageLoader.newInstance(3)
                .url(userInfo.getAvatar())
                .extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .errorImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .transformer(source -> {
                    Bitmap bitmap = source.getBitmap();
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
                    // The corner radius is set to the bitmap's full width, which rounds the
                    // avatar's corners fully.
                    drawable.setCornerRadius(bitmap.getWidth());
                    drawable.setAntiAlias(true);
                    drawable.setDither(true);
                    return drawable;
                })
                .into(bubble);
        ((TextView) accountBubble.findViewById(Res.id("thee_ope_account_default_tv_account"))).setText(accountName);
        final ImageView switchView = accountBubble.findViewById(Res.id("thee_ope_account_default_iv_switch"));
        // The banner sits at the top centre; it is dismissed by authorizeAccount or by a click on
        // the switch button.
        final BannerNotification notification = BannerNotification.create().setView(accountBubble).setWidth(Res.getDimen(Res.dimen("thee_ope_banner_default_account_width")))
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL).setAnimation(android.R.style.Animation_Toast).setDuration(0L).show();
        Tracker.make("account_streamer_exsopure").commit();
        switchView.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // If TheeOperate.isLogin returns false, a click only shows the invalid-user toast
                // and the banner stays.
                if (!TheeOperate.isLogin()) {
                    ActivityExt.toast(Res.string("thee_ope_user_invalid"));
                    return;
                }
                EventId.EventAttribute.module = Res.getString(Res.string("thee_ope_event_id_login_account_select"));
                EventId.EventAttribute.scene = Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                Tracker.make("account_streamer_click").put("element_name", Res.getString(Res.string("thee_ope_event_id_login_account_switch"))).commit();
                // The banner closes before the list query, so a failed query leaves only a toast
                // on screen.
                notification.dismiss();
                // Sends the token field; on success an account change dialog opens with the
                // returned list.
                queryAccounts(LoginPresenter.this, LoginPresenter.this.token, new AlListener<AccountsModel>() {
                    public void onFinished(AlResult<AccountsModel> result) {
                        if (result.success()) {
                            createAccountChangeDialog(LoginPresenter.this, result.data()).show();
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
            }
        });
        // The scene is set just before authorization starts; the click handler above overwrites it
        // when the user switches.
        EventId.EventAttribute.scene = Res.getString(Res.string("thee_ope_event_id_login_account_default_account"));
        // Authorization runs while the banner is visible, and its callback updates the bubble's
        // image and closes the banner.
        this.authorizeAccount(this.token, accountId, notification, imageView, result.data());
    }

    /**
     * Reads the token from the stored login entity and the user info from the user provider, not
     * from this presenter's fields. The dialog's callback reports the current user info to
     * ApiAccount whatever the result.
     */
    public final AccountChangeDialog createAccountChangeDialogInstance(AccountsModel accounts) {
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity platformUserInfoEntity = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
            AccountChangeDialog change = new AccountChangeDialog(OperateProvider.getInstance().getCurrentActivity(), loginEntity.getToken(), platformUserInfoEntity, accounts, new AlListener<Void>() {
                public void onFinished(AlResult<Void> result) {
                    ApiAccount.onAccountChanged(OperateProvider.getInstance().getUserProvider().getUserInfo());
                }
            });
            // The report source is marked as the banner, unlike the login source set on selector
            // dialogs elsewhere.
            change.setReportSource(Res.getString(Res.string("thee_ope_account_report_source_banner")));
            return change;
    }

    public static AccountChangeDialog createAccountChangeDialog(LoginPresenter presenter, AccountsModel model) {
        // Static wrapper used from the banner's click handler.
        return presenter.createAccountChangeDialogInstance(model);
    }

    public static void queryAccounts(LoginPresenter presenter, String token, AlListener<AccountsModel> listener) {
        // Static wrapper around queryAccountList; the token argument is passed through unchanged.
        presenter.queryAccountList(token, listener);
    }

}
