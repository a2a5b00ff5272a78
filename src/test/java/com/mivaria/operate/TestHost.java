package com.mivaria.operate;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.PublicSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
