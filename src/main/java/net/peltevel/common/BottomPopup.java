/*
 * Builds a bottom sheet of choices entirely in code and shows it in a PopupWindow while dimming
 * the host activity's window. The sheet is a rounded card with an optional grey title and one
 * tappable row per option string, followed by a separate rounded cancel button. Callers set the
 * options with setItemText, may tint rows with setItemColor, register a listener and then call
 * showPopupWindow, which rebuilds the whole view tree each time. Tapping a row dismisses the popup
 * and then reports the row index. Every dismissal restores the window alpha through the dismiss
 * listener.
 */
package net.peltevel.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.peltevel.R;

public class BottomPopup {
    /**
     * Replaced by each showPopupWindow call and null until the first one, so dismiss does nothing
     * before then.
     */
    private PopupWindow mPopupWindow;

    private String[] options = null;
    /**
     * Allocated in setItemText with the same length as options; an entry of 0 means the row uses
     * the default font colour.
     */
    private int[] itemColors = null;

    private OnPopupItemClickListener itemClickListener;
    private Context mContext;
    private String mTitle;

    /**
     * Display density, for example 2.0 on a 320 dpi screen; getDip2Pix multiplies by it.
     */
    private float scale = 0;

    /**
     * One listener is shared by every option row; it recovers the row position from the view tag
     * set in addView.
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed loop index i from addView, so this is the 0-based position in
            // options.
            Integer index = (Integer) v.getTag();

            // The popup starts closing, and the window alpha starts animating back, before the
            // listener runs.
            dismiss();
            if (itemClickListener != null)
                itemClickListener.onItemClick(index);
        }
    };

    /**
     * Without a title no header row is built, and the first option takes the card's rounded top
     * corners.
     */
    public BottomPopup(Context context) {
        this.mContext = context;
        scale = mContext.getResources().getDisplayMetrics().density;
    }

    public BottomPopup(Context context, String title) {
        this.mContext = context;
        this.mTitle = title;
        scale = mContext.getResources().getDisplayMetrics().density;
    }

    public void setItemClickListener(OnPopupItemClickListener listener){
        itemClickListener = listener;
    }

    /**
     * A null array is ignored and the previous options stay. A new array resets every row colour
     * to 0, so setItemColor calls must come after this one.
     */
    public void setItemText(String[] _items) {
        if (_items == null) return;
        options = _items;
        itemColors = new int[options.length];
    }

    /**
     * Ignored before setItemText or for an index past the end. Because 0 selects the default, a
     * fully transparent colour cannot be set for a row.
     */
    public void setItemColor(int index,int color){
        if (itemColors == null || index >= itemColors.length) return;
        itemColors[index] = color;
    }

    /**
     * Assembles mainLayout, which holds the card of title and rows followed by the cancel button,
     * into mMenuView. Corner shapes are chosen per row so that the stacked rows read as one
     * rounded card.
     */
    private void addView(FrameLayout mMenuView){
        int color = Color.parseColor("#e7e7e7");
        int backgroud_color = Color.parseColor("#ffffff");

        // Rows are 56 dp tall. At density 2.0 getDip2Pix gives 112 px, and the title row is
        // (int)(112*0.8) = 89 px.
        int itemHeight = getDip2Pix(56);
        int btnHeight = itemHeight;
        final int fontColor = Color.parseColor("#30a5ec");

        GradientDrawable gd_bg = new GradientDrawable();//创建drawable
        gd_bg.setColor(backgroud_color);
        int radius = getDip2Pix(8);
        gd_bg.setCornerRadius(radius);

        GradientDrawable gd_bg_top = new GradientDrawable();//创建drawable
        gd_bg_top.setColor(backgroud_color);
        // The radii are four x/y pairs starting top-left and going clockwise, so only the top two
        // corners are rounded; gd_bg_bottom rounds only the bottom two.
        gd_bg_top.setCornerRadii(new float[]{radius, radius,radius, radius,
                0, 0, 0, 0});

        GradientDrawable gd_bg_bottom = new GradientDrawable();//创建drawable
        gd_bg_bottom.setColor(backgroud_color);
        gd_bg_bottom.setCornerRadii(new float[]{0, 0, 0, 0,
                radius, radius,radius, radius});

        int margin = getDip2Pix(15);

        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The card spans the width minus 15 dp on each side, and the same bottom margin separates
        // it from the cancel button.
        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParam.leftMargin = margin;
        itemParam.rightMargin = margin;
        itemParam.bottomMargin = margin;
        layout.setLayoutParams(itemParam);
        layout.setBackground(gd_bg);
        mainLayout.addView(layout);

        // The title is followed by a 1 dp grey divider that separates it from the first option.
        if (mTitle != null){
            TextView tvTitle = new TextView(mContext);
            tvTitle.setTextColor(Color.parseColor("#a0a0a0"));
            tvTitle.setBackground(gd_bg_top);
            tvTitle.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(itemHeight*0.8));
            tvTitle.setLayoutParams(lineParam);
            tvTitle.setText(mTitle);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            layout.addView(tvTitle);

            View vLine = new View(mContext);
            vLine.setBackgroundColor(color);
            LinearLayout.LayoutParams viewParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(1));
            vLine.setLayoutParams(viewParam);
            layout.addView(vLine);
        }

        // With options null the loop body never runs, and only the title (if any) and the cancel
        // button are shown.
        for(int i=0;options != null && i<options.length;i++){
            // A 1 dp divider goes before every row except the first, so n options get n-1
            // dividers.
            if (i > 0) {
                View view = new View(mContext);
                view.setBackgroundColor(color);
                LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(1));
                view.setLayoutParams(lineParam);
                layout.addView(view);
            }

            TextView text = new TextView(mContext);
            text.setGravity(Gravity.CENTER);

            if (itemColors[i] == 0)
                text.setTextColor(fontColor);
            else
                text.setTextColor(itemColors[i]);

            // The background rounds only the card's outer edges. With no title, a single option is
            // fully rounded and the first of several gets the top corners. With a title, the first
            // row is the bottom edge only when it is the sole option. The last of several options
            // gets the bottom corners, and middle rows are plain.
            if (i == 0) {
                if (mTitle == null){
                    if(options.length > 1)
                        text.setBackground(gd_bg_top);
                    else
                        text.setBackground(gd_bg);
                }
                else if (options.length == 1)
                    text.setBackground(gd_bg_bottom);
                else
                    text.setBackgroundColor(backgroud_color);
            }
            else if (i == options.length-1)
                text.setBackground(gd_bg_bottom);
            else
                text.setBackgroundColor(backgroud_color);

            text.setTag(i);
            text.setOnClickListener(itemClick);
            LinearLayout.LayoutParams itemParam1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            text.setLayoutParams(itemParam1);
            text.setText(options[i]);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
            layout.addView(text);
        }

        // The cancel button sits outside the card with the same margins. It only dismisses, so the
        // item listener is not called.
        Button cancelButton = new Button(mContext);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setBackground(gd_bg);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
        cancelButton.setTextColor(Color.parseColor("#656565"));
        cancelButton.getPaint().setFakeBoldText(true);
        itemParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        itemParam.leftMargin = margin;
        itemParam.rightMargin = margin;
        itemParam.bottomMargin = margin;
        cancelButton.setLayoutParams(itemParam);
        cancelButton.setText("取消");
        mainLayout.addView(cancelButton);
        mMenuView.addView(mainLayout);
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    public int getDip2Pix(double dip){
        return (int) (dip*scale+0.5);
    }

    /**
     * Each call builds a new view tree and PopupWindow, so title, option or colour changes made
     * between calls take effect.
     */
    public void showPopupWindow() {
        FrameLayout menuView = new FrameLayout(mContext);
        addView(menuView);

        mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(R.style.popwindow_anim_style);//显示和消失的动画
        // The background drawable, together with the focusable and outside-touchable settings,
        // lets a touch outside the sheet dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // The listener runs for every way of closing: row tap, cancel, outside touch or dismiss().
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpa(false);
            }
        });

        show(menuView);
    }

    //弹出选择框
    private void show(View view) {
        // The sheet is anchored to the screen bottom with zero offsets, and the dim animation
        // starts together with it.
        if (mPopupWindow != null) {
            //设置layout在PopupWindow中显示的位置
            if (!mPopupWindow.isShowing())
                mPopupWindow.showAtLocation(view,Gravity.BOTTOM, 0, 0);
        }
        setWindowAlpa(true);
    }

    public void dismiss(){
        // Does nothing when the popup was never shown or is already hidden.
        if (mPopupWindow != null){
            if (mPopupWindow.isShowing())
                mPopupWindow.dismiss();
        }
    }

    /**
     * Animates the host window alpha over 400 ms, to 0.5 when isLight is true and back to 1 when
     * it is false. mContext must be an Activity, or the cast throws. Below API level 11
     * ValueAnimator does not exist, so the method returns.
     */
    public void setWindowAlpa(boolean isLight){
        if (Build.VERSION.SDK_INT < 11) return;
        final Window window = ((Activity)mContext).getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        // FLAG_DIM_BEHIND is set on every call and never cleared here.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ValueAnimator va;
        if (isLight){
            va = ValueAnimator.ofFloat(1f, 0.5f);
        }
        else {
            va = ValueAnimator.ofFloat(0.5f, 1f);
        }

        va.setDuration(400);// 设置动画的播放时长
        /*
        ValueAnimator.ofFloat() 设置透明度动画，传入from 和 to 的两个值
        给ValueAnimator，添加动画的监听器，在监听器的回调方法中可以取得某一时刻变化的变量的值.
        */
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the interpolated value into the same LayoutParams object and
                // re-applies it to the window.
                float progress = (float) animation.getAnimatedValue();
                lp.alpha = progress;
                window.setAttributes(lp);
            }
        });
        va.start();
    }

    /**
     * Receives the 0-based position in the array given to setItemText.
     */
    public interface OnPopupItemClickListener{
        public void onItemClick(int index);
    }
}
