package com.mivaria.operate.extension.ics;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.web.BasicJsInterface;

/**
 * The feedback page customer service opens when the service page is off: full screen, no title
 * bar; the page's dismiss closes it.
 */
public class FeedbackFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        webView.addJsInterface(new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                activity.runOnUiThread(FeedbackFragment.this::close);
            }
        }, "basicNativeApi");
    }
}
