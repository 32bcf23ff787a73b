/*
 * Builds a title bar for an activity as a view tree. The outer FrameLayout covers the translucent
 * status bar plus the bar itself, and holds a RelativeLayout with an optional back area on the
 * left, a title, and an optional view on the right. getTopNavigator makes an instance for one
 * activity and fixes the sizes. The setters store choices that getView reads once when it builds
 * and caches the tree, so they must be called before getView. addRightButton,
 * setBackOnClickListener, changeBackground and getTitleView act on the tree after it exists.
 */
package net.peltevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.peltevel.Parameter;
import net.peltevel.R;

public class TopNavigator {
    private FrameLayout main;
    private Activity activity = null;
    /**
     * Height of the system status bar in pixels; the bar's content sits below it.
     */
    private int statusHeight = 0;
    private String title;
    private String backName = "返回";
    private RelativeLayout bottomPart = null;
    private LinearLayout leftView = null;
    private View rightView = null;
    /**
     * Background for both the outer frame and the bar, read in getView; the default comes from
     * Parameter.titleColor.
     */
    private int backgroundColor = Parameter.titleColor;
    /**
     * Screen density in pixels per dp, used by getDip2Pix and the 48 dp and 40 dp limits.
     */
    private float scale = 1;
    /**
     * Width in pixels given to the right view: 70 dp unless setRightView passes a positive width.
     */
    private int rWidth = 0;
    private boolean isAlignLeft = false;
    private boolean hasNoIcon = false;
    private int width = 0;
    /**
     * Height in pixels of the bar below the status bar.
     */
    private int navHeight = 0;
    private TextView txtTitle = null;
    /**
     * Kept so that a listener set before getView is attached when addLeftView builds the back
     * area.
     */
    View.OnClickListener  backClick=null;

    private TopNavigator() {
    }

    /**
     * True on KitKat and later, the platform level from which a translucent status bar is
     * available.
     */
    public static boolean isHideStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return false;
    }

    /**
     * Also marks the activity's window status bar translucent, so the navigator draws behind it,
     * and records the status bar height.
     */
    public static TopNavigator getTopNavigator(Activity activity) {
        TopNavigator topNavigator = new TopNavigator();
        topNavigator.activity = activity;
        topNavigator.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        int minHeight = (int) (48 * topNavigator.scale);
        topNavigator.rWidth = topNavigator.getDip2Pix(70);
        topNavigator.width = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        // navHeight is still 0 when read here, so the check below sets it to minHeight, 48 dp; on
        // a density-3 screen that is 144 pixels.
        topNavigator.navHeight = topNavigator.getNavigatorHeight();
        if (topNavigator.navHeight < minHeight) {
            topNavigator.navHeight = minHeight;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        topNavigator.statusHeight = UITools.getStatusHeight(activity);
        UITools.setStatusTransparent(activity);

        return topNavigator;
    }

    public int getStatusHeight() {
        return statusHeight;
    }

    public int getNavigatorHeight() {

        return navHeight;
    }

    /**
     * A width of 0 or less keeps the current rWidth.
     */
    public void setRightView(View view, int w) {

        rightView = view;
        if (w > 0) {
            rWidth = w;
        }
    }

    public void setRightView(View view) {

        rightView = view;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Passing true for to places the title 45 dp from the left edge, vertically centred, instead
     * of centred in the bar.
     */
    public void setTitle(String title, boolean to) {
        this.title = title;
        this.isAlignLeft = to;
    }

    /**
     * A null name makes addLeftView skip the back area altogether.
     */
    public void setBackName(String name) {
        backName = name;
    }

    /**
     * hasNoIcon true drops the back arrow and centres the text across the 70 dp area.
     */
    public void setBackName(String name, boolean hasNoIcon) {
        this.backName = name;
        this.hasNoIcon = hasNoIcon;
    }

    /**
     * 传入以#开头的16进制颜色字符串，如 #F13100；传入 null 时背景色为 0
     * @param color 颜色字符串
     */
    public void setBackgroundColor(String color) {
        if( color==null ){
            this.backgroundColor = 0;
        }else {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse. The
            // value only takes effect if set before getView; afterwards use changeBackground.
            this.backgroundColor = Color.parseColor(color);
        }
    }

    /**
     * Total pixel height of the view from getView, status bar included.
     */
    public int getHeight() {
        return navHeight + statusHeight;
    }

    public int getDip2Pix(double dip) {
        // Adds 0.5 before truncating to round: 70 dp at density 2.75 is 192.5, which becomes 193.
        return (int) (dip * scale + 0.5);
    }

    /**
     * Null until getView has built the bar.
     */
    public TextView getTitleView() {
        return txtTitle;
    }

    public void changeBackground(int color) {
        if (main != null) {
            main.setBackgroundColor(color);
        }
        if (bottomPart != null) {
            bottomPart.setBackgroundColor(color);
        }

    }

    /**
     * Caps the status area at 40 dp and gives the excess to the bar, so getHeight is unchanged. At
     * density 3, a 150-pixel status height (50 dp) becomes 120 and navHeight grows by 30. It must
     * be called before getView to affect the layout.
     */
    public void fixedStatusHeight() {
        int h = (int) (statusHeight / scale);
        if (h > 40) {
            int target = (int) (40 * scale);
            navHeight += statusHeight - target;
            statusHeight = target;
        }
    }

    public View getView() {
        // Built only once; later calls return the same tree, so setters called after the first
        // call do not change it.
        if (main != null) {
            return main;
        }
        RelativeLayout.LayoutParams lp;
        main = new FrameLayout(activity);
        FrameLayout.LayoutParams lpMain = new FrameLayout.LayoutParams(
                width, navHeight + statusHeight);

        main.setBackgroundColor(backgroundColor);
        main.setLayoutParams(lpMain);
        bottomPart = new RelativeLayout(activity);
        FrameLayout.LayoutParams lpBottom = new FrameLayout.LayoutParams(
                width, navHeight);
        // The bar is offset by the status height, so the frame's top strip lies under the
        // translucent status bar.
        lpBottom.topMargin = statusHeight;
        bottomPart.setLayoutParams(lpBottom);
        bottomPart.setBackgroundColor(backgroundColor);
        // Added before the title, so the title draws above the back area where the two overlap.
        addLeftView(navHeight);
        txtTitle = new TextView(activity);
        txtTitle.setSingleLine();
        txtTitle.setText(title);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!isAlignLeft) {
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            lp.leftMargin = getDip2Pix(45);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        txtTitle.setLayoutParams(lp);
        txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
        bottomPart.addView(txtTitle);
        if (rightView != null) {
            // The right view is sized rWidth by navHeight and pinned to the right edge, vertically
            // centred.
            bottomPart.addView(rightView);
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.width = rWidth;
            lp.height = navHeight;
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightView.setLayoutParams(lp);
        }
        main.addView(bottomPart);

        return main;
    }

    public void addRightButton(View rightButton) {
        // Does nothing before getView, or when a right view already exists, including one set
        // through setRightView.
        if (rightView != null || bottomPart == null) {
            return;
        }
        rightView = rightButton;

        bottomPart.addView(rightView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.width = rWidth;
        lp.height = navHeight;
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightView.setLayoutParams(lp);
    }

    /**
     * Builds the back area: a 70 dp wide horizontal LinearLayout, 6 dp from the left. It holds the
     * back arrow unless hasNoIcon is set, followed by the backName text.
     */
    private void addLeftView(int fullHeight) {
        if (backName == null) {
            return;
        }
        leftView = new LinearLayout(activity);
        leftView.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                getDip2Pix(70), fullHeight);
        lp.leftMargin = getDip2Pix(6);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftView.setLayoutParams(lp);

        bottomPart.addView(leftView);
        if (!hasNoIcon) {
            ImageView leftImg = new ImageView(activity);
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            leftParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            leftImg.setLayoutParams(leftParams);
            leftImg.setImageResource(R.drawable.back);
            leftView.addView(leftImg);
        }
        TextView leftTitle = new TextView(activity);
        leftTitle.setText(backName);
        leftTitle.setTextColor(Color.parseColor("#FFFFFF"));
        leftTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (hasNoIcon) {
            leftTitle.setGravity(Gravity.CENTER);
            textParams.width = getDip2Pix(70);
        } else {
            textParams.leftMargin = getDip2Pix(1);
        }
        textParams.gravity = Gravity.CENTER_VERTICAL;
        leftTitle.setLayoutParams(textParams);
        leftView.addView(leftTitle);
        if(backClick!=null){
            leftView.setOnClickListener(backClick);
        }
    }

    /**
     * Stores the listener so a later getView attaches it, and attaches it now if the back area
     * already exists.
     */
    public void setBackOnClickListener(View.OnClickListener listener){
        this.backClick=listener;
        if(leftView==null){
            return;
        }
        leftView.setOnClickListener(listener);
    }

    /**
     * Shows a non-cancelable dialog titled msg whose only button dismisses it.
     */
    private void showExceptionDialog(String msg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setCancelable(false);
        dlg.setTitle(msg);

        dlg.setNegativeButton("确 定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alertDialog = dlg.create();

        alertDialog.show();
    }
}
