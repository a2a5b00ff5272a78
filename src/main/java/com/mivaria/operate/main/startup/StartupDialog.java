package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mivaria.operate.component.web.GeneralHtmlFragment;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows startup item 0 over the game: a GIF saved on disk plays in the web view, a PNG comes from
 * the image loader's memory cache. Showing records the item's id with the time under
 * Startup.displayedSetKey and reports the exposure. A tap on the image opens the item's jump_to
 * page, reports the click and consumes the dialog; the close button only closes it.
 */
public class StartupDialog extends HtmlDialog {

    private final Activity activity;
    private final Startup.StartupModel.Result item = Startup.startupItems.get(0);
    private boolean consumed;

    public StartupDialog(Activity activity, String url, int navigation, Builder builder) {
        super(activity, url, navigation, builder);
        this.activity = activity;
    }

    /**
     * True once the user took the item's page.
     */
    public boolean isConsumed() {
        return consumed;
    }

    @Override
    public void initViews() {
        super.initViews();
        ImageView image = findViewById(Res.id("thee_ope_special_shaped_image"));
        if (item.localPath != null && item.localPath.endsWith(Startup.GIF_EXT)) {
            File gif = new File(item.localPath);
            image.setVisibility(View.GONE);
            webView.setTransparent();
            webView.getSettings().setAllowFileAccess(true);
            webView.loadDataWithBaseURL("file://" + gif.getParent() + "/", "<html><body style=\"margin:0\"><img src=\""
                    + gif.getName() + "\" width=\"100%\"/></body></html>", "text/html", "utf-8", null);
        } else {
            webView.setVisibility(View.GONE);
            if (item.localPath != null) {
                image.setImageBitmap(Startup.imageLoader.getCachedBitmap(item.localPath));
            }
        }
        findViewById(Res.id("thee_ope_special_shaped_click")).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(item.jumpTo)) {
                EventReport.reportClickAdDialog(Startup.isCustomPopupMode());
                consumed = true;
                dismiss();
                GeneralHtmlFragment.show(activity, new ChainedJSON().put("url", item.jumpTo).put("title", item.title));
            }
        });
        findViewById(Res.id("thee_ope_special_shaped_close")).setOnClickListener(v -> dismiss());

        Set<String> displayed = new HashSet<>(SdkPreference.instance().getStringSet(Startup.displayedSetKey, new HashSet<>()));
        displayed.add(item.id + ":" + System.currentTimeMillis());
        SdkPreference.instance().putStringSet(Startup.displayedSetKey, displayed).apply();

        // A startup ad is reported as a launch ad, a custom popup as a target ad.
        EventId.EventAttribute.adItemId = item.id;
        EventId.EventAttribute.adItemName = item.title;
        EventId.EventAttribute.adItemType = item.enter == null ? "" : item.enter.optString("action");
        EventId.EventAttribute.adThingsType = item.imageUrl.substring(item.imageUrl.lastIndexOf('.') + 1);
        EventReport.reportExposureAdDialog(Startup.isCustomPopupMode());
    }
}
