/*
 * Posts agreement log entries to the server behind a loading dialog, and keeps a persisted flag
 * recording that the agreement was passed.
 */
package com.mivaria.operate.protocol;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkPreference;

public class ProtocolTrace {

    public static final String SAVE_LOG_URL = ApiProvider.stkBaseUrl + "gameAgreement-saveLog";

    public static final String PASSED_KEY = "KEY_PROTOCOL_BY_PASSED";

    public static void saveLog(String id, String type, String version) {
        // The loading dialog is closed only from the request callback below.
        ProgressDialog loading = ProgressDialog.show(OperateProvider.getInstance().getCurrentActivity(), Res.string("thee_ope_loading"));
        ChainedMap map = OperateProvider.getInstance().getCommonParams();
        // An empty id or version is left out of the body rather than sent as an empty value.
        if (!TextUtils.isEmpty(id)) {
            map.put("id", id);
        }
        map.put("type", type);
        if (!TextUtils.isEmpty(version)) {
            map.put("version", version);
        }
        Request.post()
                .api(SAVE_LOG_URL)
                .body(map)
                .execute(r -> loading.dismiss());
    }

    public static void markPassed() {
        SdkPreference.set(PASSED_KEY, true);
    }

    public static boolean isPassed() {
        // Defaults to false until markPassed has stored true.
        return SdkPreference.get(PASSED_KEY, false);
    }
}
