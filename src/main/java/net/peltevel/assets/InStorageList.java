/*
 * Shows a scrolling list of inbound stock records, filled in pages from an XML endpoint. getView
 * builds the screen once: a header bar, a ListView with a search bar as its header row and a
 * status text as its footer row, and an HttpFetch that calls back into doFetchAction. Each
 * response is parsed into String[] rows and appended to the list held by dataSearch, which the
 * adapter reads directly. Once rows exist, scrolling to the footer asks for the next page, and a
 * page of fewer than 8 rows ends paging. refresh, the search callbacks and the lifecycle methods
 * assume getView has already run, because it creates httpFetch, statusBar and the adapter.
 */
package net.peltevel.assets;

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

import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * Receives fetch results through doFetchAction. Almost every field is filled by the first getView
 * call rather than by the constructor.
 */
public class InStorageList implements HttpFetchAction, I_AssetsList {
    private Activity activity;
    private TopNavigator header;
    private TextView statusBar;
    /**
     * The constructor replaces this value. It is the base URL that paging appends "&index=" to and
     * that refresh goes back to.
     */
    private String url = "1.xml?idx=2";
    /**
     * Screen width and height in pixels, read in getView. They size the list and place the
     * right-hand columns of each cell.
     */
    private int w = 0;
    private int h = 0;
    /**
     * Holds the rows that the adapter shows and that each fetch appends to. It also keeps the
     * filter, the end-of-data flag and the clear mark that the rest of this class reads and sets.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1});

    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;

    /**
     * A 15dp inset in pixels, shared by the outer layout and every cell.
     */
    private int leftMargin = 0;

    private FrameLayout searchView = null;

    private String guid = null;

    /**
     * Only stores its arguments. No views are built and no fetch starts until getView.
     */
    public InStorageList(String url, String guid) {
        this.url = url;
        this.guid = guid;
    }

    /**
     * Hides the soft keyboard, which the search bar may have opened, using the tapped view's
     * window token before the activity closes.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };

    @Override
    public View getView(Activity act) {
        // Later calls return the same layout, so the views are not rebuilt and a second HttpFetch
        // is not started.
        if (this.main != null) {
            return this.main;
        }

        this.activity = act;
        this.w = this.activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.h = this.activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call, including those in the ListAdapter
        // constructor below. With scale 0, getDip2Pix(60) gives (int)0.5 = 0.
        this.scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;

        // The width of the description text. For example, with a 1080px screen at density 3 this
        // is 1080 - 180 = 900px.
        txtWidth = w - getDip2Pix(60);
        leftMargin = getDip2Pix(15);

        this.main = new LinearLayout(act);
        this.main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams meLP = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        this.main.setLayoutParams(meLP);

        this.header = TopNavigator.getTopNavigator(act);
        this.header.setTitle("入库记录");
        this.main.addView(this.header.getView());
        this.header.setBackOnClickListener(backClick);
        // The header height, used twice: to size the list to the space left below the header, and
        // for the size observer.
        final int headerH = this.header.getHeight();

        this.listView = new ListView(act);
        // ViewSizeObserve is given this same id, 9001, at the end of getView.
        this.listView.setId(9001);
        LinearLayout listHeader = new LinearLayout(act);
        CySearchBar cy = new CySearchBar(act, this.header, this.listView);
        cy.setOnTextchangeListener(textchangeListener);
        cy.setOnCancelListener(cancelListener);
        this.searchView = (FrameLayout) cy.getHeadView();

        listHeader.addView(this.searchView);
        listHeader.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // Because the search bar is a header row, it scrolls with the list. The ListView counts
        // it, and the footer, in getCount and in its visible positions, but the adapter does not
        // count them.
        this.listView.addHeaderView(listHeader);
        this.listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable as the selector removes the visible press highlight on rows.
        this.listView.setSelector(new ColorDrawable());
        this.adapter = new ListAdapter(act);
        this.listView.setAdapter(this.adapter);
        // The list fills the screen height minus the header, so the footer can be scrolled into
        // view above the bottom navigation area.
        LinearLayout.LayoutParams listLP = new LinearLayout.LayoutParams(this.w, this.h - headerH);
        this.listView.setLayoutParams(listLP);
        this.listView.setDivider(null);

        FrameLayout fl = new FrameLayout(act);
        FrameLayout.LayoutParams flLP = new FrameLayout.LayoutParams(this.w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer is made taller than its text by the bottom navigator height plus 70dp.
        flLP.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        this.statusBar = new TextView(act);
        this.statusBar.setText("数据加载中...");
        this.statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        this.statusBar.setGravity(Gravity.CENTER);
        this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        this.statusBar.setLayoutParams(flLP);
        this.statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));

        fl.addView(this.statusBar);
        this.listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The status text is the last row of the list. listScroll uses this to detect that the
        // user has reached the bottom.
        this.listView.addFooterView(fl);
        this.listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Request id 1. The fetch starts in WAIT_AFTER_FETCH mode, the same mode doPause sets;
        // doResume switches it to CONTINUE_AFTER_FETCH.
        this.httpFetch = new HttpFetch(this.url, this, 1);
        this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        this.httpFetch.startTask();
        this.main.addView(this.listView);
        ViewSizeObserve.createViewSizeObserve(this.main, 9001, headerH);
        return this.main;
    }

    /**
     * Null checks let these lifecycle calls arrive safely before getView has created the fetch.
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

    public void doPause(){
        if (this.httpFetch != null) {
            this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Reads the outer class's dataSearch, scale, w, leftMargin and uim directly. It must therefore
     * be created only after getView has set scale and w.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        private int lx = 0;
        private int wx = 0;

        public ListAdapter(Context con) {
            this.context = con;
            // Registering onDownloadListener means each finished icon download redraws the list,
            // so icons appear once they arrive.
            this.iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_SMALL);
            this.cellPadding = getDip2Pix(12);
            // lx is where the value column starts and wx is its width. For example, at density 3
            // with w = 1080: leftMargin 45, lx = 45 + 222 = 267, cellPadding 36, wx = 1080 - 267 -
            // 45 - 36 = 732.
            this.lx = leftMargin + getDip2Pix(74);
            this.wx = w - this.lx - leftMargin - this.cellPadding;
            uim.setOnDownloadListener(onDownloadListener);
        }

        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int i) {
            return dataSearch.getData().get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds a cell's views only when convertView is null, giving the value views the fixed
         * ids 1001 to 1008. Every call then finds those views by id and fills them from the row.
         * Row fields 0 to 6 are texts and fields 7 and 8 go to the icon lookup, so each row needs
         * at least nine entries or indexing fails.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] items = getItem(position);
            LinearLayout leftConvertView = null;
            if (convertView == null) {
                leftConvertView = new LinearLayout(this.context);
                leftConvertView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                GradientDrawable drawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout contentHolder = new FrameLayout(this.context);
                contentHolder.setBackground(drawable);
                LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                glp.topMargin = this.cellPadding;
                glp.rightMargin = this.cellPadding;
                glp.leftMargin = this.cellPadding;
                contentHolder.setLayoutParams(glp);
                leftConvertView.addView(contentHolder);

                // The first line sits 15dp down. The labelled rows below follow at 53, 81, 109 and
                // 137dp, so they are spaced 28dp apart, and the description starts at 165dp.
                int currentHeight = getDip2Pix(15);
                //图标
                FrameLayout l = (FrameLayout) uim.getIconViewById(this.iContext, null, items[7], items[8]);

                l.setId(1001);
                FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fparams.leftMargin = leftMargin;
                fparams.topMargin = getDip2Pix(11);
                l.setLayoutParams(fparams);
                contentHolder.addView(l);

                //标题
                TextView t = new TextView(this.context);
                t.setId(1002);
                t.setMaxLines(1);
                t.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(20));
                flp.leftMargin = leftMargin + getDip2Pix(36);
                flp.topMargin = currentHeight - getDip2Pix(1);
                t.setLayoutParams(flp);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentHolder.addView(t);
                //右侧标题
                TextView tt = new TextView(this.context);
                tt.setId(1003);
                tt.setGravity(Gravity.END);
                tt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams tflp = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
                // A right-aligned text 120dp wide. For example, at density 3 with w = 1080 it
                // starts at 1080 - 45 - 435 = 600px and ends at 960px.
                tflp.leftMargin = w - leftMargin - getDip2Pix(145);
                tflp.topMargin = currentHeight - getDip2Pix(1);
                tt.setLayoutParams(tflp);
                tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                contentHolder.addView(tt);

                View divider = new View(this.context);
                // A half-dp line rounds through getDip2Pix to 1px at density 1 and to 2px at
                // density 3.
                FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                dividerParams.leftMargin = 0;
                dividerParams.topMargin = getDip2Pix(28) + currentHeight;
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
                contentHolder.addView(divider);

                //供应商标题
                t = new TextView(this.context);
                t.setMaxLines(1);
                t.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(38) + currentHeight;
                t.setLayoutParams(flp);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                t.setText("供应商：");
                contentHolder.addView(t);
                //供应商
                LetterSpacingTextView spt = new LetterSpacingTextView(this.context);
                // The value views use LetterSpacingTextView with 1.5f spacing, while the label
                // views are plain TextViews.
                spt.setLetterSpacing(1.5f);
                spt.setId(1004);
                spt.setMaxLines(1);
                spt.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = currentHeight + getDip2Pix(38);
                spt.setLayoutParams(flp);
                spt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentHolder.addView(spt);

                //单价数量标题
                t = new TextView(this.context);
                t.setMaxLines(1);
                t.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(81);
                t.setLayoutParams(flp);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                t.setText("单价数量：");
                contentHolder.addView(t);
                //单价数量
                spt = new LetterSpacingTextView(this.context);
                spt.setLetterSpacing(1.5f);
                spt.setId(1005);
                spt.setMaxLines(1);
                spt.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = getDip2Pix(81);
                spt.setLayoutParams(flp);
                spt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentHolder.addView(spt);

                t = new TextView(this.context);
                t.setMaxLines(1);
                t.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(109);
                t.setLayoutParams(flp);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                t.setText("总金额：");
                contentHolder.addView(t);
                //总金额
                spt = new LetterSpacingTextView(this.context);
                spt.setLetterSpacing(1.5f);
                spt.setId(1006);
                spt.setMaxLines(1);
                spt.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = getDip2Pix(109);
                spt.setLayoutParams(flp);
                spt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentHolder.addView(spt);

                t = new TextView(this.context);
                t.setMaxLines(1);
                t.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(137);
                t.setLayoutParams(flp);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                t.setText("存放地点：");
                contentHolder.addView(t);
                //存放地点
                spt = new LetterSpacingTextView(this.context);
                spt.setLetterSpacing(1.5f);
                spt.setId(1007);
                spt.setMaxLines(1);
                spt.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = getDip2Pix(137);
                spt.setLayoutParams(flp);
                spt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentHolder.addView(spt);

                //最多三行的说明文字
                spt = new LetterSpacingTextView(this.context);
                spt.setLetterSpacing(1.5f);
                spt.setId(1008);
                spt.setMaxLines(3);
                spt.setEllipsize(TextUtils.TruncateAt.END);
                spt.setTextColor(Color.parseColor("#505050"));
                spt.setLineSpacing(0, 1.2f);
                flp = new FrameLayout.LayoutParams(txtWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(165);
                flp.bottomMargin = getDip2Pix(12);
                spt.setLayoutParams(flp);
                spt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentHolder.addView(spt);
            } else {
                // A recycled cell is assumed to have the structure built above: a LinearLayout
                // whose first child is the FrameLayout holding the views with ids.
                leftConvertView = (LinearLayout) convertView;
            }
            FrameLayout contentHolder = (FrameLayout) leftConvertView.getChildAt(0);
            leftConvertView.setTag(position);

            FrameLayout l = (FrameLayout) contentHolder.findViewById(1001);
            // Rebinds the existing icon view to this row's fields 7 and 8 rather than building a
            // new one.
            uim.getIconViewById(iContext, l, items[7], items[8]);

            TextView titleText = (TextView) contentHolder.findViewById(1002);
            titleText.setText(items[0]);
            TextView timeText = (TextView) contentHolder.findViewById(1003);
            timeText.setText(items[1]);

            //供应商
            LetterSpacingTextView itemText = (LetterSpacingTextView) contentHolder.findViewById(1004);
            itemText.setText(items[2]);
            //单价数量
            itemText = contentHolder.findViewById(1005);
            itemText.setText(items[3]);
            //总金额
            itemText = contentHolder.findViewById(1006);
            itemText.setText(items[4]);
            //存放地点
            itemText = contentHolder.findViewById(1007);
            itemText.setText(items[5]);

            itemText = contentHolder.findViewById(1008);
            itemText.setText(items[6]);
            return leftConvertView;
        }
    }

    /**
     * Makes sure the scroll listener is attached once, and only after a response has produced at
     * least one row.
     */
    private boolean isAddList = false;

    @Override
    public boolean doKeyBack() {
        return true;
    }

    /**
     * Field initializers run when the object is constructed, so this exists before getView creates
     * the adapter that calls it.
     */
    private final UserIconManage uim = new UserIconManage();

    /**
     * Redraws the list when an icon download finishes. Any exception from notifyDataSetChanged is
     * swallowed.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int id, String[] params) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Attached only by doFetchAction. It does nothing once dataSearch reports the end of the data.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (dataSearch.isEnd()) {
                return;
            }
            if (scrollState == SCROLL_STATE_IDLE) {
                // getCount here includes the header and footer rows, so this is true when the
                // status footer is the last row showing.
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    //此处为加载更多数据的方法
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The index parameter is the number of rows already held. For example, after
                    // two full pages it is url + "&index=16".
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if (i + i1 == i2 && flag == false) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    /**
     * A nonzero result only updates the status text and leaves the rows as they are. On success,
     * the XML is parsed and appended, the end-of-data flag is set if needed, and the list is
     * redrawn.
     */
    public void doFetchAction(int requestId, int result, String msg) {
        if (result != 0) {
            this.statusBar.setText("数据加载失败，系统自动重试");
            this.statusBar.setTextColor(Color.RED);
            return;
        }
        boolean failed = false;
        try {
            ArrayList<String[]> array = XmlParser.readXmlData(msg);

            ArrayList<String[]> data = this.dataSearch.getData();
            // refresh sets this mark, so the first successful response after a refresh replaces
            // the old rows instead of adding to them. A failed parse leaves the mark set for the
            // next response.
            if (this.dataSearch.hasClearMark()) {
                data.clear();
                this.dataSearch.setEnd(false);
            }
            for (int i = 0; i < array.size(); i++) {
                data.add(array.get(i));
            }
            if (data.size() > 0 && !isAddList) {
                //判断下去有内容才设置滚动监听
                this.listView.setOnScrollListener(this.listScroll);
                isAddList = true;
            }
            // A page of fewer than 8 rows marks the end. For example, a page of 5 ends paging. If
            // a full page of 8 happens to be the last one, the next request returns 0 rows and
            // ends it then.
            if (array.size() < 8) {
                this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                this.statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
                this.dataSearch.setEnd(true);
            }
            if (this.dataSearch.hasClearMark()) {
                this.dataSearch.setClearMark(false);
            }
        } catch (Exception e) {
            Log.e("test1", "parse failed", e);
            failed = true;
            this.statusBar.setText("数据加载失败");
            this.statusBar.setTextColor(Color.RED);
        }
        try {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        //还没有加载完
        if (!this.dataSearch.isEnd() && !failed) {
            this.statusBar.setText("");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    private float scale = 0;

    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncating. For example, 15dp at
     * density 2.75 gives 41.25 + 0.5, which truncates to 41.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5f);
    }

    private int txtWidth = 0;

    /**
     * Sets the search text as the filter on dataSearch and redraws. The status text then shows the
     * end-of-data count, or is cleared, based on the end flag at that moment.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            dataSearch.setFilter(charSequence.toString());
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
    };

    /**
     * Runs from the search bar created in getView, so httpFetch already exists here. It resets the
     * search method, redraws, and removes the fetch parameters.
     */
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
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
    };

    /**
     * Requires getView to have run first. It sets the clear mark, restores the base URL without
     * the "&index=" suffix, and resumes the fetch, so the next response replaces the list from its
     * first page.
     */
    public void refresh(){
        this.dataSearch.setClearMark(true);
        this.httpFetch.changeFetchUrl(this.url);
        this.httpFetch.doResume();
    }
}
