package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.SdkSerialize;

/**
 * The game's login: holds the listener the game gave and tells it each login's result (0 logged
 * in with a sub-account, 1 cancelled, 3 failed).
 */
public class Login {

    private static final Login INSTANCE = new Login();

    private AlListener<Void> listener;

    public static Login getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity, AlListener<Void> listener) {
        this.listener = listener;
        start(activity);
    }

    /**
     * Logs in again with the stored token when there is one, else opens the login dialog; a stored
     * token the server no longer takes opens the login dialog too.
     */
    public void start(final Activity activity) {
        final LoginPresenter presenter = LoginPresenter.getInstance();
        LoginEntity stored = SdkSerialize.deserialize(LoginEntity.class);
        if (stored == null || TextUtils.isEmpty(stored.getToken())) {
            presenter.startQuickLogin(activity);
            return;
        }
        presenter.setListener(result -> {
            if (result.success()) {
                onResult(result);
            } else {
                presenter.startQuickLogin(activity);
            }
        });
        presenter.autoLogin(stored.getToken());
    }

    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            OperateProvider.getInstance().setLogin(true);
        }
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
