/*
 * Fetches a customer-service configuration from the conf endpoint, caches it together with the
 * user token it was fetched for, and opens a service page or a feedback page in an OperateActivity
 * from it. openCustomerPage reuses the cached model only while the current user token equals
 * modelToken and no account-selection flow is asked for. Otherwise requestModel posts the common
 * params and stores the model on success, and its callback then starts the page. The shared
 * INSTANCE holds model and modelToken, so every caller sees one cache.
 */
package com.mivaria.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class CustomerProvider {

    /**
     * Built once at class initialization, so a later change to ApiProvider.stkBaseUrl is not
     * picked up.
     */
    public static final String CONF_API = ApiProvider.stkBaseUrl + "conf";
    public static final CustomerProvider INSTANCE = new CustomerProvider();
    /**
     * Last successfully fetched config; null until the first success and replaced only on success.
     */
    public CustomerModel model;
    /**
     * Set only by openCustomerPage. A prefetch leaves it null, so the first open after a prefetch
     * still compares the token against null and requests again.
     */
    public String modelToken;

    /**
     * 调用客服前会自动判断登录状态
     */
    public void openCustomer(Activity activity) {
        openCustomerPage(activity, false);
    }

    // 预取客服配置
    public void prefetchModel() {
        // The result is ignored; the only effect is that model is filled on success.
        requestModel(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {

            }
        }, false);
    }

    public static CustomerProvider getInstance() {
        return INSTANCE;
    }

    public CustomerModel getModel() {
        return model;
    }

    public void openCustomerPage(final Activity activity, boolean clearAccountProcess) {
        // An empty string stands for no user. For example, when logged out "" is compared with a
        // null modelToken, which is false, so the config is fetched.
        String userToken = "";
        UserInfoEntity userInfoEntity = OperateProvider.getInstance().getUserProvider().getUserInfo();
        if (userInfoEntity != null) {
            userToken = userInfoEntity.getToken();
        }
        // clearAccountProcess true skips the cache, so the server always receives
        // select_account_tab in that case.
        if (model != null && userToken.equals(modelToken) && !clearAccountProcess) {
            startCustomerPage(activity);
        } else {
            String finalUserToken = userToken;
            // requestModel calls this only on success. On failure no page opens and modelToken
            // keeps its old value.
            requestModel(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    startCustomerPage(activity);
                    // The token was captured before the request. If the user changed meanwhile,
                    // the stored token is the older one, so the next open fetches again.
                    modelToken = finalUserToken;
                }
            }, clearAccountProcess);
        }
    }

    /**
     * Needs a non-null model; both callers reach it only after a cache hit or a successful fetch.
     */
    public final void startCustomerPage(Activity activity) {
        String title = "";
        if (model.useService) {
            if (TextUtils.isEmpty(model.title)) {
                title = Res.getString(Res.string("thee_ope_customer_title_54"));
            } else {
                title = model.title;
            }
        }
        // Example: useService false leaves the title "", giving navigation 2 and FeedbackFragment;
        // useService true always gives a non-empty title, so model.navigation is used.
        int navigation = TextUtils.isEmpty(title) ? 2 : model.navigation;
        HtmlFragment.Creator()
                .clazz(model.useService ? CustomerServiceFragment54.class : FeedbackFragment.class)
                .title(title)
                .navigation(navigation)
                .url(model.url)
                .start(activity, OperateActivity.class);

    }

    public final void requestModel(final AlListener<Void> listener, boolean clearAccountProcess) {
        HashMap<String, String> params = OperateProvider.getInstance().getCommonParams();
        // func=customer selects this config from the shared conf endpoint.
        params.put("func", "customer");

        if (clearAccountProcess) {
            params.put("select_account_tab", "1");
        }
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity user = userProvider.getUserInfo();
        if (user != null) {
            params.put("token", user.getToken());
        }
        LoginEntity loginInfo = userProvider.getLoginEntity();
        // The MTOKEN header carries the login-entity token, or "" without one; the body token
        // comes from user info instead.
        String loginToken = loginInfo != null ? loginInfo.getToken() : "";
        Request.post()
                .api(CONF_API)
                .header("MTOKEN", loginToken)
                .body(params)
                .execute(CustomerModel.class, result -> {
                    // On failure the listener is not called. A no-connection message is replaced
                    // by the general network-error toast; any other server message is shown as is.
                    if (result.success()) {
                        model = result.data();
                        listener.onFinished(AlResult.OK);
                    } else {
                        String message = result.message();
                        if (message.equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                            ActivityExt.toast(Res.string("thee_network_error_normal"));
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

}
