package com.mivaria.operate.support.app;

import android.app.Activity;

/**
 * A question with confirm/cancel buttons, all given by the Builder.
 */
public class ConfirmDialog extends AbsDialog {

    public ConfirmDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }
}
