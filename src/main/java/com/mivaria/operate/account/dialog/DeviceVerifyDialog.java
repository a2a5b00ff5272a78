/*
 * Asks the player for a code sent for the device check and trades it for a pass token. Both
 * buttons go through the shared LoginPresenter with the login source and TYPE_DEVICE. Replies are
 * read from their raw JSON; body yields an empty object on failure, so code reads as -1 and the
 * error branch runs. On success the token is stored for the source, the dialog closes and the
 * listener receives the token. Closing the dialog instead calls no listener here.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * Verifies a new device for a password login: a code sent to the account's phone is checked, and
 * the pass token the server gives for it is kept for the account and handed to the listener.
 */
public class DeviceVerifyDialog extends BaseLoginDialog {

    public static final String TYPE_DEVICE = "device";

    public final CheckEntity entity;
    public final String source;
    public final AlListener<String> listener;

    public DeviceVerifyDialog(Activity activity, CheckEntity entity, String source, AlListener<String> listener) {
        super(activity, new Builder().layout(Res.layout("thee_ope_account_device_verify_dialog"))
                .width(Res.dimen("thee_ope_account_dialog_width")).cancelable(true));
        this.entity = entity;
        this.source = source;
        this.listener = listener;
    }

    @Override
    public void initViews() {
        final LoginPresenter presenter = LoginPresenter.getInstance();
        final EditText etCode = findViewById(Res.id("thee_ope_account_verify_id_edt_code"));
        final TextView tvSend = findViewById(Res.id("thee_ope_account_verify_id_tv_send"));
        ((TextView) findViewById(Res.id("thee_ope_account_verify_id_tv_title"))).setText(entity.title);
        ((TextView) findViewById(Res.id("thee_ope_account_verify_id_tv_tips"))).setText(entity.tips);
        findViewById(Res.id("thee_ope_account_verify_id_iv_close")).setOnClickListener(v -> cancel());
        tvSend.setOnClickListener(v -> presenter.requestVerifyCode(source, TYPE_DEVICE, true, result -> {
            JSONObject body = body(result);
            if (body.optInt("code", -1) == ApiProvider.CODE_SUCCESS) {
                // The server's countdown is used when it gives one, else 60 seconds.
                countdown(tvSend, body.optJSONObject("result").optInt("countdown", 60));
                showSoftInput(etCode);
            } else {
                // A reply that arrived but failed shows the server's msg; a request that failed
                // shows the result's own message.
                ActivityExt.toast(result.success() ? body.optString("msg") : result.message());
            }
        }));
        findViewById(Res.id("thee_ope_account_verify_id_tv_confirm")).setOnClickListener(v -> {
            String code = etCode.getText().toString().trim();
            // The code is trimmed, and an empty code sends no request.
            if (TextUtils.isEmpty(code)) {
                ActivityExt.toast(Res.string("thee_ope_account_input_code"));
                return;
            }
            presenter.checkVerifyCode(source, code, TYPE_DEVICE, result -> {
                JSONObject body = body(result);
                if (body.optInt("code", -1) == ApiProvider.CODE_SUCCESS) {
                    String passToken = body.optJSONObject("result").optString("pass_token");
                    // Stored under the source, where getDeviceVerifyToken can find it for later
                    // logins of the same source.
                    presenter.saveDeviceVerifyToken(source, passToken);
                    dismiss();
                    // Code 0 and success true, with the pass token as the data.
                    listener.onFinished(new AlResult<>(0, true, "", passToken));
                } else {
                    ActivityExt.toast(result.success() ? body.optString("msg") : result.message());
                }
            });
        });
    }
}
