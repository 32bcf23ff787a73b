/*
 * Builds a paged, searchable list of task rows for an Activity and keeps it filled from the
 * server. getView builds the ListView, its footer status bar and an HttpFetch once, and HttpFetch
 * later calls doFetchAction with XML text. The parsed rows are appended to the shared DataSearch
 * store, and the inner ListAdapter reads that store directly. Scrolling to the footer, a search, a
 * cancelled search and a reload all change the same HttpFetch's URL or params and resume it.
 * getView must run first, because most other methods dereference main, statusBar or httpFetch,
 * which stay null until then.
 */
package net.peltevel.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.DisplayMetrics;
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

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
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

public class TaskTraceList implements HttpFetchAction, I_TaskList {
    /**
     * Corner radius in pixels for the four badge backgrounds. The backgrounds are built once as
     * statics and shared by every status view that setStatus paints.
     */
    private static int RADIUS = MyApplication.getDip2Pix(2.0);
    private final static GradientDrawable blueShape = UITools.createShape(RADIUS, "#1E8DDB");
    private final static GradientDrawable greenShape = UITools.createShape(RADIUS, "#09A94D");
    private final static GradientDrawable redShape = UITools.createShape(RADIUS, "#F91D3C");
    private final static GradientDrawable orangeShape = UITools.createShape(RADIUS, "#F29030");

    /**
     * Relative page URL. The scroll listener appends "&index=N", where N is the number of rows
     * already loaded, so after two full pages of 8 the request is "...idx=t03&index=16".
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=t03";

    private Activity activity;
    private int w=0;
    private int h=0;

    /**
     * Single store of loaded rows, each a String array. The adapter, the scroll listener and the
     * fetch callback all read it, and it also carries the end, clear-mark, filter and method flags
     * that steer paging and search.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1,7});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;

    private int leftMargin = 0;
    private int leftContentMargin = 0;

    private HttpFetch.ResponseHeader responseHeader = null;
    private int clickedIndex = -1;
    private boolean isDataChange = false;
    /**
     * Makes sure the paging scroll listener is attached only once, on the first response that
     * leaves at least one row.
     */
    private boolean isAddList = false;

    private UserIconManage iconManager = new UserIconManage();
    /**
     * Redraws the list whenever an icon download finishes, so visible rows pick up the new icon.
     * Failures during the refresh are ignored.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int type, String[] params) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) { }
        }
    };

    private TextView statusBar;
    private View divPad;
    /**
     * Drives paging: when scrolling stops with the footer in view, it requests the next page at
     * the current row count.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once a short page has set the end flag, no further requests are made. doFetchAction
            // clears the flag only on a reload.
            if(dataSearch.isEnd()) {
                return;
            }

            // The check runs only when scrolling stops, so a fling does not fire one request per
            // frame. getCount includes the footer status row, so the last position is the footer
            // itself.
            if(scrollState == SCROLL_STATE_IDLE) {
                // Load the next page once the last row is reached
                if(listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
                    // The offset is the number of rows held now. For example, 8 loaded rows
                    // produce "&index=8", which asks for the rows after them.
                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                flag = true;
            }else {
                flag = false;
            }
        }
    };

    private int txtWidth = 0;
    private float scale = 0;
    public TaskTraceList() {
        super();
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    @Override
    public View getView(Activity activity, int h) {
        if(main != null){
            return main;
        }

        this.activity = activity;
        DisplayMetrics metrics = activity.getBaseContext().getResources().getDisplayMetrics();
        w = metrics.widthPixels;

        if(h == -1) {
            h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        }

        this.h = h;

        // scale must be set before any getDip2Pix call below, because the conversion multiplies by
        // it and would return 0 otherwise.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        // Pixel sizes from dips. leftContentMargin also indents the footer's top line so that it
        // lines up with the text column.
        txtWidth = w-getDip2Pix(110.0);
        leftContentMargin = getDip2Pix(75.0);
        leftMargin = getDip2Pix(15.0);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(lParam);

        listView = new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        // An empty ColorDrawable as the selector means tapped rows show no highlight.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams lParam2 = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lParam2);
        ColorDrawable drawable = new ColorDrawable(Color.parseColor("#F0F0F0"));
        InsetDrawable divider = new InsetDrawable(drawable,0,0,0,0);
        listView.setDivider(divider);
        // This is a raw pixel height, not converted from dips, so the gap between rows gets
        // smaller on denser screens.
        listView.setDividerHeight(21);

        FrameLayout statusBarBox = new FrameLayout(activity);
        FrameLayout.LayoutParams sParam = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer is tall enough for the status text plus the space given by
        // MainPageActivity.bottomNavigator, all in dips.
        sParam.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
        statusBar = new TextView(activity);
        statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(sParam);

        statusBarBox.addView(statusBar);

        // Separator line above the status bar
        divPad = new View(activity);
        // A 1-pixel line at the top of the footer. showStatusBarTopLine shows it only when there
        // are rows above it.
        FrameLayout.LayoutParams padParam = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        padParam.width = w;
        padParam.height = 1;
        padParam.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.parseColor("#F0F0F0"));
        divPad.setLayoutParams(padParam);

        statusBarBox.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);

        // The footer box has no tag, so the click handler below returns early when it is tapped.
        listView.addFooterView(statusBarBox);
        listView.setFooterDividersEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row box is tagged with its adapter position as a String, which is parsed
                // back into an index into the data list.
                String tag = (String) view.getTag();
                if(tag == null) {
                    return;
                }

                int i = Integer.parseInt(tag);
                toWebpage(i);
            }
        });

        // The fetch reports back to this object through doFetchAction. Wait mode is set before the
        // task starts; doResume and doPause later switch between wait and continue mode.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        return main;
    }

    /**
     * Opens the detail page for row i. Column 0 fills the guid query value, and the parameters
     * reach MainWebActivity through the static TempSaveObject.webParameter, which must be set
     * before the activity starts.
     */
    public void toWebpage(int i) {
        clickedIndex = i;
        String[] data = dataSearch.getData().get(i);

        WebParameter parameter = new WebParameter();
        parameter.setTitle("\u4efb\u52a1\u8ddf\u8e2a");
        parameter.setUrl("task/taskdetails.jsp?guid=" + data[0] + "&t=1");
        parameter.setRemainWebHead(false);
        parameter.setNativeAlert(true);

        // This is a lexicographic string comparison with "7": "2" adds the right button, "9" does
        // not, and "13" does, because its first character "1" sorts before "7".
        if(data[9].compareTo("7") <= -1) {
            parameter.setRightButtonName("\u72b6\u6001");
            parameter.setRightButtonJs("pageCall()");
        }

        Intent newActivity = new Intent();
        newActivity.setClass(activity.getBaseContext(), MainWebActivity.class);

        TempSaveObject.webParameter = parameter;

        // Request code 5002 identifies this launch when the result comes back to the activity.
        activity.startActivityForResult(newActivity, 5002);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Switches the fetch task to continue mode before resuming it. doPause switches it back
     * without stopping it.
     */
    public void doResume() {
        if(httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    /**
     * Marks the main page dirty only when isDataChange is set, and does nothing if no
     * MainPageActivity instance is registered.
     */
    public void changeStatus() {
        if(isDataChange) {
            MainPageActivity mainPage = MainPageActivity.mainPage;
            if (mainPage != null) {
                mainPage.setDataDirty(true);
            }
        }
    }

    @Override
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

    /**
     * Shows or hides the separator line above the footer text. Callers show it only when rows
     * exist.
     */
    private void showStatusBarTopLine(boolean flag) {
        if(flag) {
            divPad.setVisibility(View.VISIBLE);
        } else {
            divPad.setVisibility(View.GONE);
        }
    }

    @Override
    public void doFetchAction(int requestId, int responseCode, String result) {
        // This check uses the rows held before this reply is merged, so the separator stays
        // visible while a further page loads.
        if(dataSearch.getData().size() > 0) {
            showStatusBarTopLine(true);
        }

        if(responseCode==0){
            boolean parsed = true;
            try {
                ArrayList<String[]> ar = XmlParser.readXmlData(result);
                ArrayList<String[]> data = dataSearch.getData();

                // Drop the old rows when a reload was requested
                if(dataSearch.hasClearMark()) {
                    data.clear();
                    dataSearch.setClearMark(false);
                    dataSearch.setEnd(false);
                }

                // Pages are only appended and never checked for duplicates, so the same offset
                // fetched twice adds its rows twice.
                for(int i=0;i<ar.size();i++) {
                    data.add(ar.get(i));
                }
                if(data.size() > 0 && !isAddList) {
                    listView.setOnScrollListener(listScroll);
                    isAddList = true;
                }

                // A short page means everything has been loaded
                if(ar.size() < 8) {
                    if(data.size() > 0) {
                        showStatusBarTopLine(true);
                    }

                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("\u5df2\u7ecf\u52a0\u8f7d\u6240\u6709\u6570\u636e\uff0c\u5171" + data.size() + "\u6761\u3002");
                    dataSearch.setEnd(true);
                }
            } catch (Exception e) {
                Log.e("test1", "" + e.getMessage());
                parsed = false;
                statusBar.setTextColor(Color.RED);
                statusBar.setText("\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
            }

            try {
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) { }

            // After a full page the footer goes blank until the next scroll to the bottom shows
            // the loading text again.
            if(parsed && !dataSearch.isEnd()) {
                statusBar.setText("");
            }
        } else {
            statusBar.setText("\u6570\u636e\u52a0\u8f7d\u5931\u8d25\uff0c\u7cfb\u7edf\u81ea\u52a8\u91cd\u8bd5");
            statusBar.setTextColor(Color.RED);
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        dataSearch.setFilter(s.toString());
        try {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {}

        if(dataSearch.isEnd()) {
            statusBar.setText("\u5df2\u7ecf\u52a0\u8f7d\u6240\u6709\u6570\u636e\uff0c\u5171" + (dataSearch.getData().size()) + "\u6761\u3002");
            if(dataSearch.getData().size() > 0) {
                showStatusBarTopLine(true);
            } else {
                showStatusBarTopLine(false);
            }
        } else {
            statusBar.setText("");
            showStatusBarTopLine(false);
        }
    }

    /**
     * Reads count and rows straight from dataSearch on every call, so notifyDataSetChanged is
     * enough after any change to the data. Columns 1, 5, 6, 7 and 8 feed the text views, 2 and 3
     * the icon, and 9 the badge.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;

        private int mh = getDip2Pix(81);
        private int digitLen = getDip2Pix(10);
        /**
         * Left offset of the text columns, which leaves room for the icon placed at leftMargin.
         */
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context) {
            super();
            this.context = context;
            // The icon context uses the scale already set in getView. Registering the download
            // listener here ties icon arrival to redraws of this list.
            iContext = iconManager.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            iconManager.setOnDownloadListener(onDownloadListener);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout box;
            String[] text = getItem(position);

            if(convertView == null) {
                box = new FrameLayout(context);

                // With null the icon manager builds a new icon view, which is added to the row.
                // The recycled branch passes the existing view instead and ignores the returned
                // value.
                FrameLayout iconView = iconManager.getIconViewById(iContext, null, text[3], text[2]);
                iconView.setId(1001);
                FrameLayout.LayoutParams iParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                iParam.topMargin = getDip2Pix(17);
                iParam.leftMargin = leftMargin;
                iconView.setLayoutParams(iParam);
                box.addView(iconView);

                // First line: title | person
                LinearLayout linebox1 = new LinearLayout(context);
                FrameLayout.LayoutParams lParam1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(25));
                // leftMargin (15dp) also serves as the top margin of the first text line.
                lParam1.topMargin = leftMargin;
                lParam1.leftMargin = cLeftMargin;
                linebox1.setLayoutParams(lParam1);
                box.addView(linebox1);

                TextView title = new TextView(context);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setId(1002);
                title.setSingleLine();
                title.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams sParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(25));
                title.setLayoutParams(sParam);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                title.setText(text[1]);
                linebox1.addView(title);

                // |
                TextView flag = new TextView(context);
                flag.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams fParam = new FrameLayout.LayoutParams(getDip2Pix(24),getDip2Pix(25));
                flag.setLayoutParams(fParam);
                flag.setText("|");
                flag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                linebox1.addView(flag);

                TextView person = new TextView(context);
                person.setGravity(Gravity.CENTER_VERTICAL);
                person.setId(1003);
                person.setSingleLine();
                person.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams pParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(25));
                person.setLayoutParams(pParam);
                person.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                person.setText(text[5]);
                linebox1.addView(person);

                // Status badge
                TextView status = new TextView(context);
                status.setId(1004);
                status.setTextColor(Color.WHITE);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                status.setGravity(Gravity.CENTER);
                setStatus(status, text[9]);
                FrameLayout.LayoutParams stParam = new FrameLayout.LayoutParams(getDip2Pix(43),getDip2Pix(18));
                stParam.topMargin = leftMargin + getDip2Pix(3);
                // Puts the 43dp-wide badge near the right edge. For example, with w=1080 at
                // density 3 the margin is 1080-45-126=909, so the 129px badge ends at 1038.
                stParam.leftMargin = w-leftMargin-getDip2Pix(42);
                status.setLayoutParams(stParam);
                box.addView(status);

                LinearLayout linebox2 = new LinearLayout(context);
                linebox2.setOrientation(LinearLayout.VERTICAL);
                FrameLayout.LayoutParams l2Param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                l2Param.topMargin = getDip2Pix(45);
                l2Param.leftMargin = cLeftMargin;
                l2Param.bottomMargin = getDip2Pix(20);
                linebox2.setLayoutParams(l2Param);
                box.addView(linebox2);

                LetterSpacingTextView txtContent = new LetterSpacingTextView(context);
                txtContent.setLetterSpacing(1.3f);
                txtContent.getPaint().setFakeBoldText(true);
                txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                txtContent.setId(1005);
                txtContent.setText(text[6]);
                txtContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                txtContent.setTextColor(Color.parseColor("#717171"));
                linebox2.addView(txtContent);

                LinearLayout contentBox = new LinearLayout(context);
                LinearLayout.LayoutParams conParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                conParam.topMargin = getDip2Pix(8);
                contentBox.setLayoutParams(conParam);
                linebox2.addView(contentBox);

                TextView txtStartText = new TextView(context);
                txtStartText.setText("\u5f00\u59cb\u65f6\u95f4\uff1a");
                txtStartText.setTextColor(Color.parseColor("#999999"));
                txtStartText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                contentBox.addView(txtStartText);

                LetterSpacingTextView txtStart = new LetterSpacingTextView(context);
                txtStart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                txtStart.setLetterSpacing(1.2f);
                txtStart.setTextColor(Color.parseColor("#4F4F4F"));
                txtStart.setText(text[7]);
                txtStart.setId(1006);
                contentBox.addView(txtStart);

                LinearLayout contentBox2 = new LinearLayout(context);
                LinearLayout.LayoutParams con2Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                con2Param.topMargin = getDip2Pix(4);
                contentBox2.setLayoutParams(con2Param);
                linebox2.addView(contentBox2);

                TextView txtEndText = new TextView(context);
                txtEndText.setText("\u7ed3\u675f\u65f6\u95f4\uff1a");
                txtEndText.setTextColor(Color.parseColor("#999999"));
                txtEndText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                contentBox2.addView(txtEndText);

                LetterSpacingTextView txtEnd = new LetterSpacingTextView(context);
                txtEnd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
                txtEnd.setLetterSpacing(1.2f);
                txtEnd.setTextColor(Color.parseColor("#4F4F4F"));
                txtEnd.setText(text[8]);
                txtEnd.setId(1007);
                contentBox2.addView(txtEnd);

                // The position is stored as a String because the click handler parses it back with
                // Integer.parseInt.
                box.setTag(""+position);
            } else {
                box = (FrameLayout) convertView;

                FrameLayout iconView = (FrameLayout) box.findViewById(1001);
                iconManager.getIconViewById(iContext, iconView, text[3], text[2]);

                TextView title = (TextView) box.findViewById(1002);
                title.setText(text[1]);

                TextView person = (TextView) box.findViewById(1003);
                person.setText(text[5]);

                TextView status = (TextView) box.findViewById(1004);
                setStatus(status, text[9]);

                TextView content = (TextView) box.findViewById(1005);
                content.setText(text[6]);

                TextView startTime = (TextView) box.findViewById(1006);
                startTime.setText(text[7]);

                TextView endTime = (TextView) box.findViewById(1007);
                endTime.setText(text[8]);

                box.setTag(""+position);
            }

            return box;
        }
    }

    /**
     * Maps an exact status string to a badge label and one of the shared shapes. "7" and "8" share
     * the orange shape, and any other value, including null, takes the last branch with the blue
     * shape.
     */
    public static void setStatus(TextView textView, String status) {
        if("9".equals(status)) {
            textView.setText("\u5df2\u5b8c\u6210");
            textView.setBackground(greenShape);
        } else if("13".equals(status)) {
            textView.setText("\u5df2\u8d85\u65f6");
            textView.setBackground(redShape);
        } else if("7".equals(status)) {
            textView.setText("\u5df2\u6302\u8d77");
            textView.setBackground(orangeShape);
        } else if("8".equals(status)) {
            textView.setText("\u5df2\u53d6\u6d88");
            textView.setBackground(orangeShape);
        } else if("2".equals(status)) {
            textView.setText("\u65b0\u521b\u5efa");
            textView.setBackground(blueShape);
        } else {
            textView.setText("\u8fdb\u884c\u4e2d");
            textView.setBackground(blueShape);
        }
    }

    @Override
    public void doSearch(String text) {
        if(text.trim().equals("")) {
            return;
        }

        dataSearch.setMethod(1);
        statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
        httpFetch.clearParams();
        httpFetch.addParamAndValue("title", text);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    @Override
    public void cancelSeach() {
        dataSearch.setMethod(0);

        try {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {}

        httpFetch.removeParams();

        if(dataSearch.isEnd()) {
            statusBar.setText("\u5df2\u7ecf\u52a0\u8f7d\u6240\u6709\u6570\u636e\uff0c\u5171" + (dataSearch.getData().size()) + "\u6761\u3002");
        }
    }

    @Override
    public void resetHeight(int h) {
        main.getLayoutParams().height = h;
        main.requestLayout();
    }

    @Override
    public void show(boolean flag) {
        if(flag) {
            main.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.GONE);
        }
    }

    @Override
    public void actionAfterDone(String bodyText) {
        dataSearch.setMethod(0);
        dataSearch.setClearMark(true);
        statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
        httpFetch.clearParams();
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    /**
     * Adding 0.5 and truncating rounds positive values to the nearest pixel. For example, 15dp at
     * density 2.75 gives 41.25+0.5=41.75, which becomes 41. Before getView sets scale, the result
     * is 0.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5f);
    }
}
