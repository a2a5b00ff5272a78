/*
 * Tests DistReporter, which passes SDK events on to the channel classes GDTAction, BDConvert and
 * TurboAgent; each of those keeps a static calls list that the assertions read. setUp resets
 * DistReporter's state, clears those lists and the device OAID, and sets a.deviceOaId to the OAID
 * the tests expect back. start() runs SDK init and then waits for DistReporter.sdkReady, because
 * the channels start after init answers. The tests cover the init-time server calls, holding login
 * until the channels are ready, one report per paid order, and fetching the OAID.
 */
package com.mivaria.operate.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.flat.k.a;
import com.kwai.monitor.log.TurboAgent;
import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.dist.BDReporter;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.PublicSetting;
import com.qq.gdt.action.GDTAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DistReporterTest {

    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = TestHost.game();
        // The reporter's state is static, so without this reset a previous test's init would
        // already count as ready or registered.
        DistReporter.resetStates();
        GDTAction.calls.clear();
        BDConvert.calls.clear();
        TurboAgent.calls.clear();
        // Emptied so the first test can see init fill the device OAID with the value set just
        // below.
        OperateProvider.getInstance().device().setOaId("");
        a.deviceOaId = "oaid-dist";
    }

    /** Inits the SDK, then the channels, and waits until they are ready. */
    private void start() throws Exception {
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        // TestHost.init returns before the channels have started, so the test waits on the flag
        // before checking their calls.
        TestHost.await(() -> DistReporter.sdkReady);
    }

    @Test
    public void initLogsTheVidThenStartsTheChannelsWithTheOaid() throws Exception {
        PublicSetting.set(RuntimeEnvironment.getApplication(), "sdk_vid", "vid-7");
        PublicSetting.set(RuntimeEnvironment.getApplication(), "sdk_channel_id", "ch-7");
        // Counted first so that get(vidLogs) and get(semConfigs) pick the calls made by this
        // start.
        int vidLogs = TestHost.server().calls("sem-recordVidLog").size();
        int semConfigs = TestHost.server().calls("sem-config").size();

        start();

        OperateServer.Call vidLog = TestHost.server().calls("sem-recordVidLog").get(vidLogs);
        assertEquals(TestHost.GAME_ID, vidLog.param("game_id"));
        assertEquals("vid-7", vidLog.param("vid"));
        assertEquals("ch-7", vidLog.param("channel_id"));
        assertEquals("ch-7", TestHost.server().calls("sem-config").get(semConfigs).param("channel_id"));
        assertEquals("oaid-dist", OperateProvider.getInstance().device().getOaId());
        assertTrue(GDTAction.calls.contains("init:tx-demo"));
        assertTrue(BDConvert.calls.contains("init"));
        // BDConvert's config reads the OAID through customOaidCallback, which must return the same
        // id.
        assertEquals("oaid-dist", BDConvert.INSTANCE.config.customOaidCallback.get());
        assertTrue(TurboAgent.calls.contains("init:ks-demo:Demo"));
    }

    @Test
    public void loginIsHeldUntilReadyAndRegistersOnFirstStartOnly() throws Exception {
        // Made before the channels are ready, so nothing may reach GDTAction yet.
        DistReporter.reportLogin();
        assertTrue(GDTAction.calls.isEmpty());

        start();
        DistReporter.reportLogin();

        // Two logins: the held one is sent once the SDK is ready, plus the second call. Register
        // shows up once on each channel because it is only sent on the first start.
        assertEquals(2, Collections.frequency(GDTAction.calls, "onLogin:mobile:true"));
        assertEquals(1, Collections.frequency(GDTAction.calls, "onRegister:mobile:true"));
        assertEquals(1, Collections.frequency(BDConvert.calls, "register:phone:true"));
        assertEquals(1, Collections.frequency(TurboAgent.calls, "onRegister"));
    }

    @Test
    public void aPaidOrderIsReportedOnceAndLoggedAfterTheByteDancePurchase() throws Exception {
        start();
        int logs = TestHost.server().calls("sem-addVidOrderLog").size();
        OrderModel order = new OrderModel("order-dist-1", "pay-1", "gem", "77", 6.0);

        // The repeated call for the same order and the order with an empty pay id must not add any
        // 6.0 purchase, which the frequency counts of 1 check.
        DistReporter.reportRecharge(order, 0);
        DistReporter.reportRecharge(order, 0);
        DistReporter.reportRecharge(new OrderModel("order-dist-2", "", "gem", "77", 6.0), 0);
        DistReporter.reportRecharge(new OrderModel("order-dist-3", "pay-3", "gem", "77", 0.5), 0);

        assertTrue(order.isReported());
        assertEquals(1, Collections.frequency(TurboAgent.calls, "onPay:6.0"));
        // GDTAction receives the amount in cents, 6.0 × 100 = 600, while BDConvert gets the
        // whole-yuan value 6.
        assertEquals(1, Collections.frequency(GDTAction.calls, "onPurchase:游戏道具:gem:alipay:CNY:600:true"));
        assertEquals(1, Collections.frequency(BDConvert.calls, "purchase:gem:alipay:¥:true:6"));
        OperateServer server = TestHost.server();
        // The order log is sent asynchronously, so wait until at least one more has been recorded.
        TestHost.await(() -> server.calls("sem-addVidOrderLog").size() > logs);
        OperateServer.Call log = TestHost.server().calls("sem-addVidOrderLog").get(logs);
        assertEquals("order-dist-1", log.param("order_id"));
        // The first new log belongs to order-dist-1 and has type "1".
        assertEquals("1", log.param("type"));
        assertEquals(TestHost.GAME_ID, log.param("game_id"));
    }

    @Test
    public void fetchOaIdAnswersTheIdOrCode3() throws Exception {
        AtomicReference<AlResult<String>> result = new AtomicReference<>();
        BDReporter.fetchOaId(game, result::set);
        TestHost.await(() -> result.get() != null);
        assertEquals("oaid-dist", result.get().data());

        // With no OAID available, fetchOaId answers failure with code 3 instead of an id.
        a.deviceOaId = null;
        result.set(null);
        BDReporter.fetchOaId(game, result::set);
        TestHost.await(() -> result.get() != null);
        assertFalse(result.get().success());
        assertEquals(3, result.get().code());
    }
}
