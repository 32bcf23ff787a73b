/*
 * Builds a paged, searchable list of notes for an activity and keeps it in step with a server that
 * returns XML through HttpFetch. getView builds the layout once and starts the first fetch. Each
 * response goes through doFetchAction, which adds the parsed rows to the shared DataSearch list
 * that the adapter reads. Scrolling onto the footer asks for the next page, with the current row
 * count as the offset, and a page of fewer than 8 rows ends paging. Tapping a row hands its fields
 * to NoteDetailActivity through static fields, and the record button opens a web form whose save
 * callback calls refresh.
 */
package net.peltevel.list;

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
import net.peltevel.activity.NoteDetailActivity;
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
 * Implements HttpFetchAction so the HttpFetch started in getView delivers every response, for
 * first load, paging, search and refresh, to doFetchAction.
 */
public class NoteList implements HttpFetchAction {

    //  动态布局
    private Activity activity = null;
    /**
     * The constructor replaces this value, and it stays the base for paging, search and refresh;
     * paging adds "&index=" to it, so it must already contain a query string.
     */
    private String url = "fetch/loaddata.jsp?idx=10";
    private String title = "";
    private int w = 0;      // 屏幕宽度
    private int h = 0;       //  屏幕高度

    /**
     * The list returned by getData() is the one row store that the adapter, the click handler,
     * doDataChange and doFetchAction all read or change, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private DataSearch dataSearch = new DataSearch(3, new int[]{0,1});

    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private TextView statusBar;     //  状态(底部加载提示)
    private TopNavigator header;

    private int leftMargin = 0;
    private int txtWidth = 0;
    private int leftContentMargin = 0;

    private String subTitle = "日记明细";
    private int cellPadding = 0;
    /**
     * Row index of the last tapped note; it stays -1 until a row is tapped, and doDataChange uses
     * it to mark that row as replied.
     */
    private int clickedIndex = -1;      // 当前点击项
    private View.OnClickListener editNote = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toNoteEditPage("fetch/editnote.jsp");
        }
    };

    private WebParameter webParameter = null;
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the keyboard the search bar may have opened before the activity closes, using
            // the token of the clicked view's window.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * Makes sure the scroll listener is attached only once, and only after the first non-empty
     * page arrives, so an empty list cannot trigger paging.
     */
    private boolean isAddList = false;

    //  日志回复标记
    public static boolean isAddReply = false;

    //  图片管理
    private UserIconManage uim = new UserIconManage();

    //  ==== 图标下载后，刷新列表
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        // Icons download in the background, so the list is redrawn when one finishes and rows pick
        // up the new image.
        @Override
        public void finishDownload(int i, String[] strings) {
            //  更新列表
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Only stores the arguments; no view or fetch exists until getView is called.
     */
    public NoteList(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Repeat calls return the cached layout, so the activity passed the first time is the one
     * kept, and the fetch starts only once.
     */
    public View getView(Activity activity) {
        if (main != null) return main;
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before the first getDip2Pix call below; while it is 0, every
        // conversion yields 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        //  水平方向的边距
        cellPadding = this.getDip2Pix(12);
        leftMargin = this.getDip2Pix(12);
        // Text width leaves padding and margin on both sides, e.g. w=1080 at scale 3: 1080 - (36 +
        // 36) * 2 = 936 px.
        txtWidth = w - (cellPadding + leftMargin) * 2;
        leftContentMargin = this.getDip2Pix(60);

        //  ==== 创建布局
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
        main.setLayoutParams(param);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);

        //  新增按钮
        TextView rightView = new TextView(activity);
        rightView.setTextColor(Color.parseColor("#FFFFFF"));
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightView.setText("录入");
        rightView.setGravity(Gravity.CENTER);
        header.setRightView(rightView);
        rightView.setOnClickListener(editNote);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // The header height is read after the header is added and is given to ViewSizeObserve
        // further down.
        int headerHeight = header.getHeight();

        listView = new ListView(activity);
        // The fixed id lets ViewSizeObserve find the list inside main.
        final int lvId = 9001;
        listView.setId(lvId);
        LinearLayout searchView = new LinearLayout(activity);
        final CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setHintText("请输入姓名");

        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        searchView.addView(searchBar.getHeadView());
        searchView.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar sits at list position 0, so list positions are one ahead of data indexes;
        // row tags, not positions, carry the data index.
        listView.addHeaderView(searchView);
        listView.setHeaderDividersEnabled(false);   //  禁用分割线
        listView.setSelector(new ColorDrawable());   //  列表无点中颜色
        //  创建适配器
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        LinearLayout.LayoutParams tempParam = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
        listView.setLayoutParams(tempParam);
        listView.setDivider(null);      //  去掉分割线

        //  ==== 创建底部加载提示
        FrameLayout tempLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams statusPam = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer height adds MainPageActivity.bottomNavigator to fixed dip values, so the last
        // note can scroll clear of the bottom navigator.
        statusPam.height = this.getDip2Pix(50 + MainPageActivity.bottomNavigator + 20);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusPam);
        statusBar.setBackground(UITools.createShape(0,"#FFFFFF", "#F0F0F0", cellPadding));
        tempLayout.addView(statusBar);

        listView.setBackgroundColor(Parameter.mainColor);      //  底部填色
        listView.addFooterView(tempLayout);
        listView.setFooterDividersEnabled(false);   //  去掉底部分割线
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int clickIndex, long l) {
                // The tag set by ListAdapter.getView holds the data index as a string; the header
                // and footer have no tag, so taps on them are ignored here.
                String tClickIndex = (String)view.getTag();
                if (tClickIndex == null) return;    //  底部加载提示
                clickedIndex = Integer.parseInt(tClickIndex);
                String[] tStrs = dataSearch.getData().get(clickedIndex);
                // The detail page reads these static fields instead of intent extras, so they must
                // be set before startActivity; the column numbers match those used in
                // ListAdapter.getView.
                NoteDetailActivity.name = tStrs[0];
                NoteDetailActivity.deptName = tStrs[1];
                NoteDetailActivity.noteDate = tStrs[3];
                NoteDetailActivity.submitDate = tStrs[9];
                NoteDetailActivity.sex = tStrs[4];
                NoteDetailActivity.onlineStatus = tStrs[5];
                NoteDetailActivity.userImageId = tStrs[10];
                NoteDetailActivity.guid = tStrs[8];
                Intent intent = new Intent();
                intent.setClass(NoteList.this.activity.getBaseContext(), NoteDetailActivity.class);
                NoteList.this.activity.startActivity(intent);
                NoteList.this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        //  开启异步线程
        httpFetch = new HttpFetch(url, this,
                1);
        // Starts in the same WAIT_AFTER_FETCH mode that doPause restores; later pages are asked
        // for through changeFetchUrl and doResume.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.addHeader("version", "1.0");
        httpFetch.startTask();

        main.addView(listView);     //  列表

        //  监听界面变化
        ViewSizeObserve.createViewSizeObserve(main, lvId, headerHeight);
        return main;
    }

    /**
     * Reuses a single WebParameter and hands it to MainWebActivity through static TempSaveObject
     * fields, because the Intent carries no extras; request code 1000 is used for the result.
     */
    private void toNoteEditPage(String url) {
        if (webParameter == null) {
            webParameter = new WebParameter();
        }
        // The later setTitle call overrides this one, so "今日记事" is the title that takes effect.
        webParameter.setTitle(this.subTitle);

        webParameter.setRemainWebHead(false);

        //  设置 回调
        TempSaveObject.onCallbackListener = new NoteEditSubmit();
        //  设置标题
        webParameter.setTitle("今日记事");
        //  设置右按钮
        webParameter.setRightButtonName("保存");
        webParameter.setNativeAlert(true);
        // The page's "保存" button runs submitForm() in the web page, and NoteEditSubmit, set as the
        // callback, then reloads the list.
        webParameter.setRightButtonJs("submitForm();");

        webParameter.setUrl(url);

        //  切换界面
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * The host activity calls this on resume; it switches the fetcher to CONTINUE_AFTER_FETCH and
     * resumes it. Nothing happens before getView has created the fetcher.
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

    /**
     * Returns the fetcher to WAIT_AFTER_FETCH without ending it; endTask is the call that stops
     * it.
     */
    public void doPause() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    @Override
    public void doFetchAction(int requestId, int result, String data) {
        if (result != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        boolean parseFailed = false;
        try {
            ArrayList<String[]> vs = XmlParser.readXmlData(data);

            //  过滤后数据
            ArrayList<String[]> viewData = dataSearch.getData();

            // Clearing before the append turns a refresh into a replace; the mark is reset only
            // after a successful parse, so a failed parse leaves it set for the next response.
            if (dataSearch.hasClearMark()) {
                viewData.clear();
            }
            for (int j=0; j<vs.size(); j++) {
                String[] values = vs.get(j);
                viewData.add(values);
            }

            //  等数据加载后再设置setOnScrollListener
            if (viewData.size() > 0 && !isAddList) {
                //  --- 设置监听
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // A short page means the server has nothing more; if the last page holds exactly 8
            // rows, paging ends only after a later request returns fewer than 8.
            if (vs.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + viewData.size() + "条。");
                dataSearch.setEnd(true);
            }
            if (dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }
        } catch (Exception ex) {
            Log.e("test1", "parse failed", ex);
            parseFailed = true;
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
        }
        // The adapter is notified even after a parse failure, so the list matches whatever rows
        // were added before the exception.
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
        }
        // With more pages left and no error, the footer is left blank until the next scroll to the
        // bottom sets "数据加载中..." again.
        if (!dataSearch.isEnd() && !parseFailed) {
            statusBar.setText("");
        }
    }

    /**
     * Called after returning from the detail page; when a reply was added there, it sets column 7
     * of the tapped row to "1" so the reply badge shows without a reload. isAddReply must only be
     * set after a row tap, because clickedIndex is -1 before that.
     */
    public void doDataChange() {
        if (isAddReply) {
            isAddReply = false;
            ArrayList<String[]> viewData = dataSearch.getData();
            String[] tmp = viewData.get(clickedIndex);
            if (!"1".equals(tmp[7])) {
                dataSearch.updateData(clickedIndex, 7, "1");
                try {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * When scrolling stops with the footer as the last visible item, the next page is requested
     * from offset getData().size(). E.g. 16 rows give getCount() 18 with header and footer, the
     * footer is at position 17, and the URL gets "&index=16".
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the end flag is set, scrolling sends no more requests until refresh or
            // doFetchAction resets it.
            if (dataSearch.isEnd()) return;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                int start = listView.getFirstVisiblePosition();
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (!flag) {
                    flag = true;
                }
            } else {
                flag = false;
            }
        }
    };

    /**
     * Reads rows straight from dataSearch.getData() without a copy, so counts and items always
     * follow the current contents of that list.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        //  图片管理类
        private UserIconManage.IconContext iContext = null;

        public ListAdapter(Context activity) {
            context = activity;
            // The icon context uses scale, so this adapter must be created after getView has read
            // the display density.
            iContext = uim.newIconContext(context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            uim.setOnDownloadListener(onDownloadListener);
        }

        public int getCount() {
            return dataSearch.getData().size();
        }

        public String[] getItem(int i) {
            return dataSearch.getData().get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * New rows get a fixed tree with child ids 1001 to 1006, and recycled rows are refilled by
         * finding those ids. The tag is reset on both paths so a recycled view points to its
         * current data index when tapped.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] tStrs = getItem(i);

            LinearLayout tempLayout;
            if (view == null) {
                tempLayout = new LinearLayout(context);
                tempLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
                GradientDrawable gradientDrawable1 = UITools.createShape(NoteList.this.getDip2Pix(5), "#FFFFFF");

                //  方框
                FrameLayout frl1 = new FrameLayout(context);
                frl1.setBackground(gradientDrawable1);
                LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                llp1.topMargin = cellPadding;
                llp1.rightMargin = cellPadding;
                llp1.leftMargin = cellPadding;
                frl1.setLayoutParams(llp1);
                tempLayout.addView(frl1);

                //  图标
                int headHeight = NoteList.this.getDip2Pix(15);
                // Column 10 is the image id and columns 5 and 4 the online status and sex, as also
                // copied to NoteDetailActivity on tap.
                FrameLayout head = uim.getIconViewById(iContext, null, tStrs[10], tStrs[5], tStrs[4]);
                head.setId(1001);
                FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                flp1.leftMargin = leftMargin;
                // E.g. at scale 3, headHeight is 45 px, so the icon sits 54 px from the top of the
                // card.
                flp1.topMargin = (int)(headHeight * 1.2);
                flp1.bottomMargin = headHeight;
                head.setLayoutParams(flp1);
                frl1.addView(head);

                //  姓名
                int txtMargin = NoteList.this.getDip2Pix(15);
                int nameHeight = NoteList.this.getDip2Pix(20);
                TextView tv = new TextView(context);
                tv.setId(1002);
                tv.setMaxLines(1);
                tv.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(NoteList.this.getDip2Pix(100), nameHeight);
                flp2.leftMargin = leftContentMargin;
                flp2.topMargin = txtMargin;
                tv.setLayoutParams(flp2);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setText(tStrs[0]);
                frl1.addView(tv);

                //  班级
                TextView tv2 = new TextView(context);
                tv2.setId(1003);
                tv2.setMaxLines(1);
                tv2.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(NoteList.this.getDip2Pix(100), nameHeight);
                flp3.leftMargin = leftContentMargin;
                // The class line starts 2.5 text margins down, just below the 20 dip name line
                // that starts at one margin.
                flp3.topMargin = (int) (txtMargin * 2.5);
                tv2.setLayoutParams(flp3);
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv2.setText(tStrs[1]);
                frl1.addView(tv2);

                //  日期
                TextView tv3 = new TextView(context);
                tv3.setId(1004);
                tv3.setGravity(Gravity.END);
                tv3.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams flp4 = new FrameLayout.LayoutParams(NoteList.this.getDip2Pix(120), nameHeight);
                // The date box is 120 dip wide and right aligned; e.g. w=1080 at scale 3 gives a
                // left offset of 1080 - 36 - 435 = 609 px.
                flp4.leftMargin = w - leftMargin - NoteList.this.getDip2Pix(120 + 25);
                flp4.topMargin = txtMargin;
                tv3.setLayoutParams(flp4);
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv3.setText(tStrs[3]);
                frl1.addView(tv3);

                //  内容
                String nText = tStrs[2];

                LetterSpacingTextView txtView = new LetterSpacingTextView(context);
                txtView.setEllipsize(TextUtils.TruncateAt.END);
                txtView.setId(1005);
                txtView.setMaxLines(5);
                //  文字
                txtView.setTextColor(Color.parseColor("#303030"));
                //  行间距
                txtView.setLineSpacing(0, (float)1.2);
                //  文字间隔
                txtView.setLetterSpacing(2);
                txtView.setText(nText);
                FrameLayout.LayoutParams flp5 = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                // The content starts 76 dip down, below the name and class lines, and shows at
                // most five lines with an ellipsis at the end.
                flp5.topMargin = NoteList.this.getDip2Pix(76);
                flp5.leftMargin = leftMargin;
                flp5.bottomMargin = txtMargin;

                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                txtView.setLayoutParams(flp5);
                frl1.addView(txtView);

                //  回复标志
                ImageView ivReplyFlag = new ImageView(context);
                ivReplyFlag.setId(1006);
                ivReplyFlag.setImageResource(R.drawable.psicon);
                FrameLayout.LayoutParams flp6 = new FrameLayout.LayoutParams(NoteList.this.getDip2Pix(70), NoteList.this.getDip2Pix(70));
                flp6.leftMargin = w - leftMargin - NoteList.this.getDip2Pix(100);
                flp6.topMargin = NoteList.this.getDip2Pix(40);
                ivReplyFlag.setLayoutParams(flp6);
                frl1.addView(ivReplyFlag);
                // INVISIBLE rather than GONE keeps the layout the same whether or not the badge is
                // shown.
                ivReplyFlag.setVisibility("1".equals(tStrs[7]) ? View.VISIBLE : View.INVISIBLE);

                tempLayout.setTag("" + i);
            } else {
                tempLayout = (LinearLayout)view;
                FrameLayout frl1 = (FrameLayout)tempLayout.getChildAt(0);
                FrameLayout ivHead = (FrameLayout)frl1.findViewById(1001);
                //  图标
                uim.getIconViewById(iContext, ivHead, tStrs[10], tStrs[5], tStrs[4]);
                TextView tvName = (TextView)frl1.findViewById(1002);
                tvName.setText(tStrs[0]);

                TextView tvClassName = (TextView)frl1.findViewById(1003);
                tvClassName.setText(tStrs[1]);

                TextView tvTime = (TextView)frl1.findViewById(1004);
                tvTime.setText(tStrs[3]);

                //  内容
                String nText = tStrs[2];
                LetterSpacingTextView nContent = (LetterSpacingTextView)frl1.findViewById(1005);
                nContent.setText(nText);
                // Setting the view's own layout params again requests a new layout, so the text is
                // measured again for the new content.
                nContent.setLayoutParams((FrameLayout.LayoutParams)nContent.getLayoutParams());

                ImageView ivReplyFlag = (ImageView)frl1.findViewById(1006);
                ivReplyFlag.setVisibility("1".equals(tStrs[7]) ? View.VISIBLE : View.INVISIBLE);

                tempLayout.setTag("" + i);
            }
            return tempLayout;
        }
    }

    /**
     * Display density, set in getView; getDip2Pix multiplies by it.
     */
    private float scale = 0;

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel for positive input, e.g. 15 dip
     * at 2.75 gives 41.25 + 0.5 = 41.75, so 41.
     */
    public int getDip2Pix(double dip) {
        final float DIVIDE_EQ = (float)0.5;
        return (int)(dip*scale + DIVIDE_EQ);
    }

    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing only filters rows already loaded and sends no request; the adapter then shows
            // the filtered list.
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }

            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    //  查询
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String searchText) {
            // Blank input is ignored, so the fetcher keeps its current URL and parameters.
            if (searchText.trim().equals("")) {
                return;
            }
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            // Params are cleared first so only the current name is sent, and the URL is reset to
            // the base without an index so the search starts from the first page.
            httpFetch.addParamAndValue("name", searchText);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Returns DataSearch to method 0, the mode used before a search, and removes the name
            // parameter so later paging requests no longer carry it.
            dataSearch.setMethod(0);

            //  更新列表
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }

            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    /**
     * Sets the clear mark so the next response replaces the list, resets the end flag so paging
     * works again, and asks for the base URL without an index. Requires getView to have run, since
     * httpFetch is created there.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Registered in TempSaveObject by toNoteEditPage; when the web edit page calls back, the list
     * is reloaded from the first page.
     */
    class NoteEditSubmit implements WebParameter.OnCallbackListener {

        @Override
        public void perform(String text) {
            refresh();
        }
    }
}
