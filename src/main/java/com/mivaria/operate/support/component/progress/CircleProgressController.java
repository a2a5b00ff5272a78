/*
 * Replaces an ImageView's image with a drawn ring and starts an endless rotation on the view. The
 * ring itself never moves. The view's animation turns the whole drawable, so the gap in the arc
 * appears to circle.
 */
package com.mivaria.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;

/**
 * Turns an ImageView into a spinning ring: a three-quarter arc in the given color and stroke
 * width (dp), rotating once a second.
 */
public class CircleProgressController {

    public static void apply(ImageView view, int color, int strokeWidth) {
        // The stroke width arrives in dp and is converted to pixels before the paint gets it.
        view.setImageDrawable(new ArcDrawable(color, Res.dip2px(strokeWidth)));
        // The pivot at half the view's width and height turns the ring about its own centre
        // instead of its top-left corner.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear interpolator keeps the speed constant, so the spin does not ease in and out at
        // each turn.
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }

    static class ArcDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        ArcDrawable(int color, float strokeWidth) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // A stroke is centred on its path, so half of it would fall outside the bounds and be
            // clipped. For an 8px stroke in 100x100 bounds, the oval runs from 4 to 96.
            float inset = paint.getStrokeWidth() / 2;
            oval.set(getBounds());
            oval.inset(inset, inset);
            // The arc starts at the 3 o'clock position and sweeps 270 degrees clockwise. With
            // useCenter false, no wedge is drawn to the centre.
            canvas.drawArc(oval, 0, 270, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The ring leaves the rest of its bounds transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
