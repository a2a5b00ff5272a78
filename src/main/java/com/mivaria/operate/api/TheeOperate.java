package com.mivaria.operate.api;

import android.app.Activity;

import com.mivaria.operate.protocol.ProtocolController;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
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
            OperateProvider.getInstance().setCurrentActivity(activity);
        }
    };

    public static TheeOptions getOptions() {
        return options;
    }

    public static boolean isLogin() {
        return OperateProvider.getInstance().isLogin();
    }

    /**
     * Fetches the config, then runs the protocol step; the listener gets OK once the game may go
     * on, else the failing step's result (3 for a failed config).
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
                    DistReporter.init(activity);
                    ProtocolController.fetchAgreement(activity, protocol -> {
                        if (protocol.success()) {
                            ProtocolController.preloadAgreement();
                        }
                        listener.onFinished(protocol);
                    });
                });
    }
}
