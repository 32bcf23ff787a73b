/*
 * Shows a paged, searchable list of HR records as cards, loaded over HTTP as XML, and opens a web
 * page to view a record or add a new one. getView builds the header, the search bar, the list and
 * a status footer once, then starts an HttpFetch whose replies come back to doFetchAction, which
 * appends parsed rows to the shared DataSearch cache and updates the footer text. Scrolling to the
 * footer, searching and refresh change the fetch URL or parameters and call doResume to load
 * again. Taps on a row and on the add button go through toWebPage, which hands a WebParameter to
 * MainWebActivity. getView must run first, because the listeners and refresh use httpFetch and
 * statusBar, which it creates.
 */
package net.peltevel.list.hr;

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

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * Implements HttpFetchAction so that every fetch result arrives in doFetchAction. getView, refresh
 * and endTask come from I_HRListStyle.
 */
public class HRListStyle1 implements HttpFetchAction, I_HRListStyle {
    private Activity activity = null;
    /**
     * The constructor replaces this with hrDefinition.getDataUrl(). It is the base URL: paging
     * appends "&index=" to it, while search and refresh use it unchanged.
     */
    private String url = "1.xml?idx=2";
    private int w = 0;
    private int h = 0;
    /**
     * Row cache shared by the adapter, the click handler and the fetch callback. Each row is a
     * String[] read as 0 guid, 1 name, 2 and 3 icon keys, 4 time, 5 check status, 6 duty, 7 tag
     * data, and the optional 8 to 10 card values.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1, 8});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private TopNavigator header = null;
    private HttpFetch httpFetch = null;

    /**
     * Inner left padding of 15dp for card content. It is also reused as the top margin of the name
     * and time lines.
     */
    private int leftMargin = 0;
    private TextView statusBar;

    private HRDefinition hrDefinition = null;
    public HRListStyle1 (HRDefinition hrDefinition) {
        this.hrDefinition = hrDefinition;
        this.url = hrDefinition.getDataUrl();
    }

    @Override
    public View getView(Activity activity) {
        // Returns the view already built, so a second call neither rebuilds the layout nor starts
        // a second fetch.
        if(main != null) return main;

        this.activity = activity;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

        // scale must be set before any getDip2Pix call. For example, with a density of 2.0,
        // getDip2Pix(85) is 170, so txtWidth is w - 170, the width of the wrapped third value
        // line.
        scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth = w-getDip2Pix(85);

        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        main.setLayoutParams(params);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(this.hrDefinition.getTitle());

        // Header button that opens the add page. When the definition has an empty add template id
        // it is made INVISIBLE, which still keeps its space in the header.
        textView = new TextView(activity);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setText("新增");
        textView.setGravity(Gravity.CENTER);
        header.setRightView(textView);

        textView.setOnClickListener(showAdd);

        if("".equals(this.hrDefinition.getAddTempId()))
            textView.setVisibility(View.INVISIBLE);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // The header height is subtracted from the screen height for the list and is also passed
        // to ViewSizeObserve.
        int topHeight = header.getHeight();

        listView = new ListView(activity);
        // The fixed id 9001 is what ViewSizeObserve is given to find the list inside main.
        listView.setId(9001);

        LinearLayout headSearch = new LinearLayout(activity);
        // The search bar's head view is added as a list header, so it scrolls with the rows, and
        // list positions are shifted by one.
        _CySearchBar = new CySearchBar(activity, header, listView);

        _CySearchBar.setOnSearchListener(searchListener);
        _CySearchBar.setOnTextchangeListener(textchangeListener);
        _CySearchBar.setOnCancelListener(cancelListener);

        headSearch.addView(_CySearchBar.getHeadView());

        headSearch.setBackgroundColor(Color.parseColor("#E7E7E7"));
        listView.addHeaderView(headSearch);
        listView.setHeaderDividersEnabled(false);

        // An empty ColorDrawable as selector removes the pressed highlight on rows.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        params = new LinearLayout.LayoutParams(w, h-topHeight);
        listView.setLayoutParams(params);

        listView.setDivider(null);

        // The footer holds statusBar, the single place where loading, end-of-data and error
        // messages are shown.
        FrameLayout footer = new FrameLayout(activity);
        FrameLayout.LayoutParams FParams=new FrameLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
        FParams.height = getDip2Pix(70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(FParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        footer.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footer);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only adapter rows carry an Integer tag, so taps on the search header or the
                // footer find null and are ignored. The tag is the row's index in the cache, which
                // avoids having to correct position for the header.
                Integer o = (Integer)view.getTag();
                if(o == null) return;
                String[] data = dataSearch.getData().get(o.intValue());
                String viewTempId = hrDefinition.getViewTempId();
                String guid = data[0];

                String url = "gettemplate.jsp?temp_Id="+viewTempId+"&guid="+guid;
                // Passing data[7] as tag data selects the view mode of toWebPage. If that field is
                // empty, the add mode is chosen instead.
                toWebPage(url, data[7]);
            }
        });

        // Callbacks go to this object with flag 1. The fetch method is WAIT_AFTER_FETCH here and
        // in doPause, and CONTINUE_AFTER_FETCH in doResume. Later loads are triggered by
        // changeFetchUrl or parameter changes followed by doResume.
        httpFetch = new HttpFetch(url, this, 1);

        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, topHeight);

        return main;
    }

    /**
     * Reused across navigations. Each branch therefore sets the title, right button, right-view
     * class, tag data and workflow flag, so values from the previous page are overwritten.
     */
    private WebParameter webParameter = null;
    private void toWebPage(String url, String tagData) {
        if(webParameter == null) webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);

        // Non-empty tag data means an existing record is viewed with the process-trace button.
        // Otherwise the add form is opened with a send button that runs sendNew() in the page.
        if(tagData != null && ! "".equals(tagData)) {
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(hrDefinition.getViewTitle());
            webParameter.setWfProcess(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        } else {
            webParameter.setTitle(hrDefinition.getAddTitle());
            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setRightViewClass(null);
            webParameter.setTagData(null);

            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");

            webParameter.setWfProcess(true);
        }

        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The parameters reach MainWebActivity through the static TempSaveObject field, not
        // through the Intent, so this must be assigned before the activity starts.
        TempSaveObject.webParameter = webParameter;

        this.activity.startActivityForResult(intent, 1000);
        this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetch to CONTINUE_AFTER_FETCH and resumes it. It does nothing before getView
     * has created httpFetch.
     */
    public void doResume() {
        if(this.httpFetch != null) {
            this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            this.httpFetch.doResume();
        }
    }

    @Override
    public void endTask() {
        if(this.httpFetch != null)
            this.httpFetch.endTask();
    }

    /**
     * Only switches the fetch back to WAIT_AFTER_FETCH. The task itself is not stopped.
     */
    public void doPause() {
        if(this.httpFetch != null)
            this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * A non-zero code only changes the footer to a retry message and leaves the cached rows alone.
     * An empty reply is treated as the server lacking this feature, which disables the add button
     * and the search bar.
     */
    @Override
    public void doFetchAction(int flag, int code, String data) {
        if (code != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        } else {
            if (data != null && ! "".equals(data)) {
                ArrayList dataList = null;
                boolean failed = false;
                try {
                    dataList = XmlParser.readXmlData(data);
                    ArrayList cache_Data = this.dataSearch.getData();

                    // refresh sets the clear mark, so the first reply after it replaces the cache
                    // instead of appending to it.
                    if(this.dataSearch.hasClearMark()) {
                        cache_Data.clear();
                    }

                    for (int i = 0; i < dataList.size(); i++) {
                        cache_Data.add((String[]) dataList.get(i));
                    }

                    // The scroll listener is attached once, after the first non-empty data, so
                    // paging never starts on an empty list.
                    if (cache_Data.size() > 0 && !this.isAddList) {
                        listView.setOnScrollListener(listScroll);
                        isAddList = true;
                    }

                    // fewer than a full page means the server has no more rows
                    if (dataList.size() < 8) {
                        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                        // For example, pages of 8, 8 and 5 rows end with a total of 21 in the
                        // message.
                        statusBar.setText("已经加载所有数据，共" + cache_Data.size() + "条。");
                        this.dataSearch.setEnd(true);
                    }

                    // Cleared only after the rows are merged, so later pages append again.
                    if(this.dataSearch.hasClearMark())
                        this.dataSearch.setClearMark(false);
                } catch (Exception e) {
                    failed = true;
                    Log.e("test1", "readXmlData failed", e);
                    statusBar.setTextColor(Color.RED);
                    statusBar.setText("数据加载失败");
                }
                // The list is notified even after a parse failure, so it matches whatever part of
                // the cache was changed.
                try {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }

                // Clears "loading" only while more pages may follow. At the end, the total-count
                // message set above stays visible.
                if (!failed && !this.dataSearch.isEnd()) {
                    statusBar.setText("");
                }
            } else {
                this.textView.setEnabled(false);
                this.textView.setTextColor(Parameter.disableColor);

                statusBar.setTextColor(Color.parseColor("#D00000"));
                statusBar.setText("服务器端不支持当前功能的使用");
                if(_CySearchBar != null) _CySearchBar.setDisable(true);
            }
        }
    }

    private View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String addTempId = hrDefinition.getAddTempId();
            toWebPage("gettemplate.jsp?temp_Id="+addTempId, null);
        }
    };

    /**
     * Converts dp to pixels, rounded to the nearest pixel. With scale 1.5, 12dp gives 18 + 0.5 =
     * 18.5, which truncates to 18. Before getView sets scale, every result is 0.
     */
    public int getDip2Pix(double dip) {
        return (int)(dip*scale+0.5);
    }

    private TextView textView = null;
    private View.OnClickListener backClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the soft keyboard, which the search bar may have opened, before closing the
            // activity.
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            activity.finish();
        }
    };

    /**
     * Builds each card once per recycled view, using fixed child ids 1001 to 1008, and then
     * refills those children by id on every call.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;

        private int cellPadding = 0;
        private int mh = getDip2Pix(81);
        /**
         * Left edge, 70dp, of the text column to the right of the icon.
         */
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context) {
            this.context = context;
            // The adapter is created in getView after scale is set, so these initializers and the
            // pixel sizes are valid. uim is ready already, because it is initialized when the
            // outer object is constructed.
            iContext = uim.newIconContext(context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);

            cellPadding = getDip2Pix(12);

            // Finished icon downloads trigger notifyDataSetChanged, so rows redraw with the new
            // icons.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] data = getItem(position);
            LinearLayout layout;

            if(convertView==null) {
                layout = new LinearLayout(context);
                layout.setBackgroundColor(Color.parseColor("#F0F0F0"));

                // Inner card width, used to right-align the time and status badge. For example, w
                // 1080 at scale 3 gives cellPadding 36, width 1008 and leftMargin 45, so the
                // time's left margin is 1008 - 45 - 240 = 723.
                int width = w - cellPadding*2;
                GradientDrawable gradientDrawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setBackground(gradientDrawable);
                LinearLayout.LayoutParams frameParamsFP = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                frameParamsFP.topMargin = cellPadding;
                frameParamsFP.rightMargin = cellPadding;
                frameParamsFP.leftMargin = cellPadding;
                frameLayout.setLayoutParams(frameParamsFP);
                layout.addView(frameLayout);

                // With null, a new icon frame is created. The bind step below passes this frame
                // back to refill it for the current row.
                FrameLayout imgV = uim.getIconViewById(iContext, null, data[3], data[2]);
                imgV.setId(1001);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = getDip2Pix(16);
                params.leftMargin = leftMargin;
                imgV.setLayoutParams(params);
                frameLayout.addView(imgV);

                TextView name = new TextView(context);
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setId(1002);
                name.setSingleLine();
                name.setTextColor(Color.parseColor("#454545"));
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                params.topMargin = leftMargin;
                params.leftMargin = cLeftMargin;
                name.setLayoutParams(params);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                frameLayout.addView(name);

                TextView dutyView = new TextView(context);
                dutyView.setGravity(Gravity.CENTER_VERTICAL);
                dutyView.setId(1003);
                dutyView.setSingleLine();
                dutyView.setTextColor(Color.parseColor("#717171"));
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                params.topMargin = leftMargin+getDip2Pix(23);
                params.leftMargin = cLeftMargin;
                dutyView.setLayoutParams(params);
                dutyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                frameLayout.addView(dutyView);

                TextView time = new TextView(context);
                time.setId(1004);
                time.setTextColor(Color.parseColor("#717171"));
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                time.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                // The time box is a fixed 80dp wide with END gravity, so times of different
                // lengths line up at the right edge.
                params = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                params.topMargin = leftMargin;
                params.leftMargin = width-leftMargin-getDip2Pix(80);
                time.setLayoutParams(params);
                frameLayout.addView(time);

                TextView showIcon = new TextView(context);
                showIcon.setPadding(0, -4, 0, 0);
                showIcon.setId(1005);
                showIcon.setTextColor(Color.WHITE);
                showIcon.setGravity(Gravity.CENTER);
                showIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                params = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                showIcon.setLayoutParams(params);
                // These params were already set on the view. Changing the same object afterwards
                // still positions the badge.
                params.leftMargin = width-leftMargin-getDip2Pix(16);
                params.topMargin = getDip2Pix(56);
                frameLayout.addView(showIcon);

                TextView label1 = new TextView(context);
                params = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                params.leftMargin = leftMargin;
                params.topMargin = getDip2Pix(71);
                label1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                label1.setTextColor(Color.parseColor("#909090"));
                label1.setLayoutParams(params);
                frameLayout.addView(label1);
                // Label texts come from the definition and are the same for every row, so they are
                // set only when the card is created.
                label1.setText(hrDefinition.getLabelName1());

                LetterSpacingTextView value1 = new LetterSpacingTextView(context);
                value1.setLetterSpacing((float) 1.1);
                value1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                value1.setId(1006);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                params.leftMargin = getDip2Pix(93);
                params.topMargin = getDip2Pix(71);
                value1.setLayoutParams(params);
                value1.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(value1);

                TextView label2 = new TextView(context);
                params = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                params.leftMargin = leftMargin;
                params.topMargin = getDip2Pix(98);
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                label2.setTextColor(Color.parseColor("#909090"));
                label2.setLayoutParams(params);
                frameLayout.addView(label2);
                label2.setText(hrDefinition.getLabelName2());

                LetterSpacingTextView value2 = new LetterSpacingTextView(context);
                value2.setLetterSpacing((float) 1.1);
                value2.setId(1007);
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                params.leftMargin = getDip2Pix(93);
                params.topMargin = getDip2Pix(98);
                value2.setLayoutParams(params);
                value2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                value2.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(value2);

                LetterSpacingTextView value3 = new LetterSpacingTextView(context);
                value3.setLetterSpacing((float) 1.5);
                value3.setId(1008);
                value3.setMaxLines(2);
                value3.setEllipsize(TextUtils.TruncateAt.END);
                value3.setTextColor(Color.parseColor("#505050"));
                value3.setLineSpacing(0, (float)1.2);
                params = new FrameLayout.LayoutParams(
                        txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = leftMargin;
                params.topMargin = getDip2Pix(125);
                params.bottomMargin = getDip2Pix(12);
                value3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                value3.setLayoutParams(params);
                frameLayout.addView(value3);

            } else {
                layout = (LinearLayout) convertView;
            }

            // The card FrameLayout is always the first child of the row layout built above.
            FrameLayout frameLay = (FrameLayout)layout.getChildAt(0);

            FrameLayout imgV = (FrameLayout)frameLay.findViewById(1001);
            uim.getIconViewById(iContext, imgV, data[3], data[2]);

            TextView name = (TextView)frameLay.findViewById(1002);
            name.setText(data[1]);
            TextView dutyView = (TextView) frameLay.findViewById(1003);
            dutyView.setText(data[6]);

            TextView time = (TextView)frameLay.findViewById(1004);
            time.setText(data[4]);
            // setCheckStatus fills the badge view with id 1005 from data[5].
            UITools.setCheckStatus((TextView)frameLay.findViewById(1005), data[5]);

            TextView value1 = (TextView)frameLay.findViewById(1006);
            // Rows may have fewer than 9, 10 or 11 fields. Missing values are set to "", so a
            // recycled card does not show the previous row's text.
            if(data.length>8) {
                value1.setText(data[8]);
            } else value1.setText("");

            TextView value2 = (TextView)frameLay.findViewById(1007);
            if(data.length>9) {
                value2.setText(data[9]);
            } else value2.setText("");

            TextView value3 = (TextView)frameLay.findViewById(1008);
            if(data.length>10) {
                value3.setText(data[10]);
            } else value3.setText("");

            // The cache index stored here is what onItemClick reads back.
            layout.setTag(Integer.valueOf(position));
            return layout;
        }
    }

    /**
     * Declared after the adapter code, but field initializers run when HRListStyle1 is
     * constructed, long before ListAdapter uses it.
     */
    private UserIconManage uim = new UserIconManage();
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int iconId, String[] msgs) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };

    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // No further requests are made once the server has signalled the last page.
            if(dataSearch.isEnd()) return;

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 停止滚动
                // getCount includes the search header and the footer, so the last visible position
                // equals count - 1 only when the footer is on screen.
                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    // The index is the number of rows already cached. For example, after two full
                    // pages the next request adds "&index=16".
                    httpFetch.changeFetchUrl(url
                            + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {// 说明ListView滚动到底部
                if (flag == false) {
                    flag = true;

                } else {
                    flag = false;
                }

            } else {
                flag = false;
            }

        }
    };

    private boolean isAddList = false;
    private int txtWidth = 0;
    private float scale = 0;

    private CySearchBar _CySearchBar = null;

    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence keyWord, int start, int before, int count) {
            // Filtering is local: the filter is passed to DataSearch and the list is redrawn
            // without any request.
            dataSearch.setFilter(keyWord.toString());

            try {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }

            if(dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size()
                        + "条。");
            } else
                statusBar.setText("");
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String keyWord) {
            // Blank keywords are ignored, so the current list and mode stay as they are.
            if(keyWord.trim().equals("")) return;

            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");

            // Old parameters are cleared so that only the new key is sent, and the base URL is
            // used without an index.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", keyWord);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Returns DataSearch to method 0, redraws the list and drops the search parameters, so
            // later page loads use the plain URL again.
            dataSearch.setMethod(0);
            try {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }

            httpFetch.removeParams();

            if(dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size()
                        + "条。");
        }
    };

    /**
     * Restarts loading from the first page. The clear mark makes the next reply replace the cache,
     * and resetting the end flag lets scroll paging run again.
     */
    @Override
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
}
