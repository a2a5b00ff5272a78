package com.mivaria.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.support.network.NetworkContext;

import org.json.JSONObject;

/**
 * The SDK's web view: scripts and DOM storage on, pages loaded through the network recovery
 * lookup, main-frame load errors handed to an OnUrlErrorListener, and JS calls by name.
 */
public class AlWebView extends WebView {

    private OnUrlErrorListener urlErrorListener;

    public AlWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && urlErrorListener != null) {
                    urlErrorListener.onUrlError(request.getUrl().toString(), String.valueOf(error.getDescription()));
                }
            }
        });
    }

    public void setOnUrlErrorListener(OnUrlErrorListener listener) {
        this.urlErrorListener = listener;
    }

    /**
     * Loads url as mapped by the network recovery lookup.
     */
    public void reloadUrl(String url) {
        loadUrl(NetworkContext.recovery().lookup(url));
    }

    /**
     * The url the current page was opened with, or "" before any load.
     */
    public String getEntryUrl() {
        String url = getOriginalUrl();
        return url == null ? "" : url;
    }

    /**
     * Makes the page background transparent, so the page shows over the game.
     */
    public void setTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Lets media play without a user gesture.
     */
    public void allowMediaPlaybackWithoutGesture() {
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object jsInterface, String name) {
        addJavascriptInterface(jsInterface, name);
    }

    /**
     * Calls the page's global function method with args (strings quoted, others as JSON), on the
     * web view's thread.
     */
    public void invokeJsMethod(String method, Object... args) {
        StringBuilder script = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            script.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(JSONObject.wrap(args[i])));
        }
        script.append(')');
        post(() -> evaluateJavascript(script.toString(), null));
    }

    public interface OnUrlErrorListener {
        void onUrlError(String url, String description);
    }

    /**
     * A chrome client bound to one AlWebView.
     */
    public static class BaseWebChromeClient extends WebChromeClient {

        public final AlWebView webView;

        public BaseWebChromeClient(AlWebView webView) {
            this.webView = webView;
        }
    }
}
