/*
 * Shows a paged list of application records pulled from the server as XML, and opens a record's
 * form page when a row is tapped. getView builds the layout once and starts the shared HttpFetch,
 * whose callback doFetchAction appends the parsed rows to the list held by dataSearch. ListAdapter
 * draws cells straight from that same list, and each row's position is stored as the cell tag for
 * the click handler. The scroll listener, doSearch and refresh all reuse the one HttpFetch by
 * changing its URL or params and calling doResume. getView must run before any other method, since
 * statusBar, httpFetch and main are created there.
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
 * Serves as the HTTP callback through doFetchAction and as an asset data view through show,
 * resetHeight, notifyDataChange and the search hooks.
 */
public class ReceivedList implements HttpFetchAction, I_AssetsDataView {
    /**
     * Base request URL; paging appends "&index=" plus the current row count, and refresh and
     * search reset the request to this URL.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=a08.2";

    private Activity activity;
    /**
     * w is the display width in pixels and is the base for every width in the layout; h is the
     * display height when getView receives -1, otherwise the height passed in.
     */
    private int w = 0;
    private int h = 0;
    private TextView statusBar;

    /**
     * Holds the row list that is shared by the adapter, the click handler and the fetch callback,
     * along with the end, clear-mark, method and filter state that the other methods toggle.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[] { 3, 4, 6, 7, 8 });

    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;

    private HttpFetch httpFetch = null;

    private int leftMargin = 0;
    /**
     * Guards the scroll listener so it is attached once, after the first fetch that leaves the
     * list non-empty.
     */
    private boolean isAddList = false;

    private UserIconManage uim = new UserIconManage();

    /**
     * Re-binds the visible cells when icon downloads finish so they pick up the new images; any
     * exception from the refresh is dropped.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int downFlag, String[] userId) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {

            }
        }
    };

    private int txtWidth = 0;
    /**
     * Display density, set in getView; until then getDip2Pix returns 0 for any input, because
     * (int)(dip * 0 + 0.5) is 0.
     */
    private float scale = 0.0F;

    public ListView getListView() {
        return this.listView;
    }

    /**
     * Builds the view only on the first call; later calls return the cached layout and ignore both
     * arguments. scale must be assigned before any getDip2Pix call and before ListAdapter is
     * constructed, because the adapter computes cLeftMargin in its field initializer.
     */
    public View getView(Activity activity, int h) {
        if (this.main != null) {
            return this.main;
        }
        this.activity = activity;
        this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        if (h == -1) {
            this.h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        } else {
            this.h = h;
        }
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Leaves 120dp for the side columns; e.g. width 1080 px at density 3 gives 1080 - 360 =
        // 720 px.
        this.txtWidth = this.w - getDip2Pix(120.0);
        this.leftMargin = getDip2Pix(15.0);

        this.main = new LinearLayout(activity);
        this.main.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, so the container fills its parent's height until resetHeight sets a
        // fixed value.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.w, -1);
        this.main.setLayoutParams(lp);

        this.listView = new ListView(activity);
        this.listView.setHorizontalScrollBarEnabled(false);
        this.listView.setSelector(new ColorDrawable());
        this.adapter = new ListAdapter(activity);
        this.listView.setAdapter(this.adapter);
        lp = new LinearLayout.LayoutParams(this.w, -1);
        this.listView.setLayoutParams(lp);
        this.listView.setDivider(null);

        FrameLayout statusLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(this.w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Makes the footer tall enough to clear the bottom navigator height plus 70dp, so the
        // status text is not hidden behind it.
        statusLp.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        this.statusBar = new TextView(activity);
        this.statusBar.setText("数据加载中...");
        this.statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        this.statusBar.setGravity(Gravity.CENTER);
        this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        this.statusBar.setLayoutParams(statusLp);
        this.statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        statusLayout.addView(this.statusBar);

        this.listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer is counted by the ListView, so a last visible position of getCount() - 1
        // means the status footer has scrolled into view; the paging listener relies on this.
        this.listView.addFooterView(statusLayout);
        this.listView.setFooterDividersEnabled(false);

        // Cells carry their row index as an Integer tag; the footer has no tag, so tapping it
        // yields null and does nothing.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Integer tag = (Integer) arg1.getTag();
                if (tag == null) {
                    return;
                }

                toWebpage(tag);
            }
        });

        // The first request starts in WAIT_AFTER_FETCH mode; each later page, search or refresh is
        // issued by calling doResume on this same object.
        this.httpFetch = new HttpFetch(FETCH_URL, this, 1);
        this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        this.httpFetch.startTask();

        this.main.addView(this.listView);
        return this.main;
    }

    /**
     * arg2 is an index into dataSearch's row list: column 0 goes into the guid query value and
     * column 8 becomes the tag data. The parameters travel through the static
     * TempSaveObject.webParameter, so it has to be assigned before the activity starts.
     */
    public void toWebpage(int arg2) {
        String[] current = this.dataSearch.getData().get(arg2);

        WebParameter wp = new WebParameter();
        wp.setTitle("领用申请单");
        wp.setUrl("gettemplate.jsp?temp_Id=2048&guid=" + current[0]);
        wp.setTagData(current[8]);
        wp.setRemainWebHead(false);
        wp.setNativeAlert(true);
        wp.setRightViewClass("net.peltevel.proc.ProcTraceButton");

        Intent intent = new Intent();
        intent.setClass(this.activity, MainWebActivity.class);
        TempSaveObject.webParameter = wp;
        this.activity.startActivityForResult(intent, 5003);
        this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH before resuming; doPause switches it back to
     * WAIT_AFTER_FETCH without stopping it.
     */
    public void doResume() {
        if (this.httpFetch != null) {
            this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            this.httpFetch.doResume();
        }
    }

    public void endTask() {
        if (this.httpFetch != null) {
            this.httpFetch.endTask();
        }
    }

    public void doPause() {
        if (this.httpFetch != null) {
            this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * A non-zero result only shows a red retry message and leaves the list and the end flag
     * untouched. On success the parsed rows are appended, or replace the list when refresh has set
     * the clear mark. A page with fewer than 8 rows ends paging: e.g. 5 rows after 16 already
     * loaded sets end and shows a total of 21. A full page of 8 clears the status text so the
     * footer is blank until the next scroll.
     */
    @Override
    public void doFetchAction(int optionType, int result, String message) {
        boolean failed = false;
        if (result != 0) {
            this.statusBar.setText("数据加载失败，系统自动重试");
            this.statusBar.setTextColor(Color.RED);
            return;
        }
        try {
            // Each String[] is one record; the adapter and toWebpage read columns 0 to 11 from it.
            ArrayList<String[]> arrays = XmlParser.readXmlData(message);
            ArrayList<String[]> list = this.dataSearch.getData();
            if (this.dataSearch.hasClearMark()) {
                list.clear();
            }
            for (int i = 0; i < arrays.size(); i++) {
                list.add(arrays.get(i));
            }
            // The listener is attached only when rows exist, so an empty first result never
            // triggers paging from scrolling.
            if (list.size() > 0) {
                if (!this.isAddList) {
                    this.listView.setOnScrollListener(this.listScroll);
                    this.isAddList = true;
                }
            }
            // A short page is treated as the last one; a server that returns exactly 8 rows on its
            // final page needs one more empty fetch before end is set.
            if (arrays.size() < 8) {
                this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                this.statusBar.setText("已经加载所有数据，共" + list.size() + "条。");
                this.dataSearch.setEnd(true);
            }
            // The clear mark is reset only after a successful parse, so a failed refresh still
            // replaces the list on the next successful fetch.
            if (this.dataSearch.hasClearMark()) {
                this.dataSearch.setClearMark(false);
            }
        } catch (Exception ex) {
            Log.e("test1", String.valueOf(ex.getMessage()), ex);
            failed = true;
        }
        // Runs even after a parse failure so the list reflects any rows that were appended before
        // the exception.
        try {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
        // The "load failed" text wins over the end-of-data text; while more pages remain, the
        // status is cleared.
        if (failed) {
            this.statusBar.setText("数据加载失败");
            this.statusBar.setTextColor(Color.RED);
        } else if (!this.dataSearch.isEnd()) {
            this.statusBar.setText("");
        }
    }

    /**
     * Requests the next page only when scrolling stops with the footer as the last visible item
     * and end is not set. The offset is the number of rows held; e.g. 16 rows sends "&index=16".
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        // Becomes true on an onScroll callback where the last item is visible and it was false
        // before; every other callback sets it to false.
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (dataSearch.isEnd()) {
                return;
            }
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Load the next page once the list has been scrolled to its last item
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    /**
     * Converts dp to pixels with rounding to nearest; e.g. 12dp at density 2.75 gives 33 + 0.5 =
     * 33.5, which truncates to 33.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    /**
     * Builds each cell's view tree once with fixed ids 1001 to 1010 and then, on every call, looks
     * the children up by id to bind the row, so recycled cells are refilled with the new row's
     * values.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private int cellPadding = 0;
        /**
         * Left offset of the title and subtitle, placed to the right of the 15dp-inset icon.
         */
        private final int cLeftMargin = getDip2Pix(70);
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context context) {
            this.context = context;
            // Registers the download listener on the shared icon manager, so finished downloads
            // refresh this adapter.
            this.iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            this.cellPadding = getDip2Pix(12);

            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // Counts only data rows; the ListView adds the status footer to its own count.
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int arg0) {
            return dataSearch.getData().get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int index, View view, ViewGroup vg) {
            String[] list = getItem(index);
            LinearLayout cellView;
            // Builds the card: a grey cell holding a white rounded frame with the icon and title
            // block on top, a divider at 65dp, then four label and value rows at 76, 104, 132 and
            // 160dp, 28dp apart.
            if (view == null) {
                cellView = new LinearLayout(this.context);
                cellView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // Card width inside the side padding; e.g. w 1080 at density 3 gives 1080 - 72 =
                // 1008 px.
                int contentWidth = w - this.cellPadding * 2;
                GradientDrawable dra = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                FrameLayout frameLayout = new FrameLayout(this.context);
                frameLayout.setBackground(dra);
                LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(-1, -1);
                frameLp.topMargin = this.cellPadding;
                frameLp.rightMargin = this.cellPadding;
                frameLp.leftMargin = this.cellPadding;
                frameLayout.setLayoutParams(frameLp);
                cellView.addView(frameLayout);

                // The icon view is keyed by columns 1 and 2; later binds pass this view back in so
                // it is reused rather than rebuilt.
                FrameLayout head = uim.getIconViewById(iContext, null, list[1], list[2]);
                head.setId(1001);
                FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(-2, -2);
                ulp.topMargin = getDip2Pix(17);
                ulp.leftMargin = leftMargin;
                head.setLayoutParams(ulp);
                frameLayout.addView(head);

                TextView title = new TextView(this.context);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setId(1002);
                title.setSingleLine();
                title.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                textLp.topMargin = leftMargin;
                textLp.leftMargin = cLeftMargin;
                title.setLayoutParams(textLp);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setText(list[3]);
                frameLayout.addView(title);

                TextView subTitle = new TextView(this.context);
                subTitle.setGravity(Gravity.CENTER_VERTICAL);
                subTitle.setId(1003);
                subTitle.setSingleLine();
                subTitle.setTextColor(Color.parseColor("#717171"));
                textLp = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                textLp.topMargin = leftMargin + getDip2Pix(23);
                textLp.leftMargin = cLeftMargin;
                subTitle.setLayoutParams(textLp);
                subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                subTitle.setText(list[4]);
                frameLayout.addView(subTitle);

                TextView mark = new TextView(this.context);
                mark.setId(1004);
                mark.setTextColor(Color.parseColor("#717171"));
                mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                mark.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                textLp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textLp.topMargin = getDip2Pix(18);
                // Right-aligns the 80dp mark inside the card; with the numbers above it sits at
                // 1008 - 45 - 240 = 723 px.
                textLp.leftMargin = contentWidth - leftMargin - getDip2Pix(80);
                mark.setLayoutParams(textLp);

                frameLayout.addView(mark);

                View seg = new View(this.context);
                // A 0.5dp line still rounds to at least 1 px, e.g. 0.5 + 0.5 = 1 at density 1.
                textLp = new FrameLayout.LayoutParams(-1, getDip2Pix(0.5));
                textLp.leftMargin = 0;
                textLp.topMargin = getDip2Pix(65);
                seg.setLayoutParams(textLp);
                seg.setBackgroundColor(Color.parseColor("#F0F0F0"));
                frameLayout.addView(seg);

                TextView nodeText = new TextView(this.context);
                textLp = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                textLp.leftMargin = leftMargin;
                textLp.topMargin = getDip2Pix(76);
                nodeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                nodeText.setTextColor(Color.parseColor("#909090"));
                nodeText.setLayoutParams(textLp);
                frameLayout.addView(nodeText);
                nodeText.setText("申请单号：");

                LetterSpacingTextView lastDate = new LetterSpacingTextView(this.context);
                lastDate.setLetterSpacing((float) 1.1);
                lastDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                lastDate.setId(1005);
                textLp = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                textLp.leftMargin = getDip2Pix(18 + 75);
                textLp.topMargin = getDip2Pix(76);
                lastDate.setLayoutParams(textLp);
                lastDate.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(lastDate);

                TextView time = new TextView(this.context);
                time.setId(1006);
                time.setGravity(Gravity.END);
                textLp = new FrameLayout.LayoutParams(getDip2Pix(125), getDip2Pix(20));
                // 140dp back from the card edge with a width of 125dp, so the end-aligned text
                // stops 15dp short of the edge, matching leftMargin.
                textLp.leftMargin = contentWidth - getDip2Pix(140);
                textLp.topMargin = getDip2Pix(76);
                time.setLayoutParams(textLp);
                time.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(time);

                // 第二行
                LetterSpacingTextView stockType = new LetterSpacingTextView(this.context);
                stockType.setText("资产分类：");
                textLp = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                textLp.leftMargin = leftMargin;
                textLp.topMargin = getDip2Pix(104);
                stockType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                stockType.setTextColor(Color.parseColor("#909090"));
                stockType.setLayoutParams(textLp);
                frameLayout.addView(stockType);

                ImageView dot = new ImageView(this.context);
                dot.setId(1007);
                textLp = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                textLp.leftMargin = getDip2Pix(18 + 73);
                textLp.topMargin = getDip2Pix(104);
                dot.setLayoutParams(textLp);
                frameLayout.addView(dot);

                LetterSpacingTextView stockTypeText = new LetterSpacingTextView(this.context);
                stockTypeText.setId(1008);
                stockTypeText.setLetterSpacing((float) 1.1);
                stockTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textLp = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                textLp.leftMargin = getDip2Pix(18 + 96);
                textLp.topMargin = getDip2Pix(104);
                stockTypeText.setLayoutParams(textLp);
                stockTypeText.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(stockTypeText);

                // 第三行
                TextView expType = new TextView(this.context);
                textLp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textLp.leftMargin = leftMargin;
                textLp.topMargin = getDip2Pix(132);
                expType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                expType.setTextColor(Color.parseColor("#909090"));
                expType.setLayoutParams(textLp);
                frameLayout.addView(expType);
                expType.setText("资产名称：");

                LetterSpacingTextView type = new LetterSpacingTextView(this.context);
                type.setLetterSpacing((float) 1.1);
                type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                type.setId(1009);
                textLp = new FrameLayout.LayoutParams(contentWidth - getDip2Pix(128), getDip2Pix(20));
                textLp.leftMargin = getDip2Pix(18 + 73);
                textLp.topMargin = getDip2Pix(132);
                type.setLayoutParams(textLp);
                type.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(type);

                // 第四行
                TextView startDate = new TextView(this.context);
                textLp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                textLp.leftMargin = leftMargin;
                textLp.topMargin = getDip2Pix(160);
                startDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                startDate.setTextColor(Color.parseColor("#909090"));
                startDate.setLayoutParams(textLp);
                frameLayout.addView(startDate);
                startDate.setText("预计归还：");

                LetterSpacingTextView endDate = new LetterSpacingTextView(this.context);
                endDate.setLetterSpacing((float) 1.1);
                endDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                endDate.setId(1010);
                textLp = new FrameLayout.LayoutParams(contentWidth - getDip2Pix(100), getDip2Pix(20));
                textLp.leftMargin = getDip2Pix(18 + 73);
                textLp.topMargin = getDip2Pix(160);
                // This bottom margin is the only thing that pads the card below its last row.
                textLp.bottomMargin = getDip2Pix(12);
                endDate.setLayoutParams(textLp);
                endDate.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(endDate);

            } else {
                cellView = (LinearLayout) view;
            }

            // Binding runs for both new and recycled cells, so the text set during construction is
            // always overwritten here. Column map: 1 and 2 icon, 3 title, 4 subtitle, 5 mark, 6
            // number, 7 category text, 8 name, 9 dot choice, 10 quantity, 11 return date.
            FrameLayout root = (FrameLayout) cellView.getChildAt(0);
            FrameLayout headview = (FrameLayout) root.findViewById(1001);
            uim.getIconViewById(iContext, headview, list[1], list[2]);
            TextView title = (TextView) root.findViewById(1002);
            title.setText(list[3]);
            TextView subTitle = (TextView) root.findViewById(1003);
            subTitle.setText(list[4]);
            TextView srcText = (TextView) root.findViewById(1004);
            srcText.setText(list[5]);

            String number = list[6];
            TextView lastDate = (TextView) root.findViewById(1005);
            lastDate.setText(number);

            // Greys characters 0 to 3, the four-character label; the colon and the value keep the
            // view's darker text color.
            String count = "申请数量：" + list[10];
            TextView timeText = (TextView) root.findViewById(1006);
            SpannableString ss1 = new SpannableString(count);
            ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#909090")), 0, 4,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            timeText.setText(ss1);

            String catalog = list[9];
            ImageView dot = (ImageView) root.findViewById(1007);
            // Only the exact string "1" selects zc; any other value, including null, shows xhp.
            if ("1".equals(catalog)) {
                dot.setImageResource(R.drawable.zc);
            } else {
                dot.setImageResource(R.drawable.xhp);
            }

            TextView amount = (TextView) root.findViewById(1008);
            amount.setText(list[7]);

            TextView stock = (TextView) root.findViewById(1009);
            stock.setText(list[8]);

            TextView endDate = (TextView) root.findViewById(1010);
            endDate.setText(list[11]);

            // Stores the adapter position for the click handler; it matches the ListView position
            // because the list has no header views.
            cellView.setTag(index);
            return cellView;
        }
    }

    /**
     * Ignores blank keys. Otherwise it switches dataSearch to method 1, replaces the request
     * params with the key and refetches from the base URL without an index.
     */
    public void doSearch(String key) {
        if (key.trim().equals("")) {
            return;
        }
        this.dataSearch.setMethod(1);
        this.statusBar.setText("数据加载中...");
        this.httpFetch.clearParams();
        this.httpFetch.addParamAndValue("key", key);
        this.httpFetch.changeFetchUrl(FETCH_URL);
        this.httpFetch.doResume();
    }

    /**
     * Returns dataSearch to method 0, redraws from its data and drops the search params so later
     * page requests go out without the key.
     */
    public void cancelSearch() {
        this.dataSearch.setMethod(0);
        try {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
        this.httpFetch.removeParams();
        if (this.dataSearch.isEnd()) {
            this.statusBar.setText("已经加载所有数据，共" + this.dataSearch.getData().size() + "条。");
        }
    }

    /**
     * Set by notifyDataChange and consumed by the next show(true), which clears it before
     * refetching so the refresh runs only once.
     */
    protected boolean isDataDirty = false;

    @Override
    public void resetHeight(int h) {
        // Requires getView to have run first, because main is null until then.
        this.main.getLayoutParams().height = h;
        this.main.requestLayout();
    }

    @Override
    public void show(boolean isShow) {
        if (isShow) {
            if (this.isDataDirty) {
                this.isDataDirty = false;
                this.refresh();
            }
            this.main.setVisibility(View.VISIBLE);
        } else {
            this.main.setVisibility(View.GONE);
        }
    }

    /**
     * The clear mark makes the next successful fetch replace the list instead of appending, and
     * clearing end re-enables paging; the base URL restarts from the first page.
     */
    private void refresh() {
        this.dataSearch.setClearMark(true);
        this.dataSearch.setEnd(false);
        this.httpFetch.changeFetchUrl(FETCH_URL);
        this.httpFetch.doResume();
    }

    @Override
    public void actionAfterDone() {

    }

    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering is local to dataSearch and sends no request; the footer then shows the total
        // or goes blank depending on end.
        this.dataSearch.setFilter(s.toString());
        try {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }

        if (this.dataSearch.isEnd()) {
            this.statusBar.setText("已经加载所有数据，共" + this.dataSearch.getData().size() + "条。");
        } else {
            this.statusBar.setText("");
        }
    }

    @Override
    public void notifyDataChange() {
        // Only marks the data stale; the reload waits until the view is next shown.
        this.isDataDirty = true;
    }
}
