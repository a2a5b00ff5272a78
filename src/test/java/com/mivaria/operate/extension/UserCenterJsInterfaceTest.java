/*
 * Calls the user center's fabNativeApi bridge directly, as page script would, and checks what each
 * entry does: token refresh and reauthorisation, confirmed logout, account switching, and opening
 * the feedback page, an image, the coupon popup and going back. invoke takes a JSON string with
 * "name" and "args", built by call; the other entries are plain methods. Each test opens the
 * dialog on the test server's files and logs out in tearDown.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.accountselector.AccountChangeDialog;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.extension.index.GtFeedbackFragment;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserCenterJsInterfaceTest {

    private OperateServer server;
    private Activity game;
    private String files;
    private UserCenterDialog dialog;
    private UserCenterJsInterface page;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_LANDSCAPE);
        files = server.url() + "/files/";
    }

    @After
    public void tearDown() {
        Logins.logout();
    }

    /**
     * Opens the dialog on the index page and keeps its fabNativeApi bridge, which exists only
     * after the dialog has shown.
     */
    private void open() {
        dialog = UserCenterDialogTest.open(game, files + "uc_index.html");
        page = (UserCenterJsInterface) shadowOf(dialog.webView).getJavascriptInterface("fabNativeApi");
    }

    /**
     * Builds the name/args envelope that invoke expects; org.json's put drops the "args" key when
     * args is null.
     */
    private static String call(String name, JSONObject args) throws Exception {
        return new JSONObject().put("name", name).put("args", args).toString();
    }

    @Test
    public void refreshTokenKeepsTheTokenAndReauthorisesTheRoleOrMarksTheAccountInvalid() throws Exception {
        UserInfoEntity before = Logins.login("a-20001-1");
        open();
        UserProvider users = OperateProvider.getInstance().getUserProvider();
        // A second password login gives a token that differs from the stored one, so the refresh
        // has something to change.
        String token = Logins.loginToken();

        page.invoke(call("refreshToken", new JSONObject().put("token", token)));

        // The refresh is asynchronous; it is complete once the sub-account token has changed and
        // user data has been persisted under USER_DATA_KEY.
        TestHost.await(() -> !before.getToken().equals(users.getUserInfo().getToken())
                && !SdkPreference.get(StorageUtils.USER_DATA_KEY, "").isEmpty());
        assertEquals(token, users.getLoginEntity().getToken());
        // The same sub-account is kept and authorised again with the new login token.
        assertEquals("a-20001-1", users.getUserInfo().getAccount());

        // Reauthorising with a token the server never issued fails; the user ends up logged out
        // and the dialog closes.
        page.invoke(call("refreshToken", new JSONObject().put("token", "never-issued")));

        TestHost.await(() -> !TheeOperate.isLogin());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutAsksFirstThenLogsOutAndReports() throws Exception {
        Logins.login("a-20001-1");
        open();
        // Baseline for the minetab_quit report, which arrives asynchronously after the logout.
        int reported = UserCenterDialogTest.events(server, "minetab_quit");

        page.logoutClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(Res.id("thee_ope_support_id_positive")).performClick();

        // The login flag is already false right after the click, while the report is only awaited
        // afterwards.
        assertFalse(TheeOperate.isLogin());
        TestHost.await(() -> UserCenterDialogTest.events(server, "minetab_quit") > reported);
    }

    @Test
    public void aSwitchFromTheUserCenterIsAnnouncedToThePageAndClosesIt() throws Exception {
        TestHost.login(game);
        dialog = TestHost.openUserCenter();
        page = (UserCenterJsInterface) shadowOf(dialog.webView).getJavascriptInterface("fabNativeApi");

        page.switchAccount();

        // The account change dialog appears asynchronously; while it shows, the floating button
        // controller's dialogShowing flag is set.
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AccountChangeDialog);
        assertTrue(OperateProvider.getInstance().getFabController().dialogShowing);
        AccountChangeDialog change = (AccountChangeDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) change.findViewById(Res.id("thee_ope_account_selector_id_ll_list"))).getChildAt(0).performClick();
        TestHost.await(() -> "a-20002-1".equals(OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount()));
        shadowOf(Looper.getMainLooper()).idle();
        // After the switch, the page is told through fabJsApi.onUserChange and the user center
        // closes.
        assertEquals("fabJsApi.onUserChange()", shadowOf(dialog.webView).getLastEvaluatedJavascript());
        assertFalse(dialog.isShowing());
        // The flag is cleared only when the account change dialog itself is dismissed, not when
        // the user center closes.
        change.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OperateProvider.getInstance().getFabController().dialogShowing);
    }

    @Test
    public void thePageOpensTheFeedbackPageAnImageAndTheCouponPopupAndGoesBack() throws Exception {
        open();

        page.openHtmlPage(new JSONObject().put("title", "意见反馈").put("url", files + "uc_feedback.html").put("orientation", "landscape").toString());
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowOf(game).getNextStartedActivity();
        assertEquals(GtFeedbackFragment.class.getName(), feedback.getStringExtra(HtmlFragment.EXTRA_CLASS));
        assertEquals(files + "uc_feedback.html", feedback.getStringExtra(HtmlFragment.EXTRA_URL));
        // The "landscape" argument arrives as 0, the value of
        // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; the default of -1 makes a missing extra fail.
        assertEquals(0, feedback.getIntExtra(HtmlFragment.EXTRA_ORIENTATION, -1));

        // A bare file name is resolved against the directory of the page's URL, giving files +
        // "banner.png".
        page.openFullscreenImg("banner.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(files + "banner.png", ((FullscreenImgDialog) ShadowDialog.getLatestDialog()).imageUrl);
        ShadowDialog.getLatestDialog().dismiss();

        page.invoke(call("openCoupPop", new JSONObject().put("url", files + "coupon.html")));
        shadowOf(Looper.getMainLooper()).idle();
        HtmlDialog coupons = (HtmlDialog) ShadowDialog.getLatestDialog();
        assertEquals(files + "coupon.html", shadowOf(coupons.webView).getLastLoadedUrl());
        coupons.dismiss();

        // hidePlaceholder hides the placeholder parent, and goBack from the entry page closes the
        // whole dialog.
        page.hidePlaceholder();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_id_placeholder_parent")).getVisibility());
        page.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
