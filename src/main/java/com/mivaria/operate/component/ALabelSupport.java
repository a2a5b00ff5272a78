package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * Opens a label clicked in an AlignTextView: its href is shown as a web page over the game.
 */
public class ALabelSupport {

    public static void handleLabel(Activity activity, String label) {
        HtmlFragment.Creator().clazz(HtmlFragment.class).url(label).start(activity, OperateActivity.class);
    }
}
