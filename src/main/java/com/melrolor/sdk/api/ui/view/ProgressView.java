/*
 * Draws a bar whose width is the progress percentage of the view's width, in the paint's colour;
 * each setter triggers a redraw.
 */
package com.melrolor.sdk.api.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 网页顶部的加载进度条：按进度（0-100）画出相应宽度的色条。
 */
public class ProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public ProgressView(Context context) {
        super(context);
    }

    /** 进度条颜色 */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** 当前进度，0-100 */
    public void setProgress(int progress) {
        // The value is clamped to 0..100, so 130 becomes 100 and -5 becomes 0, and the bar never
        // runs past the view.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division keeps partial widths: progress 37 on a 300 px wide view draws 111 px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
