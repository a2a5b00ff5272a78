/*
 * Runs quick one-key login in two stages. preloadIfSupported starts the LoginNonPassword init
 * early through QuickLoginInitPreload when the protocol check passed and the feature is enabled
 * and supported. loginAfterPreload waits for that init before checkSupportThenLogin reports
 * support to the caller and starts hackLogin observing. quickLogin then installs hackLogin, shows
 * a loading dialog and calls LoginNonPassword.login; on success submitOnekeyLogin hands the token
 * to LoginPresenter.loginQuick, whose listener forwards the result to Login. The hackLogin
 * instance is shared by these steps and is uninstalled after the login callback or by release.
 */
package com.mivaria.operate.account.onekey;

import android.app.Activity;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.main.HackQuickLogin;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.data.DataListener;

public class QuickLogin {

    /**
     * Installed for each quickLogin call and uninstalled when its callback fires; observing starts
     * only after a supported check.
     */
    public final HackQuickLogin hackLogin = new HackQuickLogin();

    /**
     * Each early return skips the preload; a throwaway instance is built only to run the config
     * and emulator checks.
     */
    public static void preloadIfSupported() {
        if (!ProtocolTrace.isPassed()) {
            return;
        }

        if (OperateProvider.getInstance().isQuickLoginDisabled()) {
            return;
        }

        if (!new QuickLogin().isQuickLoginSupported()) {
            return;
        }

        QuickLoginInitPreload.preloadInit();
    }

    public boolean isQuickLoginSupported() {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        // Only an explicit false switch disables quick login; a missing config or login section
        // counts as enabled.
        if (null != config && null != config.login && !config.login.quickSwitch) { // 配置里关闭了快速登录
            return false;
        }
        if (Device.isEmulator()) { // 模拟器
            AlLog.v("[QuickLogin] ignore quick login on emulator...");
            return false;
        }
        return true;
    }

    public void loginAfterPreload(Activity activity, AlListener<Void> listener, DataListener<String> mobileListener) {
        // The init callback's values are not inspected; checkSupport alone decides whether login
        // may proceed.
        QuickLoginInitPreload.fetchInitResult((code, message, result) -> checkSupportThenLogin(activity, listener, mobileListener));
    }

    public void release(Activity activity) {
        hackLogin.uninstall(activity);
    }

    public final void checkSupportThenLogin(Activity activity, AlListener<Void> listener, DataListener<String> mobileListener) {
        LoginNonPassword.checkSupport((code, message) -> {
            AlLog.v("QuickLogin canSupport: %s, %s", code, message);
            // The caller hears the outcome first, with success meaning code 0; observing starts
            // after that, and only on success.
            listener.onFinished(new AlResult<>(code, code == 0, message));
            if (code == 0) {
                hackLogin.observe(activity, mobileListener);
            }
        });
    }

    // 快速登录
    public void quickLogin(Activity activity) {
        hackLogin.install(activity);

        ProgressDialog loadingDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading")); // 创建Loading对话框
        loadingDialog.show(); // 显示Loading对话框

        LoginNonPassword.login(activity, (code, message, loginResult) -> {
            AlLog.v("After quick login : %s, %s", code, message);
            if (code == 0) {
                submitOnekeyLogin(activity, loadingDialog, loginResult.getToken(), loginResult.getOnekeyType(), loginResult.isFallback()); // 提交一键登录
            } else {
                // Either of the two no-connection messages is replaced by a generic network toast;
                // any other message is shown as is.
                if (message.equals(Res.getString(Res.string("thee_network_error_no_connection"))) || message.equals(Res.getString(Res.string("thee_ope_account_one_key_net_work_error")))) { // 显示网络错误提示
                    ActivityExt.toast(Res.string("thee_network_error_normal"));
                } else {
                    ActivityExt.toast(message); // 显示错误消息
                }
                // On success the dialog is not closed here; it is passed on to loginQuick.
                loadingDialog.dismiss(); // 关闭Loading对话框
            }
            // Runs on success and failure alike, so hackLogin stays installed only while the login
            // call is pending.
            hackLogin.uninstall(activity);
        }, new LoginUiModel().setCustomUi(true));
    }

    // 提交一键登录
    public final void submitOnekeyLogin(Activity activity, ProgressDialog loadingDialog, String token, String onekeyType, boolean fallback) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        // The callback is set before loginQuick starts so its result has a receiver. "onekey" is
        // saved as the last login type only on success.
        presenter.setListener(authResult -> {
            if (authResult.success()) { // 认证成功
                presenter.saveLoginType("onekey");
                Login.getInstance().onResult(authResult); // 处理认证结果
            } else {
                // A failed authentication is sent as a token refresh failure event with the
                // result's code and message, then shown as a toast.
                reportTokenRefreshFailure(activity, authResult); // 报告token刷新失败
                ActivityExt.toast(authResult.message()); // 显示错误消息
            }
        });
        presenter.loginQuick(loadingDialog, onekeyType, token, fallback); // 发起认证
    }

    // 报告token刷新失败
    public final void reportTokenRefreshFailure(Activity activity, AlResult<Void> result) {
        new OpeExpReport().setEvent("login.auth.refresh_token").setActivity(activity).setCode(result.code()).setMessage(result.message()).send();
    }
}
