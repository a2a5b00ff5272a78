package com.mivaria.operate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkSerialize;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: one replacement server for the run (URL constants are captured once per
 * class load), a game Activity pointed at it, and a wait that runs the main looper.
 */
public class TestHost {

    public static final String GAME_ID = "1001";

    private static OperateServer server;

    public static synchronized OperateServer server() throws Exception {
        if (server == null) {
            server = OperateServer.start();
        }
        return server;
    }

    /**
     * A game Activity with the SDK's settings pointed at the server.
     */
    public static Activity game() throws Exception {
        AlContext.init(RuntimeEnvironment.getApplication());
        PublicSetting.set(RuntimeEnvironment.getApplication(), "sdk_api_domain", server().url());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs TheeOperate.init on a new game Activity and waits for its result. The device has
     * already agreed to the protocol, so no agreement popup waits for a click.
     */
    public static AlResult<Void> init(Activity activity, int orientation) throws Exception {
        OperateProvider.getInstance().setProtocolPassed(true);
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        TheeOperate.init(activity, new TheeOptions(GAME_ID, orientation), result::set);
        await(() -> result.get() != null);
        settle();
        return result.get();
    }

    /**
     * TheeOperate.login as a returning player of the account "deflt" (uid 20002): its stored login
     * logs in again and takes its default sub-account a-20002-2. Waits for OK.
     */
    public static void login(Activity game) throws Exception {
        storeLogin(game, "deflt", "deflt123");
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        TheeOperate.login(game, result::set);
        await(() -> result.get() != null);
        assertTrue(result.get().message(), result.get().success());
        settle();
    }

    /**
     * Leaves the SDK logged out, its stored login forgotten, as the next test expects to find it.
     */
    public static void logout() {
        OperateProvider.getInstance().setLogin(false);
        OperateProvider.getInstance().getUserProvider().clear();
    }

    /**
     * Stores a login of the account as an earlier run left it, on a device of its own.
     */
    public static void storeLogin(Activity game, String account, String password) throws Exception {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "login-" + System.nanoTime());
        AtomicReference<AlResult<LoginEntity>> login = new AtomicReference<>();
        new LoginModel().loginByPassword(account, password, "", login::set);
        await(() -> login.get() != null);
        SdkSerialize.serialize(login.get().data());
    }

    /**
     * Taps the floating button the login put over the game; gives the user center it opens.
     */
    public static UserCenterDialog openUserCenter() {
        OperateProvider.getInstance().getFabController().fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (UserCenterDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until no request has been in flight for 100 ms, so nothing a test started ends in the
     * next one.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AlContext.executor();
        int[] idle = {0};
        await(() -> (idle[0] = executor.getActiveCount() == 0 ? idle[0] + 1 : 0) >= 20);
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
