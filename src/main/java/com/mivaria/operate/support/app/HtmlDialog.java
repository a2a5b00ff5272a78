package com.mivaria.operate.support.app;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A dialog showing a web page. Its layout holds an AlWebView (id thee_ope_support_id_webview) and
 * may hold the error view (thee_ope_support_webview_error) and a title bar
 * (thee_ope_support_id_title_bar), which navigation 2 hides.
 */
public class HtmlDialog extends AbsDialog {

    public final String url;
    public final int navigation;
    public AlWebView webView;
    public View errorView;

    public HtmlDialog(Activity activity, String url, int navigation, Builder builder) {
        super(activity, builder);
        this.url = url;
        this.navigation = navigation;
    }

    /**
     * Finds the web view and error view, then loads url.
     */
    @Override
    public void initViews() {
        super.initViews();
        View titleBar = findViewById(Res.id("thee_ope_support_id_title_bar"));
        if (titleBar != null) {
            titleBar.setVisibility(navigation == 2 ? View.GONE : View.VISIBLE);
        }
        errorView = findViewById(Res.id("thee_ope_support_id_error_view"));
        webView = findViewById(Res.id("thee_ope_support_id_webview"));
        webView.setOnUrlErrorListener(this::onUrlError);
        webView.reloadUrl(url);
    }

    /**
     * The main page failed to load: the error view is shown.
     */
    public void onUrlError(String url, String description) {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
