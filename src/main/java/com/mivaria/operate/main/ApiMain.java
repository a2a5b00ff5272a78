/*
 * Holds SDK dialog helpers; showTips builds a ConfirmDialog and shows it at once.
 */
package com.mivaria.operate.main;

import android.app.Activity;

import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

public class ApiMain {

    /**
     * A tips dialog whose one button closes it.
     */
    public static void showTips(Activity activity, int title, int message, int button) {
        // title, message and button are resource ids passed straight to the builder; none of them
        // is resolved to text here.
        new ConfirmDialog(activity, new AbsDialog.Builder().title(title).message(message)
                .positiveButton(button, (dialog, which) -> dialog.dismiss())).show();
    }
}
