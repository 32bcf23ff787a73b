/*
 * A plain View that draws a horizontal line along its top edge and, unless turned off, another
 * along its bottom edge, in a settable color.
 */
package net.peltevel.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SepratorLine extends View {
    /**
     * 0 means unset and is replaced with grey #A0A0A0 on the first draw.
     */
    private int borderColor=0;
    private boolean drawBottomLine=true;
    public SepratorLine(Context context) {
        super(context);
    }

    public void setBorderColor(int color){
        borderColor=color;
    }
    public void setDrawBottom(boolean is){
        drawBottomLine=is;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        if(borderColor==0){borderColor= Color.parseColor("#A0A0A0"); }
        paint.setColor(borderColor);
        int w=getWidth();
        int h=getHeight();
        canvas.drawLine(0,0,w,0,paint);
        if( drawBottomLine ) {
            // Drawn at h - 1 so the bottom line falls inside the view's last pixel row.
            canvas.drawLine(0, h - 1, w, h - 1, paint);
        }
        super.onDraw(canvas);
    }
}
