package com.mivaria.operate.anti.view;

import android.app.Activity;

import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the anti-addiction dialogs; dismissAll closes the ones shown over an activity.
 */
public class SyncDialog extends AbsDialog {

    private static final List<SyncDialog> SHOWING = new ArrayList<>();

    public SyncDialog(Activity activity, Builder builder) {
        super(activity, builder);
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        super.show();
        SHOWING.add(this);
    }

    @Override
    public void dismiss() {
        SHOWING.remove(this);
        super.dismiss();
    }

    public static void dismissAll(Activity activity) {
        for (SyncDialog dialog : new ArrayList<>(SHOWING)) {
            if (dialog.getOwnerActivity() == activity) {
                dialog.dismiss();
            }
        }
    }
}
