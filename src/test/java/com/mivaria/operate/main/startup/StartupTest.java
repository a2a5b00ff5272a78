/*
 * Tests the startup ad flow, which Startup drives from static state. init fetches the startup
 * items and caches their images, and login first opens the popup page as an OperateActivity.
 * Closing that page shows a StartupDialog, and each closed dialog leads on to the custom popups
 * and then an HtmlDialog coupon page, with exposure and click events reported to the test server.
 * Displayed ids are kept in SdkPreference as "id:time" entries and sent back on the next fetch.
 * The image loader posts delayed callbacks, so awaitTicking advances the main looper's clock on
 * each poll. setUp clears the server's startup.popup.* keys and the dialogShowing flag; each test
 * logs out afterwards.
 */
package com.mivaria.operate.main.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.dialog.LoginDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.server.ReportActions;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private OperateServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        server.state.keySet().removeIf(key -> key.startsWith("startup.popup."));
        game = TestHost.game();
        // init fetches the startup ads
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        // dialogShowing is static, so it is reset in case an earlier test left it set.
        Startup.dialogShowing = false;
    }

    @After
    public void tearDown() {
        TestHost.logout();
    }

    /**
     * Logs the player in as the game does: the popup page comes first; the player closes it and
     * the startup ad init fetched shows.
     */
    private StartupDialog loginAndClosePopupPage() throws Exception {
        // Waits until the ad image that init fetched is cached, so the ad can show as soon as the
        // page closes.
        TestHost.await(() -> Startup.imageLoader.getCachedBitmap(server.url() + "/files/startup.png") != null);
        TestHost.login(game);
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(server.url() + "/files/startup.html", page.getStringExtra(HtmlFragment.EXTRA_URL));
        // While the page is open, no startup ad dialog has shown yet.
        assertFalse(ShadowDialog.getLatestDialog() instanceof StartupDialog);
        // Building the page's activity and finishing it stands for the player closing it, after
        // which the ad is awaited.
        Robolectric.buildActivity(OperateActivity.class, page).setup().get().finish();
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof StartupDialog);
        return (StartupDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void afterThePopupPageTheAdOpensOverTheGameAndEachClosedStageLeadsToTheNextWithItsExposures() throws Exception {
        StartupDialog ad = loginAndClosePopupPage();
        // The dialog's context wraps the game activity itself, so it opens over the game.
        assertSame(game, ((ContextWrapper) ad.getContext()).getBaseContext());
        TestHost.await(() -> event("exposure_launch_ad_dialog") != null);
        assertEquals("s1", event("exposure_launch_ad_dialog").param("item_id"));
        assertEquals("新服开启", event("exposure_launch_ad_dialog").param("item_name"));

        ad.findViewById(Res.id("thee_ope_special_shaped_close")).performClick();
        awaitTicking(() -> ShadowDialog.getLatestDialog() != ad && ShadowDialog.getLatestDialog() instanceof StartupDialog);
        // After the startup ad, the items are the custom popups, with c1 first.
        assertEquals("c1", Startup.startupItems.get(0).id);
        TestHost.await(() -> event("exposure_target_ad_dialog") != null);
        assertEquals("回归福利", event("exposure_target_ad_dialog").param("item_name"));

        ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_special_shaped_close")).performClick();
        awaitTicking(() -> !(ShadowDialog.getLatestDialog() instanceof StartupDialog));
        // Closing the last custom popup opens the coupon page as an HtmlDialog.
        assertEquals(server.url() + "/files/coupon.html", ((HtmlDialog) ShadowDialog.getLatestDialog()).url);
        TestHost.await(() -> event("exposure_coupon_dialog") != null);
    }

    @Test
    public void aLogoutWhileTheChainGoesOnEndsItWithNoCouponAndLeavesTheLoginDialogUp() throws Exception {
        loginAndClosePopupPage().findViewById(Res.id("thee_ope_special_shaped_close")).performClick();
        UserCenterDialog userCenter = TestHost.openUserCenter();
        ((UserCenterJsInterface) shadowOf(userCenter.webView).getJavascriptInterface("fabNativeApi")).logoutClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_support_id_positive")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();

        awaitTicking(() -> ShadowDialog.getLatestDialog() instanceof StartupDialog);
        // The chain still reaches a custom popup. Closing it after the logout must fetch no more
        // popups and open no coupon, while the login dialog stays up.
        int calls = server.calls("ad-customPopup").size();
        ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_special_shaped_close")).performClick();
        // The 5 s idle, settle and idle give any follow-up step time to run before the checks that
        // none happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.settle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isShowing());
        assertEquals(calls, server.calls("ad-customPopup").size());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof HtmlDialog
                && ((HtmlDialog) dialog).url.endsWith("/files/coupon.html")));
    }

    @Test
    public void startupAdShowsItem0OnceRecordsItAndATapTakesItsPage() throws Exception {
        // Before any ad is shown, the fetch made during init sends an empty displayed list.
        assertEquals("", last("startupAd").param("displayed"));
        StartupDialog dialog = loginAndClosePopupPage();
        assertTrue(Startup.startupItems.get(1).localPath.endsWith("special_shaped/1_shaped.gif"));
        ImageView image = dialog.findViewById(Res.id("thee_ope_special_shaped_image"));
        assertSame(Startup.imageLoader.getCachedBitmap(server.url() + "/files/startup.png"),
                ((BitmapDrawable) image.getDrawable()).getBitmap());
        // Calling showStartup while the ad is up opens no second dialog.
        Startup.showStartup(game);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        dialog.findViewById(Res.id("thee_ope_special_shaped_click")).performClick();
        // A tap marks the dialog consumed, closes it and opens item 0's page.
        assertTrue(dialog.isConsumed());
        assertFalse(dialog.isShowing());
        assertEquals(server.url() + "/files/startup.html",
                shadowOf(game).getNextStartedActivity().getStringExtra(HtmlFragment.EXTRA_URL));
        TestHost.await(() -> event("click_launch_ad_dialog") != null);
        assertEquals("s1", event("click_launch_ad_dialog").param("item_id"));
        assertEquals("新服开启", event("click_launch_ad_dialog").param("item_name"));

        fetchStartupAds();
        // The refetch sends s1 as displayed, and the server now puts s2 first.
        assertEquals("s1", last("startupAd").param("displayed"));
        assertEquals("s2", Startup.startupItems.get(0).id);
        // The player has had the page: the next request has none and goes straight to the ad.
        PopupInfo.requestPopup();
        TestHost.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof StartupDialog);
        // No page activity was started this time.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void onACloudPhoneWithTheSwitchOffTheStartupAdsAreDroppedForTheCustomPopups() throws Exception {
        login();
        fetchStartupAds();
        // The simulated cloud-phone model is set only after the fetch, so the switch takes effect
        // when showStartup runs.
        PublicSetting.set(RuntimeEnvironment.getApplication(), "sdk_simulate_cloud_model", "CloudPhone");

        Startup.showStartup(game);
        awaitTicking(() -> ShadowDialog.getLatestDialog() instanceof StartupDialog);
        // Custom popup mode is on, and the items were replaced by the custom popups, with c1
        // first.
        assertTrue(Startup.isCustomPopupMode());
        assertEquals("c1", Startup.startupItems.get(0).id);
    }

    @Test
    public void aCustomPopupClosedAfterTheTokenChangedFetchesThePopupsAgainThenTheCoupon() throws Exception {
        String token = login();
        int calls = server.calls("ad-customPopup").size();

        // Passing true fetches the custom popups, and the request carries the current token.
        Startup.fetchStartupItems(true);
        awaitTicking(() -> ShadowDialog.getLatestDialog() instanceof StartupDialog);
        assertEquals(token, last("ad-customPopup").param("token"));
        StartupDialog dialog = (StartupDialog) ShadowDialog.getLatestDialog();
        // A custom popup shows its web view, with the image hidden.
        assertEquals(View.VISIBLE, dialog.webView.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_special_shaped_image")).getVisibility());
        // Logging in again changes the token before the close. The dialog is then not consumed,
        // and the popups are fetched again: two more requests in all, the second sending c1 as
        // displayed.
        login();
        dialog.findViewById(Res.id("thee_ope_special_shaped_close")).performClick();
        assertFalse(dialog.isConsumed());

        // none is left, so the coupon shows
        awaitTicking(() -> !(ShadowDialog.getLatestDialog() instanceof StartupDialog));
        assertEquals(calls + 2, server.calls("ad-customPopup").size());
        assertEquals("c1", last("ad-customPopup").param("displayed"));
        assertEquals(server.url() + "/files/coupon.html", ((HtmlDialog) ShadowDialog.getLatestDialog()).url);
    }

    @Test
    public void displayedIdsOlderThanADayArePruned() {
        long now = System.currentTimeMillis();
        // Entries are "id:millis". "a" is two days old and "b" one hour old, so only "b" is
        // returned, and only "b" is left in the stored set.
        String fresh = "b:" + (now - 3600000L);
        SdkPreference.instance().putStringSet(Startup.displayedSetKey,
                new HashSet<>(Arrays.asList("a:" + (now - 2 * Startup.ONE_DAY_MILLIS), fresh))).apply();

        assertEquals("b", Startup.collectDisplayedIds());
        assertEquals(new HashSet<>(Arrays.asList(fresh)), SdkPreference.instance().getStringSet(Startup.displayedSetKey, null));
    }

    @Test
    public void aFailedReplyEmptiesTheItems() throws Exception {
        String token = login();
        // Removing the token's login record makes the server's reply fail. The preloaded item "x"
        // shows that the list is emptied, not just left unset.
        server.state.remove("login.account." + token);
        Startup.startupItems = new ArrayList<>(Arrays.asList(new Startup.StartupModel.Result("x", "", "", null)));

        Startup.fetchStartupItems(true);
        TestHost.await(() -> Startup.startupItems.isEmpty());
    }

    @Test
    public void aCustomPopupWhoseImageIsNeitherGifNorPngShowsWithIt() throws Exception {
        String url = server.url() + "/files/startup.jpg";
        // customPopup is set, and a .jpg image is loaded and shown as a bitmap once downloaded.
        Startup.customPopup = true;
        Startup.startupItems = new ArrayList<>(Arrays.asList(new Startup.StartupModel.Result("j1", "周末礼包", url, null)));

        Startup.downloadStartupImages(Startup.startupItems);
        awaitTicking(() -> ShadowDialog.getLatestDialog() instanceof StartupDialog);
        ImageView image = ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_special_shaped_image"));
        assertSame(Startup.imageLoader.getCachedBitmap(url), ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void aBitmapOver4MiBIsScaledDownOnADeviceWritingADecimalComma() throws Exception {
        String url = server.url() + "/files/startup_big.png";
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The default locale is restored in
        // finally, so other tests keep it even if this one fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            Startup.imageLoader.cacheImage(url, 0, result::set);
            TestHost.await(() -> result.get() != null);
        } finally {
            Locale.setDefault(locale);
        }
        // 4 MiB is 4,194,304 bytes, and 4,194,304 / 4,400,000 ≈ 0.953. Each side is multiplied by
        // that: 1100 × 0.953 ≈ 1048 and 1000 × 0.953 = 953.
        Bitmap bitmap = Startup.imageLoader.getCachedBitmap(url);
        // 1100x1000 at 4 bytes a pixel is 4,400,000 bytes: scaled by 0.953.
        assertEquals(1048, bitmap.getWidth());
        assertEquals(953, bitmap.getHeight());
    }

    /** Fetches the startup ads and waits until their images are in. */
    private void fetchStartupAds() throws Exception {
        // The old list reference lets the wait tell when the fetch has replaced it.
        List<Startup.StartupModel.Result> before = Startup.startupItems;
        Startup.fetchStartupItems(false);
        TestHost.await(() -> Startup.startupItems != before && !Startup.startupItems.isEmpty()
                && Startup.imageLoader.getCachedBitmap(server.url() + "/files/startup.png") != null);
        List<Startup.StartupModel.Result> items = Startup.startupItems;
        // Item 1's file is written separately; the wait goes on until that file has content,
        // unless there are fewer than two items.
        TestHost.await(() -> items.size() < 2 || new File(items.get(1).localPath).length() > 0);
    }

    /** Logs the demo user in with its first sub-account, as the login leaves it; gives its token. */
    private static String login() throws Exception {
        AtomicReference<AlResult<LoginEntity>> login = new AtomicReference<>();
        // A password login is followed by authorizing sub-account a-20001-1. The user info is then
        // set on the provider, so the rest of the code sees the player as logged in.
        new LoginModel().loginByPassword("demo", "demo123", "", login::set);
        TestHost.await(() -> login.get() != null);
        AtomicReference<AlResult<UserInfoEntity>> user = new AtomicReference<>();
        new LoginModel().authorize(login.get().data().getToken(), "a-20001-1", user::set);
        TestHost.await(() -> user.get() != null);
        OperateProvider.getInstance().getUserProvider().setUserInfo(user.get().data());
        // The token comes from the authorized user info, and it is the token the custom popup
        // request carries.
        return user.get().data().getToken();
    }

    /** The last event of the name the server got, or null. */
    private OperateServer.Call event(String name) {
        // Every matching call overwrites found, so the last one wins.
        OperateServer.Call found = null;
        for (OperateServer.Call call : server.calls(ReportActions.EVENT_ACTION)) {
            found = name.equals(call.param("event")) ? call : found;
        }
        return found;
    }

    private OperateServer.Call last(String action) {
        List<OperateServer.Call> calls = server.calls(action);
        return calls.get(calls.size() - 1);
    }

    /** Waits while the clock runs on, for the image loader's delayed callbacks. */
    private static void awaitTicking(BooleanSupplier condition) throws Exception {
        TestHost.await(() -> {
            // Each poll first moves the clock 200 ms forward, so delayed callbacks come due
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }
}
