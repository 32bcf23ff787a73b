/*
 * Builds a scrolling list of short messages, with a top bar, a search bar as the list header and a
 * status line as the footer, and handles paging, search, delete, reply and read marking. Rows come
 * from HttpFetch into doFetchAction, which parses the XML and appends them to dataSearch;
 * ListAdapter reads every row from dataSearch, and search only changes dataSearch's filter or
 * method or the fetch parameters. Row and menu actions send HttpDataPost requests tagged 3
 * (delete), 4 (mark one read) or 32 (mark all read), and doPostAction branches on that tag.
 * getView must run first, because it creates httpFetch, statusBar, divPad and the adapter that the
 * callbacks use.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.ReplayActivity;
import net.peltevel.chat.OnlineUserList;
import net.peltevel.common.BottomPopup;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.SlideListView;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;
import net.peltevel.tools.ViewSizeObserve;

public class ShutcutMessageList implements HttpFetchAction, HttpPostAction {
    /**
     * Paging appends "&index=n" to this URL, where n is the number of rows already loaded; a
     * search resets it to this bare form.
     */
    private static final String  FETCH_URL = "fetch/loaddata.jsp?idx=2";      // 获取短消息的url
    private static final String  DEL_URL = "fetch/msgaction.jsp";             // 删除短信的url
    private static final String  POST_URL = "fetch/mpost.jsp?idx=32";         //  标记已读
    /**
     * Labels for the two swipe buttons: index 0 goes on the red delete button and index 1 on the
     * gray reply button.
     */
    private static String[] actionNames = {"删除", "回复"};
    private Activity activity = null;
    private TopNavigator header = null;
    private int screenWidth = 0;                                                // 屏幕宽度
    private int screenHeight = 0;                                               // 屏幕高
    /**
     * Holds every loaded row as a String[] and is the only row store; the adapter, paging, search
     * and post callbacks all read it or change it.
     */
    private DataSearch dataSearch = new DataSearch(7, new int[]{0, 1});          // 信息查询过滤器

    private LinearLayout main = null;
    private SlideListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private TextView statusBar = null;
    private View divPad = null;
    /**
     * leftMargin insets the avatar; leftContentMargin is the column where title, body text, list
     * dividers and the footer line all start.
     */
    private int leftMargin = 0;
    private int leftContentMargin = 0;                     // 与左边的距离
    /**
     * Remembers the row last tapped, so that the mark-read response (tag 4) can hide that row's
     * unread dot.
     */
    private View actionItem = null;

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionMenu();
        }
    };
    /**
     * Created on the first menu tap in showActionMenu and reused after that.
     */
    private BottomPopup bottomPopup = null;

    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 关闭输入法
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard using the tapped view's window token before the activity
            // finishes.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            activity.finish();
        }
    };

    /**
     * isDataChange becomes true after a successful delete or read mark, and changeStatus reports
     * it; isAddList makes the scroll listener attach only once.
     */
    private boolean isDataChange = false;
    private boolean isAddList = false;

    private HashMap<String, Integer> User_Icons = OnlineUserList.User_Icons;             // 用户图像缓存索引
    private UserIconManage uim = new UserIconManage();                                      // 头像管理对象
    /**
     * Refreshes the list when an avatar download finishes, so rows already drawn pick up the new
     * image.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int type, String[] params) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {}
        }
    };

    // 滚动事件
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;   // 字面意思为是否滑动到底部

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
            // Any change in scroll state closes a row whose action buttons are slid open.
            if (listView.isActionUp())                     // 检查滑块处于动作中
                listView.resetSlider();

            // Once a short batch has marked the data as ended, scrolling no longer triggers a
            // fetch.
            if (dataSearch.isEnd())
                return;
            if (i == SCROLL_STATE_IDLE) {
                // getCount includes the search header and the status footer, so this is true only
                // when the footer is in view after scrolling stops.
                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // For example, with 8 rows loaded the next request is
                    // "fetch/loaddata.jsp?idx=2&index=8", which asks the server for rows after
                    // those.
                    httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if ((i + i1) == i2 && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    // 查询内容改变事件
    private int txtWidth = 0;
    /**
     * Screen density, set in getView; getDip2Pix returns 0 for any input until then.
     */
    private float scale = 0f;
    /**
     * Row index waiting for a delete response (tag 3); doPostAction removes this index on success.
     */
    private int selectedIndex = -1;
    /**
     * Stays true from sending "mark all read" until its response arrives, so repeated taps send
     * only one request.
     */
    private boolean isSubmit = false;
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The filter is applied inside dataSearch; calling notifyDataSetChanged makes getCount
            // and getItem read the filtered rows.
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {}

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                showStatusBarTopLine(dataSearch.getData().size() > 0);
            } else {
                statusBar.setText("");
                showStatusBarTopLine(false);
            }
        }
    };
    // 启动查询事件
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String str) {
            // A blank or all-space query does nothing and leaves the current list as it is.
            if (str.trim().equals(""))
                return;

            // 设置查找条件
            dataSearch.setMethod(1);

            statusBar.setText("数据加载中...");
            // Old parameters are cleared and the URL loses its index, so the search starts from
            // the first row and carries only the new "key".
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", str);
            httpFetch.changeFetchUrl(FETCH_URL);
            httpFetch.doResume();
        }
    };

    // 取消搜索动作
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);

            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {}

            // Drops the search "key", so later paging requests go out without it.
            httpFetch.removeParams();

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    public View getView(Activity a) {
        // The view tree and the fetch task are built only once; later calls return the same
        // layout.
        if (main != null)   // 防止重复创建
            return main;

        activity = a;

        // 取得屏幕尺寸
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;      // 屏幕宽
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;     // 屏幕高
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Width of the message text box; at density 2.0 on a 1080 px screen this is 1080 - 220 =
        // 860 px.
        txtWidth = screenWidth - getDip2Pix(110);
        leftContentMargin = getDip2Pix(75);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainParams);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("短消息");
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.detail);       // detail
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addRightButton(icon);
        icon.setOnClickListener(actionClickListener);

        int statusBarHeight = header.getHeight();

        // 0.44 of the screen width equals the combined width of the two action buttons, each 0.22
        // of the width.
        listView = new SlideListView(activity, (int) (screenWidth * 0.44));
        // ViewSizeObserve receives this id below, so the two values must stay the same.
        listView.setId(9001);
        listView.setHorizontalScrollBarEnabled(false);
        // 查找工具条
        LinearLayout head = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        head.addView(searchBar.getHeadView());
        head.setBackgroundColor(Color.parseColor("#E7E7E7"));

        listView.addHeaderView(head);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable draws nothing, so tapped rows show no selection highlight.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams itemListParams = new LinearLayout.LayoutParams(screenWidth, -1);
        listView.setLayoutParams(itemListParams);
        ColorDrawable colorDrawable = new ColorDrawable(Color.GRAY);
        // The inset starts each divider at leftContentMargin, so dividers begin under the text
        // column and not under the avatar.
        InsetDrawable md = new InsetDrawable(colorDrawable, leftContentMargin, 0, 0, 0);

        listView.setDivider(md);
        listView.setDividerHeight(1);

        FrameLayout footView = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer height adds 70 dip to MainPageActivity.bottomNavigator before the
        // dip-to-pixel conversion.
        params.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(params);
        footView.addView(statusBar);

        // 加载上划线
        divPad = new View(activity);
        FrameLayout.LayoutParams topLineParams = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        topLineParams.width = screenWidth;
        // A one-pixel line, shown or hidden by showStatusBarTopLine, that matches the inset list
        // dividers.
        topLineParams.height = 1;               // 1px
        topLineParams.leftMargin = leftContentMargin;
        divPad.setBackgroundColor(Color.GRAY);
        divPad.setLayoutParams(topLineParams);
        footView.addView(divPad);

        listView.setBackgroundColor(Parameter.mainColor);
        listView.addFooterView(footView);
        listView.setFooterDividersEnabled(false);           // 页脚不添加分隔线

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only message rows carry a position tag from the adapter, so taps on the header
                // or footer return here. The tag is used and not the callback's position, because
                // that position counts the header row.
                String index = (String) view.getTag();
                if (index == null)
                    return;

                int listIndex = Integer.parseInt(index);
                markRead(listIndex, view);
            }
        });

        // Fetch results come back through doFetchAction with param 1; the fetch starts in
        // WAIT_AFTER_FETCH mode, and doResume or doPause change that mode later.
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);

        httpFetch.setTitle("获取短消息");
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, statusBarHeight);
        return main;
    }

    /**
     * Shows a bottom menu whose single item, "mark all read", posts tag 32 to POST_URL.
     */
    private void showActionMenu() {
        if (bottomPopup == null) {
            bottomPopup = new BottomPopup(activity, "标记操作");
            bottomPopup.setItemText(new String[]{"全部标记已读"});

            bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (isSubmit)
                        return;

                    new HttpDataPost(POST_URL, ShutcutMessageList.this, 32).startTask();
                    isSubmit = true;
                }
            });
        }

        bottomPopup.showPopupWindow();
    }

    /**
     * Sends a mark-read post (tag 4) for the tapped row using its guid in column 7. Rows whose
     * column 6 already holds "1" send nothing.
     */
    private void markRead(int index, View item) {
        actionItem = item;
        String[] itemData = dataSearch.getData().get(index);
        if ("1".equals(itemData[6]))            // 已经是已读标记
            return;

        HttpDataPost dataPost = new HttpDataPost("/fetch/msgaction.jsp", this, 4);
        dataPost.addParamAndValue("mark", "1");
        dataPost.addParamAndValue("guid", itemData[7]);
        dataPost.startTask();
    }

    /**
     * Switches the fetch to CONTINUE_AFTER_FETCH and resumes it; before getView, when httpFetch is
     * still null, it does nothing.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    /**
     * Tells the main page its data is dirty, but only after this list has deleted or marked a
     * message.
     */
    public void changeStatus() {
        if (isDataChange && MainPageActivity.mainPage != null)
            MainPageActivity.mainPage.setDataDirty(true);
    }

    public void endTask() {
        if (httpFetch != null)
            httpFetch.endTask();
    }

    /**
     * Puts the fetch back into WAIT_AFTER_FETCH mode; the task itself is stopped only by endTask.
     */
    public void doPause() {
        if (httpFetch != null)
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * GONE removes the footer line from the layout and does not just hide it, so an empty list
     * shows no stray line.
     */
    private void showStatusBarTopLine(boolean isShow) {
        if (isShow)
            divPad.setVisibility(View.VISIBLE);
        else
            divPad.setVisibility(View.GONE);
    }

    /**
     * Handles each fetch result. It appends the parsed rows to dataSearch, attaches paging on the
     * first non-empty load, marks the data as ended after a short batch, then refreshes the
     * adapter.
     */
    @Override
    public void doFetchAction(int param, int errCode, String value) {
        if (dataSearch.getData().size() > 0) {
            showStatusBarTopLine(true);
        }

        // On a failed fetch the rows stay as they were and the status text turns red.
        if (errCode != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            ArrayList<String[]> items =  XmlParser.readXmlData(value);
            ArrayList<String[]> data = dataSearch.getData();
            for (int i = 0; i < items.size(); i++) {
                data.add(items.get(i));
            }

            // The scroll listener is attached only after some rows exist, so an empty list never
            // asks for more pages.
            if (data.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);               // 启动分页获取功能
                isAddList = true;
            }

            // A batch of fewer than 8 rows ends paging. For example, 8 rows then 3 more gives 11
            // rows, the text "loaded all data, 11 in total" and isEnd() true.
            if (items.size() < 8) {
                if (data.size() > 0)
                    showStatusBarTopLine(true);
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
                dataSearch.setEnd(true);
            }
        } catch (Exception e) {
            // If the XML fails to parse, the rows added before the exception stay in the list, but
            // the adapter is not refreshed on this path.
            Log.e("test1", String.valueOf(e.getMessage()));
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            return;
        }

        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {}

        // While more pages may come, the footer is cleared so the loading text does not stay up.
        if (! dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    /**
     * Rounds to the nearest pixel; at density 2.0, 15 dip gives 15 * 2 + 0.5 = 30.5, which becomes
     * 30.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Branches on the tag given to HttpDataPost: 3 is delete, 4 is mark one read and 32 is mark
     * all read.
     */
    @Override
    public void doPostAction(int param, int errCode, String value) {
        if (param == 3) {
            if (errCode != 0) {
                Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
                return;
            }
            // This check means a response for an index that is no longer in the list removes
            // nothing.
            if (dataSearch.getData().size() > selectedIndex) {
                isDataChange = true;
                dataSearch.removeData(selectedIndex);
                try {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } catch (Exception e) {}

                if (dataSearch.isEnd()) {
                    statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
                }
            }
        } else if (param == 4) {// 标记已读后的动作
            if (errCode != 0)
                return;
            //  更新该项已读标记
            String index = (String) actionItem.getTag();
            // Hides the tapped row's dot (id 1100) and writes "1" into column 6, so a later
            // getView draws that row as read.
            isDataChange = true;
            if (actionItem != null) {
                View stop = actionItem.findViewById(1100);
                stop.setVisibility(View.INVISIBLE);
                dataSearch.updateData(Integer.parseInt(index), 6, "1");
            }
        } else if (param == 32) {
            isSubmit = false;
            if (errCode != 0) {
                Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
                return;
            }

            // A reply containing "未知" (unknown) means the server does not support the action; any
            // other reply except exactly "ok" counts as a failure.
            if (value.indexOf("未知") != -1) {
                Toast.makeText(activity.getApplicationContext(), "\n服务器不支持本操作\n", Toast.LENGTH_LONG).show();
                return;
            }
            if (!"ok".equals(value)) {
                Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
                return;
            }

            // Every loaded row, not only those shown under the current filter, is marked read by
            // writing "1" into column 6.
            int size = dataSearch.getData().size();
            for (int i = 0; i < size; i++) {
                dataSearch.updateData(i , 6, "1");
            }

            adapter.notifyDataSetChanged();

            // 更新首页信息
            String[] counts = MainPageActivity.mainPage.getAlertCount().split(",", 4);
            // The main page's alert counts are split on commas into at most 4 parts, the first is
            // blanked and they are joined again; for example "5,2,0,1" becomes ",2,0,1".
            StringBuilder countText = new StringBuilder();
            counts[0] = "";
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] == null)
                    counts[i] = "";

                if (i > 0)
                    countText.append(",");
                countText.append(counts[i]);
            }
            MainPageV2.getInstance().setDigitAlert(countText.toString());
        }
    }

    /**
     * Builds each message row as a FrameLayout of absolutely placed children: title, avatar, body,
     * date, two action buttons placed past the right edge, and an unread dot. Row views are
     * located again by their fixed ids 1000 to 1005 and 1100.
     */
    class ListAdapter extends BaseAdapter implements View.OnTouchListener {
        private Context context = null;

        // 使用头像管理器
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context context) {
            this.context = context;
            // The icon context and the download listener are set up once, so avatar downloads can
            // refresh this adapter.
            iContext = uim.newIconContext(this.context, scale);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // Counts rows through dataSearch, so filtering and deletes change the count once
            // notifyDataSetChanged is called.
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
         * Creates a row the first time and later rebinds a recycled one by its child ids. Column
         * use: 0 is title, 1 is body, 2 is date, 3, 4 and 8 go to the avatar, 6 is the read flag
         * and 7 is the guid.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            String[] data = getItem(position);
            FrameLayout tempItem = null;
            FrameLayout iconView = null;
            TextView tempTxt = null;
            int lines = 1;
            if (convertView == null) {
                tempItem = new FrameLayout(context);

                TextView title = new TextView(context);
                title.setId(1000);
                title.setTextColor(Color.parseColor("#303030"));


                int topMargin = getDip2Pix(15);
                FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(30));
                titleParams.topMargin = topMargin;
                titleParams.leftMargin = leftContentMargin;
                title.setLayoutParams(titleParams);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setText(data[0]);              // 标题
                tempItem.addView(title);

                // 加载头像
                FrameLayout headIcon = uim.getIconViewById(iContext, null, data[8], data[4], data[3]);

                // The ids set here (1000 to 1005, 1100) are the ones the recycle branch searches
                // for, so each id must stay unique within a row.
                headIcon.setId(1001);
                FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                imageViewParams.leftMargin = leftMargin;
                imageViewParams.topMargin = (int) (topMargin * 1.2);
                imageViewParams.bottomMargin = topMargin;
                headIcon.setLayoutParams(imageViewParams);
                tempItem.addView(headIcon);

                tempTxt = new TextView(context);
                tempTxt.setId(1002);
                tempTxt.setSingleLine(false);
                tempTxt.setMaxLines(5);
                tempTxt.setTextColor(Color.parseColor("#909090"));
                tempTxt.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(20));
                contentParams.topMargin = getDip2Pix(45);
                contentParams.leftMargin = leftContentMargin;
                contentParams.rightMargin = topMargin * 2;
                contentParams.bottomMargin = topMargin;
                tempTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tempTxt.setText(data[1]);          // 备注
                tempItem.addView(tempTxt);

                // 计算所需高度
                float w = tempTxt.getPaint().measureText(data[1]);
                // Line count is the measured width divided by the box width, plus one. For
                // example, w = 1900 with txtWidth = 860 gives 1900 / 860 + 1 = 3 lines and a 60
                // dip high box.
                if (w > txtWidth) {
                    lines = (int) w / txtWidth + 1;
                    contentParams.height = getDip2Pix(lines * 20);
                }

                tempTxt.setLayoutParams(contentParams);

                TextView dateTxt = new TextView(context);
                dateTxt.setId(1003);
                dateTxt.setGravity(Gravity.END);
                dateTxt.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(20));
                // The 60 dip date box starts 75 dip from the right edge, and the text is aligned
                // to its end.
                dateParams.leftMargin = screenWidth - leftContentMargin;
                dateParams.topMargin = topMargin;
                dateTxt.setLayoutParams(dateParams);
                dateTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                dateTxt.setText(data[2]);         // 日期
                tempItem.addView(dateTxt);

                // The position tag is what item clicks and both action buttons read to find the
                // row's data.
                tempItem.setTag("" + position);
                // Both button heights are lines * 20 + 60 dip, so they cover the whole row however
                // long the body text is.
                tempItem.addView(createDelAction(lines));
                tempItem.addView(createReplyAction(lines));

                // 添加是否已读标记
                TextView readStop = new TextView(activity);
                readStop.setId(1100);
                // A small dot half of topMargin across, drawn in red by UITools.createShape, and
                // hidden when column 6 is "1".
                FrameLayout.LayoutParams readStopParams = new FrameLayout.LayoutParams(topMargin / 2, topMargin / 2);
                readStopParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                readStopParams.rightMargin = leftMargin + (topMargin / 3);
                readStopParams.topMargin = topMargin / 2;
                readStop.setLayoutParams(readStopParams);
                readStop.setBackground(UITools.createShape(topMargin / 2, "#FF0000", "#FFFFFF", 0));
                if ("1".equals(data[6]))
                    readStop.setVisibility(View.INVISIBLE);
                tempItem.addView(readStop);

                view = tempItem;
            } else {
                // The recycled row keeps its child views, and only the text, avatar, heights, dot
                // and tag are set again.
                view = convertView;

                tempItem = (FrameLayout) view;

                TextView title = (TextView) tempItem.findViewById(1000);
                title.setText(data[0]);

                iconView = (FrameLayout) tempItem.findViewById(1001);
                // The existing avatar frame is passed in so the icon manager fills it rather than
                // creating a new one.
                uim.getIconViewById(iContext,iconView, data[8], data[4], data[3]);

                tempTxt = (TextView) tempItem.findViewById(1002);
                tempTxt.setText(data[1]);
                FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) tempTxt.getLayoutParams();
                float w = tempTxt.getPaint().measureText(data[1]);
                if (w > txtWidth) {
                    lines = (int) w / txtWidth + 1;
                    contentParams.height = getDip2Pix(lines * 20);
                } else {
                    // The height is reset to one line, because a recycled row may still have a
                    // taller height from an earlier long message.
                    contentParams.height = getDip2Pix(20);
                }


                TextView dateTxt = (TextView) tempItem.findViewById(1003);
                dateTxt.setText(data[2]);

                // The action buttons are resized to match the new text height, using the same
                // lines * 20 + 60 dip as createDelAction.
                int height = getDip2Pix(lines * 20 + 60);
                View deleteItem = tempItem.findViewById(1005);
                FrameLayout.LayoutParams deleteParams = (FrameLayout.LayoutParams) deleteItem.getLayoutParams();
                deleteParams.height = height;
                deleteItem.setLayoutParams(deleteParams);

                View replyItem = tempItem.findViewById(1004);
                FrameLayout.LayoutParams replyParams = (FrameLayout.LayoutParams) replyItem.getLayoutParams();
                replyParams.height = height;
                replyItem.setLayoutParams(replyParams);

                TextView readStop = (TextView) tempItem.findViewById(1100);
                // Here only "0" shows the dot; any other value in column 6 hides it.
                if ("0".equals(data[6]))
                    readStop.setVisibility(View.VISIBLE);
                else
                    readStop.setVisibility(View.INVISIBLE);

                tempItem.setTag("" + position);
            }

            // The touch listener is set on every bind so that ACTION_DOWN on any row reaches
            // onTouch.
            tempItem.setOnTouchListener(this);
            return view;
        }

        /**
         * The red delete button sits at screenWidth * 1.22 to the right of the gray reply button,
         * both past the visible width until the row slides.
         */
        private TextView createDelAction(int extrLines) {
            TextView act = new TextView(context);
            act.setId(1005);
            act.setBackgroundColor(Color.RED);
            FrameLayout.LayoutParams actParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.22), getDip2Pix(extrLines * 20 + 60));
            actParams.leftMargin = screenWidth + (int) (screenWidth * 0.22);
            act.setText(actionNames[0]);
            act.setGravity(Gravity.CENTER);
            act.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            act.setTextColor(Color.WHITE);
            act.setLayoutParams(actParams);
            act.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.resetSlider();                            // 滑块回退
                    // The row is found from the parent frame's position tag; an index beyond the
                    // current rows is ignored.
                    String view = (String) ((View) v.getParent()).getTag();
                    int idx = Integer.parseInt(view);
                    if (idx >= dataSearch.getData().size())
                        return;
                    doDelete(idx);
                }
            });
            return act;
        }

        /**
         * Stores the index for doPostAction and posts "del" with the row's guid under tag 3; the
         * row stays in the list until the response succeeds.
         */
        private void doDelete(int index) {
            selectedIndex = index;
            String[] data = dataSearch.getData().get(index);
            HttpDataPost action = new HttpDataPost(DEL_URL, ShutcutMessageList.this, 3);
            action.addParamAndValue("del", "1");
            action.addParamAndValue("guid", data[7]);           // 数据id
            action.startTask();
        }



        /**
         * The gray reply button sits right at screenWidth, so it appears first as the row slides
         * left.
         */
        private TextView createReplyAction(int extrLines) {
            TextView act = new TextView(context);
            act.setId(1004);
            act.setBackgroundColor(Color.GRAY);
            FrameLayout.LayoutParams actParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.22), getDip2Pix(extrLines * 20 + 60));
            actParams.leftMargin = screenWidth;
            act.setText(actionNames[1]);
            act.setGravity(Gravity.CENTER);
            act.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            act.setTextColor(Color.WHITE);
            act.setLayoutParams(actParams);
            act.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.resetSlider();                            // 滑块回退
                    String view = (String) ((View) v.getParent()).getTag();
                    int idx = Integer.parseInt(view);
                    if (idx >= dataSearch.getData().size())
                        return;

                    String[] data = dataSearch.getData().get(idx);
                    Intent intent = new Intent();
                    // ReplayActivity receives the message title and column 5 as a two-item array
                    // in the extra "param".
                    String[] values = {data[0], data[5]};
                    intent.putExtra("param", values);
                    intent.setClass(activity, ReplayActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
            return act;
        }



        // 行项触摸监视
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN goes to the list view to pick the row to slide, and its result
            // decides whether the event is consumed; all other actions return false.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                return listView.setSlideListItem(view);
            }

            return false;
        }
    }
}
