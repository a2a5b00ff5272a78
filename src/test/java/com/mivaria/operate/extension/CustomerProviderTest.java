/*
 * Checks that opening customer service asks the test server's "conf" endpoint for a model tied to
 * the current token, keeps that model while the token stays the same, and opens an OperateActivity
 * page whose fragment class, title and URL come from the model. Each test starts from a landscape
 * host with the provider's cached model cleared, and tearDown logs out through Logins so the next
 * test starts as a guest. Counts of "conf" calls are taken before each action, so the assertions
 * compare differences and do not depend on calls made during setup.
 */
package com.mivaria.operate.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.extension.ics.CustomerServiceFragment54;
import com.mivaria.operate.extension.ics.FeedbackFragment;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.app.HtmlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomerProviderTest {

    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = TestHost.game();
        TestHost.init(game, TheeOptions.ORIENTATION_LANDSCAPE);
        // Clearing the cached model makes the first openCustomer in each test go to the server; a
        // model left by an earlier test would be reused and throw the call counts off by one.
        CustomerProvider.getInstance().model = null;
    }

    @After
    public void tearDown() {
        Logins.logout();
    }

    /**
     * Every request the test server recorded on the "conf" path, in arrival order, so an index
     * taken before an action points at the request that action made.
     */
    private static List<OperateServer.Call> confCalls() throws Exception {
        return TestHost.server().calls("conf");
    }

    /**
     * Waits until the host has started an activity, then pops that intent so a later call sees
     * only the next one, and checks that it targets OperateActivity.
     */
    private Intent opened() throws Exception {
        TestHost.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theServicePageOpensWithTheModelOfTheCurrentToken() throws Exception {
        UserInfoEntity user = Logins.login("a-20001-1");
        // Baseline, so that get(before) below is the first conf request made by openCustomer.
        int before = confCalls().size();

        CustomerProvider.getInstance().openCustomer(game);

        Intent page = opened();
        OperateServer.Call call = confCalls().get(before);
        assertEquals("customer", call.param("func"));
        assertEquals(user.getToken(), call.param("token"));
        // The request carries two tokens: the authorised sub-account token as a parameter and the
        // stored platform login token as the mtoken header.
        assertEquals(OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken(), call.headers.get("mtoken"));
        assertEquals(CustomerServiceFragment54.class.getName(), page.getStringExtra(HtmlFragment.EXTRA_CLASS));
        assertEquals("在线客服", page.getStringExtra(HtmlFragment.EXTRA_TITLE));
        // The page URL ends with the customer page and the account id of the logged-in
        // sub-account.
        assertTrue(page.getStringExtra(HtmlFragment.EXTRA_URL).endsWith("/files/uc_customer.html?account=a-20001-1"));

        // The same token: the model is reused without asking the server.
        CustomerProvider.getInstance().openCustomer(game);
        opened();
        // Only one conf call across both opens shows that the second open reused the cached model.
        assertEquals(before + 1, confCalls().size());
    }

    @Test
    public void theModelIsFetchedAgainWhenTheTokenChanges() throws Exception {
        // No login has happened yet, so this open runs as a guest.
        CustomerProvider.getInstance().openCustomer(game);
        Intent guest = opened();
        // A guest gets the feedback fragment with navigation extra 2, not the customer service
        // fragment.
        assertEquals(FeedbackFragment.class.getName(), guest.getStringExtra(HtmlFragment.EXTRA_CLASS));
        assertEquals(2, guest.getIntExtra(HtmlFragment.EXTRA_NAVIGATION, 0));
        int before = confCalls().size();

        Logins.login("a-20001-2");
        CustomerProvider.getInstance().openCustomer(game);

        Intent user = opened();
        // Logging in changed the token, so the guest model no longer matches and exactly one new
        // conf call is made.
        assertEquals(before + 1, confCalls().size());
        assertEquals(CustomerServiceFragment54.class.getName(), user.getStringExtra(HtmlFragment.EXTRA_CLASS));
    }

    @Test
    public void aRefusedRequestToastsAndOpensNothing() throws Exception {
        Logins.login("a-20001-1");
        // Overwrites the stored login entity's token, so the mtoken header sent with the request
        // is one the server never issued.
        OperateProvider.getInstance().getUserProvider().getLoginEntity().token = "not-issued";
        int before = confCalls().size();

        CustomerProvider.getInstance().openCustomer(game);

        // The toast appears only after the response arrives, so the test waits for it rather than
        // asserting at once.
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The request is still sent once; the refusal shows the expected toast and starts no
        // activity.
        assertEquals(before + 1, confCalls().size());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
