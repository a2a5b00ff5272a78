/*
 * Static helpers that size, decorate and close the user-center window. Closing is done by
 * broadcast: closeUserCenter sends the action built by getCloseAction, and the receiver from
 * registerCloseReceiver either finishes the activity or cancels the dialog;
 * unregisterCloseReceiver is the matching cleanup call. Layout sizes come from getDimension, which
 * derives them from getUsableSize and caches them in static fields that adjustDialogLayout and
 * adjustPlaceholderImage then use. Notch handling measures the display cutout once into notchSize
 * and reapplies it on each applyNotchMode call. Orientation decisions read TheeOperate options,
 * except applyNotchMode, which also checks the actual display rotation.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.util.List;

public class UserCenterNewHandler {
    /**
     * Zero means not yet measured; getNotchWidth measures only while it is zero, so a found size
     * is kept for the rest of the process.
     */
    public static int notchSize;
    /**
     * Pixel size used by getDimension; it changes only when a new measurement differs from it by
     * more than 50dp.
     */
    public static int cachedWidth;
    public static int cachedHeight;
    /**
     * When true, the next getDimension call measures again and then clears the flag.
     */
    public static boolean needsRefresh;

    /**
     * 安卓P以上支持刘海屏展示
     */
    public static boolean isCutoutSupported() {
        // The DisplayCutout API used by getNotchWidth needs API 28.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * The listener can fire twice. It fires at once with the cached notchSize, which is 0 before
     * the first measurement, and again after the posted measurement, but only if a cutout rect was
     * found. Only the first rect counts: its height in portrait (top 0, bottom 80 gives 80) and
     * its width in landscape.
     */
    public static void getNotchWidth(Window root, AlListener<Integer> listener) {
        if (isCutoutSupported()) {
            if(root != null && notchSize == 0) {
                //开始获取刘海屏的宽
                View decorView = root.getDecorView();
                // Posting to the decor view defers the read until the view is attached and laid
                // out, when root window insets are available.
                decorView.post(() -> {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rects = displayCutout.getBoundingRects();
                            // No second callback here; notchSize stays 0, so a later call measures
                            // again.
                            if (rects.size() == 0) {
                                //非刘海屏或者 未获取到数据
                            } else {
                                notchSize = TheeOperate.getOptions().isPortrait()
                                    ? rects.get(0).bottom - rects.get(0).top
                                    : rects.get(0).right - rects.get(0).left;
                                listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
                            }
                        }
                    }
                });
                // This immediate callback runs before the posted measurement, with the value
                // cached so far.
                listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
            } else {
                listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
            }
        } else {
            //不支持刘海屏，直接回调出去
            listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
        }
    }

    /**
     * 强制关闭用户中心
     */
    public static void closeUserCenter(Activity activity) {
        // The floating button comes back only for a logged-in user.
        if (TheeOperate.isLogin()) {
            OperateProvider.getInstance().getFabController().show(FabController.ShowSource.USER_CENTER);
        }
        if (null != activity) {
            // Reaches receivers registered with createCloseFilter. A null activity skips the
            // broadcast, but the report below still runs.
            activity.sendBroadcast(new Intent(getCloseAction()));
        }
        // Duration is startTime + now - endTime, sent as a string; for example 1000 + 9000 - 5000
        // gives "5000".
        EventReport.reportWithTimeline("close_ball", new ChainedJSON().put("duration", String.valueOf(EventId.EventAttribute.startTime + System.currentTimeMillis() - EventId.EventAttribute.endTime)).toString());
    }

    /**
     * the intent action of closing
     */
    public static String getCloseAction() {
        // 直接使用当前进程id作为广播action的一部分，固定不变
        return "new.handler.close.user.center" + (null != TheeOperate.getOptions() && null != TheeOperate.getOptions().getGameId() ? TheeOperate.getOptions().getGameId() : "") + android.os.Process.myPid();
    }

    /**
     * create close intent filter
     */
    public static IntentFilter createCloseFilter() {
        // The filter holds exactly one action, so it matches only closeUserCenter broadcasts from
        // this process.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getCloseAction());
        return filter;
    }

    /**
     * The receiver finishes the activity when no dialog is given and otherwise cancels the dialog,
     * logging any failure. The caller must keep the returned receiver to pass to
     * unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, Dialog dialog) {
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    AlLog.e(e, "this is a user center register exception: %s", e.getMessage());
                }
            }
        };
        // register close receiver
        ReceiverCompat.registerReceiver(closeReceiver, createCloseFilter());
        return closeReceiver;
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver closeReceiver) {
        // Null inputs return quietly. The Throwable catch also absorbs the
        // IllegalArgumentException Android throws for a receiver that is not registered, such as
        // on a second unregister.
        if (null == activity || null == closeReceiver) {
            return;
        }
        try {
            // unregister broadcast receiver
            activity.getApplication().unregisterReceiver(closeReceiver);
        } catch (Throwable e) {
            AlLog.e(e, "this is a user center unregister exception: %s", e.getMessage());
        }
    }

    public static void registerDisplayListener(Activity activity, CustomDisplayListener customDisplayListener) {
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a looper thread, normally the main thread.
        displayManager.registerDisplayListener(customDisplayListener, new Handler());
    }

    public static void unregisterDisplayListener(Activity activity, CustomDisplayListener customDisplayListener) {
        if (null == activity || null == customDisplayListener) {
            return;
        }
        // Nulls are ignored, mirroring the close-receiver cleanup.
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(customDisplayListener);
    }

    public static int getDisplayRotation() {
        WindowManager wm = (WindowManager) AlContext.appContext().getSystemService(Context.WINDOW_SERVICE);
        // Returns one of the Surface.ROTATION_* constants for the default display, read through
        // the application context.
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Compares the real display size with the window's visible frame. In landscape, a 2400x1080
     * display with a frame whose left is 0 and a notch of 80 gives 2320x1080. When the notch is
     * not shown, the visible frame is used as is, except that API 35 and later also subtract the
     * notch size from its height.
     */
    public static Point getUsableSize(Activity activity) {
        Window window = activity.getWindow();
        //获取屏幕的宽高
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int displayHeight = dm.heightPixels;
        int displayWidth = dm.widthPixels;

        Rect rect = new Rect();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        int heightValue = rect.height();
        int widthValue = rect.width();
        // In portrait the notch counts as shown only when the frame's top is negative; in
        // landscape a left edge of 0 also counts.
        boolean notchIsShown = TheeOperate.getOptions().isPortrait() ? rect.top < 0 : (rect.left <= 0);
        if (notchIsShown) {//刘海屏显示了，用屏幕的宽高尺寸来处理
            return new Point(displayWidth - NotchScreenCompat.getNotchSize(), displayHeight);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                return new Point(widthValue, heightValue - NotchScreenCompat.getNotchSize());
            }
            //不需要考虑刘海屏的情况,直接用visible的矩形尺寸即可
            return new Point(widthValue, heightValue);
        }
    }

    /**
     * Portrait makes the content full width with height getDimension("height"). Landscape makes it
     * full height with width getDimension("left") plus 4dp. The placeholder copies the same size,
     * and both parent views get tap-to-close.
     */
    public static void adjustDialogLayout(Dialog dialog) {
        View content = dialog.findViewById(Res.id("thee_ope_id_container"));
        View placeholderContent = dialog.findViewById(Res.id("thee_ope_id_placeholder_container"));
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        // Both containers are required; if either is missing, neither sizes nor touch listeners
        // are set.
        if (null == content || null == placeholderContent) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
        if (layoutParams != null) {
            int contentWidth = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getDimension("left") + Res.dip2px(4);
            int contentHeight = isPortrait ? getDimension("height") : ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = contentWidth;
            layoutParams.height = contentHeight;
            content.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholderContent.getLayoutParams();
            if (placeholderParams != null) {
                placeholderParams.width = layoutParams.width;
                placeholderParams.height = layoutParams.height;
                placeholderContent.setLayoutParams(placeholderParams);
                View parent = dialog.findViewById(Res.id("thee_ope_id_parent"));
                if (null != parent) {
                    // fitsSystemWindows is applied only in portrait on API 35 and later.
                    if (isPortrait && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        parent.setFitsSystemWindows(true);
                    }
                    // 短按（200ms内抬起）关闭用户中心
                    parent.setOnTouchListener((v, event) -> {
                        // ACTION_DOWN stamps the shared touchDownTime. An ACTION_UP within 200ms
                        // closes the user center: up at 150ms closes it, up at 250ms does not.
                        // Returning false lets children still receive the gesture.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownTime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (System.currentTimeMillis() - touchDownTime < 200) {
                                    // getOwnerActivity can be null, in which case closeUserCenter
                                    // skips the broadcast but still shows the button and reports.
                                    closeUserCenter(dialog.getOwnerActivity());
                                }
                                break;
                            default:
                                break;
                        }
                        return false;
                    });
                    View placeholderParent = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
                    if(null != placeholderParent) {
                        // Same short-tap rule, sharing the same touchDownTime, so a down on one
                        // view and an up on the other still count as one tap.
                        placeholderParent.setOnTouchListener((v, event) -> {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    touchDownTime = System.currentTimeMillis();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if (System.currentTimeMillis() - touchDownTime < 200) {
                                        closeUserCenter(dialog.getOwnerActivity());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        });
                    }

                }
            }
        }
    }

    /**
     * Implements DisplayListener with empty callbacks; instances are the type taken by register
     * and unregister DisplayListener.
     */
    public static class CustomDisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }

    public static void setImmersiveFlags(Window window) {
        if (null != window) {
            // Landscape only: a transparent navigation bar color takes effect only after
            // translucent navigation is cleared and system bar background drawing is enabled.
            if (!TheeOperate.getOptions().isPortrait()) {
                // Setting Flag for Navigation Bar Color
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and later the contrast scrims are turned off in both orientations.
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
        }
    }

    /**
     * Sets visibility on the placeholder parent found in the dialog, then resizes its image when
     * needed.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View placeholderParent = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
            adjustPlaceholderImage(placeholderParent, visibility);
        }
    }

    /**
     * 仅在横屏时，需要修改placeholder图片的大小
     */
    public static void adjustPlaceholderImage(View placeholderParent, int visibility) {
        // The image is resized only in landscape while it is visible: width from
        // getDimension("tabWidth"), full height.
        if (!TheeOperate.getOptions().isPortrait() && visibility == View.VISIBLE) {
            ImageView placeholderImage = placeholderParent.findViewById(Res.id("thee_ope_id_placeholder_iv"));
            if (placeholderImage != null) {
                ViewGroup.LayoutParams layoutParams = placeholderImage.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = getDimension("tabWidth");
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    placeholderImage.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Shared by both tap-to-close listeners; the latest down on either view is the one compared.
     */
    public static long touchDownTime;

    /**
     * Does nothing until the decor view is attached. Portrait and devices outside API 28 to 34
     * hide the notch view. In landscape on API 28 to 34, the window lays out into the short-edge
     * cutout, and the layout flags and the notch view follow the current rotation.
     */
    public static void applyNotchMode(Window window) {
        if (null != window && window.getDecorView().isAttachedToWindow()) {
            View notch = window.findViewById(Res.id("thee_ope_id_notch"));
            if(null != notch) {
                //区分是否竖屏
                if (TheeOperate.getOptions().isPortrait()) {
                    notch.setVisibility(View.GONE);//竖屏：不用控制
                } else {//横屏：需要根据安卓版本号进行区分
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { //安卓9到安卓14的机型
                        try {
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                            window.setAttributes(attributes);
                        } catch (Exception e) {
                            AlLog.e(e, "this is a user center cutout mode exception: %s", e.getMessage());
                        }
                        View view = window.getDecorView();
                        // Only ROTATION_90 enables fullscreen layout; every other rotation clears
                        // just those two flags and keeps the rest.
                        if (getDisplayRotation() == Surface.ROTATION_90) {
                            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        } else {//TODO 还有倒转这种情况
                            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
                        }
                        //仅在ROTATION_90时显示刘海区域
                        notch.setVisibility(getDisplayRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
                        //设置正确的宽度进行显示
                        getNotchWidth(window, r -> {
                            // May run twice: first with the cached size, which can be 0, then with
                            // the measured cutout width.
                            ViewGroup.LayoutParams lay = notch.getLayoutParams();
                            lay.width = r.data();
                            lay.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            notch.setLayoutParams(lay);
                        });
                    } else {
                        notch.setVisibility(View.GONE);//普通机型：不用控制
                    }
                }
            }
        }
    }

    public static void setPlaceholderParentVisibility(final View root, final int visibility) {
        // Root-view variant used by the JS bridge; unlike setPlaceholderVisibility, it does not
        // resize the image.
        View placeholderParent = root.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (null != placeholderParent) {
            placeholderParent.setVisibility(visibility);
        }
    }

    public static int getDimension(String type) {
        // Sizes are measured again only when the width cache is empty or needsRefresh is set;
        // otherwise cached values are reused.
        boolean isPortrait = TheeOperate.getOptions().isPortrait();

        if (cachedWidth == 0 || needsRefresh) {
            Activity activity = OperateProvider.getInstance().getCurrentActivity();
            int width = getUsableSize(activity).x;
            int height = getUsableSize(activity).y;
            // On a first call the cache is 0, so any width over 50dp is stored. Later changes of
            // 50dp or less keep the old value.
            if (Math.abs((width - cachedWidth)) > Res.dip2px(50)) {
                // 两次宽度相差超过50dp才更新
                cachedWidth = width;
            }

            // In portrait, a measured height below Res.screenWidth() is replaced by the width.
            if (isPortrait && height < Res.screenWidth()) {
                // 竖屏下高度小于屏幕宽度时，改用宽度
                height = width;
            }
            if (Math.abs((height - cachedHeight)) > Res.dip2px(50)) {
                cachedHeight = height;
            }
            // Cleared even when neither cache changed because the difference was within 50dp.
            needsRefresh = false;
        }
        // With width 2000 and height 1000: "left" gives 980, "height" gives 820, "tabWidth" gives
        // 2000*0.4935/21.85*3.878, truncated to 175. Any other type gives 0.
        switch (type) {
            case "left":
                return cachedWidth * 49 / 100;
            case "height":
                return cachedHeight * 41 / 50;
            case "tabWidth":
                return (int) (cachedWidth * 0.4935 / 21.85 * 3.878);
            default:
                return 0;
        }
    }



}
