/*
 * Checks, under Robolectric, that EventReport sends its events to the local OperateServer as calls
 * of the event action. The tests cover three behaviours: flattened params that carry the common
 * fields, a repeated install report that is dropped within 3 s, and a pending account referrer
 * that is used only once. Each test finds its calls by event name through sent(). The count tests
 * first note how many calls already exist, so calls left by earlier tests don't count. Every check
 * waits with TestHost.await, because the reports reach the server asynchronously.
 */
package com.mivaria.operate.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.server.ReportActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

    private static OperateServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        TestHost.init(TestHost.game(), TheeOptions.ORIENTATION_PORTRAIT);
    }

    /** The event API calls so far that report the event, oldest first. */
    private static List<OperateServer.Call> sent(String event) {
        List<OperateServer.Call> found = new ArrayList<>();
        // Only calls of the event action are looked at; among them, a call counts only if its
        // event param equals the given name exactly.
        for (OperateServer.Call call : server.calls(ReportActions.EVENT_ACTION)) {
            if (event.equals(call.param("event"))) {
                found.add(call);
            }
        }
        return found;
    }

    @Test
    public void anEventIsSentFlattenedWithTheCommonParamsAndItsOwnId() throws Exception {
        EventReport.reportWithTimeline("report_test_event",
                "{\"referrer\":\"a\",\"event\":\"other\",\"extra\":{\"b\":\"1\"}}");

        // The event name is used by this test alone, so get(0) is this test's call.
        TestHost.await(() -> !sent("report_test_event").isEmpty());
        OperateServer.Call call = sent("report_test_event").get(0);
        assertEquals("GET", call.method);
        assertEquals("a", call.param("referrer"));
        assertEquals("1", call.param("b"));
        // The nested extra object is flattened: its key b arrives as a top-level param, and no
        // extra param is left.
        assertFalse(call.params.containsKey("extra"));
        assertFalse(call.param("TIMELINE").isEmpty());
        assertEquals(TestHost.GAME_ID, call.param("game_id"));
        assertEquals("android", call.param("platform"));
        // The event field inside the JSON doesn't override the reported name, so nothing is sent
        // as "other".
        assertEquals(0, sent("other").size());
    }

    @Test
    public void aSecondInstallReportWithin3sIsDropped() throws Exception {
        int before = sent(EventId.installAppSuccess).size();
        // Clears the last report time, so this test's first report isn't dropped for falling
        // within 3 s of one from an earlier test.
        EventReport.lastInstallReportTime = 0;

        EventReport.reportInstallSuccess();
        EventReport.reportInstallSuccess();

        TestHost.await(() -> sent(EventId.installAppSuccess).size() > before);
        // The count is checked only after settling, so the test can't pass just because the second
        // report hadn't arrived yet.
        TestHost.settle();
        assertEquals(before + 1, sent(EventId.installAppSuccess).size());
    }

    @Test
    public void aPendingAccountReferrerIsUsedOnce() throws Exception {
        int before = sent(EventId.loginAccount).size();
        EventId.EventAttribute.defaultAccountReferrer = "default";
        EventId.EventAttribute.pendingAccountReferrer = "pending";

        EventReport.reportLoginAccount();
        EventReport.reportLoginAccount();

        TestHost.await(() -> sent(EventId.loginAccount).size() == before + 2);
        List<String> referrers = new ArrayList<>();
        for (OperateServer.Call call : sent(EventId.loginAccount).subList(before, before + 2)) {
            referrers.add(call.param("referrer"));
        }
        // The two calls may arrive in either order, so they are sorted before comparing. Each
        // referrer must appear exactly once.
        Collections.sort(referrers);
        assertEquals(Arrays.asList("default", "pending"), referrers);
        // Only the default needs resetting: the assertion above shows the pending referrer was
        // used up by the first login.
        EventId.EventAttribute.defaultAccountReferrer = "";
    }
}
