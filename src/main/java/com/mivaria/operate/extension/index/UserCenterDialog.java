/*
 * Dialog hosting the user-center web page and its JS bridges. initViews adds the basic bridge, an
 * optional chat bridge, the FAB and native bridges, back-key handling and a loading animation.
 * show registers the user observer, a close receiver, the network watcher, a display listener, an
 * optional IM listener and a keyboard monitor, and delivers a pending recharge; dismiss undoes
 * these registrations. App-wide lifecycle callbacks rebuild the keyboard monitor when the owner
 * activity resumes and release it on any pause, keeping the last non-zero keyboard height.
 * pageReady gates sending back to JS.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.Observable;
import java.util.Observer;

/**
 * 用户中心弹窗
 */
public class UserCenterDialog extends HtmlDialog implements Observer {

    /**
     * The placeholder is shown on the first progress callback only, not on every load.
     */
    public boolean firstLoad = true;
    /**
     * Set true at the end of initViews and false on a load error, and changed from outside through
     * setPageReady. isAtEntryUrl needs it, so back is not routed to JS on the error page.
     */
    public boolean pageReady;
    public Activity activity;
    public KeyboardMonitor keyboardMonitor;
    /**
     * Last non-zero keyboard height, saved on pause and handed to the monitor rebuilt on resume.
     */
    public int keyboardHeight;
    public BasicJsInterface basicInterface;

    /**
     * Receiver returned by registerCloseReceiver in show, passed back for unregistering in
     * dismiss.
     */
    public BroadcastReceiver handlerReceiver;

    public AnimationDrawable loadingAnimation;

    public OnMessageReceiverListener messageListener;
    public UserCenterNewHandler.CustomDisplayListener displayListener;
    public ChatJsInterface chatInterface;

    public UserCenterDialog(final Activity activity, String url) {
        super(activity, url, 2, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_uc_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .transition(Res.style("Thee.Operate.Anim.New.UserCenterDialog"))
                .theme(Res.style("Thee.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        this.activity = activity;
        // The activity is kept both in the field and as the dialog owner.
        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }

        OperateProvider.getInstance().unregisterUserObserver(this);
        if (this.activity != null) {
            // Must be the same lifecycleCallbacks instance that initViews registered.
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        UserCenterNewHandler.unregisterCloseReceiver(activity, handlerReceiver);
        super.dismiss();
        NetworkChange.unregister(this.activity);
        UserCenterNewHandler.unregisterDisplayListener(activity, displayListener);

        if (messageListener != null) {
            OperateProvider.getInstance().getMessageCenter().removeMessageListener(messageListener);
            messageListener = null;
        }
        if (keyboardMonitor != null) {
            keyboardMonitor.release();
        }
        // Final step: tells the FAB controller that the user-center source is gone.
        OperateProvider.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.USER_CENTER);
    }

    @Override
    public void initViews() {
        super.initViews();
        webView.setTransparent();
        basicInterface = new BasicJsInterface(activity, webView);
        webView.addJsInterface(basicInterface, "basicNativeApi");
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // The chat bridge exists only when IM is enabled; otherwise chatInterface stays null,
        // which show's message listener checks.
        if (OperateProvider.getInstance().getConfig().im.isEnabled()) {
            chatInterface = new ChatJsInterface(webView);
            webView.addJsInterface(chatInterface, "ssbq_chat");
        }
        Window window = getWindow();
        if (window != null) {
            // fabNativeApi needs the decor view, so it is not added when there is no window.
            webView.addJsInterface(new UserCenterJsInterface(activity, webView, window.getDecorView()), "fabNativeApi");
        }
        IOperateNative nativeApi = OperateProvider.getInstance().getNativeFactory().newImplNative(webView);
        // The native bridge is registered under the name it reports itself.
        webView.addJsInterface(nativeApi, nativeApi.name());
        webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (firstLoad) {
                    UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                    firstLoad = false;
                }
            }
        });
        webView.allowMediaPlaybackWithoutGesture();
        // Marks the views as built, before any page has loaded.
        pageReady = true;

        // Dialog calls this listener before onKeyDown. At the entry URL the back press reaches JS
        // as onBackKeyEvent and onKeyDown does not see it; elsewhere it falls through to
        // onKeyDown, which cancels.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                AlLog.v("### intercept back key pressed event");
                // 如果是在首页，就执行js的方法
                if (isAtEntryUrl()) {
                    webView.invokeJsMethod("fabJsApi.onBackKeyEvent");
                    AlLog.v("### consume this event on js/html this time");
                    return true;   // 消费事件
                }
            }
            return false;  // 继续往下传递执行
        });

        ImageView loadingImage = findViewById(Res.id("thee_ope_id_placeholder_loading_iv"));
        if (loadingImage != null) {
            loadingImage.setBackgroundResource(Res.drawable("thee_ope_uc_loading_animation_list"));
            // Kept in a field so dismiss can stop the animation.
            loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
            if (loadingAnimation != null) {
                loadingAnimation.start();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // do nothing, just override the super method[onDetachedFromWindow]
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            hideVirtualNavigation();
        }
    }

    /**
     * Back is always consumed. At the entry page it is handed to JS; elsewhere the dialog cancels,
     * and its dismiss tells the FAB controller the user center closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAtEntryUrl()) {
                webView.invokeJsMethod("fabJsApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives callbacks for every activity in the app. Only a resume of the owner activity builds
     * a monitor, but a pause of any activity releases the current one.
     */
    public final ActivityLifecycle lifecycleCallbacks = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            Window window = getWindow();
            if (window != null) {
                if (activity == UserCenterDialog.this.activity) {
                    UserCenterNewHandler.applyNotchMode(window);
                    keyboardMonitor = new KeyboardMonitor(window, keyboardHeight);
                    keyboardMonitor.setJsInterface(basicInterface);
                }
            }
            AlLog.v("[FAB] onActivityResumed: %s", activity.getClass().getName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            if (keyboardMonitor != null) {
                int height = keyboardMonitor.getKeyboardHeight();
                // A zero reading does not overwrite; for example, 700 saved and a pause with the
                // keyboard hidden reading 0 keeps 700.
                if (height != 0) {
                    keyboardHeight = height;
                }
                keyboardMonitor.release();
                keyboardMonitor = null;
            }
            AlLog.v("[FAB] onActivityPaused: %s, %s", activity.getClass().getName(), keyboardHeight);
        }

    };

    @Override
    public void onStart() {
        super.onStart();
        // WebView resume and pause follow the dialog's start and stop.
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
    }

    @Override
    public void onUrlError(String url, String description) {
        super.onUrlError(url, description);
        // On error the container is shown, and the web view and placeholder are hidden. pageReady
        // goes false so back no longer goes to JS.
        final View contentView = findViewById(Res.id("thee_ope_id_container"));
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        webView.setVisibility(View.GONE);
        UserCenterNewHandler.setPlaceholderVisibility(this, View.GONE);
        pageReady = false;
        // A tap retries only when the network is valid. It restores the placeholder and web view,
        // hides the error and container, and reloads the dialog's original url.
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(v -> {
            if (!AlChecker.isNetworkValid()) {
                return;
            }
            UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
            webView.reloadUrl(this.url);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideVirtualNavigation();

        if (hasFocus && !TheeOperate.getOptions().isPortrait()) {
            // In landscape, posting runs after the pending layout pass, so the web view width is
            // reset to MATCH_PARENT each time focus is gained. The cast expects a RelativeLayout
            // parent.
            webView.post(() -> {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                webView.setLayoutParams(layoutParams);
            });
        }
    }

    public void clearPage() {
        // Runs on the UI thread, so it can be called from any thread, such as a JS bridge thread.
        activity.runOnUiThread(() -> {
            if (webView != null) {
                webView.loadUrl("about:blank");
            }
        });
    }

    public final void createKeyboardMonitor() {
        if (getWindow() != null) {
            // The monitor created on show uses the boolean constructor; the one rebuilt on resume
            // uses the saved height.
            keyboardMonitor = new KeyboardMonitor(getWindow(), false);
            keyboardMonitor.setJsInterface(basicInterface);
        }
    }

    public final void hideVirtualNavigation() {
        // Throwable is caught so a failed immersive setup cannot break the focus and display
        // callbacks. It acts only once the decor view is attached; navigation is hidden only in
        // landscape, while the immersive flags are set in any orientation.
        try {
            Window window = getWindow();
            if (window != null && window.getDecorView().isAttachedToWindow()) {
                TheeOptions options = TheeOperate.getOptions();
                if (options != null && !options.isPortrait()) {
                    ActivityExt.hideVirtualNavigation(window);
                }
                UserCenterNewHandler.setImmersiveFlags(window);
            }
        } catch (Throwable e) {
            AlLog.e(e, "hideLandVirtualKey failed: %s", e.getMessage());
        }
    }

    public boolean isAtEntryUrl() {
        if (webView == null) {
            return false;
        }
        // The dialog url is mapped through the recovery lookup and compared with the web view's
        // entry url. The result is true only when they match and pageReady is set.
        String bkUrl = NetworkContext.recovery().lookup(url);
        String prevUrl = webView.getEntryUrl();
        AlLog.v("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && pageReady;
    }

    @Override
    public void show() {
        super.show();
        // Called after super.show so the window exists.
        UserCenterNewHandler.adjustDialogLayout(this);
        OperateProvider.getInstance().registerUserObserver(this);
        handlerReceiver = UserCenterNewHandler.registerCloseReceiver(activity, this);
        // Each change of network type is pushed to the page as fabJsApi.networkChange.
        NetworkChange.register(activity, networkType -> {
            if (webView != null) {
                webView.invokeJsMethod("fabJsApi.networkChange", networkType);
            }
        });

        UserCenterNewHandler.applyNotchMode(getWindow());
        // displayListener is assigned inside the call so dismiss unregisters the same object.
        // Notch mode is reapplied only while the activity is valid, but navigation is hidden
        // regardless.
        UserCenterNewHandler.registerDisplayListener(activity, displayListener = new UserCenterNewHandler.CustomDisplayListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                if (AlChecker.isActivityValid(UserCenterDialog.this.activity)) {
                    UserCenterNewHandler.applyNotchMode(UserCenterDialog.this.getWindow());
                }
                hideVirtualNavigation();
            }
        });
        // A pending recharge is delivered once: it is invoked, then cleared. It stays pending if
        // there is no web view.
        if (webView != null && ApiRecharge.getInstance().hasPendingRecharge()) {
            webView.invokeJsMethod("fabJsApi.onRecharge");
            ApiRecharge.getInstance().clearPendingRecharge();
        }
        if (OperateProvider.getInstance().getConfig().im.isEnabled()) {
            // Each push result's content goes to the chat bridge in order; the listener is kept so
            // dismiss can remove it.
            messageListener = pushResults -> {
                if (chatInterface != null) {
                    for (PushResult pushResult : pushResults) {
                        chatInterface.onMessageReceived(pushResult.getContent());
                    }
                }
            };
            OperateProvider.getInstance().getMessageCenter().addMessageListener(messageListener);
        }
        AlLog.v("[FAB] on Dialog show");
        createKeyboardMonitor();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only LoginStatus arguments act. A login notifies JS before the close, and any
        // LoginStatus value closes the user center.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;

            if (webView != null && status == UserProvider.LoginStatus.onLogin) {
                webView.invokeJsMethod("fabJsApi.onUserChange");
            }
            UserCenterNewHandler.closeUserCenter(activity);
        }
    }

    public void setPageReady(boolean pageReady) {
        this.pageReady = pageReady;
    }

}
