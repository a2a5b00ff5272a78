/*
 * Requests the current agreement-upgrade notice and either opens a dialog with it or reports the
 * failure to the listener. ProtocolUpgradeEntity decides success from the response and fills its
 * fields from the "info" object, and that entity is what the dialog receives.
 */
package com.mivaria.operate.protocol;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Fetches protocol upgrade info and shows it in a ProtocolUpgradeDialog.
 */
public class ProtocolUpgradeModel {

    /**
     * Built once when the class loads, from the stkBaseUrl value at that moment.
     */
    public static final String INDEX_URL = ApiProvider.stkBaseUrl + "gameAgreement-index";

    public static void checkUpgrade(AlListener<Void> listener) {
        ChainedMap map = OperateProvider.getInstance().getCommonParams();
        Request.post()
                .api(INDEX_URL)
                .body(map)
                .execute(ProtocolUpgradeEntity.class, r -> {
                    if(r.success()) {
                        // On success the listener is handed to the dialog instead of being called
                        // here.
                        new ProtocolUpgradeDialog(r.data(), listener).show();
                    }else{
                        // Code 1 is reported as code 0 with the flag true; any other code, for
                        // example 3, is passed on unchanged with the flag false, along with the
                        // server message.
                        listener.onFinished(new AlResult<>(r.code() == 1 ? 0 : r.code(), r.code() == 1, r.message()));
                    }
                });
    }

    public static class ProtocolUpgradeEntity implements ResponseModel {

        public String cancelText;
        public String cancelFunc;
        public String content;
        public String id;
        public String okText;
        public String okFunc;
        public String title;
        public String version;

        public String getCancelText() {
            return cancelText;
        }

        public String getCancelFunc() {
            return cancelFunc;
        }

        public String getContent() {
            return content;
        }

        public String getId() {
            return id;
        }

        public String getOkText() {
            return okText;
        }

        public String getOkFunc() {
            return okFunc;
        }

        public String getTitle() {
            return title;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Requires the "code" field to match CODE_SUCCESS (0) and "result" to be non-empty;
            // the HTTP status argument is not used.
            return new JSONLint()
                    .same(ApiProvider.CODE_SUCCESS, "code")
                    .notEmpty("result")
                    .on(response);
        }

        @Override
        public void parse(JSONObject response) {
            JSONObject json = response.optJSONObject("info");
            // Without an "info" object every field stays null.
            if(json == null) return;

            this.title = json.optString("title");
            this.content = json.optString("content");
            this.id = json.optString("id");
            this.version = json.optString("version");

            JSONObject ok = json.optJSONObject("btn_ok");
            // A missing button object leaves its name and function null, while a present object
            // that lacks a key yields an empty string from optString.
            this.okText = ok == null ? null : ok.optString("name");
            this.okFunc = ok == null ? null : ok.optString("func");

            JSONObject cancel = json.optJSONObject("btn_cancel");
            this.cancelText = cancel == null ? null : cancel.optString("name");
            this.cancelFunc = cancel == null ? null : cancel.optString("func");
        }
    }
}
