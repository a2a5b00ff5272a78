/*
 * Tests the speed-up tool through the user-center page's operateNative bridge, which is the path a
 * page script takes. A call is a JSON object with a name and args that carry onSuccess and
 * onFailure, and each result comes back as JavaScript evaluated in the page. DLLJni records the
 * native calls and the last speed it was given, and the tests read both back. The server keeps the
 * user's saved state under the key "speedup:" + game id + ":" + uid and records speedup_usage
 * report events. startTool resets the Speedup fields and that state, logs in, waits for the engine
 * to start and then opens the user center; each test logs out afterwards.
 */
package com.mivaria.operate.impl.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateImplNative;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.server.ReportActions;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedupTest {

    /**
     * The uid the test login yields; both the tool-conf request and the saved-state key use it.
     */
    private static final String UID = "20002";

    private Activity game;
    private Speedup speedup;
    private OperateServer server;
    /** The page of the user center the player opened; its operateNative bridge runs the tools. */
    private AlWebView page;
    private OperateImplNative bridge;

    /** A game with the SDK started, the player logged in (the tool started for it) and in the user center. */
    @Before
    public void startTool() throws Exception {
        game = TestHost.game();
        server = TestHost.server();
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        speedup = GameTool.getInstance().getSpeedupManager();
        // engineInited is cleared so the wait below sees this login's start; the recorded calls
        // and saved state are cleared so only this start is observed.
        speedup.engineInited = false;
        speedup.floatView = null;
        DLLJni.calls.clear();
        server.state.remove("speedup:" + TestHost.GAME_ID + ":" + UID);
        TestHost.login(game);
        TestHost.await(() -> speedup.engineInited);
        // Clears the activities queued so far, so a later getNextStartedActivity returns only one
        // the test caused.
        shadowOf(game).clearNextStartedActivities();
        page = TestHost.openUserCenter().webView;
        bridge = (OperateImplNative) shadowOf(page).getJavascriptInterface("operateNative");
    }

    @After
    public void tearDown() {
        TestHost.logout();
    }

    @Test
    public void startingTheToolHooksTheConfiguredLibraryForTheLoggedInUser() throws Exception {
        // The last tool-conf request is the one this setUp's login made.
        OperateServer.Call conf = last("tool-conf");
        assertEquals(UID, conf.param("uid"));
        assertEquals(TestHost.GAME_ID, conf.param("game_id"));
        // so_name libil2cpp.so with hook_type 4 goes to the Unity clock hook, type 7
        assertEquals(List.of("initLib", "startHook libil2cpp.so 7 0"), DLLJni.calls);

        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
        speedup.engineInited = false;
        assertFalse(speedup.initEngine(game));
    }

    @Test
    public void startSendsTheComputedRateSavesTheStateAndReportsUsageAfter30s() throws Exception {
        int events = usageEvents();
        start(2);

        // The page's ok function received true, code 0 and the message.
        assertResult("ok", true, "加速已开启");
        // multiple 2 and max rate 10 in the conf: (2 - 1) * (2 * 10 - 1) / (10 - 1) + 1
        assertEquals(28.0 / 9, DLLJni.speed, 1e-9);
        // The saved state is written asynchronously, so it is polled. The rate is saved as the
        // string "2.0", and open and is_speed_up are saved as "1".
        awaitSaved("open", "1");
        assertEquals("2.0", saved().getString("rate"));
        assertEquals("1", saved().getString("is_speed_up"));

        // Thirty seconds of looper time at one rate triggers one usage report, which is sent
        // asynchronously and so is polled for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestHost.await(() -> usageEvents() == events + 1);
        // the next login's tool conf has the saved state, and the new engine gets its rate
        speedup.engineInited = false;
        DLLJni.speed = 1.0;
        TestHost.login(game);
        TestHost.await(() -> speedup.engineInited);
        assertTrue(Speedup.getCurrentConfig().accelerating);
        assertEquals(2.0, Speedup.getCurrentConfig().rate, 0);
        assertEquals(28.0 / 9, DLLJni.speed, 1e-9);
    }

    @Test
    public void stopAndRateChangeGoToTheEngineAndARateKeptUnder30sIsNotReported() throws Exception {
        int events = usageEvents();
        start(2);
        awaitSaved("open", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        call("requestRateChange", rate(3, true));
        assertResult("ok", true, "倍率已修改");
        // Rate 3 through the same formula: (3 - 1) * 19 / 9 + 1 = 38/9 + 1 = 47/9, about 5.22.
        assertEquals(47.0 / 9, DLLJni.speed, 1e-9);
        awaitSaved("rate", "3.0");

        // The 3.0 rate is also kept for only 29 s before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        stop();
        assertResult("ok", true, "加速已关闭");
        assertEquals(1.0, DLLJni.speed, 0);
        awaitSaved("open", "0");
        // Stop leaves no timer message pending, so the 60 s idle below fires no report, and no
        // rate was kept for 30 s before it.
        assertFalse(speedup.timerHandler.hasMessages(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(events, usageEvents());
    }

    @Test
    public void ratesOutOfRangeAreRefusedAndTheOldRateKept() throws Exception {
        start(2);
        awaitSaved("open", "1");
        double engineRate = DLLJni.speed;

        // 11 is above the conf's maximum rate of 10, and 0.04 is refused too. Neither call changes
        // the kept rate, the isSpeedUp flag or the engine's speed.
        call("requestRateChange", rate(11, true));
        assertResult("fail", false, "修改倍率失败：invalid speedupRate: 11.0");
        start(0.04, false);
        assertResult("fail", false, "开启加速失败：invalid speedupRate: 0.04");

        assertEquals(2.0, Speedup.getCurrentConfig().rate, 0);
        assertTrue(Speedup.getCurrentConfig().isSpeedUp);
        assertEquals(engineRate, DLLJni.speed, 0);

        // The engine refuses: the rate is rolled back.
        speedup.engineInited = false;
        call("requestRateChange", rate(3, true));
        assertResult("fail", false, "修改倍率失败：加速引擎调速失败");
        assertEquals(2.0, Speedup.getCurrentConfig().rate, 0);
    }

    @Test
    public void stopBeforeTheEngineStartsFailsWithUnInit() throws Exception {
        // With the engine marked as not started, stop fails with the un_init reason.
        speedup.engineInited = false;
        stop();
        assertResult("fail", false, "关闭加速失败：un_init");
    }

    @Test
    public void floatControlGuidesTogglesOpensSettingsAndClosesByDrag() throws Exception {
        // Entering float-ball mode is saved on the server as minimal "1".
        call("showFloatView", new JSONObject());
        assertResult("ok", true, "已进入悬浮球模式");
        awaitSaved("minimal", "1");
        FloatControlView control = speedup.floatView;
        // first time: the guide's two steps, each closed by a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(control.floatView.isAttachedToWindow());
        // The guide's first tap shows the close-zone step and its second tap detaches the guide;
        // shouldShowGuide then reports false.
        View guide = control.guide.guideView;
        View closeStep = guide.findViewById(Res.id("thee_ope_speed_close_zone_ll"));
        guide.performClick();
        assertEquals(View.VISIBLE, closeStep.getVisibility());
        guide.performClick();
        assertFalse(control.guide.isAttached());
        assertFalse(control.guide.shouldShowGuide());

        // a tap starts at the kept rate, a second one pauses
        Speedup.getCurrentConfig().rate = 2;
        control.floatView.performClick();
        assertTrue(control.stateIcon.isSelected());
        // At rate 2 the formula gives (2 - 1) * 19 / 9 + 1 = 28/9, about 3.11.
        assertEquals(28.0 / 9, DLLJni.speed, 1e-9);
        control.floatView.performClick();
        assertFalse(control.stateIcon.isSelected());
        assertEquals(1.0, DLLJni.speed, 0);
        awaitSaved("open", "0");

        // a long press opens the conf's web_url, or tells there is none
        longPress(control.floatView);
        assertEquals("暂无加速设置页面", ShadowToast.getTextOfLatestToast());
        // With a speedUrl set, a long press starts an ACTION_VIEW intent for that exact URL
        // instead of showing the toast.
        Speedup.getCurrentConfig().speedUrl = server.url() + "/files/speed.html";
        longPress(control.floatView);
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Speedup.getCurrentConfig().speedUrl, opened.getDataString());

        // a drag shows the close zone; released elsewhere the ball snaps to the nearest side
        touch(control.floatView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(control.floatView, MotionEvent.ACTION_MOVE, 5, 105);
        assertEquals(View.VISIBLE, control.closeZoneView.getVisibility());
        touch(control.floatView, MotionEvent.ACTION_UP, 5, 105);
        assertEquals(View.GONE, control.closeZoneView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s of looper time the snap has run, and layoutParams.x is 0, the left edge.
        assertEquals(0, control.layoutParams.x);

        // dropped on the close zone (centred, so the ball goes to the centre) it leaves minimal mode
        int[] zone = new int[2];
        int[] ball = new int[2];
        control.closeZoneLayout.getLocationOnScreen(zone);
        control.floatView.getLocationOnScreen(ball);
        // dx is how far x is from centred: (contentWidth - ball width) / 2 - x. For example, with
        // contentWidth 1080, a ball 100 wide and x 0, dx is 490. The vertical move is the screen
        // distance from the ball's top to the zone's top.
        int dx = (control.contentWidth - control.floatView.getWidth()) / 2 - control.layoutParams.x;
        touch(control.floatView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(control.floatView, MotionEvent.ACTION_MOVE, 5 - dx, 5 + zone[1] - ball[1]);
        touch(control.floatView, MotionEvent.ACTION_UP, 5 - dx, 5 + zone[1] - ball[1]);
        // Leaving minimal mode drops the float view reference, detaches the control, and saves
        // minimal "0".
        assertNull(speedup.floatView);
        assertFalse(control.attached);
        awaitSaved("minimal", "0");

        // the page shows it again, then hides it
        call("showFloatView", new JSONObject());
        awaitSaved("minimal", "1");
        FloatControlView shown = speedup.floatView;
        call("hideFloatView", new JSONObject());
        assertResult("ok", true, "已退出悬浮球模式");
        assertNull(speedup.floatView);
        assertFalse(shown.attached);
        awaitSaved("minimal", "0");
    }

    @Test
    public void resetFromTheBridgesThreadRemovesTheControlAndStopsTheSpeedUp() throws Exception {
        start(2);
        awaitSaved("open", "1");
        call("showFloatView", new JSONObject());
        awaitSaved("minimal", "1");
        FloatControlView control = speedup.floatView;

        // the page's call comes on the bridge's own thread
        Thread worker = new Thread(() -> bridge.invoke("{\"name\": \"resetSpeedup\"}"));
        worker.start();
        worker.join();
        // Work the reset posts to the main thread only runs once the looper is idled after the
        // join.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(speedup.floatView);
        assertFalse(control.attached);
        assertEquals(1.0, DLLJni.speed, 0);
        assertFalse(Speedup.getCurrentConfig().accelerating);
    }

    /**
     * The event goes straight to the view, and the looper is idled so the work it posts runs
     * before the caller checks.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press held until the long click fires, then lifted. */
    private static void longPress(View view) {
        // performLongClick calls the long-click listener directly, without waiting for a
        // long-press timeout; the ACTION_UP then ends the gesture at 5,5.
        view.performLongClick();
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** The page calls the tool with args that name its functions ok and fail. */
    private void call(String name, JSONObject args) throws Exception {
        // For stop, the JSON sent has name "stopSpeedup" and args holding only onSuccess "ok" and
        // onFailure "fail". put adds these keys to the caller's args object.
        bridge.invoke(new JSONObject().put("name", name).put("args", args.put("onSuccess", "ok").put("onFailure", "fail")).toString());
    }

    private static JSONObject rate(double rate, boolean up) throws Exception {
        return new JSONObject().put("speedupRate", rate).put("isSpeedUp", up);
    }

    private void start(double rate) throws Exception {
        start(rate, true);
    }

    private void start(double rate, boolean up) throws Exception {
        call("startSpeedup", rate(rate, up));
    }

    private void stop() throws Exception {
        call("stopSpeedup", new JSONObject());
    }

    /** The page function the result went to, with (ok, code, msg). */
    private void assertResult(String method, boolean ok, String msg) {
        // Idling first lets the result's evaluation run. For example, a failed stop expects
        // fail(false,1,"...") with the message quoted by JSONObject.quote; the code is 0 on
        // success and 1 on failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(method + "(" + ok + "," + (ok ? 0 : 1) + "," + JSONObject.quote(msg) + ")", shadowOf(page).getLastEvaluatedJavascript());
    }

    private OperateServer.Call last(String action) {
        // Assumes at least one call was made; an empty list makes get(-1) throw.
        List<OperateServer.Call> calls = server.calls(action);
        return calls.get(calls.size() - 1);
    }

    /** The server's saved speed-up state of the test user. */
    private JSONObject saved() {
        return (JSONObject) server.state.get("speedup:" + TestHost.GAME_ID + ":" + UID);
    }

    /** Waits until the server has saved key = value for the test user. */
    private void awaitSaved(String key, String value) throws Exception {
        // optString gives an empty string for a missing key, so the wait goes on until the key
        // holds exactly the value.
        TestHost.await(() -> saved() != null && value.equals(saved().optString(key)));
    }

    /**
     * Counts only the report calls whose event is speedup_usage, among all the server has had.
     */
    private int usageEvents() {
        int n = 0;
        for (OperateServer.Call call : server.calls(ReportActions.EVENT_ACTION)) {
            n += "speedup_usage".equals(call.param("event")) ? 1 : 0;
        }
        return n;
    }
}
