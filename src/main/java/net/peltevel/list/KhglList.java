/*
 * Shows a scrollable, paged list of records fetched over HTTP, with a search bar, a type filter
 * popup and a button that opens a web page to add a record. getView builds the whole screen once
 * and starts an HttpFetch. Each response arrives in doFetchAction, which appends the parsed rows
 * to the shared DataSearch list that the inner adapter reads. Scrolling to the bottom, picking a
 * filter, searching and refresh all reuse that one HttpFetch: they change its parameters or URL
 * and call doResume. Row taps and the add button hand a WebParameter to MainWebActivity through a
 * static field.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

public class KhglList implements HttpFetchAction{


    private TopNavigator header;
    private TextView statusBar;
    /**
     * Base request URL; the constructor replaces this default, and paging appends an "&index="
     * offset to it.
     */
    private String url = "fetch/loaddata.jsp?idx=40.1";
    private String title = "";
    /**
     * Screen width and height in pixels, read in getView; most layout sizes are derived from w.
     */
    private int w=0,h=0;
    /**
     * Holds every loaded row as a String[] and is shared by the adapter, the fetch callback and
     * the search listeners.
     */
    private DataSearch dataSearch = new DataSearch(0,new int[]{1,2});
    private LinearLayout main = null;
    private ListView listView = null;
    /**
     * One-pixel line at the top of the footer, shown only once some data exists (see
     * showStatusBarTopLine).
     */
    private View divPad;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private int leftMargin=0;
    private int leftContentMargin=0;
    /**
     * Title passed to the web page opened from a row tap.
     */
    private String subTitle="客户信息";
    /**
     * Head view of the search bar; the filter icon and the filter label are added into it.
     */
    private FrameLayout searchView=null;
    private Activity activity;

    public View getView(Activity act){
        // The view tree is built only once; later calls return the cached root, so the fetch task
        // is not started twice.
        if (main!=null) return main;

        this.activity = act;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h =  activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call, including those in the ListAdapter field
        // initialisers, which is why the adapter is created further down.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftContentMargin = getDip2Pix(15);
        // Text area width is the screen width less 15dp on each side; with w=1080 and density 3
        // this is 1080-90=990.
        txtWidth = w - getDip2Pix(15) * 2;
        leftMargin = getDip2Pix(15);
        // 总体容器
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w, -1);
        main.setLayoutParams(mainParams);

        // 导航栏
        header =TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        TextView addButton = new TextView(activity);
        addButton.setTextColor(Color.parseColor("#FFFFFF"));
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addButton.setText("新增");
        addButton.setGravity(Gravity.CENTER);
        header.setRightView(addButton);
        addButton.setOnClickListener(showAdd);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int headHeight = header.getHeight();

        listView = new ListView(activity);
        // The fixed id lets ViewSizeObserve find the list inside main.
        int listId = 9001;
        listView.setId(listId);

        LinearLayout searchBar = new LinearLayout(activity);
        // 搜索栏
        CySearchBar cySearchBar = new CySearchBar(activity, header,listView);
        cySearchBar.setOnSearchListener(searchListener);
        cySearchBar.setOnTextchangeListener(textchangeListener);
        cySearchBar.setOnCancelListener(cancelListener);
        searchView = (FrameLayout) cySearchBar.getHeadView();
        searchBar.addView(searchView);
        searchBar.setBackgroundColor(Color.parseColor("#E7E7E7"));

        // 综合过滤图标
        ImageView filterIcon = new ImageView(activity);
        filterIcon.setImageResource(R.drawable.nofilter);
        // Id 4999 lets itemClickAction find this icon again through main.findViewById to swap its
        // image.
        filterIcon.setId(4999);
        int filterMargin = (int)(w*0.03);
        FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(getDip2Pix(50),getDip2Pix(44));
        filterParams.gravity = Gravity.CENTER_VERTICAL;
        // Places the icon near the right edge: with w=1080 and density 3, 1080-32-135=913 pixels
        // from the left.
        filterParams.leftMargin= w-filterMargin-getDip2Pix(45);
        filterIcon.setLayoutParams(filterParams);
        // getDip2Pix rounds to the nearest pixel, so 15.5dp at density 3 gives (int)(46.5+0.5)=47.
        int filterPadding = getDip2Pix(15.5);
        int filterPadding2 = getDip2Pix(12.5);
        filterIcon.setPadding(filterPadding,filterPadding2,filterPadding,filterPadding2);
        searchView.addView(filterIcon);
        filterIcon.setOnClickListener(filterClick);
        // The search bar is a list header, so it scrolls with the rows and shifts every adapter
        // position by one.
        listView.addHeaderView(searchBar);

        listView.setHeaderDividersEnabled(false);
        ColorDrawable sage = new ColorDrawable(Color.TRANSPARENT);
        listView.setSelector(sage);
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(w, -1);
        listView.setLayoutParams(listParams);

        ColorDrawable divide = new ColorDrawable(Color.parseColor("#E7E7E7"));
        InsetDrawable inset = new InsetDrawable(divide, 0, 0, 0, 0);
        listView.setDivider(inset);
        // The divider height is given in raw pixels, not dp.
        listView.setDividerHeight(21);

        FrameLayout subFoot = new FrameLayout(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(w, -2);
        // Footer height covers the bottom navigator height plus 70dp, so the status text is not
        // hidden under it.
        statusParams.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
        // 状态栏
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusParams);
        subFoot.addView(statusBar);

        divPad = new View(activity);
        FrameLayout.LayoutParams divParams = new FrameLayout.LayoutParams(w, -2);
        divParams.width = w;
        divParams.height = 1;
        divParams.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(divParams);

        subFoot.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(subFoot);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows made by ListAdapter carry a position tag; the header and footer have
                // none and are ignored here.
                String pos = (String)view.getTag();
                if (pos==null) return ;
                // The tag is the adapter position, which indexes dataSearch's data directly,
                // unlike the ListView position that counts the header.
                int dataIndex = Integer.parseInt(pos);

                String[] arr = dataSearch.getData().get(dataIndex);
                // Column 0 of the row is sent as the guid parameter of the detail page.
                toWebPage("gettemplate.jsp?temp_Id=2065&guid="+arr[0],false);

            }
        });
        httpFetch = new HttpFetch(url,this,1);
        // The first fetch runs in WAIT_AFTER_FETCH mode; doResume and doPause switch modes later.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();
        main.addView(listView);

        // headHeight is read after the header view is added to main.
        ViewSizeObserve.createViewSizeObserve(main,listId,headHeight);

        return  main;
    }

    /**
     * Full-screen overlay that holds the filter menu; it is built on first use and afterwards only
     * hidden or shown again.
     */
    private FrameLayout menuPanel = null;
    private final OnClickListener filterClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenuAction();
        }
    };

    private void closeFilter(){
        // Hides the overlay without removing it, so showMenuAction can show it again without
        // rebuilding it.
        if (menuPanel!=null) menuPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Menu labels; the chosen index becomes selectedIndex and, when greater than 0, the "type"
     * request parameter.
     */
    private final String[] cPhase = new String[]{"全部客户","目标客户","意向客户","成交客户","放弃客户"};
    /**
     * Menu label currently drawn highlighted, so the next pick can set it back to black.
     */
    private TextView filterLabel = null;
    /**
     * 0 means no type filter; the other indexes are sent to the server as is.
     */
    private int selectedIndex = 0;
    private void showMenuAction(){
        // Later opens only make the existing overlay visible; its positions were fixed when it was
        // first built.
        if (menuPanel!=null){
            menuPanel.setVisibility(View.VISIBLE);
            return;
        }

        menuPanel = new FrameLayout(activity);

        FrameLayout.LayoutParams menuPanelParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        menuPanel.setLayoutParams(menuPanelParam);
        menuPanel.setBackgroundColor(Color.parseColor("#000000"));
        Drawable backDrawer = menuPanel.getBackground();
        // Alpha 30 of 255 gives a light translucent shade over the screen.
        backDrawer.setAlpha(30);
        // A tap anywhere on the shade outside the menu items closes the menu.
        menuPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFilter();
            }
        });

        // The menu hangs just below the header and search bar, measured when it is first opened.
        int top = header.getHeight()+searchView.getHeight();
        int indicatorW = getDip2Pix(12);
        int indicatorH = getDip2Pix(6);
        int fMargin = (int)(w*0.03);
        TrigonView indicator = new TrigonView(activity,Color.parseColor("#FFFFFF"));
        indicator.setDirection(TrigonView.DIRECTION_UP);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(indicatorW,indicatorH);
        indicatorParams.topMargin = top;
        // Puts the arrow under the filter icon, 26dp plus 3% of the width in from the right edge.
        indicatorParams.leftMargin = w-fMargin-getDip2Pix(26);
        indicator.setLayoutParams(indicatorParams);
        menuPanel.addView(indicator);

        // Room for five 38dp items plus 20dp of padding: (5*38+20)=210dp.
        int dialogHeight = getDip2Pix(cPhase.length*38+20);

        FrameLayout dialog = new FrameLayout(activity);
        GradientDrawable bg = net.peltevel.common.UITools.createShape(getDip2Pix(5),"#FFFFFF");
        dialog.setBackground(bg);
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(getDip2Pix(145),dialogHeight);
        dialogParams.leftMargin = w-getDip2Pix(155);
        dialogParams.topMargin = top+indicatorH;

        dialog.setLayoutParams(dialogParams);
        int itemPadSpace = getDip2Pix(0.5);
        menuPanel.addView(dialog);

        for (int i=0;i<cPhase.length;i++){
            TextView lab = new TextView(activity);
            // The index is stored as an Integer tag, which itemClickAction reads back with an int
            // cast.
            lab.setTag(i);
            lab.setGravity(Gravity.CENTER_VERTICAL);
            lab.setPadding(getDip2Pix(28),0,0,0);
            lab.setText(cPhase[i]);
            lab.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            lab.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(getDip2Pix(140),getDip2Pix(38));
            // Items are stacked by top margin inside a FrameLayout, 38dp apart after a 10dp top
            // padding.
            lParams.topMargin = getDip2Pix(i*38+10);
            lab.setLayoutParams(lParams);
            dialog.addView(lab);

            lab.setOnClickListener(itemClick);

            // A thin line goes above every item except the first, at that item's own top offset.
            if (i>0){
                View div = new View(activity);
                LinearLayout.LayoutParams divParam = new LinearLayout.LayoutParams(-1,itemPadSpace);
                divParam.topMargin = getDip2Pix(i*38+10);
                div.setLayoutParams(divParam);
                div.setBackgroundColor(Color.parseColor("#EAEAEA"));
                dialog.addView(div);
            }
        }
        // The overlay is added over the activity's whole content, not inside main.
        activity.addContentView(menuPanel,menuPanelParam);
    }

    private final OnClickListener itemClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView lab = (TextView) v;
            itemClickAction(lab);
        }
    };

    private void itemClickAction(TextView lab) {

        // The menu closes even when the same item is picked again and nothing else changes.
        closeFilter();
        int phaseIndex = (int)lab.getTag();
        if (selectedIndex==phaseIndex) return;
        lab.setTextColor(Color.parseColor("#F57C00"));
        if (filterLabel!=null) filterLabel.setTextColor(Color.BLACK);
        filterLabel = lab;
        selectedIndex = phaseIndex;
        // Id 4998 is the filter label; it is created the first time a filter is chosen and reused
        // afterwards.
        TextView label = (TextView) main.findViewById(4998);

        if (label==null) {
            label = new TextView(activity);
            // The label is centred between the filter icon areas: 50dp plus 3% of the width is
            // kept clear on each side.
            int sMargin = getDip2Pix(50)+(int)(w*0.03);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(w-sMargin*2,-2);
            labelParams.leftMargin = sMargin;
            labelParams.height=getDip2Pix(28);
            labelParams.topMargin = (int)(w*0.023);
            label.setLayoutParams(labelParams);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            label.setTextColor(Color.GRAY);
            label.setId(4998);
            label.setBackgroundColor(Color.parseColor("#F5F5F5"));

            searchView.addView(label);
        }
        else
            label.setVisibility(View.VISIBLE);

        ImageView filterIcon = (ImageView) main.findViewById(4999);
        if (filterIcon!=null){
            // Choosing a type shows the filled icon and the label text; choosing index 0 restores
            // the plain icon and hides the label.
            if (selectedIndex>0){
                filterIcon.setImageResource(R.drawable.filter);
                label.setText("类型："+lab.getText());
            }
            else {
                filterIcon.setImageResource(R.drawable.nofilter);
                label.setVisibility(View.GONE);
            }
        }

        dataSearch.setMethod(0);
        // The clear mark makes doFetchAction drop the current rows before adding the new response,
        // and clearing the end flag lets paging run again.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        statusBar.setText("数据加载中...");
        //若存在过滤，则加入过滤
        httpFetch.clearParams();
        if (selectedIndex>0) httpFetch.addParamAndValue("type",selectedIndex+"");

        // The base URL without an index offset asks again for the first page.
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();

    }

    private final OnClickListener showAdd = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toWebPage("gettemplate.jsp?temp_Id=2092",true);
        }

    };
    private WebParameter webParameter=null;
    /**
     * One WebParameter is reused across calls, so every field that differs between add and view
     * mode is set on each call.
     */
    private void toWebPage(String url,boolean isAdd){
        if (webParameter==null) {
            webParameter = new WebParameter();

        }
        webParameter.setRemainWebHead(false);

        if (isAdd) {
            webParameter.setRightButtonName("保存");
            webParameter.setNativeAlert(true);
            webParameter.setRightButtonJs("pageCall()");
            webParameter.setTitle("新增客户");

        }
        else {
            webParameter.setRightButtonName(null);
            webParameter.setNativeAlert(false);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
        }

        webParameter.setUrl(url);

        Intent intent=new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The settings reach MainWebActivity through this static field, not through the Intent.
        TempSaveObject.webParameter = webParameter;
        // Request code 1000 is what the activity's result handling will see.
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }



    private final OnClickListener backClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //关闭键盘
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the activity is closed.
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);
            activity.finish();
        }
    };

    public KhglList(String title,String url){
        this.title = title;
        this.url = url;
    }

    public void doResume(){
        if (httpFetch!=null){
            // Switches the shared fetch task to CONTINUE_AFTER_FETCH and resumes it; doPause
            // switches it back to WAIT_AFTER_FETCH.
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask(){
        if (httpFetch!=null){
            httpFetch.endTask();
        }
    }

    public void doPause(){
        if (httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Needs getView to have run first, since httpFetch is used here without a null check.
     */
    public void refresh(){
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        // Parameters set by a filter or search stay in httpFetch, so the reload keeps them while
        // restarting from the first page.
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    private boolean isAddList=false;
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag=false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once a short page has marked the end, scrolling fetches nothing more.
            if (dataSearch.isEnd()) return;
            if (scrollState==SCROLL_STATE_IDLE){
                // 判断滚动到底部
                if(listView.getLastVisiblePosition() == (listView.getCount() - 1)){
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
                    httpFetch.doResume();

                }
                listView.getFirstVisiblePosition();
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    private void showStatusBarTopLine(boolean showLine){
        if (showLine){
            divPad.setVisibility(View.VISIBLE);
        }
        else {
            divPad.setVisibility(View.GONE);
        }
    }

    @Override
    public void doFetchAction(int requestId, int result, String data) {
        // The footer line shows only if rows were already present before this response.
        if (dataSearch.getData().size()>0) showStatusBarTopLine(true);

        // Result 0 is handled as success; any other value only changes the status text.
        if (result==0){
            try {
                ArrayList<String[]> list = XmlParser.readXmlData(data);
                ArrayList<String[]> source = dataSearch.getData();
                //每次刷新的时候，若表示为刷新的话，则移除之前的数据(仅服务器获取有效)
                if (dataSearch.hasClearMark()) {
                    source.clear();
                    dataSearch.setClearMark(false);
                }
                for (int k=0;k<list.size();k++){
                    source.add(list.get(k));
                }
                //监听器只初始化一次
                if (source.size()>0 && !isAddList) {
                    //设置监听器
                    listView.setOnScrollListener(listScroll);
                    isAddList=true;
                }
                // A response with fewer than 8 rows is taken as the last page; the total count is
                // shown and paging stops.
                if (list.size()<8) {
                    if (source.size()>0) showStatusBarTopLine(true);

                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共" +source.size()+"条。");
                    dataSearch.setEnd(true);
                }
            }
            catch(Exception e){
                Log.e("test1","readXmlData failed",e);
                statusBar.setTextColor(Color.RED);
                statusBar.setText("数据加载失败");
                return;
            }
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            }catch (Exception e){}
            // While more pages may come, the status text is cleared once the rows are shown.
            if (!dataSearch.isEnd()) statusBar.setText("");
        }
        else{
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        }
    }

    private int txtWidth = 0;
    private float scale=0;
    /**
     * Converts dp to pixels and rounds to nearest; 15dp at density 2.75 gives (int)(41.25+0.5)=41.
     */
    public int getDip2Pix(double dip){
        return (int) (dip * scale + 0.5);
    }

    /**
     * Turns each loaded row into a card with a status badge, name, remark, user and phone line. It
     * uses columns 1 to 5 of the row array.
     */
    class ListAdapter extends BaseAdapter {
        private Context context=null;
        /**
         * Badge size; this and sPadding are computed when the adapter is built, so scale must
         * already be set.
         */
        private int sRadius = getDip2Pix(35);
        /**
         * Horizontal offset of the text column past the badge.
         */
        private int sPadding = getDip2Pix(53);
        /**
         * Badge backgrounds are made lazily, one per status, and shared by all rows.
         */
        private GradientDrawable bg1=null;
        private GradientDrawable bg2=null;
        private GradientDrawable bg3=null;
        private GradientDrawable bg4=null;


        public ListAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            // getCount and getItem read dataSearch's data on every call, so a row change only
            // shows after notifyDataSetChanged.
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int position) {
            ArrayList<String[]> list = dataSearch.getData();
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void setGradientDrawable(String status,TextView lab){
            // Status strings "2", "3" and "4" choose their own colour and character; any other
            // value, null included, falls to the first style.
            GradientDrawable bg=null;
            if ("2".equals(status)){
                if (bg2==null) bg2 = net.peltevel.common.UITools.createShape(sRadius,"#43ACF4");
                lab.setText("意");
                bg = bg2;
            }
            else if ("3".equals(status)){
                if (bg3==null) bg3 = net.peltevel.common.UITools.createShape(sRadius,"#F29030");
                lab.setText("成");
                bg= bg3;
            }
            else if ("4".equals(status)){
                if (bg4==null) bg4 = net.peltevel.common.UITools.createShape(sRadius,"#EE4656");
                lab.setText("未");
                bg= bg4;
            }
            else {
                if (bg1==null) bg1 = net.peltevel.common.UITools.createShape(sRadius,"#50C5BE");
                lab.setText("目");
                bg= bg1;
            }
            lab.setBackground(bg);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] list = getItem(position);
            FrameLayout container = null;
            // New rows are built with fixed child ids 1001 to 1005; recycled rows are found by
            // those ids and only get new text.
            if(convertView == null){
                container = new FrameLayout(context);
                int topMargin=getDip2Pix(15);
                int leftMargin=getDip2Pix(8);
                TextView icon = new TextView(context);

                TextPaint tp = icon.getPaint();
                tp.setFakeBoldText(true);

                icon.setId(1001);
                icon.setTextColor(Color.WHITE);
                // Column 5 chooses the badge.
                setGradientDrawable(list[5],icon);
                icon.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(sRadius,sRadius);
                iconParams.topMargin=topMargin;
                iconParams.leftMargin=leftContentMargin;
                icon.setLayoutParams(iconParams);
                container.addView(icon);

                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                TextView nameLabel = new TextView(context);
                nameLabel.setEllipsize(TextUtils.TruncateAt.END);

                TextPaint tp2 = nameLabel.getPaint();
                tp2.setFakeBoldText(true);

                nameLabel.setId(1002);
                nameLabel.setSingleLine();
                nameLabel.setTextColor(Color.parseColor("#404040"));
                nameLabel.setLineSpacing(0,1.2f);
                // With w=1080 and density 3, txtWidth-sPadding is 990-159=831 pixels and the left
                // edge is 45+159=204.
                FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(txtWidth-sPadding, getDip2Pix(25));
                nameParams.topMargin=topMargin;
                nameParams.leftMargin=leftContentMargin+sPadding;
                nameParams.bottomMargin=topMargin;
                nameLabel.setLayoutParams(nameParams);
                nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                nameLabel.setText(list[1]);
                container.addView(nameLabel);

                LinearLayout infoPanel = new LinearLayout(context);
                infoPanel.setOrientation(LinearLayout.VERTICAL);
                FrameLayout.LayoutParams infoPanelParams = new FrameLayout.LayoutParams(w-leftContentMargin-sPadding, -2);
                // The info block starts 30dp below the name's top margin, under the name line.
                infoPanelParams.topMargin=getDip2Pix(30)+topMargin;
                infoPanelParams.bottomMargin=topMargin;
                infoPanelParams.leftMargin=leftContentMargin+sPadding;
                infoPanel.setLayoutParams(infoPanelParams);
                container.addView(infoPanel);

                TextView remarkLabel = new TextView(context);
                LinearLayout.LayoutParams remarkParams = new LinearLayout.LayoutParams(txtWidth-sPadding,-2);
                remarkParams.bottomMargin=topMargin-getDip2Pix(1);
                remarkLabel.setLayoutParams(remarkParams);
                remarkLabel.setId(1003);
                remarkLabel.setMaxLines(2);
                remarkLabel.setTextColor(Color.parseColor("#717171"));
                remarkLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                remarkLabel.setText(list[4]);
                infoPanel.addView(remarkLabel);

                LinearLayout userPanel = new LinearLayout(context);
                userPanel.setLayoutParams(new LinearLayout.LayoutParams(w-leftContentMargin-sPadding,-2));
                infoPanel.addView(userPanel);

                ImageView userIcon = new ImageView(context);
                userIcon.setScaleType(ImageView.ScaleType.CENTER);
                userIcon.setLayoutParams(new LinearLayout.LayoutParams(-2,getDip2Pix(20)));
                userIcon.setImageResource(R.drawable.cuser);
                userPanel.addView(userIcon);

                TextView userLabel = new TextView(context);
                userLabel.setId(1004);
                userLabel.setSingleLine(false);
                userLabel.setMaxLines(1);
                userLabel.setTextColor(Color.parseColor("#717171"));
                userLabel.setLineSpacing(0,1.2f);
                LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(txtWidth/3, getDip2Pix(20));
                userParams.leftMargin=leftMargin;
                userLabel.setLayoutParams(userParams);
                userLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                userLabel.setText(list[2]);
                userPanel.addView(userLabel);

                ImageView phoneIcon = new ImageView(context);
                phoneIcon.setImageResource(R.drawable.cphone);
                phoneIcon.setScaleType(ImageView.ScaleType.CENTER);
                phoneIcon.setLayoutParams(new LinearLayout.LayoutParams(-2,getDip2Pix(20)));
                userPanel.addView(phoneIcon);

                phoneIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = 0;
                        // Climbs from the phone icon through the user panel and info panel to the
                        // row container, whose tag holds the position; changing this nesting
                        // breaks the lookup.
                        View father = (View)v.getParent().getParent().getParent();
                        position = Integer.parseInt((String) father.getTag());
                        String[] arr = dataSearch.getData().get(position);
                        // A phone column of "无" is treated as having no number, so nothing is
                        // dialled.
                        if ("无".equals(arr[3])) return;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+arr[3]));
                        activity.startActivity(intent);
                    }
                });

                TextView telLabel = new TextView(context);
                telLabel.setId(1005);
                telLabel.setGravity(Gravity.LEFT);
                telLabel.setTextColor(Color.parseColor("#717171"));
                LinearLayout.LayoutParams telParams = new LinearLayout.LayoutParams(getDip2Pix(150), getDip2Pix(20));
                telParams.leftMargin=leftMargin;
                telLabel.setLayoutParams(telParams);
                telLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                telLabel.setText(list[3]);
                userPanel.addView(telLabel);

                telLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tel = (TextView) v;
                        String num = tel.getText().toString();
                        // Dials the text shown in the label, so it uses the same "无" check as the
                        // phone icon.
                        if ("无".equals(num)) return;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+num));
                        activity.startActivity(intent);
                    }
                });

                // The position tag is set in both branches; the row click and the phone icon read
                // it, and a recycled view would otherwise keep an old position.
                container.setTag(""+position);

            }else{
                container = (FrameLayout) convertView;
                TextView icon = (TextView) container.findViewById(1001);
                setGradientDrawable(list[5],icon);

                TextView nameLabel = (TextView) container.findViewById(1002);
                nameLabel.setText(list[1]);

                TextView remarkLabel = (TextView) container.findViewById(1003);
                remarkLabel.setText(list[4]);

                TextView userLabel = (TextView) container.findViewById(1004);
                userLabel.setText(list[2]);

                TextView telLabel = (TextView) container.findViewById(1005);
                telLabel.setText(list[3]);
                container.setTag(""+position);
            }
            return container;
        }
    }

    private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering runs on the rows already loaded, with no new request.
            dataSearch.setFilter(s.toString());
            try {
                // Exceptions from the refresh are ignored so the status text below is still set.
                if (adapter != null) adapter.notifyDataSetChanged();
            }catch (Exception e){}

            // When all pages are loaded the total count is shown, with the footer line only if
            // rows are present; otherwise the text and line are cleared.
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                showStatusBarTopLine(dataSearch.getData().size() > 0);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };

    private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String key) {
            // Blank or space-only keys do nothing.
            if (key.trim().equals(""))  return;
            //进行刷新
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");

            // Parameters are rebuilt with the key, plus the current type filter when one is
            // chosen, and the base URL asks for the first page.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key",key);
            //若存在过滤，则加入过滤
            if (selectedIndex>0) httpFetch.addParamAndValue("type",""+selectedIndex);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }

    };
    private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Sets dataSearch back to method 0 and redraws the rows without a new request.
            dataSearch.setMethod(0);
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            }catch (Exception e){}

            // Uses removeParams, not clearParams, when clearing the search.
            httpFetch.removeParams();
            if (dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };

}
