package com.mivaria.operate.im;

import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * The chat page's bridge ("ssbq_chat"): hands the page the messages the IM service pushes.
 */
public class ChatJsInterface {

    private final AlWebView webView;

    public ChatJsInterface(AlWebView webView) {
        this.webView = webView;
    }

    public void onMessageReceived(String content) {
        webView.invokeJsMethod("chatJsApi.onMessageReceived", content);
    }
}
