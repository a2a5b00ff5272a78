/*
 * Draws one white, anti-aliased 3 dp stroke as a quadratic curve. The curve is sized from the
 * view's current width and height on every draw.
 */
package com.mivaria.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A curved guide line from the view's top right corner to its bottom centre.
 */
public class CustomCurveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CustomCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // The 3 dp width is turned into pixels, so on a density-2 screen the stroke is 6 px wide.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw, so a size change redraws the curve without leftovers
        // from the previous one.
        path.reset();
        path.moveTo(getWidth(), 0);
        // The control point is the bottom right corner. For a 200 by 100 view the curve starts at
        // (200,0), bends toward (200,100) and ends at (100,100).
        path.quadTo(getWidth(), getHeight(), getWidth() / 2f, getHeight());
        canvas.drawPath(path, paint);
    }
}
