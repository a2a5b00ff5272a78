/*
 * Opens the customer-service page with its title bar and gives the page a basicNativeApi bridge
 * whose dismiss closes it.
 */
package com.mivaria.operate.extension.ics;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * The customer-service page, under its title bar; the page's dismiss closes it.
 */
public class CustomerServiceFragment54 extends HtmlFragment {

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        webView.addJsInterface(new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                // Bridge methods run off the UI thread, so the close is posted to it.
                activity.runOnUiThread(CustomerServiceFragment54.this::close);
            }
        }, "basicNativeApi");
    }
}
