/*
 * Shows a paged, searchable list of maintenance-request rows inside a FrameLayout, with a round
 * add button floating above it. getView builds the list, a status footer and an HttpFetch whose
 * responses come back through doFetchAction. doFetchAction parses XML rows into the shared
 * DataSearch store and redraws the ListAdapter. After the first rows arrive, scrolling to the
 * footer requests the next page by offset until a short page sets the end mark. Search and refresh
 * reuse the same fetch with a reset URL, and tapping a row or the add button opens MainWebActivity
 * with a WebParameter handed over through TempSaveObject.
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
import net.peltevel.view.PlusSubView;

public class MaintainApply implements HttpFetchAction, I_AssetsDataView {
    /**
     * Base query for the first page. Paging appends &index=<rows already held>, while search and
     * refresh go back to this plain URL.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=a10";
    /**
     * Screen width and list height in pixels, set in getView and used for card widths and for
     * placing the add button.
     */
    private int w = 0, h = 0;
    /**
     * Row store shared by the adapter, paging, search and click handling. The column indexes 3, 4,
     * 7 and 9 are the ones shown as text in each card (views 1002, 1003, 1007 and 1006).
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{3, 4, 7, 9});

    private FrameLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private TextView statusBar;
    private int leftMargin = 0, leftContentMargin=0;
    private Activity activity;
    protected MaintainViewList maintainViewList = null;
    private PlusSubView addButton = null;
    // 用来新增维修申请时，传递参数用；
    private WebParameter webParameter = null;

    /**
     * Set once the scroll listener is attached, so it is attached only on the first non-empty
     * response.
     */
    private boolean isAddList = false;
    private UserIconManage uim = new UserIconManage();
    /**
     * Icon downloads finish asynchronously; redrawing the whole list lets bound rows pick up the
     * new image. Any exception from the redraw is swallowed.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int id, String[] userInfo) {
            try {
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Paging listener, attached by doFetchAction after the first rows arrive rather than in
     * getView.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once a short page has set the end mark, scrolling requests nothing more until
            // refresh clears the mark.
            if (dataSearch.isEnd())
                return;

            if (scrollState == SCROLL_STATE_IDLE) {
                //滚动到最底部时，加载更多数据；
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    // The colour is reset here because a failed fetch leaves the footer text red.
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // getCount includes the footer, so this runs when the footer is the last
                    // visible item. The offset is the number of rows held, e.g. index=16 after two
                    // full pages of 8.
                    httpFetch.changeFetchUrl(FETCH_URL+"&index="+ dataSearch.getData().size());
                    httpFetch.doResume();
                }

                // 判断滚动到顶部；
                if (listView.getFirstVisiblePosition() == 0) {
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if ((i + i1) == i2 && flag == false) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public View getView(Activity _activity, int _listHeight) {
        // Built only once; later calls return the same panel, and their arguments are then
        // ignored.
        if (main != null)
            return main;

        activity = _activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        // A height of -1 means the full screen height is used.
        h = _listHeight==-1 ? activity.getBaseContext().getResources().getDisplayMetrics().heightPixels : _listHeight;
        // scale must be set before any getDip2Pix call below; while it is 0, every conversion
        // yields 0 because 0 + 0.5 truncates to 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Width of the three-line text in each card: screen width minus 120 dp.
        txtWidth = w - getDip2Pix(120);
        leftContentMargin = getDip2Pix(75);
        leftMargin = getDip2Pix(15);

        main = new FrameLayout(activity);
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainParams);

        listView = new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listParams);
        listView.setDivider(null);

        FrameLayout rl = new FrameLayout(activity);
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(w,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The footer is MainPageActivity.bottomNavigator + 70 dp tall.
        rlParams.height = getDip2Pix(MainPageActivity.bottomNavigator+70);

        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(rlParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        rl.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // As a footer the status bar counts as a list item, which the paging check in listScroll
        // depends on.
        listView.addFooterView(rl);

        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows carry their position as a tag set in ListAdapter.getView; the footer has no
                // tag, so taps on it are ignored.
                Integer data = (Integer) view.getTag();
                if (data==null)
                    return;
                toWebpage(data);
            }
        });

        //关联httpfetch
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        // The task starts in WAIT_AFTER_FETCH mode; doResume and doPause switch between
        // CONTINUE_AFTER_FETCH and this mode.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        // Added after the list so the FrameLayout draws the button on top of it.
        addApplyButton();

        return main;
    }

    /**
     * Places a 44 dp round button 58 dp from the right edge and 120 dp above the bottom of h. E.g.
     * w = 1080 at density 3: 58 dp is 174 px, so leftMargin is 906.
     */
    protected void addApplyButton() {
        int _height = getDip2Pix(44);
        PlusSubView v = new PlusSubView(activity);
        v.setLineWidth(getDip2Pix(3));
        v.setBackground(UITools.createShape(_height/2, "#1E8DDB"));
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(_height, _height);
        layParams.leftMargin = (w-getDip2Pix(58));
        layParams.topMargin = (h-getDip2Pix(120));
        v.setLayoutParams(layParams);
        main.addView(v);
        addButton = v;

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动新增页面；
                toAddPage();
            }
        });
    }

    /**
     * One WebParameter is reused across launches, so every field this screen depends on is set
     * again, clearing the right view class and tag data. It is handed over through the static
     * TempSaveObject.webParameter, which each launch overwrites.
     */
    private void toAddPage() {
        if (webParameter==null)
            webParameter = new WebParameter();
        webParameter.setTitle("维修申请");
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName("发送");
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass(null);
        webParameter.setTagData(null);
        webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
        webParameter.setWfProcess(true);
        webParameter.setUrl("gettemplate.jsp?temp_Id=2131");

        final Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);

        TempSaveObject.webParameter = webParameter;

        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    }

    /**
     * position is the tapped row's tag, an index into dataSearch.getData(). Column 0 becomes the
     * guid query value and column 8 the tag data. Unlike the add page, a fresh WebParameter is
     * built and a right view class is set.
     */
    protected void toWebpage(int position) {
        String[] data = dataSearch.getData().get(position);
        WebParameter webParameter = new WebParameter();
        webParameter.setTitle("维修申请");
        webParameter.setUrl("gettemplate.jsp?temp_Id=2088" + "&guid="+data[0]);
        webParameter.setTagData(data[8]);
        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");

        final Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);

        TempSaveObject.webParameter = webParameter;

        activity.startActivityForResult(intent, 5003);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetch to continuous mode and resumes it, while doPause only switches back to
     * WAIT_AFTER_FETCH. All three methods do nothing before getView has created httpFetch.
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
    public void doPause() {
        if (httpFetch!=null)
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * Builds a card only when no recycled view is given, then on every call rebinds it by looking
     * up its children through the fixed ids 1001 to 1007. The row position is stored as the view's
     * tag for the click handler.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private int cellPadding = 0;
        private UserIconManage.IconContext iContext = null;
        private final int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context _context) {
            super();
            context = _context;

            // Registering the download listener here ties icon completions to notifyDataSetChanged
            // on the adapter field.
            iContext = uim.newIconContext(context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);
            uim.setOnDownloadListener(onDownloadListener);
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row is a String[] read up to index 9: columns 1 and 2 feed the icon, 3, 4, 5, 9
            // and 7 the texts, and 6 the status badge.
            final String[] data = (String[])getItem(i);
            LinearLayout content = null;

            if (view==null) {
                content = new LinearLayout(context);
                content.setBackgroundColor(Color.parseColor("#F0F0F0"));

                // Card width inside the 12 dp side paddings, used to right-align the time text and
                // badge. E.g. w = 1080 at density 3: cellPadding 36, panelWith 1008.
                int panelWith = w-cellPadding*2;

                GradientDrawable layBg = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout fba = new FrameLayout(context);
                fba.setBackground(layBg);
                LinearLayout.LayoutParams fpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                fpp.topMargin = cellPadding; fpp.rightMargin = cellPadding; fpp.leftMargin = cellPadding;
                fba.setLayoutParams(fpp);
                content.addView(fba);

                // Passing null obtains a new icon frame; at rebind below, the existing frame is
                // passed back in with the current row's columns.
                FrameLayout fb = uim.getIconViewById(iContext, null, data[1], data[2]);
                fb.setId(1001);
                FrameLayout.LayoutParams ps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                ps.topMargin = getDip2Pix(17);
                ps.leftMargin = leftMargin;
                fb.setLayoutParams(ps);
                fba.addView(fb);

                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setId(1002);
                tv.setSingleLine();
                tv.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                lpt.topMargin = leftMargin;
                lpt.leftMargin = cLeftMargin;
                tv.setLayoutParams(lpt);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setText(data[3]);
                fba.addView(tv);

                tv = new TextView(context);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setId(1003);
                tv.setSingleLine();
                tv.setTextColor(Color.parseColor("#717171"));
                lpt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                lpt.topMargin = leftMargin + getDip2Pix(23);
                lpt.leftMargin = cLeftMargin;
                tv.setLayoutParams(lpt);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setText(data[4]);
                fba.addView(tv);

                tv = new TextView(context);
                tv.setId(1004);
                tv.setTextColor(Color.parseColor("#717171"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                lpt = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                lpt.topMargin = getDip2Pix(18);
                // Right-aligns the 80 dp text: with panelWith 1008, leftMargin 45 and 80 dp = 240
                // px, the margin is 723.
                lpt.leftMargin = panelWith-leftMargin-getDip2Pix(80);
                tv.setLayoutParams(lpt);
                fba.addView(tv);

                View v = new View(context);
                // getDip2Pix rounds half-dp values: 0.5 dp at density 3 is 1.5 + 0.5, a 2 px rule;
                // at density 1 it is 1 px.
                lpt = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                lpt.leftMargin = 0;
                lpt.topMargin = getDip2Pix(65);
                v.setLayoutParams(lpt);
                v.setBackgroundColor(Color.parseColor("#F0F0F0"));
                fba.addView(v);

                tv = new TextView(context);
                // Negative top padding nudges the badge text up 4 px inside its 16 dp square.
                tv.setPadding(0, -4, 0, 0);
                tv.setId(1005);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                lpt = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                tv.setLayoutParams(lpt);
                // The margins are set after setLayoutParams on the same params object, so they
                // still take effect at layout.
                lpt.leftMargin = panelWith-leftMargin-getDip2Pix(16);
                lpt.topMargin = getDip2Pix(80);
                fba.addView(tv);

                //创建申请单号标题；
                TextView appNoTitle = new TextView(context);
                lpt = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                lpt.leftMargin = leftMargin;
                lpt.topMargin = getDip2Pix(76);
                appNoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                appNoTitle.setTextColor(Color.parseColor("#909090"));
                appNoTitle.setLayoutParams(lpt);
                fba.addView(appNoTitle);
                appNoTitle.setText("申请单号：");

                LetterSpacingTextView ltsv = new LetterSpacingTextView(context);
                ltsv.setLetterSpacing((float) 1.1);
                ltsv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                ltsv.setId(1006);
                lpt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                lpt.leftMargin = getDip2Pix(93);
                lpt.topMargin = getDip2Pix(76);
                ltsv.setLayoutParams(lpt);
                ltsv.setTextColor(Color.parseColor("#505050"));
                fba.addView(ltsv);

                ltsv = new LetterSpacingTextView(context);
                ltsv.setLetterSpacing((float)1.5);
                ltsv.setId(1007);
                // Long text is cut to three lines ending in an ellipsis.
                ltsv.setMaxLines(3);
                ltsv.setEllipsize(TextUtils.TruncateAt.END);
                ltsv.setTextColor(Color.parseColor("#505050"));
                ltsv.setLineSpacing((float)0,(float)1.2);
                lpt = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                lpt.leftMargin = leftMargin;
                lpt.topMargin = getDip2Pix(104);
                lpt.bottomMargin = getDip2Pix(12);
                ltsv.setLayoutParams(lpt);
                ltsv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fba.addView(ltsv);
            }

            // A recycled view is the LinearLayout built above, whose only child is the card.
            if (content==null)
                content = (LinearLayout) view;

            FrameLayout fba = (FrameLayout) content.getChildAt(0);
            FrameLayout fb = (FrameLayout) fba.findViewById(1001);

            uim.getIconViewById(iContext, fb, data[1], data[2]);
            TextView tv = (TextView) fba.findViewById(1002);
            tv.setText(data[3]);
            tv = (TextView) fba.findViewById(1003);
            tv.setText(data[4]);
            tv = (TextView) fba.findViewById(1004);
            tv.setText(data[5]);

            tv = (TextView) fba.findViewById(1005);
            // Column 6 drives the badge through UITools.setCheckStatus.
            UITools.setCheckStatus(tv, data[6]);

            LetterSpacingTextView ltsv = (LetterSpacingTextView) fba.findViewById(1006);
            ltsv.setText(data[9]);
            tv = (TextView) fba.findViewById(1007);
            tv.setText(data[7]);
            // The tag is reset on every bind so a recycled view reports its current position when
            // tapped.
            content.setTag(i);

            return content;
        }
    }

    private int txtWidth = 0;
    /**
     * Screen density, 0 until getView runs; all dp sizes depend on it.
     */
    private float scale = 0.0f;
    /**
     * 根据手机分辨率从dp转成px;
     */
    public int getDip2Pix(double dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 15 dp at density 2.75 is 41.25
        // + 0.5 = 41.75, giving 41.
        return (int)(dp * scale +0.5f);
    }

    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        // Only updates the DataSearch filter and redraws; no fetch is issued here. The footer then
        // shows the total if every page has arrived, otherwise it is blanked.
        dataSearch.setFilter(s.toString());
        try {
            if (adapter!=null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) { }
        if (dataSearch.isEnd())
            statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() +"条。");
        else
            statusBar.setText("");

    }

    @Override
    public void doSearch(String text) {
        // Blank or whitespace-only text is ignored, leaving the current mode and params untouched.
        if (text.trim().equals(""))
            return;

        dataSearch.setMethod(1);
        statusBar.setText("数据加载中...");
        // Params are cleared so only the new key is sent, and the URL is reset so no paging offset
        // goes with the search.
        httpFetch.clearParams();
        httpFetch.addParamAndValue("key", text);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void cancelSearch() {
        // Switches DataSearch back to method 0 and drops the search params; no fetch is started,
        // so the list shows what is already held.
        dataSearch.setMethod(0);
        try {
            if (adapter!=null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) { }
        httpFetch.removeParams();
        if (dataSearch.isEnd())
            statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() +"条。");
    }

    // 重置页面高度；
    @Override
    public void resetHeight(int height) {
        // main is created in getView, so this must not be called before it.
        ViewGroup.LayoutParams layoutParams = main.getLayoutParams();
        layoutParams.height = height;
        main.requestLayout();
    }

    /**
     * Set by notifyDataChange and consumed by show(true).
     */
    protected boolean isDataDirty = false;
    @Override
    public void show(boolean show) {
        if (show) {
            if (isDataDirty) {
                isDataDirty = false;
                // Refresh runs once per dirty mark, and only when the panel becomes visible.
                refresh();
            }
            main.setVisibility(View.VISIBLE);
        } else main.setVisibility(View.GONE);
    }

    private void refresh() {
        // The clear mark makes doFetchAction replace the rows instead of appending, clearing the
        // end mark re-enables paging, and the plain URL fetches from the first page.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }


    @Override
    public void actionAfterDone() {
        refresh();
    }

    @Override
    public void notifyDataChange() {
        // Defers the refetch until show(true), unlike actionAfterDone, which refetches at once.
        isDataDirty = true;
    }

    @Override
    public void doFetchAction(int actionType, int responseCode, String data) {
        // Any non-zero code shows red failure text and leaves the rows unchanged.
        if (responseCode!=0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        // Non-empty data is parsed as rows; null or empty data is treated in the else branch as
        // the server not supporting this feature.
        if (data!=null && !"".equals(data)) {
            boolean parsed = true;
            try {
                ArrayList<String[]> _tmpData = XmlParser.readXmlData(data);
                ArrayList<String[]> crtData = dataSearch.getData();

                //清除原有数据
                if (dataSearch.hasClearMark())
                    crtData.clear();

                // New rows are appended, so the paging offset always equals the number of rows
                // held.
                for (int i=0; i<_tmpData.size(); i++) {
                    crtData.add(_tmpData.get(i));
                }

                // 第一次新增数据后加入滚动事件；
                if (crtData.size()>0 && isAddList==false ) {
                    // 创建列表滚动时，加载更多数据的事件；
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }
                // 返回的数据少于8行，表示已经加载所有数据；
                if (_tmpData.size()<8) {
                    // A page of 8 counts as full: 8 then 3 rows gives 11 rows and sets the end
                    // mark; 8 then 0 rows also ends, with a total of 8.
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共"+crtData.size()+"条。");
                    dataSearch.setEnd(true);
                }
                // Reset only after a successful parse; if parsing throws, the clear mark stays set
                // so the next response still replaces the rows.
                if (dataSearch.hasClearMark())
                    dataSearch.setClearMark(false);
            } catch (Exception e) {
                // A parse error is shown in the status bar, and the adapter is still refreshed below.
                Log.e("test1", String.valueOf(e.getMessage()));
                parsed = false;
                statusBar.setTextColor(Color.RED);
                statusBar.setText("数据加载失败");
            }

            try {
                if (adapter!=null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) { }
            // The footer is blanked only after a good page that is not the last; the end text or
            // the red error stays visible.
            if (parsed && !dataSearch.isEnd())
                statusBar.setText("");

        } else {
            // The add button is disabled and greyed out, and the footer text turns dark red.
            addButton.setEnabled(false);
            int _height = getDip2Pix(44);
            addButton.setBackground(UITools.createShape(_height/2, "#CCCCCC"));
            statusBar.setTextColor(Color.parseColor("#D00000"));
            statusBar.setText("服务器端不支持当前功能的使用");
            maintainViewList.setNotAllow();
        }
    }
}
