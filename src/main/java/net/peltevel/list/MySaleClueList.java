/*
 * Builds the screen that lists the current user's sales clues and loads them page by page from the
 * server. getView assembles a header with an add button, a search bar as the list header, and a
 * status line as the list footer, then starts an HttpFetch whose responses come back through
 * doFetchAction. Rows returned by the server are parsed into String arrays and appended to the
 * list held by dataSearch, which the inner adapter reads directly. Scrolling to the footer
 * requests the next page, searching re-queries with a key, and tapping a row or the add button
 * opens MainWebActivity through toWebPage.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * Receives fetch results through the HttpFetchAction callback, so one instance serves as both the
 * view builder and the response handler for its own HttpFetch.
 */
public class MySaleClueList implements HttpFetchAction {
    /**
     * Base query URL; the constructor replaces it, and paging appends an index parameter to it
     * rather than storing the change here.
     */
    private String url = "fetch/loaddata.jsp?idx=43";
    private String title = "";
    /**
     * Screen width and height in pixels, filled in by getView; every row layout is sized from w.
     */
    private int w = 0, h = 0;
    private DataSearch dataSearch = new DataSearch(0, new int[]{1,2});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private Activity activity;
    private TopNavigator header;
    private int leftMargin = 0, leftContentMargin = 0;
    private String subTitle = "我的线索";
    private TextView statusBar;
    private View divPad;
    private final View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toWebPage("gettemplate.jsp?temp_Id=2098", true);
        }
    };
    private WebParameter webParameter = null;
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };
    /**
     * Set once the scroll listener is attached, so it is attached only after the first non-empty
     * page and never twice.
     */
    private boolean isAddList = false;
    /**
     * Drives paging: the next page is requested only when scrolling stops with the last list
     * position visible.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once dataSearch reports that every row is loaded, scrolling no longer triggers
            // requests.
            if (dataSearch.isEnd()) return;
            // The position count includes the search header and the status footer, so the test
            // passes when the footer row is on screen.
            if (scrollState == SCROLL_STATE_IDLE) {
                // 滚动到底部时加载下一页
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The index is the number of rows already held, so with 16 rows loaded the
                    // request ends in "&index=16" and the server returns the rows after them.
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The flag only records whether the last item is visible on this scroll callback;
            // paging decisions are made in onScrollStateChanged instead.
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };
    private int txtWidth = 0;
    private float scale = 0f;
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Filtering is done locally through dataSearch without a server request, and the
            // adapter is then refreshed to show the filtered rows.
            dataSearch.setFilter(text.toString());

            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }

            // The "all loaded" message and the separator line are shown only when paging has
            // ended; otherwise the status text is cleared.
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
        public void doSearch(String key) {
            // Blank or all-space keys are ignored, so submitting an empty search keeps the current
            // results.
            if (key.trim().equals("")) return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            // Old parameters are cleared before the key is added, so a new search never carries
            // the previous key; the base URL also drops any paging index.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", key);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);//恢复原先的数据。
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            // Removing the search parameters means later page requests go back to the unfiltered
            // query.
            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    /**
     * Nothing is built here; the view and the fetch task are created on the first getView call.
     */
    public MySaleClueList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Builds the view once and caches it in main; later calls return the same view and ignore the
     * activity passed in.
     */
    public View getView(Activity activity) {
        if (main != null) return main;
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Converts the 15 dip margin to pixels using the density read just above, so scale must be
        // set before any getDip2Pix call.
        leftContentMargin = this.getDip2Pix(15);

        // Text width available between two 15 dip margins; at a width of 1080 px and density 3
        // this is 1080 − 90 = 990 px.
        txtWidth = w - this.getDip2Pix(15) * 2;
        leftMargin = this.getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);

        TextView rightview = new TextView(activity);
        rightview.setTextColor(Color.parseColor("#FFFFFF"));
        rightview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightview.setText("新增");
        rightview.setGravity(Gravity.CENTER);
        header.setRightView(rightview);
        rightview.setOnClickListener(showAdd);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // Header height is read here and later passed to ViewSizeObserve together with the list
        // id.
        int scrollHeight = header.getHeight();

        listView = new ListView(activity);
        // A fixed id lets ViewSizeObserve find the list inside main.
        final int MAIN_LISTVIEW_ID = 9001;
        listView.setId(MAIN_LISTVIEW_ID);
        LinearLayout searchLine = new LinearLayout(activity);
        // The search bar is given the header and the list, and its listeners above connect it to
        // dataSearch and httpFetch.
        CySearchBar sb = new CySearchBar(activity, header, listView);
        sb.setOnSearchListener(searchListener);
        sb.setOnTextchangeListener(textchangeListener);
        sb.setOnCancelListener(cancelListener);
        searchLine.addView(sb.getHeadView());
        searchLine.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar sits inside the list as a header row, so it scrolls with the rows and
        // shifts every list position by one.
        listView.addHeaderView(searchLine);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable as selector removes the pressed highlight from rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams macParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(macParams);

        ColorDrawable mDivide = new ColorDrawable(Color.parseColor("#E7E7E7"));
        InsetDrawable inset = new InsetDrawable(mDivide, 0, 0, 0, 0);
        listView.setDivider(inset);
        // The divider height is in raw pixels, not dip, so it looks thinner on denser screens.
        listView.setDividerHeight(21);

        FrameLayout statusLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams statusbar = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer height adds MainPageActivity.bottomNavigator to 70 dip, so the status text
        // sits clear of whatever occupies that bottom space.
        statusbar.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusbar);
        statusLayout.addView(statusBar);

        divPad = new View(activity);
        // A one-pixel grey line at the top of the footer, indented by the content margin;
        // showStatusBarTopLine toggles it.
        final FrameLayout.LayoutParams divPadParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);

        divPadParams.width = w;
        divPadParams.height = 1;
        divPadParams.leftMargin = this.leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(divPadParams);
        statusLayout.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);

        // The status footer doubles as the scroll target: reaching it triggers the next page
        // request.
        listView.addFooterView(statusLayout);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows carry their data index as a string tag, set by the adapter on every bind.
                String positionTag = (String) view.getTag();
                // The search header and status footer have no tag, so taps on them are ignored
                // here.
                if (positionTag == null) return;
                int position = Integer.parseInt(positionTag);
                // Column 0 of a row is its identifier and is passed to the detail page as guid.
                String[] item = dataSearch.getData().get(position);
                toWebPage("gettemplate.jsp?temp_Id=2073&guid=" + item[0], false);
            }
        });
        // The task starts in WAIT_AFTER_FETCH mode; doResume and doPause switch between this mode
        // and CONTINUE_AFTER_FETCH.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        // Called after the list has been added to main, so the list id can be found inside it.
        ViewSizeObserve.createViewSizeObserve(main, MAIN_LISTVIEW_ID, scrollHeight);

        return main;
    }

    /**
     * Opens a web page in MainWebActivity; isAdd selects the add-clue setup with a save button
     * that calls pageCall() in the page, otherwise the plain detail setup titled with subTitle.
     */
    private void toWebPage(String url, boolean isAdd) {
        if (webParameter == null) {
            webParameter = new WebParameter();
        }
        // One WebParameter is reused across calls, so the detail branch sets the button name and
        // script back to null to clear values left by an earlier add.
        webParameter.setRemainWebHead(false);
        if(isAdd){
            webParameter.setRightButtonName("保存");
            webParameter.setNativeAlert(true);
            webParameter.setRightButtonJs("pageCall()");
            webParameter.setTitle("新增线索");
        }else{
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
        }

        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The parameters reach MainWebActivity through a static field in TempSaveObject rather
        // than through the intent, so it must be set before the activity starts.
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Safe to call before getView: without a fetch task it does nothing.
     */
    public void doResume() {
        if (httpFetch == null) return;
        httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
        httpFetch.doResume();
    }

    public void endTask() {
        if (httpFetch != null) httpFetch.endTask();
    }

    /**
     * Switches the task back to waiting after each fetch; like doResume it does nothing before
     * getView.
     */
    public void doPause() {
        if (httpFetch == null) return;
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * Needs getView to have run first, because httpFetch is used without a null check. The clear
     * mark makes the next response replace the held rows instead of appending to them.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Shows the footer separator for true and removes it from layout for false.
     */
    private void showStatusBarTopLine(boolean v) {
        if (v) {
            divPad.setVisibility(View.VISIBLE);
        } else {
            divPad.setVisibility(View.GONE);
        }
    }

    /**
     * Handles each server response: a non-zero resState shows an error and leaves the data
     * untouched; otherwise rows are parsed, appended, and the end of paging is detected.
     */
    @Override
    public void doFetchAction(int requestType, int resState, String resContent) {
        // Any rows already held bring back the separator, even before the response is checked.
        if (dataSearch.getData().size() > 0)
            showStatusBarTopLine(true);
        if (resState != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        try {
            // The parser returns one String array per row; each is cast below, so the data list
            // holds only String arrays.
            ArrayList tmp = XmlParser.readXmlData(resContent);

            ArrayList data = dataSearch.getData();
            // After refresh the first response clears old rows, and the mark is reset so later
            // pages append again.
            if (dataSearch.hasClearMark()) {
                data.clear();
                dataSearch.setClearMark(false);
            }
            for (int i = 0; i < tmp.size(); i++) {
                data.add((String[]) tmp.get(i));
            }
            // Paging starts only once there is at least one row, so an empty first result never
            // attaches the scroll listener.
            if (data.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            // 返回条数不足一页，说明已全部加载
            if (tmp.size() < 8) {
                // A short page marks the end: with 20 rows held and 3 returned, the status reads
                // 23 rows loaded and dataSearch stops further paging.
                if (data.size() > 0) showStatusBarTopLine(true);
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
                dataSearch.setEnd(true);
            }
        } catch (Exception ex) {
            // On a parse error the adapter is still refreshed, since rows may already have been
            // cleared or partly appended before the failure.
            Log.e("test1", "parse failed", ex);
            if (adapter != null) adapter.notifyDataSetChanged();
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
            return;
        }
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        // While more pages remain the status text is emptied, leaving the footer blank until the
        // next load starts.
        if (!dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    /**
     * Rounds to the nearest pixel: 15 dip at density 1.5 gives 22.5 + 0.5 = 23 px, and at density
     * 2 gives 30.5, truncated to 30 px.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }

    /**
     * Reads rows straight from dataSearch.getData(), so notifyDataSetChanged must follow any
     * change to that list for the view to match.
     */
    class ListAdapter extends android.widget.BaseAdapter {
        private Context context = null;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Counts only data rows; the list view adds the header and footer positions itself.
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

        /**
         * Maps status codes "0" to "3" to a label and a colour; any other code leaves the text and
         * colour untouched.
         */
        private void setStatus(String number, TextView txt) {
                if ("0".equals(number)) txt.setText("未跟进");
                else if ("1".equals(number)) txt.setText("已跟进");
                else if ("2".equals(number)) txt.setText("无法联系");
                else if ("3".equals(number)) txt.setText("未达成");
            
                if ("0".equals(number)) txt.setTextColor(Color.parseColor("#404040"));
                else if ("1".equals(number)) txt.setTextColor(Color.parseColor("#09A94D"));
                else if ("2".equals(number)) txt.setTextColor(Color.parseColor("#717171"));
                else if ("3".equals(number)) txt.setTextColor(Color.parseColor("#F9193C"));
        }

        /**
         * Each row expects at least seven columns: 1 name, 2 number, 3 date, 4 creator, 5 intent
         * text, 6 status code.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] item = getItem(i);
            LinearLayout area = null;

            // A new row builds its whole layout and fills it; a recycled row is found by the fixed
            // child ids 1000 to 1005 and only its text is replaced.
            if (view == null) {
                area = new LinearLayout(context);
                area.setOrientation(LinearLayout.VERTICAL);
                int topMargin = getDip2Pix(18);
                int blockMargin = getDip2Pix(10);
                int bottomMargin = getDip2Pix(18);

                FrameLayout fl = new FrameLayout(context);
                LinearLayout.LayoutParams fllp = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                fl.setLayoutParams(fllp);
                area.addView(fl);//姓名 手机 日期

                TextView firstRowName = new TextView(context);
                firstRowName.setEllipsize(TextUtils.TruncateAt.END);
                firstRowName.getPaint().setFakeBoldText(true);
                FrameLayout.LayoutParams firstRowNameLayout = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(24));

                firstRowName.setLayoutParams(firstRowNameLayout);
                firstRowNameLayout.topMargin = leftContentMargin;
                firstRowNameLayout.leftMargin = leftContentMargin;
                firstRowName.setId(1000);
                firstRowName.setSingleLine();
                firstRowName.setTextColor(Color.parseColor("#404040"));
                firstRowName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                firstRowName.setText(item[1]);
                fl.addView(firstRowName);

                ImageView ic = new ImageView(context);
                ic.setScaleType(ImageView.ScaleType.CENTER);
                FrameLayout.LayoutParams fllpic = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(24));
                fllpic.topMargin = leftContentMargin;
                // The phone icon starts at one third of the width, and the number 20 dip after it.
                fllpic.leftMargin = w / 3;
                ic.setLayoutParams(fllpic);
                ic.setImageResource(R.drawable.smobile);
                fl.addView(ic);

                TextView firstRowNumber = new TextView(context);
                firstRowNumber.setEllipsize(TextUtils.TruncateAt.END);
                firstRowNumber.setGravity(Gravity.CENTER_VERTICAL);
                firstRowNumber.setId(1001);
                firstRowNumber.setMaxLines(1);
                firstRowNumber.setTextColor(Color.parseColor("#717171"));
                // The number column is half the text width minus 20 dip; with 990 px text width at
                // density 3 that is 495 − 60 = 435 px.
                FrameLayout.LayoutParams firstRowNumberLayout = new FrameLayout.LayoutParams(txtWidth / 2 - getDip2Pix(20), getDip2Pix(24));
                firstRowNumberLayout.topMargin = leftContentMargin;
                firstRowNumberLayout.leftMargin = w / 3 + getDip2Pix(20);
                firstRowNumber.setLayoutParams(firstRowNumberLayout);
                firstRowNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                firstRowNumber.setText(item[2]);
                fl.addView(firstRowNumber);

                TextView firstRowDate = new TextView(context);
                firstRowDate.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                firstRowDate.setId(1002);
                firstRowDate.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams firstRowDateLayout = new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(24));
                // The date is right-aligned in a 60 dip box ending one margin before the right
                // edge: at 1080 px and density 3 its left edge is 1080 − 180 − 45 = 855 px.
                firstRowDateLayout.leftMargin = w - getDip2Pix(60) - leftContentMargin;
                firstRowDateLayout.topMargin = leftContentMargin;
                firstRowDate.setLayoutParams(firstRowDateLayout);
                firstRowDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                firstRowDate.setText(item[3]);
                fl.addView(firstRowDate);

                View splitLine = new View(context);
                splitLine.setBackgroundColor(Color.parseColor("#E0E0E0"));
                LinearLayout.LayoutParams splitLineParams = new LinearLayout.LayoutParams(w - leftContentMargin * 2, 1);
                splitLineParams.topMargin = leftContentMargin;
                splitLineParams.leftMargin = leftContentMargin;
                splitLine.setLayoutParams(splitLineParams);
                area.addView(splitLine);

                TextView intentInfo = new TextView(context);
                intentInfo.setId(1003);
                intentInfo.setLineSpacing(0, 1.2f);
                intentInfo.setTextColor(Color.parseColor("#717171"));
                LinearLayout.LayoutParams intentInfoLayout = new LinearLayout.LayoutParams(w - leftContentMargin * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
                intentInfoLayout.topMargin = leftContentMargin;
                intentInfoLayout.leftMargin = leftContentMargin;
                intentInfoLayout.bottomMargin = leftContentMargin;
                intentInfo.setLayoutParams(intentInfoLayout);
                intentInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                intentInfo.setText(item[5]);
                area.addView(intentInfo);

                RelativeLayout second = new RelativeLayout(context);
                LinearLayout.LayoutParams relativll = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
                second.setLayoutParams(relativll);
                area.addView(second);

                LinearLayout linear = new LinearLayout(context);
                RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.rightMargin = leftContentMargin;
                linearLayoutParams.alignWithParent = true;
                linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                linear.setLayoutParams(linearLayoutParams);
                second.addView(linear);

                TextView createUser = new TextView(context);
                createUser.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                createUser.setId(1004);
                createUser.setSingleLine();
                createUser.setTextColor(Color.parseColor("#404040"));
                LinearLayout.LayoutParams createUserParams = new LinearLayout.LayoutParams(getDip2Pix(90), getDip2Pix(25));
                createUserParams.rightMargin = leftContentMargin;
                createUser.setLayoutParams(createUserParams);
                createUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                createUser.setText(item[4]);
                linear.addView(createUser);

                TextView status = new TextView(context);
                status.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                status.setId(1005);
                status.setSingleLine();
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(25));
                statusParams.bottomMargin = leftContentMargin;
                status.setLayoutParams(statusParams);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                linear.addView(status);
                // Status is filled after the view is added, using column 6 through setStatus.
                setStatus(item[6], status);

                // The tag stores the adapter position so the item click listener can look up the
                // row without accounting for the header.
                area.setTag((i + ""));
            } else {
                // Recycled views must be rows built by the branch above, since the cast and the id
                // lookups assume that structure.
                area = (LinearLayout) view;
                TextView firstRowName = (TextView) area.findViewById(1000);
                firstRowName.setText(item[1]);
                TextView firstRowNumber = (TextView) area.findViewById(1001);
                firstRowNumber.setText(item[2]);
                TextView firstRowDate = (TextView) area.findViewById(1002);
                firstRowDate.setText(item[3]);
                TextView intentInfo = (TextView) area.findViewById(1003);
                intentInfo.setText(item[5]);
                TextView createUser = (TextView) area.findViewById(1004);
                createUser.setText(item[4]);
                TextView status = (TextView) area.findViewById(1005);
                setStatus(item[6], status);
                area.setTag((i + ""));
            }

            return area;
        }
    }
}
