/*
 * Builds a screen of records that are fetched page by page over HTTP as XML and shown in a
 * ListView, with a search bar as its header and a status line as its footer. getView must run
 * first. It records the screen metrics, creates the adapter and starts the HttpFetch. Each
 * response returns through doFetchAction into the shared DataSearch row list, which the adapter,
 * the search listeners and the scroll listener all read. Scrolling to the bottom asks for the next
 * page with an index offset, refresh replaces the data, and tapping a row opens a web page built
 * from that row's first field.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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

public class AssetsTransferList implements HttpFetchAction, I_AssetsList {

    /**
     * Set only by getView; every callback below that uses it assumes getView has already run.
     */
    private Activity activity = null;
    private TopNavigator header = null;
    /**
     * Base fetch URL, replaced by the constructor argument; page requests append an index
     * parameter to it, and refresh goes back to it unchanged.
     */
    private String url="1.xml?idx=2";

    private int w = 0;
    private int h = 0;

    private TextView statusBar;

    /**
     * Holds the fetched rows, each a String array, together with the end, clear-mark and filter
     * state that the adapter, fetch callback and search listeners share.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1, 2});
    private LinearLayout main = null;

    private ListView listView = null;
    private ListAdapter adapter = null;

    private HttpFetch httpFetch = null;

    private int leftMargin = 0;

    private FrameLayout searchView = null;
    private String guid = null;
    private WebParameter webParameter = null;

    /**
     * Hides the soft keyboard before finishing so it does not stay open after this screen closes.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };
    public AssetsTransferList(String url, String guid) {
        this.url = url;
        this.guid = guid;
    }

    /**
     * Builds the layout once and caches it in main, so later calls return the same view without
     * creating a second adapter or restarting the fetch.
     */
    @Override
    public View getView(Activity activity) {
        if (this.main != null) {
            return this.main;
        }

        this.activity = activity;

        this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale has to be set here, before any getDip2Pix call below and before ListAdapter is
        // constructed, because both convert dp with it.
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        this.txtWidth = w - getDip2Pix(60);
        this.leftMargin = getDip2Pix(15);

        this.main = new LinearLayout(activity);
        this.main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        this.main.setLayoutParams(lp);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("调拨记录");
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // The header height is taken off the screen height to size the list, and is also passed to
        // ViewSizeObserve.
        int ctrlY0 = header.getHeight();


        listView =new ListView(activity);
        // ViewSizeObserve finds the list by this id 9001 at the end of getView, so the two values
        // must match.
        listView.setId(9001);

        LinearLayout lm = new LinearLayout(activity);
        CySearchBar cySearchBar = new CySearchBar(activity, header, listView);
        cySearchBar.setOnTextchangeListener(textchangeListener);
        cySearchBar.setOnCancelListener(cancelListener);
        searchView = (FrameLayout)cySearchBar.getHeadView();
        lm.addView(searchView);
        lm.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar sits in a list header, so it scrolls with the rows and takes adapter
        // position 0.
        listView.addHeaderView(lm);
        listView.setHeaderDividersEnabled(false);
        // A ColorDrawable created with no color is transparent, so tapped rows show no selector
        // highlight.
        listView.setSelector(new ColorDrawable());

        this.adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        lp = new LinearLayout.LayoutParams(w, h-ctrlY0);
        listView.setLayoutParams(lp);
        listView.setDivider(null);
        FrameLayout footView = new FrameLayout(activity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Footer height is the bottom navigator value plus 70 dp, converted together, which keeps
        // the status text clear of the bottom bar.
        flp.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(flp);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0" ,getDip2Pix(12)));
        footView.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footView);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only data rows carry an Integer tag, the data index set by ListAdapter.getView.
                // Header and footer have no tag and are ignored. The tag is used instead of
                // position because position also counts the header row.
                Integer p = (Integer) view.getTag();
                if (null == p) {
                    return;
                }
                String[] item = dataSearch.getData().get(p);
                // The record's first field, item[0], becomes the guid parameter of the template
                // page.
                toWebPage("gettemplate.jsp?temp_Id=2126&guid="+item[0]);
            }
        });
        // Token 1 is passed to the fetch. WAIT_AFTER_FETCH is the same mode doPause sets, while
        // doResume and the scroll listener later call doResume to request more.
        httpFetch = new HttpFetch(this.url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();
        this.main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(this.main, 9001, ctrlY0);
        return main;
    }
    /**
     * Reuses one WebParameter and rewrites every field on each call, so no setting from an earlier
     * tap carries over. It reaches MainWebActivity through the static TempSaveObject.webParameter,
     * which must be assigned before startActivityForResult. The result for request code 1000 goes
     * to this class's onActivityResult, which ignores it.
     */
    private void toWebPage(String url) {
        if (null == webParameter) {
            webParameter = new WebParameter();
        }
        webParameter.setTitle("调拨申请单");
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName(null);
        webParameter.setRightButtonJs(null);
        webParameter.setWfProcess(false);
        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetch to CONTINUE_AFTER_FETCH and resumes it. The null check covers calls made
     * before getView has created the fetch.
     */
    public void doResume() {
        if (this.httpFetch != null) {
            this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            this.httpFetch.doResume();
        }
    }

    /**
     * Puts the fetch back into the waiting mode that getView started it in.
     */
    public void doPause() {
        if(this.httpFetch != null) {
            this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    @Override
    public void doFetchAction(int token, int code, String message) {
        if (0 == code) {
            boolean failed = false;
            try {
                ArrayList<String[]> list = XmlParser.readXmlData(message);
                ArrayList<String[]> data = dataSearch.getData();
                // After refresh sets the clear mark, the old rows are dropped before the new page
                // is appended. If readXmlData throws, this line is never reached and the mark
                // stays set, so the next good response still clears.
                if (dataSearch.hasClearMark()) {
                    data.clear();
                }
                for (int i = 0; i < list.size(); i ++) {
                    data.add(list.get(i));
                }
                // The scroll listener is attached only once, at the first non-empty data, so an
                // empty list never triggers paging.
                if ((data.size() > 0) && (!isAddList)) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }
                // A page shorter than 8 rows marks the end. For example, pages of 8 and then 3
                // rows give 11 in total, set the end, and the status reads the total 11. If the
                // last page holds exactly 8, the end stays unset until the next request returns 0
                // rows.
                if (list.size() < 8) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
                    dataSearch.setEnd(true);
                }
                // The mark is reset only after the rows were replaced, so later pages append
                // instead of clearing.
                if (dataSearch.hasClearMark()) {
                    dataSearch.setClearMark(false);
                }
            } catch(Exception e) {
                Log.e("test1", "readXmlData failed", e);
                failed = true;
                statusBar.setText("数据加载失败");
                statusBar.setTextColor(Color.RED);
            }
            // Exceptions from the redraw are swallowed so the status update below still runs.
            try {
                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                }
            } catch(Exception e) {

            }
            // Blanks the loading text only when more pages remain and parsing worked, so the end
            // summary and the failure message both stay visible.
            if (!dataSearch.isEnd() && !failed) {
                statusBar.setText("");
            }
        } else {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        }
    }
    /**
     * Guards the one-time attachment of listScroll in doFetchAction.
     */
    private boolean isAddList = false;

    /**
     * Reads dataSearch.getData() live for count and items, so every change to that list must be
     * followed by notifyDataSetChanged. The fetch callback, both search listeners and the icon
     * download listener all do this.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        private int lx = 0;
        private int wx = 0;

        public ListAdapter(Context context) {
            super();
            this.context=context;
            // Needs scale, so the adapter can only be built inside getView. The constructor also
            // registers the download listener, so finished icon downloads redraw the list.
            this.iContext = userIconManage.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_SMALL);
            this.cellPadding = getDip2Pix(12);
            // Value column start and width. With scale 2 and a 1080 px screen, lx = 30 + 148 = 178
            // px and wx = 1080 - 178 - 30 - 24 = 848 px.
            this.lx = leftMargin + getDip2Pix(74);
            this.wx = w - lx - leftMargin - cellPadding;
            userIconManage.setOnDownloadListener(onDownloadListener);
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

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            String[] item = getItem(index);
            LinearLayout linearLayout = null;
            if (convertView == null) {
                linearLayout = new LinearLayout(context);
                linearLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));

                GradientDrawable drawableNormal = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout row = new FrameLayout(context);
                row.setBackground(drawableNormal);
                LinearLayout.LayoutParams loutLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                loutLayout.topMargin = cellPadding;
                loutLayout.rightMargin = cellPadding;
                loutLayout.leftMargin = cellPadding;

                row.setLayoutParams(loutLayout);

                linearLayout.addView(row);

                int yl = getDip2Pix(15);

                // Passing null lets the icon manager create the view; the bind step below passes
                // the existing view back to update it.
                FrameLayout userInfo = userIconManage.getIconViewById(iContext, null, item[8], item[9]);
                userInfo.setId(1001);
                FrameLayout.LayoutParams fParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fParam.leftMargin = leftMargin;
                fParam.topMargin = getDip2Pix(12);
                userInfo.setLayoutParams(fParam);
                row.addView(userInfo);

                TextView userName = new TextView(context);
                userName.setId(1002);
                userName.setMaxLines(1);
                userName.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(18));
                flp.leftMargin = leftMargin + getDip2Pix(36);
                flp.topMargin = getDip2Pix(7);
                userName.setLayoutParams(flp);
                userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.addView(userName);

                TextView assetsCount = new TextView(context);
                assetsCount.setId(1003);
                assetsCount.setMaxLines(1);
                assetsCount.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(18));
                flp.leftMargin = leftMargin + getDip2Pix(36);
                flp.topMargin = getDip2Pix(27);
                assetsCount.setLayoutParams(flp);
                assetsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row.addView(assetsCount);

                TextView stateName = new TextView(context);
                stateName.setId(1004);
                stateName.setGravity(Gravity.END);
                stateName.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
                // The 120 dp wide, end-aligned state text is placed so its right edge sits at w
                // minus leftMargin minus 25 dp, because 145 - 120 = 25.
                flp.leftMargin = w - leftMargin - getDip2Pix(145);
                flp.topMargin = yl;
                stateName.setLayoutParams(flp);
                stateName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.addView(stateName);

                View line = new View(context);
                flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                flp.leftMargin = 0;
                // The divider lies at 15 + 33 = 48 dp, just below the user and state lines.
                flp.topMargin = yl + getDip2Pix(33);
                line.setLayoutParams(flp);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));
                row.addView(line);

                // yl becomes 58 dp for the first detail line. The following lines use fixed tops
                // of 85, 113 and 141 dp, about 28 dp apart.
                yl += getDip2Pix(43);

                TextView assetsCodeTitle = new TextView(context);
                assetsCodeTitle.setMaxLines(1);
                assetsCodeTitle.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = yl;
                assetsCodeTitle.setLayoutParams(flp);
                assetsCodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                assetsCodeTitle.setText("资产编号：");

                row.addView(assetsCodeTitle);

                LetterSpacingTextView assetsCode = new LetterSpacingTextView(context);
                assetsCode.setLetterSpacing(1.5f);
                assetsCode.setId(1005);
                assetsCode.setMaxLines(1);
                assetsCode.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = yl;
                assetsCode.setLayoutParams(flp);
                assetsCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.addView(assetsCode);

                TextView assetsModelTitle = new TextView(context);
                assetsModelTitle.setMaxLines(1);
                assetsModelTitle.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(85);
                assetsModelTitle.setLayoutParams(flp);
                assetsModelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                assetsModelTitle.setText("资产型号：");
                row.addView(assetsModelTitle);

                LetterSpacingTextView assetsModel = new LetterSpacingTextView(context);
                assetsModel.setLetterSpacing(1.5f);
                assetsModel.setId(1006);
                assetsModel.setMaxLines(1);
                assetsModel.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = getDip2Pix(85);
                assetsModel.setLayoutParams(flp);
                assetsModel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.addView(assetsModel);

                TextView assOldPostTitle = new TextView(context);
                assOldPostTitle.setMaxLines(1);
                assOldPostTitle.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(113);
                assOldPostTitle.setLayoutParams(flp);
                assOldPostTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                assOldPostTitle.setText("原存放地：");
                row.addView(assOldPostTitle);

                LetterSpacingTextView assOldPost = new LetterSpacingTextView(context);
                assOldPost.setLetterSpacing(1.5f);
                assOldPost.setId(1007);
                assOldPost.setMaxLines(1);
                assOldPost.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = getDip2Pix(113);
                assOldPost.setLayoutParams(flp);
                assOldPost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.addView(assOldPost);

                TextView assCurPostTitle = new TextView(context);
                assCurPostTitle.setMaxLines(1);
                assCurPostTitle.setTextColor(Color.parseColor("#909090"));
                flp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                flp.leftMargin = leftMargin;
                flp.topMargin = getDip2Pix(141);
                assCurPostTitle.setLayoutParams(flp);
                assCurPostTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                assCurPostTitle.setText("现存放地：");
                row.addView(assCurPostTitle);

                LetterSpacingTextView assCurPost = new LetterSpacingTextView(context);
                assCurPost.setLetterSpacing(1.5f);
                assCurPost.setId(1008);
                assCurPost.setMaxLines(1);
                assCurPost.setTextColor(Color.parseColor("#505050"));
                flp = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                flp.leftMargin = lx;
                flp.topMargin = getDip2Pix(141);
                // The bottom margin on the lowest field leaves 12 dp of space below the last line
                // inside the card.
                flp.bottomMargin = getDip2Pix(12);
                assCurPost.setLayoutParams(flp);
                assCurPost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.addView(assCurPost);
            } else {
                linearLayout = (LinearLayout) convertView;
            }
            FrameLayout row = (FrameLayout) linearLayout.getChildAt(0);

            // The tag is the data index, which the item click listener reads to find the row.
            linearLayout.setTag(index);
            FrameLayout userInfo = (FrameLayout)row.findViewById(1001);

            userIconManage.getIconViewById(iContext, userInfo, item[8], item[9]);

            TextView userName = (TextView) row.findViewById(1002);
            userName.setText(item[1]);

            TextView assetsCount = (TextView) row.findViewById(1003);
            assetsCount.setText(item[2]);
            TextView stateName = (TextView) row.findViewById(1004);
            stateName.setText(item[3]);

            TextView assetsCode = (TextView) row.findViewById(1005);
            assetsCode.setText(item[4]);
            TextView assetsModel = (TextView) row.findViewById(1006);
            assetsModel.setText(item[5]);
            TextView oldPost = (TextView) row.findViewById(1007);
            oldPost.setText(item[6]);
            TextView postName = (TextView) row.findViewById(1008);
            postName.setText(item[7]);
            return linearLayout;
        }

    }

    /**
     * Asks for the next page when scrolling stops (state 0 is idle) with the last position
     * visible. getCount includes the header and footer, so this means the footer has been reached.
     * The index is the number of rows already held, so after 16 rows "&index=16" is appended. Once
     * the end is set, nothing is fetched.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (dataSearch.isEnd()) {
                return;
            }
            if (scrollState == 0) {
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
                    httpFetch.doResume();
                }
                int firstVisiblePosition = listView.getFirstVisiblePosition();
            }

        }

        boolean flag = false;
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !flag){
                flag = true;
            }else{
                flag = false;
            }
        }
    };

    /**
     * Converts dp to pixels, rounding to the nearest integer. With scale 2.75 and v 15, 41.25 +
     * 0.5 truncates to 41. It returns 0 while scale is still 0, before getView.
     */
    public int getDip2Pix(double v) {
        return (int) (v * scale + 0.5);
    }
    private int txtWidth = 0;
    private float scale = 0;

    /**
     * Passes the typed text to DataSearch as the filter and redraws. The status then shows the end
     * summary with the getData() size, or is blanked if more pages remain.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch(Exception e) {

            }
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            } else {
                statusBar.setText("");
            }
        }
    };

    /**
     * Sets DataSearch method 0, redraws, and removes the fetch's extra parameters. The end summary
     * is restored only when all pages are loaded.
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
     * Sets the clear mark and returns the URL to its base form without an index, so the next
     * response replaces the list from the first page. It must be called after getView, which
     * creates httpFetch.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Stops the background fetch if getView has started it.
     */
    @Override
    public void endTask() {
        if (httpFetch != null) {
            httpFetch.endTask();
        }
    }

    /**
     * Always returns true for the back key.
     */
    @Override
    public boolean doKeyBack() {
        return true;
    }

    /**
     * Ignores all results, including request 1000 from toWebPage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    /**
     * Created when the object is constructed, so it already exists when the ListAdapter
     * constructor uses it inside getView.
     */
    private UserIconManage userIconManage = new UserIconManage();
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {

            }
        }
    };

}
