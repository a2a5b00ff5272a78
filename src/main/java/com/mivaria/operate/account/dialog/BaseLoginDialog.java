package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.Response;

import org.json.JSONObject;

/**
 * Base of the login dialogs: dismissAll closes the ones shown over an activity once the login
 * moves on.
 */
public class BaseLoginDialog extends AbsDialog {

    public BaseLoginDialog(Activity activity, Builder builder) {
        super(activity, builder);
        setOwnerActivity(activity);
    }

    public static void dismissAll(Activity activity) {
        dismissAll(activity, BaseLoginDialog.class);
    }

    public void showSoftInput(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The send-code button waits the given seconds before it can send again.
     */
    public static void countdown(final TextView button, int seconds) {
        button.setEnabled(false);
        new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText(Res.getString(Res.string("thee_ope_account_sms_countdown"), (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                button.setEnabled(true);
                button.setText(Res.string("thee_ope_account_sms_get_code"));
            }
        }.start();
    }

    /**
     * The JSON body of a raw reply; empty when there was none.
     */
    public static JSONObject body(AlResult<Response> result) {
        try {
            return new JSONObject(result.data().string());
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
