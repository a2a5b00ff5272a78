/*
 * Full-screen feedback web page hosted in OperateActivity. onViewCreated exposes a JS bridge whose
 * dismiss closes the page, registers the fragment as user observer so any login-status
 * notification closes it, and binds a keyboard monitor to the same bridge. onActivityFinish undoes
 * the registration and releases the monitor. startFeedback picks the orientation and launches the
 * fragment through HtmlFragment.Creator.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * 反馈页面
 */
public class GtFeedbackFragment extends HtmlFullScreenFragment implements Observer {
    /**
     * Created only when the activity and its window exist, so it can stay null; it is released and
     * cleared when the page finishes.
     */
    public KeyboardMonitor keyboardMonitor;

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        OperateProvider.getInstance().unregisterUserObserver(this);
        Activity currentActivity = OperateProvider.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            // Calls onWindowFocusChanged(true) directly on whichever activity is current, so it
            // reruns its focus handling once this page is gone.
            currentActivity.onWindowFocusChanged(true);
        }
        if (keyboardMonitor != null) {
            keyboardMonitor.release();
            keyboardMonitor = null;
        }
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        // Overrides dismiss so a page call to basicNativeApi.dismiss closes this fragment.
        BasicJsInterface basicInterface = new BasicJsInterface(getActivity(), webView){
            @Override
            @JavascriptInterface
            public void dismiss() {
                GtFeedbackFragment.this.close();
            }
        };
        webView.addJsInterface(basicInterface, "basicNativeApi");
        // Until the page closes, a logout or a new login closes it.
        OperateProvider.getInstance().registerUserObserver(this);

        if (getActivity() != null && getActivity().getWindow() != null) {
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), true);
            AlLog.v("[FabKB] Gt keyboard monitor id: %s", keyboardMonitor.hashCode());
            // The monitor reports to the same bridge the page uses, so keyboard events reach this
            // page's JS.
            keyboardMonitor.setJsInterface(basicInterface);
        }

    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is not checked, so any notification from the user observable closes the
        // page.
        close();
    }

    /**
     * orientationName overrides the configured orientation: "landscape" gives 0 and "portrait" gives 1.
     * Anything else, or empty, keeps the option value.
     */
    public static void startFeedback(Activity context, String title, String url,String orientationName) {
        // Matching is case-sensitive, for example "Landscape" keeps the option value.
        int orientation = TheeOperate.getOptions().getOrientation();
        if(!TextUtils.isEmpty(orientationName)){
            if(orientationName.equals("landscape")){
                orientation = TheeOptions.ORIENTATION_LANDSCAPE;
            }else if(orientationName.equals("portrait")){
                orientation = TheeOptions.ORIENTATION_PORTRAIT;
            }
        }
        HtmlFragment.Creator()
                .clazz(GtFeedbackFragment.class)
                .orientation(orientation)
                .url(url)
                .title(title)
                .start(context, OperateActivity.class);
    }


}
