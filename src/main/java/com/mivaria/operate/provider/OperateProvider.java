package com.mivaria.operate.provider;

import android.app.Activity;
import android.os.Build;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.port.api.MessageCenter;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.Observer;

/**
 * The SDK's state, one instance: config, current activity, login state and the device's ids.
 */
public class OperateProvider {

    public static final String SDK_VERSION = "1.13.0";

    private static final OperateProvider INSTANCE = new OperateProvider();

    private final Device device = new Device();
    private volatile ConfigModel config;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private volatile boolean login;
    private volatile boolean defaultAccountLoginBlocked;

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    /**
     * A new map each call, so callers may add their own keys.
     */
    public ChainedMap<String, String> getCommonParams() {
        ChainedMap<String, String> params = new ChainedMap<>();
        params.chain("game_id", TheeOperate.getOptions() == null ? "" : TheeOperate.getOptions().getGameId())
                .chain("platform", Device.SOURCE)
                .chain("sdk_version", SDK_VERSION)
                .chain("os_version", String.valueOf(Build.VERSION.SDK_INT))
                .chain("model", Device.Model)
                .chain("device_id", device.getAndroidId())
                .chain("oaid", device.getOaId())
                .chain("vid", device.getVid())
                .chain("channel_id", device.getChannelId())
                .chain("ts", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    public ConfigModel getConfig() {
        return config;
    }

    public void setConfig(ConfigModel config) {
        this.config = config;
    }

    /**
     * The config's cloud phone section; its client tells a cloud phone or cloud game.
     */
    public ConfigModel.Cloud getCloud() {
        return config.cloud;
    }

    /**
     * The config's cloud switch is on and this is a cloud phone or a cloud game.
     */
    public boolean isCloudEnvironment() {
        return getCloud().switched && (getCloud().getClient().isCloudPhone() || getCloud().getClient().isCloudGame());
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    /**
     * While blocked, the config's default account login is read as off.
     */
    public boolean isDefaultAccountLoginBlocked() {
        return defaultAccountLoginBlocked;
    }

    /**
     * The protocol's passed flag is ProtocolTrace's one preference.
     */
    public void setProtocolPassed(boolean passed) {
        SdkPreference.set(ProtocolTrace.PASSED_KEY, passed);
    }

    public void onProtocolAgreed() {
        setProtocolPassed(true);
    }

    /**
     * The game-tool part sets its own factory; until then pages get a bridge without methods.
     */
    private volatile IOperateNative.Factory nativeFactory = webView -> () -> "operateNative";

    public IOperateNative.Factory getNativeFactory() {
        return nativeFactory;
    }

    public void setNativeFactory(IOperateNative.Factory nativeFactory) {
        this.nativeFactory = nativeFactory;
    }

    public MessageCenter getMessageCenter() {
        return MessageCenter.getInstance();
    }

    /**
     * The observer is told each login status change of the account store.
     */
    public void registerUserObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public void unregisterUserObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    private final UserProvider userProvider = new UserProvider();
    private final FabController fabController = new FabController();
    private final AntiPresenter antiPresenter = new AntiPresenter();

    /**
     * The account store: the login, the platform user and the sub-account played with.
     */
    public UserProvider getUserProvider() {
        return userProvider;
    }

    public FabController getFabController() {
        return fabController;
    }

    public AntiPresenter getAntiPresenter() {
        return antiPresenter;
    }

    /**
     * One-key login is switched off in the config.
     */
    public boolean isQuickLoginDisabled() {
        return config == null || !config.login.quickSwitch;
    }

    /**
     * The id the carrier one-key library knows the game by: the game id.
     */
    public String getAppId() {
        return TheeOperate.getOptions().getGameId();
    }

    public Device device() {
        return device;
    }
}
