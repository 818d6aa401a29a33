/*
 * Draws a half-circle gauge: a fixed base arc over the top half of a circle, then each highlight
 * arc in list order in its own color. Setting the highlight list replaces the old one and requests
 * a redraw.
 */
package com.melroro.uebikysmart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 半圆仪表盘: 暗色底弧, 上面画给定的高亮弧
 */
public class DashboardView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private List<HighlightCR> mHighlights = new ArrayList<>();

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(10 * getResources().getDisplayMetrics().density);
    }

    public void setStripeHighlightColorAndRange(List<HighlightCR> highlights) {
        mHighlights = highlights;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = mPaint.getStrokeWidth();
        // The half circle must fit both half the width and the full height, so the smaller of the
        // two sets the radius, less the stroke width.
        float radius = Math.min(getWidth() / 2f, getHeight()) - stroke;
        float cx = getWidth() / 2f;
        // This centres the half circle vertically. Example: with a width of 400, a height of 150
        // and a stroke of 10, the radius is 140 and cy is 145.
        float cy = (getHeight() + radius) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(0x55FFFFFF);
        // Canvas angles run clockwise from 3 o'clock, so starting at 180 and sweeping 180 covers
        // the upper half.
        canvas.drawArc(mOval, 180, 180, false, mPaint);
        for (HighlightCR h : mHighlights) {
            mPaint.setColor(h.color);
            canvas.drawArc(mOval, h.startAngle, h.sweepAngle, false, mPaint);
        }
    }
}
