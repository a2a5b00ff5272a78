/*
 * Hosts one clicker circle and shows it either as its own floating window or as a full-screen
 * child of the activity content. Which one is decided by the clicker's floating window mode when
 * showIn runs. windowManager stays null in the second case, and each method branches on it to add,
 * move, hide or remove the layout the right way. The circle is sized to three times the scheme
 * radius in dp, and the layout intercepts touches that fall outside the circle's enlarged hit
 * area.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;

public class ClickPositionLayout extends FrameLayout {
    public int number;
    public ClickCircleView circleView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * 120 dp, added on every side of the circle's hit rectangle in hitTest.
     */
    public final int hitMargin = DLLRes.dip2px(120);

    public ClickPositionLayout(Context context, int number) {
        super(context);
        this.number = number;
        setupCircle();
    }

    public void setNumber(int number) {
        this.number = number;
        circleView.setNumber(number);
    }

    /**
     * Removes the layout from the window manager or from its parent view, whichever showIn used;
     * it does nothing when the layout is not attached.
     */
    public void detach() {
        if (windowManager != null) {
            if (isAttachedToWindow()) {
                windowManager.removeView(this);
            }
        } else {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
        }
    }

    public void resizeCircle() {
        // The diameter is three radii: a 20 dp radius gives a 60 dp view.
        int fixedCircleSize = DLLRes.dip2px((float) (GameTool.getInstance().clicker().session().scheme().radius * 3.0D));
        circleView.getLayoutParams().width = fixedCircleSize;
        circleView.getLayoutParams().height = fixedCircleSize;
        circleView.setLayoutParams(circleView.getLayoutParams());
        circleView.refreshSizes();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In window mode the window is only the circle's size, so nothing is intercepted.
        if (windowManager != null) {
            return false;
        }
        // Touches outside the enlarged circle area are intercepted, so they do not reach the
        // circle.
        return !hitTest(circleView, (int) event.getX(), (int) event.getY());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only a floating window that is shown also needs its touch flag changed.
        if (windowManager == null || layoutParams == null || !isAttachedToWindow()) {
            return;
        }

        try {
            if (visibility == VISIBLE) {
                // A hidden window is made not touchable, so touches go to the windows behind it.
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Throwable e) {
            AlLog.e(e, "clicker window visibility: %s", e.getMessage());
        }
    }

    public void placeAt(float centerX, float centerY, boolean createNew, int index, boolean showDialog) {
        circleView.placeAt(centerX, centerY, createNew, index, showDialog);
    }

    public void applyCircleColors(boolean isClicking) {
        circleView.applyColors(isClicking);
    }

    public void showIn(Activity activity, float centerX, float centerY, boolean createNew, int index, boolean showDialog) {
        // windowParams must be set on the circle before placeAt runs, since placeAt positions the
        // window only when they exist.
        if (GameTool.getInstance().clicker().isFloatingWindowMode()) {
            int size = DLLRes.dip2px((float) (GameTool.getInstance().clicker().session().scheme().radius * 3.0D));
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            circleView.setWindowParams(layoutParams);
        }

        placeAt(centerX, centerY, createNew, index, showDialog);

        if (windowManager != null) {
            windowManager.addView(this, layoutParams);
        } else {
            // In-content mode fills the content view, so the circle can be placed anywhere on it.
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            ViewGroup.LayoutParams layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
            // The layout covers the whole content view.
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(layoutParams);
            rootView.addView(this);
        }
    }

    public final void setupCircle() {
        setBackgroundColor(DLLRes.getColor(android.R.color.transparent));

        circleView = new ClickCircleView(getContext());
        // A fresh id; for an existing point, placeAt replaces it with the stored entry's id.
        circleView.setId(View.generateViewId());
        circleView.setNumber(number);

        int circleDiameter = DLLRes.dip2px((float) (GameTool.getInstance().clicker().session().scheme().radius * 3.0D));
        LayoutParams params = new LayoutParams(circleDiameter, circleDiameter);
        params.height = circleDiameter;
        params.width = circleDiameter;
        params.gravity = Gravity.LEFT;
        circleView.setLayoutParams(params);
        addView(circleView);
    }

    /**
     * Example: a hit rect spanning 100 to 250 on each axis, with hitMargin 360, grows to span -260
     * to 610.
     */
    public final boolean hitTest(View v, int x, int y) {
        Rect hitRect = new Rect();
        v.getHitRect(hitRect);
        hitRect.inset(-hitMargin, -hitMargin);
        return hitRect.contains(x, y);
    }
}
