/*
 * Builds a paged, searchable list screen and opens a web form for a new or an existing record.
 * getView builds a header, a ListView with a search bar as its header row and a status text as its
 * footer, then starts an HttpFetch that reports back through doFetchAction. Parsed rows are string
 * arrays kept in one DataSearch object, which ListAdapter, the click listener, the paging offset
 * and the search listeners all read or change. Scrolling to the bottom fetches the next page at an
 * offset equal to the loaded row count, and a page of fewer than 8 rows marks the end. getView
 * must run before refresh or any search callback, because those use httpFetch and statusBar
 * without null checks.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class KqbkList implements HttpFetchAction {
    private String title = "";
    /**
     * Paging appends "&index=" plus the row count to this value, which assumes it already carries
     * a query string.
     */
    private String url = "1.xml?idx=2";

    /**
     * Screen size in pixels, set in getView; the adapter uses w to place the date and status views
     * from the right edge.
     */
    private int w = 0, h = 0;
    /**
     * Holds the loaded rows and the filter and search state; getData() is what the adapter shows
     * and what the paging offset counts.
     */
    private DataSearch dataSearch = new DataSearch(4, new int[]{0,1});
    private Activity activity;
    /**
     * Cached by getView, so later calls return the same tree and ignore their activity argument.
     */
    private LinearLayout main = null;
    private TopNavigator header;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;

    private int leftMargin = 0;
    private View divPad;
    private TextView statusBar;
    /**
     * Title given to the web page when an existing record is opened.
     */
    private String subTitle = "补卡申请";
    /**
     * Created on first use and reused, so a value set by one opening stays until a later opening
     * overwrites it.
     */
    private WebParameter webParameter = null;

    public KqbkList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public View getView(Activity activity) {
        if(main != null) return main;
        this.activity = activity;

        DisplayMetrics dm = activity.getBaseContext().getResources().getDisplayMetrics();
        w = dm.widthPixels;
        h = dm.heightPixels;
        // scale must be set before any getDip2Pix call; at density 2.0, leftMargin is 30 px and
        // txtWidth on a 1080 px screen is 1080 - 170 = 910 px.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth = w - getDip2Pix(85);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainlp);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        TextView itemAdd = new TextView(activity);
        itemAdd.setTextColor(Color.parseColor("#FFFFFF"));
        itemAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        itemAdd.setText("新增");
        itemAdd.setGravity(Gravity.CENTER);
        header.setRightView(itemAdd);
        itemAdd.setOnClickListener(showAdd);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int headerHeight = header.getHeight();

        listView = new ListView(activity);
        // ViewSizeObserve looks the list up by this id at the end of getView.
        listView.setId(9001);

        LinearLayout searchPane = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);
        searchPane.addView(searchBar.getHeadView());
        searchPane.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // Because the search bar is list row 0, list positions are offset by one, so row clicks
        // read the data index from the view tag instead of the position.
        listView.addHeaderView(searchPane);
        listView.setHeaderDividersEnabled(false);

        // An empty ColorDrawable shows no highlight when a row is pressed.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp);

        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#E7E7E7"));
        InsetDrawable drawableInset = new InsetDrawable(drawable, 0, 0, 0, 0);
        listView.setDivider(drawableInset);
        // Divider height is in raw pixels, not converted from dip.
        listView.setDividerHeight(21);

        FrameLayout statusBarLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams sblp = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        // Footer height is MainPageActivity.bottomNavigator plus 70, converted from dip as one
        // value.
        sblp.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(sblp);
        statusBarLayout.addView(statusBar);

        divPad = new View(activity);
        FrameLayout.LayoutParams padlp = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        padlp.width = w;
        padlp.height = 1;
        // A 1 px grey line across the top of the footer, indented by leftMargin;
        // showStatusBarTopLine shows or hides it.
        padlp.leftMargin = leftMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(padlp);
        statusBarLayout.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(statusBarLayout);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Header and footer rows carry no tag
                String tag = (String)view.getTag();
                if(tag == null) return;
                // The tag is the row index into dataSearch.getData(), written by
                // ListAdapter.getView.
                int index = Integer.parseInt(tag);
                final String data[] = dataSearch.getData().get(index);
                // Column 4 goes into the guid parameter and column 8 is passed as flow_no, and a
                // non-empty flow_no opens the page in view mode.
                toWebPage("gettemplate.jsp?temp_Id=2002&guid=" + data[4], data[8]);
            }
        });

        // Results come back to doFetchAction with fetch id 1; the fetch starts in WAIT_AFTER_FETCH
        // mode, which doPause restores and doResume replaces with CONTINUE_AFTER_FETCH.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
        return main;
    }

    /**
     * A non-empty flow_no opens a view page that has no send button and carries a ProcTraceButton
     * holding flow_no. A null or empty flow_no opens a new form whose send button runs sendNew()
     * in the page.
     */
    private void toWebPage(String url, String flow_no){
        if(webParameter == null){
            webParameter = new WebParameter();
        }

        webParameter.setRemainWebHead(false);
        if(flow_no != null && !"".equals(flow_no)) {
            // 历史
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
            webParameter.setWfProcess(false);

            // 视图
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(flow_no);
        } else {
            // 新增
            webParameter.setTitle("补卡申请");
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
        // The parameters travel in a static field rather than in the Intent, so the field must be
        // set before the activity starts; the result comes back with request code 1000.
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }

    public void doResume() {
        // The null check covers lifecycle calls made before getView has created the fetch.
        if(httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
        if(httpFetch != null) {
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if(httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    private void showStatusBarTopLine(boolean show) {
        if(show) {
            divPad.setVisibility(View.VISIBLE);
        } else {
            divPad.setVisibility(View.GONE);
        }
    }

    @Override
    public void doFetchAction(int fetchId, int fetchResult, String messageBody) {
        // Checked before the result, so the line shows whenever earlier rows exist, even when this
        // fetch failed.
        if(dataSearch.getData().size() > 0) {
            showStatusBarTopLine(true);
        }

        if(fetchResult != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            ArrayList<String[]> data = XmlParser.readXmlData(messageBody);
            ArrayList<String[]> dspData = dataSearch.getData();
            // refresh sets the clear mark so that the first page it fetches replaces the old rows
            // instead of being added after them.
            if(dataSearch.hasClearMark()) dspData.clear();
            for (int i = 0; i < data.size(); i++) {
                dspData.add(data.get(i));
            }

            // The scroll listener is attached once, after the first non-empty result, so an empty
            // list never asks for another page.
            if(dspData.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // Fewer than a full page means the server has no more rows
            if(data.size() < 8) {
                if(dspData.size() > 0) {
                    showStatusBarTopLine(true);
                }
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + dspData.size() + "条。");
                dataSearch.setEnd(true);
            }

            // The mark is cleared only after a successful parse; when parsing throws it stays set,
            // so the next good page still replaces the rows.
            if(dataSearch.hasClearMark()) dataSearch.setClearMark(false);
        } catch (Exception ex) {
            Log.e("test1", "parse failed", ex);
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            if(adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception ex) { }

        // When the end has been reached the status keeps its total-count message; otherwise it is
        // blanked once rows arrive.
        if(!dataSearch.isEnd()) statusBar.setText("");
    }

    private boolean isAddList = false;
    private UserIconManage uim = new UserIconManage();
    /**
     * Redraws the rows when icon downloads finish; ListAdapter's constructor registers it on uim.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try {
                if(adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception ex) { }
        }
    };

    private View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toWebPage("gettemplate.jsp?temp_Id=2076",null);
        }
    };

    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard, which the search bar may have opened, before the activity
            // closes.
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //强制隐藏键盘
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * Paging is triggered when scrolling stops, not during onScroll.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(dataSearch.isEnd()) return;

            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // getCount includes the search header and the status footer, so this is true when
                // the footer row is visible.
                if(listView.getLastVisiblePosition() == listView.getCount() - 1) {//滚动到底部
                    statusBar.setTextColor( Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The offset is the number of loaded rows, e.g. with 16 rows the request ends
                    // in "&index=16".
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                if (listView.getFirstVisiblePosition() == 0) {//滚动到顶部

                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if((firstVisibleItem + visibleItemCount) == totalItemCount && !flag) {
                flag = true; //表示已经滑动到底部了
            } else {
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    private float scale = 0;

    /**
     * Rounds to the nearest pixel by adding 0.5 and truncating, e.g. 85 dp at density 2.75 gives
     * 233.75 + 0.5 = 234.25, so 234 px; before getView sets scale the result is 0.
     */
    public int getDip2Pix(double dip)    {
        return (int)(dip * scale + 0.5);
    }

    /**
     * Shows dataSearch.getData() directly, so any change to that list must be followed by
     * notifyDataSetChanged. Each row is a recycled FrameLayout whose children are found by the
     * fixed ids 1001 to 1006, created on first use and only refilled afterward.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        /**
         * These initializers call getDip2Pix, so the adapter must be built after scale is set, as
         * getView does.
         */
        private int mh = getDip2Pix(81);
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context) {
            this.context = context;
            // The listener is set on the shared uim, so icon downloads for any row redraw the
            // whole list.
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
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
        public View getView(int i, View view, ViewGroup parent) {
            String[] itemData = getItem(i);

            FrameLayout cell;
            if (view == null) cell = new FrameLayout(context);
            else cell = (FrameLayout)view;

            FrameLayout headPic = (FrameLayout) cell.findViewById(1001);
            // Columns 6 and 3 select the icon; the view is added to the cell only when the cell
            // has no view with id 1001.
            FrameLayout headView = uim.getIconViewById(iContext, headPic, itemData[6], itemData[3]);
            FrameLayout.LayoutParams lp = null;
            if (headPic == null) {
                headView.setId(1001);
                lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = getDip2Pix(17);
                lp.leftMargin = leftMargin;
                headView.setLayoutParams(lp);
                cell.addView(headView);
            }

            TextView item = (TextView) cell.findViewById(1002);
            if (item == null) {
                item = new TextView(context);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setId(1002);
                item.setSingleLine();
                item.setTextColor(Color.parseColor("#454545"));
                lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(25));
                // Top margin reuses leftMargin, so the name line starts 15 dp from the top.
                lp.topMargin = leftMargin;
                lp.leftMargin = cLeftMargin;
                item.setLayoutParams(lp);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                item.setText(itemData[0]);
                cell.addView(item);
            } else {
                item.setText(itemData[0]);
            }

            item = (TextView) cell.findViewById(1003);
            if (item == null) {
                item = new TextView(context);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setId(1003);
                item.setSingleLine();
                item.setTextColor(Color.parseColor("#717171"));
                lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(24));
                // Placed 23 dp under the name line, which is 25 dp tall, so the two lines overlap
                // by 2 dp.
                lp.topMargin = leftMargin + getDip2Pix(23);
                lp.leftMargin = cLeftMargin;
                item.setLayoutParams(lp);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                item.setText(itemData[7]);
                cell.addView(item);
            } else {
                item.setText(itemData[7]);
            }

            TextView date = (TextView) cell.findViewById(1004);
            if (date == null) {
                date = new TextView(context);
                date.setId(1004);
                date.setTextColor(Color.parseColor("#717171"));
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                date.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                date.setText(itemData[2]);

                lp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(24));
                lp.topMargin = leftMargin;
                // Left edge is w minus 15 dp minus 106 dp; at density 2.0 on 1080 px that is 1080
                // - 30 - 212 = 838, and the 80 dp box ends at 998.
                lp.leftMargin = w - leftMargin - getDip2Pix(106);
                date.setLayoutParams(lp);
                cell.addView(date);
            } else {
                date.setText(itemData[2]);
            }

            TextView checkStatus = (TextView) cell.findViewById(1005);
            if (checkStatus == null) {
                checkStatus = new TextView(context);
                // Negative top padding is in raw pixels.
                checkStatus.setPadding(0, -4, 0, 0);
                checkStatus.setId(1005);
                checkStatus.setTextColor(Color.WHITE);
                checkStatus.setGravity(Gravity.CENTER);
                checkStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                UITools.setCheckStatus(checkStatus, itemData[5]);
                lp = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                checkStatus.setLayoutParams(lp);
                // The margins are set after setLayoutParams but still take effect, because the
                // view keeps this same params object and is laid out after being added. The 16 dp
                // dot ends at w minus leftMargin.
                lp.leftMargin = w - leftMargin - getDip2Pix(16);
                lp.topMargin = getDip2Pix(19);
                cell.addView(checkStatus);
            } else {
                UITools.setCheckStatus(checkStatus, itemData[5]);
            }

            LetterSpacingTextView content = (LetterSpacingTextView) cell.findViewById(1006);
            if (content == null) {
                content = new LetterSpacingTextView(context);
                content.setLetterSpacing((float)1.5);

                content.setId(1006);
                content.setMaxLines(2);
                content.setEllipsize(TextUtils.TruncateAt.END);
                content.setTextColor(Color.parseColor("#717171"));

                content.setLineSpacing(0, 1.2f);

                int dt1Top = getDip2Pix(70);
                // Width txtWidth is w minus 85 dp; starting at the 70 dp margin, the text stops 15
                // dp from the right edge.
                lp = new FrameLayout.LayoutParams(txtWidth, LayoutParams.WRAP_CONTENT);
                lp.topMargin = dt1Top;
                lp.leftMargin = cLeftMargin;
                lp.bottomMargin = getDip2Pix(20);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                content.setText(itemData[1]);
                content.setLayoutParams(lp);
                cell.addView(content);
            } else {
                content.setText(itemData[1]);
            }

            // Row index, read back by the item click listener
            cell.setTag("" + i);
            return cell;
        }
    }

    /**
     * Sets the clear mark and restarts from the base URL with no index, so the next result
     * replaces the list; httpFetch must already exist.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Filters the rows already loaded without fetching. The status then shows the count getData
     * returns, or it is blanked while more pages remain.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                showStatusBarTopLine(dataSearch.getData().size() > 0);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String filter) {
            // A blank or all-space query is ignored.
            if(filter.trim().equals("")) return;

            dataSearch.setMethod(1);

            statusBar.setText("数据加载中...");
            // The key parameter replaces any earlier one, and the URL is reset to the base without
            // an index.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", filter);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    /**
     * Returns DataSearch to method 0 and drops the request parameters so later page fetches go out
     * without the key; nothing is fetched here.
     */
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }

            httpFetch.removeParams();
            if(dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };
}
