package com.mivaria.operate.component.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * The page's basic bridge ("basicNativeApi"). Its holder overrides dismiss to close itself; the
 * keyboard monitor tells the page about the soft keyboard through it.
 */
public class BasicJsInterface {

    protected final Activity activity;
    protected final AlWebView webView;

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The page asks to be closed; a holder that can close overrides this.
     */
    @JavascriptInterface
    public void dismiss() {
        AlLog.v("[basicJs] dismiss: nothing to close here");
    }

    /**
     * Tells the page the keyboard was shown or hidden, with its last known height in pixels.
     */
    public void onKeyboardChanged(boolean visible, int height) {
        webView.invokeJsMethod("basicJsApi.onKeyboardChanged", visible, height);
    }
}
