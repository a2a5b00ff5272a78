package com.mivaria.operate.account.dialog;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * Shows a failed password login's message. Confirm (SMS login) answers OK; the other button
 * answers code 1. The server's own tips (passThrough) get "got it" on that button, a wrong
 * password gets "try again".
 */
public class ErrorTipsDialog extends BaseLoginDialog {

    @SuppressWarnings("unchecked")
    public ErrorTipsDialog(Activity activity, String message, boolean passThrough, AlListener<Void> listener) {
        super(activity, new Builder().cancelable(false).message(message)
                .positiveButton(Res.string("thee_ope_account_sms_login"), (dialog, which) -> {
                    dialog.dismiss();
                    listener.onFinished(AlResult.OK);
                })
                .negativeButton(Res.string(passThrough ? "thee_ope_account_got_it" : "thee_ope_account_retry_password"), (dialog, which) -> {
                    dialog.dismiss();
                    listener.onFinished(new AlResult<>(1, false, ""));
                }));
    }
}
