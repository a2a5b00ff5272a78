/*
 * Exercises UserCenterDialog against pages served by the test server: what it registers when shown
 * and removes on dismiss, how its error view retries, how it handles back, and the ways it can be
 * closed. open and events are static and package-visible, so UserCenterJsInterfaceTest reuses
 * them. Each test starts from a landscape host and logs out in tearDown.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.extension.index.NetworkChange;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.im.port.api.MessageCenter;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.server.ReportActions;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserCenterDialogTest {

    private OperateServer server;
    private Activity game;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_LANDSCAPE);
        url = server.url() + "/files/uc_index.html";
    }

    @After
    public void tearDown() {
        Logins.logout();
    }

    /**
     * Shows the dialog and drains the main looper, so work the dialog posts while showing has run
     * before the caller inspects the web view and its bridges.
     */
    static UserCenterDialog open(Activity game, String url) {
        UserCenterDialog dialog = new UserCenterDialog(game, url);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** How many times the server got the event. */
    static int events(OperateServer server, String event) {
        int count = 0;
        for (OperateServer.Call call : server.calls(ReportActions.EVENT_ACTION)) {
            count += event.equals(call.param("event")) ? 1 : 0;
        }
        return count;
    }

    /**
     * Tells whether any receiver in the application answers the user center's close action;
     * showing the dialog should register one and dismissing it should remove it.
     */
    private static boolean closeReceiverRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(UserCenterNewHandler.getCloseAction()));
    }

    @Test
    public void theUserCenterShowsThePageWithItsBridgesAndDismissUndoesThem() throws Exception {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        ConfigModel withChat = new ConfigModel();
        // A config with the im section switched on, so the dialog also installs the chat bridge
        // and the message listener that this test checks.
        withChat.parse(new JSONObject().put("im", new JSONObject().put("switched", 1).put("app_id", "im-demo").put("app_secret", "im-secret")));
        OperateProvider.getInstance().setConfig(withChat);
        // Baseline: showing the dialog adds exactly one observer and dismissing it removes that
        // observer again.
        int observers = OperateProvider.getInstance().getUserProvider().countObservers();
        try {
            UserCenterDialog dialog = open(game, url);

            ShadowWebView web = shadowOf(dialog.webView);
            assertEquals(url, web.getLastLoadedUrl());
            for (String bridge : new String[]{"basicNativeApi", "fabNativeApi", "operateNative", "ssbq_chat"}) {
                assertNotNull(bridge, web.getJavascriptInterface(bridge));
            }
            // Landscape: the panel takes the left part of the screen.
            View panel = dialog.findViewById(Res.id("thee_ope_id_container"));
            // In landscape the panel width is the "left" dimension plus 4 dp converted to pixels.
            assertEquals(UserCenterNewHandler.getDimension("left") + Res.dip2px(4), panel.getLayoutParams().width);
            // A pushed message reaches the page as a chatJsApi.onMessageReceived call with the
            // message text as a quoted string literal.
            MessageCenter.getInstance().deliver(Collections.singletonList(new PushResult("hello")));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("chatJsApi.onMessageReceived(\"hello\")", web.getLastEvaluatedJavascript());
            assertTrue(closeReceiverRegistered());
            assertNotNull(NetworkChange.getObserver());
            assertEquals(observers + 1, OperateProvider.getInstance().getUserProvider().countObservers());

            // Dismissing must undo all four registrations checked above.
            dialog.dismiss();

            assertFalse(closeReceiverRegistered());
            assertNull(NetworkChange.getObserver());
            assertTrue(MessageCenter.getInstance().listeners.isEmpty());
            assertEquals(observers, OperateProvider.getInstance().getUserProvider().countObservers());
        } finally {
            // Restores the original config so the chat switch does not carry over into later
            // tests.
            OperateProvider.getInstance().setConfig(config);
        }
    }

    @Test
    public void aLoadErrorShowsTheErrorViewWhoseTapReloadsOnlyWithANetwork() throws Exception {
        UserCenterDialog dialog = open(game, url);
        // As the web view reports a main page that failed to load.
        dialog.onUrlError(url, "net::ERR_NAME_NOT_RESOLVED");
        // The error swaps the views: the web view is hidden and the error view is shown.
        assertEquals(View.GONE, dialog.webView.getVisibility());
        assertEquals(View.VISIBLE, dialog.errorView.getVisibility());
        View retry = dialog.errorView.findViewById(Res.id("thee_webview_error_view_container"));
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(cm);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, a tap on the retry container leaves the web view hidden.
        connectivity.setActiveNetworkInfo(null);
        try {
            retry.performClick();
        } finally {
            // The network is restored in finally, so a failing click cannot leave later steps
            // without one.
            connectivity.setActiveNetworkInfo(network);
        }
        assertEquals(View.GONE, dialog.webView.getVisibility());
        // Loads another URL first, so the last loaded URL after the retry proves that the retry
        // reloaded the original url.
        dialog.webView.loadUrl("about:blank");

        retry.performClick();

        assertEquals(View.VISIBLE, dialog.webView.getVisibility());
        assertEquals(View.GONE, dialog.errorView.getVisibility());
        assertEquals(url, shadowOf(dialog.webView).getLastLoadedUrl());
        dialog.dismiss();
    }

    @Test
    public void backAtTheEntryPageGoesToThePageElsewhereItCloses() throws Exception {
        UserCenterDialog dialog = open(game, url);

        // On the entry page, back leaves the dialog open and passes the key to the page through
        // fabJsApi.onBackKeyEvent.
        back(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("fabJsApi.onBackKeyEvent()", shadowOf(dialog.webView).getLastEvaluatedJavascript());

        // On any other page, back closes the dialog.
        dialog.webView.loadUrl(server.url() + "/files/uc_customer.html");
        back(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closingFromAnywhereClosesItShowsTheButtonAndReports() throws Exception {
        Logins.login("a-20001-1");
        UserCenterDialog dialog = open(game, url);
        int reported = events(server, "close_ball");

        // The handler closes the dialog without a reference to it; idling lets the close take
        // effect.
        UserCenterNewHandler.closeUserCenter(game);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The floating button becomes visible again once the panel is gone.
        assertEquals(View.VISIBLE, OperateProvider.getInstance().getFabController().fab.getVisibility());
        // The close_ball report reaches the server asynchronously, so the test waits for the count
        // to rise.
        TestHost.await(() -> events(server, "close_ball") > reported);

        // A short tap beside the panel closes it as well.
        UserCenterDialog again = open(game, url);
        View parent = again.findViewById(Res.id("thee_ope_id_parent"));
        View.OnTouchListener touch = shadowOf(parent).getOnTouchListener();
        // DOWN at event time 0 and UP at 50 ms at the same point make a short tap on the parent
        // beside the panel.
        touch.onTouch(parent, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.onTouch(parent, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
    }

    /**
     * Dispatches a back key press and drains the looper, so whatever the press posts has run.
     */
    private static void back(UserCenterDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
