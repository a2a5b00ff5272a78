/*
 * Runs LoginNonPassword's one-time initialization as preloaded data under a fixed URI, so quick
 * login can start it early and wait on its result later. preloadInit registers a
 * QuickLoginInitData with PreloadDataProvider. fetchInitResult retries that registration if needed
 * and reads the result back, and the static initialized flag keeps the registration to a single
 * time.
 */
package com.mivaria.operate.account.onekey;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.data.DataListener;
import com.mivaria.operate.support.data.PreloadData;
import com.mivaria.operate.support.data.PreloadDataProvider;

class QuickLoginInitPreload {

    public static final String PRELOAD_INIT_URI = "preload://quick_login/init";
    /**
     * Set just before registration; nothing here clears it.
     */
    public static boolean initialized;

    public QuickLoginInitPreload() {}

    public static void preloadInit() {
        // 只预加载一次; the init reads the config, so without one it waits for a later call.
        if (initialized || OperateProvider.getInstance().getConfig() == null) {
            return;
        } else {
            initialized = true;
        }

        PreloadDataProvider.preload(PRELOAD_INIT_URI, new QuickLoginInitData());
    }

    public static void fetchInitResult(DataListener<Boolean> listener) {
        // 可能还未初始化
        if (!initialized) {
            // If the config is still missing, this returns again without registering, and the get
            // below runs regardless.
            preloadInit();
        }

        PreloadDataProvider.get(PRELOAD_INIT_URI, Boolean.class, listener);
    }

    public static class QuickLoginInitData extends PreloadData {
        private QuickLoginInitData() {}

        @Override
        public void load(DataListener<Object> callback) {
            // The app key comes from the config's basic section; preloadInit registers this loader
            // only once a config exists.
            LoginNonPassword.init(
                    new Options().setDebug(false).setContext(AlContext.appContext()),
                    new Client().setAppId(OperateProvider.getInstance().getAppId()).setAppKey(OperateProvider.getInstance().getConfig().basic.appKey),
                    (code, message) -> {
                        AlLog.v("QuickLogin init: %s, %s", code, message);
                        // Any nonzero init code is passed on as 3 and success as 0, with the
                        // message; the result value is true either way.
                        callback.onFinished(code != 0 ? 3 : 0, message, true);
                    });
        }
    }

}
