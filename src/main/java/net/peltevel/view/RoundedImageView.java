/*
 * Clips both a fill colour and the image drawn by ImageView to a rounded rectangle covering the
 * whole view. The setters only store values and invalidate; onDraw rebuilds the clip path from the
 * current size and radius on each draw.
 */
package net.peltevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * 圆角图片：图片和背景色都裁剪在圆角矩形内。
 */
public class RoundedImageView extends ImageView {
    /**
     * With radius 0 the clip is a plain rectangle, and the transparent default colour shows no
     * fill until one is set.
     */
    private int radius = 0;
    private int bgColor = Color.TRANSPARENT;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    /**
     * 圆角内的背景色
     */
    public void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    /**
     * 圆角半径(px)
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Saving before clipping and restoring to that count afterwards keeps the clip from
        // affecting what is drawn later on the same canvas.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        bgPaint.setColor(bgColor);
        canvas.drawRect(rect, bgPaint);
        // The image is drawn after the fill, so the colour shows only where the image is
        // transparent or absent.
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
