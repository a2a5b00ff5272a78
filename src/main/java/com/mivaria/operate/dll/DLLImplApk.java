package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

/**
 * The game tools' package and what they take from the SDK and the game through its provider.
 * The tools ship inside the SDK here, so their resources and package are the SDK's own.
 */
public class DLLImplApk {

    private static final DLLImplApk INSTANCE = new DLLImplApk();

    private final Provider provider = new Provider();

    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    public Provider getProvider() {
        return provider;
    }

    public Resources getResources() {
        return AlContext.appContext().getResources();
    }

    public String getImplPkgName() {
        return AlContext.appContext().getPackageName();
    }

    public static class Provider {

        /**
         * The logged-in user's uid, "" before login.
         */
        public String getUid() {
            LoginEntity login = OperateProvider.getInstance().getUserProvider().getLoginEntity();
            return login == null ? "" : login.getUid();
        }

        /**
         * Whether the game draws into the notch area (config basic.support_full_screen "1").
         */
        public boolean compatNotch() {
            ConfigModel config = OperateProvider.getInstance().getConfig();
            return config != null && "1".equals(config.basic.supportFullScreen);
        }

        public Activity gameActivity() {
            return OperateProvider.getInstance().getCurrentActivity();
        }

        /**
         * The width and height of the game's content view.
         */
        public Pair<Integer, Integer> getContentSize() {
            View content = gameActivity().findViewById(android.R.id.content);
            return new Pair<>(content.getWidth(), content.getHeight());
        }

        /**
         * New params each call for a tool window over the game: wrap content, top left, not
         * taking key focus.
         */
        public WindowManager.LayoutParams getLayoutParams() {
            return new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }

        public void showUrl(String url) {
            gameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        /**
         * The stk API base, ending in "/".
         */
        public String apiStk() {
            return ApiProvider.stkBaseUrl;
        }
    }
}
