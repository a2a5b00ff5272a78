/*
 * Drives the SDK's login flows end to end under Robolectric against the run-wide test server from
 * TestHost. Each test initialises the SDK on a game Activity and starts TheeOperate.login. It then
 * finds the dialogs that open, fills and clicks their views by resource name through Res.id, and
 * runs the main looper until the login callback fills result. The flows covered are the restored
 * last login, an empty login-way config, a login before the config arrives, and password,
 * device-verified, SMS, one-key and automatic logins. setUp and tearDown leave the SDK logged out
 * between tests. Tests that change shared state put it back in finally blocks.
 */
package com.mivaria.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.accountselector.AccountChangeDialog;
import com.mivaria.operate.account.accountselector.AccountSelectorDialog;
import com.mivaria.operate.account.accountselector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.DeviceVerifyDialog;
import com.mivaria.operate.account.dialog.ErrorTipsDialog;
import com.mivaria.operate.account.dialog.LoginDialog;
import com.mivaria.operate.account.dialog.LoginDialogEntity;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.LoginActions;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.PreloadDataProvider;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The run-wide server; tests read the calls it recorded and the codes it issued.
     */
    private OperateServer server;
    /**
     * Filled by the login callback; null means the flow has not ended, which the wrong-password
     * test checks.
     */
    private final AtomicReference<AlResult<Void>> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        // Keeps a login left by another test class from carrying into this test.
        OperateProvider.getInstance().setLogin(false);
    }

    /** Leaves the SDK logged out, as the next test class expects to find it. */
    @After
    public void tearDown() throws Exception {
        // Settles before logging out, so no reply still in flight can change state after the
        // logout.
        TestHost.settle();
        TestHost.logout();
    }

    /**
     * A fresh game Activity pointed at the server, initialised in portrait; the test fails here if
     * init does not succeed.
     */
    private static Activity init() throws Exception {
        Activity game = TestHost.game();
        assertTrue(TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT).success());
        return game;
    }

    /**
     * The callback of this login ends up in result.
     */
    private void start() throws Exception {
        TheeOperate.login(init(), result::set);
    }

    /**
     * Runs the main looper until a showing dialog of the type appears; when several match, the
     * last one in the shown list wins, and after 20 s the test fails.
     */
    private static <D extends Dialog> D shown(Class<D> type) throws Exception {
        AtomicReference<D> found = new AtomicReference<>();
        TestHost.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(dialog) && dialog.isShowing()) {
                    found.set(type.cast(dialog));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * The cast to V is unchecked, so a wrong view type fails only where the result is used.
     */
    private static <V extends View> V view(Dialog dialog, String id) {
        return dialog.findViewById(Res.id(id));
    }

    private static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
    }

    /**
     * Sets the text directly as if typed; no key events are sent.
     */
    private static void type(Dialog dialog, String id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    /**
     * Returns once the callback has fired, whatever the result.
     */
    private void awaitResult() throws Exception {
        TestHost.await(() -> result.get() != null);
    }

    /** Logs in on the password tab (second without one-key), the protocol box ticked. */
    private static void passwordLogin(LoginDialog dialog, String account, String password) {
        ((TextView) view(dialog, "thee_ope_account_id_tv_second")).performClick();
        type(dialog, "thee_ope_account_psw_id_edt_phone", account);
        type(dialog, "thee_ope_account_psw_id_edt_code", password);
        // performClick toggles the box, so a second call on the same dialog would untick it. The
        // wrong-password test therefore retypes and presses login itself on its second try.
        click(dialog, "thee_ope_account_id_cb_protocol");
        click(dialog, "thee_ope_account_psw_id_tv_login");
    }

    /**
     * Clicks the row at the given index in the selector's list; 0 is the top row.
     */
    private static void pick(BaseAccountsSelectorDialog dialog, int index) {
        ((ViewGroup) view(dialog, "thee_ope_account_selector_id_ll_list")).getChildAt(index).performClick();
    }

    @Test
    public void loginDialogRestoresTheLastLoginAndCancelGivesCode1() throws Exception {
        Activity game = init();
        // The state a previous password login of demo would leave, stored after init and before
        // the dialog opens.
        SdkPreference.set(LoginPresenter.KEY_LOGIN_TYPE, "password");
        SdkPreference.set(LoginPresenter.KEY_LAST_LOGIN_ACCOUNT, "demo");
        TheeOperate.login(game, result::set);
        LoginDialog dialog = shown(LoginDialog.class);

        assertEquals("验证码登录", ((TextView) view(dialog, "thee_ope_account_id_tv_first")).getText().toString());
        // The password panel is visible and the mobile one is hidden, so the stored login type,
        // not the first tab, picks the panel.
        assertEquals(View.GONE, view(dialog, "thee_ope_account_id_tv_test").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "thee_ope_account_psw_id_ll_container").getVisibility());
        assertEquals(View.GONE, view(dialog, "thee_ope_account_mobile_id_ll_container").getVisibility());
        assertEquals("demo", ((EditText) view(dialog, "thee_ope_account_psw_id_edt_phone")).getText().toString());

        // Closing the dialog without logging in must end the callback with code 1.
        click(dialog, "thee_ope_account_id_iv_close");
        awaitResult();
        assertEquals(1, result.get().code());
    }

    @Test
    public void withNoLoginWayOfferedTheDialogShowsOnlyTheCollectionPanel() throws Exception {
        Activity game = init();
        AtomicReference<LoginDialogEntity> conf = new AtomicReference<>();
        // The test relies on the preload handing out the same entity the dialog reads, so clearing
        // its lists here empties what the dialog sees.
        LoginPresenter.getInstance().preload.load((code, msg, entity) -> conf.set(entity));
        TestHost.await(() -> conf.get() != null);
        // Copies are taken because the lists themselves are cleared and later refilled.
        List<String> types = new ArrayList<>(conf.get().loginTypes);
        List<String> titles = new ArrayList<>(conf.get().titles);
        conf.get().loginTypes.clear();
        conf.get().titles.clear();
        try {
            TheeOperate.login(game, result::set);
            LoginDialog dialog = shown(LoginDialog.class);
            assertEquals(View.VISIBLE, view(dialog, "thee_ope_account_id_collection_ll_top").getVisibility());
            // Each panel's container id follows thee_ope_account_<panel>_id_ll_container; the
            // panel name is the assertion message, so a failure names the panel.
            for (String panel : new String[] {"onekey", "mobile", "psw", "test"}) {
                assertEquals(panel, View.GONE, view(dialog, "thee_ope_account_" + panel + "_id_ll_container").getVisibility());
            }
        } finally {
            conf.get().loginTypes.addAll(types);
            conf.get().titles.addAll(titles);
        }
    }

    @Test
    public void aLoginBeforeTheConfigCameOpensTheDialogAndTheCarrierInitRunsOnceItComes() throws Exception {
        Activity game = init();
        // Saved so the finally block can put it back even when the test fails.
        ConfigModel config = OperateProvider.getInstance().getConfig();
        // As in a new process: no config yet, the carrier library not initialised.
        OperateProvider.getInstance().setConfig(null);
        Field initialized = Class.forName("com.mivaria.operate.account.onekey.QuickLoginInitPreload").getField("initialized");
        Field entries = PreloadDataProvider.class.getDeclaredField("ENTRIES");
        initialized.setAccessible(true);
        entries.setAccessible(true);
        // The target is null because both fields are static.
        initialized.setBoolean(null, false);
        ((Map<?, ?>) entries.get(null)).remove("preload://quick_login/init");
        // Cleared so the check below can show that no client was made without a config.
        LoginNonPassword.client = null;
        try {
            TheeOperate.login(game, result::set);
            shown(LoginDialog.class);
            assertNull(LoginNonPassword.client);
        } finally {
            OperateProvider.getInstance().setConfig(config);
        }

        // A second init fetches the config; the wait then shows that the client is created once
        // the config arrives, with the game id from TheeOptions as its appId.
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        TestHost.await(() -> LoginNonPassword.client != null);
        assertEquals(TestHost.GAME_ID, LoginNonPassword.client.appId);
    }

    @Test
    public void passwordLoginPicksAnAccountAndAddsOne() throws Exception {
        start();
        // After the login succeeds, the selector lists demo's sub-accounts.
        passwordLogin(shown(LoginDialog.class), "demo", "demo123");
        AccountSelectorDialog selector = shown(AccountSelectorDialog.class);
        // The presenter records the login type and account as soon as the password login succeeds,
        // before any sub-account is picked.
        assertEquals("password", LoginPresenter.getInstance().getLoginType());
        assertEquals("demo", LoginPresenter.getInstance().getLastAccount());
        // The row count before adding, so the wait below can tell when the new row appears.
        int accounts = ((ViewGroup) view(selector, "thee_ope_account_selector_id_ll_list")).getChildCount();

        click(selector, "thee_ope_account_selector_id_tv_add");
        // The add is asynchronous, and the list must grow by exactly one row.
        TestHost.await(() -> ((ViewGroup) view(selector, "thee_ope_account_selector_id_ll_list")).getChildCount() == accounts + 1);
        // The top row after the add is a-20001-1, as asserted below.
        pick(selector, 0);
        awaitResult();

        assertTrue(result.get().success());
        assertTrue(TheeOperate.isLogin());
        assertEquals("a-20001-1", OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount());
    }

    @Test
    public void wrongPasswordAndServerTipsShowTheTipsDialogWhoseConfirmGoesToSms() throws Exception {
        start();
        LoginDialog dialog = shown(LoginDialog.class);
        // This account and password are rejected, and the client shows the tips dialog with the
        // message checked next.
        passwordLogin(dialog, "13800000001", "wrong");
        ErrorTipsDialog tips = shown(ErrorTipsDialog.class);
        assertEquals("账号或密码错误", ((TextView) view(tips, "thee_ope_support_id_message")).getText().toString());
        // The negative button closes the tips and leaves the password panel with its forget link
        // showing.
        click(tips, "thee_ope_support_id_negative");
        assertEquals(View.VISIBLE, view(dialog, "thee_ope_account_psw_id_tv_forget").getVisibility());

        // The protocol box is still ticked from the first try, so only the fields and the login
        // button are used here.
        type(dialog, "thee_ope_account_psw_id_edt_phone", "locked");
        type(dialog, "thee_ope_account_psw_id_edt_code", "locked123");
        click(dialog, "thee_ope_account_psw_id_tv_login");
        // Waits for a second tips dialog, other than the first, to become the latest one shown.
        TestHost.await(() -> ShadowDialog.getLatestDialog() != tips && ShadowDialog.getLatestDialog() instanceof ErrorTipsDialog);
        ErrorTipsDialog serverTips = (ErrorTipsDialog) ShadowDialog.getLatestDialog();
        assertEquals("密码错误次数过多，请使用验证码登录", ((TextView) view(serverTips, "thee_ope_support_id_message")).getText().toString());
        // The positive button switches the login dialog to the mobile panel checked next.
        click(serverTips, "thee_ope_support_id_positive");

        assertEquals(View.VISIBLE, view(dialog, "thee_ope_account_mobile_id_ll_container").getVisibility());
        // Neither failure ends the login, so the callback has not fired.
        assertNull(result.get());
    }

    @Test
    public void newDeviceVerifiesThenRetriesWithItsPassToken() throws Exception {
        start();
        passwordLogin(shown(LoginDialog.class), "guard", "guard123");
        // The guard account calls for device verification, so this dialog comes before the
        // selector.
        DeviceVerifyDialog verify = shown(DeviceVerifyDialog.class);
        click(verify, "thee_ope_account_verify_id_tv_send");
        // Polls the server until it has issued a device code for guard, then types that code in.
        TestHost.await(() -> LoginActions.verifyCode(server, "device", "guard") != null);
        type(verify, "thee_ope_account_verify_id_edt_code", LoginActions.verifyCode(server, "device", "guard"));
        click(verify, "thee_ope_account_verify_id_tv_confirm");

        pick(shown(AccountSelectorDialog.class), 0);
        awaitResult();
        assertTrue(result.get().success());
        // The token the presenter keeps for guard must equal the pass_token of the last
        // login-password call, which shows that the retry carried it.
        String passToken = LoginPresenter.getInstance().getDeviceVerifyToken("guard");
        assertEquals(passToken, server.calls("login-password").get(server.calls("login-password").size() - 1).param("pass_token"));
    }

    @Test
    public void smsLoginRegistersANewPhoneAndTakesItsFirstAccount() throws Exception {
        start();
        LoginDialog dialog = shown(LoginDialog.class);
        type(dialog, "thee_ope_account_mobile_id_edt_phone", "13800000009");
        click(dialog, "thee_ope_account_mobile_id_tv_code");
        // The tips line appears only once the reply to the code request arrives.
        TestHost.await(() -> view(dialog, "thee_ope_account_mobile_id_tv_tips").getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(dialog, "thee_ope_account_mobile_id_tv_tips")).getText().toString().contains("1069000000"));

        type(dialog, "thee_ope_account_mobile_id_edt_phone", "13800000077");
        click(dialog, "thee_ope_account_mobile_id_tv_code");
        // The code button is disabled once the request goes through, which signals that the server
        // now holds a code.
        TestHost.await(() -> !view(dialog, "thee_ope_account_mobile_id_tv_code").isEnabled());
        // The code is read back from the server, as a user would read it from the message.
        type(dialog, "thee_ope_account_mobile_id_edt_code", LoginActions.smsCode(server, "13800000077"));
        click(dialog, "thee_ope_account_id_cb_protocol");
        click(dialog, "thee_ope_account_mobile_id_tv_login");
        awaitResult();

        assertTrue(result.get().success());
        assertEquals("phone", LoginPresenter.getInstance().getLoginType());
        // A new phone gets a new uid, so only the -1 suffix of its first sub-account can be
        // checked.
        assertTrue(OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount().endsWith("-1"));
    }

    @Test
    public void oneKeyLoginAsksForTheProtocolThenLogsTheDevicesNumberIn() throws Exception {
        // The masked number comes from the device, which needs READ_PHONE_STATE granted and a line
        // number set on the TelephonyManager shadow before start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("13800000001");
        start();
        LoginDialog dialog = shown(LoginDialog.class);
        // The first three and last four digits are kept; the middle four show as asterisks.
        assertEquals("138****0001", ((TextView) view(dialog, "thee_ope_account_onekey_id_tv_mobile")).getText().toString());

        click(dialog, "thee_ope_account_onekey_id_tv_login");
        // One-key login first asks for the protocol in its own dialog, and accepting it lets the
        // login go on.
        click(shown(CheckProtocolDialog.class), "thee_ope_account_check_protocol_id_tv_accept");
        // Row 1 gives a-20001-2, as asserted below.
        pick(shown(AccountSelectorDialog.class), 1);
        awaitResult();

        assertTrue(result.get().success());
        assertEquals("onekey", LoginPresenter.getInstance().getLoginType());
        assertEquals("a-20001-2", OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount());
    }

    @Test
    public void autoLoginAuthorisesTheDefaultAccountInTheBubbleAndSwitchesFromIt() throws Exception {
        Activity game = init();
        TestHost.storeLogin(game, "deflt", "deflt123");
        TheeOperate.login(game, result::set);
        awaitResult();
        assertTrue(result.get().success());
        assertEquals("a-20002-2", OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount());
        // No LoginDialog may have been shown at any point.
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoginDialog).count());

        // The bubble is the latest popup, and its switch icon opens AccountChangeDialog.
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Cleared so that awaitResult waits for the switch rather than returning the first login's
        // result.
        result.set(null);
        bubble.getContentView().findViewById(Res.id("thee_ope_account_default_iv_switch")).performClick();
        pick(shown(AccountChangeDialog.class), 0);
        awaitResult();
        // Row 0 of the change dialog is a-20002-1.
        assertEquals("a-20002-1", OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount());
    }

    @Test
    public void defaultAccountBlockedGivesTheSelector() throws Exception {
        // Edits the server's game config in place, so the next init reads default_account_login as
        // 0.
        JSONObject login = server.data.getJSONObject("games").getJSONObject(TestHost.GAME_ID)
                .getJSONObject("config").getJSONObject("login");
        login.put("default_account_login", 0);
        Activity game;
        try {
            game = init();
        } finally {
            // Puts the flag back right after init, even if init fails, so other tests get 1.
            login.put("default_account_login", 1);
        }
        TestHost.storeLogin(game, "deflt", "deflt123");
        TheeOperate.login(game, result::set);
        // With default-account login off, the stored login opens the selector instead, and row 1
        // is a-20002-2.
        pick(shown(AccountSelectorDialog.class), 1);
        awaitResult();
        assertEquals("a-20002-2", OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount());
    }
}
