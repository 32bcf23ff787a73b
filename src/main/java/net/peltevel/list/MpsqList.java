/*
 * Builds a searchable list screen of application records inside a host Activity and loads its rows
 * page by page over HTTP. getView builds the layout once and starts the first fetch. doFetchAction
 * parses each XML reply into String[] rows and appends them to the list held by dataSearch; the
 * inner adapter draws those rows as cards. The scroll listener, the search-bar callbacks and
 * refresh all reuse the one HttpFetch: they change its URL or parameters and resume it, so getView
 * must run before any of them. Tapping a row or the add button opens MainWebActivity with a
 * WebParameter passed through TempSaveObject.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class MpsqList implements HttpFetchAction {
    private Activity activity = null;
    private String title = ""; //标题
    /**
     * Base URL for the first page and for searches. Later pages append "&index=<rows loaded>" to
     * it, so it must already contain a query string.
     */
    private String url = "1.xml?idx=2"; //加载数据的url
    private int w = 0;
    private int h = 0;
    /**
     * Holds every loaded row plus the filter, search-method, clear-mark and end-of-data flags that
     * the fetch, scroll and search code read and set.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1, 7});
    private LinearLayout main = null;
    private ListView listView = null;
    private TextView statusBar;
    private TopNavigator header;
    private HttpFetch httpFetch = null;
    private ListAdapter adapter = null;
    private int leftMargin = 0;
    private String subTitle = "名片申请";
    private WebParameter webParameter = null;

    /**
     * Opens the blank template with no tag data, so toWebPage takes its new-form branch with the
     * send button.
     */
    private final OnClickListener showAdd = new OnClickListener() {
        @Override
        public void onClick(View view) {
            toWebPage("gettemplate.jsp?temp_Id=2107", null);
        }
    };

    /**
     * Hides the soft keyboard before finishing, so it does not stay open over the previous screen.
     */
    private final OnClickListener backClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // 关闭键盘
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    public MpsqList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Builds the view tree only on the first call; later calls return the cached root and ignore
     * the activity argument. The display density must be stored in scale before the first
     * getDip2Pix call, because with scale at 0 every conversion yields 0. The adapter is created
     * after that, since its field initializers also convert dips.
     */
    public View getView(Activity activity) {
        if (main != null) {
            return (main);
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Width left for the description text inside a card: screen width minus 85dp of margins.
        txtWidth = w - getDip2Pix(85);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w, -1);
        main.setLayoutParams(mainParams);

        // 标题
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);

        TextView btnAdd = new TextView(activity);
        btnAdd.setTextColor(Color.parseColor("#FFFFFF"));
        btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnAdd.setText("新增");
        btnAdd.setGravity(Gravity.CENTER);
        header.setRightView(btnAdd);
        btnAdd.setOnClickListener(showAdd);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int headerHeight = header.getHeight();

        // 初始化listView
        listView = new ListView(activity);
        // A fixed id, so ViewSizeObserve can find the list inside main.
        listView.setId(9001);
        LinearLayout searchLayout = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);


        searchLayout.addView(searchBar.getHeadView());
        searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar is added as a list header, so it scrolls with the rows and takes position
        // 0 in the ListView.
        listView.addHeaderView(searchLayout);
        listView.setHeaderDividersEnabled(false);
        // A ColorDrawable with no color set draws nothing, which removes the pressed highlight
        // from rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(w, -1);
        listView.setLayoutParams(listViewParams);
        listView.setDivider(null);

        // 创建底栏，默认加载数据中
        FrameLayout bottomBar = new FrameLayout(activity);
        FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer is made taller than its text by the bottom navigator height plus 70dp, so the
        // last card can scroll clear of that bar.
        statusBarParams.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusBarParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        bottomBar.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(bottomBar);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only adapter rows carry a tag, and it is the data index. The header and footer
                // have no tag and are ignored here, so the ListView position i, which counts the
                // header, is not used.
                Integer pos = (Integer) view.getTag();
                if (pos == null) return;
                ArrayList<String[]> data = dataSearch.getData();
                String[] value = (String[]) data.get(pos);

                // Column 0 is sent as the guid. Column 9 goes to toWebPage as tag data, and
                // whether it is empty decides which page set-up is used.
                String url1 = "gettemplate.jsp?temp_Id=2057&guid=" + value[0];
                toWebPage(url1, value[9]);
            }
        });
        // 加载第一页数据
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, listView.getId(), headerHeight);

        return (main);
    }

    /**
     * Makes sure listScroll is attached only once, and only after the first reply that leaves at
     * least one row.
     */
    private boolean isAddList = false; //用以判断是否已经添加了滚动条监听事件

    private UserIconManage uim = new UserIconManage();
    /**
     * Redraws the list when an icon download finishes, so cards built before their icon arrived
     * pick it up on the next bind.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        public void finishDownload(int type, String[] strings) {
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    // 滚动条监听
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        // Paging starts only when scrolling stops with the footer as the last visible item.
        // getCount includes the header and footer, so with 16 rows the count is 18 and the footer
        // sits at position 17. The next URL then ends with "&index=16", the number of rows already
        // loaded. Once dataSearch reports the end, nothing more is fetched.
        public void onScrollStateChanged(AbsListView arg0, int scrollState) {
            if (dataSearch.isEnd()) return;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !flag) flag = true;
            else flag = false;
        }

    };

    /**
     * Renders each row of dataSearch as a white rounded card on a grey strip. Child views are
     * created once per recycled view and found again by the fixed ids 1001 to 1007.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        /**
         * These initializers call getDip2Pix, so the adapter must be built after getView has set
         * scale.
         */
        private int mh = getDip2Pix(81);
        private int cLeftMargin = getDip2Pix(70);

        /**
         * Registers the shared download listener on uim, so finished icon downloads refresh this
         * adapter.
         */
        public ListAdapter(Context context) {
            this.context = context;
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12f);
            uim.setOnDownloadListener(onDownloadListener);
        }

        public int getCount() {
            return (dataSearch.getData().size());
        }

        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        public long getItemId(int position) {
            return (position);
        }

        /**
         * Columns used: 1 title, 6 subtitle, 4 time, 5 status, 7 count, 8 description, and 3 and 2
         * for the icon. Every field is re-bound after the if/else, so a recycled view never keeps
         * another row's text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] value = getItem(position);
            // This changes the stored row array itself, not a copy, so the replaced text stays in
            // dataSearch after this call.
            value[8] = value[8].replaceFirst("至", " — ");
            LinearLayout subBox = null;
            FrameLayout box = null;
            if (convertView == null) {
                subBox = new LinearLayout(context);
                subBox.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // Inner card width: screen width minus left and right padding. Right-aligned
                // children are placed from this width using left margins.
                int iw = w - (cellPadding * 2);
                GradientDrawable gradientDrawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                box = new FrameLayout(context);
                box.setBackground(gradientDrawable);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
                params.topMargin = cellPadding;
                params.rightMargin = cellPadding;
                params.leftMargin = cellPadding;
                box.setLayoutParams(params);

                subBox.addView(box);

                FrameLayout iconFrameLayout = uim.getIconViewById(iContext, null, value[3], value[2]);
                iconFrameLayout.setId(1001);
                FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(-2, -2);
                fParams.topMargin = getDip2Pix(17f);
                fParams.leftMargin = leftMargin;
                iconFrameLayout.setLayoutParams(fParams);
                box.addView(iconFrameLayout);

                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setId(1002);
                tv.setSingleLine();
                tv.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                tvParams.topMargin = leftMargin;
                tvParams.leftMargin = cLeftMargin;
                tv.setLayoutParams(tvParams);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                box.addView(tv);

                TextView subTv = new TextView(context);
                subTv.setGravity(Gravity.CENTER_VERTICAL);
                subTv.setId(1003);
                subTv.setSingleLine();
                subTv.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                subParams.topMargin = leftMargin + getDip2Pix(23);
                subParams.leftMargin = cLeftMargin;
                subTv.setLayoutParams(subParams);
                subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                box.addView(subTv);

                //时间
                TextView timeTv = new TextView(context);
                timeTv.setId(1004);
                timeTv.setTextColor(Color.parseColor("#717171"));
                timeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                timeTv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                timeTv.setText(value[4]);
                FrameLayout.LayoutParams timeTvParams = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(24));
                timeTvParams.topMargin = leftMargin;
                // Right-aligns the 80dp time label inside the card. At density 2 on a 1080px-wide
                // screen, iw = 1080 - 48 = 1032 and leftMargin = 30, so the margin is 1032 - 30 -
                // 160 = 842px.
                timeTvParams.leftMargin = iw - leftMargin - getDip2Pix(80);
                timeTv.setLayoutParams(timeTvParams);
                box.addView(timeTv);

                //状态
                TextView checkTextView = new TextView(context);
                checkTextView.setPadding(0, -4, 0, 0);
                checkTextView.setId(1005);
                checkTextView.setTextColor(Color.WHITE);
                checkTextView.setGravity(Gravity.CENTER);
                checkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                FrameLayout.LayoutParams checkTextViewParams = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                checkTextView.setLayoutParams(checkTextViewParams);
                // The 16dp status badge is right-aligned in the same way as the time label, below
                // it at 56dp.
                checkTextViewParams.leftMargin = iw - leftMargin - getDip2Pix(16);
                checkTextViewParams.topMargin = getDip2Pix(56);
                box.addView(checkTextView);

                //num label
                TextView numLabelView = new TextView(context);
                FrameLayout.LayoutParams numLabelViewParams = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                numLabelViewParams.leftMargin = leftMargin;
                numLabelViewParams.topMargin = getDip2Pix(71);
                numLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                numLabelView.setTextColor(Color.parseColor("#909090"));
                numLabelView.setLayoutParams(numLabelViewParams);
                box.addView(numLabelView);
                numLabelView.setText("申请数量：");

                //num
                LetterSpacingTextView numTextView = new LetterSpacingTextView(context);
                numTextView.setLetterSpacing(1.1f);
                numTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                numTextView.setId(1006);
                numTextView.setText(value[7]);
                FrameLayout.LayoutParams numTextViewParams = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                numTextViewParams.leftMargin = getDip2Pix(93);
                numTextViewParams.topMargin = getDip2Pix(71);
                numTextView.setLayoutParams(numTextViewParams);
                numTextView.setTextColor(Color.parseColor("#505050"));
                box.addView(numTextView);

                //desc
                LetterSpacingTextView descTextView = new LetterSpacingTextView(context);
                descTextView.setLetterSpacing(1.5f);
                descTextView.setId(1007);
                descTextView.setMaxLines(3);
                descTextView.setEllipsize(TextUtils.TruncateAt.END);
                descTextView.setTextColor(Color.parseColor("#505050"));
                descTextView.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(txtWidth, -2);
                descParams.leftMargin = leftMargin;
                descParams.topMargin = getDip2Pix(98);
                descParams.bottomMargin = getDip2Pix(12);
                descTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                descTextView.setLayoutParams(descParams);
                box.addView(descTextView);
            } else {
                // Recycled views are always the LinearLayout built above, because the adapter
                // never returns any other type.
                subBox = (LinearLayout) convertView;
            }

            box = (FrameLayout) subBox.getChildAt(0);
            FrameLayout iconFrameLayout = (FrameLayout) box.findViewById(1001);
            // With an existing frame, the icon manager fills that frame instead of building a new
            // one.
            uim.getIconViewById(iContext, iconFrameLayout, value[3], value[2]);
            ((TextView) box.findViewById(1002)).setText(value[1]);
            ((TextView) box.findViewById(1003)).setText(value[6]);
            ((TextView) box.findViewById(1004)).setText(value[4]);

            //状态
            TextView checkTextView = (TextView) box.findViewById(1005);
            UITools.setCheckStatus(checkTextView, value[5]);

            //num
            TextView numTextView = (TextView) box.findViewById(1006);
            numTextView.setText(value[7]);

            //desc
            TextView descTextView = (TextView) box.findViewById(1007);
            descTextView.setText("职务职称 - " + value[8]);

            // The click listener reads this tag back to find the data row.
            subBox.setTag(position);
            return (subBox);
        }

    }

    private int txtWidth = 0;
    private float scale = 0;

    /**
     * Non-empty tagData opens an existing record with a trace button on the right and no send
     * button. Otherwise a new form opens with a "发送" button that runs the page's sendNew() script.
     * The shared WebParameter object is reused between calls, so each branch resets every field
     * the other branch sets.
     */
    private void toWebPage(String url, String tagData) {
        if (webParameter == null) webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);
        if (tagData != null && !"".equals(tagData)) {
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
            webParameter.setWfProcess(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        } else {
            webParameter.setTitle("名片申请");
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
        // The target activity is given its parameters through this static field, not through
        // Intent extras.
        TempSaveObject.webParameter = webParameter;

        activity.startActivityForResult(intent, 1000); //这个地方用startActivity就不能在activity onActivityResult中接收消息。
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH before resuming it. doPause sets it back to
     * WAIT_AFTER_FETCH but does not stop it.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
        if (httpFetch != null) httpFetch.endTask();
    }

    public void doPause() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    @Override
    public void doFetchAction(int requestId, int statusCode, String result) {
        if (statusCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        int size = 0;
        boolean failed = false;
        try {
            ArrayList<String[]> values = XmlParser.readXmlData(result);
            ArrayList<String[]> orignalData = dataSearch.getData();
            // The clear mark is checked before appending and reset only after the append succeeds.
            // If parsing throws, the next reply will clear the list again.
            if (dataSearch.hasClearMark()) {
                orignalData.clear();
            }

            for (int i = 0; i < values.size(); i++) {
                orignalData.add(values.get(i));
            }

            size = orignalData.size();
            if (size > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            if (values.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + size + "条。");
                dataSearch.setEnd(true);
            }

            if (dataSearch.hasClearMark()) dataSearch.setClearMark(false); //关闭clearMark的标识。

        } catch (Exception e) {
            Log.e("test1", "failed to read fetch result", e);
            failed = true;
        }

        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        if (failed) {
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
        } else if (!dataSearch.isEnd())
            statusBar.setText("");
    }

    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        // Filtering is done locally by dataSearch with no new request. The footer shows the row
        // total only once all data has been loaded.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            } else
                statusBar.setText("");
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        public void doSearch(String searchText) {
            // Blank or whitespace-only text is ignored. A search replaces the fetch parameters
            // with the key, uses the base URL without an index, and sets dataSearch to method 1.
            if (searchText.trim().equals("")) return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", searchText);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        // Goes back to method 0 and redraws from the data already held; removeParams drops the
        // search key for later page fetches.
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }

        }
    };

    /**
     * Converts dips to pixels and rounds to the nearest pixel: at scale 2.75, 15dp is 41.25 + 0.5,
     * which truncates to 41.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }
    /**
     * The next reply replaces all rows instead of being appended, and paging is re-enabled. Starts
     * again from the base URL with no index.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
}
