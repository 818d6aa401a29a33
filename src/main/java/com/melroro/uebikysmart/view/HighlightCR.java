/*
 * Immutable settings for one DashboardView highlight arc, with its angles in degrees as
 * Canvas.drawArc takes them.
 */
package com.melroro.uebikysmart.view;

/**
 * 仪表盘高亮弧: 起始角度、扫过角度、颜色
 */
public class HighlightCR {
    final int startAngle;
    final int sweepAngle;
    final int color;

    public HighlightCR(int startAngle, int sweepAngle, int color) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.color = color;
    }
}
