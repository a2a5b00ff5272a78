/*
 * Drives the SDK end to end under Robolectric, the way a game would. It starts a local
 * OperateServer, points the stored "sdk_api_domain" setting at it, runs init and then login, and
 * taps through each dialog the SDK shows. Each SDK call gets a listener that stores its result in
 * an AtomicReference. awaitDialog and await poll that reference while idling the main looper, so
 * posted UI work and callbacks run on the test thread.
 */
package com.mivaria.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.PublicSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A plain game that starts the SDK against the replacement server: init, agree to the protocol,
 * login with the demo account, pick a sub-account. It prints what the SDK shows and returns, and
 * taps as a player would. Run: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        OperateServer server = OperateServer.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Stored before init, so the requests that init and login make go to the local server.
        PublicSetting.set(game, "sdk_api_domain", server.url());

        AtomicReference<AlResult<Void>> init = new AtomicReference<>();
        TheeOperate.init(game, new TheeOptions("1001", TheeOptions.ORIENTATION_LANDSCAPE), init::set);
        Dialog protocol = awaitDialog(init);
        print(protocol);
        // Accepting the protocol dialog lets init go on to report its result.
        tap(protocol, "thee_ope_support_id_positive");
        System.out.println("init: " + await(init));

        AtomicReference<AlResult<Void>> login = new AtomicReference<>();
        TheeOperate.login(game, login::set);
        Dialog loginDialog = awaitDialog(login);
        print(loginDialog);
        tap(loginDialog, "thee_ope_account_id_tv_second");
        ((EditText) loginDialog.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"))).setText("demo");
        ((EditText) loginDialog.findViewById(Res.id("thee_ope_account_psw_id_edt_code"))).setText("demo123");
        // Ticking the protocol box makes LoginDialog.checkProtocol run the password login at once
        // instead of opening CheckProtocolDialog.
        tap(loginDialog, "thee_ope_account_id_cb_protocol");
        tap(loginDialog, "thee_ope_account_psw_id_tv_login");
        Dialog accounts = awaitDialog(login);
        print(accounts);
        ((ViewGroup) accounts.findViewById(Res.id("thee_ope_account_selector_id_ll_list"))).getChildAt(0).performClick();
        // The row clicked above is the first one bindAccounts built; picking it lets the login
        // listener receive its result.
        System.out.println("login: " + await(login));
        server.stop();
    }

    private static void tap(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
    }

    /** Waits for the next dialog the SDK shows, or for the result if none comes. */
    private static Dialog awaitDialog(AtomicReference<?> result) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        // Each round idles the looper and then sleeps 5 ms, for at most 2000 rounds; the loop also
        // stops as soon as the listener has stored a result.
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog counts only if it is newer than the one seen before the call, is showing,
            // and has no "Progress" in its class name, so loading dialogs are passed over.
            if (latest != null && latest != before && latest.isShowing()
                    && latest.getClass().getSimpleName().indexOf("Progress") < 0) {
                return latest;
            }
            Thread.sleep(5);
        }
        // Reached when the result came first or time ran out; the message carries the result,
        // which is null on a timeout.
        throw new IllegalStateException("no dialog; result: " + result.get());
    }

    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 2000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /** Prints the texts a player sees in the dialog. */
    private static void print(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        // An anonymous subclass has an empty simple name, so its superclass supplies the name.
        Class<?> type = dialog.getClass().isAnonymousClass() ? dialog.getClass().getSuperclass() : dialog.getClass();
        System.out.println(type.getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children, so only the texts a
        // player can see are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so text typed into input fields is printed too; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
