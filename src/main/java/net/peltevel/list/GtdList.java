/*
 * Builds and runs a paged list screen of records loaded over HTTP, with a search bar, a category
 * filter menu and a footer status line. getView builds the view tree once, attaches ListAdapter to
 * the rows held in dataSearch and starts httpFetch asking for pages of 12 rows. Each response
 * arrives in doFetchAction, which parses the XML, appends the rows or replaces them when the clear
 * mark is set, reads the category list from the first successful response and marks the end when a
 * page is short. Scrolling to the footer, choosing a category, searching and refresh each change
 * the fetch URL or parameters and call doResume to fetch again. Tapping a row or the add button
 * fills a shared WebParameter and opens MainWebActivity.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.TrigonView;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 我的任务列表
 */
public class GtdList implements HttpFetchAction {
    /**
     * Base fetch URL, replaced by the constructor. Paging appends "&index=N" to a copy of it, and
     * resetting to this value drops that suffix.
     */
    private String url = "fetch/loaddata.jsp?idx=17";
    private String title = "";
    /**
     * Filled from the display metrics in getView; most horizontal positions below are measured
     * from the right edge using w.
     */
    private int w = 0,h = 0; //屏幕的宽度和高度
    private Activity activity;
    /**
     * Holds the rows that the adapter shows. doFetchAction adds to it or replaces its contents,
     * and the search callbacks change its method and filter.
     */
    private DataSearch dataSearch = new DataSearch(3,new int[]{0,1});
    private TopNavigator header = null;
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null; //HttpFetch 真正执行http调用的类
    /**
     * leftMargin is where the avatar starts (15dp); leftContentMargin is where the text column,
     * the list divider and the footer line start (75dp).
     */
    private int leftMargin = 0, leftContentMargin = 0; //left离左边的像素,left2主要针对文字部分
    private TextView statusBar;
    private View divPad;
    private String subTitle = "沟通单详情";
    private FrameLayout searchView = null;

    /**
     * Full-window overlay for the category menu, built on first use by showMenuAction and then
     * only shown or hidden.
     */
    private FrameLayout menuPanel = null;

    private final View.OnClickListener filterClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMenuAction(); //弹出菜单
        }
    };

    /**
     * Built from the "lx" value of the first response as "所有" followed by the server's entries, so
     * index 0 means no filter. It stays null when the server sends no "lx", and then the filter
     * icon is hidden and the menu never opens.
     */
    private String[] category = null; //列表分类
    /**
     * The menu item currently coloured as selected; its colour is reset to black when another item
     * is chosen.
     */
    private TextView filterLabel = null;
    /**
     * Index into category; the server gets "tp" = selectedIndex - 1, and 0 sends no "tp".
     */
    private int selectedIndex = 0;

    /**
     * Every menu item is a TextView whose tag holds its index into category, set in
     * showMenuAction.
     */
    private final View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tag = (TextView) view;
            itemClickAction(tag);
        }
    };

    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) { //新增
            // type 0 makes toWebPage set up the page for creating a new record.
            String url = "gettemplate.jsp?temp_Id=2072"; //新增模式，加载对应的url
            toWebPage(url,0,null); //跳转到单据界面
        }
    };
    private WebParameter webParameter = null;

    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard from the search bar before the activity closes, so it is not
            // left open.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * False until a response parses without error; only that first parse reads the "lx" category
     * list.
     */
    private boolean isFetchCategory = false;

    /**
     * Guards attaching listScroll, which happens once, after the first response that leaves at
     * least one row.
     */
    private boolean isAddList = false;

    private final UserIconManage uim = new UserIconManage();

    /**
     * Redraws the rows when an icon download finishes, so the downloaded image replaces what the
     * row showed before.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] data) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * title is shown in the top bar; url is the server address the pages are fetched from.
     */
    public GtdList(String title,String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Returns the cached view on later calls, so the layout and the first fetch happen once per
     * instance. Must run before doResume, refresh or the listeners, which use the fields it sets.
     */
    public View getView(Activity act){
        if (main != null) {
            return main;
        }
        activity = act;
        w = act.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h =  act.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale has to be set before any getDip2Pix call and before ListAdapter is created,
        // because the adapter computes its 96dp cap when it is constructed.
        scale = act.getBaseContext().getResources().getDisplayMetrics().density;

        leftContentMargin = this.getDip2Pix(75);
        // Width left for the title text after the avatar column and the right-hand badges.
        // Example: w = 1080, scale = 3 gives 1080 - 366 = 714 px.
        txtWidth = w-getDip2Pix(122); //文字宽度的位置
        leftMargin = this.getDip2Pix(15);

        //0.整体layout
        main = new LinearLayout(act);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams main_param = new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(main_param);

        //1.顶部条
        header = TopNavigator.getTopNavigator(act);
        header.setTitle(this.title);

        TextView newButton = new TextView(act);
        newButton.setTextColor(Color.parseColor("#FFFFFF"));
        newButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        newButton.setText("新增");
        newButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        header.setRightView(newButton);
        newButton.setOnClickListener(showAdd);
        main.addView(header.getView());
        //返回
        header.setBackOnClickListener(backClick);

        // The header height, read before the list is added, is passed to the list height observer
        // at the end.
        int m = header.getHeight();

        //2.内容列表
        listView = new ListView(act);
        // The id lets ViewSizeObserve find this list inside main.
        listView.setId(9001);
        // The search bar and the filter icon sit in a list header, so they scroll away with the
        // rows.
        LinearLayout searchLayout = new LinearLayout(act);

        CySearchBar searchBar = new CySearchBar(act, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        searchView = (FrameLayout) searchBar.getHeadView();
        searchLayout.addView(searchView);
        searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));

        ImageView filter = new ImageView(act);
        filter.setImageResource(R.drawable.nofilter);
        // The id lets itemClickAction and doFetchAction find the icon again through
        // main.findViewById.
        filter.setId(4999);
        int marginPad = (int)(w*0.03);

        FrameLayout.LayoutParams filterParam = new FrameLayout.LayoutParams(getDip2Pix(50),getDip2Pix(44));
        filterParam.gravity = Gravity.CENTER_VERTICAL;
        // Puts the icon 45dp in from the right, less a 3% margin. Example: w = 1080, scale = 3
        // gives 1080 - 32 - 135 = 913 px.
        filterParam.leftMargin = w-marginPad-getDip2Pix(45);
        filter.setLayoutParams(filterParam);

        int pad_w = getDip2Pix(15.5);
        int pad_h = getDip2Pix(12.5);
        // The padding widens the tap area around the icon without enlarging the image.
        filter.setPadding(pad_w,pad_h,pad_w,pad_h);

        searchView.addView(filter);

        filter.setOnClickListener(filterClick);

        searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));

        listView.addHeaderView(searchLayout);
        listView.setHeaderDividersEnabled(false);

        // An empty ColorDrawable is transparent, so tapping a row shows no highlight.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(act);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams list_param = new LinearLayout.LayoutParams(w,ViewGroup.LayoutParams.MATCH_PARENT);

        listView.setLayoutParams(list_param);
        ColorDrawable drawable = new ColorDrawable(Parameter.sepratorColor);
        // The inset starts each separator at the text column, not under the avatar.
        InsetDrawable divider =new InsetDrawable(drawable,leftContentMargin,0,0,0);
        listView.setDivider(divider);
        listView.setDividerHeight(1);

        //2.3底部工具栏
        FrameLayout statusLayout = new FrameLayout(act);
        FrameLayout.LayoutParams statusbar_param = new FrameLayout.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer height includes MainPageActivity.bottomNavigator so the status text is not
        // hidden behind the bottom navigation.
        statusbar_param.height = getDip2Pix(70+ MainPageActivity.bottomNavigator);
        statusBar = new TextView(act);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusbar_param);
        statusLayout.addView(statusBar);

        // Thin line above the status text, shown only when there are rows (see
        // showStatusBarTopLine).
        divPad = new View(act);
        FrameLayout.LayoutParams div_param = new FrameLayout.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT);
        div_param.width = w;
        div_param.height = 1;
        div_param.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(div_param);
        statusLayout.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(statusLayout);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // ListAdapter tags each row with its position as a string. The header and footer
                // have no tag, so taps on them stop here.
                String no = (String) view.getTag(); //数据的行号
                if (no == null) {
                    return;
                }
                int row_no = Integer.parseInt(no);
                // The tag indexes dataSearch.getData(), which is the same list the adapter reads.
                String[] line = dataSearch.getData().get(row_no);

                String guid = null;
                // Column 8 is optional; without it toWebPage opens the record with no right-hand
                // button class.
                if (line.length>8) guid = line[8];
                String nu = LoginAction.getInstance().getUserCnName();

                int type = 1; //其他人
                // A record whose column 0 equals the logged-in user's Chinese name opens as type
                // 2, and any other as type 1. toWebPage uses this to choose the right-hand button
                // class.
                if (line[0].equals(nu)) {
                    type = 2; //本人
                }

                // Column 3 of the row is passed as the guid of the record to open.
                String url = "gettemplate.jsp?temp_Id=2046&guid=" + line[3];
                toWebPage(url,type,guid); //跳转到单据界面
            }
        });

        httpFetch = new HttpFetch(this.url,this,1);

        // The page size of 12 matches the "fewer than 12 rows" end test in doFetchAction, so both
        // must change together.
        httpFetch.addHeader("pageSize", "12");
        httpFetch.addHeader("lx", "1");
        // The first fetch starts with WAIT_AFTER_FETCH; doResume later switches to
        // CONTINUE_AFTER_FETCH and doPause switches back.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        //把list加入到main
        main.addView(listView);

        //创建listview的高度监听
        ViewSizeObserve.createViewSizeObserve(main,9001, m);
        return main;
    }

    /**
     * Hides the menu instead of removing it, so showMenuAction can show the same panel again.
     */
    private void closeFilter() {
        if (menuPanel != null) {
            menuPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until the first response has supplied categories.
     */
    private void showMenuAction() {
        if (category == null) {
            return;
        }

        if (menuPanel != null) { //已经有了，不需要生成了
            menuPanel.setVisibility(View.VISIBLE);
            return;
        }

        menuPanel = new FrameLayout(activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        menuPanel.setLayoutParams(params);
        menuPanel.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 30 of 255 dims the screen lightly behind the menu; a tap anywhere on this panel
        // closes the menu.
        menuPanel.getBackground().setAlpha(30);

        menuPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFilter();
            }
        });

        // Read when the menu is first built, so the menu sits under the search bar as laid out at
        // that moment.
        int top = header.getHeight() + searchView.getHeight(); //顶部条和搜索条的高度

        int width = getDip2Pix(12);
        int height = getDip2Pix(6);
        int marginPad = (int)(w*0.03);
        TrigonView tv = new TrigonView(activity,Color.WHITE);
        tv.setDirection(TrigonView.DIRECTION_UP);
        FrameLayout.LayoutParams paramsTriagle = new FrameLayout.LayoutParams(width,height);
        paramsTriagle.topMargin = top;
        // Puts the triangle under the filter icon, which is set 45dp in from the same right margin
        // in getView.
        paramsTriagle.leftMargin = w-marginPad-getDip2Pix(26);
        tv.setLayoutParams(paramsTriagle);
        menuPanel.addView(tv);

        // 38dp per item plus 10dp above and below. Example: three categories give getDip2Pix(134).
        int menuHeight = getDip2Pix(category.length*38+20);

        FrameLayout menuLayout = new FrameLayout(activity);

        menuLayout.setBackground(UITools.createShape(getDip2Pix(5),"#FFFFFF"));
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(getDip2Pix(145),menuHeight);
        params2.leftMargin = w-getDip2Pix(155);
        params2.topMargin = top + height;

        menuLayout.setLayoutParams(params2);
        menuPanel.addView(menuLayout);

        int sH = getDip2Pix(0.5);

        for (int i=0;i<category.length;i++) {
            TextView txtView = new TextView(activity);
            txtView.setTag(i);
            txtView.setGravity(Gravity.CENTER_VERTICAL);
            txtView.setPadding(getDip2Pix(28),0,0,0);
            txtView.setText(category[i]);
            txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            txtView.setTextColor(Color.BLACK);

            FrameLayout.LayoutParams tlParams = new FrameLayout.LayoutParams(getDip2Pix(140),getDip2Pix(38));
            // Items stack 38dp apart from a 10dp top offset. Example: item 2 starts at 86dp.
            tlParams.topMargin = getDip2Pix(i*38 + 10);
            txtView.setLayoutParams(tlParams);
            menuLayout.addView(txtView);

            txtView.setOnClickListener(itemClick);

            // Each item after the first gets a 0.5dp separator at its top edge, so no line is
            // drawn above the first item.
            if (i>0) {
                View line = new View(activity);
                LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,sH);
                lineLayout.topMargin = getDip2Pix(i*38 + 10);
                line.setLayoutParams(lineLayout);
                line.setBackgroundColor(Color.parseColor("#EAEAEA"));
                menuLayout.addView(line);
            }
        }

        // Adding the panel to the activity's content lets it cover the whole window, not only the
        // list.
        activity.addContentView(menuPanel,params);
    }

    /**
     * Applies a category picked from the menu: updates the highlight, the filter icon and the
     * label, then fetches the first page again with the new "tp" parameter.
     */
    private void itemClickAction(TextView textView) {
        closeFilter(); //关闭

        int idx = (int) textView.getTag();
        // Picking the category already selected only closes the menu and does not fetch again.
        if (this.selectedIndex == idx) {
            return;
        }

        textView.setTextColor(Color.parseColor("#F57C00")); //颜色修改一下

        if (this.filterLabel != null) {
            this.filterLabel.setTextColor(Color.BLACK); //旧的颜色修改一下
        }
        this.filterLabel = textView;
        this.selectedIndex = idx;

        // The grey label (id 4998) is created inside the search header on first use and reused
        // after that.
        TextView activeTag = (TextView) main.findViewById(4998);
        if (activeTag == null) {
            activeTag = new TextView(activity);
            int fixHeight = getDip2Pix(50);
            int marginLeft = fixHeight + (int)(w*0.03);

            // The label spans the width between the two 50dp icon areas: marginLeft is 50dp plus
            // 3% of w on each side.
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(w - marginLeft *2, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.leftMargin = marginLeft;
            layout.height = getDip2Pix(28);
            layout.topMargin = (int)(w*0.023);
            activeTag.setLayoutParams(layout);
            activeTag.setGravity(Gravity.CENTER);
            activeTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            activeTag.setTextColor(Color.GRAY);
            activeTag.setId(4998);
            activeTag.setBackgroundColor(Color.parseColor("#F5F5F5"));
            searchView.addView(activeTag);
        } else {
            activeTag.setVisibility(View.VISIBLE);
        }

        ImageView filterTag = (ImageView) main.findViewById(4999);

        if (filterTag != null) {
            // Index 0 is "所有", so it restores the plain icon and hides the label instead of
            // showing a category name.
            if (selectedIndex>0) {
                filterTag.setImageResource(R.drawable.filter);
                activeTag.setText("分类：" + textView.getText());
            } else {
                filterTag.setImageResource(R.drawable.nofilter);
                activeTag.setVisibility(View.GONE);
            }
        }

        // Sets the clear mark and clears the end flag so the next response replaces the old rows
        // and paging can go on.
        this.dataSearch.setMethod(0);
        this.dataSearch.setClearMark(true);
        this.dataSearch.setEnd(false);
        statusBar.setText("数据加载中...");

        String url = this.url;

        // Clearing the parameters also drops any "key" left by a search; only "tp" is sent again.
        this.httpFetch.clearParams();
        if (this.selectedIndex>0) {
            this.httpFetch.addParamAndValue("tp",""+(this.selectedIndex-1));
        }

        // Resetting to the base URL drops any "&index=" added while paging, so loading starts
        // again from the first page.
        this.httpFetch.changeFetchUrl(url); //更新
        this.httpFetch.doResume(); //重新加载
    }

    /**
     * Opens MainWebActivity on url. type 0 sets up creating a record; type 1 (another user's
     * record) and type 2 (the user's own) set up viewing. tagData is the row's column 8 or null.
     */
    private void toWebPage(String url,int type,String tagData) {
        // One WebParameter is reused for every call, so each branch sets every field it needs, or
        // values from an earlier call would be carried over.
        if (webParameter == null) {
            webParameter = new WebParameter();
        }
        webParameter.setTitle(this.subTitle);
        webParameter.setRemainWebHead(false);

        if (type == 0) { //表示是新建
            webParameter.setTitle("新建沟通单");
            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setRightViewClass(null);
            webParameter.setTagData(null);
            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
            webParameter.setWfProcess(true);
        } else { //列表详情
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(this.subTitle);
            webParameter.setWfProcess(false);
            // The right-hand button class and tag data are only set when the row has a guid in
            // column 8.
            if (tagData != null) {
                if (type == 1) { //别人的
                    webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
                } else {
                    webParameter.setRightViewClass("net.peltevel.button.GtdRightButton");
                }
                webParameter.setTagData(tagData);
            } else {
                webParameter.setRightViewClass(null);
                webParameter.setTagData(null);
            }
        }
        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(this.activity.getBaseContext(), MainWebActivity.class);
        // The parameters are passed through the static TempSaveObject field instead of the Intent,
        // so they must be stored before the activity starts.
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }

    /**
     * Switches httpFetch to CONTINUE_AFTER_FETCH and resumes it; does nothing before getView has
     * created httpFetch.
     */
    public void doResume(){
        if(httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask(){
        if(httpFetch != null) {
            httpFetch.endTask();
        }
    }

    /**
     * Only changes the fetch method back to WAIT_AFTER_FETCH; the data loaded so far is kept.
     */
    public void doPause(){
        if(httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    private void showStatusBarTopLine(boolean isShow) {
        if (isShow) {
            divPad.setVisibility(View.VISIBLE);
        } else {
            divPad.setVisibility(View.GONE);
        }
    }

    /**
     * 获取http请求的数据
     * @param taskId 任务ID
     * @param result 服务器返回的http数据
     * @param flag 处理状态标志，0表示成功获取数据
     */
    @Override
    public void doFetchAction(int taskId,int flag,String result){
        // Checked before parsing, using the rows already held, so the footer line shows once any
        // earlier page has loaded.
        if (dataSearch.getData().size()>0) { //有数据了，显示底部分隔线
            showStatusBarTopLine(true);
        }
        // On a failed request the rows already loaded stay as they are; only the status text
        // changes.
        if (flag != 0) { //出异常了，需要提醒网络或者服务器问题
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        boolean parseFailed = false;
        try {
            ArrayList<String[]> data = null;
            // Only the first successful parse asks XmlParser for the extra values. Example: "lx" =
            // "A,B" gives category {"所有","A","B"}.
            if (!this.isFetchCategory) { //只在第一次获取
                HashMap<String,String> values = new HashMap<>();
                data = XmlParser.readXmlData(result,values);
                String lx = values.get("lx");
                if (lx != null && !"".equals(lx)) {
                    String lxs = "所有,"+lx;
                    category = lxs.split(",");
                }
            } else {
                data = XmlParser.readXmlData(result);
            }

            ArrayList<String[]> alldata = dataSearch.getData();
            // The clear mark is set by refresh and itemClickAction; the new page replaces the list
            // instead of being added to it.
            if (dataSearch.hasClearMark()) {
                alldata.clear();
            }

            for (int i = 0; i < data.size(); i++) {
                alldata.add(data.get(i));
            }

            if (alldata.size()>0 && !this.isAddList) {
                listView.setOnScrollListener(listScroll); //第一次添加监听器
                this.isAddList = true;
            }
            // A page shorter than the requested 12 is taken as the last one. Example: 12 + 12 + 5
            // rows shows a total of 29 and sets the end flag, which stops listScroll from asking
            // for more.
            if (data.size() < 12) {
                if (alldata.size()>0) {
                    showStatusBarTopLine(true);
                }
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + alldata.size() + "条。");
                dataSearch.setEnd(true);
            }
            // Clearing the mark here makes the pages that follow append again.
            if (dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }
            this.isFetchCategory = true;

            // Without categories from the server the filter icon is hidden, since the menu would
            // have nothing to show.
            if (category == null) {
                ImageView filterTag = (ImageView) main.findViewById(4999);
                if (filterTag != null) {
                    filterTag.setVisibility(View.GONE);
                }
            }
        } catch(Exception e) {
            Log.e("test1","parse failed",e);
            parseFailed = true;
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
        }
        // The adapter is told about the new rows even after a parse failure, so the list shows
        // whatever dataSearch now holds.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch(Exception ex) {}

        // While more pages remain and parsing worked, the status text is emptied; the footer keeps
        // its height as blank space.
        if (!dataSearch.isEnd() && !parseFailed) {
            statusBar.setText("");
        }
    }

    /**
     * Urgency "9" shows the flash image and "8" shows flash0. Any other value, including null,
     * hides the icon but keeps its space, and returns false.
     */
    private boolean setUrgency(ImageView flash,String urgencyLevel){
        if ("9".equals(urgencyLevel)) {
            flash.setImageResource(R.drawable.flash);
            flash.setVisibility(View.VISIBLE);
            return true;
        }
        if ("8".equals(urgencyLevel)) {
            flash.setImageResource(R.drawable.flash0);
            flash.setVisibility(View.VISIBLE);
            return true;
        }
        flash.setVisibility(View.INVISIBLE);
        return false;
    }

    private float scale = 0; //密度
    /**
     * Rounds to the nearest pixel. Example: scale 2.0 turns 15.5dp into 31 + 0.5 = 31.5, which
     * truncates to 31. It returns 0 for every input until getView sets scale.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    /**
     * 数据加载容器
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        /**
         * Upper limit for the title height: 96dp, which is three 32dp lines.
         */
        private final int mh = getDip2Pix(96);
        public ListAdapter(Context c) {
            context = c; //上下文
            // Icons are drawn through one icon context created with the display scale. The
            // download listener refreshes the rows when an icon arrives.
            iContext = uim.newIconContext(context,scale);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() { //一共多少条记录
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int i) { //获取某一列
            return dataSearch.getData().get(i);
        }

        @Override
        public long getItemId(int i) { //行号
            return i;
        }

        /**
         * New rows are built here and recycled rows are refilled. Child views carry fixed ids
         * (1000 to 1014) so the recycled branch can find them, and each row's tag is set to its
         * position for onItemClick. Columns used: 0 person, 1 title, 2 time, 4 and 7 icon, 5 read
         * status, 6 urgency, 9 optional class.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) { //对应界面上的每一行显示，convertView是对应的界面
            View thisView = null;

            String[] data = getItem(position);
            if (convertView == null) { //为空
                FrameLayout layout = new FrameLayout(context);

                int f2 = getDip2Pix(15);
                int f3 = getDip2Pix(16);
                FrameLayout imgContainer = uim.getIconViewById(iContext,null,data[7],data[4]);
                imgContainer.setId(1001);

                FrameLayout.LayoutParams imgParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                imgParam.leftMargin = leftMargin;
                imgParam.topMargin = (int)(f2*1.2);
                imgParam.bottomMargin = f2;

                imgContainer.setLayoutParams(imgParam);
                layout.addView(imgContainer);

                int rightTimeWidth = getDip2Pix(120);

                int topSpace = getDip2Pix(15);
                int fontWH = getDip2Pix(10);

                ImageView talk = new ImageView(context);
                talk.setScaleType(ImageView.ScaleType.CENTER_CROP);
                talk.setId(1000);
                FrameLayout.LayoutParams talkLayout = new FrameLayout.LayoutParams(fontWH*2,fontWH*2);
                talkLayout.topMargin = (int)(topSpace*0.95);
                // Puts the urgency icon just left of the read-status badge, which sits at w -
                // leftMargin - f3.
                talkLayout.leftMargin = w-leftMargin-f3-(int)(topSpace*1.3);
                talk.setLayoutParams(talkLayout);
                setUrgency(talk,data[6]);
                layout.addView(talk);

                //第一行，文字，标题部分
                String sVal = data[1];
                TextView title = new TextView(context);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setId(1002);
                title.setMaxLines(3);
                title.setTextColor(Color.parseColor("#151515"));
                title.setLineSpacing(0,1.2f); //行间距
                FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(txtWidth,getDip2Pix(50));
                titleLayout.topMargin = topSpace;
                titleLayout.leftMargin = leftContentMargin;
                titleLayout.bottomMargin =  getDip2Pix(17);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                title.setText(sVal);

                String text = sVal;
                // The text is measured on at most 35 characters plus "..." to estimate the number
                // of lines, while the full text is what is set on the view.
                if (sVal.length() > 35) {
                    text = sVal.substring(0,35)+"...";
                }

                float fontLength = title.getPaint().measureText(text);

                if (fontLength > txtWidth) {
                    // The cast applies to fontLength before the division, so this is integer
                    // division. Example: txtWidth 714 and width 1500 gives 2 + 1 = 3 lines, 96dp,
                    // which reaches the mh cap.
                    int lines = (int) fontLength/txtWidth + 1; //行数
                    int needHeight = getDip2Pix(lines*32);
                    titleLayout.height = needHeight>this.mh ? this.mh : needHeight; //高度不超过mh
                }
                title.setLayoutParams(titleLayout);
                layout.addView(title);

                //人员
                TextView person = new TextView(context);
                person.setId(1003);
                person.setSingleLine(false);
                person.setMaxLines(1);
                person.setTextColor(Color.parseColor("#B6B6B6"));
                person.setLineSpacing(0,1.2f);
                FrameLayout.LayoutParams personLayout = new FrameLayout.LayoutParams(txtWidth/3,getDip2Pix(20));
                personLayout.gravity = Gravity.BOTTOM;
                personLayout.leftMargin = leftContentMargin;
                personLayout.rightMargin = topSpace*2;

                personLayout.bottomMargin = fontWH;
                person.setLayoutParams(personLayout);
                person.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                person.setText(data[0]);
                layout.addView(person);

                LinearLayout classLauout = new LinearLayout(context);
                classLauout.setId(1013);
                FrameLayout.LayoutParams classParam = new FrameLayout.LayoutParams((int)(txtWidth / 2.2),getDip2Pix(20));
                classParam.gravity = Gravity.BOTTOM;
                // The class label starts right after the person column, which is txtWidth/3 wide.
                classParam.leftMargin = leftContentMargin + txtWidth/3;
                classParam.rightMargin = personLayout.rightMargin;
                classParam.bottomMargin = fontWH;
                classLauout.setLayoutParams(classParam);
                layout.addView(classLauout);

                int whFont = getDip2Pix(5);

                TextView dot = new TextView(context);
                dot.setBackground(UITools.createShape(whFont/2,"#606060"));
                LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(whFont,whFont);
                dotLayout.topMargin = getDip2Pix(7.5);

                dot.setLayoutParams(dotLayout);
                classLauout.addView(dot);

                TextView clsTxt = new TextView(context);
                clsTxt.setId(1014);
                clsTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                clsTxt.setTextColor(Color.parseColor("#606060"));
                LinearLayout.LayoutParams txtLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                txtLayout.leftMargin = getDip2Pix(3);

                clsTxt.setLayoutParams(txtLayout);
                classLauout.addView(clsTxt);

                // Column 9 is optional, and "无" also counts as no class. INVISIBLE keeps the row
                // layout the same in both cases.
                if (data.length>9 && !"无".equals(data[9])) {
                    clsTxt.setText(data[9]);
                } else {
                    classLauout.setVisibility(View.INVISIBLE);
                }

                //右边时间
                TextView time = new TextView(context);
                time.setId(1004);
                time.setGravity(Gravity.END);

                time.setTextColor(Color.parseColor("#B6B6B6"));
                FrameLayout.LayoutParams timeLayout = new FrameLayout.LayoutParams(rightTimeWidth,getDip2Pix(20));
                timeLayout.leftMargin =  w-leftMargin-rightTimeWidth;
                timeLayout.bottomMargin = fontWH;
                timeLayout.gravity = Gravity.BOTTOM;
                time.setLayoutParams(timeLayout);
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);



                time.setText(data[2]);
                layout.addView(time);

                //未读/已读标签
                TextView check = new TextView(context);
                check.setId(1005);
                check.setGravity(Gravity.CENTER);
                check.setPadding(0,-4,0,0);

                // UITools.setCheckStatus draws the read-status badge from column 5.
                UITools.setCheckStatus(check,data[5]);

                FrameLayout.LayoutParams checkParam = new FrameLayout.LayoutParams(f3, f3);
                checkParam.topMargin = topSpace;
                checkParam.leftMargin = w-leftMargin-f3;
                check.setLayoutParams(checkParam);
                check.setTextColor(Color.WHITE);
                check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                layout.addView(check);

                thisView = layout;
                thisView.setTag(""+position);
            } else {
                FrameLayout layout = (FrameLayout) convertView;
                FrameLayout container = (FrameLayout)layout.findViewById(1001);

                // Passing the existing container lets the icon manager fill the recycled row
                // instead of making a new view.
                uim.getIconViewById(iContext,container,data[7],data[4]);

                ImageView flash = (ImageView)layout.findViewById(1000);
                setUrgency(flash,data[6]);

                //第一行，文字，标题部分
                String sVal = data[1];
                TextView title = (TextView)layout.findViewById(1002);
                title.setText(sVal);

                String text = sVal;
                if (sVal.length() > 35) {
                    text = sVal.substring(0,35)+"...";
                }

                FrameLayout.LayoutParams titleLayout = (FrameLayout.LayoutParams)title.getLayoutParams();

                float fontLength = title.getPaint().measureText(text);
                if (fontLength > txtWidth) {
                    int lines = (int) fontLength/txtWidth + 1; //行数
                    int needHeight = getDip2Pix(lines*32);
                    titleLayout.height = needHeight>this.mh? this.mh : needHeight; //高度不超过mh
                } else {
                    // A recycled row may still have a taller title height from an earlier record,
                    // so short titles are reset to the 50dp default.
                    titleLayout.height = getDip2Pix(50);
                }

                title.setLayoutParams(titleLayout);

                //人员
                TextView person = (TextView)layout.findViewById(1003);
                person.setText(data[0]);

                LinearLayout classLauout = (LinearLayout) layout.findViewById(1013);
                if (data.length>9 && !"无".equals(data[9])) {
                    // Made visible again because the earlier record shown in this recycled row may
                    // have hidden it.
                    classLauout.setVisibility(View.VISIBLE);
                    TextView clsTxt = (TextView)layout.findViewById(1014);
                    clsTxt.setText(data[9]);
                } else {
                    classLauout.setVisibility(View.INVISIBLE);
                }

                //右边时间
                TextView time = (TextView)layout.findViewById(1004);
                time.setText(data[2]);

                //未读/已读标签
                TextView check = (TextView)layout.findViewById(1005);

                UITools.setCheckStatus(check,data[5]);

                thisView = convertView;
                thisView.setTag(""+position);
            }

            return thisView;
        }
    }

    /**滚动监听*/
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // Once the last page has arrived, scrolling no longer fetches anything.
            if (dataSearch.isEnd()) return;

            if (i==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                //滚动到最底部时加载下一页
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The offset is the number of rows held. Example: 24 rows loaded asks for
                    // "&index=24".
                    String url = GtdList.this.url+"&index="+dataSearch.getData().size();
                    httpFetch.changeFetchUrl(url); //更新
                    httpFetch.doResume(); //重新加载
                }

                int first = listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if (i+i1==i2 && !flag) {
                flag=true;
            } else {
                flag=false;
            }
        }
    };

    private int txtWidth = 0;

    private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { //自动完成
            // Filters locally through dataSearch without a new fetch; the adapter then shows what
            // getData returns.
            dataSearch.setFilter(s.toString());
            try {
                if (adapter!=null)  adapter.notifyDataSetChanged(); //刷新
            } catch(Exception ex) {}
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                showStatusBarTopLine(dataSearch.getData().size()>0);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };



    private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String keyword) {
            // A blank or spaces-only keyword is ignored and nothing is fetched.
            if (keyword.trim().equals("")) return; //空的话，直接返回
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");

            // Clearing the parameters drops any "tp" category, so a search is sent with "key"
            // alone and the base URL.
            httpFetch.clearParams(); //先清空参数
            httpFetch.addParamAndValue("key",keyword);
            httpFetch.changeFetchUrl(url); //更新
            httpFetch.doResume(); //重新加载
        }
    };

    private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter!=null)  adapter.notifyDataSetChanged(); //刷新
            } catch(Exception ex) {}

            // Only the parameters are removed; the fetch URL and the rows held are left as they
            // are.
            httpFetch.removeParams(); //恢复原先的url

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    /**
     * Reloads the first page and replaces the list on arrival, keeping the current parameters.
     * Needs getView to have run, since httpFetch is used without a null check.
     */
    public void refresh(){
        dataSearch.setClearMark(true); //初始化第一页
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(this.url); //更新
        httpFetch.doResume(); //重新加载
    }
}
