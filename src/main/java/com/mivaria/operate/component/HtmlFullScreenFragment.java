package com.mivaria.operate.component;

import android.app.Activity;
import android.view.WindowManager;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * An HtmlFragment whose host activity covers the whole screen, without status or navigation bar.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    /**
     * The bars come back when the page leaves the screen, so they are hidden on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ActivityExt.hideVirtualNavigation(activity.getWindow());
        }
    }
}
