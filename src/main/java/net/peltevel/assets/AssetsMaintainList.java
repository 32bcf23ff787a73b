/*
 * Shows a paged, searchable list of repair records inside a host activity and fills it from an XML
 * endpoint through HttpFetch. getView builds the screen once: a top navigator, then a ListView
 * with a search bar as header and a status text as footer, and it starts the first fetch. Each
 * response comes back to doFetchAction, is parsed by XmlParser and is appended to the shared
 * DataSearch store. ListAdapter reads that store for its rows, and the scroll listener asks for
 * the next page when the footer comes into view, until a short page marks the data as ended.
 * refresh sets a clear mark so the next response replaces the rows instead of adding to them, and
 * tapping a row opens MainWebActivity with a WebParameter handed over through TempSaveObject.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

public class AssetsMaintainList implements HttpFetchAction,I_AssetsList {
    private Activity activity;
    private TopNavigator header;        //页面顶部的导航栏
    private TextView statusBar;     //页面底部的状态栏
    /**
     * Base request address; the constructor replaces this default, refresh sends it unchanged, and
     * paging adds an index parameter to it.
     */
    private String url="1.xml?idx=2";  //请求Url
    /**
     * Screen width and height in pixels, read in getView; the width sizes the page, the footer and
     * the cell offsets, and the height minus the header gives the list height.
     */
    private int w=0;                //屏幕宽度
    private int h=0;                //屏幕高度
    /**
     * Shared row store read by the adapter, the click handler, the fetch callback and the search
     * listeners; its clear mark, end flag and filter drive refresh, paging and search.
     */
    private DataSearch dataSearch=new DataSearch(0,new int[]{1,2});
    private LinearLayout main=null;
    private ListView listView=null;  //显示数据的ListView
    private ListAdapter adapter=null;  //listView的适配器
    private HttpFetch httpFetch=null;     //Http请求
    /**
     * Set to 15dp in getView before the adapter is built, because the ListAdapter constructor
     * derives lx and wx from it.
     */
    private int leftMargin=0;
    private FrameLayout searchView = null;
    private String guid=null;     //guid属性
    /**
     * Created on the first row tap and reused for later taps; toWebPage resets every field it uses
     * each time.
     */
    private WebParameter webParameter=null;

    /**
     * Back handler for the navigator: it hides the soft keyboard first, so the keyboard does not
     * stay open over the next screen once this activity finishes.
     */
    private View.OnClickListener backClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            activity.finish();
        }
    };

    /**
     * Only stores the request address and guid; no views or requests exist until getView runs.
     */
    public AssetsMaintainList(String url,String guid) {
        super();
        this.url = url;
        this.guid=guid;
    }

    /**
     * Builds the page on the first call and returns the same cached view on later calls, so the
     * activity passed to a later call is ignored. The order matters: scale must be set before any
     * getDip2Pix call, and leftMargin before the adapter is created.
     */
    @Override
    public View getView(Activity activity) {
        if (this.main!=null) {
            return main;
        }
        this.activity = activity;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

        // Every getDip2Pix call depends on this density; while scale is still 0 each conversion
        // gives (int)(0 + 0.5) = 0.
        scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth = w - getDip2Pix(60);

        // With a density of 2 this gives (int)(2 × 15 + 0.5) = 30 pixels.
        leftMargin = getDip2Pix(15);
        main=new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams mainParams=new LinearLayout.LayoutParams(w,ViewGroup.LayoutParams.FILL_PARENT);
        main.setLayoutParams(mainParams);

        header= TopNavigator.getTopNavigator(activity);
        header.setTitle("维修记录");
        main.addView(header.getView());

        header.setBackOnClickListener(backClick);
        // The header height is subtracted from the list height and passed to ViewSizeObserve, so
        // it must be read after the header view is built.
        int headerHeight=header.getHeight();

        listView=new ListView(activity);

        // The id lets ViewSizeObserve find the list inside main.
        listView.setId(ID_LIST_VIEW);

        LinearLayout layout=new LinearLayout(activity);
        // The search bar is given the header and the list and reports text changes and cancel to
        // the two listeners declared at the end of the class.
        CySearchBar searchBar = new CySearchBar(activity,header, listView);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        searchView = (FrameLayout) searchBar.getHeadView();
        layout.addView(searchView);

        layout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // Because the search bar is the list's header, list positions are one ahead of adapter
        // positions; the click handler therefore reads the row index from the cell's tag and not
        // from the position argument.
        listView.addHeaderView(layout);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable is transparent, so a tapped row shows no selection highlight.
        listView.setSelector(new ColorDrawable());

        adapter=new ListAdapter(activity);
        listView.setAdapter(adapter);

        //设置列表高度
        LinearLayout.LayoutParams listParams=new LinearLayout.LayoutParams(w,h-headerHeight);
        listView.setLayoutParams(listParams);

        //隐藏ListView的分隔线
        listView.setDivider(null);

        //页面最底部一条信息站
        FrameLayout footerLayout=new FrameLayout(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer is 70 plus MainPageActivity.bottomNavigator, converted from dp to pixels.
        statusParams.height=getDip2Pix(70+ MainPageActivity.bottomNavigator);

        statusBar=new TextView(activity);
        // This text stays until the first response arrives and doFetchAction replaces it.
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusParams);

        Drawable statusBarBg=UITools.createShape(0,"#FFFFFF","#F0F0F0",getDip2Pix(12));
        statusBar.setBackground(statusBarBg);
        footerLayout.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footerLayout);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only adapter cells carry an Integer tag; the header and footer have none, so
                // tapping them gives null and is ignored.
                Integer idx=(Integer) view.getTag();
                if (idx==null) {
                    return;
                }

                // The tag is the adapter position, which indexes the same list that the adapter
                // reads.
                String[] sArray=dataSearch.getData().get(idx.intValue());

                // The first column of the row is sent as the guid parameter of the template page.
                toWebPage("gettemplate.jsp?temp_Id=2088&guid=" +sArray[0]);
            }
        });

        // Task id 1; every response is delivered to doFetchAction on this object.
        httpFetch=new HttpFetch(url,this,1);
        // The fetch starts in WAIT_AFTER_FETCH mode, the same mode doPause sets; only doResume
        // switches to CONTINUE_AFTER_FETCH.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        ViewSizeObserve.createViewSizeObserve(main,ID_LIST_VIEW, headerHeight);

        return main;
    }

    /**
     * Opens MainWebActivity for the given address. The WebParameter goes through the static
     * TempSaveObject.webParameter rather than intent extras, so it has to be stored before
     * startActivityForResult. Title, head, right button and workflow flag are reset each time, so
     * values from an earlier tap cannot carry over.
     */
    private void toWebPage(String url) {
        if (webParameter ==null) {
            webParameter = new WebParameter();
        }

        webParameter.setTitle("维修申请单");
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName(null);
        webParameter.setRightButtonJs(null);
        webParameter.setWfProcess(false);
        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);

        TempSaveObject.webParameter = webParameter;

        // Request code 1000; onActivityResult below does nothing with the result.
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * The null check covers calls made before getView has created the fetch.
     */
    public void doResume() {
        if (httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    @Override
    public void endTask() {
        if (httpFetch!=null) {
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if (httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Handles one response. A non-zero status leaves the rows untouched and only turns the footer
     * red. Otherwise the parsed rows are appended to the store, after it is emptied first if a
     * refresh set the clear mark. A page of fewer than 8 rows ends paging: with 16 rows already
     * loaded, a page of 3 makes the footer show a total of 19 and sets the end flag.
     */
    @Override
    public void doFetchAction(int taskid, int statusCode, String data) {
        if (statusCode!=0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        ArrayList<String[]> list;
        boolean failed=false;
        try {
            // If parsing throws, the catch below runs before anything is cleared, so the rows
            // already shown stay in place.
            list = XmlParser.readXmlData(data);
            ArrayList<String[]> tmpData=dataSearch.getData();

            if (dataSearch.hasClearMark()) {
                tmpData.clear();
            }

            // Rows are appended in response order, so list positions match the index parameter
            // sent with the next page request.
            for (int i=0;i<list.size();i++) {
                tmpData.add(list.get(i));
            }

            //数据大于0且首次，对ListView进行滚动监听，用于到底置底来加载数据
            if (tmpData.size()>0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList=true;
            }

            //返回不足8条时视为已加载全部数据
            if (list.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + tmpData.size() + "条。");
                dataSearch.setEnd(true);
            }

            // The mark is cleared only after the rows have been replaced, so later pages append
            // again.
            if (dataSearch.hasClearMark()) {  //刷新数据时将数据清除标志关闭
                dataSearch.setClearMark(false);
            }
        } catch (Exception e) {
            Log.e("test1","readXmlData failed",e);
            // The clear mark is dropped on failure as well, so the next response appends to
            // whatever rows remain.
            dataSearch.setClearMark(false);
            failed=true;
        }


        // The adapter is notified after success and after failure alike; any exception from the
        // notification is swallowed.
        try {
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

        // A finished load keeps the total message set above; a load that has not finished blanks
        // the footer, replacing the loading text.
        if (failed) {
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
        } else if (!dataSearch.isEnd()) {
            statusBar.setText("");
        }

    }

    //将规定单位的大小转成系统匹配的像素.
    public int getDip2Pix(double d) {
        return (int) (scale*d+0.5);
    }

    //刷新数据
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);

        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Pages in more rows when scrolling stops with the footer in view. getCount includes the
     * header and the footer, so the last visible position equals getCount() - 1 only when the
     * footer is showing.
     */
    AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener() {
        boolean flag=false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (dataSearch.isEnd()) {  //已经读完就不再继续加载
                return;
            }

            // A scroll state of 0 is AbsListView.SCROLL_STATE_IDLE, so a request is made once per
            // stopped scroll and not on every scroll frame.
            if(scrollState==0){
                //滚动到底部时加载下一页
                if (listView.getLastVisiblePosition()==listView.getCount()-1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    // The index is the number of rows held so far; with 16 rows loaded the request
                    // ends in "&index=16".
                    httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem+visibleItemCount==totalItemCount&&!flag) {
                flag=true;
            } else {

                flag=false;
            }
        }
    };


    /**
     * Adapter over the rows in dataSearch. A new cell is built only when no recycled view is
     * given; both new and recycled cells are then filled by looking up their children by id. Each
     * row array must hold at least 11 entries, because indexes 1 to 10 are read.
     */
    class ListAdapter extends BaseAdapter {
        private Context context=null;
        private UserIconManage.IconContext iContext=null;

        private int cellPadding=0;
        private int lx=0;
        private int wx=0;

        public ListAdapter(Context context) {
            super();
            this.context = context;

            // uim and onDownloadListener are outer fields set when the outer object was created,
            // so they already exist when getView builds this adapter.
            iContext=uim.newIconContext(this.context,scale,UserIconManage.IconContext.ICON_TYPE_SMALL);
            cellPadding=getDip2Pix(12);

            // Value text column: with a density of 2 and a 1080-pixel screen, lx = 30 + 148 = 178
            // and wx = 1080 - 178 - 30 - 24 = 848 pixels.
            lx=leftMargin+getDip2Pix(74);
            wx=w-lx-leftMargin-cellPadding;

            // When an icon finishes downloading the listener redraws the list, so cells pick up
            // the new image.
            uim.setOnDownloadListener(onDownloadListener);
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
            // The position doubles as the id; nothing here gives a stable id per record.
            return position;
        }

        /**
         * Builds or reuses a card and fills it from the row at position. Label texts are set only
         * at build time; the values by index, the icon and the tag are bound on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] iData=getItem(position);

            LinearLayout cellLayout=null;

            if (convertView==null) {
                cellLayout=new LinearLayout(context);
                cellLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));

                Drawable iconBg=UITools.createShape(getDip2Pix(5),"#FFFFFF");
                FrameLayout iconLayout=new FrameLayout(context);
                iconLayout.setBackground(iconBg);

                LinearLayout.LayoutParams longLayoutParams=
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                longLayoutParams.topMargin=cellPadding;
                longLayoutParams.rightMargin=cellPadding;
                longLayoutParams.leftMargin=cellPadding;
                iconLayout.setLayoutParams(longLayoutParams);
                cellLayout.addView(iconLayout);

                int txtY=getDip2Pix(15);

                //添加图片控件
                FrameLayout picBox=uim.getIconViewById(iContext,null,iData[9],iData[10]);
                picBox.setId(ID_ICON);

                FrameLayout.LayoutParams lp=
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = leftMargin;
                lp.topMargin = getDip2Pix(12);
                picBox.setLayoutParams(lp);
                iconLayout.addView(picBox);

                //添加类别控件 iData[1]
                TextView categoryText=new TextView(context);
                categoryText.setId(ID_CATEGORY);
                categoryText.setMaxLines(1);
                categoryText.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams categoryParams=new FrameLayout.LayoutParams(getDip2Pix(200),getDip2Pix(18));
                categoryParams.leftMargin=leftMargin+getDip2Pix(36);
                categoryParams.topMargin=getDip2Pix(7);
                categoryText.setLayoutParams(categoryParams);
                categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                iconLayout.addView(categoryText);

                //添加部门控件 iData[2]
                TextView departmentText=new TextView(context);
                departmentText.setId(ID_DEPARTMENT);
                departmentText.setMaxLines(1);
                departmentText.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams departmentParams=new FrameLayout.LayoutParams(getDip2Pix(120),getDip2Pix(18));
                departmentParams.leftMargin=leftMargin+getDip2Pix(36);
                departmentParams.topMargin=getDip2Pix(27);
                departmentText.setLayoutParams(departmentParams);
                departmentText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                iconLayout.addView(departmentText);

                //添加右侧信息控件 iData[3]
                TextView rText=new TextView(context);
                rText.setId(ID_EXTRA_INFO);
                rText.setGravity(Gravity.RIGHT|Gravity.END);
                rText.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams rParams=new FrameLayout.LayoutParams(getDip2Pix(120),getDip2Pix(20));
                // The right-hand text is 120dp wide starting 145dp before the right margin, so its
                // right edge sits 25dp inside leftMargin from the screen edge.
                rParams.leftMargin=w-leftMargin-getDip2Pix(145);
                rParams.topMargin=txtY;
                rText.setLayoutParams(rParams);
                rText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                iconLayout.addView(rText);

                //添加隔线，用于和背景底色区分
                View line=new View(context);
                FrameLayout.LayoutParams line1 = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, getDip2Pix(0.5));
                line1.leftMargin=0;
                // The separator sits at 15 + 33 = 48dp, under the first text block and above the
                // asset number row at 58dp.
                line1.topMargin=getDip2Pix(33)+txtY;
                line.setLayoutParams(line1);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));
                iconLayout.addView(line);

                //资产编号标签控件
                TextView assetNoTextTxt=new TextView(context);
                assetNoTextTxt.setMaxLines(1);
                assetNoTextTxt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams assetNoTextParamsTxt=
                        new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                assetNoTextParamsTxt.leftMargin=leftMargin;
                assetNoTextParamsTxt.topMargin=getDip2Pix(43)+txtY;
                assetNoTextTxt.setLayoutParams(assetNoTextParamsTxt);
                assetNoTextTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                assetNoTextTxt.setText("资产编号：");
                iconLayout.addView(assetNoTextTxt);

                //资产编号文本
                LetterSpacingTextView assetNoText=new LetterSpacingTextView(context);
                assetNoText.setLetterSpacing(1.5f);
                assetNoText.setId(ID_ASSET_NO);
                assetNoText.setMaxLines(1);
                assetNoText.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams assetNoTextParams=
                        new FrameLayout.LayoutParams(wx,getDip2Pix(20));
                assetNoTextParams.leftMargin=lx;
                assetNoTextParams.topMargin=txtY+getDip2Pix(43);
                assetNoText.setLayoutParams(assetNoTextParams);
                assetNoText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                iconLayout.addView(assetNoText);

                //资产型号标签控件
                TextView modelTextTxt=new TextView(context);
                modelTextTxt.setMaxLines(1);
                modelTextTxt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams modelTextParamsTxt=
                        new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                modelTextParamsTxt.leftMargin=leftMargin;
                modelTextParamsTxt.topMargin=getDip2Pix(85);
                modelTextTxt.setLayoutParams(modelTextParamsTxt);
                modelTextTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                modelTextTxt.setText("资产型号：");
                iconLayout.addView(modelTextTxt);


                //资产型号文本控件
                LetterSpacingTextView modelText=new LetterSpacingTextView(context);
                modelText.setLetterSpacing(1.5f);
                modelText.setId(ID_MODEL);
                modelText.setMaxLines(1);
                modelText.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams modelTextParams=
                        new FrameLayout.LayoutParams(wx,getDip2Pix(20));
                modelTextParams.leftMargin=lx;
                modelTextParams.topMargin=getDip2Pix(85);
                modelText.setLayoutParams(modelTextParams);
                modelText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                iconLayout.addView(modelText);

                //维修开始标签控件
                TextView maintainTextTxt=new TextView(context);
                maintainTextTxt.setMaxLines(1);
                maintainTextTxt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams maintainTextParamsTxt=
                        new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                maintainTextParamsTxt.leftMargin=leftMargin;
                maintainTextParamsTxt.topMargin=getDip2Pix(113);
                maintainTextTxt.setLayoutParams(maintainTextParamsTxt);
                maintainTextTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                maintainTextTxt.setText("开始时间：");
                iconLayout.addView(maintainTextTxt);

                //维修开始
                LetterSpacingTextView maintainText=new LetterSpacingTextView(context);
                maintainText.setLetterSpacing(1.5f);
                maintainText.setId(ID_MAINTAIN);
                maintainText.setMaxLines(1);
                maintainText.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams maintainTextParams=
                        new FrameLayout.LayoutParams(wx,getDip2Pix(20));
                maintainTextParams.leftMargin=lx;
                maintainTextParams.topMargin=getDip2Pix(113);
                maintainText.setLayoutParams(maintainTextParams);
                maintainText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                iconLayout.addView(maintainText);

                //维修结束
                TextView maintainEndTextTxt=new TextView(context);
                maintainEndTextTxt.setMaxLines(1);
                maintainEndTextTxt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams maintainEndTextParamsTxt=
                        new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                maintainEndTextParamsTxt.leftMargin=leftMargin;
                maintainEndTextParamsTxt.topMargin=getDip2Pix(141);
                maintainEndTextTxt.setLayoutParams(maintainEndTextParamsTxt);
                maintainEndTextTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                maintainEndTextTxt.setText("结束时间：");
                iconLayout.addView(maintainEndTextTxt);

                //维修结束控件
                LetterSpacingTextView maintainEndText=new LetterSpacingTextView(context);
                maintainEndText.setLetterSpacing(1.5f);
                maintainEndText.setId(ID_MAINTAIN_END);
                maintainEndText.setMaxLines(1);
                maintainEndText.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams maintainEndTextParams=
                        new FrameLayout.LayoutParams(wx,getDip2Pix(20));
                maintainEndTextParams.leftMargin=lx;
                maintainEndTextParams.topMargin=getDip2Pix(141);
                maintainEndText.setLayoutParams(maintainEndTextParams);
                maintainEndText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                iconLayout.addView(maintainEndText);

                //维修金额标签控件
                TextView costTextTxt=new TextView(context);
                costTextTxt.setMaxLines(1);
                costTextTxt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams costTextParamsTxt=
                        new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                costTextParamsTxt.leftMargin=leftMargin;
                costTextParamsTxt.topMargin=getDip2Pix(169);
                costTextTxt.setLayoutParams(costTextParamsTxt);
                costTextTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                costTextTxt.setText("维修金额：");
                iconLayout.addView(costTextTxt);

                //维修金额控件
                LetterSpacingTextView costText=new LetterSpacingTextView(context);
                costText.setLetterSpacing(1.5f);
                costText.setId(ID_COST);
                costText.setMaxLines(1);
                costText.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams costTextParams=
                        new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                costTextParams.leftMargin=lx;
                costTextParams.topMargin=getDip2Pix(169);
                // The bottom margin on the lowest text leaves 12dp of space below it in the card.
                costTextParams.bottomMargin=getDip2Pix(12);
                costText.setLayoutParams(costTextParams);
                costText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

                iconLayout.addView(costText);
            } else {
                cellLayout =(LinearLayout)convertView;
            }

            // Child 0 is the card in both new and recycled cells, and every lookup below searches
            // only inside it.
            FrameLayout iconLayout=(FrameLayout)cellLayout.getChildAt(0);

            // onItemClick reads this tag, so it has to be renewed on every bind when views are
            // recycled.
            cellLayout.setTag(Integer.valueOf(position));

            //更新图片控件
            FrameLayout picBox=(FrameLayout)iconLayout.findViewById(ID_ICON);
            // Passing the existing view rebinds it to this row's icon instead of creating a new
            // one.
            uim.getIconViewById(iContext,picBox,iData[9],iData[10]);

            //对应控件添加相应的数据
            TextView categoryText=(TextView)iconLayout.findViewById(ID_CATEGORY);
            categoryText.setText(iData[1]);

            TextView departmentText=(TextView)iconLayout.findViewById(ID_DEPARTMENT);
            departmentText.setText(iData[2]);

            TextView extraInfoText=(TextView)iconLayout.findViewById(ID_EXTRA_INFO);
            extraInfoText.setText(iData[3]);

            TextView assetNoText=(TextView)iconLayout.findViewById(ID_ASSET_NO);
            assetNoText.setText(iData[4]);

            TextView modelText=(TextView)iconLayout.findViewById(ID_MODEL);
            modelText.setText(iData[5]);

            TextView maintainText=(TextView)iconLayout.findViewById(ID_MAINTAIN);
            maintainText.setText(iData[6]);

            TextView maintainEndText=(TextView)iconLayout.findViewById(ID_MAINTAIN_END);
            maintainEndText.setText(iData[7]);

            TextView costText=(TextView)iconLayout.findViewById(ID_COST);
            costText.setText(iData[8]);

            return cellLayout;
        }
    }

    @Override
    public boolean doKeyBack() {

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private UserIconManage uim=new UserIconManage();
    /**
     * Any finished download redraws the whole list; exceptions from the redraw are swallowed.
     */
    private UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int id, String[] strings) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Keeps doFetchAction from attaching the scroll listener more than once.
     */
    private boolean isAddList=false;  //是否已经为ListView增加过滚动监听事件

    private int txtWidth=0;
    private float scale=0;

    /**
     * The cell ids only need to be unique within one card because lookups use the card's
     * findViewById; the list id 9001 lies outside their range.
     */
    private static final int ID_LIST_VIEW=9001;
    private static final int ID_ICON=1001;
    private static final int ID_CATEGORY=1002;

    private static final int ID_DEPARTMENT=1003;
    private static final int ID_EXTRA_INFO=1004;
    private static final int ID_ASSET_NO=1005;
    private static final int ID_MODEL=1006;
    private static final int ID_MAINTAIN=1007;
    private static final int ID_MAINTAIN_END=1008;
    private static final int ID_COST=1009;

    /**
     * Applies the typed text as the store's filter and redraws. The footer shows the total from
     * getData() once all pages are loaded, and is blank otherwise.
     */
    private CySearchBar.OnTextchangeListener textchangeListener=new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String ss=s.toString();
            dataSearch.setFilter(ss);

            try {
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

            }

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            } else {
                statusBar.setText("");
            }
        }
    };

    /**
     * On cancel the search method is set to 0, the list is redrawn and the fetch parameters are
     * removed; the footer is updated only when all data is already loaded.
     */
    private CySearchBar.OnCancelListener cancelListener=new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

            }

            // httpFetch is used without a null check, so this relies on getView having created the
            // fetch before the search bar could be cancelled.
            httpFetch.removeParams();

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

}
