package com.mivaria.operate.support.app;

import android.app.Activity;
import android.view.ViewGroup;

import com.mivaria.operate.support.Res;

/**
 * A loading indicator with a message. It cannot be cancelled by the user: the caller dismisses it
 * when its work ends.
 */
public class ProgressDialog extends AbsDialog {

    public ProgressDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    public static ProgressDialog show(Activity activity, int message) {
        ProgressDialog dialog = new ProgressDialog(activity, new Builder()
                .layout(Res.layout("thee_ope_support_progress_dialog"))
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .message(message)
                .cancelable(false));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
