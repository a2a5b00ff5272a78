/*
 * Snaps a floating view to the nearer horizontal screen edge, starting 2000 ms after the request.
 * snapToSide first clears earlier work through cancelPending, then posts a Runnable to a
 * main-looper Handler. When it runs, the Runnable picks the edge with computeTargetX and
 * isLeftHalf and sizes the duration with computeDuration. It then animates layoutParams.x, pushing
 * every frame through WindowManager.updateViewLayout, and reports the chosen side through
 * OnSnapEnd. pendingStart and animator are the shared state that cancelPending clears, so a later
 * request or a cancel stops an earlier snap before it fires its callback.
 */
package com.mivaria.operate.impl.speedup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.mivaria.operate.support.AlLog;

/**
 * 悬浮球贴边吸附动画。
 * <p>
 * 行为：
 * <ul>
 *   <li>{@link #snapToSide} 在 {@value #SNAP_DELAY_MS}ms 后开始贴边动画；</li>
 *   <li>{@link #cancelPending()} 取消待启动的 Runnable；若动画已开始则中止动画；</li>
 *   <li>动画结束后回调 {@link OnSnapEnd#onSnapFinished(boolean)}，参数为是否贴左边。</li>
 * </ul>
 * <p>延迟启动的 Runnable 投递到主线程 Looper 执行。
 */
final class SideSnapHelper {
    /**
     * 主线程 Handler，用于延迟启动贴边动画
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 动画参数常量
     */
    private static final int SNAP_DELAY_MS = 2000;

    /**
     * Time for a move of SNAP_REFERENCE_WIDTH_PX pixels, so the speed is 250 ms per 800 px.
     * Because the minimum is 300 ms, any distance under 960 px lasts 300 ms.
     */
    private static final int SNAP_DURATION_MS = 250;

    private static final int SNAP_REFERENCE_WIDTH_PX = 800;

    private static final int SNAP_MIN_DURATION_MS = 300;

    /**
     * 待启动的 Runnable，用于在新动画到来时取消
     */
    public Runnable pendingStart;

    /**
     * 当前动画实例，用于外部中断
     */
    public ValueAnimator animator;

    /**
     * 贴边动画结束回调
     */
    @FunctionalInterface
    public interface OnSnapEnd {
        /**
         * @param isLeftSider true 表示贴左边，false 表示贴右边
         */
        void onSnapFinished(boolean isLeftSider);
    }

    /**
     * 根据当前 X 是落在屏幕左半还是右半选择贴边目标 X 坐标。
     */
    public static int computeTargetX(int screenWidth, int viewWidth, float currentX) {
        // Example with screenWidth 1080 and viewWidth 120: the boundary is 540 - 60 = 480. x = 480
        // snaps to 0, and x = 481 snaps to 1080 - 120 = 960.
        return isLeftHalf(screenWidth, viewWidth, currentX) ? 0 : (screenWidth - viewWidth);
    }

    /**
     * 启动一次贴边动画。
     * <p>被调度的 Runnable 会在 {@value #SNAP_DELAY_MS}ms 后开始执行。
     * 多次连续调用会取消前一次的 Runnable 及正在运行的动画，以最后一次为准。
     */
    public void snapToSide(final View view, final WindowManager windowManager, final WindowManager.LayoutParams layoutParams, final int screenWidth, final OnSnapEnd end) {
        // Clearing first means only the newest call can run, and a running animation loses its
        // listeners, so its end callback never fires.
        cancelPending();
        pendingStart = () -> {
            // The null check runs when the delayed Runnable fires, not when snapToSide is called.
            // On null, nothing is animated and animator stays unset.
            if (view == null) {
                return;
            }
            int targetX = computeTargetX(screenWidth, view.getWidth(), layoutParams.x);
            // Both values come from the same layoutParams.x, so the side reported to OnSnapEnd
            // always matches the edge animated to.
            boolean leftSide = isLeftHalf(screenWidth, view.getWidth(), layoutParams.x);
            ValueAnimator va = ValueAnimator.ofFloat(layoutParams.x, targetX);
            va.setInterpolator(new DecelerateInterpolator());
            // The distance uses the int x. For example, x = 300 with target 960 gives 660 px,
            // which computeDuration clamps to 300 ms.
            va.setDuration(computeDuration(Math.abs(targetX - layoutParams.x)));
            va.addUpdateListener((updated) -> {
                try {
                    // The animated float is truncated toward zero when stored back into the int
                    // layout field.
                    layoutParams.x = (int) ((Float) updated.getAnimatedValue()).floatValue();
                    windowManager.updateViewLayout(view, layoutParams);
                } catch (Throwable e) {
                    // A failed window update is only logged, so the animation keeps running to its
                    // end.
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        end.onSnapFinished(leftSide);
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }

                }
            });
            // Kept so cancelPending can reach the running animation.
            animator = va;
            animator.start();
        };
        // The same Runnable instance is kept in pendingStart, which is what removeCallbacks needs
        // to find it.
        handler.postDelayed(pendingStart, SNAP_DELAY_MS);
    }

    /**
     * 中断：取消待启动的 Runnable，并中断正在运行的动画。
     * 安全可重入，无待处理时无副作用。
     */
    public void cancelPending() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (animator == null) {
            return;
        }
        // Listeners are removed before cancel(), which stops further frame updates and keeps
        // cancel's end event from reporting a snap that never finished.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
        animator = null;
    }

    /**
     * 判断当前点是否偏左：取屏幕中线向左偏移半个球宽的线作为分界。
     */
    public static boolean isLeftHalf(int screenWidth, int viewWidth, float currentX) {
        // Integer division applies on both sides. For example, 1081 / 2 = 540 and 121 / 2 = 60,
        // giving a boundary of 480. A point exactly on the boundary counts as left.
        return currentX <= (screenWidth / 2 - viewWidth / 2);
    }

    /**
     * 根据当前位置到目标位置的距离算动画时长。
     * 公式：固定速度 SNAP_DURATION_MS ms 跨 SNAP_REFERENCE_WIDTH_PX 像素；最低 SNAP_MIN_DURATION_MS ms。
     */
    public static int computeDuration(int distance) {
        final float referenceWidth = SNAP_REFERENCE_WIDTH_PX;
        // Examples: a distance of 400 gives 400 / 800 * 250 = 125, which is raised to 300. A
        // distance of 1600 gives 500.
        final int speedDuration = (int) (Math.abs(distance) * 1.0f / referenceWidth * SNAP_DURATION_MS);
        return Math.max(speedDuration, SNAP_MIN_DURATION_MS);
    }
}
