package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

/**
 * The game tools, one instance: their conf from the server, the speed-up, the clicker, the
 * floating mode and the pages' bridge.
 */
public class GameTool {

    private static final GameTool INSTANCE = new GameTool();

    private final ConfManager confManager = new ConfManager();
    private final Speedup speedupManager = new Speedup();
    private final ClickerController clicker = new ClickerController();
    private final Floater floater = new Floater();
    private volatile OperateImplNative implNative;

    public static GameTool getInstance() {
        return INSTANCE;
    }

    public ConfManager getConfManager() {
        return confManager;
    }

    public Speedup getSpeedupManager() {
        return speedupManager;
    }

    public ClickerController clicker() {
        return clicker;
    }

    public Floater floater() {
        return floater;
    }

    /**
     * The bridge of the page last opened; null before any.
     */
    public OperateImplNative getImplNative() {
        return implNative;
    }

    /**
     * Gives pages the tools' bridge, loads the logged-in user's tool conf, then starts the
     * speed-up engine with it.
     */
    public void start(Activity activity) {
        confManager.conf = null;
        OperateProvider.getInstance().setNativeFactory(webView -> implNative = new OperateImplNative(webView));
        Request.post()
                .api(DLLImplApk.singleton().getProvider().apiStk() + "tool-conf")
                .body(ImplOpeProvider.getInstance().getParamsProvider().getCommonParams())
                .execute(GameToolConf.class, result -> {
                    if (!result.success()) {
                        AlLog.e("[GT] tool conf failed: %s", result.message());
                        return;
                    }
                    confManager.conf = result.data();
                    speedupManager.initEngine(activity);
                });
    }

    /**
     * Holds the conf last loaded; null before.
     */
    public static class ConfManager {

        private volatile GameToolConf conf;

        public GameToolConf getConf() {
            return conf;
        }
    }
}
