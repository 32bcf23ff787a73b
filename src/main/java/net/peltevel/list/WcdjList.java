/*
 * Builds a list screen of records, each shown as a card with an icon, names, place, time range and
 * text, and keeps it filled from paged XML responses. getView creates the views and an HttpFetch
 * that reports back through doFetchAction. Rows go into one DataSearch list, which the adapter
 * reads and which the scroll, search, cancel and refresh handlers also change. Paging stops once a
 * response brings fewer than 8 rows. getView must run before refresh, the search handlers or any
 * fetch callback, because it creates httpFetch, statusBar, listView and adapter.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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

public class WcdjList implements HttpFetchAction {
    private Activity activity;
    private TopNavigator header;
    private String title = "";
    /**
     * Used as the base fetch address; scroll paging adds "&index=" plus the current row count to
     * it.
     */
    private String url = "1.xml?idx=2";
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Holds the loaded rows, the end-of-data flag, the clear mark and the search mode, all of
     * which this class reads and writes.
     */
    private DataSearch dataSearch = new DataSearch(4, new int[]{0, 1});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private int leftMargin = 0;
    private String subTitle = "外出登记";
    /**
     * Created on first use by toWebPage and reused for every later page, so each call has to
     * overwrite the fields the other mode set.
     */
    private WebParameter webParameter = null;

    public WcdjList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Builds the view tree only once; a later call returns the cached layout and keeps the first
     * activity even if another one is passed in.
     */
    public View getView(Activity activity) {
        if (main != null) return main;
        this.activity = activity;
        DisplayMetrics dm = activity.getBaseContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // scale must be set before any getDip2Pix call, including those in txtWidth, leftMargin
        // and the ListAdapter field initializers; with the default 0 every converted size would
        // become 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        this.txtWidth = screenWidth - getDip2Pix(60);
        this.leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(layoutParams);

        this.header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        TextView rightView = new TextView(activity);
        rightView.setTextColor(Color.parseColor("#FFFFFF"));
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightView.setText("新增");
        rightView.setGravity(Gravity.CENTER);
        header.setRightView(rightView);
        rightView.setOnClickListener(showAdd);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        int topNavigatorHeight = header.getHeight();

        listView = new ListView(activity);
        // The id 9001 is passed to ViewSizeObserve below, so both values must change together.
        listView.setId(9001);
        LinearLayout header_li = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(this.searchListener);
        searchBar.setOnTextchangeListener(this.textchangeListener);
        searchBar.setOnCancelListener(this.cancelListener);
        header_li.addView(searchBar.getHeadView());
        header_li.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar is a list header, so it scrolls with the rows and shifts every adapter
        // position by one inside the ListView.
        listView.addHeaderView(header_li);
        listView.setHeaderDividersEnabled(false);
        // A ColorDrawable made with no arguments is transparent, so pressed rows show no selection
        // highlight.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(layoutParams1);
        listView.setDivider(null);

        FrameLayout footer = new FrameLayout(activity);
        FrameLayout.LayoutParams footer_params = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer height is the value of MainPageActivity.bottomNavigator plus 70, converted
        // from dp to pixels.
        footer_params.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(footer_params);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        footer.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footer);

        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
                // location counts the search header, so the data index is read from the tag set by
                // the adapter; header and footer views have no tag and are ignored here.
                Integer pos = (Integer) view.getTag();
                if (pos==null) return;

                String[] row = dataSearch.getData().get(pos);
                // Column 4 of the row is sent as the guid of the detail page.
                String url = "gettemplate.jsp?temp_Id=2070&guid=" + row[4];
                toWebPage(url, false);
            }
        });

        // Starts the first fetch with type 1 and this object as the callback; while the mode is
        // WAIT_AFTER_FETCH, later pages are asked for explicitly with doResume.
        httpFetch = new HttpFetch(this.url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        // Passes the list id and the navigator height so the observer can size the list below the
        // header.
        ViewSizeObserve.createViewSizeObserve(main, 9001, topNavigatorHeight);
        return main;
    }

    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toWebPage("gettemplate.jsp?temp_Id=2071", true);
        }
    };

    /**
     * Opens the web activity in either add mode, with a save button that runs pageCall(), or
     * detail mode with no right button. The parameters go through the static TempSaveObject field
     * because the Intent carries none; they must be stored before startActivityForResult.
     */
    private void toWebPage(String url, boolean isAddButton) {
        if (webParameter==null) webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);
        if(isAddButton){
            webParameter.setRightButtonName("保存");
            webParameter.setNativeAlert(true);
            webParameter.setRightButtonJs("pageCall()");
            webParameter.setTitle("外出登记");
        }else{
            // Clears the button settings that an earlier add-mode call may have left on the shared
            // parameter object.
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
        }
        webParameter.setUrl(url);
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        // Request code 1000 lets the host activity tell this page's result apart from others.
        this.activity.startActivityForResult(intent, 1000);
        this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH before resuming; doPause switches it back, so
     * the two are meant to be called as a pair from the activity lifecycle.
     */
    public void doResume() {
        if (httpFetch!=null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask() {
        if (httpFetch != null) {
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if (httpFetch!=null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    private boolean isAddList = false;
    private TextView statusBar;

    @Override
    public void doFetchAction(int type, int status, String result) {
        if (status != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        try {
            ArrayList<String[]> data = XmlParser.readXmlData(result);
            ArrayList<String[]> targetData = dataSearch.getData();
            // The clear mark is checked here and reset only after the new rows are added, so a
            // parse failure keeps it set for the next response.
            if (dataSearch.hasClearMark()) targetData.clear();
            for (int i=0; i<data.size(); i++){
                String[] item = data.get(i);
                targetData.add(item);
            }
            // The scroll listener that asks for more pages is attached only after the first
            // non-empty result, and isAddList keeps it from being attached twice.
            if (targetData.size()>0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            // A page of fewer than 8 rows is taken as the last one; for example, 16 rows already
            // loaded plus a page of 5 gives "共21条" and stops further paging.
            if(data.size()<8){
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+targetData.size()+"条。");
                dataSearch.setEnd(true);
            }
            if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
        } catch (Exception e) {
            Log.e("test1", "parse failed", e);
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            if (this.adapter != null) adapter.notifyDataSetChanged();
            return;
        }

        try {
            if (this.adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e2) {
        }

        // The footer text is cleared while more pages remain, so it only shows loading, failure or
        // end-of-data messages.
        if (!dataSearch.isEnd()) statusBar.setText("");
    }

    /**
     * Hides the soft keyboard left open by the search bar before closing the activity.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏软键盘
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * One icon manager is shared by every row; its download listener is set by the adapter
     * constructor.
     */
    private UserIconManage uim = new UserIconManage();
    /**
     * Draws each DataSearch row as a card with absolute margins inside a FrameLayout. Child views
     * are found again by the ids 1001 to 1007 when rows are recycled.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        /**
         * Like cLeftMargin, this is computed when the adapter is created, which is after getView
         * has set scale.
         */
        private int mh = getDip2Pix(81);
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context) {
            this.context = context;
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);

            // When icons finish downloading, the listener refreshes the list so rows that showed
            // no icon are drawn again.
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public String[] getItem(int i) {
            // Reads straight from the shared list, so getCount and getItem always show what
            // DataSearch currently returns.
            return dataSearch.getData().get(i);
        }

        @Override
        public int getCount() {
            return dataSearch.getData().size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout linearLayout;
            String[] item = getItem(position);

            // Changes the stored row in place: the first "至" in column 8 becomes " - ", so later
            // calls on the same row find no "至" unless the text held more than one.
            item[8] = item[8].replaceFirst("至"," - ");
            // New cards are built only when no recycled view is given; the text set while building
            // is set again after this branch for every row.
            if (convertView == null) {
                linearLayout = new LinearLayout(this.context);
                linearLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
                int w = screenWidth - cellPadding * 2;
                GradientDrawable shape = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout frameLayout = new FrameLayout(this.context);
                frameLayout.setBackground(shape);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = cellPadding;
                layoutParams.rightMargin = cellPadding;
                layoutParams.leftMargin = cellPadding;
                frameLayout.setLayoutParams(layoutParams);
                linearLayout.addView(frameLayout);

                // A null view asks the manager to create the icon frame; in the recycled branch
                // below, the existing frame is passed so it can be filled again.
                FrameLayout icon = uim.getIconViewById(iContext, null, item[9], item[3]);
                icon.setId(1001);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                iconParams.topMargin = getDip2Pix(17);
                iconParams.leftMargin = leftMargin;
                icon.setLayoutParams(iconParams);
                frameLayout.addView(icon);

                TextView titleTv = new TextView(this.context);
                titleTv.setGravity(Gravity.CENTER_VERTICAL);
                titleTv.setId(1002);
                titleTv.setSingleLine();
                titleTv.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                // The title is placed leftMargin from the top, the same 15dp used as the left
                // inset for the icon.
                titleParams.topMargin = leftMargin;
                titleParams.leftMargin = cLeftMargin;
                titleTv.setLayoutParams(titleParams);
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleTv.setText(item[0]);
                frameLayout.addView(titleTv);

                TextView contentTv = new TextView(this.context);
                contentTv.setGravity(Gravity.CENTER_VERTICAL);
                contentTv.setId(1003);
                contentTv.setSingleLine();
                contentTv.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                contentParams.topMargin = leftMargin + getDip2Pix(23);
                contentParams.leftMargin = cLeftMargin;
                contentTv.setLayoutParams(contentParams);
                contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentTv.setText(item[10]);
                frameLayout.addView(contentTv);

                TextView type = new TextView(context);
                type.setId(1004);
                type.setTextColor(Color.parseColor("#717171"));
                type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                type.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                type.setText(item[2]);
                FrameLayout.LayoutParams typeParams = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                typeParams.topMargin = leftMargin;
                // Aligns the 80dp type label to the right edge of the card. With scale 2 on a
                // 1080px screen: w = 1080 - 2*24 = 1032 and the margin is 1032 - 30 - 160 = 842.
                typeParams.leftMargin = w - leftMargin - getDip2Pix(80);
                type.setLayoutParams(typeParams);
                frameLayout.addView(type);

                // The two caption labels get no id because their text never changes per row.
                TextView typeCaption = new TextView(context);
                FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                captionParams.leftMargin = leftMargin;
                captionParams.topMargin = getDip2Pix(71);
                typeCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                typeCaption.setTextColor(Color.parseColor("#909090"));
                typeCaption.setLayoutParams(captionParams);
                frameLayout.addView(typeCaption);
                typeCaption.setText("外出地址：");

                LetterSpacingTextView place = new LetterSpacingTextView(context);
                place.setLetterSpacing(1.1f);
                place.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                place.setId(1005);
                FrameLayout.LayoutParams lsTstParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                lsTstParams.leftMargin = getDip2Pix(93);
                lsTstParams.topMargin = getDip2Pix(71);
                place.setLayoutParams(lsTstParams);
                place.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(place);

                TextView timeCaption = new TextView(context);
                FrameLayout.LayoutParams timeCaptionParams = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                timeCaptionParams.leftMargin = leftMargin;
                timeCaptionParams.topMargin = getDip2Pix(98);
                timeCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                timeCaption.setTextColor(Color.parseColor("#909090"));
                timeCaption.setLayoutParams(timeCaptionParams);
                frameLayout.addView(timeCaption);
                timeCaption.setText("起止时间：");

                LetterSpacingTextView time = new LetterSpacingTextView(context);
                time.setLetterSpacing(1.1f);
                time.setId(1006);
                FrameLayout.LayoutParams lsTstParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                lsTstParams1.leftMargin = getDip2Pix(93);
                lsTstParams1.topMargin = getDip2Pix(98);
                time.setLayoutParams(lsTstParams1);
                time.setTextColor(Color.parseColor("#505050"));
                frameLayout.addView(time);

                LetterSpacingTextView content = new LetterSpacingTextView(context);
                content.setLetterSpacing(1.5f);
                content.setId(1007);
                content.setMaxLines(3);
                content.setEllipsize(TextUtils.TruncateAt.END);
                content.setTextColor(Color.parseColor("#505050"));
                content.setLineSpacing(0, (float)1.2);
                getDip2Pix(115);
                // txtWidth is the screen width minus 60dp, set in getView, which keeps the body
                // text inside the card margins.
                FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                txtParams.leftMargin = leftMargin;
                txtParams.topMargin = getDip2Pix(125);
                txtParams.bottomMargin = getDip2Pix(12);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                content.setLayoutParams(txtParams);
                frameLayout.addView(content);
            } else
                linearLayout = (LinearLayout)convertView;

            // Both branches reach here, so every row gets fresh text for each id whether the card
            // is new or recycled.
            FrameLayout frameLayout = (FrameLayout)linearLayout.getChildAt(0);
            FrameLayout icon = (FrameLayout)frameLayout.findViewById(1001);
            uim.getIconViewById(iContext, icon, item[9], item[3]);
            TextView title = (TextView)frameLayout.findViewById(1002);
            title.setText(item[0]);
            TextView content = (TextView)frameLayout.findViewById(1003);
            content.setText(item[10]);

            TextView type = (TextView)frameLayout.findViewById(1004);
            type.setText(item[2]);
            TextView place = (TextView)frameLayout.findViewById(1005);
            // The place line joins columns 7 and 8; column 8 has already had its first "至" changed
            // above.
            place.setText(item[7] + " - " + item[8]);
            TextView time = (TextView)frameLayout.findViewById(1006);
            time.setText(item[5] + " - " + item[6]);

            TextView txt = (TextView)frameLayout.findViewById(1007);
            txt.setText(item[1]);
            // The data position stored here is what onItemClick reads to find the row.
            linearLayout.setTag(position);

            return linearLayout;
        }
    }

    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception ignored) {}
        }
    };

    /**
     * Asks for the next page when scrolling stops with the last list item showing. getCount
     * includes the header and the footer, so this means the footer is in view.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int state) {
            // Once the last page has arrived, scrolling asks for nothing more.
            if (dataSearch.isEnd()) return;

            if (state == SCROLL_STATE_IDLE) {
                // 判断滚动到底部
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The index is the number of rows held; with 16 loaded the URL ends in
                    // "&index=16", so the server returns rows after those.
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }

        }

        boolean flag = false;

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    private float scale = 0;
    /**
     * Converts dp to pixels and rounds half up. At scale 2.625, 15dp gives 39.375 + 0.5 = 39.875,
     * which the cast cuts to 39.
     */
    public int getDip2Pix(double dip) {
        return (int)(dip * scale + 0.5);
    }

    /**
     * Filters the rows already held by the typed text without fetching, then resets the footer to
     * the end-of-data count or to nothing.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e2) {
            }

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            } else statusBar.setText("");
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String key) {
            // Blank or all-space keys are ignored, so the search mode and fetch parameters stay as
            // they were.
            if (key.trim().equals("")) return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            // Drops any earlier parameters so only the new key is sent, and goes back to the base
            // URL with no index.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", key);
            httpFetch.changeFetchUrl(url);

            httpFetch.doResume();
        }
    };

    /**
     * Leaves search mode and removes the fetch parameters so later page requests go out without
     * the key.
     */
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e2) {
            }
            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };

    /**
     * Sets the clear mark so the next good response replaces the rows, and clears the end flag so
     * paging can run again; it starts over from the base URL with no index.
     */
    public void refresh(){
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
}
