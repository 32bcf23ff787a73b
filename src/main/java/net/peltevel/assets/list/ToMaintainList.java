/*
 * Shows pending asset repair requests as a list of cards that is loaded page by page from a server
 * endpoint, and opens a web screen when a card is tapped. getView builds the list, its footer
 * status bar and an HttpFetch once, then starts the first fetch. doFetchAction parses each XML
 * reply into String[] rows held by dataSearch, and the inner ListAdapter reads those rows to draw
 * the cards. Scrolling to the footer asks for the next page by passing the current row count as
 * index, a search swaps in a key parameter, and refresh makes the next reply replace the rows. Row
 * taps and the repair button hand a WebParameter to MainWebActivity through TempSaveObject before
 * starting it for a result.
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
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.view.LetterSpacingTextView;

/*
 * 待维修任务列表
 *
 */

public class ToMaintainList implements HttpFetchAction, I_AssetsDataView{
    /**
     * Endpoint for the first page; paging, search and refresh all rebuild the URL from this same
     * idx, and only paging appends an index.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=a10.1";
    private Activity activity;
    /**
     * w is the display width in pixels and sizes the list, the footer and each card; h comes from
     * deductedHeight or the display height.
     */
    private int w=0, h=0;
    private TextView statusBar;
    /**
     * Holds the loaded rows together with the filter, search method, end flag and clear mark; the
     * adapter, the fetch callback and both click paths read rows through getData().
     */
    private DataSearch dataSearch;
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private int leftMargin = 0;
    private int rightbit = 0xFFFFFFFF;

    /**
     * Receives notifyDataChange(2) after an action is done; nothing in this class assigns it, so
     * that call is skipped while it is null.
     */
    protected MaintainViewList maintainViewList = null;

    /**
     * Set once the scroll listener is attached, so it is attached a single time, after the first
     * reply that leaves at least one row.
     */
    private boolean isAddList = false;

    public ToMaintainList() {
        // Column indexes 4, 6, 7, 8, 9, 10 and 11 are ones the card displays.
        dataSearch = new DataSearch(0, new int[]{4, 6, 7, 8, 9, 10, 11});
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * Builds the view tree only on the first call and returns the cached layout afterwards, so the
     * activity, the sizes and the first fetch are all fixed by that first call.
     */
    @Override
    public View getView(Activity activity, int deductedHeight) {
        if (this.main != null) { return this.main; }

        this.activity = activity;

        this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;

        // -1 selects the full display height; any other value is used as given.
        if (deductedHeight == -1)
            this.h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        else
            this.h = deductedHeight;
        // scale must be set before any getDip2Pix call, including the ones in ListAdapter's
        // constructor and field initializer; with scale 0 every size would be (int) 0.5, that is
        // 0.
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        // Width of the bottom tip text on each card; for example, 1080 px at scale 3 gives 1080 -
        // 360 = 720 px.
        this.txtWidth = w - getDip2Pix(120);
        this.leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(layoutParams);

        listView = new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        // An empty ColorDrawable is transparent, so pressed rows show no highlight.
        listView.setSelector(new ColorDrawable());
        // Created only after scale is known, because the adapter converts its margins while it is
        // constructed.
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);

        listView.setDivider(null);

        // The footer wraps the status bar, and its height is MainPageActivity.bottomNavigator plus
        // 70 dip, converted to pixels.
        FrameLayout view = new FrameLayout(activity);
        FrameLayout.LayoutParams bottomBarParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomBarParams.height = getDip2Pix(MainPageActivity.bottomNavigator+70);

        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(bottomBarParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));

        view.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));

        // The footer counts in listView.getCount(), and the scroll listener relies on that to
        // detect the bottom of the list.
        listView.addFooterView(view);

        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only card rows carry an Integer tag, set in ListAdapter.getView; the footer has
                // none, so a tap on it returns here.
                Integer idx = (Integer) view.getTag();
                if (idx == null) { return; }

                toWebpage(idx);
            }
        });

        // Created after the list, adapter and status bar exist, because its callback writes to
        // statusBar, dataSearch and adapter.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        return main;
    }

    /**
     * Switches to CONTINUE_AFTER_FETCH and resumes; this does nothing before getView has created
     * httpFetch.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    @Override
    public void endTask() {
        if (httpFetch != null) { httpFetch.endTask(); }
    }

    /**
     * Switches back to WAIT_AFTER_FETCH without ending the task; doResume reverses it.
     */
    public void doPause() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     * Handles each fetch reply. A non-zero status only changes the footer text and leaves the rows
     * as they are. Otherwise the XML rows are appended to the shared row list, after it is cleared
     * if the clear mark is set, and the adapter is told to redraw. A reply with fewer than 8 rows
     * marks the end: for example, 5 new rows added to 16 shows a total of 21 and stops further
     * paging.
     */
    @Override
    public void doFetchAction(int method, int status, String retValue) {

        if (status != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        } else {

            try {
                ArrayList result = XmlParser.readXmlData(retValue);

                ArrayList<String[]> a = dataSearch.getData();
                // refresh sets this mark, so the old rows are dropped only when the new first page
                // has arrived and the list stays filled while it reloads.
                if (dataSearch.hasClearMark()) {
                    a.clear();
                }

                for (int i = 0; i < result.size(); i++) {
                    a.add((String[]) result.get(i));
                }

                // Paging starts only once there is data, so an empty first reply never attaches
                // the scroll listener.
                if (a.size() > 0 && isAddList == false) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }

                if (result.size() < 8) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共" + a.size() + "条。");
                    dataSearch.setEnd(true);
                }

                // Reset only after the rows are added, so later pages append instead of replacing.
                if (dataSearch.hasClearMark()) {
                    dataSearch.setClearMark(false);
                }

            } catch (Exception e) {
                Log.e("test1", String.valueOf(e.getMessage()), e);
                statusBar.setText("数据加载失败");
                statusBar.setTextColor(Color.RED);
                // The list may already be cleared or partly filled when parsing fails, so the
                // adapter is still notified to keep the ListView in step with it.
                try {
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } catch (Exception ex) {}
                return;
            }

            try {
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } catch (Exception e) {}

            // Clears the loading text when more pages may follow; at the end, the total message
            // set above stays.
            if (dataSearch.isEnd() == false) {
                statusBar.setText("");
            }

        }
    }


    /**
     * Loads the next page when scrolling stops with the footer in view.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;    // 这个变量可以用来去抖

        // 正在滚动时回调 回调2-3次    firstVisibleItem:当前能看见的第一个列表项ID（从0开始）
        //                                                                  visibleItemCount:当前能看见的列表项个数（小半个也算）          totalItemCount:列表项共数
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // 滑到可视区域最后一个列表项时为true
            if (firstVisibleItem + visibleItemCount == totalItemCount && flag == false) {
                flag = true;    // 如果不用再去抖，请忽略这个变量
            } else {
                flag = false;
            }
        }

        // 滚动状态改变时回调
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once a reply has marked the end, scrolling requests nothing more until refresh
            // clears the end flag.
            if (dataSearch.isEnd() == true) { return; }

            switch (scrollState) {
        /*
            当屏幕停止滚动时为OnScrollListener.SCROLL_STATE_IDLE状态；
        当屏幕滚动且用户使用的触碰或手指还在屏幕上时为OnScrollListener.SCROLL_STATE_TOUCH_SCROLL状态；
        由于用户的操作，屏幕产生惯性滑动时为OnScrollListener.SCROLL_STATE_FLING状态.
         */
                //空闲状态
                case SCROLL_STATE_IDLE:
                    // getCount() includes the footer, so this holds when the footer is the last
                    // visible item; with 8 rows the count is 9, and the last visible position must
                    // be 8.
                    if (listView.getLastVisiblePosition() == listView.getCount() - 1) {  //已经到达底部
                        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                        statusBar.setText("数据加载中...");
                        // index carries the number of rows already held, for example index=8 after
                        // 8 rows.
                        httpFetch.changeFetchUrl("fetch/loaddata.jsp?idx=a10.1&index="+dataSearch.getData().size());
                        httpFetch.doResume();
                    }
                    if (listView.getFirstVisiblePosition() == 0) {        //第一条数据
                    }
                    break;
            }
        }
    };


    /**
     * Display density, set in getView and 0 until then.
     */
    private float scale;//屏幕缩放比例
    private int txtWidth = 0;
    /**
     * Rounds half up by adding 0.5 before truncating: at scale 1.5, 15 dip gives 22.5 + 0.5, so 23
     * px, and 0.5 dip gives 1.25, so 1 px.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5);
    }


    /**
     * Filters locally through dataSearch without a new fetch, then redraws and sets the footer
     * text to match the current end state.
     */
    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        dataSearch.setFilter(s.toString());
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        }catch(Exception e){}

        if (dataSearch.isEnd() == true) {
            statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        } else {
            statusBar.setText("");
        }
    }

    /**
     * Switches dataSearch to method 1 and fetches again from the first-page URL with key as the
     * only parameter; blank input is ignored and leaves the current mode unchanged.
     */
    @Override
    public void doSearch(String s) {
        if (s.trim().equals("")) return ;

        dataSearch.setMethod(1);
        statusBar.setText("数据加载中...");

        // Parameters are cleared first so a previous key is replaced, and the URL drops any index
        // left over from paging.
        httpFetch.clearParams();
        httpFetch.addParamAndValue("key", s);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    /**
     * Returns dataSearch to method 0 and redraws; removeParams drops the key for later fetches,
     * and the footer shows the total only when the end flag is set.
     */
    @Override
    public void cancelSearch() {
        dataSearch.setMethod(0);
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        }catch(Exception e){}

        httpFetch.removeParams();

        if (dataSearch.isEnd() == true) {
            statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        }
    }

    /**
     * Finds the row through the button's grandparent: the button sits in the card FrameLayout,
     * which sits in the row LinearLayout that carries the Integer tag. Changing that nesting in
     * ListAdapter.getView would break this lookup.
     */
    private View.OnClickListener maintainOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            View parent = (View) v.getParent().getParent();

            int row = ((Integer)parent.getTag()).intValue();

            ArrayList<String[]> a = dataSearch.getData();
            if (a != null && row < a.size()) {
                toMaintain(row);
            }
        }
    };

    /**
     * Opens the repair completion form for a row, using column 12 as guid. The WebParameter is
     * passed through the static TempSaveObject.webParameter, so it must be set before
     * startActivityForResult; toWebpage uses the same request code, 1000.
     */
    private void toMaintain(int row) {
        ArrayList<String[]> a = dataSearch.getData();
        if (a == null || row >= a.size()) return;

        String id = a.get(row)[12];
        String url = "gettemplate.jsp?temp_Id=2133&edittype=1&zt=4&guid=" + id;
        WebParameter wp = new WebParameter();

        wp.setTitle("资产维修完成");
        wp.setUrl(url);
        wp.setTagData(null);
        wp.setRemainWebHead(false);
        wp.setNativeAlert(true);
        wp.setRightButtonName("提交");
        wp.setRightButtonJs("pageCall();");

        Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);
        TempSaveObject.webParameter = wp;
        activity.startActivityForResult(intent, 1000);   // 其中requestCode是请求码
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Opens the request detail page with column 0 as guid and column 8 as tag data, handed over
     * the same way as in toMaintain.
     */
    public void toWebpage(int row) {
        ArrayList<String[]> a = dataSearch.getData();
        String[] o = a.get(row);

        WebParameter wp = new WebParameter();

        wp.setTitle("维修申请");
        wp.setTagData(o[8]);
        wp.setRemainWebHead(false);
        wp.setNativeAlert(true);
        wp.setRightViewClass("net.peltevel.proc.ProcTraceButton");
        wp.setUrl("gettemplate.jsp?temp_Id=2088&guid=" + o[0]);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = wp;
        activity.startActivityForResult(intent, 1000);   // 其中requestCode是请求码
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Shared by the adapter to create and rebind user icons; the listener below redraws the whole
     * list whenever a download finishes, so icons appear once they arrive.
     */
    private UserIconManage uim = new UserIconManage();
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int idx, String[] user) {
            try {
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } catch (Exception e) {}
        }
    };


    /**
     * Binds each row to a card; the count and the items come straight from dataSearch.getData(),
     * so any change to that list needs notifyDataSetChanged.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private int cellPadding = 0;
        private UserIconManage.IconContext iContext = null;
        private final int cLeftMargin = getDip2Pix(70);    // 计算预留 70dip

        public ListAdapter (Context ctx) {
            this.context = ctx;
            iContext = uim.newIconContext(this.context, scale,
                    UserIconManage.IconContext.ICON_TYPE_BIG);
            this.cellPadding = getDip2Pix(12);
            // Registered when the adapter is built, so icons that finish downloading later still
            // trigger a redraw.
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int idx) {
            return dataSearch.getData().get(idx);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds a card tree only when there is no view to reuse, then binds every field by the
         * fixed ids on both paths, so a recycled card never keeps text from another row.
         */
        @Override
        public View getView(int idx, View convertView, ViewGroup viewGroup) {
            String[] o = getItem(idx);
            LinearLayout result;

            // Card width inside the side padding, which the right-hand items are placed from; for
            // example, w 1080 at scale 3 gives cellPadding 36 and ww 1008, so the time field
            // starts at 1008 - 435 = 573 px.
            int ww = w-(cellPadding*2);
            if (convertView == null) {
                result = new LinearLayout(context);
                result.setBackgroundColor(Color.parseColor("#F0F0F0"));
                GradientDrawable gd = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout llBack = new FrameLayout(context);
                llBack.setBackground(gd);
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                llParams.topMargin = cellPadding;
                llParams.rightMargin = cellPadding;
                llParams.leftMargin = cellPadding;
                llBack.setLayoutParams(llParams);
                result.addView(llBack);

                // Called with null here and, on every bind, with the view found by id 1001.
                FrameLayout userIcon = uim.getIconViewById(iContext, null, o[1], o[2]);
                // Ids 1001 to 1010 and 6001 must stay distinct within a card, because binding
                // finds each view by its id.
                userIcon.setId(1001);   // 用户图标
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                iconParams.topMargin = getDip2Pix(17);
                iconParams.leftMargin = leftMargin;
                userIcon.setLayoutParams(iconParams);
                llBack.addView(userIcon);

                TextView title = new TextView(context);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setId(1002);  // 标题
                title.setSingleLine();
                title.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                titleParams.topMargin = leftMargin;
                titleParams.leftMargin = cLeftMargin;
                title.setLayoutParams(titleParams);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setText(o[3]);
                llBack.addView(title);

                TextView title2 = new TextView(context);
                title2.setGravity(Gravity.CENTER_VERTICAL);
                title2.setId(1003);  // 标题
                title2.setSingleLine();
                title2.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams titleParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                titleParams2.topMargin = leftMargin+getDip2Pix(23);
                titleParams2.leftMargin = cLeftMargin;
                title2.setLayoutParams(titleParams2);
                title2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                title2.setText(o[4]);
                llBack.addView(title2);

                TextView rightTitle = new TextView(context);    // 时间
                rightTitle.setId(1004);
                rightTitle.setTextColor(Color.parseColor("#717171"));
                rightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rightTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
                FrameLayout.LayoutParams rightTParams = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(20));
                rightTParams.topMargin = getDip2Pix(18);
                rightTParams.leftMargin = ww - getDip2Pix(145);
                rightTitle.setLayoutParams(rightTParams);
                llBack.addView(rightTitle);

                View line = new View(context);

                // At scale 1 or more, 0.5 dip rounds to at least 1 px, so the divider stays
                // visible.
                FrameLayout.LayoutParams splitParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
                splitParams.leftMargin = 0;
                splitParams.topMargin = getDip2Pix(65);
                line.setLayoutParams(splitParams);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));
                llBack.addView(line);

                // Label and value pairs sit in rows 27 dip apart, at 76, 103, 130 and 157 dip; the
                // two fields on the first row are placed from ww so they keep to the right edge.
                LetterSpacingTextView caption = new LetterSpacingTextView(context); // 申请单号
                caption.setText("申请单号：");
                FrameLayout.LayoutParams carveParams = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                carveParams.leftMargin = leftMargin;
                carveParams.topMargin = getDip2Pix(76);
                caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                caption.setTextColor(Color.parseColor("#909090"));
                caption.setLayoutParams(carveParams);
                llBack.addView(caption);

                LetterSpacingTextView applycode = new LetterSpacingTextView(context); // 申请单号
                applycode.setId(1005);
                applycode.setLetterSpacing(1.1f);
                applycode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                FrameLayout.LayoutParams carveParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                carveParams2.leftMargin = getDip2Pix(91);
                carveParams2.topMargin = getDip2Pix(76);
                applycode.setLayoutParams(carveParams2);
                applycode.setTextColor(Color.parseColor("#505050"));
                llBack.addView(applycode);

                LetterSpacingTextView leaderFrom = new LetterSpacingTextView(context);
                // 编号

                leaderFrom.setText("编号：");
                FrameLayout.LayoutParams carveParams3 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                carveParams3.leftMargin = ww - getDip2Pix(135);
                carveParams3.topMargin = getDip2Pix(76);
                leaderFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                leaderFrom.setTextColor(Color.parseColor("#909090"));
                leaderFrom.setLayoutParams(carveParams3);
                llBack.addView(leaderFrom);

                // 编号内容
                LetterSpacingTextView dots = new LetterSpacingTextView(context);
                dots.setId(1006);
                dots.setLetterSpacing(1.1f);
                dots.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                FrameLayout.LayoutParams carveParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                carveParams4.leftMargin = ww - getDip2Pix(93);
                carveParams4.topMargin = getDip2Pix(76);
                dots.setLayoutParams(carveParams4);
                dots.setTextColor(Color.parseColor("#505050"));
                llBack.addView(dots);

                LetterSpacingTextView assetType = new LetterSpacingTextView(context);
                // 资产类型
                assetType.setText("资产分类：");
                FrameLayout.LayoutParams carveParams5 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                carveParams5.leftMargin = leftMargin;
                carveParams5.topMargin = getDip2Pix(103);
                assetType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                assetType.setTextColor(Color.parseColor("#909090"));
                assetType.setLayoutParams(carveParams5);
                llBack.addView(assetType);

                // The category icon sits before the category value, which is why that value starts
                // at 114 dip instead of 91.
                ImageView zc = new ImageView(context);
                zc.setImageResource(R.drawable.zc);
                FrameLayout.LayoutParams carveParams6 = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
                carveParams6.leftMargin = getDip2Pix(91);
                carveParams6.topMargin = getDip2Pix(103);
                zc.setLayoutParams(carveParams6);
                llBack.addView(zc);

                LetterSpacingTextView carveCode = new LetterSpacingTextView(context);
                // 资产分类
                carveCode.setId(1007);
                carveCode.setLetterSpacing(1.1f);
                carveCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                FrameLayout.LayoutParams carveParams7 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                carveParams7.leftMargin = getDip2Pix(114);
                carveParams7.topMargin = getDip2Pix(103);
                carveCode.setLayoutParams(carveParams7);
                carveCode.setTextColor(Color.parseColor("#505050"));
                llBack.addView(carveCode);

                // 资产名称
                TextView card = new TextView(context);
                FrameLayout.LayoutParams carveParams8 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                carveParams8.leftMargin = leftMargin;
                carveParams8.topMargin = getDip2Pix(130);
                card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                card.setTextColor(Color.parseColor("#909090"));
                card.setLayoutParams(carveParams8);
                llBack.addView(card);
                card.setText("资产名称：");

                // 名称内容
                LetterSpacingTextView name = new LetterSpacingTextView(context);
                name.setLetterSpacing(1.1f);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                name.setId(1008);
                FrameLayout.LayoutParams carveParams10 = new FrameLayout.LayoutParams(ww-getDip2Pix(128), getDip2Pix(20));
                carveParams10.leftMargin = getDip2Pix(91);
                carveParams10.topMargin = getDip2Pix(130);
                name.setLayoutParams(carveParams10);
                name.setTextColor(Color.parseColor("#505050"));
                llBack.addView(name);

                // 资产型号
                TextView model = new TextView(context);
                FrameLayout.LayoutParams carveParams11 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                carveParams11.leftMargin = leftMargin;
                carveParams11.topMargin = getDip2Pix(157);
                model.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                model.setTextColor(Color.parseColor("#909090"));
                model.setLayoutParams(carveParams11);
                llBack.addView(model);
                model.setText("资产型号：");
                // 型号内容
                LetterSpacingTextView modelName = new LetterSpacingTextView(context);
                modelName.setLetterSpacing(1.1f);
                modelName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                modelName.setId(1009);
                FrameLayout.LayoutParams carveParams12 = new FrameLayout.LayoutParams(ww-getDip2Pix(100), getDip2Pix(20));
                carveParams12.leftMargin = getDip2Pix(91);
                carveParams12.topMargin = getDip2Pix(157);
                modelName.setLayoutParams(carveParams12);
                modelName.setTextColor(Color.parseColor("#505050"));
                llBack.addView(modelName);

                // 底部说明文字，最多三行
                LetterSpacingTextView tip = new LetterSpacingTextView(context);
                // Limited to three lines of txtWidth width and ellipsized at the end; the bottom
                // margin leaves 12 dip below the text inside the card.
                tip.setLetterSpacing(1.5f);
                tip.setId(1010);
                tip.setMaxLines(3);
                tip.setEllipsize(TextUtils.TruncateAt.END);
                tip.setTextColor(Color.parseColor("#505050"));
                tip.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams carveParams13 = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                carveParams13.leftMargin = leftMargin;
                carveParams13.topMargin = getDip2Pix(184);
                carveParams13.bottomMargin = getDip2Pix(12);
                tip.setLayoutParams(carveParams13);
                tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                llBack.addView(tip);

                // 维修按钮
                TextView remindBtn = new TextView(context);
                remindBtn.setId(6001);
                remindBtn.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF", "#F0F0F0", getDip2Pix(1)));
                remindBtn.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(34));
                btnParams.leftMargin = ww - getDip2Pix(62);
                btnParams.topMargin = getDip2Pix(170);
                remindBtn.setLayoutParams(btnParams);
                remindBtn.setText("维 修");
                remindBtn.setTextColor(Color.parseColor("#A00000"));
                remindBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                llBack.addView(remindBtn);
                remindBtn.setOnClickListener(maintainOnClickListener);

            } else {
                result = (LinearLayout) convertView;
            }

            // The card is always the row's first child, as built above.
            FrameLayout card = (FrameLayout) result.getChildAt(0);

            FrameLayout userIcon = card.findViewById(1001);
            uim.getIconViewById(iContext, userIcon, o[1], o[2]);  // 用户图标

            TextView titleTV = card.findViewById(1002);
            titleTV.setText(o[3]);                     // 标题

            TextView titleTV2 = card.findViewById(1003);
            titleTV2.setText(o[4]);

            titleTV = card.findViewById(1004);   // 右上角时间文字
            titleTV.setText(o[5]);

            titleTV = card.findViewById(1005);
            titleTV.setText(o[6]);

            titleTV = card.findViewById(1006);
            // The value beside 编号 comes from column 10 and the category from column 7, so column
            // order does not follow the order on screen.
            titleTV.setText(o[10]);

            titleTV = card.findViewById(1007);
            titleTV.setText(o[7]);

            titleTV = card.findViewById(1008);
            titleTV.setText(o[8]);

            titleTV = card.findViewById(1009);
            titleTV.setText(o[9]);

            titleTV = card.findViewById(1010);
            titleTV.setText(o[11]);

            // The adapter position, which the row click listener and the repair button both read
            // back.
            result.setTag(Integer.valueOf(idx));

            // Column 13 decides the button on every bind: only "1" shows it, and any other value,
            // including null, hides it.
            String zt = o[13];      // 状态
            TextView maintainBT = card.findViewById(6001);
            if ("1".equals(zt) == true) {
                maintainBT.setVisibility(View.VISIBLE);
            } else {
                maintainBT.setVisibility(View.GONE);
            }

            return result;
        }
    }

    /**
     * Needs getView to have run already, because it changes main's existing layout params in place
     * and then requests a new layout.
     */
    @Override
    public void resetHeight(int newHeight) {
        this.main.getLayoutParams().height = newHeight;
        this.main.requestLayout();
    }

    /**
     * A pending notifyDataChange reloads only when the list is shown again; hiding uses GONE, so
     * the list takes no space.
     */
    @Override
    public void show(boolean status) {
        if (status == true) {
            if (isDataDirty == true) {
                isDataDirty = false;
                refresh();
            }
            main.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads from the first page: the clear mark makes the next reply replace the rows, and
     * clearing the end flag lets scrolling fetch pages again.
     */
    private void refresh() {

        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    /**
     * Reloads at once instead of waiting for show, then passes 2 to maintainViewList when one is
     * set.
     */
    @Override
    public void actionAfterDone() {
        refresh();
        if (maintainViewList != null) {
            maintainViewList.notifyDataChange(2);
        }
    }

    /**
     * Set by notifyDataChange and cleared by show(true) just before it reloads.
     */
    protected boolean isDataDirty = false;

    // 数据更新时，被数据更新程序调用
    @Override
    public void notifyDataChange() {
        isDataDirty = true;
    }

}
