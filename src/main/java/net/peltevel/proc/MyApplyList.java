/*
 * Builds and drives a scrolling card list of the user's applications, with a footer status line,
 * paged loading and click-through to a trace page. getView builds the views once, then starts an
 * HttpFetch whose replies arrive in doFetchAction, which merges the parsed rows into the
 * DataSearch store that ListAdapter reads from. The scroll listener, doSearch and refresh all
 * reuse the same HttpFetch by changing its URL or parameters and calling doResume. getView must
 * run before any other method that touches main, statusBar, listView or httpFetch, because those
 * fields are null until it does.
 */
package net.peltevel.proc;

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
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.view.LetterSpacingTextView;

public class MyApplyList implements HttpFetchAction, I_ProcList {
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=1.1";
    /**
     * Screen width in pixels and the height of the outer layout, both fixed on the first getView
     * call.
     */
    private int w = 0, h = 0;
    /**
     * Holds every loaded row as a String[]: title, content, date, state code, check status and
     * instance id at indexes 0 to 5. It also holds the end, clear-mark, filter and method flags
     * that the fetch and search paths share.
     */
    private DataSearch dataSearch = new DataSearch(5, new int[] {1});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private Activity activity;
    private int leftMargin = 0;
    private int leftContentMargin = 0;
    /**
     * Set once the scroll listener is attached, so that later replies do not attach it again.
     */
    private boolean isAddList = false;
    private TextView statusBar;

    @Override
    public ListView getListView() {
        return listView;
    }

    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        // Requests the next page only when scrolling stops and the last visible position is the
        // footer. getCount includes the footer, so count-1 is the footer's position. The index
        // parameter is the number of rows already held, so with 16 rows the next request asks for
        // index=16. Once DataSearch is marked as ended, nothing more is requested.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (dataSearch.isEnd())
                return;

            if(scrollState==0) {
                if(listView.getLastVisiblePosition()==(listView.getCount()-1)) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visitemCount, int totalItemCount) {
            if (firstVisibleItem+visitemCount==totalItemCount && !flag)
                flag = true;
            else
                flag = false;
        }
    };

    @Override
    public View getView(Activity activity, int height) {
        if (main != null)
            return main;

        this.activity = activity;
        w = this.activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = height == -1 ? this.activity.getBaseContext().getResources().getDisplayMetrics().heightPixels : height;
        // Density must be read before any getDip2Pix call. That includes the one in the
        // ListAdapter constructor below, which would otherwise compute zero padding.
        this.scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;

        this.txtWidth = w - this.getDip2Pix(120);
        this.leftContentMargin = this.getDip2Pix(75);
        this.leftMargin = this.getDip2Pix(15);

        main = new LinearLayout(this.activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        main.setLayoutParams(lp);

        listView = new ListView(this.activity);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(this.activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp1);
        listView.setDivider(null);

        FrameLayout statusBarLayout = new FrameLayout(this.activity);
        FrameLayout.LayoutParams lpBar = new FrameLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The footer's height adds the navigator height to 70 dip, so the status text stays
        // visible above the bottom navigation.
        lpBar.height = this.getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(this.activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(lpBar);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", this.getDip2Pix(12)));
        statusBarLayout.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(statusBarLayout);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Only list rows carry an Integer tag (their position, set in ListAdapter.getView), so
            // a tap on the footer yields null and is ignored.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Integer idx = (Integer)arg1.getTag();
                if(idx==null)
                    return;

                toWebpage(idx.intValue());
            }
        });

        // Request id 1 with WAIT_AFTER_FETCH. The wfid parameter is added only if setProcessId was
        // called before this first getView.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        if (wfId != null)
            httpFetch.addParamAndValue("wfid", wfId);
        httpFetch.addParamAndValue("v", "2");
        httpFetch.startTask();

        main.addView(listView);

        return main;
    }

    /**
     * Opens the trace page for the row at idx, using the row's sixth field as the instance id in
     * the URL. The parameters are handed over through the static TempSaveObject.webParameter
     * before the activity starts, and the result comes back to the activity's onActivityResult
     * with request code 5003.
     */
    public void toWebpage(int idx) {
        String[] item = dataSearch.getData().get(idx);
        WebParameter webParameter = new WebParameter();
        webParameter.setTitle("流程跟踪");
        webParameter.setUrl("/fetch/wfview.jsp?insId=" + item[5]);
        webParameter.setTagData(item[5]);
        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");

        Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 5003);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH and resumes it. doPause switches it back to
     * WAIT_AFTER_FETCH. Both do nothing before getView has created the fetcher.
     */
    public void doResume() {
        if (httpFetch == null)
            return;
        httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
        httpFetch.doResume();
    }

    @Override
    public void endTask() {
        if (httpFetch != null)
            httpFetch.endTask();
    }

    public void doPause() {
        if (httpFetch == null)
            return;
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    @Override
    public void doFetchAction(int requestId, int resultCode, String resultContent) {
        if (resultCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            ArrayList<String[]> newData = XmlParser.readXmlData(resultContent);
            ArrayList<String[]> list = dataSearch.getData();
            // A pending clear mark, set by refresh, makes this reply replace the list instead of
            // extending it.
            if (dataSearch.hasClearMark()) {
                list.clear();
            }

            for(int i=0; i<newData.size(); i++) {
                list.add(newData.get(i));
            }

            // The scroll listener is attached only once there is at least one row, so paging
            // cannot start before the first page has arrived.
            if (list.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // A page of fewer than 8 rows is taken as the last one. For example, 16 rows held plus
            // a reply of 5 gives 21 rows, the footer shows a total of 21, and further scroll
            // requests stop.
            if (newData.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + list.size() + "条。");
                dataSearch.setEnd(true);
            }

            // The clear mark is reset only after a successful merge. If parsing throws, the mark
            // stays set and the next successful reply still replaces the list.
            if (dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }
        }
        catch (Exception e) {
            // On a parse failure the adapter is still notified, in case the list was already
            // cleared above. The footer then shows a failure message.
            Log.e("test1", String.valueOf(e.getMessage()), e);
            try { if (adapter != null) adapter.notifyDataSetChanged(); } catch (Exception e1) {}
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try { if (adapter != null) adapter.notifyDataSetChanged(); } catch (Exception e) {}
        // While more pages remain, the footer is left blank until the user scrolls to it again.
        if (!dataSearch.isEnd())
            statusBar.setText("");
    }


    /**
     * Display density set in getView. getDip2Pix multiplies by it, so it reads as zero until then.
     */
    private float scale = 0;
    private int txtWidth = 0;
    /**
     * Builds one card per row from DataSearch and reuses recycled cards by looking up their
     * children through fixed ids.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private int cellPadding = 0;

        public ListAdapter(Context context) {
            this.context = context;
            this.cellPadding = MyApplyList.this.getDip2Pix(12);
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

        // Maps a one-character state '1'..'7' to an image index, -1 for anything longer or beyond.
        private int getNumber(String procState) {
            if (procState.length() > 1)
                return -1;

            // Subtracting '1' maps '1' to 0 and '7' to 6. '8' gives 7, which is above 6, so it
            // becomes -1.
            int index = procState.charAt(0) - '1';
            return index > 6 ? -1 : index;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // View ids local to each card. They let findViewById locate the same children in a
            // recycled card.
            final int imageId = 1001;
            final int titleId = 1002;
            final int dateId = 1003;
            final int checkStateId = 1004;
            final int contentId = 1005;
            LinearLayout ll = null;
            String[] data = getItem(i);
            int cellNumber = getNumber(data[3]);

            // A new card is built only when there is no view to recycle. The rows below then fill
            // it in the same way whether it is new or recycled.
            if(view==null) {
                ll = new LinearLayout(this.context);
                ll.setBackgroundColor(Color.parseColor("#F0F0F0"));

                GradientDrawable gradientDrawable = UITools.createShape(MyApplyList.this.getDip2Pix(5), "#FFFFFF");

                FrameLayout fl = new FrameLayout(this.context);
                fl.setBackground(gradientDrawable);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = this.cellPadding;
                layoutParams.rightMargin = this.cellPadding;
                layoutParams.leftMargin = this.cellPadding;
                fl.setLayoutParams(layoutParams);
                ll.addView(fl);

                int topMargin = MyApplyList.this.getDip2Pix(15);

                ImageView image = new ImageView(this.context);
                image.setId(imageId);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MyApplyList.this.getDip2Pix(20), MyApplyList.this.getDip2Pix(20));
                lp.leftMargin = MyApplyList.this.leftMargin;
                lp.topMargin = topMargin;
                lp.bottomMargin = topMargin;
                image.setLayoutParams(lp);
                fl.addView(image);

                topMargin = MyApplyList.this.getDip2Pix(15);
                TextView title = new TextView(this.context);
                title.setId(titleId);
                title.setMaxLines(1);
                title.setTextColor(Color.parseColor("#303030"));
                lp = new FrameLayout.LayoutParams(MyApplyList.this.getDip2Pix(200), MyApplyList.this.getDip2Pix(20));
                lp.leftMargin = MyApplyList.this.leftMargin + MyApplyList.this.getDip2Pix(28);
                lp.topMargin = topMargin - MyApplyList.this.getDip2Pix(1);
                title.setLayoutParams(lp);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                fl.addView(title);

                TextView dateTime = new TextView(this.context);
                dateTime.setId(dateId);
                dateTime.setGravity(Gravity.END);
                dateTime.setTextColor(Color.parseColor("#909090"));
                lp = new FrameLayout.LayoutParams(MyApplyList.this.getDip2Pix(120), MyApplyList.this.getDip2Pix(20));
                // Places the 120 dip date box so that its right edge sits 25 dip inside the right
                // margin: w minus leftMargin minus 145 dip, plus the 120 dip width.
                lp.leftMargin = MyApplyList.this.w - MyApplyList.this.leftMargin - MyApplyList.this.getDip2Pix(145);
                lp.topMargin = topMargin;
                dateTime.setLayoutParams(lp);
                dateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fl.addView(dateTime);

                View horizontalLineView = new View(this.context);
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MyApplyList.this.getDip2Pix(0.5));
                lp.leftMargin = 0;
                // The separator sits 43 dip from the top of the card (28 plus the 15 dip top
                // margin), below the icon and title row.
                lp.topMargin = MyApplyList.this.getDip2Pix(28) + topMargin;
                horizontalLineView.setLayoutParams(lp);
                horizontalLineView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                fl.addView(horizontalLineView);

                TextView procStepText = new TextView(this.context);
                procStepText.setMaxLines(1);
                procStepText.setTextColor(Color.parseColor("#909090"));
                lp = new FrameLayout.LayoutParams(MyApplyList.this.getDip2Pix(80), MyApplyList.this.getDip2Pix(20));
                lp.leftMargin = MyApplyList.this.leftMargin;
                lp.topMargin = MyApplyList.this.getDip2Pix(38) + topMargin;
                procStepText.setLayoutParams(lp);
                procStepText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                procStepText.setText("审批状态：");
                fl.addView(procStepText);

                TextView readDateTime = new TextView(this.context);
                readDateTime.setId(checkStateId);
                readDateTime.setMaxLines(1);
                readDateTime.setTextColor(Color.parseColor("#505050"));
                lp = new FrameLayout.LayoutParams(MyApplyList.this.getDip2Pix(100), MyApplyList.this.getDip2Pix(20));
                lp.leftMargin = MyApplyList.this.leftMargin + MyApplyList.this.getDip2Pix(74);
                lp.topMargin = topMargin + MyApplyList.this.getDip2Pix(39);
                readDateTime.setLayoutParams(lp);
                readDateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                fl.addView(readDateTime);

                // The content block starts at 81 dip, below the status row, and is cut to three
                // lines with an ellipsis at the end.
                LetterSpacingTextView content = new LetterSpacingTextView(this.context);
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = MyApplyList.this.leftMargin;
                lp.rightMargin = MyApplyList.this.leftMargin;
                lp.topMargin = MyApplyList.this.getDip2Pix(81);
                lp.bottomMargin = this.cellPadding;
                content.setLayoutParams(lp);
                content.setEllipsize(TextUtils.TruncateAt.END);
                content.setId(contentId);
                content.setMaxLines(3);
                content.setTextColor(Color.parseColor("#505050"));
                content.setLineSpacing(0.0F, 1.2F);
                content.setLetterSpacing(1.5F);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fl.addView(content);
            }
            else {
                ll = (LinearLayout)view;
            }

            FrameLayout fl1 = (FrameLayout)ll.getChildAt(0);
            // The position tag is what the item-click listener reads to pick the row for
            // toWebpage.
            ll.setTag(i);

            // Indexes beyond the image table are clamped to its last entry. Negative indexes leave
            // the image as it was.
            if(cellNumber>=PROC_IMAGES.length)
                cellNumber = PROC_IMAGES.length - 1;
            ImageView image = (ImageView)fl1.findViewById(imageId);
            if (cellNumber > -1)
                image.setImageResource(PROC_IMAGES[cellNumber]);

            TextView titleTxt = (TextView)fl1.findViewById(titleId);
            titleTxt.setText(data[0]);

            TextView dateTimeTxt = (TextView)fl1.findViewById(dateId);
            dateTimeTxt.setText(data[2]);

            TextView checkStatusTxt = (TextView)fl1.findViewById(checkStateId);
            // The status text and its styling are delegated to UITools, based on the row's fifth
            // field.
            UITools.setCheckStatus1(checkStatusTxt, data[4]);

            String contentStr = data[1];
            LetterSpacingTextView letterSpacingTextView = (LetterSpacingTextView)fl1.findViewById(contentId);
            letterSpacingTextView.setText(contentStr);

            return ll;
        }
    }

    /**
     * Converts dip to pixels, rounding to the nearest pixel. At density 2.0, 12 dip gives 24.5,
     * which becomes 24, and 0.5 dip gives 1.5, which becomes 1.
     */
    public int getDip2Pix(double dip) {
        return (int)((dip * scale) + 0.5);
    }

    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        this.dataSearch.setFilter(s.toString());

        try { if (this.adapter != null) this.adapter.notifyDataSetChanged(); } catch (Exception e) {}

        if (dataSearch.isEnd())
            statusBar.setText("已经加载所有数据，共" + this.dataSearch.getData().size() + "条。");
        else
            statusBar.setText("");
    }

    @Override
    public void doSearch(String searchStr) {
        if (searchStr.trim().equals(""))
            return;

        dataSearch.setMethod(1);
        statusBar.setText("数据加载中...");
        this.httpFetch.clearParams();
        if (wfId != null)
            httpFetch.addParamAndValue("wfid", wfId);
        httpFetch.addParamAndValue("title", searchStr);
        this.httpFetch.changeFetchUrl(FETCH_URL);
        this.httpFetch.doResume();
    }

    @Override
    public void cancelSearch() {
        this.dataSearch.setMethod(0);
        try { if (this.adapter != null) this.adapter.notifyDataSetChanged(); } catch (Exception e) {}
        this.httpFetch.removeParams();
        if (dataSearch.isEnd())
            statusBar.setText("已经加载所有数据，共" + this.dataSearch.getData().size() + "条。");
    }

    @Override
    public void resetHeight(int newHeight) {
        ViewGroup.LayoutParams lp = this.main.getLayoutParams();
        lp.height = newHeight;
        this.main.requestLayout();
    }

    @Override
    public void actionAfterDone() {

    }

    @Override
    public void show(boolean visible) {
        if(visible) {
            if (isDataDirty) {
                isDataDirty = false;
                refresh();
            }
            this.main.setVisibility(View.VISIBLE);

        }
        else
            this.main.setVisibility(View.GONE);
    }

    /**
     * Set from outside this class to ask for a reload on the next show(true).
     */
    protected boolean isDataDirty = false;

    /**
     * Requests the first page again. The clear mark makes doFetchAction replace the rows instead
     * of appending them, and resetting the end flag lets scroll paging start again.
     */
    private void refresh() {
        this.dataSearch.setClearMark(true);
        this.dataSearch.setEnd(false);
        this.httpFetch.changeFetchUrl(FETCH_URL);
        this.httpFetch.doResume();
    }

    private String wfId = null;
    @Override
    public void setProcessId(String text) {
        this.wfId = text;
    }
}
