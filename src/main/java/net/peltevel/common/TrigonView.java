/*
 * Draws a filled triangle of a fixed color across the view's bounds, with its apex on the edge
 * midpoint chosen by direction.
 */
package net.peltevel.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class TrigonView extends View {
    /**
     * 方向 0 左 1 下，2右 3上
     */
    private int color=0;
    /**
     * Any value other than 0, 1 or 2 takes the last branch in onDraw.
     */
    private int direction=0;
    public  static final int DIRECTION_LEFT=0;
    public  static final int DIRECTION_BOTTOM=1;
    public  static final int DIRECTION_RIGHT=2;
    public  static final int DIRECTION_UP=3;
    public TrigonView(Context context,int clr) {
        super(context);
        this.color=clr;
    }
    public void setDirection(int dir){
        this.direction=dir;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int w=getWidth();
        int h=getHeight();
        Paint paint = new Paint();

        paint.setColor(color);


        Path path=new Path();
        // Each branch puts the apex at an edge midpoint and the base along the opposite edge: 1 at
        // bottom centre, 2 at left middle, 0 at right middle, otherwise top centre. For example, 1
        // on a 40 by 20 view gives the points (20,20), (0,0) and (40,0).
        if( direction==1 ){
            path.moveTo(w/2,h);
            path.lineTo(0,0);
            path.lineTo(w,0);
        }else if( direction==2 ){
            path.moveTo(0,h/2);
            path.lineTo(w,0);
            path.lineTo(w,h);
        }else if( direction==0 ){
            path.moveTo(0,0);
            path.lineTo(w,h/2);
            path.lineTo(0,h);

        }else{
            path.moveTo(w/2,0);
            path.lineTo(0,h);
            path.lineTo(w,h);
        }
        // close joins the third point back to the first, and the default Paint style fills the
        // triangle.
        path.close();

        canvas.drawPath(path, paint);
    }
}
