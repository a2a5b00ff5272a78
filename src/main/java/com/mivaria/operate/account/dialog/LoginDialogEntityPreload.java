package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.data.PreloadData;
import com.mivaria.operate.support.data.PreloadDataProvider;

/**
 * Loads the login dialog's content ahead of the login.
 */
public class LoginDialogEntityPreload {

    public static final String PRELOAD_URI = "preload://login/dialog";

    public void preload() {
        PreloadDataProvider.preload(PRELOAD_URI, new LoginDialogEntityData());
    }

    /**
     * Starts the load when it was not preloaded, or when an earlier load failed.
     */
    public void load(DataListener<LoginDialogEntity> dataListener) {
        preload();
        PreloadDataProvider.get(PRELOAD_URI, LoginDialogEntity.class, dataListener);
    }

    public static class LoginDialogEntityData extends PreloadData {

        @Override
        public void load(final DataListener<Object> dataListener) {
            LoginModel.post(LoginModel.MODULE_LOGIN, "login-conf").execute(LoginDialogEntity.class,
                    result -> dataListener.onFinished(result.code(), result.message(), result.data()));
        }
    }
}
