package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;

/**
 * The floating button over the game: a tap opens the user center (the config's assist page) and
 * hides the button until the user center is gone. It shows only with the assist switch on, and
 * stays hidden while an account dialog is up.
 */
public class FabController {

    /**
     * Who asked for the button.
     */
    public enum ShowSource {
        ACCOUNT_SWITCH, USER_CENTER
    }

    public ImageView fab;
    public boolean dialogShowing;
    /**
     * Extra info the page keeps for its next opening, sent as its "extra" parameter.
     */
    public String pageExtra = "";

    public void show(ShowSource source) {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        Activity activity = OperateProvider.getInstance().getCurrentActivity();
        if (config == null || !config.assist.switched || activity == null) {
            return;
        }
        boolean shown = fab != null && fab.getContext() == activity && fab.getVisibility() == View.VISIBLE;
        if (fab == null || fab.getContext() != activity) {
            hide();
            fab = new ImageView(activity);
            fab.setImageResource(Res.drawable("thee_ope_fab_icon"));
            fab.setOnClickListener(this::openUserCenter);
            int size = Res.getDimen(Res.dimen("thee_ope_fab_size"));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fab, params);
        }
        fab.setVisibility(dialogShowing ? View.GONE : View.VISIBLE);
        if (!shown && !dialogShowing) {
            EventReport.reportExposureBall();
        }
    }

    public void hide() {
        if (fab != null && fab.getParent() != null) {
            ((ViewGroup) fab.getParent()).removeView(fab);
        }
        fab = null;
    }

    /**
     * A source that covered the button is gone: the button comes back while logged in.
     */
    public void onSourceDismissed(ShowSource source) {
        if (TheeOperate.isLogin()) {
            show(source);
        }
    }

    public void setDialogShowing(boolean showing) {
        dialogShowing = showing;
        if (fab != null) {
            fab.setVisibility(showing ? View.GONE : View.VISIBLE);
        }
    }

    public void updatePage(String jsonExtra) {
        pageExtra = jsonExtra == null ? "" : jsonExtra;
    }

    public final void openUserCenter(View view) {
        EventReport.reportOpenBall();
        // close_ball's duration counts from here
        EventId.EventAttribute.endTime = System.currentTimeMillis();
        view.setVisibility(View.GONE);
        String url = OperateProvider.getInstance().getConfig().assist.enterUrl;
        if (!TextUtils.isEmpty(pageExtra)) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("extra", pageExtra).toString();
        }
        new UserCenterDialog((Activity) view.getContext(), url).show();
    }
}
