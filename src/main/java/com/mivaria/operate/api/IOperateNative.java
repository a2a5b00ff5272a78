package com.mivaria.operate.api;

import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A native bridge the game-tool part hands a page; it is added to the web view under name().
 */
public interface IOperateNative {

    String name();

    /**
     * Makes the game-tool part's bridge for one web view.
     */
    interface Factory {
        IOperateNative newImplNative(AlWebView webView);
    }
}
