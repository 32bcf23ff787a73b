/*
 * Builds and drives a paged, searchable list of the user's tasks inside a host activity. getView
 * creates the layout once and starts an HttpFetch. Its responses come back through doFetchAction,
 * which parses XML rows into the list held by dataSearch and refreshes ListAdapter, which draws
 * every row from that list. When the footer scrolls into view and the end has not been reached,
 * the fetch URL is re-aimed with the current row count as offset to load the next page, and a page
 * of fewer than 8 rows marks the end. Tapping a row opens a web page for that task and records its
 * index, so actionAfterDone can drop the row later and changeStatus can mark the main page dirty.
 */
package net.peltevel.task;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.DataSearch;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.view.LetterSpacingTextView;

public class MyTaskList implements HttpFetchAction, I_TaskList {
    /**
     * Relative fetch path for the first page. Later pages append "&index=" plus the number of rows
     * already held, and searches reuse it with a title parameter.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=t02";
    private Activity activity;
    private int screenWidth = 0,screenHeight = 0;
    private DataSearch dataSearch = new DataSearch(0, new int[]{1,7});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private int leftMargin = 0, leftContentMargin = 0;
    private HttpFetch.ResponseHeader responseHeader = null;
    /**
     * -1 means no row has been opened yet. toWebpage sets it and actionAfterDone reads it.
     */
    private int clickedIndex = -1; //最后一次点击的列表索引
    /**
     * Set once a finished task has been removed, so changeStatus knows to flag the main page.
     */
    private boolean isDataChange = false;
    /**
     * Makes sure listScroll is attached only once, on the first response that leaves the list
     * non-empty.
     */
    private boolean isAddList = false;
    private UserIconManage iconManager = new UserIconManage();
    /**
     * Icon downloads can finish after rows are drawn, so each one redraws the whole list to show
     * the new icon. Any exception from that refresh is swallowed.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener(){
        @Override
        public void finishDownload(int index, String[] para) {
            try {
                if(adapter!=null) adapter.notifyDataSetChanged();
            } catch(Exception ex){}
        }
    };

    /**
     * Corner radius in pixels, computed once when the class loads and shared by the four status
     * badge shapes below.
     */
    private static int RADIUS = MyApplication.getDip2Pix(2.0);
    /**
     * Each badge background is one static instance, set on every row's status view that shows that
     * state.
     */
    private static final GradientDrawable bgInProgress = UITools.createShape(RADIUS, "#1E8DDB");//进行中
    private static final GradientDrawable bgDone = UITools.createShape(RADIUS, "#09A94D");//已完成
    private static final GradientDrawable bgTimeout = UITools.createShape(RADIUS, "#F91D3C");//已超时
    private static final GradientDrawable bgSuspended = UITools.createShape(RADIUS, "#F29030");//已挂起、已取消

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public View getView(Activity activity, int h) {
        // The view is built only once. Later calls return the cached layout and ignore their
        // arguments, so the fetch below starts only on the first call.
        if(main!=null) return main;

        this.activity = activity;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        // An h of -1 means no height was supplied, so the full display height is used.
        screenHeight = (h==-1?activity.getBaseContext().getResources().getDisplayMetrics().heightPixels:h);
        // scale must be set before any getDip2Pix call, including those in ListAdapter's field
        // initialisers and constructor, which is why the adapter is created after this step.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Screen width minus 110 dp; for a 1080-pixel screen at density 3 this is 1080 - 330 =
        // 750.
        txtWidth = screenWidth - getDip2Pix(110);
        leftContentMargin = getDip2Pix(75);
        leftMargin = getDip2Pix(15);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);

        //设置主界面的边界
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(layoutParam);

        listView = new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        // An empty ColorDrawable replaces the default selector, so pressed rows show no highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listParam);
        ColorDrawable mColorDrawable = new ColorDrawable(Color.parseColor("#F0F0F0")); //分割线颜色
        InsetDrawable mInsetDrawable = new InsetDrawable(mColorDrawable, 0, 0, 0,0);
        listView.setDivider(mInsetDrawable);
        // Divider height is in raw pixels, not dp, so the gap between rows changes physical size
        // with screen density.
        listView.setDividerHeight(21);
        FrameLayout footer = new FrameLayout(activity);
        FrameLayout.LayoutParams statusParam = new FrameLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Footer height is the main page's bottomNavigator value plus 70, converted from dp.
        statusParam.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusParam);
        footer.addView(statusBar);

        // divPad is a 1-pixel line at the footer's top, indented to the text column.
        // showStatusBarTopLine toggles it depending on whether rows exist.
        divPad = new View(activity);
        FrameLayout.LayoutParams divParam = new FrameLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
        divParam.width = screenWidth;
        divParam.height = 1;
        divParam.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.parseColor("#F0F0F0"));
        divPad.setLayoutParams(divParam);
        footer.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        // The footer counts as an item in ListView.getCount. listScroll relies on this to detect
        // that the user has scrolled to the very end.
        listView.addFooterView(footer);
        listView.setFooterDividersEnabled(false); //设置底部拉滚动条是否有分割线
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                // Only rows built by ListAdapter carry a tag. The footer has none, so taps on it
                // return here.
                String indexStr = (String)convertView.getTag();
                if(indexStr==null) return;

                int index = Integer.parseInt(indexStr);  //实际的数据索引
                toWebpage(index);
            }
        });

        // this receives the results through doFetchAction. The fetch starts in WAIT_AFTER_FETCH
        // mode, and doResume later switches it to CONTINUE_AFTER_FETCH.
        httpFetch = new HttpFetch(FETCH_URL,this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        return main;
    }

    public void toWebpage(int index){
        // The data index is saved before leaving, so actionAfterDone can remove this row when the
        // task is reported done.
        clickedIndex = index;
        // value[0] of the row is put into the page URL as the guid.
        String[] value = dataSearch.getData().get(index);
        WebParameter parameter = new WebParameter();
        parameter.setTitle("我的任务");
        parameter.setUrl("task/showmyexecutortask.jsp?guid="+value[0]);
        parameter.setRemainWebHead(false);
        parameter.setNativeAlert(true);
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The parameter reaches MainWebActivity through a static holder rather than the intent, so
        // it must be set before the activity starts.
        TempSaveObject.webParameter = parameter;
        // Request code 5001 lets the host activity recognise the result coming back from this
        // page.
        activity.startActivityForResult(intent, 5001);
        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }

    public void doResume() {
        // This method and doPause do nothing until getView has created httpFetch.
        if(httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void changeStatus() {
        // Only a removal made by actionAfterDone sets isDataChange, so a session with no finished
        // task leaves the main page alone.
        if(isDataChange){
            MainPageActivity mainPage = MainPageActivity.mainPage;
            if(mainPage!=null) mainPage.setDataDirty(true);
        }
    }

    @Override
    public void endTask() {
        if(httpFetch!=null) httpFetch.endTask();
    }

    public void doPause() {
        if(httpFetch!=null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * divPad is created in getView, so this must not run before it.
     */
    private void showStatusBarTopLine(boolean isShow){
        if(isShow) divPad.setVisibility(View.VISIBLE);
        else divPad.setVisibility(View.GONE);
    }

    @Override
    public void doFetchAction(int method, int errorCode, String data) {
        // The top line is shown whenever rows already exist, even when this response failed.
        if(dataSearch.getData().size()>0) showStatusBarTopLine(true);
        // On failure the rows and the end flag are left untouched. Only the status text changes,
        // announcing a retry.
        if (errorCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        } else {
            // Row count before parsing, used to roll back a page that was only partly appended.
            int oldSize = dataSearch.getData().size();
            try {
                // Parsed rows are appended to the shared data list. If a row is not a String[],
                // the exception is caught, and any rows added from this response are removed.
                ArrayList data0 = XmlParser.readXmlData(data);
                ArrayList databook = dataSearch.getData();
                for (int i = 0; i < data0.size(); i++)
                    databook.add((String[]) data0.get(i));
                if(databook.size()>0&&!isAddList) {
                    listView.setOnScrollListener(listScroll); //滚动事件要到有数据再启用
                    isAddList = true;
                }
                // A page of fewer than 8 rows is taken as the last one. With 16 rows held and a
                // page of 5, databook reaches 21, the footer reports 21 rows, and no further pages
                // are requested.
                if(data0.size()<8){
                    if(databook.size()>0) showStatusBarTopLine(true);
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共"+databook.size()+"条。");
                    dataSearch.setEnd(true);
                }
            } catch (Exception e) {
                // Rollback example: with oldSize 16 and three rows appended before a bad one,
                // index 16 is removed three times, restoring the list to 16 rows.
                Log.e("test1", "load data failed", e);
                while (dataSearch.getData().size() > oldSize) dataSearch.getData().remove(oldSize);
                statusBar.setTextColor(Color.RED);
                statusBar.setText("数据加载失败");
                try{
                    if(adapter!=null) adapter.notifyDataSetChanged();
                } catch(Exception ex){}
                return;
            }
            try{
                if(adapter!=null) adapter.notifyDataSetChanged();
            } catch(Exception ex){}
        }
        // While more pages remain, the loading text is cleared, so the footer stays blank until
        // the next load starts from scrolling.
        if(!dataSearch.isEnd()){
            statusBar.setText("");
        }
    }

    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener(){
        // flag is true while the last item, the footer included, is visible. It resets as soon as
        // that item scrolls out.
        boolean flag = false ;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(firstVisibleItem + visibleItemCount == totalItemCount){
                if(!flag){
                    flag = true;
                }
            }else{
                flag = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {   //拉动滚动条事件
            // Once the end has been reached, scrolling never triggers another fetch.
            if(dataSearch.isEnd()) return;
            switch(scrollState) {
                case SCROLL_STATE_IDLE: //滚动停止
                {
                    int lastVisible = listView.getLastVisiblePosition();  // 得到看到的列表的最后一个位置
                    // getCount includes the footer, so this is the footer's position and the test
                    // passes only when the footer is on screen. With 16 rows, lastIndex is 16 and
                    // the next URL ends in &index=16.
                    int lastIndex = listView.getCount() - 1;  // 得到最后一个位置
                    if (lastVisible == lastIndex) { // 如果到了最后一行了，加载下一页
                        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                        statusBar.setText("数据加载中...");
                        // The offset sent is the number of rows already held, so each page
                        // continues where the last one stopped.
                        httpFetch.changeFetchUrl(FETCH_URL+"&index="+dataSearch.getData().size());
                        httpFetch.doResume();
                    }
                    listView.getFirstVisiblePosition();
                    break;
                }
            }
        }
    };


    //dp 转换为像素
    public int getDip2Pix(double dp){
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, 15 dp
        // gives 41.25 + 0.5 = 41.75, truncated to 41. Before getView sets scale, every call
        // returns 0.
        return (int)(dp*scale+0.5);
    }

    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        dataSearch.setFilter(s.toString()); //无筛选条件也需要
        try{
            if(adapter!=null) adapter.notifyDataSetChanged();
        } catch(Exception ex){}
        // The footer text follows the end flag: the total count once all data is loaded, blank
        // otherwise. The top line shows only when the end is reached and rows exist.
        if(dataSearch.isEnd()){
            statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            showStatusBarTopLine(dataSearch.getData().size()>0);
        }
        else{
            statusBar.setText("");
            showStatusBarTopLine(false);
        }
    }

    @Override
    public void doSearch(String value) {
        // Blank or whitespace-only input is ignored. A null value throws here from trim.
        if(value.trim().equals("")) return;
        dataSearch.setMethod(1);
        statusBar.setText("数据加载中...");
        // Parameters are cleared and the URL is reset without an index, so the search starts from
        // the first page with only the title parameter.
        httpFetch.clearParams();
        httpFetch.addParamAndValue("title",value);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void cancelSeach() {
        // Switches back to method 0 and drops the request parameters. No fetch is started here, so
        // the rows held stay as they are.
        dataSearch.setMethod(0);
        try{
            if(adapter!=null) adapter.notifyDataSetChanged();
        } catch(Exception ex){}
        httpFetch.removeParams();
        if(dataSearch.isEnd()){
            statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
        }
    }

    @Override
    public void resetHeight(int contentHeight) {
        // main is created in getView, which must have run first.
        main.getLayoutParams().height = contentHeight;
        main.requestLayout();
    }

    @Override
    public void show(boolean isShow) {
        if(isShow){
            main.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.GONE);
        }
    }

    //完成任务后操作
    @Override
    public void actionAfterDone(String status) {
        // Acts only after toWebpage has recorded a row, and removes that row from the data held by
        // dataSearch.
        if (clickedIndex != -1) {
            dataSearch.removeData(clickedIndex);
            isDataChange = true;
            try{
                if(adapter!=null) adapter.notifyDataSetChanged();
            } catch(Exception ex){}
            httpFetch.removeParams();
            if(dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    }

    /**
     * Display density, set in getView. getDip2Pix multiplies by it.
     */
    private float scale = 0;
    private int txtWidth = 0;
    /**
     * Footer text that shows loading, failure and end-of-data messages. It is created in getView.
     */
    private TextView statusBar;
    private View divPad;


    /**
     * Adapter over dataSearch's current list. It holds no rows of its own, so every change to that
     * list must be followed by notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter{
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        /**
         * cLeftMargin is the left edge of every text block in a row, 70 dp from the row's left.
         */
        private int mh = getDip2Pix(81), digitLen = getDip2Pix(10), cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context){
            this.context = context;
            // The icon context is built from the current scale, and the shared download listener
            // is registered so the list refreshes as icons arrive.
            iContext = iconManager.newIconContext(this.context,scale,UserIconManage.IconContext.ICON_TYPE_BIG);
            iconManager.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each item must hold at least 11 entries, since indexes up to 10 are read below.
            String[] item = getItem(position);
            FrameLayout itemLayout = null;
            // New rows give their children the fixed ids 1001 to 1008, so a recycled row can find
            // and refill them in the else branch instead of being rebuilt.
            if(convertView==null){
                itemLayout = new FrameLayout(this.context);

                //图标
                FrameLayout icon = iconManager.getIconViewById(iContext,null,item[3],item[2]);
                // The icon comes from item[3] and item[2]. Id 1001 lets the recycled branch find
                // it again.
                icon.setId(1001);
                FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                iconParam.topMargin = getDip2Pix(17);
                iconParam.leftMargin = leftMargin;
                icon.setLayoutParams(iconParam);
                itemLayout.addView(icon);

                LinearLayout headerLayout = new LinearLayout(this.context);
                FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(25));
                // The header row sits 15 dp from the top, reusing leftMargin as a vertical offset.
                headerParam.topMargin = leftMargin;
                headerParam.leftMargin = cLeftMargin;
                headerLayout.setLayoutParams(headerParam);
                itemLayout.addView(headerLayout);

                TextView titleTxt = new TextView(this.context);
                titleTxt.setGravity(Gravity.CENTER_VERTICAL);
                titleTxt.setId(1002);
                titleTxt.setSingleLine();
                titleTxt.setTextColor(Color.parseColor("#454545"));
                titleTxt.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(25)));
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                titleTxt.setText(item[1]);
                headerLayout.addView(titleTxt);

                TextView separateLine = new TextView(this.context);
                separateLine.setGravity(Gravity.CENTER);
                separateLine.setLayoutParams(new FrameLayout.LayoutParams(getDip2Pix(24),getDip2Pix(25)));
                separateLine.setText("|");
                separateLine.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                headerLayout.addView(separateLine);

                TextView subtitleTxt = new TextView(this.context);
                subtitleTxt.setGravity(Gravity.CENTER_VERTICAL);
                subtitleTxt.setId(1003);
                subtitleTxt.setSingleLine();
                subtitleTxt.setTextColor(Color.parseColor("#717171"));
                subtitleTxt.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(25)));
                subtitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                subtitleTxt.setText(item[5]);
                headerLayout.addView(subtitleTxt);

                TextView statusTxt = new TextView(this.context);
                statusTxt.setId(1004);
                statusTxt.setTextColor(Color.WHITE);
                statusTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                statusTxt.setGravity(Gravity.CENTER);
                setStatus(statusTxt,item[10]);
                FrameLayout.LayoutParams statusParam = new FrameLayout.LayoutParams(getDip2Pix(43),getDip2Pix(18));
                statusParam.topMargin = leftMargin+getDip2Pix(3);
                // The badge is pinned near the right edge by an offset from the left. At 1080 px
                // and density 3 it starts at 1080 - 45 - 126 = 909 and spans 129 px, ending at
                // 1038.
                statusParam.leftMargin = screenWidth-leftMargin-getDip2Pix(42);
                statusTxt.setLayoutParams(statusParam);
                itemLayout.addView(statusTxt);

				LinearLayout lineLayout = new LinearLayout(this.context);
				lineLayout.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams lineParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                // The details block starts 45 dp down, below the header's 15 dp offset and 25 dp
                // height.
                lineParam.topMargin = getDip2Pix(45);
                lineParam.leftMargin = cLeftMargin;
                lineParam.bottomMargin = getDip2Pix(20);
				lineLayout.setLayoutParams(lineParam);
				itemLayout.addView(lineLayout);

                LetterSpacingTextView workflowNameTxt = new LetterSpacingTextView(this.context);
                workflowNameTxt.setLetterSpacing(1.3F);
                workflowNameTxt.getPaint().setFakeBoldText(true);
                workflowNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                workflowNameTxt.setId(1005);
                workflowNameTxt.setText(item[6]);
                workflowNameTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                workflowNameTxt.setTextColor(Color.parseColor("#717171"));
                lineLayout.addView(workflowNameTxt);

                LetterSpacingTextView nodeTxt = new LetterSpacingTextView(this.context);
                nodeTxt.setLetterSpacing(1.5F);
                nodeTxt.setId(1006);
                nodeTxt.setMaxLines(1);
                nodeTxt.setEllipsize(TextUtils.TruncateAt.END);
                nodeTxt.setTextColor(Color.parseColor("#717171"));
                nodeTxt.setLineSpacing(0,1.2F);
                LinearLayout.LayoutParams nodeTxtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                nodeTxt.setLayoutParams(nodeTxtParam);
                nodeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                nodeTxt.setText(item[7]);
                lineLayout.addView(nodeTxt);

                LinearLayout startLayout = new LinearLayout(this.context);
                LinearLayout.LayoutParams startLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                startLayoutParam.topMargin = getDip2Pix(8);
                startLayout.setLayoutParams(startLayoutParam);
                lineLayout.addView(startLayout);

                TextView startTxt = new TextView(this.context);
                startTxt.setText("开始时间：");
                startTxt.setTextColor(Color.parseColor("#999999"));
                startTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                startLayout.addView(startTxt);

                LetterSpacingTextView startTimeTxt = new LetterSpacingTextView(this.context);
                startTimeTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                startTimeTxt.setLetterSpacing(1.2F);
                startTimeTxt.setTextColor(Color.parseColor("#4F4F4F"));
                startTimeTxt.setText(item[8]);
                startTimeTxt.setId(1007);
                startLayout.addView(startTimeTxt);

                LinearLayout endLayout = new LinearLayout(this.context);
                LinearLayout.LayoutParams endLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                endLayoutParam.topMargin = getDip2Pix(4);
                endLayout.setLayoutParams(endLayoutParam);
                lineLayout.addView(endLayout);

                TextView endTxt = new TextView(this.context);
                endTxt.setText("结束时间：");
                endTxt.setTextColor(Color.parseColor("#999999"));
                endTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                endLayout.addView(endTxt);

                LetterSpacingTextView endTimeTxt = new LetterSpacingTextView(this.context);
                endTimeTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                endTimeTxt.setLetterSpacing(1.2F);
                endTimeTxt.setTextColor(Color.parseColor("#4F4F4F"));
                endTimeTxt.setText(item[9]);
                endTimeTxt.setId(1008);
                endLayout.addView(endTimeTxt);

                itemLayout.setTag(position+"");  //存放实际数据的索引，不是列表的索引

            }else{
                // A recycled row is refilled in place. Every field set in the first branch must
                // also be refreshed here, or the row would show stale data from its previous
                // position.
                itemLayout = (FrameLayout)convertView;
                FrameLayout icon = (FrameLayout)itemLayout.findViewById(1001);
                iconManager.getIconViewById(iContext,icon,item[3],item[2]);

                TextView titleTxt = (TextView)itemLayout.findViewById(1002);
                titleTxt.setText(item[1]);

                TextView subtitleTxt = (TextView)itemLayout.findViewById(1003);
                subtitleTxt.setText(item[5]);

                TextView statusTxt = (TextView)itemLayout.findViewById(1004);
                setStatus(statusTxt,item[10]);

                TextView workflowNameTxt = (TextView)itemLayout.findViewById(1005);
                workflowNameTxt.setText(item[6]);

                TextView nodeTxt = (TextView)itemLayout.findViewById(1006);
                nodeTxt.setText(item[7]);

                TextView startTimeTxt = (TextView)itemLayout.findViewById(1007);
                startTimeTxt.setText(item[8]);

                TextView endTimeTxt = (TextView)itemLayout.findViewById(1008);
                endTimeTxt.setText(item[9]);

                itemLayout.setTag(position+"");  //存放实际数据的索引，不是列表的索引
            }
            return itemLayout;
        }

    }

    /**
     * Maps the status code from item[10] to a badge label and colour. Codes 7 and 8 share the
     * orange background, and any other value, null included, shows as in progress.
     */
    public static void setStatus(TextView statusTxt,String value) {
        if ("9".equals(value)) {
            statusTxt.setText("已完成");
            statusTxt.setBackground(bgDone);
        } else if ("13".equals(value)) {
            statusTxt.setText("已超时");
            statusTxt.setBackground(bgTimeout);
        } else if ("7".equals(value)) {
            statusTxt.setText("已挂起");
            statusTxt.setBackground(bgSuspended);
        } else if ("8".equals(value)) {
            statusTxt.setText("已取消");
            statusTxt.setBackground(bgSuspended);
        } else {
            statusTxt.setText("进行中");
            statusTxt.setBackground(bgInProgress);
        }
    }
}
