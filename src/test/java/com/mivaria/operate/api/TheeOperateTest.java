/*
 * Checks under Robolectric that TheeOperate.init sends a POST config request with the common
 * params to the run-wide test server and keeps the parsed config. It also checks that ApiProvider
 * builds its addresses from the domain that TestHost.game stores as sdk_api_domain.
 */
package com.mivaria.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.OperateServer;
import com.mivaria.operate.support.AlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheeOperateTest {

    @Test
    public void initFetchesTheConfigWithTheCommonParams() throws Exception {
        Activity game = TestHost.game();
        // The server is shared across the run and earlier tests may already have fetched the
        // config, so the new call sits at index before.
        int before = TestHost.server().calls("config").size();

        AlResult<Void> result = TestHost.init(game, TheeOptions.ORIENTATION_PORTRAIT);

        assertTrue(result.message(), result.success());
        OperateServer.Call call = TestHost.server().calls("config").get(before);
        assertEquals("POST", call.method);
        assertEquals(TestHost.GAME_ID, call.param("game_id"));
        assertEquals("android", call.param("platform"));
        ConfigModel config = OperateProvider.getInstance().getConfig();
        assertEquals("Demo Game", config.basic.gameName);
        assertEquals(TestHost.GAME_ID, config.gameId);
        assertTrue(config.login.quickSwitch);
    }

    @Test
    public void apiAddressesFollowTheSetDomain() throws Exception {
        TestHost.init(TestHost.game(), TheeOptions.ORIENTATION_LANDSCAPE);
        String domain = TestHost.server().url();

        // udb takes a group and an action, so ("user", "login") gives
        // <domain>/udb/user/sdk/v2.0/login. stk and cloudgame take only the action under their own
        // prefix.
        assertEquals(domain + "/udb/user/sdk/v2.0/login", ApiProvider.buildUdbUrl("user", "login"));
        assertEquals(domain + "/stk/sdk/v2.0/config", ApiProvider.buildStkUrl("config"));
        assertEquals(domain + "/cloudgame/sdk/v2.0/start", ApiProvider.buildCloudgameUrl("start"));
        assertEquals("test", ApiProvider.getEnvironment());
        assertEquals(domain + "/stat/collect", ApiProvider.getStatisticsImageUrl());
    }
}
