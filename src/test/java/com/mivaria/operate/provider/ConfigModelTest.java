/*
 * Tests ConfigModel.parse on JSON: an empty object must give each section its default, and a
 * filled object checks how values are converted, clamped or mapped. Each test first runs
 * TestHost.init in landscape so the SDK is initialised before parsing.
 */
package com.mivaria.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.TestHost;
import com.mivaria.operate.api.TheeOptions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {

    @Before
    public void setUp() throws Exception {
        TestHost.init(TestHost.game(), TheeOptions.ORIENTATION_LANDSCAPE);
    }

    /**
     * Builds a fresh model on each call, so no values carry over between parses.
     */
    private static ConfigModel parse(String json) throws Exception {
        ConfigModel model = new ConfigModel();
        model.parse(new JSONObject(json));
        return model;
    }

    @Test
    public void missingSectionsGetTheirDefaults() throws Exception {
        // With every section missing, each field keeps the default it is given when its section is
        // absent.
        ConfigModel model = parse("{}");

        assertFalse(model.login.quickSwitch);
        assertNull(model.login.platformLogin);
        assertTrue(model.gameContent.registerSwitch);
        assertEquals(50, model.statistics.heartbeatTime);
        assertEquals(3600000L, model.system.restoreTime);
        assertEquals("{FCM_SECRET_PLACEHOLDER}", model.fcm.secret);
        // The default secret leaves secretSet false; a secret given in the JSON sets it to true.
        assertFalse(model.fcm.secretSet);
        assertEquals(75, model.fcm.defaultInterval);
        assertEquals("https://sdkftp.vendor.example/external/res/sdk_lint_helper.html", model.lintPrompt.issuesUrl);
        assertNull(model.lintPrompt.depSymbols);
        assertEquals(ConfigModel.SemConfig.STRATEGY_DISABLED, model.semConfig.sdkOaidStrategy);
    }

    @Test
    public void switchesFollowTheRulesTheirCommentsState() throws Exception {
        // login_type_conf is present but empty, default_interval is negative, captcha_switch is 1,
        // sdk_oaid_strategy is 2 and sem_config has tt and ks but no tx.
        ConfigModel model = parse("{\"login\":{\"login_type_conf\":{}},"
                + "\"fcm\":{\"secret\":\"abc\",\"default_interval\":-5,\"underage_retry_interval\":9},"
                + "\"sdk_check\":{\"issues_url\":\"https://h.example/a/sdk_lint_helper.html\",\"3rd_dep_symbols\":[]},"
                + "\"protect\":{\"captcha_switch\":1},"
                + "\"sem\":{\"sdk_oaid_strategy\":2,\"oaid\":{\"cert_url\":\"c\"},\"sem_config\":{\"tt\":{\"switch\":1},\"ks\":{\"switch\":0,\"appid\":\"k\"}}}}");

        assertTrue(model.login.quickSwitch);
        // The given secret is wrapped in braces: "abc" becomes "{abc}".
        assertEquals("{abc}", model.fcm.secret);
        assertTrue(model.fcm.secretSet);
        // The negative default_interval of -5 falls back to 75, while the underage retry interval
        // of 9 is kept as given.
        assertEquals(75, model.fcm.defaultInterval);
        assertEquals(9, model.fcm.underageRetryInterval);
        // A version directory is inserted before the file name of issues_url, and an empty
        // 3rd_dep_symbols array gives a zero-length array rather than null.
        assertEquals("https://h.example/a/1.13.0/sdk_lint_helper.html", model.lintPrompt.issuesUrl);
        assertEquals(0, model.lintPrompt.depSymbols.length);
        // captcha_switch set to 1 still leaves kickCheckEnabled false.
        assertFalse(model.protect.kickCheckEnabled);
        assertEquals(ConfigModel.SemConfig.STRATEGY_FORCED, model.semConfig.sdkOaidStrategy);
        assertTrue(model.semConfig.certUrlSet);
        assertTrue(model.semConfig.ttSwitch);
        assertFalse(model.semConfig.ksSwitch);
        // A ks switch of 0 turns ksSwitch off but still keeps its appid.
        assertEquals("k", model.semConfig.ksAppId);
        // With no tx entry under sem_config, txAppId is the empty string rather than null.
        assertEquals("", model.semConfig.txAppId);
    }
}
