package com.mivaria.operate.api;

import android.app.Activity;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.dlr.DLR;
import com.mivaria.operate.main.startup.PopupInfo;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.protocol.ProtocolController;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.dist.BDReporter;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.network.Request;

/**
 * The SDK's entry: the game calls init once, then login.
 */
public class TheeOperate {

    private static TheeOptions options;

    private static final ActivityLifecycle currentActivityTracker = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            // The SDK's own pages are not the game: what follows a page opens over the game.
            if (!(activity instanceof OperateActivity)) {
                OperateProvider.getInstance().setCurrentActivity(activity);
            }
        }
    };

    public static TheeOptions getOptions() {
        return options;
    }

    public static boolean isLogin() {
        return OperateProvider.getInstance().isLogin();
    }

    /**
     * Fetches the config, then runs the protocol step; once the game may go on, the preloads, the
     * startup ads, the dynamic resources and the channel reporters start and the listener gets OK,
     * else it gets the failing step's result (3 for a failed config).
     */
    public static void init(Activity activity, TheeOptions theeOptions, AlListener<Void> listener) {
        AlContext.init(activity);
        options = theeOptions;
        OperateProvider.getInstance().setCurrentActivity(activity);
        activity.getApplication().unregisterActivityLifecycleCallbacks(currentActivityTracker);
        activity.getApplication().registerActivityLifecycleCallbacks(currentActivityTracker);
        ApiProvider.init();
        Request.post().api(ApiProvider.buildStkUrl("config")).body(OperateProvider.getInstance().getCommonParams())
                .execute(ConfigModel.class, result -> {
                    if (!result.success()) {
                        listener.onFinished(new AlResult<>(3, false, result.message()));
                        return;
                    }
                    OperateProvider.getInstance().setConfig(result.data());
                    ProtocolController.fetchAgreement(activity, protocol -> {
                        if (protocol.success()) {
                            ProtocolController.preloadAgreement();
                            QuickLogin.preloadIfSupported();
                            LoginPresenter.getInstance().preloadDialog();
                            Startup.fetchStartupItems(false);
                            DLR.startInit();
                            fetchOaId(activity);
                            DistReporter.init(activity);
                        }
                        listener.onFinished(protocol);
                    });
                });
    }

    /**
     * Reads the OAID into the device's ids unless the config's OAID strategy is off; the channel
     * reporters wait for it once.
     */
    private static void fetchOaId(Activity activity) {
        if (OperateProvider.getInstance().getConfig().semConfig.sdkOaidStrategy == ConfigModel.SemConfig.STRATEGY_DISABLED) {
            return;
        }
        BDReporter.fetchOaId(activity, oaId -> {
            if (oaId.success()) {
                OperateProvider.getInstance().device().setOaId(oaId.data());
            }
        });
    }

    /**
     * Asks for the login protocol, then logs in with the stored token, else through the login
     * dialog; the listener gets OK once a sub-account is chosen (then the popups, the channels'
     * login report and the game tools follow), 1 when the user cancels, 3 when the login fails.
     */
    public static void login(Activity activity, AlListener<Void> listener) {
        ProtocolController.showProtocolDialog(activity, protocol -> {
            if (!protocol.success()) {
                listener.onFinished(protocol);
                return;
            }
            Login.getInstance().login(activity, result -> {
                if (result.success()) {
                    PopupInfo.requestPopup();
                    DistReporter.reportLogin();
                    GameTool.getInstance().start(activity);
                }
                listener.onFinished(result);
            });
        });
    }
}
