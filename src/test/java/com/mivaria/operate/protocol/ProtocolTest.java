/*
 * Robolectric tests for the protocol consent flow against the TestHost server: the consent dialog
 * shown at init, the decline and quit answers, the retry dialog after a network failure, the login
 * protocol, upgrade dialogs and the login check dialog. Each test builds its activity through
 * game(), which gives it its own ANDROID_ID and channel and clears the local passed flag, so
 * server-side consent records from one test never decide another. Callbacks write into an
 * AtomicReference that await() polls through TestHost.await. Dialogs are found among Robolectric's
 * shown dialogs and driven by clicking their views by resource id.
 */
package com.mivaria.operate.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginDialog;
import com.mivaria.operate.account.dialog.ProtocolEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.server.ProtocolActions;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.persist.PublicSetting;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Reassigned from TestHost.server() before every test; logs() and the call checks read the
     * requests this server has recorded, so counts taken before an action can be compared with
     * counts after it.
     */
    private static OperateServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
    }

    /** The consent log's reply lands in the test that sent it. */
    @After
    public void tearDown() throws Exception {
        TestHost.settle();
        // game() writes a per-test channel into PublicSetting, and emptying it here keeps the next
        // test from starting on that channel.
        PublicSetting.set(RuntimeEnvironment.getApplication(), "sdk_channel_id", "");
    }

    /**
     * A game on its own device id and channel, so the server's consent state is its own, that
     * hasn't passed the protocol here.
     */
    private static Activity game(String deviceId, String channel) throws Exception {
        Activity game = TestHost.game();
        // Without clearing the local flag, init would treat the device as already passed and the
        // consent dialog or server check under test would not happen.
        OperateProvider.getInstance().setProtocolPassed(false);
        // The server keys consent by this id, which is why the tests later look for it in
        // ProtocolActions.passed(server).
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        PublicSetting.set(RuntimeEnvironment.getApplication(), "sdk_channel_id", channel);
        return game;
    }

    private static AtomicReference<AlResult<Void>> init(Activity game) {
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        // The callback only fills the reference when init answers, so it stays null until then and
        // await() can wait on it.
        TheeOperate.init(game, new TheeOptions(TestHost.GAME_ID, TheeOptions.ORIENTATION_PORTRAIT), result::set);
        return result;
    }

    /**
     * Polls until some dialog of the given type is showing. When several match, the last one in
     * Robolectric's shown list wins because the loop keeps overwriting found.
     */
    private static <D extends Dialog> D awaitShown(Class<D> type) throws Exception {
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
     * Unlike awaitShown, this ignores isShowing, so dismissed dialogs still count; a count of 1
     * after a second flow proves that no new dialog of that type was ever shown.
     */
    private static int countShown(Class<?> type) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += type.isInstance(dialog) ? 1 : 0;
        }
        return count;
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
    }

    /**
     * Blocks through TestHost.await until the callback has fired, then returns that result.
     */
    private static AlResult<Void> await(AtomicReference<AlResult<Void>> result) throws Exception {
        TestHost.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Only the consent-log endpoint; tests read the "type" param of the newest entry or compare
     * list sizes.
     */
    private static List<OperateServer.Call> logs() {
        return server.calls("gameAgreement-saveLog");
    }

    @Test
    public void agreeingAtInitLogsConsentAndTheServerThenAnswersPassed() throws Exception {
        Activity game = game("proto-agree", "");
        AtomicReference<AlResult<Void>> first = init(game);

        ProtocolDialog dialog = awaitShown(ProtocolDialog.class);
        // The latest label fetch must have gone to a v1.0 path.
        assertTrue(server.calls("label-single").get(server.calls("label-single").size() - 1).path.contains("/v1.0/"));
        assertEquals("用户协议与隐私政策", text(dialog, "thee_ope_login_protocol_id_atv_title"));
        assertEquals("不同意", text(dialog, "thee_ope_support_id_negative"));
        // The positive button is the agree action; it should finish the pending init successfully.
        click(dialog, "thee_ope_support_id_positive");

        assertTrue(await(first).success());
        assertTrue(ProtocolTrace.isPassed());
        TestHost.await(() -> ProtocolActions.passed(server).contains("proto-agree"));
        // An agreement is logged to the server with type "2".
        assertEquals("2", logs().get(logs().size() - 1).param("type"));

        // Code 10000: with the local flag gone, the server's record passes the device.
        OperateProvider.getInstance().setProtocolPassed(false);
        // No new ProtocolDialog appears on this second init: the first one is no longer showing
        // and the count of shown ones is still 1.
        assertTrue(await(init(game)).success());
        assertTrue(ProtocolTrace.isPassed());
        assertFalse(dialog.isShowing());
        assertEquals(1, countShown(ProtocolDialog.class));
    }

    @Test
    public void refusingAnswersCode1AndTheKillButtonCode5() throws Exception {
        // Snapshot of consent logs, so the end of the test can prove that neither declining nor
        // quitting sent one.
        int logsBefore = logs().size();
        AtomicReference<AlResult<Void>> declined = init(game("proto-decline", ""));
        click(awaitShown(ProtocolDialog.class), "thee_ope_support_id_negative");
        // On the default channel the negative button answers code 1 and the result is not a
        // success.
        assertEquals(1, await(declined).code());
        assertFalse(declined.get().success());

        // The "strict" channel gives the negative button a different label, and clicking it
        // answers code 5 instead of 1.
        AtomicReference<AlResult<Void>> killed = init(game("proto-kill", "strict"));
        ProtocolDialog dialog = awaitShown(ProtocolDialog.class);
        assertEquals("退出游戏", text(dialog, "thee_ope_support_id_negative"));
        click(dialog, "thee_ope_support_id_negative");
        assertEquals(5, await(killed).code());

        assertFalse(ProtocolTrace.isPassed());
        assertEquals(logsBefore, logs().size());
    }

    @Test
    public void aNetworkFailureShowsTheRetryDialogAndRetryFetchesAgain() throws Exception {
        Activity game = game("proto-offline", "");
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        OperateProvider.getInstance().setProtocolPassed(false);
        // Kept so that the default proxy can be put back both before the retry and in the finally
        // block.
        ProxySelector direct = ProxySelector.getDefault();
        int deadPort;
        // Port 0 asks for any free port; once the socket is closed nothing listens there, so
        // routing every connection through it as a proxy makes the agreement fetch fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", deadPort)));
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        try {
            ProtocolController.fetchAgreement(game, result::set);
            NetworkErrorDialog retry = awaitShown(NetworkErrorDialog.class);
            assertEquals(Res.getString(Res.string("thee_network_error_normal")), text(retry, "thee_ope_support_id_message"));
            // While the retry dialog is up the fetch has not answered, so the callback must still
            // be empty.
            assertNull(result.get());
            // Restored before clicking retry so the second fetch can reach the server and show the
            // protocol dialog.
            ProxySelector.setDefault(direct);

            click(retry, "thee_ope_support_id_positive");
            assertFalse(retry.isShowing());
            awaitShown(ProtocolDialog.class);
        } finally {
            // Runs even when an assertion fails, so later tests are not left routed to the dead
            // port.
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void loginProtocolShowsThePreloadedLabelAndAcceptingPasses() throws Exception {
        // The "open" channel's init label is empty: init answers OK without passing.
        Activity game = game("proto-login", "open");
        assertTrue(await(init(game)).success());
        assertFalse(ProtocolTrace.isPassed());

        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        // The device has not passed here, so showProtocolDialog shows the login protocol dialog
        // and reports through result.
        ProtocolController.showProtocolDialog(game, result::set);
        ProtocolDialog dialog = awaitShown(ProtocolDialog.class);
        assertEquals("登录协议", text(dialog, "thee_ope_login_protocol_id_atv_title"));
        assertEquals("同意并登录", text(dialog, "thee_ope_support_id_positive"));
        // Accepting must both answer success and record the pass on the server for this device id.
        click(dialog, "thee_ope_support_id_positive");

        assertTrue(await(result).success());
        assertTrue(ProtocolTrace.isPassed());
        TestHost.await(() -> ProtocolActions.passed(server).contains("proto-login"));
    }

    @Test
    public void anUpgradeIsShownOnceAcceptedForItsIdAndVersion() throws Exception {
        Activity game = game("proto-upgrade", "upgrade");
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);

        // Passed already: straight to the upgrade check.
        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        ProtocolController.showProtocolDialog(game, result::set);
        ProtocolUpgradeDialog dialog = awaitShown(ProtocolUpgradeDialog.class);
        assertEquals("协议更新", text(dialog, "thee_ope_login_protocol_id_atv_title"));
        click(dialog, "thee_ope_support_id_positive");
        assertTrue(await(result).success());
        // The accepted record joins the device id with the upgrade's id and version, which are 12
        // and 3 for the "upgrade" channel.
        TestHost.await(() -> ProtocolActions.accepted(server).contains("proto-upgrade/12/3"));

        // Accepted: the server answers code 1, which is OK with no dialog.
        AtomicReference<AlResult<Void>> again = new AtomicReference<>();
        // Calls the upgrade check directly; the shown-count staying at 1 proves it answered
        // without a second dialog.
        ProtocolUpgradeModel.checkUpgrade(again::set);
        assertTrue(await(again).success());
        assertEquals(1, countShown(ProtocolUpgradeDialog.class));
    }

    @Test
    public void quittingAnUpgradeAtAutoLoginShowsTheTipsAndTheLoginGoesOnInItsDialog() throws Exception {
        Activity game = game("proto-quit", "quit");
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        // A stored account makes Login.login take the auto-login path, where the upgrade dialog
        // appears first.
        TestHost.storeLogin(game, "deflt", "deflt123");

        AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        Login.getInstance().login(game, result::set);
        // Refusing the upgrade during auto-login shows the tips ConfirmDialog and then falls back
        // to the LoginDialog rather than ending the login.
        click(awaitShown(ProtocolUpgradeDialog.class), "thee_ope_support_id_negative");
        assertEquals("未同意协议，无法继续登录", text(awaitShown(ConfirmDialog.class), "thee_ope_support_id_message"));
        click(awaitShown(LoginDialog.class), "thee_ope_account_id_iv_close");
        // Closing the LoginDialog is what finally answers the pending login, with code 1.
        assertEquals(1, await(result).code());
    }

    @Test
    public void theLoginCheckShowsTheTipsOfItsWayAndOnlyAcceptCallsBack() throws Exception {
        Activity game = game("proto-check", "");
        TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);
        // The tips text is chosen by the way passed to the dialog: "password" reads password_tips
        // and "phone" reads phone_tips.
        JSONObject json = new JSONObject().put("title", "请先阅读并同意协议")
                .put("password_tips", "账号密码登录需同意协议").put("phone_tips", "手机号登录需同意协议").put("accept_text", "同意");

        AtomicReference<AlResult<Void>> accepted = new AtomicReference<>();
        CheckProtocolDialog dialog = new CheckProtocolDialog(game, new ProtocolEntity(json), "password", accepted::set);
        dialog.show();
        assertEquals("请先阅读并同意协议", text(dialog, "thee_ope_account_check_protocol_id_atv_title"));
        assertEquals("账号密码登录需同意协议", text(dialog, "thee_ope_account_check_protocol_id_atv_tips"));
        click(dialog, "thee_ope_account_check_protocol_id_tv_accept");
        assertTrue(await(accepted).success());
        // Accepting both calls back with success and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // An empty accept_text hides the accept button (GONE), leaving only the close button.
        json.put("accept_text", "");
        AtomicReference<AlResult<Void>> closed = new AtomicReference<>();
        CheckProtocolDialog noAccept = new CheckProtocolDialog(game, new ProtocolEntity(json), "phone", closed::set);
        noAccept.show();
        assertEquals("手机号登录需同意协议", text(noAccept, "thee_ope_account_check_protocol_id_atv_tips"));
        assertEquals(View.GONE, noAccept.findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept")).getVisibility());
        click(noAccept, "thee_ope_account_check_protocol_id_iv_close");
        assertFalse(noAccept.isShowing());
        // Closing dismisses the dialog without calling back, so only accepting ever answers.
        assertNull(closed.get());
    }
}
