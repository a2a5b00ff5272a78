/*
 * Bridges calls from the user-center web page into native actions. Android runs
 * @JavascriptInterface methods off the main thread, so most methods here move their view and
 * dialog work onto the UI thread with activity.runOnUiThread. invoke takes a JSON command made of
 * a name and optional args, dispatches it to coupon or token handling, and returns a JSON string.
 * Closing goes through UserCenterNewHandler.closeUserCenter, which broadcasts a close action. The
 * account flows (token refresh, switchAccount, switchAltAccount) end in doRoleSwitch. The
 * activity, web view and root view are fixed at construction and shared by every callback.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountselector.AccountChangeDialog;
import com.mivaria.operate.account.accountselector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterJsInterface {

    /**
     * Runs UI work, owns the dialogs shown here and sends the close broadcast.
     */
    private final Activity activity;
    /**
     * Queried for back history and for the current page URL.
     */
    private final AlWebView alWebView;
    /**
     * Searched for the placeholder parent view when hidePlaceholder is called.
     */
    private final View rootView;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, View root) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = root;
    }

    /**
     * Common end point for a successful token authorization and for both account switch flows; it
     * hands the chosen user to ApiAccount.switchRole.
     */
    private void doRoleSwitch(UserInfoEntity userInfo) {
        // switch role finished
        ApiAccount.switchRole(userInfo);
    }

    /**
     * go back
     */
    @JavascriptInterface
    public void goBack() {
        // Back navigation inside the page history wins; the user center closes only when there is
        // no history left.
        this.activity.runOnUiThread(() -> {
            AlLog.v("[FAB] ### can go back?: %s", alWebView.canGoBack());
            if (alWebView.canGoBack()) {
                alWebView.goBack();
            } else {
                UserCenterNewHandler.closeUserCenter(activity);
            }
        });
    }

    /**
     * hide placeholder
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        // Sets the view with id thee_ope_id_placeholder_parent under rootView to GONE, and does
        // nothing if no such view is found.
        this.activity.runOnUiThread(() -> UserCenterNewHandler.setPlaceholderParentVisibility(rootView, View.GONE));
    }

    /**
     * close user center
     */
    @JavascriptInterface
    public void hideWindow() {
        this.activity.runOnUiThread(() -> UserCenterNewHandler.closeUserCenter(activity));
    }

    /**
     * invoke native method
     */
    @JavascriptInterface
    public String invoke(final String json) {
        // Nothing is ever put into resultObj, so the caller always receives "{}", whichever
        // command ran and even if parsing failed.
        JSONObject resultObj = new JSONObject();
        try {
            // A null payload becomes an empty string, which JSONObject rejects with a
            // JSONException; the catch below logs it and the method still returns "{}".
            JSONObject jsonObj = new JSONObject(null == json ? "" : json);
            // optJSONObject yields null when args is missing, and that null goes unchanged to
            // CouponFloat. A missing name becomes "" and falls to the default branch.
            JSONObject jsonArgs = jsonObj.optJSONObject("args");
            String name = jsonObj.optString("name");
            AlLog.v("[userJs] invoke native method: %s", jsonObj);
            switch (name) {
                case "addCoupon":
                    CouponFloat.getInstance().addCoupon(activity, jsonArgs);
                    break;
                case "refreshToken":
                    if (null != jsonArgs) {
                        // A missing token key gives an empty string, which is still stored and
                        // sent below.
                        String token = jsonArgs.optString("token");
                        AlLog.v("[userJs] invoke refresh token success");
                        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
                        // The provider gets the new token first. Two independent async requests
                        // then use it: one caches the fetched user data, encoded, under
                        // USER_DATA_KEY; the other authorizes it against the current account.
                        userProvider.updateToken(token);
                        LoginModel model = new LoginModel();
                        model.fetchUserData(token, r -> {
                            StorageUtils.putString(StorageUtils.USER_DATA_KEY, XBoxUtils.encode(r.data()));
                        });
                        // The account comes from the provider's current user info. Success
                        // switches to the user it returns; failure marks the account invalid.
                        model.authorize(token, userProvider.getUserInfo().getAccount(), result -> {
                            if (result.success()) {
                                doRoleSwitch(result.data());
                            } else {
                                // account error
                                ApiAccount.onAccountInvalid();
                            }
                        });
                    }
                    break;
                case "openCoupPop":
                    CouponFloat.getInstance().openCoupPop(activity, jsonArgs);
                    break;
                default:
                    AlLog.v("[userJs] method not support");
                    break;
            }
        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs invoke method exception: %s", e.getMessage());
        }
        String result = resultObj.toString();
        AlLog.v("[userJs] end invoke method: %s", result);
        return result;
    }

    /**
     * logout account
     */
    @JavascriptInterface
    public void logoutClick() {
        // The dialog is built on the UI thread. Confirm dismisses it, logs out and reports
        // minetab_quit; cancel only dismisses it.
        this.activity.runOnUiThread(() -> {
            new ConfirmDialog(activity, new AbsDialog.Builder()
                .positiveButton(Res.string("thee_ope_uc_action_logout"), (dialog, which) -> {
                    dialog.dismiss();
                    ApiAccount.logout();
                    EventReport.reportEvent("minetab_quit");
                })
                .title(Res.string("thee_ope_uc_logout_warning_msg"))
                .negativeButton(Res.string("thee_action_cancel"), (dialog, which) -> {
                    dialog.dismiss();
                })).show();
        });
    }

    /**
     * open fullscreen image by <code>url</code>
     */
    @JavascriptInterface
    public void openFullscreenImg(final String url) {
        this.activity.runOnUiThread(() -> {
            // The dialog receives both the page's current URL and the image URL passed in from JS.
            FullscreenImgDialog dialog = new FullscreenImgDialog(this.activity, alWebView.getUrl(), url);
            dialog.show();
        });
    }

    /**
     * open feedback page
     */
    @JavascriptInterface
    public void openHtmlPage(String json) {
        // The payload is parsed on the calling thread. Malformed JSON logs and returns without
        // touching the UI.
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs openHtmlPage exception: %s", e.getMessage());
            return;
        }
        this.activity.runOnUiThread(() -> {
            // call at main thread
            OperateProvider.getInstance().getFabController().hide(); // 强制关闭浮标显示
            GtFeedbackFragment.startFeedback(this.activity,
                params.optString("title"),
                params.optString("url"),
                params.optString("orientation"));
        });
    }

    /**
     * switch account, pop up account selector dialog
     */
    @JavascriptInterface
    public void switchAccount() {
        //切换账号时，需要更新上报referrer
        EventId.EventAttribute.pendingLoginReferrer = Res.getString(Res.string("thee_ope_event_id_login_mine_tab"));
        // Both referrers are set before the token check, so they are in place whichever branch
        // follows.
        EventId.EventAttribute.pendingAccountReferrer = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
        // Any open account selector dialogs are dismissed before the async verification, and again
        // in its success callback.
        BaseAccountsSelectorDialog.dismissAll(OperateProvider.getInstance().getCurrentActivity());
        // The login entity and platform info are read now, and the callback uses these captured
        // objects.
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        PlatformUserInfoEntity platformUserInfoEntity = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();
        //验证token是否还有效，有效直接弹出账号列表，无效时提示
        new LoginModel().verifyToken(loginEntity.getToken(), result -> {
            // Success opens the account change dialog with the verification data; failure only
            // shows the returned message as a toast.
            if (result.success()) {
                BaseAccountsSelectorDialog.dismissAll(OperateProvider.getInstance().getCurrentActivity());
                //账号变更中重新刷新创建流程中的账号上报referrer
                EventId.EventAttribute.defaultAccountReferrer = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
                AccountChangeDialog changeDialog = new AccountChangeDialog(OperateProvider.getInstance().getCurrentActivity(),
                    loginEntity.getToken(), platformUserInfoEntity, result.data(), r -> {
                    // The provider's user info is read again when the change completes, so the
                    // switch uses whichever user is current by then.
                    doRoleSwitch(OperateProvider.getInstance().getUserProvider().getUserInfo());
                });
                changeDialog.setReportSource(Res.getString(Res.string("thee_ope_account_report_source_fab")));
                // The FabController showing flag is set before show() and cleared by the dismiss
                // listener. The listener is attached after show() but still fires on the later
                // dismiss.
                OperateProvider.getInstance().getFabController().setDialogShowing(true);
                changeDialog.show();
                changeDialog.setOnDismissListener(dialog -> {
                    OperateProvider.getInstance().getFabController().setDialogShowing(false);
                });
            } else {
                ActivityExt.toast(result.message());
            }
        });
    }

    /**
     * Switches to the account and token given in a JSON payload, but only after the current login
     * token verifies. A progress dialog covers the wait.
     */
    @JavascriptInterface
    public void switchAltAccount(String json) {
        // This referrer is set even when the payload then fails to parse.
        EventId.EventAttribute.pendingAccountReferrer = Res.getString(Res.string("thee_ope_event_id_login_account_manager_account"));
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs switchAltAccount exception: %s", e.getMessage());
            return;
        }
        this.activity.runOnUiThread(() -> {
            ProgressDialog progressDialog = ProgressDialog.show(this.activity, Res.string("thee_ope_loading"));
            LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
            //验证token是否还有效
            new LoginModel().verifyToken(loginEntity.getToken(), result -> {
                if (result.success()) {
                    // The target user is built from the payload; missing account or token keys
                    // become empty strings.
                    UserInfoEntity userInfoEntity = new UserInfoEntity(params.optString("account"), params.optString("token"));
                    doRoleSwitch(userInfoEntity);
                } else {
                    ActivityExt.toast(result.message());
                }
                // Dismissed after either outcome, so the progress dialog never outlives the
                // request callback.
                progressDialog.dismiss();
            });
        });
    }

    /**
     * update float window extra info
     */
    @JavascriptInterface
    public void updatePage(final String jsonExtra) {
        // The raw JSON string is forwarded unparsed to the FabController on the UI thread.
        this.activity.runOnUiThread(() -> {
            OperateProvider.getInstance().getFabController().updatePage(jsonExtra);
        });
    }

}
