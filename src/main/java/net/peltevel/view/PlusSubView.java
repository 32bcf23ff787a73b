/*
 * Draws a white anti-aliased stroke "+" centred in the view, or only its horizontal bar when the
 * type is 2, over whatever background the caller set. The setters change the shared paint's width
 * or the type and invalidate, so onDraw repaints with the new state.
 */
package net.peltevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 加、减号按钮：在调用者设置的背景上画白色的"+"(默认)或"−"(类型2)。
 */
public class PlusSubView extends View {
    private static final int TYPE_PLUS = 1;
    private static final int TYPE_SUB = 2;

    private int type = TYPE_PLUS;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlusSubView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // 默认线宽2dp
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 线宽(px)
     */
    public void setLineWidth(int width) {
        // Unlike the constructor's 2dp default, this width is raw pixels and is not scaled by
        // density.
        paint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * 2为减号，其它为加号
     */
    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // 线长为宽高中较小者的一半
        float half = Math.min(getWidth(), getHeight()) / 4f;
        // Example: in a 40×60 view half is 10, so the bar runs from x 10 to 30 at y 30.
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        // Any type other than 2, including unknown values, also gets the vertical bar.
        if (type != TYPE_SUB) {
            canvas.drawLine(cx, cy - half, cx, cy + half, paint);
        }
    }
}
