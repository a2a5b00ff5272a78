package com.mivaria.operate.coupon.couppop;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;

import org.json.JSONObject;

/**
 * Coupons over the game, as the user center page asks: a floating tip for a coupon just received,
 * and the coupon popup page.
 */
public class CouponFloat {

    private static final CouponFloat INSTANCE = new CouponFloat();

    public static CouponFloat getInstance() {
        return INSTANCE;
    }

    /**
     * args: {"name"} of the coupon received.
     */
    public void addCoupon(Activity activity, JSONObject args) {
        String name = args == null ? "" : args.optString("name");
        ActivityExt.toast(Res.getString(Res.string("thee_ope_coupon_received"), name));
    }

    /**
     * args: {"url"} of the popup page; without one the config's coupon page is opened. Its showing
     * is reported; the page's dismiss closes the popup.
     */
    public void openCoupPop(Activity activity, JSONObject args) {
        String url = args == null ? "" : args.optString("url");
        if (url.isEmpty()) {
            url = OperateProvider.getInstance().getConfig().coupon.myEnterUrlV2;
        }
        String finalUrl = url;
        activity.runOnUiThread(() -> {
            HtmlDialog dialog = new HtmlDialog(activity, finalUrl, 2, new AbsDialog.Builder()
                    .layout(Res.layout("thee_ope_coupon_pop_dialog"))
                    .width(ViewGroup.LayoutParams.MATCH_PARENT)
                    .height(ViewGroup.LayoutParams.MATCH_PARENT)
                    .theme(Res.style("Thee.Operate.UserCenterDialog.Theme"))) {
                @Override
                public void initViews() {
                    super.initViews();
                    webView.setTransparent();
                    HtmlDialog popup = this;
                    webView.addJsInterface(new BasicJsInterface(activity, webView) {
                        @Override
                        @JavascriptInterface
                        public void dismiss() {
                            activity.runOnUiThread(popup::dismiss);
                        }
                    }, "basicNativeApi");
                }
            };
            dialog.show();
            EventReport.reportCouponExposure();
        });
    }
}
