/*
 * Ring progress view driven by a MainDrawA. maindraw swaps in a whole settings object, while
 * setProgress changes only its progress, and each one redraws. Each draw paints a full circle in
 * the first color, then a progress arc that starts at 12 o'clock.
 */
package com.melroro.uebikysmart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * 圆环进度: 底环用第一个颜色, 进度用其余颜色的渐变
 */
public class RoundProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private MainDrawA mDraw = new MainDrawA();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void maindraw(MainDrawA draw) {
        mDraw = draw;
        invalidate();
    }

    public void setProgress(int progress) {
        mDraw.setProgress(progress);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<Integer> colors = mDraw.getColorArray();
        if (colors.isEmpty()) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - mPaint.getStrokeWidth();
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The paint is reused across draws, so a gradient left from the last frame is cleared
        // first.
        mPaint.setShader(null);
        mPaint.setColor(colors.get(0));
        canvas.drawCircle(cx, cy, radius, mPaint);

        int size = colors.size();
        // A gradient needs at least two colors after the base one. With two colors in total the
        // arc uses the second, and with one it reuses the base color.
        if (size > 2) {
            int[] ring = new int[size - 1];
            for (int i = 1; i < size; i++) {
                ring[i - 1] = colors.get(i);
            }
            SweepGradient gradient = new SweepGradient(cx, cy, ring, null);
            Matrix matrix = new Matrix();
            // A SweepGradient starts at 3 o'clock, so rotating it by -90 aligns it with the arc's
            // start.
            matrix.setRotate(-90, cx, cy);
            gradient.setLocalMatrix(matrix);
            mPaint.setShader(gradient);
        } else {
            mPaint.setColor(colors.get(size - 1));
        }
        // Example: a progress of 25 with a max of 100 gives a 90-degree arc. A max of zero or less
        // gives no arc instead of dividing by zero.
        float sweep = mDraw.getMax() > 0 ? 360f * mDraw.getProgress() / mDraw.getMax() : 0;
        canvas.drawArc(mOval, -90, sweep, false, mPaint);
    }
}
