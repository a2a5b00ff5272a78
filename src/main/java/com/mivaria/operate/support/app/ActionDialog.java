package com.mivaria.operate.support.app;

import android.app.Activity;

/**
 * A dialog with its own layout: the Builder's title, message and buttons are bound as in
 * AbsDialog, then bindViews fills the rest.
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    public void initViews() {
        super.initViews();
        bindViews();
    }

    public abstract void bindViews();
}
