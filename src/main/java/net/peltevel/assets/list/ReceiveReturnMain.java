/*
 * Builds an asset receive-and-return screen with a top navigator, a five-tab strip with a sliding
 * underline, a search bar and one list view per tab, all stacked in one vertical layout. getView
 * builds everything once, caches it and creates the first tab's view right away. Other tabs' views
 * are created on first selection by getDataView and then kept. Tab clicks recolor labels, animate
 * the underline and swap the shown view. Search callbacks go to currentDataView, and a size
 * observer pushes new heights to every created view.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.TopNavigator;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 领用和归还模块
 */
public class ReceiveReturnMain {
    public ReceiveReturnMain() {
    }
    private final String title = "资产领用归还";
    /**
     * Must stay equal to the length of TAB_ITEMS, because tabs are built from TAB_ITEMS while
     * their indexes are used directly in dataViews.
     */
    final private static int tabCount = 5;
    final private static String[] TAB_ITEMS = { "领用申请", "待领用", "已领用", "未归还", "已归还" };
    final private static int tabNormalColor = Color.parseColor("#585858");
    final private static int tabSelectedColor = Color.parseColor("#1E8DDB");
    /**
     * Screen width and height in pixels; h is later replaced by the height reported in
     * resizeCallback.
     */
    private int w = 0;
    private int h = 0;
    private Activity activity;
    private LinearLayout main = null;
    private TopNavigator header;
    private I_AssetsDataView currentDataView = null;
    /**
     * Slot i holds the view for tab i, or null until that tab is first opened; notifyDataChange
     * uses the same index.
     */
    private I_AssetsDataView[] dataViews = new I_AssetsDataView[tabCount];
    /**
     * Selected tab; with 3000 it also gives the view id of the selected label.
     */
    private int tabIndex = 0;
    // 是否不允许点击
    private boolean isNotAllow = false;

    /**
     * Title height plus tab strip height, subtracted from each observed layout height.
     */
    private int minusHeight = 0;
    /**
     * Later calls return the cached layout and ignore the activity passed in.
     */
    public View getView(Activity activity) {
        if( main != null ) {
            return main;
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call, or every dip size comes out as 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);

        // 头部
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        header.setBackOnClickListener(backClick);

        int titleHeight = header.getHeight();
        int restHeight = h -  titleHeight;
        // 增加一个查询按钮
        ImageView searchImg = new ImageView(activity);
        searchImg.setImageResource(R.drawable.psearch);
        searchImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.setRightView(searchImg);
        searchImg.setOnClickListener(showSearch);

        View topView = header.getView();
        main.addView(topView);

        // For example, with density 2.0 this gives 44*2.0+0.5 = 88.5, cast to 88 pixels.
        tabHeight = this.getDip2Pix(44);

        // Adding the tab strip here keeps the child order header, tabs, then the data views.
        addTabPan();

        // 搜索条
        LinearLayout headerLayout = new LinearLayout(activity);
        sCySearchBar =  new CySearchBar(activity, this.header, null);
        sCySearchBar.setOnSearchListener(searchListener);
        sCySearchBar.setOnTextchangeListener(textchangeListener);
        sCySearchBar.setOnCancelListener(cancelListener);
        headerLayout.addView(sCySearchBar.getHeadView());

        headerLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));

        // For example, h 1920, title 96 and tabs 88 give a list height of 1736.
        listViewHeight = restHeight;
        listViewHeight -= tabHeight;
        minusHeight =  titleHeight+tabHeight;
        // 默认显示领用申请
        ReceiveApply apply = new ReceiveApply();
        apply.receiveReturnMain = this;
        View view = apply.getView(activity, listViewHeight);
        main.addView(view);
        sCySearchBar.setListView(apply.getListView());
        currentDataView = apply;
        dataViews[0] = apply;
        // getMinusHeight returns 0 because resizeCallback subtracts minusHeight itself.
        ViewSizeObserve viewSizeObserve = ViewSizeObserve.createViewSizeObserve(main, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        viewSizeObserve.setCallback(new ViewSizeObserve.ResizeCallback() {
            @Override
            public void action(int h) {
                resizeCallback(h);
            }
            @Override
            public int getMinusHeight() {
                return 0;
            }
        });

        return main;
    }

    /**
     * If no view exists for newIndex, the current view stays shown and nothing changes.
     */
    private void changeDataView(int oldIndex, int newIndex) {
        I_AssetsDataView newDataView = getDataView(newIndex);
        if( newDataView != null ) {
            if( currentDataView != null ) {
                currentDataView.show(false);
            }
            currentDataView = newDataView;
            currentDataView.show(true);
        }
    }

    /**
     * 延迟创建对应tab的数据视图
     */
    private I_AssetsDataView getDataView(int index) {
        // Cached views are returned as they are; a new view is appended to main and becomes the
        // search bar's list only when it is created.
        I_AssetsDataView dataView = dataViews[index];
        if( dataView != null ) {
            return dataView;
        }
        // 生成对象
        // 待领用
        if( index == 1 ) {
            dataView = new ToReceiveList();
            ((ToReceiveList) dataView).receiveReturnMain = this;
        }
        // 已领用
        else if( index == 2 ) {
            dataView = new ReceivedList();
        }
        // 未归还
        else if( index==3 ) {
            dataView = new UnReturnList();
            ((UnReturnList) dataView).receiveReturnMain = this;
        }
        // 已归还
        else if( index==4 ) {
            dataView = new ReturnedList();
        }
        // 创建view
        if( dataView != null ){
            dataViews[index] = dataView;
            View view = dataView.getView(activity, listViewHeight);
            main.addView(view);
            sCySearchBar.setListView(dataView.getListView());
        }

        return dataView;
    }

    /**
     * 不允许点击
     */
    protected void setNotAllow() {
        // Nothing here clears the flag, so once set, tab and search clicks stay blocked.
        isNotAllow = true;
    }

    /**
     * h-minusHeight
     */
    private void resizeCallback(int h) {
        // For example, h 1800 with minusHeight 184 gives each created view a height of 1616; views
        // created later start from listViewHeight instead.
        this.h = h;
        int listViewH = h-minusHeight;
        for(int i=0;i<dataViews.length;i++) {
            if (dataViews[i] != null) {
                dataViews[i].resetHeight(listViewH);
            }
        }
    }

    /**
     * Tabs that were never opened have no view and are skipped.
     */
    public void endTask() {
        for(int i=0;i<dataViews.length;i++) {
            if (dataViews[i] != null) {
                dataViews[i].endTask();
            }
        }
    }

    private float scale = 0;
    private void addTabPan() {
        tabLeftMargin = getDip2Pix(5);
        tabPanel = new FrameLayout(activity);
        tabPanel.setBackgroundColor(Parameter.mainColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, tabHeight);
        tabPanel.setLayoutParams(params);
        main.addView(tabPanel);

        // For example, w 1080 at density 2.0 gives a margin of 10 and a tab width of (1080-20)/5 =
        // 212, using integer division.
        tabWidth = (w-tabLeftMargin*2)/tabCount;
        int t_h = this.getDip2Pix(44);
        int leftMargin = 0;
        for(int i=0;i<TAB_ITEMS.length;i++) {
            TextView textView = new TextView(activity);
            // tabClick finds the previous label again through this 3000+i id.
            textView.setId(i+3000);
            textView.setText(TAB_ITEMS[i]);
            textView.setSingleLine();
            textView.setPadding(0, 0, 0, 0);
            textView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams d_params = new FrameLayout.LayoutParams(tabWidth, t_h);
            // leftMargin counts up with i, so tab 2 starts at 10+212*2 = 434.
            d_params.leftMargin = tabLeftMargin + tabWidth*leftMargin;
            textView.setLayoutParams(d_params);
            tabPanel.addView(textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The tag holds the tab index, and tabClick reads it back as an Integer.
            textView.setTag(i);
            textView.setOnClickListener(tabClick);
            if( tabIndex == i ) {
                textView.setTextColor(tabSelectedColor);
            } else {
                textView.setTextColor(tabNormalColor);
            }
            leftMargin++;
        }
        // 下方添加一个横线
        int lineH = getDip2Pix(2);
        underLine = new View(activity);
        underLine.setBackgroundColor(tabSelectedColor);
        // With tabWidth 212 the line is 127 wide, and (212-127)/2 = 42 centers it inside the tab.
        int lineW = (int)(tabWidth*0.6);
        lineLeftMargin = (tabWidth-lineW)/2;
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(lineW, lineH);

        // For tab 0 this gives 0+10+42 = 52.
        lineParams.leftMargin = tabIndex*tabWidth+tabLeftMargin+lineLeftMargin;
        // Places the line on the bottom edge of the 44dp label row.
        lineParams.topMargin = t_h-lineH;
        underLine.setLayoutParams(lineParams);
        tabPanel.addView(underLine);
    }

    /**
     * type is a tab index; values past the last tab are ignored, and slots with no view yet are
     * skipped.
     */
    protected void notifyDataChange(int type) {
        if( type >= dataViews.length) {
            return;
        }
        I_AssetsDataView dataView = dataViews[type];
        if( dataView != null ) {
            dataView.notifyDataChange();
        }
    }

    /**
     * 让当前数据视图执行完成后的动作
     */
    public void actionAfterDone() {
        if( currentDataView != null ) {
            currentDataView.actionAfterDone();
        }
    }

    private int tabWidth = 0;
    private int tabLeftMargin = 0;
    private int lineLeftMargin = 0;
    // 以下是tab按钮点击代码
    private FrameLayout tabPanel = null;
    private int listViewHeight = -1;
    private int tabHeight = -1;

    private final View.OnClickListener tabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( isNotAllow) {
                return;
            }
            Integer index = (Integer)v.getTag();
            // Clicking the tab that is already selected does nothing.
            if( tabIndex == index ) {
                return;
            }
            int oldIndex = tabIndex;
            int newIndex = index;
            // 重设颜色
            View parent = (View) v.getParent();
            // This lookup must run before tabIndex changes, because it needs the previous index to
            // find the old label.
            TextView textView = (TextView) parent.findViewById(3000+tabIndex);
            textView.setTextColor(tabNormalColor);
            TextView curTextView = (TextView) v;
            curTextView.setTextColor(tabSelectedColor);
            // 设置移动效果
            int fromX = tabIndex*tabWidth;
            int toX = index*tabWidth;
            // tabIndex is updated before the animation starts, because onAnimationEnd uses it to
            // set the final margin.
            tabIndex = index;
            doTabAnimation(0, toX-fromX);
            changeDataView(oldIndex, newIndex);
        }
    };

    private CySearchBar sCySearchBar = null;

    /**
     * 查询点击
     */
    private final View.OnClickListener showSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( isNotAllow ) {
                return;
            }
            if( tabPanel != null ) {
                // Hiding the tab strip frees tabHeight, so the current list is stretched by that
                // amount; cancel reverses both steps.
                tabPanel.setVisibility(View.GONE);
            }
            if( currentDataView != null ) {
                currentDataView.resetHeight(listViewHeight+tabHeight);
            }
            sCySearchBar.showSearch();
        }
    };

    /**
     * 返回点击
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before the activity finishes.
            InputMethodManager imm=(InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);
            activity.finish(); // 结束本Activity
        }
    };

    /**
     * 搜索框
     */
    private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text changes, searches and cancels all go only to the tab that is shown.
            if( currentDataView != null ) {
                currentDataView.onSearchTextChanged(s, start, before, count);
            }
        }
    };

    private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String key) {
            if( currentDataView != null ) {
                currentDataView.doSearch(key);
            }
        }
    };

    private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {

        @Override
        public void cancel() {
            if( currentDataView != null ) {
                currentDataView.cancelSearch();
                // Restores the list height computed in getView, not a height set later by
                // resizeCallback.
                currentDataView.resetHeight(listViewHeight);
            }
            if( tabPanel != null ) {
                tabPanel.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 进行移动动画
     */
    public void doTabAnimation(int fromXDelta, int toXDelta) {
        // The translation only moves the drawn line by the given delta; onAnimationEnd clears it
        // and moves the real left margin to the new tab, so the line ends up in place.
        TranslateAnimation newAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
        newAnimation.setDuration(200);
        newAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                underLine.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)underLine.getLayoutParams();
                params.leftMargin = tabIndex*tabWidth+tabLeftMargin+lineLeftMargin;
                underLine.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        underLine.startAnimation(newAnimation);
    }

    private View underLine = null;

    // dip2pix
    public int getDip2Pix(double dip)
    {
        // Adding 0.5 rounds to the nearest pixel: 44 dip at density 2.625 is 115.5, plus 0.5,
        // which casts to 116.
        return (int)(dip*scale+0.5);
    }
}
