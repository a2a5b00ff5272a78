/*
 * Shows a floating speed-up button as a window over an Activity. The button toggles acceleration
 * on tap, opens a configured link on long press, and can be dragged, with a bottom close zone that
 * ends minimal mode when the button is dropped on it. Layout parameters use top-right gravity, so
 * layoutParams.x is the distance from the right edge. After a move or a content resize, the
 * position is clamped into contentWidth by contentHeight and then snapped to a side. Setup and
 * teardown share the attached flag, the main-thread handler and the content view's layout
 * listener. Call attachToWindow before anything else; removeFloatView undoes it and clears every
 * view reference.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateImplNative;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/**
 * Registered as a layout listener on the Activity's content view, so a resize or rotation
 * re-clamps the button inside the new content area.
 */
public class FloatControlView implements View.OnLayoutChangeListener {
    public static final int MARGIN_DP = 6;
    private static final int LONG_CLICK_TIMEOUT_MS = 500;
    /**
     * Compared directly against MotionEvent coordinates before a drag starts.
     */
    private static final float INTERCEPT_SLOP_DP = 10;


    public LinearLayout closeZoneLayout;
    public Activity activity;
    public RelativeLayout floatView;
    public LinearLayout closeZoneView;
    public LinearLayout stateLayout;
    public ImageView stateIcon;
    public TextView closeZoneText;
    public ImageView closeZoneIcon;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    /**
     * These bounds clamp layoutParams during drags and resizes, and contentWidth is also passed to
     * the side-snap helper.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Holds the right-edge margin set at inflation, which guide mode adds its padding to.
     */
    public int defaultX;
    /**
     * The window position and raw screen touch point captured on ACTION_DOWN; every move is
     * measured from these.
     */
    public int startWindowX;
    public int startWindowY;
    public float rawDownX;
    public float rawDownY;
    public boolean dragging;
    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    /**
     * Set only after addView succeeds and cleared first in removeFloatView, so a second attach
     * call can return early.
     */
    public boolean attached;
    /**
     * Once a long press runs, later moves are ignored until ACTION_UP or ACTION_CANCEL clears
     * this, so the button does not jump after the link opens.
     */
    public boolean longPressFired;
    public final SpeedupGuide guide = new SpeedupGuide();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SideSnapHelper sideSnapHelper = new SideSnapHelper();

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // With notch compatibility the size is right minus left; otherwise right is used as is.
        // For example, left 80 and right 2400 give a width of 2320 versus 2400.
        if (DLLImplApk.singleton().getProvider().compatNotch()) {
            contentWidth = right - left;
            contentHeight = bottom - top;
        } else {
            contentWidth = right;
            contentHeight = bottom;
        }

        try {
            if (floatView != null && layoutParams != null) {
                // Ensure float view stays inside new content bounds
                if (guide.isAttached()) {
                    layoutParams.x = computeRightEdgeX();
                } else {
                    // Keeps x in 0 to contentWidth minus the view width. For a 1080 content width
                    // and a 120 wide view, x ends in 0 to 960.
                    layoutParams.x = Math.max(0, Math.min(layoutParams.x, contentWidth - floatView.getWidth()));
                }
                layoutParams.y = Math.max(0, Math.min(layoutParams.y, contentHeight - floatView.getHeight()));
            }
            if (floatView != null && floatView.isAttachedToWindow() && windowManager != null) {
                windowManager.updateViewLayout(floatView, layoutParams);
            }
            if (closeZoneView != null && closeZoneView.isAttachedToWindow() && windowManager != null) {
                // The close zone is removed here without clearing the reference;
                // setCloseZoneVisibility adds it back on the next drag.
                windowManager.removeView(closeZoneView);
            }
            // A resize in mid-drag keeps the dark dragging background instead of a side
            // background.
            if (dragging) {
                updateBackground(true, false);
            }
            // While the guide is showing, the button stays at the guide position, so a pending
            // snap is cancelled instead of scheduled.
            if (guide.isAttached()) {
                sideSnapHelper.cancelPending();
            } else {
                snapToEdge(floatView);
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * Returns true if the button is on screen, whether just added or already attached. Any
     * exception tears everything down through removeFloatView and returns false.
     */
    public boolean attachToWindow(Activity activity) {
        // Already attached: nothing to do.
        if (attached && floatView != null && floatView.isAttachedToWindow()) {
            AlLog.i("[GT] ball addView skipped: already attached");
            return true;
        }
        this.activity = activity;
        try {
            View contentView = activity.findViewById(android.R.id.content);
            if (contentView == null) {
                removeFloatView();
                return false;
            }
            // Track content area size changes
            contentView.addOnLayoutChangeListener(this);

            // The provider's size seeds the bounds until the first layout callback replaces them.
            Pair<Integer, Integer> contentSize = DLLImplApk.singleton().getProvider().getContentSize();
            contentWidth = contentSize.first;
            contentHeight = contentSize.second;

            inflateFloatView(activity, activity.getResources().getConfiguration().orientation);
            windowManager.addView(floatView, layoutParams);
            attached = true;
            AlLog.i("[GT] ball attached to window");
            // Guide and close-zone setup are delayed until after the window is added;
            // removeFloatView drops this callback if teardown happens first.
            mainHandler.postDelayed(() -> relayout(activity), 100); // defer guide and close zone setup
            SpeedupConfig config = getSpeedupConfig();
            boolean isSpeeding = config != null && config.accelerating;
            // The icon's selected state reflects acceleration, and toggleSpeedUp reads that state
            // to pick start or stop.
            stateIcon.setSelected(isSpeeding);

            bindClickListeners();
            bindTouchListener(floatView, windowManager);
            return true;
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            removeFloatView();
            return false;
        }
    }

    public final void bindClickListeners() {
        floatView.setOnClickListener(v -> toggleSpeedUp());
        floatView.setOnLongClickListener(v -> handleLongClick());
    }

    /**
     * Returns false while dragging so no long click is reported. Otherwise it marks
     * longPressFired, opens speedUrl or shows a toast when the URL is empty or the config is
     * missing, and reports the action. Returning true consumes the long click.
     */
    public final boolean handleLongClick() {
        if (dragging) {
            return false;
        }
        longPressFired = true;
        try {
            SpeedupConfig config = getSpeedupConfig();
            String url = config == null ? "" : config.speedUrl;
            if (!TextUtils.isEmpty(url)) {
                DLLImplApk.singleton().getProvider().showUrl(url);
            } else {
                ActivityExt.toast(Res.string("thee_ope_speed_float_long_click_empty"));
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        // Reporting runs even when opening the link failed, because the try block only covers the
        // link step.
        ImplEventId.EventAttribute.floatAction = DLLRes.getString(Res.string("thee_ope_event_str_long_click"));
        ImplEventReport.reportFloatAction();
        return true;
    }

    /**
     * Chooses start or stop from the icon's current selected state, not from the config. The icon
     * flips, the event is reported and the native side is notified only when the manager reports
     * success. A failed start leaves the icon unselected and sends nothing.
     */
    public final void toggleSpeedUp() {
        boolean previousSelected = stateIcon.isSelected();
        boolean newSelected = !previousSelected;
        boolean success;
        if (!previousSelected) {
            ImplEventId.EventAttribute.floatAction = DLLRes.getString(Res.string("thee_ope_event_str_start"));
            String scene = DLLRes.getString(Res.string("thee_ope_event_str_minimal_model"));
            success = GameTool.getInstance().getSpeedupManager().startAccelerating(activity, scene);
        } else {
            ImplEventId.EventAttribute.floatAction = DLLRes.getString(Res.string("thee_ope_event_str_pause"));
            success = GameTool.getInstance().getSpeedupManager().stopAcceleration(activity);
        }
        if (success) {
            stateIcon.setSelected(newSelected);
            ImplEventReport.reportFloatAction();
            try {
                OperateImplNative implNative = GameTool.getInstance().getImplNative();
                if (implNative != null) {
                    DLLJson json = new DLLJson()
                            .put("isSpeedUp", newSelected);
                    // Sends the new state as JSON under isSpeedUp, for example {"isSpeedUp":true}
                    // after a successful start.
                    implNative.invokeCallBack("speedup_event", json.toString());
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    }

    /**
     * Returns early after removeFloatView has cleared the icon, so it can be called whether or not
     * the button is shown.
     */
    public void refreshSelectedState() {
        if (stateIcon == null) {
            return;
        }
        // Sync the state icon with the current speed-up state.
        SpeedupConfig config = getSpeedupConfig();
        stateIcon.setSelected(config != null && config.accelerating);
    }

    public final SpeedupConfig getSpeedupConfig() {
        // The config can be null; each caller here checks before reading it.
        return GameTool.getInstance().getConfManager().getConf().speedupConfig;
    }

    /**
     * Initialize the overlay hint floating view
     */
    public final void inflateFloatView(Activity activity, int orientation) {
        // Creates new views and layout params on each call, replacing any earlier references.
        floatView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_speed_float_view"));

        // Set position to top right corner
        windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With right gravity, adding to x moves the button left from the right edge. The
        // provider's base values are kept and offsets are added on top.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Vertical offset of 126 dp in portrait and 46 dp otherwise, converted to pixels.
        layoutParams.y += DLLRes.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 126.0F : 46.0F);
        layoutParams.x += DLLRes.dip2px(MARGIN_DP);
        // Recorded after the margin is applied, so guide mode and the fallback in relayout return
        // to this exact spot.
        defaultX = layoutParams.x;

        stateLayout = floatView.findViewById(Res.id("thee_ope_speed_state_ll"));
        stateIcon = floatView.findViewById(Res.id("thee_ope_speed_state_iv"));
    }

    /**
     * Adds the close zone hidden; setCloseZoneVisibility shows it when a drag begins. A failed
     * addView is only logged, and that method retries it.
     */
    public final void inflateCloseZone(Activity activity) {
        closeZoneView = (LinearLayout) DLLRes.inflate(activity, Res.layout("thee_ope_speed_close_zone"));
        closeZoneText = closeZoneView.findViewById(Res.id("thee_ope_speed_drag_close_tv"));
        closeZoneIcon = closeZoneView.findViewById(Res.id("thee_ope_speed_drag_close_ic"));
        closeZoneLayout = closeZoneView.findViewById(Res.id("thee_ope_speed_close_ll"));
        // Hide the guide's "known" button.
        View knownBtn = closeZoneView.findViewById(Res.id("thee_ope_speed_close_zone_known"));
        knownBtn.setVisibility(View.GONE);
        closeZoneView.setVisibility(View.GONE);
        try {
            windowManager.addView(closeZoneView, createCloseZoneParams());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * Clears attached and pending callbacks first, so a delayed relayout cannot run on a removed
     * view. Views are detached inside the try, but references are nulled after it, so they are
     * cleared even if removeView throws.
     */
    public void removeFloatView() {
        try {
            attached = false;
            mainHandler.removeCallbacksAndMessages(null);
            sideSnapHelper.cancelPending();

            if (floatView != null && floatView.isAttachedToWindow()) {
                windowManager.removeView(floatView);
                floatView = null;
            }
            if (closeZoneView != null && closeZoneView.isAttachedToWindow()) {
                windowManager.removeView(closeZoneView);
                closeZoneView = null;
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        guide.dismiss();
        floatView = null;
        closeZoneView = null;
        stateIcon = null;
        stateLayout = null;
        closeZoneText = null;
        closeZoneIcon = null;
        closeZoneLayout = null;
        windowManager = null;
        // The Activity reference is still needed here to find the content view and unregister the
        // listener, so it is cleared last.
        if (activity != null) {
            View contentView = activity.findViewById(android.R.id.content);
            if (contentView != null) {
                contentView.removeOnLayoutChangeListener(this);
            }
        }
        activity = null;
        AlLog.i("[GT] ball removeView done");
    }

    /**
     * Runs from the delayed post in attachToWindow and returns if the Activity is finishing or
     * destroyed, or the button is already gone. Both branches create the close zone. Only the
     * branch without a guide snaps to a side.
     */
    public final void relayout(Activity activity) {
        if (activity == null || floatView == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (guide.shouldShowGuide()) {
            inflateCloseZone(activity);
            // The guide is given refreshPosition as its callback to snap the button back to a
            // side.
            if (guide.show(activity, this::refreshPosition)) {
                sideSnapHelper.cancelPending();
                try {
                    // In guide mode the button sits at defaultX plus the guide's right padding. If
                    // the window update throws, x reverts to defaultX.
                    layoutParams.x = computeRightEdgeX();
                    windowManager.updateViewLayout(floatView, layoutParams);
                } catch (Throwable e) {
                    layoutParams.x = defaultX;
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
                return;
            }
        } else {
            inflateCloseZone(activity);
            snapToEdge(floatView);
        }
    }

    /**
     * Snaps the float view back to the nearest side.
     */
    public final void refreshPosition() {
        snapToEdge(floatView);
    }

    /**
     * Guide mode float view x
     */
    public final int computeRightEdgeX() {
        return defaultX + guide.getPaddingRight();
    }

    public final WindowManager.LayoutParams createCloseZoneParams() {
        // The provider supplies the params on each call, so every re-add gets full-width,
        // bottom-aligned values.
        WindowManager.LayoutParams closeLp = DLLImplApk.singleton().getProvider().getLayoutParams();
        closeLp.width = WindowManager.LayoutParams.MATCH_PARENT;
        closeLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        closeLp.gravity = Gravity.BOTTOM;
        return closeLp;
    }

    /**
     * Shows or hides the bottom drag-to-close zone, re-attaching it to the window
     * if needed without letting WindowManager exceptions escape.
     */
    public final void setCloseZoneVisibility(int visibility) {
        if (closeZoneView == null) {
            return;
        }
        // Re-adds the zone when it was detached, for example by onLayoutChange, before changing
        // its visibility.
        if (!closeZoneView.isAttachedToWindow()) {
            try {
                windowManager.addView(closeZoneView, createCloseZoneParams());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
        closeZoneView.setVisibility(visibility);
    }

    public final void bindTouchListener(ViewGroup mView, WindowManager windowManager) {
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The down event returns false so the view's own click and long-click handling
                // still sees the gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recordTouchDown(event);
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        return handleDragMove(v, event, windowManager);

                    case MotionEvent.ACTION_UP:
                        return finishDrag(v);

                    case MotionEvent.ACTION_CANCEL:
                        resetDragState(v);
                        return true;
                }
                return false;
            }
        });
    }

    public final void recordTouchDown(MotionEvent event) {
        dragging = false;
        touchDownTime = System.currentTimeMillis();
        // Raw screen coordinates drive the window movement, since the view moves under the finger.
        // View-local coordinates are used only for the slop check before a drag starts.
        startWindowX = layoutParams.x;
        startWindowY = layoutParams.y;
        rawDownX = event.getRawX();
        rawDownY = event.getRawY();
        touchDownX = event.getX();
        touchDownY = event.getY();
    }

    public final boolean handleDragMove(View mView, MotionEvent event, WindowManager windowManager) {
        if (longPressFired) {
            return false;
        }
        // Before a drag starts, moves within 10 of the down point on both axes are not a drag.
        // Returning false leaves the view's own click and long-click detection running.
        if (!dragging && Math.abs(event.getX() - touchDownX) <= INTERCEPT_SLOP_DP && Math.abs(event.getY() - touchDownY) <= INTERCEPT_SLOP_DP) {
            return false;
        }
        if (!dragging) {
            dragging = true;
            mView.cancelLongPress();
            AlLog.i("[GT] ball drag start: pending long press cancelled");
        }
        setCloseZoneVisibility(View.VISIBLE);
        updateBackground(true, false);
        sideSnapHelper.cancelPending();
        // Because x counts from the right edge, the horizontal delta is inverted. For example, a
        // start x of 50 with a finger moving from 300 to 340 gives x = 10, so the button moves 40
        // pixels right.
        int newLayoutX = startWindowX + (int) (rawDownX - event.getRawX());
        int newLayoutY = startWindowY + (int) (event.getRawY() - rawDownY);
        // Same clamp as in onLayoutChange, so a drag cannot push the button past the content
        // edges.
        newLayoutX = Math.max(0, Math.min(newLayoutX, contentWidth - floatView.getWidth()));
        newLayoutY = Math.max(0, Math.min(newLayoutY, contentHeight - floatView.getHeight()));
        layoutParams.x = newLayoutX;
        layoutParams.y = newLayoutY;
        try {
            windowManager.updateViewLayout(mView, layoutParams);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        if (closeZoneText != null && closeZoneIcon != null) {
            // Highlights the zone with the primary color and red icon while the button touches it,
            // and restores white otherwise. This is the same check finishDrag uses on release.
            if (isOverlapping(mView, closeZoneLayout)) {
                closeZoneText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                closeZoneIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic_red")));
            } else {
                closeZoneText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
                closeZoneIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic")));
            }
        }
        return true;
    }

    public final boolean finishDrag(View mView) {
        // The drag flag is read before it is reset, because the consume decision needs it.
        boolean overTouchSlop = dragging;
        dragging = false;
        longPressFired = false;

        // Consume the event after a drag or a press held longer than the long-click timeout.
        boolean isShortTime = System.currentTimeMillis() - touchDownTime <= LONG_CLICK_TIMEOUT_MS;
        // A 200 ms tap without a drag gives false, and the click listener fires. A 600 ms hold or
        // any drag gives true, and the event is consumed.
        boolean consumeEvent = !isShortTime || overTouchSlop;

        boolean overCloseZone = isOverlapping(mView, closeZoneLayout);
        AlLog.i("[GT] ball ACTION_UP: overCloseZone=%b, closeZoneLL=%s, consume=%b", overCloseZone, closeZoneLayout == null ? "null" : "ready", consumeEvent);
        // Dropping on the close zone clears enterMinimalMode, asks the manager to exit minimal
        // mode, and notifies native code with exitSpeedupMinimalMode. It then reports and removes
        // the button, so the view is detached after this point.
        if (overCloseZone) {
            SpeedupConfig config = getSpeedupConfig();
            AlLog.i("[GT] exit minimal by drag: config=%s, prevMinimal=%b", config != null ? "ok" : "null", config != null && config.enterMinimalMode);
            if (config != null) {
                config.enterMinimalMode = false;
            }

            GameTool.getInstance().getSpeedupManager().exitMinimalMode(config, null, null);
            OperateImplNative implNative = GameTool.getInstance().getImplNative();
            if (implNative != null) {
                DLLJson json = new DLLJson()
                        .put("exitSpeedupMinimalMode", true);
                String data = json.toString();
                try {
                    implNative.invokeCallBack("speedup_event", data);
                    AlLog.i("[GT] exit minimal push sent");
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            } else {
                AlLog.i("[GT] exit minimal push skipped: implNative null");
            }
            ImplEventId.EventAttribute.floatAction = DLLRes.getString(Res.string("thee_ope_event_str_close"));
            ImplEventReport.reportFloatAction();
            removeFloatView();
            AlLog.i("[GT] ball removed after drag to close zone");
        } else {
            setCloseZoneVisibility(View.GONE);
            snapToEdge(mView);
        }

        if (consumeEvent) {
            // Cancelling here stops a long click from still firing after a consumed release.
            mView.cancelLongPress();
            return true;
        }
        return false;
    }

    /**
     * Clears the same flags as finishDrag, hides the zone and snaps back, but never triggers the
     * close action.
     */
    public final void resetDragState(View mView) {
        AlLog.i("[GT] ball ACTION_CANCEL: reset drag state");
        dragging = false;
        longPressFired = false;
        mView.cancelLongPress();
        setCloseZoneVisibility(View.GONE);
        snapToEdge(floatView);
    }

    public final void snapToEdge(View mView) {
        // The helper reports which side it chose, and the background is switched to the matching
        // side shape.
        sideSnapHelper.snapToSide(mView, windowManager, layoutParams, contentWidth,
                goRight -> updateBackground(false, goRight));
    }

    /**
     * The manage form is the dark background shown while dragging and takes priority over the
     * side. Once stateLayout has been cleared, the method does nothing.
     */
    public void updateBackground(boolean isManageForm, boolean isRightSide) {
        if (stateLayout == null) {
            return;
        }
        if (isManageForm) {
            stateLayout.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_manage_black"));
        } else if (isRightSide) {
            stateLayout.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_right_side"));
        } else {
            stateLayout.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_left_side"));
        }
    }

    /**
     * Compares screen rectangles, and either view being null counts as no overlap. Edges that only
     * touch count as overlapping, because the checks are strict. For example, a right edge of 500
     * and a left edge of 500 overlap.
     */
    public final boolean isOverlapping(View view1, View view2) {
        if (null == view1 || null == view2) {
            return false;
        }
        int[] loc1 = new int[2];
        view1.getLocationOnScreen(loc1);
        int x = loc1[0];
        int y = loc1[1];
        int right1 = x + view1.getWidth();
        int bottom1 = y + view1.getHeight();

        int[] loc2 = new int[2];
        view2.getLocationOnScreen(loc2);
        int x2 = loc2[0];
        int y2 = loc2[1];
        int right2 = x2 + view2.getWidth();
        int bottom2 = y2 + view2.getHeight();
        return !((x2 > right1) || (right2 < x) || (y2 > bottom1) || (bottom2 < y));
    }

}
