/*
 * Resizes the activity's content child to the visible window height when a large part of the
 * screen is covered, and restores it to the root view height otherwise, passing the height ratio
 * to an optional callback. A global-layout listener registered in the constructor reruns the check
 * on each layout pass. The last measured visible height is kept, so work happens only when that
 * height changes.
 */
package net.peltevel.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
    private View mChildOfContent;

    private int usedHeight;

    private FrameLayout.LayoutParams frameLayoutParams;

    private InnerResize resizeAction = null;

    public interface InnerResize {
        void doRezie(float rate);
    }

    /**
     * The new object is not returned; the layout listener it registers holds a reference to it, so
     * one call per activity is enough.
     */
    public static void assistActivity (Activity activity, InnerResize resize) {
        new AndroidBug5497Workaround(activity, resize);
    }

    /**
     * The content view must already be set, because the first child of android.R.id.content is
     * taken here and used without a null check.
     */
    private AndroidBug5497Workaround(Activity activity, InnerResize resize) {
        this.resizeAction = resize;
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // The params are cast to FrameLayout.LayoutParams and this same object is changed later,
        // so new heights apply after requestLayout without calling setLayoutParams.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        //获取当前界面可用高度，键盘显示时和不显示时是不一样的
        int usableHeightNow = computeUsableHeight();
        //如果两次高度不一致
        if (usableHeightNow != usedHeight) {
            //获取根视图高度
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            //计算键盘高度
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            //当高度差超过根视图高度的四分之一，就认为键盘弹出了
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                usedHeight = usableHeightSansKeyboard - heightDifference;
                // Example: root height 2000 and visible height 1200 give a difference of 800,
                // which is above 500, so the height becomes 1200 and the callback receives 0.6.
                frameLayoutParams.height = usedHeight;
                if (resizeAction != null) {
                    resizeAction.doRezie(usedHeight * 1.0f / usableHeightSansKeyboard);
                }
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = usableHeightSansKeyboard;
                if (resizeAction != null) {
                    resizeAction.doRezie(1f);
                }
            }
            // Needed for the height written into the shared params object to take effect.
            mChildOfContent.requestLayout();

            //记录现在的可用高度   给下一次做比较
            usedHeight = usableHeightNow;
        }
    }

    /**
     * Returns the height of the window's visible display frame, which shrinks when the soft
     * keyboard covers part of the window.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
