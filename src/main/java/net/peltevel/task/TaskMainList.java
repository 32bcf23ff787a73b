/*
 * Builds and drives the task management screen as one vertical LinearLayout: a top navigator with
 * back, search and 新建 controls, a three-tab strip with a sliding underline and a red count badge,
 * then the list for the selected tab. Tab lists are created by index the first time they are
 * needed, cached in _taskList, and their views are appended to the layout; switching tabs only
 * changes which cached list is shown. Search bar callbacks and task results are forwarded to
 * currentList, and size changes reset the height of every created list. setTabIndex and setTitle
 * only take effect before getView, and most other methods rely on getView having set the activity,
 * screen metrics, density and views.
 */
package net.peltevel.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 任务管理页面
 */
public class TaskMainList {
    // Tab选项卡
    private static final String[] TAB_ITEMS = new String[]{"待接收", "我的任务", "任务跟踪"};
    private Activity activity;
    private TopNavigator header;

    /**
     * Pixel size of the display, read in getView; resizeCallback later replaces screenHeight with
     * the reported height.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private LinearLayout main = null;
    /**
     * Index of the selected tab, 0 to 2, matching TAB_ITEMS and _taskList; each tab view's id is
     * this index plus 3000.
     */
    private int tabIndex = 0;
    private String title = "任务管理";
    private int tabCount = 3;   // Tab个数

    // 当前显示的任务列表
    private I_TaskList currentList = null;
    // 显示新建
    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the new-task web page, started for result with request code 2018.
            toWebPage("task/newtask.jsp", true);
        }
    };
    private WebParameter webParameter = null;
    // 各个任务列表，分别是：待接收、我的，任务跟踪
    private I_TaskList[] _taskList = new I_TaskList[TAB_ITEMS.length];
    /**
     * Header height plus tab strip height, subtracted from the screen height to size each list;
     * set in getView.
     */
    private int minusHeight = 1;
    // Tab选项的容器
    private FrameLayout tabPanel = null;
    /**
     * Height a list gets while the tab strip is visible; search mode adds tabHeight back and
     * cancelling restores this value.
     */
    private int listViewHeight = -1;
    private int tabHeight = -1; // Tab选项的高度
    private int tabNormalColor = Color.parseColor("#CCCCCC");
    private int tabSelectedColor = Color.parseColor("#1E8DDB");
    private View underLine = null;  // 下划线
    private int underLineWidth = 0; // tab0下划线的宽度
    private int underLineWidth1 = 0;    // tab1下划线的宽度
    /**
     * Red badge drawn over the first tab, hidden while the count is zero.
     */
    private TextView digitAlert = null;
    /**
     * Set after a task is completed or assigned and read by changeStatus; nothing here clears it.
     */
    private boolean isDataChange = false;
    private ImageView searchButton = null;
    // Tab选项卡点击
    private View.OnClickListener tabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int oldIndex = 0;
            // The tag holds the tab's index, set in addTabPan, so tapping the already selected tab
            // does nothing.
            Integer newIndex = (Integer)v.getTag();
            if (tabIndex == newIndex) return;
            if (newIndex == 1)
                // 选择的是「我的任务」选项，隐藏搜索按钮　
                searchButton.setVisibility(View.INVISIBLE);
            else
                searchButton.setVisibility(View.VISIBLE);
            View tabPanel = (View)v.getParent();
            // 原来的tab变为普通色
            TextView textView = (TextView)tabPanel.findViewById(tabIndex + 3000);
            textView.setTextColor(tabNormalColor);
            textView =(TextView)v;
            // 设置下划线位置及宽度
            textView.setTextColor(tabSelectedColor);
            oldIndex = tabIndex;
            // Both margins use underLineWidth, so their difference is only the tab offset: on a
            // 1080px screen, moving from tab 0 to tab 2 gives 720px of travel.
            int oldLeftMargin = oldIndex * screenWidth / tabCount + (screenWidth / tabCount - underLineWidth) / 2;
            int newLeftMargin = newIndex * screenWidth / tabCount + (screenWidth / tabCount - underLineWidth) / 2;
            // tabIndex must change before the animation ends, because onAnimationEnd reads it to
            // place and size the line.
            tabIndex = newIndex;
            doTabAnimation(0, newLeftMargin - oldLeftMargin);
            // 切换列表显示
            changeTaskList(oldIndex, newIndex);
        }
    };
    private CySearchBar sCySearchBar = null;
    // 显示搜索框
    private View.OnClickListener showSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding the tab strip frees tabHeight, so the current list grows by that amount;
            // cancelListener reverses both steps.
            if (tabPanel != null) tabPanel.setVisibility(View.GONE);
            if (currentList != null)
                currentList.resetHeight(listViewHeight + tabHeight);
            sCySearchBar.showSearch();
        }
    };
    // 返回
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the soft keyboard for this window before finishing the activity.
            InputMethodManager manager = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };
    private int txtWidth = 0;
    /**
     * Display density, set in getView; until then getDip2Pix returns 0 for any input.
     */
    private float scale = 0;
    // 搜索框输入回调
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing and search requests go only to the list of the selected tab.
            if (currentList != null) currentList.onSearchTextChanged(s, start, before, count);
        }
    };
    // 点击搜索按钮
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String txt) {
            if (currentList != null) currentList.doSearch(txt);
        }
    };
    // 取消搜索
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            if (currentList != null) {
                // Ends the list's search and shrinks it back to listViewHeight before the tab
                // strip reappears.
                currentList.cancelSeach();
                currentList.resetHeight(listViewHeight);
            }
            if (tabPanel != null) tabPanel.setVisibility(View.VISIBLE);
        }
    };

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public View getView(Activity activity) {
        // The layout is built once; later calls return the same view and ignore their activity
        // argument.
        if (main!=null){
            return main;
        }
        this.activity = activity;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale= activity.getBaseContext().getResources().getDisplayMetrics().density;
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new
                LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);
        // 顶部导航栏
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(this.title);
        header.setBackOnClickListener(backClick);
        // Header height fixes the space left for the tab strip and the lists.
        int topHeight = header.getHeight();
        int tmpHeight = screenHeight - topHeight;
        underLineWidth = getDip2Pix(50);
        underLineWidth1 = getDip2Pix(64);
        // 右侧显示
        searchButton = new ImageView(activity);
        searchButton.setImageResource(R.drawable.psearch);
        searchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchButton.setOnClickListener(showSearch);
        TextView newView = new TextView(activity);
        newView.setTextColor(Color.parseColor("#FFFFFF"));
        newView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        newView.setText("新建");
        newView.setGravity(Gravity.CENTER);
        // The search button sits left of 新建 in the header's right area.
        LinearLayout rightView = new LinearLayout(activity);
        rightView.addView(searchButton, new LinearLayout.LayoutParams(getDip2Pix(40), LinearLayout.LayoutParams.MATCH_PARENT));
        rightView.addView(newView, new LinearLayout.LayoutParams(getDip2Pix(50), LinearLayout.LayoutParams.MATCH_PARENT));
        // The reserved 90dp matches the 40dp search button plus the 50dp 新建 label.
        header.setRightView(rightView, getDip2Pix(90));
        newView.setOnClickListener(showAdd);

        main.addView(header.getView());

        // The 54dp strip holds a 44dp text area and a 10dp separator below it; it must be set
        // before addTabPan, which sizes the panel with it.
        tabHeight = getDip2Pix(54);
        addTabPan();

        LinearLayout searchLayout = new LinearLayout(activity);
        sCySearchBar = new CySearchBar(activity, header, null);
        sCySearchBar.setOnSearchListener(searchListener);
        sCySearchBar.setOnTextchangeListener(textchangeListener);
        sCySearchBar.setOnCancelListener(cancelListener);
        searchLayout.addView(sCySearchBar.getHeadView());
        searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        listViewHeight = tmpHeight;
        // 减去Tab选项卡的高度
        tmpHeight -= tabHeight;
        // For example, a 2000px screen with a 150px header and a 162px strip gives lists 1688px
        // and minusHeight 312px.
        listViewHeight = tmpHeight;
        minusHeight = tabHeight + topHeight;
        // Only the starting tab's list is built now; the others are built when first selected.
        currentList = getTaskList(tabIndex);
        if (currentList != null) {
            main.addView(currentList.getView(activity, tmpHeight));
            sCySearchBar.setListView(currentList.getListView());
        }

        // The observer reports a new height to resizeCallback, which resizes every list created so
        // far.
        ViewSizeObserve viewSizeObserve = ViewSizeObserve.createViewSizeObserve(main, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        viewSizeObserve.setCallback(new ViewSizeObserve.ResizeCallback() {
            @Override
            public void action(int height) {
                resizeCallback(height);
            }

            @Override
            public int getMinusHeight() {
                return 0;
            }
        });
        return main;
    }

    private void toWebPage(String url, boolean addTask) {
        // One WebParameter is reused across calls, so any setting not written below keeps its
        // value from a previous call.
        if (webParameter == null) webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);
        if (addTask){
            webParameter.setTitle("任务发布");
            webParameter.setNativeAlert(true);
            webParameter.setRightViewClass(null);
            webParameter.setTagData(null);
        }else{
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle("任务详情");
        }
        webParameter.setUrl(url);
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The parameters are handed over through the static TempSaveObject field rather than the
        // Intent; TaskManageActivity handles request code 2018.
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 2018);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Creates the list for index 0 to 2 and caches it in _taskList; any other index leaves list
     * null and the array store throws.
     */
    private I_TaskList getTaskList(int taskIndex) {
        I_TaskList list = null;
        if (taskIndex == 0){
            // Only the 待接收 list is given a reference back to this object.
            list = new ToReceiveTask();
            ((ToReceiveTask)list).setTaskMainList(this);
        }else if (taskIndex == 1){
            list = new MyTaskList();
        }else if (taskIndex == 2){
            list = new TaskTraceList();
        }
        _taskList[taskIndex] = list;
        return list;
    }

    // 切换tab时，切换任务列表
    private void changeTaskList(int oldIndex, int newTabIndex) {
        // A list is created and appended to main on its first selection, sized from the current
        // screenHeight; later switches reuse the cached list.
        I_TaskList newTaskList = _taskList[newTabIndex];
        if (newTaskList == null) {
            newTaskList = getTaskList(newTabIndex);
            if (newTaskList != null) {
                main.addView(newTaskList.getView(activity, screenHeight - minusHeight));
                sCySearchBar.setListView(newTaskList.getListView());
            }
        }
        currentList = newTaskList;
        I_TaskList oldList = _taskList[oldIndex];
        // Views stay in the layout; only their shown state changes.
        if (oldList != null) oldList.show(false);
        if (newTaskList != null) newTaskList.show(true);
    }

    private void resizeCallback(int height){
        screenHeight = height;
        // Every created list gets the same height, the reported height minus header and tab strip.
        int tmpHeight = height - minusHeight;
        for(int i=0; i<_taskList.length;i++) {
            if (_taskList[i]!=null) _taskList[i].resetHeight(tmpHeight);
        }
    }

    /**
     * Forwards endTask to each list created so far; TaskManageActivity calls this from onDestroy.
     */
    public void endTask() {
        for(int i=0; i<_taskList.length;i++){
            if (_taskList[i]!=null){
                _taskList[i].endTask();
            }
        }
    }

    // 添加Tab选项卡
    private void addTabPan() {
        tabPanel = new FrameLayout(activity);
        tabPanel.setBackgroundColor(Parameter.mainColor);
        LinearLayout.LayoutParams laypas = new
                LinearLayout.LayoutParams(screenWidth, tabHeight);
        tabPanel.setLayoutParams(laypas);
        main.addView(tabPanel);

        TextView textView;
        FrameLayout.LayoutParams params;
        // Integer division, so on a 1080px screen each tab is 360px wide.
        int itemWidth = screenWidth / tabCount; // 每个Tab平均宽度
        // 下划线的宽度
        int tmpUnderLineWidth = tabIndex == 0 ? underLineWidth : underLineWidth1;
        int tmpUnderLineHeight;
        // 每个Tab文字区域的高度
        int tabItemHeight = getDip2Pix(44);
        for(int i = 0; i< TAB_ITEMS.length; i++) {
            textView = new TextView(activity);
            // The id lets tabClick find the previously selected tab by index.
            textView.setId(i+3000);
            textView.setText(TAB_ITEMS[i]);
            textView.setGravity(Gravity.CENTER);
            params = new FrameLayout.LayoutParams(itemWidth, tabItemHeight);
            params.leftMargin = i * itemWidth;
            textView.setLayoutParams(params);
            tabPanel.addView(textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTag(i);
            textView.setOnClickListener(tabClick);
            if (tabIndex == i)
                textView.setTextColor(tabSelectedColor);
            else
                textView.setTextColor(tabNormalColor);
        }
        // 下划线
        tmpUnderLineHeight = getDip2Pix(2);
        underLine = new View(activity);
        underLine.setBackgroundColor(tabSelectedColor);
        params = new FrameLayout.LayoutParams(tmpUnderLineWidth, tmpUnderLineHeight);
        // For example, a 1080px screen gives itemWidth 360. With a 192px line on tab 1, the margin
        // is 360 + (360 - 192) / 2 = 444.
        params.leftMargin = tabIndex * itemWidth + (itemWidth - tmpUnderLineWidth) / 2;
        // Places the line at the bottom of the 44dp text area, just above the separator.
        params.topMargin = tabItemHeight - tmpUnderLineHeight;
        underLine.setLayoutParams(params);
        tabPanel.addView(underLine);

        // 分隔线
        int sepratorLineColor = Color.parseColor("#F0F0F0");
        int borderColor = Color.parseColor("#E8E8E8");
        SepratorLine sepratorLine = new SepratorLine(activity);
        sepratorLine.setBackgroundColor(sepratorLineColor);
        sepratorLine.setBorderColor(borderColor);
        params = new FrameLayout.LayoutParams(screenWidth, getDip2Pix(10));
        // The 10dp separator fills the strip below the 44dp text area.
        params.gravity = Gravity.BOTTOM;
        sepratorLine.setLayoutParams(params);
        tabPanel.addView(sepratorLine);

        // 红色alert
        int digitAlertHeight = getDip2Pix(20);
        digitAlert = new TextView(activity);
        params = new FrameLayout.LayoutParams(digitAlertHeight, digitAlertHeight);
        // The 20dp badge is centred in the text area, moved 1dp down, and starts at three quarters
        // of the first tab, such as 270px for a 360px tab.
        params.topMargin = (tabItemHeight - digitAlertHeight) / 2 + getDip2Pix(1);
        params.leftMargin = itemWidth * 3 / 4;
        digitAlert.setGravity(Gravity.CENTER);
        digitAlert.setLayoutParams(params);
        // -1 is opaque white.
        digitAlert.setTextColor(-1);
        digitAlert.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        digitAlert.setBackground(UITools.createShape(digitAlertHeight, "#FF0000", "#FFFFFF", 0));
        digitAlert.setVisibility(View.INVISIBLE);
        tabPanel.addView(digitAlert);
    }

    public void setDigitAlert(int count) {
        // Zero hides the badge; any other value, negatives included, is shown as text, and the
        // badge must exist, so getView has to run first.
        if (count == 0)
            digitAlert.setVisibility(View.INVISIBLE);
        else {
            digitAlert.setVisibility(View.VISIBLE);
            digitAlert.setText(""+count);
        }
    }

    public void changeStatus() {
        // Marks the main page data as dirty only when a task was completed or assigned here and
        // the main page instance exists.
        if (isDataChange){
            MainPageActivity mainPage = MainPageActivity.mainPage;
            if (mainPage != null)
                mainPage.setDataDirty(true);
        }
    }

    // 任务完成后，处理相应的显示
    public void actionAfterDone(String closeRet) {
        if (currentList != null)
            currentList.actionAfterDone(closeRet);
        // Set even when no list is shown, so changeStatus still reports the change.
        isDataChange = true;
    }

    /**
     * 指派任务后，任务跟踪任务列表更新
     */
    public void refreshAfterAssignTask() {
        // Updates the trace list only if it was already opened, passing "0" as the close result.
        if (_taskList[2] != null)
            _taskList[2].actionAfterDone("0");
        isDataChange = true;
    }

    /**
     * Tab选项卡滑动动画
     */
    public void doTabAnimation(int startMargin, int endMargin){
        // A TranslateAnimation only moves the drawing, so the real margin and width are written
        // when it ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(startMargin, endMargin, 0, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                underLine.clearAnimation();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)underLine.getLayoutParams();
                // Tab 0 uses the 50dp width and the other tabs the 64dp width, recomputed from the
                // already updated tabIndex.
                int width = tabIndex == 0 ? underLineWidth : underLineWidth1;
                layoutParams.leftMargin = tabIndex * screenWidth / tabCount + (screenWidth / tabCount - width) / 2;
                layoutParams.width = width;
                underLine.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        underLine.startAnimation(translateAnimation);
    }

    public int getDip2Pix(double dip){
        // Adding 0.5 before truncation rounds to nearest: at density 2.75, 50dp gives 137.5 + 0.5,
        // so 138px.
        return (int)(dip * scale + 0.5);
    }
}
