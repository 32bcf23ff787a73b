/*
 * A ScrollView that needs a MyScheduleActivity as its context. It ignores all touches while the
 * activity's view_Method is 1 or isStopScroll is set. When a press ends without counting as
 * movement, it calls activity.itemClick. isStopScroll starts true and becomes true again whenever
 * the scroll offset returns to the top. This class never clears it, so other code must reset it
 * before scrolling can work.
 */
package net.peltevel.schedule;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DetailScrollView extends ScrollView {
    private MyScheduleActivity activity = null;
    private int mStep = -1;
    private boolean isMove = false;
    private PointF pointF = new PointF();
    protected boolean isStopScroll=true;
    public DetailScrollView(Context context) {
        super(context);
        // The cast fails with ClassCastException for any other context type.
        activity = (MyScheduleActivity) context;
        this.mStep = activity.getDip2Pix(5.0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (activity.view_Method==1 || isStopScroll){
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pointF.set(ev.getX(), ev.getY());
                isMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) (ev.getY() - pointF.y);
                int moveX = (int) (ev.getX() - pointF.x);
                // Any horizontal change counts as movement, but vertical change only counts beyond
                // 5 dp.
                if (Math.abs(moveY) > mStep || Math.abs(moveX)>0) {
                    isMove = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isMove){
                    activity.itemClick();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // t is the new vertical offset, and reaching 0 locks scrolling again.
        if (t==0){
            isStopScroll=true;
        }
    }
}
