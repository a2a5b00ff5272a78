package com.mivaria.operate.impl;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * The game tools' bridge on one page: pushes tool events to the page's script.
 */
public class OperateImplNative implements IOperateNative {

    private final AlWebView webView;

    public OperateImplNative(AlWebView webView) {
        this.webView = webView;
    }

    @Override
    public String name() {
        return "operateNative";
    }

    /**
     * Calls the page's operateJsApi.invokeCallBack(event, json).
     */
    public void invokeCallBack(String event, String json) {
        webView.invokeJsMethod("operateJsApi.invokeCallBack", event, json);
    }
}
