/*
 * Builds a customer picker screen: a list of customer rows loaded page by page over HTTP as XML,
 * with a search bar in the list header, a loading-status footer, and a button that hands the
 * chosen row back to the calling activity. getView must run first, because it creates every view,
 * the adapter and the HttpFetch, and starts the first load; refresh and the search listeners then
 * use httpFetch and statusBar without null checks. Each response arrives in doFetchAction, which
 * appends parsed rows to the DataSearch list that the adapter reads directly. Scrolling to the
 * bottom asks for the next page, using the loaded row count as offset. A tapped row is kept in
 * selectedData and highlighted, and the select button packs its fields into the activity result.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

/*
 *	客户选择
 */
public class CustomerSelect implements HttpFetchAction {
    private Activity activity;
    /**
     * The constructor replaces this value. Paging appends "&index=N", so the stored URL needs a
     * query part already for that to form a valid query.
     */
    private String url = "1.xml?idx=2";
    private String title = "";
    private int w = 0;						// 屏幕宽度
    private int h = 0;						// 屏幕高度
    /**
     * Holds the loaded rows, the end-of-data flag, the clear-on-next-load flag, the search method
     * and the text filter; paging, the listeners and the adapter all read its getData list.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[] { 1, 2 });
    private LinearLayout main = null;		// 主界面
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private TextView statusBar;			// 加载状态指示条
    private View divPad;					// 上分割线
    private TopNavigator header;       	// 头菜单
    /**
     * Both margins are set to 15dp in getView and are kept in pixels from then on.
     */
    private int leftMargin = 0;
    private int leftContentMargin = 0;
    private String subTitle = "客户拜访";
    /**
     * Indexes 0, 1, 2 and 7 are read on select, and index 0 drives the row highlight; while this
     * is null the select button does nothing.
     */
    private String[] selectedData = null;						// 选中的数据

    /**
     * Builds "id;;name;;col7;;col2" from the selected row, with index 7 placed before index 2, and
     * returns it with result code 2021. endTask stops the fetch task before the activity closes.
     */
    private final View.OnClickListener doSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(selectedData == null)
                return;
            String cId = selectedData[0];
            String cName = selectedData[1];
            String salerId = selectedData[7];
            String pubUserId = selectedData[2];
            Intent intent = new Intent();
            intent.putExtra("return", cId + ";;" + cName + ";;" + salerId + ";;" + pubUserId);
            activity.setResult(2021, intent);
            endTask();
            activity.finish();
        }
    };

    /*
     *	头返回功能
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Hides the soft keyboard the search bar may have opened, so it does not stay up after
            // the activity finishes.
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);
            activity.finish();
        }
    };

    /**
     * Only stores the arguments; no view or fetch task exists until getView is called.
     */
    public CustomerSelect(String title, String url){
        this.title = title;
        this.url = url;
    }

    /**
     * Ensures the scroll listener is attached only once, after the first load that yields rows.
     */
    private boolean isAddList = false;
    /**
     * Loads the next page when scrolling stops with the last position visible, which is the footer
     * because getCount includes the header and footer views. Does nothing once DataSearch reports
     * the end.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if(dataSearch.isEnd())
                return;
            if(scrollState==SCROLL_STATE_IDLE){
                //滚动到底部了
                if(listView.getLastVisiblePosition() == listView.getCount()-1){
                    statusBar.setTextColor(0xffa0a0a0);
                    statusBar.setText("数据加载中...");
                    // The offset is the number of rows already held; with 16 rows loaded the
                    // request ends in "&index=16", and doFetchAction appends the answer to those
                    // rows.
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                //滚动到顶了
                if(listView.getFirstVisiblePosition() == 0){
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if(i + i1 == i2 && flag == false){
                flag = true;
            }else{
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    private float scale = 0;
    /**
     * Repeat calls return the cached layout, so views and the fetch task are built once. scale
     * must be read before any getDip2Pix call, and the adapter must be created after that, since
     * its badge corner radii are computed at construction.
     */
    public View getView(Activity activity){
        if(main != null)
            return main;
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftContentMargin = getDip2Pix(15);
        // Row text width is the screen minus 15dp on each side; at 1080px and density 3 that is
        // 1080 - 45*2 = 990px.
        txtWidth = w - getDip2Pix(15)*2;
        leftMargin = getDip2Pix(15);
        // 创建界面主布局
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);
        header = TopNavigator.getTopNavigator(activity);
        header.setBackName("关闭");
        header.setTitle(title);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int headerHeight = header.getHeight();
        int searchFrameHeight = 40;
        // Sums the header, the 40dp search frame, a 15dp margin and the bottom navigator height;
        // the list gets the screen height minus this, leaving room for the select button.
        int fixHeight = headerHeight + getDip2Pix(searchFrameHeight) + leftContentMargin + getDip2Pix(MainPageActivity.bottomNavigator);

        listView = new ListView(activity);
        // This id lets ViewSizeObserve locate the list inside main.
        listView.setId(9001);
        LinearLayout searchLL = new LinearLayout(activity);
        CySearchBar cySearchBar = new CySearchBar(activity, header, listView);
        //查询事件
        cySearchBar.setOnSearchListener(searchListener);
        cySearchBar.setOnTextchangeListener(textchangeListener);
        cySearchBar.setOnCancelListener(cancelListener);
        searchLL.addView(cySearchBar.getHeadView());

        searchLL.setBackgroundColor(Color.parseColor("#E7E7E7"));
        //设置搜索框
        listView.addHeaderView(searchLL);
        listView.setHeaderDividersEnabled(false);
        // An empty drawable removes the default press highlight; the selected row is instead shown
        // by the background set in the adapter.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(w, h - fixHeight) ;
        listView.setLayoutParams(listParams);
        //设置分割线
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#E7E7E7"));
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 0,0,0,0);
        listView.setDivider(insetDrawable);
        // The divider height is in raw pixels, not dp.
        listView.setDividerHeight(21);

        // The footer stacks the status text and a 1px line in a frame whose height includes the
        // bottom navigator height plus 50dp.
        FrameLayout tempStatusBar = new FrameLayout(activity);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.height = getDip2Pix(MainPageActivity.bottomNavigator + 50);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(0xffa0a0a0);
        statusBar.setLayoutParams(frameParams);
        tempStatusBar.addView(statusBar);

        divPad = new View(activity);
        FrameLayout.LayoutParams _divPadParams = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        _divPadParams.width = w;
        _divPadParams.height = 1;
        _divPadParams.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(_divPadParams);
        tempStatusBar.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(tempStatusBar);
        listView.setFooterDividersEnabled(false);
        // Ignores i and uses the row tag set by the adapter, because i counts the header view; the
        // header and footer carry no tag, so taps on them return early. Tapping the third data row
        // gives i = 3 but tag "2".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                String index = (String)view.getTag();
                if(index == null)
                    return;
                i = Integer.parseInt(index);
                String[] rowData = dataSearch.getData().get(i);
                selectedData = rowData;
                try{
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }catch(Exception e){
                }
            }
        });
        // This object receives the results through doFetchAction; startTask begins the first load
        // with the base URL and no offset.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        Button selectBtn = new Button(activity);
        selectBtn.setTextColor(Color.parseColor("#FFFFFF"));
        // The button spans the screen less 15dp on each side; its top margin is half of 15dp in
        // whole pixels, e.g. 45 / 2 = 22 at density 3.
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(w - leftContentMargin * 2, getDip2Pix(40));
        bottomParams.topMargin = (int)(leftContentMargin / 2);
        bottomParams.leftMargin = (int)leftContentMargin;

        selectBtn.setText("选择");
        selectBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        selectBtn.setLayoutParams(bottomParams);
        selectBtn.setBackground(UITools.createShape(getDip2Pix(5), "#1E8DDC"));
        main.addView(selectBtn);
        selectBtn.setOnClickListener(doSelect);

        // Registers main with the list id 9001 and the same fixHeight that set the list's first
        // height.
        ViewSizeObserve.createViewSizeObserve(main, 9001, fixHeight);
        return main;
    }

    /**
     * Switches the fetch task to continue after each fetch and wakes it; doPause switches it back
     * to waiting. Both check for null, so they may run before getView.
     */
    public void doResume(){
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask(){
        if(httpFetch != null)
            httpFetch.endTask();
    }

    public void doPause(){
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * The clear mark makes the next doFetchAction empty the list before adding rows, so old rows
     * stay visible until the first page arrives. The base URL has no offset, so the first page is
     * requested; search params are not touched here.
     */
    public void refresh(){
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /*
     *	显示或隐藏状态条上分割线
     */
    private void showStatusBarTopLine(boolean flag) {
        // The line above the footer text is hidden with GONE, so it takes no space when off.
        if(flag)
            divPad.setVisibility(View.VISIBLE);
        else
            divPad.setVisibility(View.GONE);
    }

    /*
     *	查询按钮触发
     */
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        // Blank or whitespace-only keywords are ignored. Otherwise it switches DataSearch to
        // method 1, replaces the request params with the key, and requests the base URL so the
        // answer starts from the first page.
        public void doSearch(String keyword) {
            if(keyword.trim().equals(""))
                return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", keyword);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    /*
     *	关闭搜索触发
     */
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        // Returns DataSearch to method 0 and redraws, then drops the request params so later page
        // loads go out without the key. The total is shown only when all data is already loaded.
        public void cancel() {
            dataSearch.setMethod(0);
            try{
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }catch(Exception e){
            }
            httpFetch.removeParams();
            if (dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        }
    };

    /*
     *	搜索内容改变触发
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        // Filters locally through DataSearch without a request. The footer shows the total only
        // once loading has ended, and shows the line above it only when there are rows.
        public void onTextChanged(CharSequence keyword, int arg1, int arg2, int arg3) {
            dataSearch.setFilter(keyword.toString());
            try{
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }catch(Exception e){  }
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                showStatusBarTopLine(dataSearch.getData().size() > 0 ? true : false);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };

    @Override
    public void doFetchAction(int showType, int errorCode, String s) {
        // Shows the footer line whenever rows were already held before this response, including on
        // failure.
        if (dataSearch.getData().size() > 0)
            showStatusBarTopLine(true);
        if (errorCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(0xffff0000);
            return;
        }
        try {
            ArrayList rows = XmlParser.readXmlData(s);
            // 处理数据
            ArrayList<String[]> cData = dataSearch.getData();
            // The mark is reset right after use, so only the first response after refresh replaces
            // the list.
            if (dataSearch.hasClearMark()) {
                cData.clear();
                dataSearch.setClearMark(false);
            }
            for(int i = 0;i < rows.size();i++)
                cData.add((String[])rows.get(i));
            if(cData.size() > 0 && !isAddList){
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            // A page of fewer than 8 rows is taken as the last one: 5 new rows ends loading with
            // the full count shown. A full page of 8 leaves loading open, and a later empty page
            // then ends it.
            if (rows.size() < 8) {
                if (cData.size() > 0)
                    showStatusBarTopLine(true);
                statusBar.setTextColor(0xffa0a0a0);
                statusBar.setText("已经加载所有数据，共" + (cData.size())+ "条。");
                dataSearch.setEnd(true);
            }
        } catch (Exception e) {
            Log.e("test1", String.valueOf(e.getMessage()), e);
            statusBar.setTextColor(0xffff0000);
            statusBar.setText("数据加载失败");
            try{
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }catch(Exception e2){  }
            return;
        }
        try{
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }catch(Exception e){  }

        // While more pages may follow, the footer text is cleared, so the loading message appears
        // only when the scroll listener sets it.
        if (!dataSearch.isEnd())
            statusBar.setText("");
    }

    /**
     * Reads rows straight from the shared DataSearch list, so notifyDataSetChanged must follow
     * every change to it. The four badge backgrounds are built once and shared by all rows.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private GradientDrawable targetBackground = UITools.createShape(getDip2Pix(2), "#43ACF4");
        private GradientDrawable intentBackground = UITools.createShape(getDip2Pix(2), "#F29030");
        private GradientDrawable dealBackground = UITools.createShape(getDip2Pix(2), "#EE4656");
        private GradientDrawable abandonBackground = UITools.createShape(getDip2Pix(2), "#50C5BE");
        public ListAdapter(Context context){
            this.context = context;
        }

        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        /**
         * Any status other than "2", "3" or "4", including null, shows the default 目标 badge.
         */
        public void setStatus(TextView textView, String status){
            // 2：意向，3：成交，4：放弃，其他：目标
            if("2".equals(status)){
                textView.setText("意向");
                textView.setBackground(intentBackground);
            }
            else if("3".equals(status)){
                textView.setText("成交");
                textView.setBackground(dealBackground);
            }
            else if("4".equals(status)){
                textView.setText("放弃");
                textView.setBackground(abandonBackground);
            }
            else{
                textView.setText("目标");
                textView.setBackground(targetBackground);
            }
        }

        /**
         * A new row gets six TextViews with fixed ids 1001 to 1006, placed by margins inside a
         * FrameLayout. A recycled row is found by those ids and only its texts and badge are
         * reset. Columns used: 1 name, 2 and 3 second line, 4 time, 5 city, 6 status.
         */
        public View getView(int position, View view, ViewGroup parent) {
            final String[] rowData = getItem(position);
            FrameLayout frameLayout = null;
            if(view == null){
                frameLayout = new FrameLayout(context);

                int leftMargin = getDip2Pix(15);
                int topMargin = getDip2Pix(8);

                TextView txtName = new TextView(context);
                txtName.setEllipsize(TextUtils.TruncateAt.END);
                txtName.getPaint().setFakeBoldText(true);
                txtName.setId(1001);
                txtName.setSingleLine();
                txtName.setTextColor(Color.parseColor("#404040"));
                txtName.setLineSpacing(0, 1.2f);
                topMargin += getDip2Pix(10);
                FrameLayout.LayoutParams paramsNameF = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(25));
                paramsNameF.topMargin = leftMargin;
                paramsNameF.leftMargin = leftContentMargin;
                paramsNameF.bottomMargin = leftMargin;
                txtName.setLayoutParams(paramsNameF);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                txtName.setText(rowData[1]);
                frameLayout.addView(txtName);

                TextView txtStatus = new TextView(context);
                txtStatus.setTextColor(Color.WHITE);
                txtStatus.setGravity(Gravity.CENTER);
                setStatus(txtStatus, rowData[6]);
                txtStatus.setId(1002);
                txtStatus.setSingleLine(false);
                txtStatus.setMaxLines(1);
                txtStatus.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams paramsStatus = new FrameLayout.LayoutParams(getDip2Pix(36), getDip2Pix(20));
                paramsStatus.topMargin =  leftMargin;
                // The 36dp badge starts 51dp from the right edge, so it ends 15dp from the screen
                // edge, matching the left margin.
                paramsStatus.leftMargin = w - getDip2Pix(51);
                txtStatus.setLayoutParams(paramsStatus);
                txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                frameLayout.addView(txtStatus);

                TextView txtCompName = new TextView(context);
                txtCompName.setId(1003);
                txtCompName.setSingleLine();
                txtCompName.setTextColor(Color.parseColor("#717171"));
                txtCompName.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams nameParam = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(25));
                nameParam.topMargin = getDip2Pix(43);
                nameParam.leftMargin = leftContentMargin;
                nameParam.bottomMargin = leftMargin;
                txtCompName.setLayoutParams(nameParam);
                txtCompName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtCompName.setText(rowData[2]);
                frameLayout.addView(txtCompName);

                TextView txtContName = new TextView(context);
                txtContName.setId(1004);
                txtContName.setSingleLine();
                txtContName.setTextColor(Color.parseColor("#717171"));
                txtContName.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams contParam = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(25));
                contParam.topMargin = getDip2Pix(43);
                // Starts right after the 120dp-wide column to its left.
                contParam.leftMargin = leftContentMargin + getDip2Pix(120);
                contParam.bottomMargin = leftMargin;
                txtContName.setLayoutParams(contParam);
                txtContName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtContName.setText(rowData[3]);
                frameLayout.addView(txtContName);

                TextView txtCreateDate = new TextView(context);
                txtCreateDate.setId(1005);
                txtCreateDate.setTextColor(Color.parseColor("#717171"));
                // The time takes the left half of the screen less the margin, and the city begins
                // at the exact middle, w / 2.
                FrameLayout.LayoutParams dateParam = new FrameLayout.LayoutParams(w / 2 - leftContentMargin, getDip2Pix(20));
                dateParam.topMargin = getDip2Pix(70);
                dateParam.leftMargin = leftContentMargin;
                dateParam.bottomMargin = leftMargin;
                txtCreateDate.setLayoutParams(dateParam);
                txtCreateDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txtCreateDate.setText("咨询时间：" + rowData[4]);
                frameLayout.addView(txtCreateDate);

                TextView txtCity = new TextView(context);
                txtCity.setId(1006);
                txtCity.setSingleLine();
                txtCity.setTextColor(Color.parseColor("#717171"));
                txtCity.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams cityParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                cityParam.topMargin = getDip2Pix(70);
                cityParam.leftMargin = w / 2;
                txtCity.setLayoutParams(cityParam);
                txtCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txtCity.setText("城市：" + rowData[5]);
                frameLayout.addView(txtCity);
                // The tag is refreshed in both branches, because a recycled view can now show a
                // different position; item clicks parse it back into a row index.
                frameLayout.setTag("" + position);
            }else{
                frameLayout = (FrameLayout) view;
                TextView txtName = (TextView) frameLayout.findViewById(1001);
                txtName.setText(rowData[1]);
                TextView txtStatus = (TextView) frameLayout.findViewById(1002);
                setStatus(txtStatus, rowData[6]);
                TextView txtCompName = (TextView) frameLayout.findViewById(1003);
                txtCompName.setText(rowData[2]);
                TextView txtContName = (TextView) frameLayout.findViewById(1004);
                txtContName.setText(rowData[3]);
                TextView txtCreateDate = (TextView) frameLayout.findViewById(1005);
                txtCreateDate.setText("咨询时间：" + rowData[4]);
                TextView txtCity = (TextView) frameLayout.findViewById(1006);
                txtCity.setText("城市：" + rowData[5]);
                frameLayout.setTag("" + position);
            }
            // Matches on the id in index 0 rather than on the array, so the highlight still holds
            // after a reload brings new arrays with the same id.
            if(selectedData != null && selectedData[0].equals(rowData[0]))
                frameLayout.setBackgroundColor(Color.parseColor("#E7F4FD"));
            else
                frameLayout.setBackgroundColor(Parameter.mainColor);

            return frameLayout;
        }

        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rounds to the nearest pixel: 15dp at density 2.75 gives 41.25 + 0.5, which truncates to 41.
     * It returns 0 for any input until getView has set scale.
     */
    public int getDip2Pix(double dip){
        return (int)(dip * scale + 0.5);
    }
}
