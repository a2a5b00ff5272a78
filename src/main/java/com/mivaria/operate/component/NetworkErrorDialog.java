package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * Tells that the network failed, with the caller's buttons (such as retry and quit). It can't be
 * cancelled, so one of the buttons must answer it.
 */
public class NetworkErrorDialog extends AbsDialog {

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.message(Res.string("thee_network_error_normal")).cancelable(false));
    }
}
