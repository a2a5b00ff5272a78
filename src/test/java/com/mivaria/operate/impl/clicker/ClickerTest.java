/*
 * Tests the game tool's auto clicker: schemes of points or recorded touches are replayed as
 * MotionEvents onto a recorder view laid over the game content, and the test reads back what
 * arrived and when. startTool sets a login entity, starts GameTool, waits for a freshly loaded
 * conf, adds the recorder, then stops the clicker and clears the native call log, so each test
 * starts idle. Time advances only through run, which moves the main looper's clock, so event
 * offsets are exact. session fixes a 400 x 600 content, so point fractions map to fixed pixels.
 * Schemes come either from the test directly or from the page's operateNative bridge.
 */
package com.mivaria.operate.impl.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateImplNative;
import com.mivaria.operate.impl.clicker.click.ClickPositionLayout;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.impl.clicker.record.FloatingControlRecord;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.server.ReportActions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickerTest {

    /**
     * Each delivered event as "action x,y" with raw coordinates rounded; times holds that event's
     * time at the same index.
     */
    private final List<String> touches = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private Activity game;
    private OperateServer server;
    private ClickerController clicker;

    /** A logged-in game with the tool's conf loaded and a game view recording what it is sent. */
    @Before
    public void startTool() throws Exception {
        game = TestHost.game();
        server = TestHost.server();
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        LoginEntity login = new LoginEntity();
        login.uid = "clicker-user";
        OperateProvider.getInstance().getUserProvider().setLoginEntity(login);
        // The conf from before start; waiting for a different, non-null object shows that start
        // loaded a new one.
        GameToolConf before = conf();
        GameTool.getInstance().start(game);
        TestHost.await(() -> conf() != null && conf() != before);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(recorder(game), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clicker = GameTool.getInstance().clicker();
        // Stops anything that start began, and clears the native call log so assertions see only
        // calls made by the test itself.
        clicker.stop();
        DLLJni.calls.clear();
    }

    @Test
    public void clickSchemePressesEachPointItsCountScaledToTheContentUntilStopped() throws Exception {
        Scheme scheme = scheme(EventClickerProvider.MODE_CLICK, false, 1);
        ClickerSession session = session(scheme);
        // On the 400 x 600 content, (0.25, 0.5) pressed twice gives 100,300 and (0.5, 0.25)
        // pressed once gives 200,150.
        session.touchEvents().add(point(0.25f, 0.5f, 2));
        session.touchEvents().add(point(0.5f, 0.25f, 1));
        int rounds = count("clicker_round");

        clicker.start();
        run(600);

        assertEquals(List.of("0 100,300", "1 100,300", "0 100,300", "1 100,300", "0 200,150", "1 200,150"), touches);
        // each press held 50 ms, then 100 ms before the next
        assertEquals(List.of(0L, 50L, 150L, 200L, 300L, 350L), offsets());
        TestHost.await(() -> count("clicker_round") == rounds + 1);
        run(100);
        // The last release at 350, plus its 100 ms pause and the 200 ms interval, puts the next
        // press at 650 and its release at 700, inside the 700 ms run so far, which gives 8
        // touches.
        assertEquals("the next round starts after the scheme's interval and pause", 8, touches.size());

        clicker.stop();
        // After stop, three more seconds pass with no new touches.
        run(3000);
        assertEquals(8, touches.size());
    }

    @Test
    public void aRecordedSchemeFromThePageReplaysItsTouchesAtTheirOffsetsForItsRepeats() throws Exception {
        TestHost.login(game);
        OperateImplNative page = (OperateImplNative) shadowOf(TestHost.openUserCenter().webView).getJavascriptInterface("operateNative");
        try {
            // Recorded times 1000, 1120 and 1200 replay at offsets 0, 120 and 200. The second
            // repeat starts 300 ms after the last touch, at 500, 620 and 700. The recorder rounds,
            // so 80,90 rather than 81,90 shows that the fractional x reaches the view at most
            // 80.5.
            page.invoke("{\"name\": \"setClickerScheme\", \"args\": {\"mode\": 2, \"loop\": true, \"repeats\": 2, \"interval\": 300, "
                    + "\"recordedEvents\": [{\"action\": 0, \"x\": 50, \"y\": 60, \"time\": 1000}, {\"action\": 2, \"x\": 80.7, \"y\": 90.2, \"time\": 1120}, "
                    + "{\"action\": 1, \"x\": 80.7, \"y\": 90.2, \"time\": 1200}]}}");
            page.invoke(call("startClicker", null));
            run(3000);

            assertEquals(List.of("0 50,60", "2 80,90", "1 80,90", "0 50,60", "2 80,90", "1 80,90"), touches);
            assertEquals(List.of(0L, 120L, 200L, 500L, 620L, 700L), offsets());
            // Once its repeats finish, the recorded scheme stops the clicker and clears the status
            // to an empty string.
            assertFalse(clicker.isRunning());
            assertEquals("", clicker.getStatus());
        } finally {
            TestHost.logout();
        }
    }

    @Test
    public void countedClickSchemeEndsAfterItsRepeats() throws Exception {
        session(scheme(EventClickerProvider.MODE_CLICK, true, 2)).touchEvents().add(point(0.5f, 0.5f, 1));

        clicker.start();
        run(5000);

        // With a repeat count of 2 the centre point (0.5, 0.5) is pressed at 200,300 twice, and
        // then the clicker stops itself.
        assertEquals(List.of("0 200,300", "1 200,300", "0 200,300", "1 200,300"), touches);
        assertFalse(clicker.isRunning());
        // A finished counted click scheme leaves the status at "0/2", unlike the empty status of
        // the recorded scheme.
        assertEquals("0/2", clicker.getStatus());
    }

    @Test
    public void countdownAndDailyStartTickEachSecondAndStartAtZero() throws Exception {
        Scheme scheme = countdown(3);

        clicker.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The first reading is taken at once, then one after each second, giving 3, 2, 1 and
            // 0.
            run(i == 0 ? 0 : 1000);
            shown.add(clicker.getStatus());
        }
        assertEquals(List.of("00:00:03", "00:00:02", "00:00:01", "00:00:00"), shown);
        assertTrue(touches.isEmpty());
        // The press comes at zero and its release 50 ms later, both within these 200 ms.
        run(200);
        assertEquals(List.of("0 200,300", "1 200,300"), touches);

        // daily at a time two seconds ahead
        touches.clear();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 2);
        // The daily start is set to the wall-clock time two seconds ahead, copied from the
        // calendar fields.
        scheme.startType = 2;
        scheme.hour = at.get(Calendar.HOUR_OF_DAY);
        scheme.minute = at.get(Calendar.MINUTE);
        scheme.second = at.get(Calendar.SECOND);
        clicker.start();
        run(900);
        // The remaining seconds depend on where in the current wall-clock second the test began,
        // hence a range of 1 to 3.
        assertTrue(clicker.getStatus().matches("00:00:0[123]"));
        // 2200 ms in total covers the start two seconds ahead plus the 50 ms hold.
        run(1300);
        assertEquals(List.of("0 200,300", "1 200,300"), touches);
    }

    @Test
    public void anImmediateSchemeStartedDuringACountdownEndsTheCountdown() throws Exception {
        countdown(2);
        clicker.start();
        run(500);

        // This immediate scheme replaces the session 500 ms into a 2 s countdown.
        session(scheme(EventClickerProvider.MODE_CLICK, false, 1)).touchEvents().add(point(0.25f, 0.5f, 1));
        clicker.start();
        run(3000);

        // a press every 350 ms (held 50, then its pause and the interval), never started over
        for (int i = 0; i < times.size(); i += 2) {
            // Presses at 0, 350, ..., 2800 fit into 3000 ms, which makes 9 presses and 18 touches.
            // A countdown still firing would restart the scheme and break this spacing.
            assertEquals(350L * (i / 2), (long) offsets().get(i));
        }
        assertEquals(18, touches.size());
    }

    @Test
    public void stoppingDuringTheCountdownCancelsIt() throws Exception {
        countdown(5);

        clicker.start();
        // Stopped 1.5 s into a 5 s countdown, the status stays frozen and nothing is pressed over
        // the next 6 s.
        run(1500);
        clicker.stop();
        String shown = clicker.getStatus();
        run(6000);

        assertTrue(touches.isEmpty());
        assertEquals(shown, clicker.getStatus());
    }

    @Test
    public void thePageRunsItsSchemeOnThePointsAddedInItsEditorUntilItStopsIt() throws Exception {
        TestHost.login(game);
        OperateImplNative page = (OperateImplNative) shadowOf(TestHost.openUserCenter().webView).getJavascriptInterface("operateNative");
        ViewGroup content = game.findViewById(android.R.id.content);
        int views = content.getChildCount();
        try {
            // In editing mode the page adds points in pixels; the scheme here uses a 200 ms
            // interval.
            page.invoke(call("setClickerScheme", new JSONObject().put("mode", EventClickerProvider.MODE_CLICK).put("interval", 200)));
            page.invoke(call("setEditing", new JSONObject().put("editing", true)));
            page.invoke(call("addPoint", new JSONObject().put("x", 100).put("y", 300)));
            page.invoke(call("addPoint", new JSONObject().put("x", 200).put("y", 150)));
            page.invoke(call("setEditing", new JSONObject().put("editing", false)));
            run(200);

            // each point shows its numbered circle over the game and is kept as a fraction of it
            assertEquals(2, ((ClickPositionLayout) content.getChildAt(views + 1)).number);
            // The point is stored as a fraction: 100 divided by the content width.
            assertEquals(100f / content.getWidth(), clicker.session().touchEvents().get(0).x, 1e-6);
            assertFalse(FloatingControlClick.isEditing());
            page.invoke(call("startClicker", null));
            run(400);
            // Each fraction scales back against the same content, so the touches land at the
            // pixels the page gave.
            assertEquals(List.of("0 100,300", "1 100,300", "0 200,150", "1 200,150"), touches);
            page.invoke(call("stopClicker", null));
            run(3000);
            assertEquals(4, touches.size());
        } finally {
            TestHost.logout();
        }
    }

    @Test
    public void touchesGoToTheWebFloaterScaledAndToTheHookForUnreal() throws Exception {
        // A second recorder, laid out at half the screen size, serves as the web floater's
        // container.
        View container = recorder(game);
        container.layout(0, 0, DLLRes.screenWidth() / 2, DLLRes.screenHeight() / 2);
        conf().floaterConfig = new FloaterConfig(new JSONObject().put("engine_type", "web"));
        GameTool.getInstance().floater().setContainer(container);
        FloatingControlClick.setStopped(false);
        FloatingControlRecord.setStopped(false);
        try {
            SimulateEvent.sendPointEvent(false, MotionEvent.ACTION_DOWN, 100, 200, false);
            run(0);
            // With engine "web", the screen point 100,200 is scaled into the half-size container
            // and arrives at 50,100.
            assertEquals(List.of("0 50,100"), touches);
        } finally {
            // Clears the container in finally, so later steps do not send touches to it.
            GameTool.getInstance().floater().setContainer(null);
        }

        touches.clear();
        conf().floaterConfig = new FloaterConfig(new JSONObject().put("engine_type", "unreal"));
        SimulateEvent.sendPointEvent(false, MotionEvent.ACTION_DOWN, 100, 200, false);
        SimulateEvent.sendPointEvent(true, MotionEvent.ACTION_DOWN, 100, 200, true);
        run(0);
        // x and y are packed as float bits into one long, with x in the high 32 bits and y in the
        // low 32 bits, matching what the hook is given.
        long xy = (long) Float.floatToRawIntBits(100f) << 32 | Float.floatToRawIntBits(200f);
        assertEquals(List.of("startHook  -100 " + xy, "startHook  -100 " + xy), DLLJni.calls);
        // a recorded touch also reaches the game window, a click only the hook
        assertEquals(List.of("0 100,200"), touches);
    }

    private static String call(String name, JSONObject args) throws Exception {
        return new JSONObject().put("name", name).put("args", args).toString();
    }

    /**
     * Builds a view whose touch listener logs every event into touches and times and consumes it.
     */
    private View recorder(Activity activity) {
        View view = new View(activity);
        view.setOnTouchListener((v, e) -> {
            touches.add(e.getActionMasked() + " " + Math.round(e.getRawX()) + "," + Math.round(e.getRawY()));
            times.add(e.getEventTime());
            return true;
        });
        return view;
    }

    /**
     * Every scheme built here waits 200 ms between rounds.
     */
    private static Scheme scheme(int mode, boolean loop, int repeats) {
        Scheme scheme = new Scheme();
        scheme.mode = mode;
        scheme.loop = loop;
        scheme.repeats = repeats;
        scheme.interval = 200;
        return scheme;
    }

    /** Sets a session for a counted click scheme on one point that starts after a countdown. */
    private Scheme countdown(int seconds) {
        Scheme scheme = scheme(EventClickerProvider.MODE_CLICK, true, 1);
        scheme.startType = 3;
        scheme.second = seconds;
        session(scheme).touchEvents().add(point(0.5f, 0.5f, 1));
        return scheme;
    }

    /** Sets a session for the scheme on a 400 x 600 content. */
    private ClickerSession session(Scheme scheme) {
        ClickerSession session = new ClickerSession(scheme);
        session.setContentSize(400, 600);
        clicker.setSession(session);
        return session;
    }

    /**
     * Points hold fractions of the content; the 50 ms hold and 100 ms pause produce the offsets
     * asserted above.
     */
    private static TouchEvent point(float x, float y, int count) {
        TouchEvent point = new TouchEvent(x, y, MotionEvent.ACTION_CANCEL, 0);
        point.count = count;
        point.hold = 50;
        point.pause = 100;
        return point;
    }

    /**
     * Offsets are taken from the first recorded event, so the assertions do not depend on when the
     * clicker started.
     */
    private List<Long> offsets() {
        List<Long> offsets = new ArrayList<>();
        for (long time : times) {
            offsets.add(time - times.get(0));
        }
        return offsets;
    }

    private static GameToolConf conf() {
        return GameTool.getInstance().getConfManager().getConf();
    }

    /**
     * Counts the server's reports of event, the same count as UserCenterDialogTest.events.
     */
    private int count(String event) {
        int n = 0;
        for (OperateServer.Call call : server.calls(ReportActions.EVENT_ACTION)) {
            n += event.equals(call.param("event")) ? 1 : 0;
        }
        return n;
    }

    /**
     * idleFor moves the looper's clock forward by ms and runs everything due by then; with 0 it
     * runs only what is already due.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
