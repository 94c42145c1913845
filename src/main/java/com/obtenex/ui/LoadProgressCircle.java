/*
 * Draws a single stroked arc whose sweep is progress percent of a full turn, sized from the view's
 * current bounds on each draw.
 */
package com.obtenex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 100.
 */
public class LoadProgressCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public LoadProgressCircle(Context context) {
        this(context, null);
    }

    public LoadProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // A 3 dp stroke, in pixels.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moving the arc in by half the stroke width keeps the stroke inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at -90 degrees, which is 12 o'clock; progress 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
    }
}
