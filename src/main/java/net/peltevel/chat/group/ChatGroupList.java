/*
 * Builds a paged, searchable list of chat groups and opens a chat screen for the group the user
 * taps. getView builds the view tree once and starts an HttpFetch, whose results come back through
 * doFetchAction. That callback appends the parsed rows to the DataSearch store, which the adapter,
 * the click handler and the search callbacks all read. Scrolling onto the footer asks for the next
 * page, using the number of rows already held as its index. The search bar switches DataSearch's
 * method and changes the fetch parameters. doResume, doPause and endTask let the host forward
 * lifecycle events to the fetch.
 */
package net.peltevel.chat.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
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

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.chat.ChatMessageList;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.tools.ViewSizeObserve;

public class ChatGroupList implements HttpFetchAction {

    /**
     * Base request. Paging adds "&index=" plus the row count, and a search resets to this base and
     * sends the query as a "key" parameter.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=im01";

    private Activity activity;
    private int w = 0;
    private int h = 0;

    /**
     * Holds the accumulated rows as String[] records. Field 0 is sent as the chat id, field 1 as
     * the icon, and fields 2 and 3 are shown as "2(3)".
     */
    private DataSearch dataSearch = new DataSearch(7, new int[]{2});

    private LinearLayout main = null;
    private TopNavigator header;
    private ListView listView = null;
    private TextView statusBar;
    private View divPad;

    private ListAdapter adapter = null;

    private HttpFetch httpFetch = null;

    private int leftMargin = 0;
    private int leftContentMargin = 0;

    /**
     * A second call returns the cached tree, so the views and the fetch task are built only once
     * per instance.
     */
    public View getView(Activity activity) {
        if (main != null) {
            return main;
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call, because getDip2Pix multiplies by it.
        // Before this point scale is 0 and every conversion would give 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        txtWidth = w - getDip2Pix(110);

        // This 75dp inset lines up the row text, the list divider and the footer line, so all
        // three start to the right of the icon.
        leftContentMargin = getDip2Pix(75);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(w, h);
        main.setLayoutParams(lllp);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("群组列表");
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        int headHeight = header.getHeight();

        listView = new ListView(activity);
        // The fixed id lets ViewSizeObserve find the list inside main.
        listView.setId(9001);
        listView.setHorizontalScrollBarEnabled(false);

        LinearLayout headViewLL = new LinearLayout(activity);
        CySearchBar chs = new CySearchBar(activity, header, listView);
        chs.setOnSearchListener(searchListener);
        chs.setOnTextchangeListener(textchangeListener);
        chs.setOnCancelListener(cancelListener);
        headViewLL.addView(chs.getHeadView());

        headViewLL.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar becomes list position 0, so list positions run one ahead of adapter
        // indexes. That is why the click handler reads the row's tag instead of the position.
        listView.addHeaderView(headViewLL);

        listView.setHeaderDividersEnabled(false);
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        // The list fills the screen below the navigator.
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(w, h - headHeight);
        listView.setLayoutParams(listLp);
        ColorDrawable cd = new ColorDrawable(Color.GRAY);
        // Dividers start at leftContentMargin, so they run under the text and not under the icon.
        InsetDrawable id = new InsetDrawable(cd, leftContentMargin, 0, 0, 0);
        listView.setDivider(id);
        listView.setDividerHeight(1);

        // The footer holds the status text plus divPad, a 1px line drawn at its top edge.
        FrameLayout statusLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams flParam = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        flParam.height = getDip2Pix(50);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(flParam);
        statusLayout.addView(statusBar);

        divPad = new View(activity);
        flParam = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        flParam.width = w;
        flParam.height = 1;
        flParam.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(flParam);
        statusLayout.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);

        listView.addFooterView(statusLayout);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getView tags each row with its adapter index. The header and footer carry no
                // tag, so taps on them return here.
                Integer p = (Integer) view.getTag();
                if (p == null) {
                    return;
                }
                ArrayList groupList = dataSearch.getData();
                if (groupList != null && position <= groupList.size()) {
                    String[] contact = (String[]) groupList.get(p);
                    try {
                        ChatMessageList.clearUnReadCount(contact[0]);
                        // The chat screen class is loaded by name. Any exception here, from the
                        // class lookup or a short row array, is dropped, and the activity still
                        // finishes below.
                        Intent intent = new Intent(activity.getBaseContext(), Class.forName("net.peltevel.chat.ChatActivity"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("chatUserId", contact[0]);
                        intent.putExtra("chatUserIcon", contact[1]);
                        // The title shown in the chat screen is built exactly as the row label is.
                        intent.putExtra("chatUserName", contact[2] + "(" + contact[3] + ")");
                        intent.putExtra("chatUserSex", "1");
                        activity.getBaseContext().startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    } catch (Exception e) {
                    }

                    activity.finish();
                }
            }
        });

        // The callback is this object. The fetch starts in WAIT_AFTER_FETCH mode, and doResume
        // later switches it to CONTINUE_AFTER_FETCH.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.setTitle("获取当前用户群组");
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, listView.getId(), headHeight);

        return main;
    }

    /**
     * Resuming sets CONTINUE_AFTER_FETCH before calling doResume; doPause switches the mode back
     * to WAIT_AFTER_FETCH.
     */
    public void doResume() {
        if (httpFetch != null) {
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
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    private void showStatusBarTopLine(boolean flage) {
        if (flage) {
            divPad.setVisibility(View.VISIBLE);
        } else {
            divPad.setVisibility(View.GONE);
        }
    }

    @Override
    public void doFetchAction(int fetchMethod, int result, String json) {
        // This check runs before the result check, so the footer line stays visible after a failed
        // page when rows are already shown.
        if (dataSearch.getData().size() > 0) {
            showStatusBarTopLine(true);
        }
        // On a failed request the existing rows are left untouched, and only the footer text
        // changes.
        if (result != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        boolean parsed = true;
        try {
            ArrayList groupList = XmlParser.readXmlData(json);

            ArrayList results = dataSearch.getData();
            // Each page is appended to the earlier ones, so rows build up across pages. If the
            // same page arrives twice, its rows are added twice.
            for (int i = 0; i < groupList.size(); i++) {
                results.add((String[]) groupList.get(i));
            }

            // The scroll listener is attached once, on the first non-empty result, so paging only
            // starts once data exists.
            if (results.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // fewer than a full page means the last page was reached
            if (groupList.size() < 8) {
                if (results.size() > 0) {
                    showStatusBarTopLine(true);
                }
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + results.size() + "条。");
                dataSearch.setEnd(true);
            }
        } catch (Exception e) {
            // A parse failure sets parsed to false, which keeps the red error text from being
            // cleared below.
            Log.e("test1", "parse failed", e);
            parsed = false;
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
        }
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

        // When more pages remain, the "loading" text is cleared. The end message and the error
        // message are left in place.
        if (parsed && !dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    private boolean isAddList = false;
    private float scale;

    /**
     * When scrolling stops with the footer in view and paging has not ended, this fetches the next
     * page.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {

        boolean isAtEnd = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (dataSearch.isEnd()) {
                return;
            }
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                // getCount includes the header and the footer, so the last position is the footer.
                // With 16 rows, 18 items exist, and showing position 17 requests index=16.
                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {

                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                if (listView.getFirstVisiblePosition() == 0) {

                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //控制listView什么时候到底部了
            if (firstVisibleItem + visibleItemCount == totalItemCount && !isAtEnd) {
                isAtEnd = true;
            } else {
                isAtEnd = false;
            }
        }
    };

    private int txtWidth = 0;
    /**
     * Typing filters locally without a fetch. The footer then shows either the end message with
     * the current count, or nothing.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + (dataSearch.getData().size()) + "条。");
                showStatusBarTopLine(dataSearch.getData().size() > 0);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String s) {
            // A blank or whitespace-only query sends no request.
            if (s.trim().equals("")) {
                return;
            }
            // Method 1 sends the query as the "key" parameter and resets the URL, dropping any
            // paging index. The result then flows through doFetchAction like any page.
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", s);
            httpFetch.changeFetchUrl(FETCH_URL);
            httpFetch.doResume();

        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Cancel returns DataSearch to method 0 and strips the fetch parameters, so later
            // paging requests go without the key. It starts no new request.
            dataSearch.setMethod(0);
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + (dataSearch.getData().size()) + "条。");
            }
        }
    };

    /**
     * The soft keyboard is hidden before the activity closes.
     */
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) (activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * Reads rows straight from dataSearch, so notifyDataSetChanged is all it takes to show
     * appended or filtered rows.
     */
    class ListAdapter extends BaseAdapter {

        private Context context = null;
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context context) {
            this.context = context;
            // uim and scale are already set here, because the adapter is created in getView after
            // the outer object has been built and scale has been assigned.
            iContext = uim.newIconContext(this.context, scale);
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
        public View getView(int i, View view, ViewGroup viewgroup) {
            FrameLayout f = null;
            String[] contact = getItem(i);
            // New rows give the label id 1000 and the icon id 1001. Recycled rows find their
            // children again by these ids.
            if (view == null) {
                f = new FrameLayout(context);

                TextView t = new TextView(context);
                t.setId(1000);         // ID
                t.setTextColor(Color.parseColor("#303030"));     // 字体颜色

                // This local w is 15dp and hides the outer screen width. At density 2, w is 30,
                // giving a top margin of 36px and a bottom margin of 15px for the icon.
                int w = getDip2Pix(15);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(30));   // 长宽属性
                p.topMargin = getDip2Pix(28);

                p.leftMargin = leftContentMargin;
                t.setLayoutParams(p);

                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                t.setText(contact[2] + "(" + contact[3] + ")");
                f.addView(t);

                FrameLayout iconLayout = uim.getIconViewById(iContext, null, contact[1], "0", "1");
                iconLayout.setId(1001);
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);   // 长宽属性
                fp.leftMargin = leftMargin;
                fp.topMargin = (int) (w * 1.2);
                fp.bottomMargin = w / 2;
                iconLayout.setLayoutParams(fp);
                f.addView(iconLayout);

            } else {
                f = (FrameLayout) view;
                TextView textView = (TextView) f.findViewById(1000);
                textView.setText(contact[2] + "(" + contact[3] + ")");
                FrameLayout iconLayout = (FrameLayout) f.findViewById(1001);
                // The existing icon layout is handed over for reuse. The returned layout is not
                // re-added to the row.
                iconLayout = uim.getIconViewById(iContext, iconLayout, contact[1], "0", "1");
            }
            // The tag records the adapter index that the click handler reads.
            f.setTag(i);
            return f;
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example, 15dp
     * at density 1.5 gives 15 × 1.5 + 0.5 = 23.0, which becomes 23.
     */
    public int getDip2Pix(double i) {
        return (int) (i * scale + 0.5);
    }

    private UserIconManage uim = new UserIconManage();

    /**
     * Redraws the list when an icon download finishes, so rows pick up the new image.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int index, String[] contact) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };
}
