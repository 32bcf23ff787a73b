/*
 * Wraps a list row in a FrameLayout with colored action panels behind it, and lets a horizontal
 * drag slide the row left to uncover them. init builds the frame and must run before any touch,
 * because the listener writes into the pItem and listItem that init sets up. The listener then
 * moves the row by changing its left margin.
 */
package net.peltevel.common;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlideAction {
    private View listItem=null;
    /**
     * Drag distance in pixels that must be exceeded before the row moves at all.
     */
    private int touchSlop=5;//最小滑动值

    /**
     * Sum of all panel widths, built up in init; the row never slides further left than this.
     */
    private int maxLeftSlop=0;//最大左移滑动值

    //数量
    private int actionCount=0;

    private int xDown;

    private int xMove;

    //容器
    private FrameLayout itemFrame=null;
    private FrameLayout.LayoutParams pItem=null;

    //图形颜色
    private static final int[] COLORS = { Color.RED, Color.GRAY,Color.GREEN };

    //内容支持数组
    private String[] actionNames=null;

    //每个Action的实际宽度
    private int ActionWith=120;
    /**
     * actionNames must have at most three entries, one per color in COLORS, or init indexes past
     * that array.
     */
    public SlideAction(String[] actionNames) {
        this.actionNames=actionNames;
        actionCount=this.actionNames.length;
    }

    public ViewGroup init(View listItem,Context context) {
        this.listItem=listItem;
        int width = context.getResources().getDisplayMetrics().widthPixels;

        //每个Action的宽度是屏幕宽度的5分之一
        ActionWith=(int) (width*0.2);

        //设置容器
        itemFrame=new FrameLayout(context);
        itemFrame.setOnTouchListener(touchListener);

        FrameLayout.LayoutParams para;
        View colorView;
        for(int i=0;i<actionCount;i++)
        {
            //设置view及背景
            colorView=new View(context);
            colorView.setFocusable(false);
            colorView.setBackgroundColor(COLORS[i]);

            //设置尺寸
            para=new FrameLayout.LayoutParams(ActionWith, FrameLayout.LayoutParams.MATCH_PARENT);
            // Panels are placed from the right edge leftwards. On a 1080-pixel screen each panel
            // is 216 wide, panel 0 starts at 864 and panel 1 at 648, so two actions give a
            // maxLeftSlop of 432.
            para.leftMargin=width-ActionWith*(i+1);
            colorView.setLayoutParams(para);

            //放入容器
            itemFrame.addView(colorView);
            //左移的距离
            maxLeftSlop+=ActionWith;
        }

        //设置容器
        pItem=new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The row is as wide as the screen and added last, so it draws above the panels and covers
        // them until its margin goes negative.
        pItem.leftMargin=0;
        this.listItem.setLayoutParams(pItem);

        //放入容器
        itemFrame.addView(this.listItem);
        this.listItem.setBackgroundColor(Color.WHITE);

        return itemFrame;
    }

    //事件
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            //判断事件
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    xDown = (int) event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    xMove = (int) event.getX();
                    // diffX is measured from the down point, not from the last move, so the row
                    // tracks the finger's total drag.
                    int diffX = xMove - xDown;
                    if (Math.abs(diffX) > touchSlop) {
                        // Clamped to [-maxLeftSlop, 0]. With maxLeftSlop 432, a drag of -500 stops
                        // at -432, and any rightward drag returns the row to 0.
                        if (diffX < -maxLeftSlop) {
                            diffX=-maxLeftSlop;
                        }else if (diffX > 0) {
                            diffX=0;
                        }
                        pItem.leftMargin = diffX;
                        SlideAction.this.listItem.setLayoutParams(pItem);
                    }

                    break;
                // Release leaves the row at its current margin; only the down position is reset.
                case MotionEvent.ACTION_UP:
                    xDown = (int) event.getX();
                    break;
            }

            // Returning true consumes every event, so the frame keeps receiving the move and up
            // events of the gesture.
            return true;
        }
    };
}
