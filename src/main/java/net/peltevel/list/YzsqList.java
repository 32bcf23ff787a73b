/*
 * Builds a list screen of seal-use applications and keeps it filled from the server. getView
 * creates the view tree only once and starts an HttpFetch whose results return through
 * doFetchAction, which appends parsed rows to the list held by dataSearch. ListAdapter draws from
 * that same list, so any change to it must be followed by notifyDataSetChanged. The search bar's
 * listeners either filter the loaded rows locally, send the typed key to the server, or return to
 * the unfiltered list. Tapping the add button or a row hands a WebParameter to MainWebActivity
 * through TempSaveObject. getView must run before doResume, doPause, refresh or any scroll or
 * search callback, because httpFetch, statusBar and listView are only created there.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * 用章申请列表
 */
public class YzsqList implements HttpFetchAction {

    /**
     * Set in the first getView call and used later to start MainWebActivity and to finish the
     * screen.
     */
    private Activity activity = null;
    private TopNavigator header;
    private String title = "";
    private String url = "1.xml?idx=2";
    /**
     * Screen width in pixels, used as the width of the root, the list and each row card.
     */
    private int w = 0;   //屏幕可用宽度
    private int h = 0;
    /**
     * Holds every loaded row as a String[] and also tracks the filter, the end-of-data flag and
     * the clear mark that doFetchAction reads.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[] {1, 7});

    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private TextView statusBar;   //状态栏
    private HttpFetch httpFetch = null;

    /**
     * 15dp in pixels, set in getView; the adapter reuses it both as a left margin and as a top
     * margin.
     */
    private int leftMargin = 0;

    private String subTitle = "用章申请";

    private WebParameter webParameter = null;

    public YzsqList(String title, String url){
        this.title = title;
        this.url = url;
    }

    //右上角新增按钮，单击处理
    private View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toWebPage("gettemplate.jsp?temp_Id=2106", null);
        }
    };
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The soft keyboard is hidden before finishing, so it does not stay open after the
            // search bar had focus.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * Returns the cached root on later calls, so the Activity passed then is ignored and no second
     * fetch is started.
     */
    public View getView(Activity activity) {
        if (main != null)
            return main;
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call, including the ones in ListAdapter's field
        // initialisers, or every size would come out as 0 (with rounding added).
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density; //当前屏幕的密度 （px密度）
        // Width of the purpose text; 85dp are left free at the row's sides. Example: w=1080 and
        // scale=3 give 1080-255=825 px.
        txtWidth = w-getDip2Pix(85);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mp);

        //导航栏
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        TextView add = new TextView(activity);
        add.setTextColor(Color.parseColor("#FFFFFF"));
        add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        add.setText("新增");
        add.setGravity(Gravity.CENTER);
        header.setRightView(add);
        add.setOnClickListener(showAdd);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int tntHeight = header.getHeight();

        //数据列表
        listView = new ListView(activity);
        // The same id is given to ViewSizeObserve at the end of getView, so the two values must
        // stay equal.
        listView.setId(9001);

        LinearLayout lv = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);
        lv.addView(searchBar.getHeadView());
        lv.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // Because of this header, ListView positions are shifted by one from data indexes; rows
        // therefore store their data index in the tag.
        listView.addHeaderView(lv);
        listView.setHeaderDividersEnabled(false); //头文件设置
        listView.setSelector(new ColorDrawable());//去除默认背景
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp);
        listView.setDivider(null);

        //状态条内容
        FrameLayout footerLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer is made taller by the bottom navigator's height, so its text is not hidden
        // behind that bar.
        params.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(params);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        footerLayout.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footerLayout);
        listView.setFooterDividersEnabled(false);   //尾文件去分割线
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only data rows carry an Integer tag; the header and footer views have none, so
                // taps on them end here.
                Integer index = (Integer)view.getTag();
                if (index==null)
                    return;
                String[] data = dataSearch.getData().get(index);
                // Column 0 goes into the guid parameter and column 9 becomes the taskId, which
                // chooses the view-existing-record branch of toWebPage.
                toWebPage("gettemplate.jsp?temp_Id=2055&guid=" + data[0], data[9]);
            }
        });

        //后台加载数据
        httpFetch = new HttpFetch(url, this, 1);
        // The first fetch is started in wait mode; doResume later switches to continue mode.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, tntHeight);
        return main;
    }

    /**
     * A non-empty taskId opens an existing record with a trace button; null or empty opens a new
     * form with a send button.
     */
    private void toWebPage(String url, String taskId){
        if (webParameter==null)
            webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);
        if (taskId!=null && !"".equals(taskId)){
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
            webParameter.setWfProcess(false);  //流程状态
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(taskId);
        } else {
            webParameter.setTitle("用章申请");
            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setRightViewClass(null);
            webParameter.setTagData(null);
            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
            webParameter.setWfProcess(true);  //流程状态
        }
        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        //通过TempSaveObject传递参数
        TempSaveObject.webParameter = webParameter;
        // Request code 1000 is what the host Activity sees in onActivityResult when the web page
        // returns.
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Does nothing before getView has created httpFetch.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask(){
        if (this.httpFetch!=null)
            this.httpFetch.endTask();
    }

    /**
     * Puts the fetcher back in wait mode, which getView also uses, until the next doResume.
     */
    public void doPause() {
        if (httpFetch != null)
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }


    /**
     * 数据适配器
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        /**
         * Field initialisers run when the adapter is built in getView, after scale has been set
         * there.
         */
        private int mh  = getDip2Pix(81);   //item行高
        private int cLeftMargin = getDip2Pix(70);  //item左外边距

        public ListAdapter(Context context) {
            this.context = context;
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);
            uim.setOnDownloadListener(onDownloadListener);
        }

        /**
         * Counts the rows held by dataSearch, which may be a filtered view while a search term is
         * typed.
         */
        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Column 8 is the purpose text; only its first "至" is replaced with " - ".
            String row[] = getItem(position);
            //替换事件格式
            String purpose = row[8].replaceFirst("至", " - ");
            // Row views are built only when none is recycled; the code after this block fills
            // every field on each call, so a recycled view never shows another row's data.
            if (view == null) {
                LinearLayout convertView = new LinearLayout(context);
                convertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // Width of the row card, the screen width minus the 12dp padding on both sides;
                // the time and status views are placed from its right edge.
                int wh = w - cellPadding * 2;
                GradientDrawable backBg = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout layout = new FrameLayout(context);
                layout.setBackground(backBg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                lp.topMargin = cellPadding;
                lp.rightMargin = cellPadding;
                lp.leftMargin = cellPadding;
                layout.setLayoutParams(lp);
                convertView.addView(layout);

                // Columns 3 and 2 select the avatar; the same call at the end of getView refreshes
                // the icon when the view is reused.
                FrameLayout headIcon = uim.getIconViewById(iContext, null, row[3], row[2]);
                // Ids 1001 to 1007 are local to the card and are how the bind code below finds
                // each child.
                headIcon.setId(1001);
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                fp.topMargin = getDip2Pix(17);
                fp.leftMargin = leftMargin;
                headIcon.setLayoutParams(fp);
                layout.addView(headIcon);

                TextView txt = new TextView(context);
                txt.setGravity(Gravity.CENTER_VERTICAL);
                txt.setId(1002);
                txt.setSingleLine();
                txt.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams fp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20));
                fp1.topMargin = leftMargin;
                fp1.leftMargin = cLeftMargin;
                txt.setLayoutParams(fp1);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                layout.addView(txt);

                TextView txt1 = new TextView(context);
                txt1.setGravity(Gravity.CENTER_VERTICAL);
                txt1.setId(1003);
                txt1.setSingleLine();
                txt1.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams fp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20));
                fp2.topMargin = leftMargin + getDip2Pix(23);
                fp2.leftMargin = cLeftMargin;
                txt1.setLayoutParams(fp2);
                txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                layout.addView(txt1);

                //时间戳
                TextView timeTxt = new TextView(context);
                timeTxt.setId(1004);
                timeTxt.setTextColor(Color.parseColor("#717171"));
                timeTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                timeTxt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                timeTxt.setText(row[4]);
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(24));
                lp1.topMargin = leftMargin;
                // Right-aligns the 80dp time box. Example: w=1080 and scale=3 give wh=1008, so the
                // margin is 1008-45-240=723 px.
                lp1.leftMargin = wh-leftMargin-getDip2Pix(80);
                timeTxt.setLayoutParams(lp1);
                layout.addView(timeTxt);

                //是否审核
                TextView check = new TextView(context);
                check.setPadding(0,-4,0,0); //修改textview当中文字上下居中
                check.setId(1005);
                check.setTextColor(Color.WHITE);
                check.setGravity(Gravity.CENTER);
                check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                FrameLayout.LayoutParams fp3 = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                check.setLayoutParams(fp3);
                // fp3 was already passed to setLayoutParams, and these margin changes reach the
                // view through that same object.
                fp3.leftMargin = wh - leftMargin - getDip2Pix(16);
                fp3.topMargin = getDip2Pix(54+2);
                layout.addView(check);

                //用章类型
                TextView typeStar = new TextView(context);
                // A fixed 75dp label; the type value beside it starts at 93dp.
                FrameLayout.LayoutParams fp4 = new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
                fp4.leftMargin = leftMargin;
                fp4.topMargin = getDip2Pix(22 + 49);
                typeStar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                typeStar.setTextColor(Color.parseColor("#909090"));
                typeStar.setLayoutParams(fp4);
                layout.addView(typeStar);
                typeStar.setText("用章类型：");

                LetterSpacingTextView type = new LetterSpacingTextView(context);
                type.setLetterSpacing(1.1f);
                type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                type.setId(1006);
                FrameLayout.LayoutParams fp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                fp5.leftMargin = getDip2Pix(22 + 71);
                fp5.topMargin = getDip2Pix(22 + 49);
                type.setLayoutParams(fp5);
                type.setTextColor(Color.parseColor("#505050"));
                layout.addView(type);

                //创建用章事由
                LetterSpacingTextView purposeText = new LetterSpacingTextView(context);
                purposeText.setLetterSpacing(1.5f);
                purposeText.setId(1007);
                // Long purposes are cut at three lines with an ellipsis at the end.
                purposeText.setMaxLines(3);
                purposeText.setEllipsize(TextUtils.TruncateAt.END);
                purposeText.setTextColor(Color.parseColor("#505050"));
                purposeText.setLineSpacing(0,1.2f);
                FrameLayout.LayoutParams fp6 = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                fp6.leftMargin = leftMargin;
                fp6.topMargin = getDip2Pix(98);
                fp6.bottomMargin = getDip2Pix(12);
                purposeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                purposeText.setLayoutParams(fp6);
                layout.addView(purposeText);

                view = convertView;
            }
            LinearLayout convertView = (LinearLayout)view;
            FrameLayout mainLayout = (FrameLayout)convertView.getChildAt(0);
            FrameLayout icon = (FrameLayout)mainLayout.findViewById(1001);
            // Passing the existing icon view rebinds it to this row's user instead of creating a
            // new view.
            uim.getIconViewById(iContext, icon, row[3], row[2]);

            TextView txt = (TextView)mainLayout.findViewById(1002);
            txt.setText(row[1]);

            TextView txt1 = (TextView)mainLayout.findViewById(1003);
            txt1.setText(row[6]);

            TextView timeTxt = (TextView)mainLayout.findViewById(1004);
            timeTxt.setText(row[4]);

            TextView check = (TextView)mainLayout.findViewById(1005);
            // Column 5 is given to UITools, which sets the status badge.
            UITools.setCheckStatus(check, row[5]);

            TextView typeTxt = (TextView) mainLayout.findViewById(1006);
            typeTxt.setText(row[7]);

            TextView purposeText = (TextView)mainLayout.findViewById(1007);
            purposeText.setText(purpose);

            // Stores the data index that the item click handler reads back.
            convertView.setTag(Integer.valueOf(position));
            return convertView;
        }
    }

    /**
     * Attached only after the first non-empty load, so scrolling an empty list does not request
     * more pages.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener(){

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the last page has arrived, scrolling stops fetching.
            if (dataSearch.isEnd())
                return;
            // 当不滚动时
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Fires only when scrolling stops with the footer, the last ListView position, in
                // view.
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // Pages by offset: with 16 rows loaded the request becomes url + "&index=16".
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                int top = listView.getFirstVisiblePosition(); //当前Activity界面的第一个可见position
            }
        }

        boolean flag = false;
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    private boolean isAddList = false;
    /**
     * requestId is not read here. A fetchResult other than 0 only changes the status text and
     * leaves the loaded rows untouched.
     */
    @Override
    public void doFetchAction(int requestId, int fetchResult, String dataResult) {
        if (fetchResult != 0){
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        boolean parsed = true;
        try {
            //xml解析
            ArrayList data = XmlParser.readXmlData(dataResult);
            ArrayList resultData = dataSearch.getData();
            // A clear mark set by refresh makes this response replace the old rows rather than
            // append to them.
            if (dataSearch.hasClearMark()){
                resultData.clear();
            }
            for (int i=0; i < data.size(); i++) {
                resultData.add((String[]) data.get(i));
            }
            // isAddList makes sure the scroll listener is attached only once.
            if (resultData.size()>0 && !isAddList){
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // A page with fewer than 8 rows counts as the last one. Example: 16 rows loaded plus 5
            // new ones gives 21 and the message reports 21 rows.
            if (data.size()<8){
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+resultData.size()+"条。");
                dataSearch.setEnd(true);
            }

            //清除标记
            if (dataSearch.hasClearMark()){
                dataSearch.setClearMark(false);
            }
        } catch (Exception e){
            Log.e("test1", "parse failed", e);
            parsed = false;
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
        }
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        // The status text is cleared only while more pages can follow, so the end or error message
        // stays visible.
        if (parsed && !dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    private int txtWidth = 0;
    private float scale = 0;
    /**
     * Converts dp to pixels and rounds to the nearest value. Example: dip 85 at scale 1.5 gives
     * 127.5+0.5, cast to 128.
     */
    public int getDip2Pix(double dip){
        return (int) (dip * scale + 0.5);
    }

    /**
     * 查询输入变化事件
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering is local and applies to rows already loaded; no request is sent while
            // typing.
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}
            if (dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }else{
                statusBar.setText("");
            }
        }
    };

    /**
     * 执行查询事件
     */
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String txt) {
            // Blank or whitespace-only input sends no request.
            if (txt.trim().equals(""))
                return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            // Old parameters are removed first, so only the current key is sent, to the base url
            // without an index.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", txt);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Method 0 returns to the normal list; removing the params keeps the search key off
            // later page requests.
            dataSearch.setMethod(0);
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}
            httpFetch.removeParams();
            if (dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };

    /**
     * Needs getView to have run first, since it uses httpFetch. The base url carries no index
     * parameter, so the first page is requested again.
     */
    public void refresh(){
        // The next response replaces the current rows. The end flag is reset so paging can resume.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Created with the screen object, so it already exists when ListAdapter registers its download
     * listener.
     */
    private UserIconManage uim = new UserIconManage();
    //用户头像下载成功
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try {
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e){};
        };
    };
}
