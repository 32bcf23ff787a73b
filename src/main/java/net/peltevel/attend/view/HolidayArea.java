/*
 * Draws a grid of two-line labels from "lower,upper" strings. Each cell centres the part after the
 * first comma on top and the part before it below, in a smaller grey font. Items fill columnCount
 * columns from left to right, and when the index reaches columnCount the drawing moves down under
 * a light divider. An upper text that starts with "*" loses the star and is drawn orange. All
 * sizes go through getDip2Px, so they follow the user's font scale.
 */
package net.peltevel.attend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import net.peltevel.view.calendar.FontUtil;

/***
 * 节假日区域
 */
public class HolidayArea extends View {
    /**
     * Each entry is split at its first comma; the text before it becomes the lower line and the
     * text after it the upper line.
     */
    private String[] dataItems = null;
    //一列占用多宽
    private int columnWidth = -1;
    private Context context = null;
    private int columnCount = 5;
    private int unitHeight = -1;

    public HolidayArea(Context context) {
        super(context);
        this.context = context;
    }

    public void setDataItems(String[] dataItems) {
        this.dataItems = dataItems;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * Uses scaledDensity rather than density and rounds half up; at scale 2.0, 14 dip gives 28.5
     * and then 28.
     */
    private int getDip2Px(float dip) {
        // 获取像素比例
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(dip * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataItems == null)
            return;
        Paint paint = new Paint();
        paint.setTextSize(getDip2Px(14));
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Distance from the vertical middle of a text line to its baseline, so text drawn at
        // centre plus py sits vertically centred.
        int py = (fontMetricsInt.bottom - fontMetricsInt.top) / 2 - fontMetricsInt.bottom;

        Paint paint1 = new Paint();
        paint1.setColor(Color.parseColor("#a0a0a0"));
        paint1.setTextSize(getDip2Px(13));
        Paint.FontMetricsInt fontMetricsInt1 = paint1.getFontMetricsInt();
        int py1 = (fontMetricsInt1.bottom - fontMetricsInt1.top) / 2 - fontMetricsInt1.bottom;

        // Rounded up so the columns cover the whole width; 1081 px over 5 columns gives 217 px
        // each.
        columnWidth = (int)Math.ceil(getWidth() / (float) columnCount);
        int h = getDip2Px(20);
        unitHeight = h;
        // 只有一行时，下方文字额外下移
        int extraOffset = h;
        // With a single row the lower text drops a further h/2 (10 dip); once there is a second
        // row the extra drop is 0.
        if (dataItems != null && dataItems.length > columnCount) extraOffset = 0;
        for (int i = 0; i < dataItems.length; i ++) {
            if (i == columnCount) {
                // 横着的分界线
                h += getDip2Px(60);
                paint.setColor(Color.parseColor("#F0F0F0"));
                paint.setStrokeWidth(getDip2Px(0.5f));
                canvas.drawLine(getDip2Px(10), h, getWidth() - getDip2Px(10), h, paint);

                h += getDip2Px(10);
            }
            String item = dataItems[i];
            int index = item.indexOf(",");
            // An item without a comma draws nothing, but its index still counts toward the column
            // and row position.
            if (index == -1) continue;
            String second = item.substring(0, index);
            String first = item.substring(index + 1);

            int x = (i % columnCount) * columnWidth;
            int textColor = Color.BLACK;
            if (first.startsWith("*")) {
                //非工作日
                first =first.substring(1);
                textColor = Color.parseColor("#FF872A");
            }
            int w = (int) FontUtil.getFontlength(paint, first);
            // Offset that centres the measured text in its column; text wider than the column
            // gives a negative offset.
            int px = (columnWidth - w) / 2;


            paint.setColor(textColor);
            canvas.drawText(first, x + px, h + unitHeight/2 + py, paint);

            w = (int) FontUtil.getFontlength(paint, second);
            px = (columnWidth - w) / 2;
            canvas.drawText(second, x + px, h + getDip2Px(25) + extraOffset/2 + unitHeight/2 + py1, paint1);
        }
    }

    @Override
    public void invalidate() {
        // Schedules a layout pass with every redraw, so new data or a new column count is measured
        // again.
        requestLayout();
        super.invalidate();
    }
}
