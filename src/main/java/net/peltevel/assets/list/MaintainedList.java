/*
 * Shows a paged, searchable list of asset maintenance requests as cards and opens web pages for a
 * chosen request. getView builds the view tree once and starts an HttpFetch on FETCH_URL. Each
 * response comes back through doFetchAction, which parses XML rows into the list held by
 * dataSearch and redraws the adapter; ListAdapter reads that same list to build each card.
 * Scrolling to the footer asks for the next page using the current row count, while refresh sets
 * the clear mark so the next response replaces the list from the first page. getView must run
 * before the lifecycle, search and show methods, since they use the views and fetcher it creates.
 */
package net.peltevel.assets.list;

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
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.view.LetterSpacingTextView;

/**
 * One instance owns one view tree, one fetcher and one row list, and it acts as the fetch callback
 * for its own HttpFetch.
 */
public class MaintainedList implements HttpFetchAction, I_AssetsDataView {
    /**
     * Screen width in pixels, set in getView; card widths and the positions of right-side items in
     * each row are derived from it.
     */
    private int w = 0;
    private int h = 0;
    private Activity activity;

    /**
     * Holds the row list shared by the fetch callback, the adapter, the click handlers and the
     * search methods, plus the state read and set through hasClearMark, isEnd, setFilter and
     * setMethod.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{4, 6, 7, 8, 9, 10, 11});
    private LinearLayout main = null;
    private ListView listView = null;
    private TextView statusBar;
    private ListAdapter adapter = null;

    /**
     * Relative page address. Paging appends "&index=" plus the loaded row count, and both refresh
     * and search reset the address to this base.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=a10.2";
    private HttpFetch httpFetch = null;

    private int leftMargin = 0; //字段头间距

    private int rightbit = -1;

    /**
     * When set, actionAfterDone tells it that the data changed, passing 2.
     */
    protected MaintainViewList maintainViewList = null;

    /**
     * Guards the one-time install of the paging scroll listener, which waits until a response has
     * produced at least one row.
     */
    private boolean isAddList = false;
    /**
     * Icon loader used by the adapter; its download listener is registered in the adapter
     * constructor.
     */
    private UserIconManage uim = new UserIconManage();
    /**
     * Display density, captured in getView. Until it is set, getDip2Pix returns 0 for any input,
     * because 0 * x + 0.5 truncates to 0.
     */
    private float scale = 0;
    /**
     * When an icon download finishes, redraws the list so that getView rebinds each row through
     * getIconViewById; any error from the redraw is swallowed.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int index, String[] data) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * Builds the view tree on the first call only and caches it, so later calls return it
     * unchanged and ignore their arguments. An h of -1 means full display height. Density must be
     * read before any getDip2Pix call, and the adapter is created after that so its dp-based
     * fields are not zero. Example: density 2.0 on a 1080-pixel-wide screen gives txtWidth 1080 -
     * 240 = 840 and leftMargin 30.
     */
    @Override
    public View getView(Activity activity, int h) {
        if (main != null) {
            return main;
        }
        this.activity = activity;
        this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.h = h == -1 ? activity.getBaseContext().getResources().getDisplayMetrics().heightPixels : h;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        this.txtWidth = this.w - getDip2Pix(120);
        this.leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        // 1 is LinearLayout.VERTICAL.
        main.setOrientation(1);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainParams);

        listView = new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        // An empty ColorDrawable is transparent, so tapped rows get no highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lParam);
        listView.setDivider(null);


        // The footer holds the status text for the loading, failure and total-count messages. As
        // the last list position, it is also the paging trigger checked in listScroll.
        FrameLayout fl = new FrameLayout(activity);
        FrameLayout.LayoutParams footParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 70dp plus MainPageActivity.bottomNavigator, also taken as dp; for example, a value of 50
        // gives a 120dp footer.
        footParams.height = getDip2Pix(70 + MainPageActivity.bottomNavigator);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(footParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        fl.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(fl);
        listView.setFooterDividersEnabled(false);

        // Rows carry their position as a tag and the footer carries none, so tapping the footer
        // does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                Integer num = (Integer) view.getTag();
                if (null == num) {
                    return;
                }

                toWebpage(num.intValue());
            }
        });

        // Starts the first load at once; FETCH_URL carries no index, so the first page is
        // requested.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        return main;
    }


    /**
     * Opens the repair-request web page for the row at index in dataSearch's current list, keyed
     * by the row's column 0 and tagged with column 8. The intent carries no extras: the parameters
     * travel through the static TempSaveObject.webParameter, written just before the start, so
     * each launch replaces the previous one. Request code 1000 is shared with toMaintain.
     */
    public void toWebpage(int index) {
        ArrayList< String[] > maintenance = dataSearch.getData();

        final String[] data = maintenance.get(index);

        WebParameter webParameter = new WebParameter();
        webParameter.setTitle("维修申请");
        webParameter.setTagData(data[8]);

        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");

        webParameter.setUrl("gettemplate.jsp?temp_Id=" + 2088 + "&guid=" + data[0]);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), net.peltevel.main.MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;

        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    /**
     * Switches the fetcher to continue mode before resuming it; doPause sets wait mode back.
     * Nothing happens if getView has not run.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    /**
     * Stops the fetcher if getView has created it.
     */
    @Override
    public void endTask() {
        if (httpFetch != null) {
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /*
     * 带参的存在方法，同时支持增量｜全部加载功能
	 */
    @Override
    public void doFetchAction(int index, int resultCode, String result) {
        // A non-zero result code leaves the rows untouched and only shows the retry message in
        // red.
        if (resultCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            // Each parsed batch is appended to the list returned by getData, which is the same
            // list the adapter reads.
            ArrayList< String[] > list = XmlParser.readXmlData(result);
            ArrayList< String[] > maintenance = dataSearch.getData();

            // Set by refresh; the batch then replaces the whole list instead of extending it.
            if (dataSearch.hasClearMark()) {
                maintenance.clear();
            }

            for (int i = 0; i < list.size(); i++) {
                String[] data = (String[]) list.get(i);
                maintenance.add(data);
            }

            // Paging on scroll is enabled only once some row exists, so an empty first response
            // leaves it off until a later response brings rows.
            if (0 < maintenance.size() && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // A batch of fewer than 8 rows is taken as the last page. Example: with 16 rows
            // loaded, a batch of 5 shows a total of 21 and sets end. A final batch of exactly 8
            // does not set end, so one more scroll fetch that returns 0 rows ends it.
            if (list.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + maintenance.size() + "条。");
                dataSearch.setEnd(true);
            }
            // Cleared only after a successful append. If parsing throws, the mark stays set and
            // the next good response still replaces the list.
            if (dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }

        } catch (Exception e) {
            // A parse failure logs the error, shows a red failure text and skips the redraw.
            Log.e("test1", "parse failed", e);
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
            return;
        }

        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        // While more pages remain the footer is blanked; at the end it keeps the total set above.
        if (!dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: 15dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    public int getDip2Pix(double pDip) {
        return (int) (pDip * scale + 0.5f);
    }

    /**
     * 滚动到列表底部时加载更多数据
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        // Loads the next page when scrolling stops with the footer visible. getCount includes the
        // footer, so the last visible position equals getCount() - 1 only when the footer is on
        // screen. The index is the row count, e.g. 16 loaded rows request "&index=16". Once end is
        // set, nothing is requested.
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (dataSearch.isEnd()) {
                return;
            }

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && flag == false) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    /**
     * Width of the three-line body text in each card: screen width minus 120dp, set in getView.
     */
    private int txtWidth = 0;

    /**
     * Builds one card per row from the shared list. Child views are found by the ids 1001 to 1010,
     * so those ids must stay distinct within a card.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private int cellPadding = 0;
        private UserIconManage.IconContext iContext = null;

        /**
         * Computed when getView creates the adapter, after scale is known; the title and subtitle
         * start here, to the right of the icon.
         */
        private final int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context ac) {
            context = ac;
            iContext = uim.newIconContext(context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);
            // Registers the download listener so that icon arrivals redraw the list.
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // The count follows getData, so filters and appended batches change it on the next
            // redraw.
            return dataSearch.getData().size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String[] getItem(int position) {
            ArrayList< String[] > maintenance = dataSearch.getData();
            return maintenance.get(position);
        }

        /**
         * For a new row the card is built using this row's data. Every call then rebinds all
         * fields from the row, so a recycled card shows the new row.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] data = (String[]) getItem(position);
            LinearLayout ll = null;
            FrameLayout fl = null;
            TextView ht = null;

            if (convertView == null) {
                ll = new LinearLayout(context);
                ll.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // Card width is the screen minus the 12dp margins on both sides, and right-hand
                // items are placed from it. For example, the header text at width minus 145dp
                // spans 130dp, so it ends 15dp from the card's right edge, matching leftMargin on
                // the left.
                int width = w - cellPadding * 2;
                GradientDrawable backDrable = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                fl = new FrameLayout(context);
                fl.setBackground(backDrable);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
                params.topMargin = cellPadding;
                params.rightMargin = cellPadding;
                params.leftMargin = cellPadding;
                fl.setLayoutParams(params);
                ll.addView(fl);

                // Called with null to create the icon frame; the rebind below passes this frame
                // back with the row's columns 1 and 2.
                FrameLayout iconView = uim.getIconViewById(iContext, null, data[1], data[2]);
                iconView.setId(1001);
                FrameLayout.LayoutParams pleft = new FrameLayout.LayoutParams(-2, -2);
                pleft.topMargin = getDip2Pix(17);
                pleft.leftMargin = leftMargin;
                iconView.setLayoutParams(pleft);
                fl.addView(iconView);

                TextView titleV = new TextView(context);
                titleV.setGravity(Gravity.CENTER_VERTICAL);  // 垂直居中
                titleV.setId(1002);
                titleV.setSingleLine();
                titleV.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                contentParams.topMargin = leftMargin;
                contentParams.leftMargin = cLeftMargin;  // 70dp
                titleV.setLayoutParams(contentParams);
                titleV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleV.setText(data[3]);
                fl.addView(titleV);

                TextView subTitle = new TextView(context);
                subTitle.setGravity(Gravity.CENTER_VERTICAL);
                subTitle.setId(1003);
                subTitle.setSingleLine();
                subTitle.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams subTitleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                subTitleParams.topMargin = leftMargin + getDip2Pix(23);
                subTitleParams.leftMargin = cLeftMargin;  // 70dp
                subTitle.setLayoutParams(subTitleParams);
                subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                subTitle.setText(data[4]);
                fl.addView(subTitle);

                ht = new TextView(context);
                ht.setId(1004);
                ht.setTextColor(Color.parseColor("#717171"));
                ht.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                ht.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(20));
                dateParams.topMargin = getDip2Pix(18);
                dateParams.leftMargin = width - getDip2Pix(145);
                ht.setLayoutParams(dateParams);
                fl.addView(ht);

                // A hairline at 65dp separates the header (icon, title, subtitle, right text) from
                // the labelled fields.
                View rowBreak = new View(context);
                FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5f));
                rowParams.leftMargin = 0;
                rowParams.topMargin = getDip2Pix(65);
                rowBreak.setLayoutParams(rowParams);
                rowBreak.setBackgroundColor(Color.parseColor("#F0F0F0"));
                fl.addView(rowBreak);

                // Labels are static text; the value view beside each gets an id and is filled in
                // the rebind. Request number shows column 6, number column 10, category an icon
                // and column 7, name column 8, and model column 9.
                LetterSpacingTextView fieldC = new LetterSpacingTextView(context);
                fieldC.setText("申请单号：");
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textParams.leftMargin = leftMargin;
                textParams.topMargin = getDip2Pix(76);
                fieldC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fieldC.setTextColor(Color.parseColor("#909090"));
                fieldC.setLayoutParams(textParams);
                fl.addView(fieldC);

                LetterSpacingTextView field1 = new LetterSpacingTextView(context);
                field1.setId(1005);
                field1.setLetterSpacing(1.1f);
                field1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                FrameLayout.LayoutParams textParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                textParams2.leftMargin = getDip2Pix(91);
                textParams2.topMargin = getDip2Pix(76);
                field1.setLayoutParams(textParams2);
                field1.setTextColor(Color.parseColor("#505050"));
                fl.addView(field1);


                LetterSpacingTextView fieldC2 = new LetterSpacingTextView(context);
                fieldC2.setText("编号：");
                FrameLayout.LayoutParams textParams3 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textParams3.leftMargin = width - getDip2Pix(135);
                textParams3.topMargin = getDip2Pix(76);
                fieldC2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fieldC2.setTextColor(Color.parseColor("#909090"));
                fieldC2.setLayoutParams(textParams3);
                fl.addView(fieldC2);

                LetterSpacingTextView field2 = new LetterSpacingTextView(context);
                field2.setId(1006);
                field2.setLetterSpacing(1.1f);
                field2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                FrameLayout.LayoutParams textParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                textParams4.leftMargin = width - getDip2Pix(93);
                textParams4.topMargin = getDip2Pix(76);
                field2.setLayoutParams(textParams4);
                field2.setTextColor(Color.parseColor("#505050"));
                fl.addView(field2);

                LetterSpacingTextView fieldC3 = new LetterSpacingTextView(context);
                fieldC3.setText("资产分类：");
                FrameLayout.LayoutParams textParams5 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textParams5.leftMargin = leftMargin;
                textParams5.topMargin = getDip2Pix(103);
                fieldC3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fieldC3.setTextColor(Color.parseColor("#909090"));
                fieldC3.setLayoutParams(textParams5);
                fl.addView(fieldC3);

                ImageView cliIv2 = new ImageView(context);
                cliIv2.setImageResource(R.drawable.zc);
                FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                ivParams.leftMargin = getDip2Pix(91);
                ivParams.topMargin = getDip2Pix(103);
                cliIv2.setLayoutParams(ivParams);
                fl.addView(cliIv2);

                LetterSpacingTextView field3 = new LetterSpacingTextView(context);
                field3.setId(1007);
                field3.setLetterSpacing(1.1f);
                field3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                FrameLayout.LayoutParams textParams6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                textParams6.leftMargin = getDip2Pix(114);
                textParams6.topMargin = getDip2Pix(103);
                field3.setLayoutParams(textParams6);
                field3.setTextColor(Color.parseColor("#505050"));
                fl.addView(field3);

                TextView ht2 = new TextView(context);
                FrameLayout.LayoutParams textParams7 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textParams7.leftMargin = leftMargin;
                textParams7.topMargin = getDip2Pix(130);
                ht2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                ht2.setTextColor(Color.parseColor("#909090"));
                ht2.setLayoutParams(textParams7);
                fl.addView(ht2);
                ht2.setText("资产名称：");

                LetterSpacingTextView field4 = new LetterSpacingTextView(context);
                field4.setLetterSpacing(1.1f);
                field4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                field4.setId(1008);
                FrameLayout.LayoutParams textParams8 = new FrameLayout.LayoutParams((width - getDip2Pix(128)), getDip2Pix(20));
                textParams8.leftMargin = getDip2Pix(91);
                textParams8.topMargin = getDip2Pix(130);
                field4.setLayoutParams(textParams8);
                field4.setTextColor(Color.parseColor("#505050"));
                fl.addView(field4);

                TextView ht3 = new TextView(context);
                FrameLayout.LayoutParams textParams9 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textParams9.leftMargin = leftMargin;
                textParams9.topMargin = getDip2Pix(157);
                ht3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                ht3.setTextColor(Color.parseColor("#909090"));
                ht3.setLayoutParams(textParams9);
                fl.addView(ht3);
                ht3.setText("资产型号：");

                LetterSpacingTextView field5 = new LetterSpacingTextView(context);
                field5.setLetterSpacing(1.1f);
                field5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                field5.setId(1009);
                FrameLayout.LayoutParams textParams10 = new FrameLayout.LayoutParams(width - getDip2Pix(100), getDip2Pix(20));
                textParams10.leftMargin = getDip2Pix(91);
                textParams10.topMargin = getDip2Pix(157);
                field5.setLayoutParams(textParams10);
                field5.setTextColor(Color.parseColor("#505050"));
                fl.addView(field5);

                FrameLayout.LayoutParams contentLayoutParams = null;

                // The body shows column 11 in at most three lines, cut with an ellipsis. Its width
                // txtWidth keeps it left of the result button: in card coordinates, with w the
                // screen width, the text ends at w-105dp while the button starts at w-24dp-62dp,
                // that is w-86dp.
                LetterSpacingTextView field6 = new LetterSpacingTextView(context);
                field6.setLetterSpacing(1.5f);
                field6.setId(1010);
                field6.setMaxLines(3);
                field6.setEllipsize(TextUtils.TruncateAt.END);
                field6.setTextColor(Color.parseColor("#505050"));
                field6.setLineSpacing(0, 1.2f);

                contentLayoutParams = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                contentLayoutParams.leftMargin = leftMargin;
                contentLayoutParams.topMargin = getDip2Pix(184);
                contentLayoutParams.bottomMargin = getDip2Pix(12);
                field6.setLayoutParams(contentLayoutParams);
                field6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fl.addView(field6);

                // The result button opens the maintenance-opinion page for this card's row through
                // maintainOnClickListener.
                TextView lvv = new TextView(context);
                lvv.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF", "#F0F0F0", getDip2Pix(1)));
                lvv.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams textParams11 = new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(34));
                textParams11.leftMargin = width - getDip2Pix(62);
                textParams11.topMargin = getDip2Pix(170);
                lvv.setLayoutParams(textParams11);
                lvv.setText("结 果");
                lvv.setTextColor(Color.parseColor("#0000A0"));
                lvv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                fl.addView(lvv);
                lvv.setOnClickListener(maintainOnClickListener);
            }

            // A recycled view is the LinearLayout built above, whose first child is the card.
            ll = (LinearLayout) ((convertView == null) ? ll : convertView);
            fl = (FrameLayout) ll.getChildAt(0);

            FrameLayout iconFrame = (FrameLayout) fl.findViewById(1001);
            uim.getIconViewById(iContext, iconFrame, data[1], data[2]);

            TextView t0l1 = (TextView) fl.findViewById(1002);
            t0l1.setText(data[3]);

            TextView t1l1 = (TextView) fl.findViewById(1003);
            t1l1.setText(data[4]);

            TextView t2l1 = (TextView) fl.findViewById(1004);
            t2l1.setText(data[5]);

            TextView t0l2 = (TextView) fl.findViewById(1005);
            t0l2.setText(data[6]);

            TextView t1l2 = (TextView) fl.findViewById(1006);
            t1l2.setText(data[10]);

            TextView t0l3 = (TextView) fl.findViewById(1007);
            t0l3.setText(data[7]);

            TextView t0l4 = (TextView) fl.findViewById(1008);
            t0l4.setText(data[8]);

            TextView t1l4 = (TextView) fl.findViewById(1009);
            t1l4.setText(data[9]);

            TextView t0l5 = (TextView) fl.findViewById(1010);
            t0l5.setText(data[11]);

            // The position tag is read by the item click listener and, through the button's
            // grandparent, by maintainOnClickListener.
            ll.setTag(position);
            return ll;

        }
    }

    /**
     * 监听搜索框内容改变
     */
    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before,
                                    int count) {
        // Filters locally and redraws without any fetch. The footer then shows either the total
        // recounted from getData or nothing.
        dataSearch.setFilter(s.toString());
        try {
            if (adapter != null) {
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

    @Override
    public void doSearch(String text) {
        // Blank or whitespace-only text is ignored and leaves the current mode.
        if (text.trim().equals("")) {
            return;
        }

        // The search goes to the server: method 1, the key as a parameter, and the base address
        // with no index.
        dataSearch.setMethod(1);
        statusBar.setText("数据加载中...");

        httpFetch.clearParams();
        httpFetch.addParamAndValue("key", text);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void cancelSearch() {
        // Returns to method 0, redraws and drops the search parameters; the footer total is
        // restored only when the end flag is set.
        dataSearch.setMethod(0);

        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
        httpFetch.removeParams();

        if (dataSearch.isEnd()) {
            statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        }
    }

    protected boolean isDataDirty = false;

    /**
     * 修改父Layout的高度
     */
    public void resetHeight(int h) {
        // Needs main to exist, so getView must come first; the new height applies after the layout
        // request.
        ViewGroup.LayoutParams params = null;
        params = main.getLayoutParams();
        params.height = h;
        main.requestLayout();
    }


    /**
     * A pending notifyDataChange triggers one refresh when the list is shown; hiding uses GONE, so
     * the list takes no space.
     */
    public void show(boolean isShow) {
        if (isShow) {
            if (isDataDirty) {
                isDataDirty = false;
                refresh();
            }
            main.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新界面数据
     */
    private void refresh() {
        // The clear mark makes the next response replace the list, and resetting end reopens
        // paging; the base address restarts at the first page.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void actionAfterDone() {
        // After an action completes, the list reloads and the linked MaintainViewList, if any, is
        // told with code 2.
        refresh();
        if (null != maintainViewList) {
            maintainViewList.notifyDataChange(2);
        }
    }

    @Override
    public void notifyDataChange() {
        // Defers the reload until the next show(true).
        isDataDirty = true;
    }

    private final View.OnClickListener maintainOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button sits in the card, which sits in the row layout tagged with its position,
            // so two getParent steps reach the tag.
            int pos = (Integer) ((View) (v.getParent().getParent())).getTag();

            ArrayList<String[]> maintenance = dataSearch.getData();
            if (null != maintenance && pos < maintenance.size()) {
                toMaintain(pos);
            }
        }
    };

    /**
     * Opens the maintenance-opinion page keyed by the row's column 12. It uses the same static
     * handoff and request code 1000 as toWebpage, but sets no tag data and no right view class.
     * Out-of-range indexes are ignored, which covers a list that shrank after the row was drawn.
     */
    private void toMaintain(int index) {
        ArrayList< String[] > maintenance = dataSearch.getData();
        if (null == maintenance || index >= maintenance.size()) {
            return;
        }
        final String[] data = maintenance.get(index);

        String url = "gettemplate.jsp?temp_Id=2134&guid=" + data[12];
        WebParameter webParameter = new WebParameter();
        webParameter.setTitle("资产维修意见");
        webParameter.setUrl(url);
        webParameter.setTagData(null);

        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        Intent it = new Intent();
        it.setClass(activity, net.peltevel.main.MainWebActivity.class);

        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(it, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
