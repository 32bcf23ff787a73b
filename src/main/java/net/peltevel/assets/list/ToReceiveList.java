/*
 * Shows a paged, searchable card list of pending requisition items and opens web pages to view or
 * take one. getView builds the layout once, creates the shared HttpFetch and starts the first
 * load. Each reply reaches doFetchAction, which parses the XML rows into dataSearch's list, which
 * the adapter reads directly. The scroll listener, refresh, doSearch and cancelSearch drive
 * further fetches by changing the URL or parameters and calling doResume. getView must run before
 * any other method, because statusBar, httpFetch, listView and main are only created there and
 * several methods use them without a null check.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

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

/**
 * Serves as both the view provider and the HttpFetch callback: getView passes this to HttpFetch,
 * so replies come back through doFetchAction.
 */
public class ToReceiveList implements HttpFetchAction, I_AssetsDataView {
    private Activity activity;
    private int screenWidth=0;
    private int screenHeight=0;
    /**
     * Holds the one row list shared by the adapter, the scroll listener, toWebpage, toReceive and
     * doFetchAction. Its end flag stops paging, and its clear mark makes the next reply replace
     * the rows instead of appending to them.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{3, 4, 6, 7, 8});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    /**
     * Base query. Paging appends "&index=N", where N is the number of rows already held. refresh
     * and doSearch reset to this base so the next reply starts from the first page.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=a08.1";
    private HttpFetch httpFetch = null;
    private int leftMargin = 0;
    // 用户权限
    private int rightbit = -1;

    /**
     * Told with notifyDataChange(2) after actionAfterDone; it may be null, so callers check it
     * first.
     */
    protected ReceiveReturnMain receiveReturnMain = null;
    // 权限
    private HttpFetch.ResponseHeader permission = null;
    // 是否已经添加list事件
    private boolean isAddList = false;

    /**
     * Shared icon loader; the adapter takes its icon context and download listener from it.
     */
    private UserIconManage iconManage = new UserIconManage();
    /**
     * The index and cols of the finished download are ignored; the whole list is rebound.
     * Exceptions are swallowed because the list may already be gone when a download finishes.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int index, String[] cols) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e1) {
                // 控件销毁
            }
        }
    };

    /**
     * Attached only once the first non-empty reply has arrived (see isAddList), so an empty list
     * never triggers paging.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once a short page has set the end flag, scrolling never requests more.
            if (dataSearch.isEnd()) {
                return;
            }
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 停止滑动状态
                // The count includes the footer, so this holds only when the status footer itself
                // is visible. For example, with 8 rows the count is 9, and the request fires when
                // position 8 is the last one visible.
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // FETCH_URL already carries a query string, so "&" appends. With 16 rows held,
                    // the URL becomes FETCH_URL + "&index=16".
                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    // Wakes the fetch; the next page arrives in doFetchAction, which appends it.
                    httpFetch.doResume();
                    // 加载更多功能的代码
                }
                int p = listView.getFirstVisiblePosition();
            }
        }

        boolean scrolledToEnd = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int lastPos = firstVisibleItem + visibleItemCount;
            if (lastPos == totalItemCount && !scrolledToEnd) {
                scrolledToEnd = true;
            } else {
                scrolledToEnd = false;
            }
        }
    };

    private TextView statusBar;

    private int txtWidth=0;
    private float scale=0;

    /**
     * Returns the cached layout on later calls and ignores the new arguments. A screenHeight of -1
     * means the display height is used.
     */
    @Override
    public View getView(Activity activity, int screenHeight){
        if (main != null) {
            return main;
        }
        this.activity = activity;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = screenHeight == -1 ? activity.getBaseContext().getResources().getDisplayMetrics().heightPixels : screenHeight;
        // scale must be set before any getDip2Pix call, including the adapter's field initialiser
        // run at its construction below.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        txtWidth = screenWidth-getDip2Pix(120);
        leftMargin = getDip2Pix(15);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramMain = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(paramMain);


        listView = new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        // A selector with no colour set keeps rows from showing a press highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams paramList = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(paramList);
        listView.setDivider(null);
        FrameLayout fl = new FrameLayout(activity);
        FrameLayout.LayoutParams paramTxt = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramTxt.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(paramTxt);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        fl.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer adds one to the ListView count without adding a data row. It carries no tag,
        // so the click handler below ignores taps on it.
        listView.addFooterView(fl);
        listView.setFooterDividersEnabled(false);

        // 获取列表单元点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Each bound row carries its data index as its tag (set at the end of the
                // adapter's getView).
                Object obj = view.getTag();
                if (obj == null) return ;
                Integer idx = (Integer)obj;
                toWebpage(idx);
            }
        });

        // Request id 1, with this object as the receiver. The "rightbit" request header is sent
        // only until the first successful reply, where doFetchAction reads the response header and
        // removes the request header.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.addHeader("rightbit", "1");
        permission = httpFetch.addResponseHeader("rightbit");
        // Starts in WAIT_AFTER_FETCH mode. Later pages, searches and refreshes are requested
        // through doResume calls.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        return main;
    }

    /**
     * Reads straight from dataSearch's list, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private int cellPadding = 0;
        private UserIconManage.IconContext iconContext = null;
        /**
         * Computed at construction through getDip2Pix, so it depends on scale having been set
         * before the adapter is created.
         */
        private final int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context){
            this.context = context;
            // One big-icon context per adapter. Registering the listener makes finished icon
            // downloads redraw the list.
            this.iconContext = iconManage.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            this.cellPadding = getDip2Pix(12);
            iconManage.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount(){
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int index){
            return dataSearch.getData().get(index);
        }

        @Override
        public long getItemId(int index){
            return index;
        }

        /**
         * Builds the view tree only when no recycled view is given. Child ids 1001 to 1010 let the
         * bind section below find each field again. Columns used: 1 and 2 for the icon, 3, 4, 5,
         * 6, 7 and 8 for text, 9 for the type icon, 10 for the quantity and 11 for the return
         * date, so each row needs at least 12 entries.
         */
        @Override
        public View getView (int index, View contentView, ViewGroup group)
        {
            LinearLayout layout = null;
            String[] value = getItem(index);

            if (contentView == null)
            {
                layout = new LinearLayout(context);
                layout.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // A local that shadows the outer field: the card's inner width. For example,
                // screenWidth 1080 at density 3 gives 1080 - 2*36 = 1008.
                final int txtWidth = screenWidth-cellPadding*2;
                GradientDrawable d = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                FrameLayout frame = new FrameLayout(context);
                frame.setBackground(d);
                LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                frameParam.topMargin = cellPadding;
                frameParam.rightMargin =cellPadding;
                frameParam.leftMargin = cellPadding;
                frame.setLayoutParams(frameParam);
                layout.addView(frame);

                // With no container passed in, the icon manager builds a new icon view. Its id
                // lets recycled rows find it again.
                FrameLayout fl = iconManage.getIconViewById(iconContext, null, value[1], value[2]);
                fl.setId(1001);
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.topMargin = getDip2Pix(17);
                param.leftMargin = leftMargin;
                fl.setLayoutParams(param);
                frame.addView(fl);

                TextView txt = new TextView(context);
                txt.setGravity(Gravity.CENTER_VERTICAL);
                txt.setId(1002);
                txt.setSingleLine();
                txt.setTextColor(Color.parseColor("#454545"));
                param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                param.topMargin = leftMargin;
                param.leftMargin = cLeftMargin;
                txt.setLayoutParams(param);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txt.setText(value[3]);
                frame.addView(txt);

                txt = new TextView(context);
                txt.setGravity(Gravity.CENTER_VERTICAL);
                txt.setId(1003);
                txt.setSingleLine();
                txt.setTextColor(Color.parseColor("#717171"));
                param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                param.topMargin = leftMargin + getDip2Pix(23);
                param.leftMargin = cLeftMargin;
                txt.setLayoutParams(param);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txt.setText(value[4]);
                frame.addView(txt);

                txt = new TextView(context);
                txt.setId(1004);
                txt.setTextColor(Color.parseColor("#717171"));
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                txt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                param = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                param.topMargin = getDip2Pix(18);
                // Right-aligns the 80 dip box so it ends 15 dip short of the inner width. At
                // density 3 that is 1008 - 45 - 240 = 723 px from the left.
                param.leftMargin = txtWidth-leftMargin-getDip2Pix(80);
                txt.setLayoutParams(param);
                frame.addView(txt);



                //*****************************************************************************************
                //*                                   上下列表分隔行
                //*****************************************************************************************
                View lineView = new View(context);
                // Rounding in getDip2Pix keeps the line visible: at density 1, 0.5 + 0.5 gives 1
                // px; at density 3, 1.5 + 0.5 gives 2 px.
                param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                param.leftMargin = 0;
                param.topMargin = getDip2Pix(65);
                lineView.setLayoutParams(param);
                lineView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                frame.addView(lineView);






                TextView indexTxt = new TextView(context);
                param = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                param.leftMargin = leftMargin;
                param.topMargin = getDip2Pix(76);
                indexTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                indexTxt.setTextColor(Color.parseColor("#909090"));
                indexTxt.setLayoutParams(param);
                frame.addView(indexTxt);
                indexTxt.setText("申请单号：");
                txt = new LetterSpacingTextView(context);
                ((LetterSpacingTextView)txt).setLetterSpacing(1.1F);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txt.setId(1005);
                param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                param.leftMargin = getDip2Pix(93);
                param.topMargin = getDip2Pix(76);
                txt.setLayoutParams(param);
                txt.setTextColor(Color.parseColor("#505050"));
                frame.addView(txt);

                txt = new TextView(context);
                txt.setId(1006);
                txt.setGravity(Gravity.END);
                param = new FrameLayout.LayoutParams(getDip2Pix(125), getDip2Pix(20));
                // A 125 dip box starting 140 dip before the inner width, so it ends 15 dip short
                // of the right edge, like field 1004.
                param.leftMargin = txtWidth-getDip2Pix(140);
                param.topMargin = getDip2Pix(76);
                txt.setLayoutParams(param);
                txt.setTextColor(Color.parseColor("#505050"));
                frame.addView(txt);

                // 资产分类
                indexTxt = new LetterSpacingTextView(context);
                ((LetterSpacingTextView)indexTxt).setText("资产分类：");

                param = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                param.leftMargin = leftMargin;
                // Each info line sits 28 dip below the previous one: 76, then 104 (60+44), 132 and
                // 160.
                param.topMargin = getDip2Pix(60+44);
                indexTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                indexTxt.setTextColor(Color.parseColor("#909090"));
                indexTxt.setLayoutParams(param);
                frame.addView(indexTxt);

                final ImageView iconView = new ImageView(context);
                iconView.setId(1007);
                param = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                param.leftMargin = getDip2Pix(91);
                param.topMargin = getDip2Pix(60+44);
                iconView.setLayoutParams(param);
                frame.addView(iconView);

                txt = new LetterSpacingTextView(context);
                txt.setId(1008);
                ((LetterSpacingTextView)txt).setLetterSpacing(1.1F);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                param.leftMargin = getDip2Pix(114);
                param.topMargin = getDip2Pix(60+44);
                txt.setLayoutParams(param);
                txt.setTextColor(Color.parseColor("#505050"));
                frame.addView(txt);


                // "资产名称"
                indexTxt = new TextView(context);
                param = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                param.leftMargin = leftMargin;
                param.topMargin = getDip2Pix(60+44+28);
                indexTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                indexTxt.setTextColor(Color.parseColor("#909090"));
                indexTxt.setLayoutParams(param);
                frame.addView(indexTxt);
                indexTxt.setText("资产名称：");

                txt = new LetterSpacingTextView(context);
                ((LetterSpacingTextView)txt).setLetterSpacing(1.1F);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txt.setId(1009);
                param = new FrameLayout.LayoutParams(txtWidth-getDip2Pix(128), getDip2Pix(20));
                param.leftMargin = getDip2Pix(91);
                param.topMargin = getDip2Pix(60+44+28);
                txt.setLayoutParams(param);
                txt.setTextColor(Color.parseColor("#505050"));
                frame.addView(txt);



                // 预计归还时间
                indexTxt = new TextView(context);
                param = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                param.leftMargin = leftMargin;
                param.topMargin = getDip2Pix(60+44+28+28);
                indexTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                indexTxt.setTextColor(Color.parseColor("#909090"));
                indexTxt.setLayoutParams(param);
                frame.addView(indexTxt);
                indexTxt.setText("预计归还：");

                txt = new LetterSpacingTextView(context);
                ((LetterSpacingTextView)txt).setLetterSpacing(1.1F);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txt.setId(1010);
                param = new FrameLayout.LayoutParams(txtWidth-getDip2Pix(100), getDip2Pix(20));
                param.leftMargin = getDip2Pix(91);
                param.topMargin = getDip2Pix(60+44+28+28);
                param.bottomMargin = getDip2Pix(12); // 底部填充12
                txt.setLayoutParams(param);
                txt.setTextColor(Color.parseColor("#505050"));
                frame.addView(txt);


                // The button exists only when bit 0x100 of rightbit is set. doFetchAction sets
                // rightbit before adding the first rows, so the value is known when rows are
                // built. The choice is fixed at creation, and recycled rows keep whatever button
                // they were built with.
                if ((rightbit & 0x100) == 0x100){
                    TextView bottomView = new TextView(context);
                    GradientDrawable shape = UITools.createShape(getDip2Pix(5), "#FFFFFF", "#F0F0F0", getDip2Pix(1));
                    bottomView.setBackground(shape);
                    bottomView.setGravity(Gravity.CENTER);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.width = getDip2Pix(50);
                    params.height = getDip2Pix(34);
                    params.leftMargin = txtWidth-getDip2Pix(62);
                    params.topMargin = getDip2Pix(148);
                    bottomView.setLayoutParams(params);
                    bottomView.setText("领 用");
                    bottomView.setTextColor(Color.parseColor("#A00000"));
                    bottomView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    frame.addView(bottomView);

                    bottomView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button's parent is the card frame, and the frame's parent is the
                            // row layout. That layout's tag is reset on every bind, so a recycled
                            // row always resolves to its current data index.
                            View parent = (View) v.getParent();
                            View parent1 = (View) parent.getParent();
                            Integer ptag = (Integer)parent1.getTag();
                            toReceive((int)ptag);
                            return ;
                        }
                    });
                }
            }
            else
            {
                // A recycled row keeps its tree; only the bind section below refreshes its
                // contents.
                layout = (LinearLayout)contentView;
            }

            ViewGroup frame = (ViewGroup)layout.getChildAt(0);
            FrameLayout fl = (FrameLayout) frame.findViewById(1001);
            // Passing the existing container reloads the icon into it rather than building a new
            // view.
            iconManage.getIconViewById(iconContext, fl, value[1], value[2]);





            TextView txt = (TextView) frame.findViewById(1002);
            txt.setText(value[3]);
            txt = (TextView) frame.findViewById(1003);
            txt.setText(value[4]);
            txt = (TextView) frame.findViewById(1004);
            txt.setText(value[5]);
            txt = (TextView) frame.findViewById(1005);
            txt.setText(value[6]);

            String text = "申请数量："+value[10];
            txt = (TextView) frame.findViewById(1006);
            SpannableString ss = new SpannableString(text);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#909090"));
            // Greys only the first four characters (the label before the colon); the colon and the
            // quantity keep the view's #505050 colour.
            ss.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            txt.setText(ss);

            String bigSmall = value[9];
            ImageView iconView = (ImageView) frame.findViewById(1007);
            // Only the string "1" selects the zc drawable; any other value, including null, shows
            // xhp.
            if ("1".equals(bigSmall))
                iconView.setImageResource(R.drawable.zc);
            else
                iconView.setImageResource(R.drawable.xhp);


            txt = (TextView) frame.findViewById(1008);
            txt.setText(value[7]);
            txt = (TextView) frame.findViewById(1009);
            txt.setText(value[8]);

            // 预计归还
            txt = (TextView) frame.findViewById(1010);
            txt.setText(value[11]);

            // Set on every bind so the row click and the button both read the index of the data
            // now shown.
            layout.setTag(index);

            return layout;
        }
    }

    /**
     * Opens the request's detail page with column 0 as the guid and column 8 as tag data. The
     * settings travel through the static TempSaveObject.webParameter rather than the intent, so it
     * is assigned before startActivityForResult. The request code is 5003.
     */
    public void toWebpage(int index){
        String[] values = dataSearch.getData().get(index);
        WebParameter webParameter = new WebParameter();
        webParameter.setTitle("领用申请单");webParameter.setUrl("gettemplate.jsp?temp_Id=2048&guid="+values[0]);
        webParameter.setTagData(values[8]);
        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
        Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 5003);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }





    private void toReceive(int index) {
        ArrayList<String[]> list = dataSearch.getData();
        // Guards against a stale index, for example when a refresh has replaced the list with
        // fewer rows since the row was bound.
        if (list == null || index >= list.size()) {
            return;
        }
        String[] value = list.get(index);
        String bigSmall = value[9]; // 大小类型
        String distype = value[13];
        String id = value[14];
        WebParameter webParameter = new WebParameter();
        webParameter.setTitle("资产领用");
        // Built from columns 13, 9 and 14. With distype "A", bigSmall "1" and id "B", the URL ends
        // "...zt=1&guid=A&zclx=1&zcguid=B".
        webParameter.setUrl("gettemplate.jsp?temp_Id=2128&edittype=1&zt=1&guid="+distype+"&zclx="+bigSmall+"&zcguid="+id);
        webParameter.setTagData(null);
        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        webParameter.setRightButtonName("提交");
        // The right button named "提交" runs pageCall() in the opened page.
        webParameter.setRightButtonJs("pageCall();");
        Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;

        // Request code 1000 distinguishes this page's result from the detail page's 5003.
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }





    /**
     * Switches the fetch mode to CONTINUE_AFTER_FETCH and resumes it. doPause only switches the
     * mode back and does not stop a fetch in progress.
     */
    public void doResume() {
        if (httpFetch != null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    @Override
    public void endTask() {
        if (httpFetch != null){
            httpFetch.endTask();
        }
    }

    public void doPause(){
        if (httpFetch != null){
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * HTTP反馈数据
     * @param result 返回类型：0，成功反馈
     * @param reply 成功时返回的XML数据
     */
    @Override
    public void doFetchAction(int requestId, int result, String reply) {
        if (result != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(0xFFFF0000);
            return;
        }
        // Runs once, on the first successful reply. A missing header gives 0, so no row gets the
        // take button. The request header is then dropped from later fetches.
        if (rightbit == -1) {
            String right = permission.getValue();
            if (right != null) rightbit = Integer.parseInt(right);
            else rightbit = 0;
            httpFetch.removeHeader("rightbit");
        }

        boolean parsed = true;
        try {
            ArrayList<String[]> datas = XmlParser.readXmlData(reply);
            ArrayList<String[]> data = dataSearch.getData();
            // After refresh, the first successful reply replaces the rows. The mark is cleared
            // only after a successful parse, so a failed parse leaves it set for the next reply.
            if (dataSearch.hasClearMark()) {
                data.clear();
            }
            for (int j=0; j<datas.size(); j++) {
                data.add(datas.get(j));
            }
            // Attaches the scroll listener once, and only after the list first holds rows.
            if (data.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            // A reply of 5 rows ends paging and shows the total, for example "共13条" after 8 + 5. A
            // reply of exactly 8 keeps paging on, so the next request may come back empty and only
            // then set the end flag.
            if (datas.size()<8) { // 本次返回不足8条，视为已加载全部数据
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
                dataSearch.setEnd(true);
            }
            if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
        } catch (Exception ex) {
            Log.e("test1", "parse failed", ex);
            parsed = false;
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
        }

        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // 控件销毁
        }
        // Clears the status only when parsing succeeded and more pages remain, so the end message
        // or the failure message stays visible.
        if (parsed && !dataSearch.isEnd()) statusBar.setText("");
    }

    /**
     * Rounds half up. For example, 15 dip at density 2.75 gives 41.25 + 0.5 = 41.75, which
     * truncates to 41 px.
     */
    public int getDip2Pix(double dip){
        return (int)(dip*scale+0.5);
    }


    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        // Filters in memory without a fetch; the status line then shows the end total or nothing.
        dataSearch.setFilter(s.toString());
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // 控件销毁
        }
        if (dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
        else statusBar.setText("");
    }

    @Override
    public void doSearch(String key) {
        // A blank key does nothing. Otherwise the key becomes the only parameter, and the URL is
        // reset to the base without an index, so results start from the first page.
        if (key.trim().equals("")) return ;
        dataSearch.setMethod(1); // 从数据库检索
        statusBar.setText("数据加载中...");
        httpFetch.clearParams();
        httpFetch.addParamAndValue("key", key);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void cancelSearch() {
        // Goes back to in-memory search without fetching again. removeParams drops the key, so the
        // next page request carries no key.
        dataSearch.setMethod(0); // 从内存检索
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // 控件销毁
        }
        httpFetch.removeParams();
        if (dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
    }

    @Override
    public void resetHeight(int height) {
        // Depends on getView having created main and given it layout params.
        this.main.getLayoutParams().height = height;
        this.main.requestLayout();
    }

    protected boolean isDataDirty = false;
    @Override
    public void show(boolean show) {
        if( show) {
            if (isDataDirty) {
                isDataDirty = false;
                refresh();
            }
            this.main.setVisibility(View.VISIBLE);
        } else {
            this.main.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the clear mark and the end flag so that the next reply replaces all rows, and paging
     * can resume after a short page ended it.
     */
    private void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void actionAfterDone() {
        // 完成后，刷新数据
        refresh();
        // Reloads at once, then tells the other view with code 2 that data has changed.
        if (receiveReturnMain != null) receiveReturnMain.notifyDataChange(2);
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public void notifyDataChange() {
        isDataDirty = true;
    }


}
