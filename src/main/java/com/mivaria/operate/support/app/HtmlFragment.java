/*
 * Shows a URL in a fragment hosted by an activity. Creator stores the page's settings as Intent
 * extras and starts the given host, and onViewCreated reads the same keys back from the fragment's
 * arguments. From them it wires the title bar, progress bar, error view and web view, then loads
 * the url; close finishes the host.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A web page filling its host activity, with a title bar (hidden for navigation 2) that closes
 * it, a load progress bar and an error view that reloads on a tap. Opened with
 * {@code HtmlFragment.Creator()...start(activity, OperateActivity.class)}.
 */
public class HtmlFragment extends Fragment {

    /**
     * Extra keys shared by Creator and the fragment's arguments; CLASS carries the fragment's
     * class name.
     */
    public static final String EXTRA_CLASS = "html_fragment_class";
    public static final String EXTRA_URL = "html_fragment_url";
    public static final String EXTRA_TITLE = "html_fragment_title";
    public static final String EXTRA_NAVIGATION = "html_fragment_navigation";
    public static final String EXTRA_ORIENTATION = "html_fragment_orientation";

    public AlWebView webView;
    /**
     * Kept after onViewCreated so the error view's tap can reload the same page.
     */
    public String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Res.layout("thee_ope_support_html_fragment"), container, false);
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        // Missing arguments read as empty: the url and title are null and navigation is 0, so the
        // title bar shows.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        url = args.getString(EXTRA_URL);
        // These lookups are used without null checks, so the layout must hold the title bar,
        // title, close, progress, error view, error container and web view ids.
        contentView.findViewById(Res.id("thee_ope_support_id_title_bar"))
                .setVisibility(args.getInt(EXTRA_NAVIGATION) == 2 ? View.GONE : View.VISIBLE);
        ((TextView) contentView.findViewById(Res.id("thee_ope_support_id_title"))).setText(args.getString(EXTRA_TITLE));
        contentView.findViewById(Res.id("thee_ope_support_id_close")).setOnClickListener(v -> close());

        ProgressBar progress = contentView.findViewById(Res.id("thee_ope_support_id_progress"));
        View errorView = contentView.findViewById(Res.id("thee_ope_support_id_error_view"));
        webView = contentView.findViewById(Res.id("thee_ope_support_id_webview"));
        // Subclassing keeps BaseWebChromeClient's other callbacks, but its own onProgressChanged
        // is skipped because super is not called.
        webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides only at 100; for example, 40 shows it at 40% and 100 hides it.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setOnUrlErrorListener((failedUrl, description) -> errorView.setVisibility(View.VISIBLE));
        // The tap target is a child of the error view. Hiding the error view before reloading
        // means a new failure shows it again through the error listener.
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.reloadUrl(url);
        });
        webView.reloadUrl(url);
    }

    /**
     * Finishes the host activity.
     */
    public void close() {
        Activity activity = getActivity();
        // A fragment that is no longer attached has no activity, so close does nothing.
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Called by the host activity as it finishes.
     */
    public void onActivityFinish() {
    }

    public static Creator Creator() {
        return new Creator();
    }

    /**
     * Collects the page's settings and starts the host activity with them.
     */
    public static class Creator {

        /**
         * One Intent per Creator: each setter writes into it and start reuses it, so starting a
         * Creator twice sends the same extras.
         */
        private final Intent intent = new Intent();

        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            intent.putExtra(EXTRA_CLASS, clazz.getName());
            return this;
        }

        public Creator url(String url) {
            intent.putExtra(EXTRA_URL, url);
            return this;
        }

        public Creator title(String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        /**
         * 2 hides the title bar.
         */
        public Creator navigation(int navigation) {
            intent.putExtra(EXTRA_NAVIGATION, navigation);
            return this;
        }

        /**
         * 0 landscape, 1 portrait; unset keeps the game's orientation.
         */
        public Creator orientation(int orientation) {
            // Leaving this unset means the extra is absent rather than 0.
            intent.putExtra(EXTRA_ORIENTATION, orientation);
            return this;
        }

        public void start(Activity activity, Class<? extends Activity> host) {
            activity.startActivity(intent.setClass(activity, host));
        }
    }
}
