package com.mivaria.operate.provider;

import android.app.Activity;
import android.os.Build;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;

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

    public static OperateProvider get() { return INSTANCE; }

    public static OperateProvider instance() { return INSTANCE; }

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

    public ChainedMap<String, String> commonParams() { return getCommonParams(); }

    public ConfigModel getConfig() {
        return config;
    }

    public void setConfig(ConfigModel config) {
        this.config = config;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public Activity getActivity() { return getCurrentActivity(); }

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

    public void setDefaultAccountLoginBlocked(boolean blocked) {
        this.defaultAccountLoginBlocked = blocked;
    }

    /**
     * The protocol's passed flag, kept in the SDK's preferences; ProtocolTrace reads the same one.
     */
    public static final String PROTOCOL_PASSED_KEY = "KEY_PROTOCOL_BY_PASSED";

    public void setProtocolPassed(boolean passed) {
        SdkPreference.set(PROTOCOL_PASSED_KEY, passed);
    }

    public void onProtocolAgreed() {
        setProtocolPassed(true);
    }

    public Device device() {
        return device;
    }

    public Device channelInfo() { return device; }
}
