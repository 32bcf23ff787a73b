/*
 * Watches a view's layouts. Whenever the view's height differs from the last one seen, it derives
 * a bottom inset from the visible display frame and writes it and related values into static
 * fields of MainPageActivity. It then resizes an optional child to the view height minus a
 * subtracted amount. The factory stores the view, child id and initial amount, then registers the
 * listener. A ResizeCallback, if set, supplies a fresh amount before each resize and receives the
 * new height afterwards, while OnLayoutListener runs on every layout pass.
 */
package net.peltevel.tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import net.peltevel.MyApplication;
import net.peltevel.main.MainPageActivity;

/**
 * 监听视图高度变化，调整子视图高度并记录导航栏状态
 */
public class ViewSizeObserve {

    public interface ResizeCallback {
        void action(int height);

        int getMinusHeight();
    }

    public interface OnLayoutListener {
        void action();
    }

    private View mainView = null;
    /**
     * Starting at -1 means the first layout always counts as a change, since view heights are
     * never negative.
     */
    private int mHeight = -1 ;
    private int minusHeight = 0;
    private int childId = -1;

    private ResizeCallback callback = null;
    private OnLayoutListener onLayoutListener = null;
    /**
     * Private so that instances come only from the factory, which always calls init once.
     */
    private ViewSizeObserve(){}

    // childId 为需要调整高度的子视图，height 为子视图高度需要减去的值
    public static ViewSizeObserve createViewSizeObserve(View theView,int childId, int height) {
        ViewSizeObserve viewSize = new ViewSizeObserve();

        viewSize.mainView = theView;

        viewSize.childId = childId;

        viewSize.minusHeight = height;

        viewSize.init();

        return viewSize;
    }

    public void setCallback(ResizeCallback callback) {
        this.callback = callback;
    }

    private void init() {
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = mainView.getHeight();

                if(height!=mHeight){

                    {
                        int realHeight = mainView.getHeight();
                        Rect rect = new Rect();

                        mainView.getWindowVisibleDisplayFrame(rect);

                        // Example: a view height of 2340 and a frame bottom of 2214 give 126.
                        int navBarHeight = realHeight - rect.bottom;

                        MainPageActivity.navHeightMinus = navBarHeight;

                        if (navBarHeight>0) {
                            // Example: if getDip2Pix returns 90 for 30 and 210 for 70, then 60
                            // takes the first branch and 126 the second. A value of 210 or more
                            // changes none of the fields.
                            int maxPix = MyApplication.getDip2Pix(30);

                            int minPix = MyApplication.getDip2Pix(70);

                            if (navBarHeight<maxPix) {
                                // 导航栏高度小于30dp
                                MainPageActivity.hasCanNotUseNav = false;

                                MainPageActivity.homeIndicator = 10;
                                MainPageActivity.bottomNavigator = 0;

                            } else if (navBarHeight < minPix) {
                                // 导航栏高度在30dp到70dp之间
                                MainPageActivity.hasCanNotUseNav = false;
                                MainPageActivity.homeIndicator = 0;

                                float density = MyApplication.getContext().getResources().getDisplayMetrics().density;

                                // Converts back by dividing by density before subtracting 5: 126
                                // at density 3 gives 42 - 5 = 37.
                                MainPageActivity.bottomNavigator = (int) (navBarHeight/density) - 5;
                            }
                        } else {
                            // With no positive inset, hasCanNotUseNav is set true only when the
                            // stored realHeight exceeds this view's height; otherwise it keeps its
                            // earlier value.
                            if (MainPageActivity.realHeight > realHeight) {
                                // 视图高度小于屏幕实际高度
                                MainPageActivity.hasCanNotUseNav = true;
                            }

                        }
                    }
                    if (callback!=null) {
                        // The callback's value replaces the stored amount and stays in effect for
                        // later passes.
                        minusHeight = callback.getMinusHeight();
                    }
                    View childView = null;
                    // A childId of -1 means no child; a null from findViewById also skips the
                    // resize.
                    if (childId!=-1) {
                        childView = mainView.findViewById(childId);
                    }
                    if (childView!=null) {
                        // Example: a height of 2000 minus 150 sets the child to 1850.
                        childView.getLayoutParams().height = height - minusHeight;
                        childView.requestLayout();
                    }
                    // Recorded after the resize, so a later pass with the same height skips this
                    // whole block.
                    mHeight = height;

                    if (callback!=null) {
                        callback.action(height);
                    }
                }
                // Runs on every layout pass, whether or not the height changed.
                if (onLayoutListener!=null) {
                    onLayoutListener.action();
                }
            }
        });
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }
}
