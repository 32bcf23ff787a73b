/*
 * Builds and runs a paged, searchable Android list of records for one screen. getView builds a
 * vertical layout: a top navigator, then a ListView with a search bar as its header and a status
 * text as its footer. It then starts an HttpFetch whose replies arrive in doFetchAction as XML.
 * The parsed rows are String arrays appended to the shared DataSearch list, which ListAdapter
 * draws as cards. Scrolling to the footer requests the next page, refresh restarts from the base
 * URL, and the search bar filters the same list. getView must run first, because it sets the
 * metrics, adapter, status bar and fetcher that the other methods use.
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

/**
 * Passed as "this" to HttpFetch, so it receives its own fetch results through doFetchAction.
 */
public class AssetsReceiveList implements HttpFetchAction, I_AssetsList {
    private Activity activity = null;
    private TopNavigator header = null;
    private String url = "1.xml?idx=2";
    private int w = 0;
    private int h = 0;
    /**
     * Holds every loaded row. The adapter, the click handler, the pager and the search listeners
     * all read it through getData, so the index stored in a row's tag matches what the adapter
     * shows.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[] {1, 2});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private TextView statusBar = null;
    private int leftMargin = 0;
    private FrameLayout searchView = null;
    private String guid = null;

    private WebParameter webParameter = null;


    /**
     * Only stores the arguments; no view or fetch exists until getView is called.
     */
    public AssetsReceiveList(String url, String guid){
        this.url = url;
        this.guid = guid;
    }

    public View getView(Activity activity){
        // Later calls return the tree already built, so the layout is made once and the fetch task
        // is started once per instance.
        if (this.main != null) return this.main;
        this.activity = activity;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call below. getDip2Pix multiplies by it, so
        // while scale is still 0 every positive size would round to 0 pixels.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth = w - getDip2Pix(60);
        leftMargin = getDip2Pix(15);

        this.main = new LinearLayout(activity);
        this.main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        this.main.setLayoutParams(mainParams);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("领用记录");
        this.main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        int navigator_height = header.getHeight();

        listView = new ListView(activity);
        // The same fixed id 9001 is passed to ViewSizeObserve at the end of this method, together
        // with the root layout.
        listView.setId(9001);

        LinearLayout searchLayout = new LinearLayout(activity);
        CySearchBar searchbar = new CySearchBar(activity, header, listView);
        searchbar.setOnTextchangeListener(this.textchangeListener);
        searchbar.setOnCancelListener(this.cancelListener);
        searchView = (FrameLayout)searchbar.getHeadView();
        searchLayout.addView(searchView);
        searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // Because the search bar is list position 0, adapter positions and click positions differ
        // by one; the click handler therefore reads row tags instead of positions.
        listView.addHeaderView(searchLayout);

        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable is transparent, so tapping a card draws no selector highlight.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        // The list gets the screen height less the navigator height measured above.
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(w,  h - navigator_height );
        listView.setLayoutParams(listViewParams);
        listView.setDivider(null);

        // 状态栏
        FrameLayout statusDiv = new FrameLayout(activity);
        FrameLayout.LayoutParams statusDivParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer height is MainPageActivity.bottomNavigator plus 70, both in dip, converted to
        // pixels together.
        statusDivParams.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);

        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusDivParams);
        statusBar.setBackground(UITools.createShape(0,"#FFFFFF","#F0F0F0",getDip2Pix(12)));
        statusDiv.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer is the list's last position; the scroll listener tests for it to decide when
        // to fetch the next page.
        listView.addFooterView(statusDiv);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only adapter-built rows are tagged, with their data index. A click whose view
                // carries no tag is ignored.
                Integer i = (Integer)view.getTag();
                if (i == null) return;
                // Column 0 of the clicked row is sent as the guid query parameter of the opened
                // page.
                String[] assetsInfo = dataSearch.getData().get(i.intValue());
                toWebPage("gettemplate.jsp?temp_Id=2048&guid="+assetsInfo[0]);
            }
        });

        httpFetch = new HttpFetch(this.url, this, 1);
        // The first fetch starts in WAIT_AFTER_FETCH mode. Later pages are requested through
        // doResume, called from the scroll listener and from refresh.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        this.main.addView(listView);
        ViewSizeObserve.createViewSizeObserve(this.main,9001,navigator_height);
        return this.main;
    }

    /**
     * Opens MainWebActivity for a URL. The settings travel through the static
     * TempSaveObject.webParameter rather than through the Intent, so that field must be assigned
     * before startActivityForResult. One WebParameter is reused, and every setting is reassigned
     * on each call, so no value from an earlier click carries over.
     */
    private void toWebPage(String url){
        if (webParameter == null) webParameter = new WebParameter();
        webParameter.setTitle("领用申请单");
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName(null);
        webParameter.setRightButtonJs(null);
        webParameter.setWfProcess(false);
        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
	    activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(net.peltevel.R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH before resuming it. doPause switches it back to
     * WAIT_AFTER_FETCH without ending it. All three lifecycle methods do nothing until getView has
     * created httpFetch.
     */
    public void doResume(){
        if (httpFetch != null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask(){
        if (httpFetch != null){
            httpFetch.endTask();
        }
    }

    public void doPause(){
        if (httpFetch != null ) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    public boolean doKeyBack(){
        return true;
    }

    /**
     * Makes sure the scroll listener is attached only once, after the first batch that leaves the
     * list non-empty.
     */
    private boolean isAddList = false;
    private UserIconManage uim = new UserIconManage();
    /**
     * Redraws the list when UserIconManage reports a finished icon download, so rows show the new
     * image. The adapter may still be null, and any exception is dropped.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        public void finishDownload(int userIndex, String[] fileNames){
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {}
        }
    };
    /**
     * On success resultCode is 0 and data carries the XML body rather than an error text.
     */
    public void doFetchAction(int requestId, int resultCode, String data){
        // A nonzero code only changes the status text; the rows, the end flag and the clear mark
        // stay as they were.
        if (resultCode != 0){
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
        }else {
            try {
                // Each parsed row is a String array. The adapter reads indices 1 to 9 and the
                // click handler reads index 0, so a row needs at least ten entries.
                ArrayList<String[]> result = XmlParser.readXmlData(data);
                ArrayList<String[]> dataList = dataSearch.getData();
                // refresh sets the clear mark. The old rows are dropped only here, after the
                // replacement reply has parsed, and the end flag is reset so paging can start
                // again.
                if (dataSearch.hasClearMark()) {
                    dataList.clear();
                    dataSearch.setEnd(false);
                }
                for (int i=0; i<result.size(); i++){
                    dataList.add(result.get(i));
                }

                // Scrolling has nothing to page through until rows exist, so the listener is
                // installed on the first non-empty result.
                if (dataList.size() > 0 && !isAddList) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }

                // A batch of fewer than 8 rows counts as the last page. For example, with 20 rows
                // loaded and a reply of 5, the text reports 25 rows and the end flag stops further
                // requests. A reply of exactly 8 rows does not end paging, so the next scroll to
                // the footer asks again and may get 0 rows, which then ends it.
                if (result.size() < 8) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("已经加载所有数据，共" + dataList.size() + "条。");
                    dataSearch.setEnd(true);
                }

                // The mark is cleared only after a successful parse. If parsing throws, the mark
                // stays set, so the next good reply still replaces the whole list.
                if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
            } catch (Exception e){
                // On a parse failure the list is redrawn with whatever rows were appended before
                // the exception.
                Log.e("test1", "parse failed", e);
                statusBar.setTextColor(Color.RED);
                statusBar.setText("数据加载失败");
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {}

            // While more pages remain, the status text is blanked, so the footer shows nothing
            // until the next load begins.
            if (!dataSearch.isEnd()) statusBar.setText("");
        }
    }

    /**
     * Outer fields shared with ListAdapter and set in its constructor: cellPadding is the card
     * inset, lx is the left edge of the value column, and wx is that column's width.
     */
    private int cellPadding = 0;
    private int lx = 0;
    private int wx = 0;
    class ListAdapter extends BaseAdapter{
        private Context context = null;
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context context){
            this.context = context;
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_SMALL);
            cellPadding = getDip2Pix(12) ;
            // Example: with w 1080 and scale 3, leftMargin is 45 and cellPadding is 36, so lx is
            // 45 + 222 = 267 and wx is 1080 - 267 - 45 - 36 = 732 pixels.
            lx = leftMargin + getDip2Pix(74);
            wx = w - lx - leftMargin - cellPadding;
            // Registered in the adapter's constructor, so icon downloads redraw the list through
            // this adapter.
            uim.setOnDownloadListener(onDownloadListener);
        }

        /**
         * Follows whatever getData returns, which the search listeners change through setFilter
         * and setMethod.
         */
        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int position) {
            ArrayList<String[]> dataList = dataSearch.getData();
            return dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A card is built only when no recycled view is offered, and each child that is filled
         * later gets a fixed id from 1001 to 1008. The shared tail then looks up those ids and
         * rebinds the icon and texts from the current row, so a recycled card always shows the new
         * row's data.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] userInfo = getItem(position);

            LinearLayout item = null;
            if (convertView == null){
                int ix = 0;
                int iy = getDip2Pix(15);

                item = new LinearLayout(this.context);
                item.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // The white rounded card sits inside a grey row. The card's top and side margins
                // let the grey show between cards.
                GradientDrawable gd = UITools.createShape(getDip2Pix(5), "#FFFFFF");

                FrameLayout contentBg = new FrameLayout(this.context);
                contentBg.setBackground(gd);
                LinearLayout.LayoutParams div1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                div1Params.topMargin = cellPadding;
                div1Params.rightMargin = cellPadding;
                div1Params.leftMargin = cellPadding;
                contentBg.setLayoutParams(div1Params);
                item.addView(contentBg);

                // The icon view is created here with no container. The rebind below passes it back
                // cast to FrameLayout, so whatever this call returns must be a FrameLayout.
                View portrait = uim.getIconViewById(iContext,null,userInfo[8],userInfo[9]);
                portrait.setId(1001);
                FrameLayout.LayoutParams portraitParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                portraitParams.leftMargin = ix+leftMargin;
                portraitParams.topMargin = getDip2Pix(12);
                portrait.setLayoutParams(portraitParams);
                contentBg.addView(portrait);

                TextView nameView = new TextView(this.context);
                nameView.setId(1002);
                nameView.setMaxLines(1);
                nameView.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(18));
                nameParams.leftMargin = ix+leftMargin+getDip2Pix(36);
                nameParams.topMargin = getDip2Pix(7);
                nameView.setLayoutParams(nameParams);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                contentBg.addView(nameView);

                TextView remarkView = new TextView(this.context);
                remarkView.setId(1003);
                remarkView.setMaxLines(1);
                remarkView.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams remarkParams = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(18));
                remarkParams.leftMargin = ix+leftMargin+getDip2Pix(36);
                remarkParams.topMargin = getDip2Pix(27);
                remarkView.setLayoutParams(remarkParams);
                remarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                contentBg.addView(remarkView);

                TextView bindingView = new TextView(this.context);
                bindingView.setId(1004);
                bindingView.setGravity(Gravity.END);
                bindingView.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams bindingParams = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
                // The left edge is the width w less leftMargin and 145 dip. With the 120 dip width
                // and END gravity, the text is right-aligned inside that box.
                bindingParams.leftMargin = w-ix-leftMargin-getDip2Pix(145);
                bindingParams.topMargin = iy;
                bindingView.setLayoutParams(bindingParams);
                bindingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                contentBg.addView(bindingView);

                View div2 = new View(this.context);
                FrameLayout.LayoutParams div2Params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDip2Pix((float) 0.5));
                div2Params.leftMargin = 0;
                // The separator sits 33 dip below iy, at 48 dip, between the name block and the
                // labelled rows.
                div2Params.topMargin = getDip2Pix(33) + iy;
                div2.setLayoutParams(div2Params);
                div2.setBackgroundColor(Color.parseColor("#F0F0F0"));
                contentBg.addView(div2);

                TextView view1 = new TextView(this.context);
                view1.setMaxLines(1);
                view1.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams v1Params = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                v1Params.leftMargin = ix+leftMargin;
                // Label rows sit at 58, 85, 113 and 141 dip from the card top. Each value view
                // uses its label's top and starts at lx with width wx.
                v1Params.topMargin = iy+getDip2Pix(28+15);
                view1.setLayoutParams(v1Params);
                view1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                view1.setText("申请时间：");
                contentBg.addView(view1);

                LetterSpacingTextView view1Data = new LetterSpacingTextView(this.context);
                view1Data.setLetterSpacing(1.5f);
                view1Data.setId(1005);
                view1Data.setMaxLines(1);
                view1Data.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams v1dParams = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                v1dParams.leftMargin = lx;
                v1dParams.topMargin = iy+getDip2Pix(28+15);
                view1Data.setLayoutParams(v1dParams);
                view1Data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentBg.addView(view1Data);

                TextView view2 = new TextView(this.context);
                view2.setMaxLines(1);
                view2.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams v2Params = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                v2Params.leftMargin = ix+leftMargin;
                v2Params.topMargin = getDip2Pix(85);
                view2.setLayoutParams(v2Params);
                view2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                view2.setText("领用数量：");
                contentBg.addView(view2);

                LetterSpacingTextView view2Data = new LetterSpacingTextView(this.context);
                view2Data.setLetterSpacing(1.5f);
                view2Data.setId(1006);
                view2Data.setMaxLines(1);
                view2Data.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams v2dParams = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                v2dParams.leftMargin = lx;
                v2dParams.topMargin = getDip2Pix(85);
                view2Data.setLayoutParams(v2dParams);
                view2Data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentBg.addView(view2Data);

                TextView view3 = new TextView(this.context);
                view3.setMaxLines(1);
                view3.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams v3Params = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                v3Params.leftMargin = ix+leftMargin;
                v3Params.topMargin = getDip2Pix(113);
                view3.setLayoutParams(v3Params);
                view3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                view3.setText("预计归还：");
                contentBg.addView(view3);

                LetterSpacingTextView view3Data = new LetterSpacingTextView(this.context);
                view3Data.setLetterSpacing(1.5f);
                view3Data.setId(1007);
                view3Data.setMaxLines(1);
                view3Data.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams v3dParams = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                v3dParams.leftMargin = lx;
                v3dParams.topMargin = getDip2Pix(113);
                view3Data.setLayoutParams(v3dParams);
                view3Data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentBg.addView(view3Data);

                TextView view4 = new TextView(this.context);
                view4.setMaxLines(1);
                view4.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams v4Params = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                v4Params.leftMargin = ix+leftMargin;
                v4Params.topMargin = getDip2Pix(141);
                view4.setLayoutParams(v4Params);
                view4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                view4.setText("实际归还：");
                contentBg.addView(view4);

                LetterSpacingTextView view4Data = new LetterSpacingTextView(this.context);
                view4Data.setLetterSpacing(1.5f);
                view4Data.setId(1008);
                view4Data.setMaxLines(1);
                view4Data.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams v4dParams = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
                v4dParams.leftMargin = lx;
                v4dParams.topMargin = getDip2Pix(141);
                // Only the last value view has a bottom margin, which adds cellPadding of space
                // under the final row inside the card.
                v4dParams.bottomMargin = cellPadding;
                view4Data.setLayoutParams(v4dParams);
                view4Data.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                contentBg.addView(view4Data);

            } else {
                item = (LinearLayout) convertView;
            }
            FrameLayout contentBg = (FrameLayout) item.getChildAt(0);
            // Stores the data index that the item click handler reads back. Unlike the click
            // position, it does not count the search header.
            item.setTag(position);

            View userIconView = contentBg.findViewById(1001);
            // The icon is rebound on every call, for new and recycled cards alike, from columns 8
            // and 9 of the row.
            uim.getIconViewById(iContext, (FrameLayout)userIconView,userInfo[8],userInfo[9]);
            ((TextView) contentBg.findViewById(1002)).setText(userInfo[1]);
            ((TextView) contentBg.findViewById(1003)).setText(userInfo[2]);
            ((TextView) contentBg.findViewById(1004)).setText(userInfo[3]);
            ((TextView) contentBg.findViewById(1005)).setText(userInfo[4]);
            ((TextView) contentBg.findViewById(1006)).setText(userInfo[5]);
            ((TextView) contentBg.findViewById(1007)).setText(userInfo[6]);
            ((TextView) contentBg.findViewById(1008)).setText(userInfo[7]);

            return item;
        }
    }

    /**
     * Drives paging. When scrolling stops with the footer visible, it requests the next batch from
     * the current row count.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Once the end flag is set, no more pages are requested until a refresh reply resets
            // it.
            if (dataSearch.isEnd()) return;
            if(scrollState==SCROLL_STATE_IDLE){

                // getCount here includes the search header and the footer, so a last visible
                // position equal to count minus one means the footer is on screen.
                if (listView.getLastVisiblePosition() == listView.getCount()-1){
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The index is the number of rows loaded so far. With 16 rows, the request URL
                    // is the base url followed by &index=16.
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                int fVisi = listView.getFirstVisiblePosition();
            }
        }

        boolean flag = false;
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(firstVisibleItem + visibleItemCount == totalItemCount) {
                if(!flag) {
                    flag = true;
                }
            }
            else{
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    private float scale = 0;
    /**
     * Converts dip to pixels, rounding to the nearest whole number. At scale 2.75, 15 dip gives
     * 41.25 + 0.5 = 41.75, truncated to 41; 0.5 dip at scale 1.5 gives 1.
     */
    public int getDip2Pix(double dip){
        return (int)(dip*scale + 0.5);
    }

    /**
     * Refetches from the base URL with no index. The clear mark makes the next successful reply
     * replace the list instead of appending to it.
     */
    public void refresh(){
        dataSearch.setClearMark(true);
        this.httpFetch.changeFetchUrl(url);
        this.httpFetch.doResume();
    }

    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // DataSearch applies the filter. Notifying the adapter makes getCount and getItem
            // reflect it at once, and the total shown is the current getData size.
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            if (dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            else statusBar.setText("");

        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Resets DataSearch's method to 0, redraws, and calls removeParams on the fetcher.
            // Unlike a text change, this leaves the status text untouched while paging has not
            // ended.
            dataSearch.setMethod(0);
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            httpFetch.removeParams();
            if (dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");

        }
    };

    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the soft keyboard for the tapped view's window before finishing the activity.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };
}
