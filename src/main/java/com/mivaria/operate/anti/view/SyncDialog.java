package com.mivaria.operate.anti.view;

import android.app.Activity;

import com.mivaria.operate.support.app.AbsDialog;

/**
 * Base of the anti-addiction dialogs; dismissAll closes the ones shown over an activity.
 */
public class SyncDialog extends AbsDialog {

    public SyncDialog(Activity activity, Builder builder) {
        super(activity, builder);
        setOwnerActivity(activity);
    }

    public static void dismissAll(Activity activity) {
        dismissAll(activity, SyncDialog.class);
    }
}
