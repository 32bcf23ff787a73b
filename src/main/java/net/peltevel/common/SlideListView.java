/*
 * A ListView in which one row at a time can be dragged left by up to actionWidth pixels, via
 * scrollTo on that row's view, then snapped open or shut on release. A caller registers the
 * touched row with setSlideListItem before the list handles the gesture. That call sets clickFrom,
 * which gates sliding, and onTouchEvent resets it on every up event, so each gesture needs a fresh
 * registration. isActionUp lets callers tell a plain tap from a slide.
 */
package net.peltevel.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.peltevel.MyApplication;

public class SlideListView extends ListView {
    private View slideListItem;

    private int downX;
    private int downY;

    private int moveX;
    private int moveY;
    private boolean enableSlide = true;
    /**
     * 1 lets onTouchEvent slide the registered row; 0 passes events straight to ListView.
     */
    private int clickFrom=0;
    private int actionWidth = 0;
    /**
     * These are 5, 20 and 50 dp converted to pixels. A row scrolled at least dip counts as open. A
     * drag must pass dipX horizontally while staying under dipY vertically to slide.
     */
    private final int dip = MyApplication.getDip2Pix(5);
    private final int dipX = MyApplication.getDip2Pix(20);
    private final int dipY = MyApplication.getDip2Pix(50);
    private boolean isUp = true;
    public SlideListView(Context context, int childSize) {
        super(context);
        actionWidth = childSize;
    }


    public SlideListView(Context context, AttributeSet attrs, int childSize) {
        super(context, attrs);
        actionWidth = childSize;
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyleAttr, int childSize) {
        super(context, attrs, defStyleAttr);
        actionWidth = childSize;
    }

    public void setEnableSlide(boolean isEnable) {
        enableSlide = isEnable;
    }

    /**
     * Closes the previously registered row and makes view the current one. Returns true when that
     * row was open (scrolled at least dip). In that case clickFrom stays 0, so the current touch
     * only closes the row and does not start a new slide.
     */
    public boolean setSlideListItem(View view) {
        clickFrom = 1;
        boolean isMoved = false;
        if( slideListItem!=null ){
            int mx = slideListItem.getScrollX();
            slideListItem.scrollTo(0, 0);
            if( mx>=dip ){
                isMoved = true;
                clickFrom = 0;
            }

        }
        slideListItem = view;
        return isMoved;
    }

    /**
     * Closes and forgets the current row; sliding then needs a new setSlideListItem.
     */
    public void resetSlider() {
        if( slideListItem!=null ){
            slideListItem.scrollTo(0, 0);
            slideListItem = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableSlide || clickFrom == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                // Distances are down minus current, so a leftward drag gives a positive diffX that
                // becomes the row's scroll offset, clamped to [0, actionWidth]. With actionWidth
                // 300, a 350-pixel drag stops at 300.
                int diffY = downY - moveY;
                int diffX = downX - moveX;
                if ( Math.abs(diffY) < dipY &&
                        Math.abs(diffX) > dipX && slideListItem != null) {
                    isUp = false;
                    if (diffX > actionWidth) {
                        diffX = actionWidth;
                    }
                    if (diffX < 0) {
                        diffX = 0;
                    }
                    slideListItem.scrollTo(diffX, 0);
                    // Consuming the move keeps ListView from scrolling vertically while a row
                    // slides.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                int upX = (int) event.getX();
                // diffY reuses the y of the last move, not the up position.
                diffY = downY - moveY;
                diffX = downX - upX;
                if (slideListItem != null) {
                    // A leftward drag of at least dipX with little vertical travel snaps the row
                    // fully open; anything else closes it.
                    if ( Math.abs(diffY)<=dipY&& diffX >= dipX) {
                        slideListItem.scrollTo(actionWidth, 0);
                    } else {
                        slideListItem.scrollTo(0, 0);
                    }
                }
                boolean result = isUp;
                isUp = true;
                clickFrom = 0;
                // After a slide the up event is consumed, so ListView does not treat it as an item
                // click.
                if( !result ){
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean isActionUp() {
        return isUp;
    }
}
