package com.mivaria.operate.component.web;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.PublicEvent;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.xbus.XBus;

import org.json.JSONObject;

/**
 * A page opened from a JSON such as a server reply: "url", "title", and the options
 * "transparent" (the page shows over the game, without a title bar) and "progress" ("none" hides
 * the load progress). The page's dismiss closes it; closing it posts PublicEvent 3.
 */
public class GeneralHtmlFragment extends HtmlFragment {

    /**
     * The JSON of the page last opened; the page reads its options from it.
     */
    private static JSONObject pageJson = new JSONObject();

    public static void show(Activity activity, JSONObject json) {
        pageJson = json;
        HtmlFragment.Creator()
                .clazz(GeneralHtmlFragment.class)
                .url(json.optString("url"))
                .title(json.optString("title"))
                .navigation(json.optBoolean("transparent") ? 2 : 0)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        webView.addJsInterface(new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                activity.runOnUiThread(GeneralHtmlFragment.this::close);
            }
        }, "basicNativeApi");
        if (pageJson.optBoolean("transparent")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getActivity().setTranslucent(true);
            }
            getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            contentView.setBackgroundColor(Color.TRANSPARENT);
            webView.setTransparent();
        }
        if ("none".equals(pageJson.optString("progress"))) {
            webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView));
            contentView.findViewById(Res.id("thee_ope_support_id_progress")).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityFinish() {
        XBus.singleton().post(PublicEvent.obtain(3));
    }
}
