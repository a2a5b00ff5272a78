/*
 * Drives the feedback page in two ways, directly through GtFeedbackFragment.startFeedback and
 * through the user center's JS bridge, and then builds the started OperateActivity with
 * Robolectric to inspect the fragment it hosts. The first test checks that the page loads its URL,
 * requests the orientation it was given, sets system UI flags, and finishes when the page calls
 * the dismiss bridge. The second test checks that a confirmed logout from the user center finishes
 * an open feedback page and brings the user provider's observer count back to its value from
 * before the user center opened.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.index.GtFeedbackFragment;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GtFeedbackFragmentTest {

    @Test
    public void theFeedbackPageOpensFullScreenInTheOrientationAskedAndItsDismissClosesIt() throws Exception {
        Activity game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_LANDSCAPE);
        String url = TestHost.server().url() + "/files/uc_feedback.html";

        // The host runs in landscape while the page asks for "portrait", so the asserted
        // sensor-portrait orientation shows that the argument takes precedence.
        GtFeedbackFragment.startFeedback(game, "意见反馈", url, "portrait");

        Intent intent = shadowOf(game).getNextStartedActivity();
        // startFeedback only fires an intent; the activity is built and set up here so that its
        // fragment and web view exist.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        GtFeedbackFragment fragment = (GtFeedbackFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.getRequestedOrientation());
        assertEquals(url, shadowOf(fragment.webView).getLastLoadedUrl());
        // Any nonzero value passes; the test does not fix which system UI flags the full-screen
        // mode sets.
        assertTrue(page.getWindow().getDecorView().getSystemUiVisibility() != 0);

        ((BasicJsInterface) shadowOf(fragment.webView).getJavascriptInterface("basicNativeApi")).dismiss();

        assertTrue(page.isFinishing());
        // Dismissing also releases the fragment's keyboard monitor.
        assertNull(fragment.keyboardMonitor);
    }

    @Test
    public void aLogoutWhileTheFeedbackPageIsOpenClosesIt() throws Exception {
        Activity game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_LANDSCAPE);
        TestHost.login(game);
        // Counted before the user center and the feedback page register anything, so the final
        // comparison shows that every observer they added was removed.
        int observers = OperateProvider.getInstance().getUserProvider().countObservers();
        UserCenterDialog userCenter = TestHost.openUserCenter();
        UserCenterJsInterface page = (UserCenterJsInterface) shadowOf(userCenter.webView).getJavascriptInterface("fabNativeApi");
        // Drops the intents queued by login and the user center, so the next intent popped is the
        // feedback page.
        shadowOf(game).clearNextStartedActivities();
        page.openHtmlPage(new JSONObject().put("title", "意见反馈").put("url", TestHost.server().url() + "/files/uc_feedback.html").toString());
        // openHtmlPage posts its work to the main looper, so the intent exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        OperateActivity feedback = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        page.logoutClick();
        shadowOf(Looper.getMainLooper()).idle();
        // logoutClick only shows a confirm dialog; the logout happens when its positive button is
        // tapped.
        ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_support_id_positive")).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(feedback.isFinishing());
        assertEquals(observers, OperateProvider.getInstance().getUserProvider().countObservers());
        TestHost.settle();
    }
}
