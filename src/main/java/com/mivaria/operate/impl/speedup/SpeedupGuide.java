/*
 * Shows a first-run guide overlay over the whole window and removes it after two taps.
 * shouldShowGuide reads a persisted flag that defaults to true. show inflates the layout, sizes
 * the right padding through updatePadding and computePadding, and adds the view to the window. It
 * clears the flag only after a successful add, then routes every tap to onStepClicked. The first
 * tap reveals the second step, and the next tap removes the overlay and runs onDismissed.
 * guideView, windowManager and attached are shared between show, onStepClicked and dismiss, so
 * show must succeed before the other two have anything to act on.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.component.CustomCurveView;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

/**
 * 加速器引导浮层的放置与生命周期。
 * <p>展示时用 {@code getWindowVisibleDisplayFrame} 的右边界与 {@code Display.getRealSize} 的宽度之差，
 * 限制在屏宽的 25% 以内，作为 padding-right 设给 {@code guideView}。
 * <p>对外提供：{@link #shouldShowGuide}（判定是否该展示）、{@link #show}（attach 引导浮层）、{@link #dismiss}（detach 引导浮层）。
 */
class SpeedupGuide {
    /**
     * Non-null from a successful show until the overlay is removed or dismissed.
     */
    public RelativeLayout guideView;

    public WindowManager windowManager;

    /**
     * True only after addView succeeded. It is cleared when the view is removed or removal fails.
     */
    public boolean attached;

    /**
     * 引导标记 SdkPreference key
     */
    public static final String KEY_GUIDE_VIEW = "KEY_SPEED_GUIDE_VIEW";

    /**
     * 引导浮层右侧内边距
     */
    public int mPaddingRight;

    /**
     * paddingRight 上限占屏宽的比例
     */
    public static final float MAX_PAD_RATIO = 0.25f;

    /**
     * 引导浮层中的各控件。
     */
    public static final class GuideStep {
        public final RelativeLayout root;
        public final ImageView dashedLine;
        public final LinearLayout longClickZone;
        public final CustomCurveView curveView;
        public final ImageView triangle;
        public final View closeZone;

        /**
         * Looks the step views up once, so each tap works on the same references.
         */
        public GuideStep(RelativeLayout root) {
            this.root = root;
            this.dashedLine = root.findViewById(Res.id("thee_ope_speed_guide_iv_dashed_line"));
            this.longClickZone = root.findViewById(Res.id("thee_ope_speed_guide_ll_long_click"));
            this.curveView = root.findViewById(Res.id("thee_ope_speed_guide_iv_curve"));
            this.triangle = root.findViewById(Res.id("thee_ope_speed_guide_iv_triangle"));
            this.closeZone = root.findViewById(Res.id("thee_ope_speed_close_zone_ll"));
        }
    }

    /**
     * 是否还需要展示引导。
     */
    public boolean shouldShowGuide() {
        // Reads true until a show call has attached the overlay once.
        return SdkPreference.get(KEY_GUIDE_VIEW, true);
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * 创建引导浮层：填充布局 + 计算 paddingRight + 将引导浮层添加到窗口 + 挂载点击回调。
     * 返回 {@code true} 表示挂载成功；{@code false} 仅当 {@code addView} 抛异常时发生。
     */
    public boolean show(Activity activity, Runnable onDismissed) {
        guideView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_speed_float_guide"));
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Padding must be known before addView, because it is applied to the view below.
        updatePadding(activity);
        WindowManager.LayoutParams layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        // MATCH_PARENT in both directions makes the overlay cover the window whatever size the
        // provider's params had.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        guideView.setPadding(0, 0, mPaddingRight, 0);
        try {
            // If adding fails, state is reset and the persisted flag is left unchanged, so
            // shouldShowGuide still allows a later attempt.
            windowManager.addView(guideView, layoutParams);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            guideView = null;
            windowManager = null;
            return false;
        }
        // 已展示过——下次 shouldShowGuide 返回 false
        SdkPreference.set(KEY_GUIDE_VIEW, false);
        attached = true;
        // The dot starts hidden in the first step and becomes visible in the second.
        guideView.findViewById(Res.id("thee_ope_speed_guide_iv_dot")).setVisibility(View.GONE);
        // 仅初始化控件聚合
        final GuideStep step = new GuideStep(guideView);
        // One listener is shared by the root and both buttons, so a tap anywhere on the overlay
        // advances the guide.
        final View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStepClicked(step, onDismissed);
            }
        };
        guideView.setOnClickListener(click);
        guideView.findViewById(Res.id("thee_ope_speed_guide_bt_known")).setOnClickListener(click);
        guideView.findViewById(Res.id("thee_ope_speed_close_zone_known")).setOnClickListener(click);
        return true;
    }

    /**
     * 点击后：
     * <ol>
     *   <li>若当前 closeZone 可见 → detach 引导 + 触发 onDismissed</li>
     *   <li>若 closeZone 不可见 → 切换到第二步</li>
     * </ol>
     */
    public final void onStepClicked(GuideStep step, Runnable onDismissed) {
        // closeZone visibility marks the step. Hidden means the first step and visible means the
        // second, so the second tap closes the guide.
        if (step.closeZone.getVisibility() == View.VISIBLE) {
            try {
                // step.root is the same view that show attached.
                windowManager.removeView(step.root);
            } catch (Throwable e) {
                // onDismissed still runs, so the caller is not blocked. guideView stays set,
                // letting a later dismiss retry the removal if the view is still attached.
                AlLog.e(e, " exception: %s", e.getMessage());
                // detach 异常不抛——引导已结束，caller 不应卡住
                attached = false;
                onDismissed.run();
                return;
            }
            guideView = null;
            windowManager = null;
            attached = false;
            onDismissed.run();
        } else {
            // Second step: the first-step hints are hidden and the curve, triangle, close zone and
            // dot are shown.
            step.dashedLine.setVisibility(View.GONE);
            step.longClickZone.setVisibility(View.GONE);
            step.triangle.setVisibility(View.VISIBLE);
            step.curveView.setVisibility(View.VISIBLE);
            step.closeZone.setVisibility(View.VISIBLE);
            step.root.findViewById(Res.id("thee_ope_speed_guide_iv_dot")).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 用 decorView visible frame 右边界与屏幕真实宽度的差量作为 paddingRight，
     * 上限为屏宽 25%。
     */
    public final void updatePadding(Activity activity) {
        final Rect rect = new Rect();
        // The visible frame excludes areas such as system bars, while getRealSize covers the full
        // display. The difference is what the overlay must leave free on the right.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        final Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        mPaddingRight = computePadding(rect.right, point.x);
    }

    /**
     * 纯函数版：
     * 给定可见区右边界 {@code rectRight} 与实际屏宽 {@code realWidth}，返回引导浮层
     * {@code paddingRight}。
     *
     * <ul>
     *   <li>{@code rectRight} ≤ 0 → 0；</li>
     *   <li>{@code rectRight} ≥ {@code realWidth} → 0；</li>
     *   <li>正常情况 → {@code min(realWidth - rectRight, realWidth * MAX_PAD_RATIO)}。</li>
     * </ul>
     */
    public static int computePadding(int rectRight, int realWidth) {
        // Examples: rectRight 2280 with realWidth 2400 gives a gap of 120 and a cap of 600, so
        // 120. rectRight 600 with realWidth 1080 gives a gap of 480 and a cap of 270, so 270.
        // rectRight equal to realWidth passes the check and yields 0.
        if (rectRight <= 0 || rectRight > realWidth) {
            return 0;
        }
        final int rawGap = Math.max(0, realWidth - rectRight);
        final int cap = (int) (realWidth * MAX_PAD_RATIO);
        return Math.min(rawGap, cap);
    }

    /**
     * 移除引导浮层并重置状态。
     */
    public void dismiss() {
        // Returns early when nothing was shown or the overlay was already removed, so repeated
        // calls are harmless.
        if (guideView == null) {
            return;
        }
        try {
            // Only a view that is still attached is removed. State is reset even when removal
            // throws.
            if (guideView.isAttachedToWindow()) {
                windowManager.removeView(guideView);
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        guideView = null;
        windowManager = null;
        attached = false;
    }
}
