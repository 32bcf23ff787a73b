/*
 * Builds a scrollable list of sales opportunity records that are loaded page by page over HTTP and
 * shown as cards below a title bar and a search bar. getView creates the whole view tree once,
 * starts the HttpFetch, and registers this object as its callback, so each response arrives in
 * doFetchAction. doFetchAction parses the XML and appends rows to the list held by dataSearch,
 * which the adapter, the item click handler and the paging scroll listener all read. Scrolling to
 * the footer asks for the next page by passing the current row count as an offset, and a page
 * shorter than 8 rows ends paging. The search bar listeners change the fetch parameters and the
 * filter, and the host activity drives doResume, doPause and endTask.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * Implements HttpFetchAction so that the HttpFetch created in getView can report every response
 * through doFetchAction.
 */
public class BusinessList implements HttpFetchAction {
    private Activity activity;
    /**
     * Defaults only; the constructor always replaces both, and url is reused as the base address
     * for the first page, refresh and searches.
     */
    private String title = "", url = "1.xml?idx=2";
    private TopNavigator header;
    /**
     * Screen size in pixels, read in getView; w sets the width of the list, the footer and the row
     * columns.
     */
    private int w = 0, h = 0;
    /**
     * Holds the loaded rows as String arrays, along with the end, clear and filter state that
     * paging and search read and change.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1,2});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private int leftMargin = 0;
    private int leftContentMargin = 0;
    private TextView statusBar;
    private View divPad;
    private String subTitle = "销售商机";
    /**
     * The "新增" header button opens the add template with isAdd true, which gives the web page a
     * save button.
     */
    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toWebPage("gettemplate.jsp?temp_Id=2093", true);
        }
    };
    /**
     * Created on the first call to toWebPage and then reused, so each call overwrites the fields
     * it sets.
     */
    private WebParameter webParameter = null;

    /**
     * Only stores the values; no view or fetch exists until getView runs.
     */
    public BusinessList(String title, String url) {
        this.title = title;
        this.url = url;
    }
    /**
     * Hides the soft keyboard before finishing, because the search bar may still hold focus when
     * the user leaves.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };
    /**
     * Returns the cached layout on later calls, so the list, adapter and fetch are built only
     * once. refresh and the search listeners use httpFetch and statusBar, so getView must run
     * before any of them.
     */
    public View getView(Activity activity) {
        if (main!=null) return main;
        this.activity = activity;
        DisplayMetrics displayMetrics = activity.getBaseContext().getResources().getDisplayMetrics();
        w = displayMetrics.widthPixels;
        h = displayMetrics.heightPixels;
        // scale has to be set before the first getDip2Pix call below; with a density of 2,
        // getDip2Pix(15) gives 30 pixels.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftContentMargin = getDip2Pix(15);
        // Text width is the screen width minus 15dp on each side; for example 1080 - 45*2 = 990
        // pixels at density 3.
        txtWidth = w - getDip2Pix( 15)*2;
        leftMargin = getDip2Pix(15);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mLP = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT);
        main.setLayoutParams(mLP);
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);

        TextView btView = new TextView(activity);
        btView.setTextColor(Color.parseColor("#FFFFFF"));
        btView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btView.setText("新增");
        btView.setGravity(Gravity.CENTER);
        header.setRightView(btView);
        btView.setOnClickListener(showAdd);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // The header height is read now and passed to ViewSizeObserve at the end of the method.
        int headHeight = header.getHeight();
        // The same id is set on the list and handed to ViewSizeObserve, so the two values must
        // match.
        int viewId = 9001;

        listView = new ListView(activity);
        listView.setId(viewId);
        LinearLayout layout = new LinearLayout(activity);

        // The search bar becomes a list header, so it scrolls with the rows and takes list
        // position 0.
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);
        layout.addView(searchBar.getHeadView());
        layout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // Because the header takes a position, row positions are offset by one; the click handler
        // therefore reads the row index from the view tag and not from position.
        listView.addHeaderView(layout);

        // 隐藏掉最上面的分隔线
        listView.setHeaderDividersEnabled(false);
        // 点击高亮设置
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT);
        listView.setLayoutParams(lP);
        Drawable drawable = new ColorDrawable(Color.parseColor("#E7E7E7"));
        // Dividers are a flat grey strip with a height of 21 raw pixels, not dp, so their
        // thickness changes with screen density.
        InsetDrawable insetDrawable = new InsetDrawable(drawable, 0,0,0,0);
        listView.setDivider(insetDrawable);
        listView.setDividerHeight(21);

        FrameLayout statusBarLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams statusBarLayoutLP = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The footer is tall enough to clear the bottom navigator plus 70dp, which keeps the
        // status text above it.
        statusBarLayoutLP.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusBarLayoutLP);
        statusBarLayout.addView(statusBar);
        // A 1-pixel line at the top of the footer, indented 15dp; showStatusBarTopLine shows or
        // hides it depending on whether there are rows.
        divPad = new View(activity);
        FrameLayout.LayoutParams padLP = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        padLP.width = w;
        padLP.height = 1;
        padLP.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(padLP);
        statusBarLayout.addView(divPad);
        listView.setBackgroundColor(Parameter.mainColor);
        // The footer is always the last list position, which the scroll listener compares with the
        // last visible position.
        listView.addFooterView(statusBarLayout);
        listView.setFooterDividersEnabled(false);

        // 设置点击事件，进入详情页
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows built by the adapter carry a tag, so taps on the search header or the
                // status footer return here.
                String intentR = (String)view.getTag();
                if (intentR==null) return;
                int index = Integer.parseInt(intentR);
                // The tag indexes straight into the loaded rows, and element 0 of a row is sent as
                // the guid of the detail page.
                String[] tmp = dataSearch.getData().get(index);
                toWebPage("gettemplate.jsp?temp_Id=2097&guid="+tmp[0], false);
            }
        });

        // Type 1 is passed back as the type argument of doFetchAction. The method starts as
        // WAIT_AFTER_FETCH, and doResume and doPause switch between the two modes later.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        ViewSizeObserve.createViewSizeObserve(main, viewId, headHeight);
        return main;

    }
    /**
     * The page settings travel through the static TempSaveObject.webParameter rather than through
     * the Intent, so they must be set before the activity starts.
     */
    private void toWebPage(String url, boolean isAdd) {
        if (webParameter == null) webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);
        if (isAdd) {
            webParameter.setRightButtonName("保存");
            webParameter.setNativeAlert(true);
            webParameter.setRightButtonJs("pageCall()");
            webParameter.setTitle("新增商机");
        } else {
            // Clearing the button name and script removes the save button that an earlier add page
            // may have left on the reused object.
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
        }

        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        // Started with request code 1000 and a right-to-left slide animation.
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    /**
     * Switches to CONTINUE_AFTER_FETCH before resuming, which undoes the waiting mode set in
     * getView or doPause.
     */
    public void doResume() {
        if (httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }

    }

    public void endTask() {
        if (httpFetch!=null) {
            httpFetch.endTask();
        }

    }
    /**
     * Only changes the fetch mode; it does not end the task, which is left to endTask.
     */
    public void doPause() {
        if (httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }

    }
    /**
     * The clear mark makes the next response replace the rows instead of adding to them. Resetting
     * the end flag turns scroll paging back on, and the base url without an index asks for the
     * first page again.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
    // 显示状态条上部的线
    private void showStatusBarTopLine(boolean isShow) {
        if (isShow) {
            divPad.setVisibility(View.VISIBLE);
        } else {
            divPad.setVisibility(View.GONE);
        }
    }

    @Override
    public void doFetchAction(int type, int netStatus, String r) {
        // The line depends on rows loaded before this response, so it appears even when this
        // response fails.
        if (dataSearch.getData().size()>0) { //显示分割线
            showStatusBarTopLine(true);
        }
        // A nonzero status leaves the rows and the end flag as they are and only shows the retry
        // text; this method itself does not schedule another request.
        if (netStatus!=0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        try {
            ArrayList<String[]> subItems = XmlParser.readXmlData(r);


            ArrayList<String[]> data = dataSearch.getData();
            // The clear mark is used once: the old rows are dropped just before the new page is
            // added, and the mark is reset.
            if (dataSearch.hasClearMark()) {
                data.clear();
                dataSearch.setClearMark(false);
            }
            for (int i=0;i<subItems.size();i++) {
                data.add(subItems.get(i));
            }

            // The paging scroll listener is attached only after the first non-empty response, so
            // an empty list never asks for more pages.
            if (data.size() > 0) {
                if (!isAddList) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }
            }

            // A short page means the server has no more rows; for example, 5 new rows after 16
            // earlier ones shows "共21条" and sets end. A last page of exactly 8 rows causes one
            // more request that returns 0 rows and then ends paging.
            if (subItems.size()<8) {
                if (data.size()>0) {
                    showStatusBarTopLine(true);
                }
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
                dataSearch.setEnd(true);
            }
        } catch (Exception e) {
            Log.e("test1", "readXmlData", e);
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            return;
        }
        try {
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {}
        // While more pages remain, the status text is blanked after every successfully parsed
        // response.
        if (!dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }
    private boolean isAddList = false;
    /**
     * Fetches the next page when scrolling stops with the footer visible. getCount includes the
     * header and footer; with 8 rows, the count is 10 and the footer is position 9.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the end flag is set, scrolling never starts another request until refresh
            // resets it.
            if (dataSearch.isEnd()) return;
            if (scrollState==0) {
                if (listView.getLastVisiblePosition()==(listView.getCount()-1)) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The offset is the number of rows already loaded; with 16 rows the request
                    // adds "&index=16", and doFetchAction appends the result.
                    httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //判断是否滚动到底部
            if ((firstVisibleItem+visibleItemCount)==totalItemCount && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    /**
     * Reads dataSearch.getData() on every call, so any change to those rows must be followed by
     * notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int i) {
            return dataSearch.getData().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * New rows are built with fixed child ids 1001 to 1006, and recycled rows are found by
         * those ids and get new text. Each data array needs at least 7 elements, because indices 1
         * to 6 are shown here and index 0 is used on click.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] data = getItem(i);
            FrameLayout layout = null;
            if (view==null) {
                layout = new FrameLayout(context);
                int contentMargin = getDip2Pix(15); //左右两边的位置
                int space = getDip2Pix(8);
                TextView v = new TextView(context);
                // 这里绘制客户名称
                v.setEllipsize(TextUtils.TruncateAt.END);
                v.getPaint().setFakeBoldText(true); //设置为粗体
                // These ids must match the findViewById calls in the recycled-row branch, or a
                // reused row would keep stale text.
                int id = 1001;
                v.setId(id);
                v.setSingleLine();
                v.setTextColor(Color.parseColor("#404040"));
                v.setLineSpacing(0f, 1.2f);
                space = getDip2Pix(10);
                FrameLayout.LayoutParams lP = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(25));

                lP.topMargin = contentMargin;
                lP.leftMargin = leftContentMargin;
                lP.bottomMargin = contentMargin;
                v.setLayoutParams(lP);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                v.setText(data[1]);
                layout.addView(v);
                // 绘制日期
                v = new TextView(context);
                id = 1002;
                v.setId(id);
                v.setSingleLine(false);
                v.setMaxLines(1);
                v.setTextColor(Color.parseColor("#717171"));
                v.setLineSpacing(0f, 1.2f);
                FrameLayout.LayoutParams lP2 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                lP2.topMargin = contentMargin;
                // Places the date 95dp in from the right edge with a width of 80dp, which leaves a
                // 15dp right margin; at density 2 with w = 720, it spans pixels 530 to 690.
                lP2.leftMargin = w - getDip2Pix(95);
                v.setLayoutParams(lP2);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                v.setText(data[2]);
                layout.addView(v);
                //预计金额
                v = new TextView(context);
                v.getPaint().setFakeBoldText(true);
                id = 1003;
                v.setId(id);
                v.setSingleLine();
                v.setTextColor(Color.parseColor("#404040"));
                v.setLineSpacing(0f, 1.2f);
                FrameLayout.LayoutParams lP3 = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(25));
                // The amount line starts 42dp from the top, just below the name, which spans 15dp
                // to 40dp.
                lP3.topMargin = getDip2Pix(42);
                lP3.leftMargin = leftContentMargin;
                lP3.bottomMargin = contentMargin;
                v.setLayoutParams(lP3);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                v.setText("预计金额："+data[3]);
                layout.addView(v);

                // 这里是内容区
                LinearLayout ll1 = new LinearLayout(context);
                ll1.setOrientation(LinearLayout.VERTICAL);
                FrameLayout.LayoutParams lP4 = new FrameLayout.LayoutParams(w-leftContentMargin, ViewGroup.LayoutParams.WRAP_CONTENT);


                // The content starts at 60dp + 15dp = 75dp, below the amount line, which ends at
                // 67dp.
                lP4.topMargin = getDip2Pix(60)+contentMargin; //内容与顶端的距离
                lP4.bottomMargin = contentMargin;
                lP4.leftMargin = leftContentMargin;
                ll1.setLayoutParams(lP4);
                layout.addView(ll1);
                //备注
                LetterSpacingTextView v4 = new LetterSpacingTextView(context);
                v4.setLetterSpacing(1.5f); //设置字间距
                LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(txtWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                lll.bottomMargin = contentMargin/2;
                v4.setLayoutParams(lll);
                id = 1004;
                v4.setId(id);
                v4.setTextColor(Color.parseColor("#717171"));
                v4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                v4.setText(data[4]);
                ll1.addView(v4);

                //底部内容区---start
                FrameLayout ll1_2 = new FrameLayout(context);
                LinearLayout.LayoutParams lP5 = new LinearLayout.LayoutParams(w-leftContentMargin, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll1_2.setLayoutParams(lP5);
                ll1.addView(ll1_2);

                // 预计时间
                v = new TextView(context);
                id = 1005;
                v.setId(id);
                v.setSingleLine();
                v.setTextColor(Color.parseColor("#717171"));
                v.setLineSpacing(0f, 1.2f);
                FrameLayout.LayoutParams lP1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                v.setLayoutParams(lP1);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                v.setText("预计成交："+data[5]);
                ll1_2.addView(v);
                // 负责人
                v = new TextView(context);
                v.setTextColor(Color.parseColor("#717171"));
                v.setText("负责人：");
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                FrameLayout.LayoutParams lP2_1 = new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(20));
                // The owner label starts 13dp right of the screen centre, and its value starts at
                // 70dp, after the 60dp-wide label.
                lP2_1.leftMargin = w/2+getDip2Pix(13);
                v.setLayoutParams(lP2_1);
                ll1_2.addView(v);
                v = new TextView(context);
                id = 1006;
                v.setId(id);
                v.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams lP3_1 = new FrameLayout.LayoutParams(getDip2Pix(150), getDip2Pix(20));
                lP3_1.leftMargin = w/2+getDip2Pix(70);
                v.setLayoutParams(lP3_1);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                v.setText(data[6]);
                ll1_2.addView(v);

                // The tag is set on every bind, because a recycled view may now show a different
                // row index.
                layout.setTag(""+i);
            } else {
                layout = (FrameLayout) view;
                TextView v = (TextView) layout.findViewById(1001);
                v.setText(data[1]);
                v = (TextView) layout.findViewById(1002);
                v.setText(data[2]);
                v = (TextView) layout.findViewById(1003);
                v.setText("预计金额："+data[3]);
                LetterSpacingTextView v4 = (LetterSpacingTextView) layout.findViewById(1004);
                v4.setText(data[4]);
                v = (TextView) layout.findViewById(1005);
                v.setText("预计成交："+data[5]);
                v = (TextView) layout.findViewById(1006);
                v.setText(data[6]);
                layout.setTag(""+i);
            }
            return layout;
        }
    }
    private float scale = 0;
    /**
     * Rounds to the nearest pixel; for example, 15dp at density 1.5 is 22.5 + 0.5 = 23 pixels.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip*scale+0.5);
    }
    /**
     * Each keystroke updates the filter and redraws the list without a network request, then
     * updates the footer text and line from the end flag and the row count.
     */
    private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            dataSearch.setFilter(charSequence.toString());
            try {
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");

                showStatusBarTopLine(dataSearch.getData().size()>0);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };
    private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String s) {
            // Blank or whitespace-only input is ignored, so the fetch parameters stay as they
            // were.
            if (s.trim().equals("")) return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            // Old parameters are cleared first, so only the latest key is sent, and the base url
            // asks for results from the first page.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", s);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };
    /**
     * Cancelling sets method 0 back, redraws the list and removes the search parameters, but
     * starts no new request.
     */
    private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {}
            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };
}
