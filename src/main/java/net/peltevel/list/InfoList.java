/*
 * Builds a paged, searchable list screen whose rows are fetched over HTTP, parsed from XML into
 * String[] rows held in a shared DataSearch store, and drawn by the inner adapter. getView must
 * run first: it builds every view, wires the search bar callbacks and starts the HttpFetch whose
 * replies arrive in doFetchAction, which appends rows and turns on scroll paging once any row
 * exists. Tapping a row marks it read locally through column 6 and opens a web activity. When the
 * header action button is shown, it posts a mark-all-read request whose reply arrives in
 * doPostAction.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.BottomPopup;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

public class InfoList implements HttpFetchAction, HttpPostAction {

    /**
     * Address for the mark-all-read post; showActionMenu sends it with request id 31, and the
     * reply comes back through doPostAction.
     */
    private final static String POST_URL         = "fetch/mpost.jsp?idx=31";          //全部标记已读的POST地址

    /**
     * Maps "info" plus row column 3 to a drawable; the adapter builds that key for every row it
     * draws.
     */
    private final static HashMap<String, Integer> Info_Icons = new HashMap<>();

    static{
        Info_Icons.put("info1", R.drawable.info1);
        Info_Icons.put("info2", R.drawable.info2);
        Info_Icons.put("info3", R.drawable.info3);
        Info_Icons.put("info4", R.drawable.info4);
        Info_Icons.put("info5", R.drawable.info5);
    }

    // 获取资源数据的请求路径
    private String                      url                    = "fetch/loaddata.jsp?idx=2";
    /**
     * Shown in the header; the constructor also compares it to pick the detail subtitle and decide
     * on the action button.
     */
    private String                      title                  = "";
    private Activity activity;
    private TopNavigator header;

    private int                         screenWidth            = 0;
    private int                         screenHeight           = 0;
    /**
     * Shared row store: the adapter, the fetch callback, the search listeners, the click handler
     * and the post reply all read or update rows through it.
     */
    private DataSearch dataSearch             = new DataSearch(4, new int[]{0, 1});

    private LinearLayout                main                   = null;

    private ListView listView               = null;
    private ListAdapter adapter                = null;
    private HttpFetch httpFetch                = null;
    private int                         leftMargin             = 0;
    private int                         leftContentMargin      = 0;
    private String                      subTitle               = null;
    private boolean isShowActionButton     = false;
    /**
     * Set when a row is marked read locally; changeStatus reads it to flag the main page as dirty.
     */
    private boolean                     isDataChange           = false;
    private View.OnClickListener actionClickListener    = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showActionMenu();
        }
    };

    private BottomPopup bottomPopup            = null;             //底部的弹出式菜单
    /**
     * Blocks a second mark-all-read post while one is pending; doPostAction clears it for every
     * result.
     */
    private boolean                     isSubmit               = false;
    private WebParameter webParameter            = null;

    /**
     * Only the exact title "通知公告" gets the action button and the "公告详情" subtitle; any other title
     * gets "信息显示".
     */
    public InfoList(String title, String url){
        this.title  = title;
        this.url    = url;
        if (title.equals("通知公告")){
            subTitle = "公告详情";
            isShowActionButton = true;
        }else{
            subTitle = "信息显示";
        }
    }

    /**
     * Builds the view once and caches it, so a later call returns the same view and ignores the
     * new activity. statusBar, divPad, listView and httpFetch are all created here, so the
     * callbacks below rely on this having run.
     */
    public View getView(Activity act){
        if (main!=null) return main;
        activity = act;
        screenWidth  = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before the first getDip2Pix call below, or every dp size truncates to
        // 0; at density 2.0, getDip2Pix(75) gives (int)150.5 = 150.
        scale        = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftContentMargin = getDip2Pix(75);
        // Text width is the screen width less 100dp; a 1080px screen at density 3 gives 1080-300 =
        // 780.
        txtWidth = screenWidth-getDip2Pix(100);
        leftMargin = getDip2Pix(15);
        //整体界面
        main  = new LinearLayout(act);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(lp);

        header = TopNavigator.getTopNavigator(act);
        header.setTitle(title);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // Header height is passed to ViewSizeObserve at the end, together with the list id, to
        // size the list below the header.
        int topHeight  = header.getHeight();

        if (isShowActionButton){
            ImageView imageButton = new ImageView(act);
            imageButton.setImageResource(R.drawable.detail);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            header.addRightButton(imageButton);
            imageButton.setOnClickListener(actionClickListener);
        }

        // 信息列表，也是本页面整体
        listView = new ListView(act);
        // This id is what ViewSizeObserve gets to find the list inside main.
        listView.setId(9001);
        // 搜索框所在的层以及搜索框的实现
        LinearLayout seachLayout = new LinearLayout(act);
        CySearchBar searchBar = new CySearchBar(act, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        seachLayout.addView(searchBar.getHeadView());
        seachLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));

        // The search bar is a list header, so it takes list position 0 and shifts every adapter
        // row by one; this is why the click handler reads the row index from the view tag and not
        // from position.
        listView.addHeaderView(seachLayout);
        listView.setHeaderDividersEnabled(false);
        // An empty drawable as selector stops pressed rows from being highlighted.
        listView.setSelector(new ColorDrawable());
        adapter  = new ListAdapter(act);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp2);

        ColorDrawable divid = new ColorDrawable(Parameter.sepratorColor);
        // Dividers are inset by the content margin so separators start at the text column, past
        // the icon.
        InsetDrawable drawable = new InsetDrawable(divid, leftContentMargin, 0, 0, 0);
        listView.setDivider(drawable);
        listView.setDividerHeight(1);

        FrameLayout statusLayout = new FrameLayout(act);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer is tall enough to clear the bottom navigator plus 70dp of room for the status
        // text.
        flp.height  = getDip2Pix(MainPageActivity.bottomNavigator+70);
        statusBar = new TextView(act);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(flp);

        statusLayout.addView(statusBar);

        // A 1px line at the top of the footer, indented like the row dividers; footer dividers are
        // turned off below, so this line is drawn instead, and showStatusBarTopLine shows it only
        // when rows exist.
        divPad = new View(act);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.width = screenWidth;
        plp.height = 1;
        plp.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(plp);

        statusLayout.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(statusLayout);
        listView.setFooterDividersEnabled(false);

        // 处理鼠标点击每一条数据的显示详细的事件
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            public void onItemClick( AdapterView<?> parent,
                                     View view,
                                     int position,
                                     long id ){
                // The tag is the row's data index as a string, set by the adapter; the search
                // header and status footer carry no tag, so taps on them return here.
                String pos = (String)view.getTag();
                if (pos==null) return;
                int pos2 = Integer.parseInt(pos);
                String[] data = dataSearch.getData().get(pos2);
                // Column 6 "0" means unread: hide the red dot (id 1004) at once, store "1" so
                // recycled views agree, and note the change for changeStatus.
                if ("0".equals(data[6])){
                    isDataChange = true;
                    view.findViewById(1004).setVisibility(View.INVISIBLE);
                    dataSearch.updateData(pos2, 6, "1");
                }
                // Column 4 is the guid passed to the detail page; column 5 "1" asks toWebPage to
                // add the reply button.
                toWebPage(pos2, "fetch/showinfo.jsp?guid="+data[4], data[4], "1".equals(data[5]));
            }
        } );

        // Fetches with this object as callback; in WAIT_AFTER_FETCH mode, paging works by changing
        // the fetch URL and calling doResume, as the scroll and search listeners do.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.setTitle("获取信息发布");
        httpFetch.startTask();

        main.addView(listView);
        ViewSizeObserve.createViewSizeObserve(main, listView.getId(), topHeight);
        return main;
    }

    /**
     * Tells the main page its data is dirty, but only when a row was marked read on this screen
     * and the main page instance exists.
     */
    public void changeStatus(){
        if (isDataChange){
            MainPageActivity mainPage = MainPageActivity.mainPage;
            if (mainPage!=null) mainPage.setDataDirty(true);
        }
    }

    // 点击通知公告旁边的按钮，出现的弹出选项框
    private void showActionMenu(){
        // The popup is built lazily on first use and then reused; it has one item, so the clicked
        // position is ignored.
        if (bottomPopup==null){
            bottomPopup = new BottomPopup(activity, "标记操作");
            bottomPopup.setItemText(new String[]{"全部标记已读"});
            bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    // 现在只有一个全部已读标记，因而pos没用到
                    if (isSubmit) return;
                    HttpDataPost post = new HttpDataPost(POST_URL, InfoList.this, 31);
                    post.startTask();
                    // Set after the post starts; any tap that comes before doPostAction clears it
                    // is dropped by the check above.
                    isSubmit = true;
                }
            });
        }
        bottomPopup.showPopupWindow();
    }

    // 弹出选项框提交后的结果处理
    @Override
    public void doPostAction(int pos, int result, String data) {
        // Result 0 means the request completed; the body then decides the outcome: any text
        // containing "未知" means the server lacks the operation, and anything other than "ok" is an
        // error.
        isSubmit = false;
        if (result == 0) {
            if (data.indexOf("未知") != -1) {
                Toast.makeText(activity.getApplicationContext(), "\n服务器不支持本操作\n", Toast.LENGTH_LONG).show();
            } else if (!"ok".equals(data)) {
                Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
            } else {
                // On "ok" every stored row gets column 6 set to "1", so all red dots hide on the
                // next redraw.
                int size = dataSearch.getData().size();
                for (int i=0; i<size; i++){
                    dataSearch.updateData(i, 6, "1");
                }
                adapter.notifyDataSetChanged();
                // Rebuilds the alert count string with its third field emptied, e.g. "3,5,7,2"
                // becomes "3,5,,2", and hands it to the main page to update its badges.
                String[] count = MainPageActivity.mainPage.getAlertCount().split(",", 4);
                StringBuilder sb = new StringBuilder();
                count[2] = "";
                for(int i=0, len=count.length; i<len; i++){
                    if (count[i]==null) count[i]="";
                    if (i>0) sb.append(",");
                    sb.append(count[i]);
                }

                MainPageV2.getInstance().setDigitAlert(sb.toString());
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
        }
    }

    private View.OnClickListener backClick = new View.OnClickListener(){
        public void onClick(View v){
            // Hides the soft keyboard the search bar may have opened before the activity finishes,
            // so it does not linger over the previous screen.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);  //强制隐藏键盘
            //返回上一级
            activity.finish();
        }
    };

    /**
     * The scroll listener is attached once, after the first reply that leaves the store non-empty,
     * so an empty list never triggers paging.
     */
    private boolean isAddList = false;

    // ****************** 列表的监听处理
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;
        //当滑动状态发生改变时触发这个方法，在这个方法中我们可以对不同滑动状态进行处理
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the store is flagged as ended, scrolling never asks for more pages.
            if (dataSearch.isEnd()) return;
            if (scrollState == SCROLL_STATE_IDLE) {
                // The last position includes the footer, so this holds when the status footer is
                // in view. The next page offset is the current row count, e.g. 16 rows loaded
                // gives url+"&index=16".
                if (listView.getLastVisiblePosition()==listView.getCount()-1){    //已经滑到最底部了，加载下一批数据
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        //当滑动时调用,我们可以在这个方法下判断列表是否滑动到了底部
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //ListView可视的第一个item的索引
            //ListView可见的item个数
            //ListView所有item的个数
            if((firstVisibleItem + visibleItemCount) == totalItemCount && !flag){
                flag = true;
            }else{
                flag = false;
            }
        }
    };

    // 取消按钮处理
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Leaves search mode (doSearch sets method 1) and drops the search parameter, so later
            // page fetches use the plain list URL again.
            dataSearch.setMethod(0);
            try{
                if (adapter!=null) adapter.notifyDataSetChanged();
            }catch(Exception e){}
            httpFetch.removeParams();
            // After the redraw, if every page is already loaded, the footer shows the total row
            // count again.
            if (dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };

    // 文字变化处理
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Filtering runs locally on rows already loaded, with no network request; the footer
            // then shows the count or is blanked, depending on the store's end flag.
            dataSearch.setFilter(text.toString());
            try{
                if (adapter!=null) adapter.notifyDataSetChanged();
            }catch(Exception e){}

            if (dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
                showStatusBarTopLine(dataSearch.getData().size()>0);
            }else{
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };

    // 搜索处理
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String text) {
            // A blank or whitespace-only query does nothing and keeps the current list.
            if (text.trim().equals("")) return;

            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            // Old parameters are cleared and the base URL is set without an index, so a search
            // always starts from the first page with only the title parameter.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("title", text);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private TextView statusBar           = null;
    private View divPad               = null;
    private int                         txtWidth               = 0;
    private float scale;

    @Override
    public void doFetchAction(int method, int result, String data) {
        if (dataSearch.getData().size()>0){
            showStatusBarTopLine(true);
        }
        if (result==0){
            try {
                ArrayList<String[]> list = XmlParser.readXmlData(data);
                ArrayList<String[]> dest = dataSearch.getData();
                for (int i=0; i<list.size(); i++){
                    dest.add(list.get(i));
                }
                if (dest.size()>0 && !isAddList) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }
                if (list.size()<8){
                    if (dest.size()>0){
                        showStatusBarTopLine(true);
                    }
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共"+dest.size()+"条。");
                    dataSearch.setEnd(true);
                }
            } catch (Exception e) {
                // A parse failure still redraws the rows already appended, shows red failure text
                // and returns without setting the end flag.
                Log.e("test1", "" + e.getMessage(), e);
                try{
                    if (adapter!=null) adapter.notifyDataSetChanged();
                }catch(Exception ex){}
                statusBar.setTextColor(Color.RED);
                statusBar.setText("数据加载失败");
                return;
            }
            try{
                if (adapter!=null) adapter.notifyDataSetChanged();
            }catch(Exception e){}

            // More pages are expected, so the loading text is cleared until the next scroll to the
            // bottom.
            if (!dataSearch.isEnd()){
                statusBar.setText("");
            }
        }else{
            // A failed request leaves the rows as they are and only changes the footer text to
            // red.
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        }
    }

    /**
     * Shows or hides the 1px line above the footer text.
     */
    private void showStatusBarTopLine(boolean isShow){
        if (isShow){
            divPad.setVisibility(View.VISIBLE);
        }else{
            divPad.setVisibility(View.GONE);
        }
    }

    //************************* actions and events **************************/

    public void doResume(){
        // Switches fetching to CONTINUE_AFTER_FETCH and resumes it; doPause switches back to
        // waiting. Both do nothing before getView has created httpFetch.
        if (httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
        if (httpFetch!=null) httpFetch.endTask();
    }

    public void doPause(){
        if (httpFetch!=null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * Rounds by adding 0.5 before truncating: 15dp at density 2.75 gives 41.25+0.5 = 41.75, so
     * 41px.
     */
    public int getDip2Pix(double dip){
        return (int)(dip*scale + 0.5);
    }

    // 列表的实现
    class ListAdapter extends BaseAdapter {
        private Context context = null;

        public ListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 每一行的显示的处理
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] row     = getItem(position);
            // Column 3 picks the icon; e.g. "2" looks up "info2".
            Integer resource = Info_Icons.get("info"+row[3]);
            if (convertView == null) {
                FrameLayout linear = new FrameLayout(context);

                LinearLayout content = new LinearLayout(context);
                content.setOrientation(LinearLayout.VERTICAL);
                // The text column starts after the left content margin, leaving room for the icon
                // on the left of the frame.
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(screenWidth-leftContentMargin, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp2.leftMargin = leftContentMargin;
                content.setLayoutParams(lp2);
                linear.addView(content);

                TextView title = new TextView(context);
                title.setId(1000);
                title.setTextColor(Color.parseColor("#151515"));
                title.setLineSpacing(0, 1.2f);

                int topBottomMargin = getDip2Pix(15);
                int upMargin = getDip2Pix(10);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(txtWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = topBottomMargin;
                lp.bottomMargin = topBottomMargin;
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setText(row[1]);
                title.setLayoutParams(lp);

                content.addView(title);

                ImageView imageView = new ImageView(context);
                imageView.setId(1001);
                imageView.setImageResource(resource);
                FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp3.leftMargin = leftMargin;
                lp3.topMargin = (int)(topBottomMargin*1.2);
                lp3.bottomMargin = topBottomMargin;
                imageView.setLayoutParams(lp3);
                linear.addView(imageView);

                LinearLayout linearLayout = new LinearLayout(context);

                LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp2.bottomMargin = upMargin;
                linearLayout.setLayoutParams(llp2);
                content.addView(linearLayout);

                // The place text takes 70% of the text width; the time sits in the space left on
                // the right.
                int unitWidth = (int)(txtWidth*0.7);
                TextView place = new TextView(context);
                place.setId(1002);
                place.setSingleLine(false);
                place.setMaxLines(1);
                place.setTextColor(Color.parseColor("#B6B6B6"));
                place.setLineSpacing(0, 1.2f);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(unitWidth, getDip2Pix(20));
                place.setLayoutParams(lp1);
                place.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                place.setText(row[0]);
                linearLayout.addView(place);

                TextView time = new TextView(context);
                time.setId(1003);
                time.setGravity(Gravity.END);
                time.setTextColor(Color.parseColor("#B6B6B6"));
                LinearLayout.LayoutParams lp1_1 = new LinearLayout.LayoutParams(getDip2Pix(60), getDip2Pix(20));
                // On a 1080px screen at density 3: content margin 225, text width 780, place width
                // 546, so the time margin is 1080-225-546-225 = 84.
                lp1_1.leftMargin = screenWidth-leftContentMargin-unitWidth-getDip2Pix(75);
                time.setLayoutParams(lp1_1);
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                time.setText(row[2]);
                linearLayout.addView(time);

                int dotBase = getDip2Pix(15);
                TextView dot = new TextView(activity);
                dot.setId(1004);
                FrameLayout.LayoutParams lp3_1 = new FrameLayout.LayoutParams(dotBase/2, dotBase/2);
                // The dot is half of 15dp square and sits near the right edge; at density 3, size
                // 22px, left 1080-67 = 1013, top 90.
                lp3_1.leftMargin = screenWidth-dotBase*3/2;
                lp3_1.topMargin  = dotBase*2;
                dot.setLayoutParams(lp3_1);
                dot.setBackground(UITools.createShape(dotBase/2,"#FF0000", "#FFFFFF", 0));
                if ("1".equals(row[6])){
                    dot.setVisibility(View.INVISIBLE);
                }

                linear.addView(dot);
                // The click handler parses this tag back to the store index.
                linear.setTag(""+position);

                return linear;
            } else {
                FrameLayout fl = (FrameLayout)convertView;
                TextView title = fl.findViewById(1000);
                title.setText(row[1]);
                ImageView img = fl.findViewById(1001);
                img.setImageResource(resource);

                TextView place = fl.findViewById(1002);
                place.setText(row[0]);

                TextView time = fl.findViewById(1003);
                time.setText(row[2]);

                TextView dot = fl.findViewById(1004);
                // Both branches are needed because a recycled view still has the dot state of the
                // row it showed before.
                if ("0".equals(row[6])){
                    dot.setVisibility(View.VISIBLE);
                }else{
                    dot.setVisibility(View.INVISIBLE);
                }

                fl.setTag(""+position);

                return fl;
            }
        }
    }

    // 切换网页的处理
    private void toWebPage(int position, String url, String guid, boolean isMark) {
        if(webParameter==null) webParameter = new WebParameter();
        webParameter.setTitle(subTitle);
        webParameter.setRemainWebHead(false);
        webParameter.setUrl(url);
        // Without the flag, tag data and the button class are cleared so the reused parameter does
        // not carry the previous row's reply button.
        if (isMark){
            webParameter.setTagData(guid);
            webParameter.setRightViewClass("net.peltevel.button.ReplyButton");
        }else{
            webParameter.setTagData(null);
            webParameter.setRightViewClass(null);
        }

        Intent open = new Intent();
        open.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(open, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
