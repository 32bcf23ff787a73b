/*
 * Builds a paged list screen: getView creates a header, a ListView whose rows the inner adapter
 * draws from the rows held in dataSearch, and a footer TextView used as a status line, then starts
 * an HttpFetch. Each fetch result arrives in doFetchAction, which parses XML rows, appends them
 * (or replaces them after refresh), updates the footer and notifies the adapter. When the list
 * stops scrolling with its last item visible, the next page is requested with an offset equal to
 * the rows already held, and a page shorter than 12 rows marks the end. Tapping a row opens
 * MainWebActivity with a template chosen by the row's column 4.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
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

public class SalaryList implements HttpFetchAction {
    private Activity activity = null;

    private TopNavigator header = null;

    /**
     * Replaced by the constructor; later page requests append "&index=", so the URL given must
     * already carry a query string.
     */
    private String url = "fetch/loaddata.jsp?idx=14";
    private String title = "";

    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Holds every loaded row as a String array, read by index: 0 goes into the web URL as guid, 1
     * to 3 fill the row texts, and 4 is the status code that picks the icon, colors and click
     * target.
     */
    private DataSearch dataSearch = new DataSearch(3, new int[]{0, 1});

    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;

    private int leftMargin = 0;
    private int txtWidth = 0;
    private int leftContentMargin = 0;
    private String subTitle = "";

    /**
     * Also serves as the list footer, so it appears after the last row and counts as one extra
     * list item.
     */
    private TextView statusBar = null; // 页脚
    private int cellPadding = 0;
    private WebParameter webParameter = null;

    /**
     * The soft keyboard is hidden with the clicked view's window token before the activity closes.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            activity.finish();

        }
    };

    /**
     * Keeps the scroll listener from being attached more than once; it is attached only after the
     * first non-empty result, so an empty list never triggers paging.
     */
    private boolean isAddList = false;
    private float density = 0;

    /**
     * Only stores values; no views or fetches exist until getView is called.
     */
    public SalaryList(String title, String url) {
        this.title = title;

        this.url = url;

    }

    public View getView(Activity activity) {

        // Built once: later calls return the cached layout and ignore the activity passed in.
        if (main != null) return main;

        this.activity = activity;

        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        density = activity.getBaseContext().getResources().getDisplayMetrics().density;

        // With density 2 this gives cellPadding 24 and leftMargin 24 px, so on a 1080 px wide
        // screen txtWidth is 1080 - 96 = 984 and leftContentMargin is 30.
        cellPadding = getDip2Pix(12);
        leftMargin = getDip2Pix(12);
        txtWidth = screenWidth - (cellPadding + leftMargin) * 2;
        leftContentMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        main.setLayoutParams(layoutParams);

        // 顶部导航
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int listTiptoe = header.getHeight();

        listView = new ListView(activity);
        // ViewSizeObserve looks the list up by this id, so the two values must stay equal.
        listView.setId(9001);
        // An empty drawable as selector removes the pressed highlight on rows.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listViewParams);
        listView.setDivider(null);

        FrameLayout statusBarLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Footer height in dp is MainPageActivity.bottomNavigator plus 70, converted to pixels.
        layoutParams1.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(layoutParams1);


        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", cellPadding));

        statusBarLayout.addView(statusBar);

        listView.setBackgroundColor(Parameter.mainColor); // 设置背景色
        listView.addFooterView(statusBarLayout);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Only adapter rows carry a position tag; the footer has none, so taps on it are
                // ignored.
                if (itemView.getTag() == null) return;
                int index = (Integer) itemView.getTag();
                String[] strings = dataSearch.getData().get(index);
                // Status "1" opens template 2112 in edit mode, "0" opens nothing, and any other
                // value opens template 2109, each with the row's column 0 as guid.
                if ("1".equals(strings[4])) {
                    toWebPage("/gettemplate.jsp?temp_Id=2112&edittype=1&guid=" + strings[0], false);
                } else if (!"0".equals(strings[4])) {
                    toWebPage("/gettemplate.jsp?temp_Id=2109&guid=" + strings[0], false);
                }
            }
        });
        // The first page is fetched in WAIT_AFTER_FETCH mode; the pageSize header of 12 matches
        // the "fewer than 12" end test in doFetchAction.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.addHeader("pageSize", "12");
        httpFetch.startTask();

        main.addView(listView);
        // The header height is passed so the observer can size the list with id 9001 below it.
        ViewSizeObserve.createViewSizeObserve(main, 9001, listTiptoe);

        return main;
    }

    /**
     * The page settings reach MainWebActivity through the static TempSaveObject.webParameter, not
     * through intent extras, so it must be set before the activity starts; the request code is
     * 1000.
     */
    private void toWebPage(String url, boolean requestment) {
        if (webParameter == null) webParameter = new WebParameter();
        webParameter.setTitle(subTitle);
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName(null);
        webParameter.setRightButtonJs(null);
        webParameter.setTitle(subTitle);
        webParameter.setUrl(url);
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);

        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * The fetch mode is switched before doResume is called; doPause switches it back to
     * WAIT_AFTER_FETCH.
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

    /**
     * 功能： 处理httpFetch的返回结果。
     *
     * @param state  参数类型：int, 0为成功，其他为失败。
     * @param result 参数类型：String， 返回httpFetch的返回结果值。
     */
    @Override
    public void doFetchAction(int action, int state, String result) {

        // On failure the footer turns red and the held rows and adapter are left untouched.
        if (state != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        boolean parseFailed = false;
        try {
            // Parsing runs before any clearing, so if it throws, the previous rows survive and the
            // clear mark stays set for the next successful result.
            ArrayList<String[]> values = XmlParser.readXmlData(result);
            ArrayList<String[]> allData = dataSearch.getData();
            // The clear mark comes from refresh, making this result replace all held rows instead
            // of appending to them.
            if (dataSearch.hasClearMark()) {
                allData.clear();
            }

            for (int i = 0; i < values.size(); i++) {
                allData.add((String[]) values.get(i));
            }

            if (allData.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // A short page is taken as the last one: pages of 12, 12 and 5 rows end with "共29条". A
            // page of exactly 12 needs one more request, which returns 0 rows and then ends.
            if (values.size() < 12) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + allData.size() + "条。");
                dataSearch.setEnd(true);
            }
            if (dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }

        } catch (Exception e) {
            Log.e("test1", "readXmlData failed", e);
            parseFailed = true;
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
        }

        // Runs after a parse failure too, so the list redraws in every outcome once a response was
        // received.
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }

        // While more pages remain, the footer is left blank until the user scrolls to it. Once the
        // end is reached, the final count message stays. After a parse failure the failure
        // message stays.
        if (!dataSearch.isEnd() && !parseFailed) {
            statusBar.setText("");
        }

    }


    /**
     * dip转换px
     */
    public int getDip2Pix(double dip) {
        // Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 + 0.5, truncated to 33.
        return (int) (dip * density + 0.5);
    }

    /**
     * Attached in doFetchAction once data exists; drives paging by watching for an idle stop at
     * the bottom.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the end is reached no further pages are requested until refresh resets the end
            // flag.
            if (dataSearch.isEnd()) return;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 滚动到底部时加载下一页
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                        statusBar.setText("数据加载中...");
                        // The offset is the number of rows held, so after two full pages the
                        // request carries index=24.
                        httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                        httpFetch.doResume();
                    }
                    listView.getFirstVisiblePosition();
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && flag == false) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    /**
     * 功能: 全部刷新
     */
    public void refresh() {
        // The clear mark makes the next result replace all rows, the end flag is reset so paging
        // works again, and the base URL fetches from the start; httpFetch is used directly, so
        // getView must already have run.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Reads rows straight from dataSearch, so its count is whatever is held when
     * notifyDataSetChanged runs.
     */
    class ListAdapter extends BaseAdapter {

        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        int _blue = Color.parseColor("#1E8DDB");
        int _black = Color.parseColor("#1B1B1B");
        int _red = Color.parseColor("#F91D3C");
        int _gray = Color.parseColor("#909090");

        public ListAdapter(Context context) {

            this.context = context;

        }

        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int position) {
            return dataSearch.getData().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The view tree is built only when no view is offered for reuse; in both cases the
         * children are then found by ids 1001 to 1004 inside the card and filled from the current
         * row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final String[] thisArr = getItem(position);

            LinearLayout viewLinearLayout = null;
            FrameLayout frameLayout = null;
            if (convertView == null) {

                // 主布局
                viewLinearLayout = new LinearLayout(context);

                // The gray outer layout shows around the white card, whose margins leave
                // cellPadding as a gap above and on both sides.
                viewLinearLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
                GradientDrawable gradientDrawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                frameLayout = new FrameLayout(context);
                frameLayout.setBackground(gradientDrawable);

                LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mainParams.topMargin = cellPadding;
                mainParams.rightMargin = cellPadding;
                mainParams.leftMargin = cellPadding;
                frameLayout.setLayoutParams(mainParams);

                viewLinearLayout.addView(frameLayout); //每行

                int padding = getDip2Pix(15);
                int topMargin = getDip2Pix(15);
                int imgWd = getDip2Pix(19);

                ImageView icon = new ImageView(context);
                icon.setId(1001);
                FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(imgWd, imgWd);
                flayoutParams.leftMargin = leftContentMargin;
                flayoutParams.topMargin = topMargin + getDip2Pix(3);
                icon.setLayoutParams(flayoutParams);
                frameLayout.addView(icon);

                TextView title = new TextView(context);
                title.setId(1002);
                title.setMaxLines(1);
                FrameLayout.LayoutParams flayoutParams2 = new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(20));
                // The 33 dp offset places the texts to the right of the 19 dp icon that starts at
                // the same content margin.
                flayoutParams2.leftMargin = leftContentMargin + getDip2Pix(33);
                flayoutParams2.topMargin = topMargin;

                title.setLayoutParams(flayoutParams2);

                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                frameLayout.addView(title);

                LinearLayout domainLayout = new LinearLayout(context);
                FrameLayout.LayoutParams flayoutParams3 =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(30));
                flayoutParams3.leftMargin = leftContentMargin + getDip2Pix(33);
                // The second line sits 25 dp below the title's top and holds the column 2 and
                // column 3 texts side by side.
                flayoutParams3.topMargin = topMargin + getDip2Pix(25);
                flayoutParams3.bottomMargin = padding;

                domainLayout.setLayoutParams(flayoutParams3);

                frameLayout.addView(domainLayout);

                TextView domain = new TextView(context);
                domain.setId(1003);
                domain.setMaxLines(1);

                FrameLayout.LayoutParams flayoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(25));

                flayoutParams4.topMargin = getDip2Pix(5);
                flayoutParams4.bottomMargin = getDip2Pix(5);

                domain.setLayoutParams(flayoutParams4);

                domain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                domainLayout.addView(domain);

                TextView rank = new TextView(context);
                rank.setId(1004);
                FrameLayout.LayoutParams flayoutParams5 = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(25));
                flayoutParams5.leftMargin = getDip2Pix(6);
                flayoutParams5.topMargin = getDip2Pix(5);

                rank.setLayoutParams(flayoutParams5);

                rank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                domainLayout.addView(rank);

                //右箭头
                ImageView arrow = new ImageView(context);
                arrow.setImageResource(R.drawable.sarrow);
                FrameLayout.LayoutParams flayoutParams6 =
                        new FrameLayout.LayoutParams(getDip2Pix(6), getDip2Pix(16));
                // The arrow is pinned to the right edge and centred vertically, independent of the
                // text rows.
                flayoutParams6.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                flayoutParams6.rightMargin = padding;

                arrow.setLayoutParams(flayoutParams6);

                frameLayout.addView(arrow);


            } else {
                viewLinearLayout = (LinearLayout) convertView;
                // A reused row keeps the card frame as its first child, which the id lookups below
                // depend on.
                frameLayout = (FrameLayout) viewLinearLayout.getChildAt(0);
            }

            ImageView icon = (ImageView) frameLayout.findViewById(1001);
            TextView title = (TextView) frameLayout.findViewById(1002);
            title.setText(thisArr[1]);

            TextView depart = (TextView) frameLayout.findViewById(1003);
            depart.setText(thisArr[2]);

            TextView rank = (TextView) frameLayout.findViewById(1004);
            rank.setText(thisArr[3]);

            // The click listener reads this tag to find the row in dataSearch.
            viewLinearLayout.setTag(position);

            // Status "1" gives icon salary1 with a blue third text, "31" icon salary2 with red,
            // and "2" icon salary3 with all texts gray.
            if ("1".equals(thisArr[4])) {
                icon.setImageResource(R.drawable.salary1);
                title.setTextColor(_black);
                depart.setTextColor(_black);
                rank.setTextColor(_blue);

            } else if ("31".equals((thisArr[4]))) {
                icon.setImageResource(R.drawable.salary2);
                title.setTextColor(_black);
                depart.setTextColor(_black);
                rank.setTextColor(_red);
            } else if ("2".equals(thisArr[4])) {
                icon.setImageResource(R.drawable.salary3);
                title.setTextColor(_gray);
                depart.setTextColor(_gray);
                rank.setTextColor(_gray);
            } else {
                // Any other status clears the icon and copies default text colors from a fresh
                // TextView, because a reused row would otherwise keep the previous row's icon and
                // colors.
                icon.setImageDrawable(null);
                ColorStateList defaultColors = new TextView(context).getTextColors();
                title.setTextColor(defaultColors);
                depart.setTextColor(defaultColors);
                rank.setTextColor(defaultColors);
            }

            return viewLinearLayout;
        }
    }
}
