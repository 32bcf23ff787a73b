/*
 * Builds and drives a paged list of purchase requests inside a host activity. getView assembles a
 * header with an add button, a search bar, a ListView and a footer status row, then starts an
 * HttpFetch whose replies arrive in doFetchAction. Each reply is parsed into String[] rows and
 * appended to the shared DataSearch store, which ListAdapter reads to draw recycled card rows.
 * Paging, search, cancel and refresh all re-aim the same HttpFetch and resume it. Tapping a row or
 * picking a purchase type opens MainWebActivity, and a result code of 2016 reloads the list from
 * the start.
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
import net.peltevel.assets.I_AssetsList;
import net.peltevel.common.BottomPopup;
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
 * 资产采购
 */
public class AssetsApply implements HttpFetchAction, I_AssetsList {
    /**
     * Host activity, set on the first getView call. Every later method that shows UI or starts an
     * activity depends on it, so getView must run first.
     */
    private Activity activity = null;
    /**
     * Base fetch address. The constructor replaces this initial value, and paging appends
     * "&index=" to whatever it holds.
     */
    private String url = "1.xml?idx=2";
    /**
     * Screen width and height in pixels, read once in getView. They size the list and right-align
     * cell contents.
     */
    private int w = 0, h = 0;
    /**
     * Shared row store. The fetch callback appends parsed rows to it and the adapter reads rows
     * from it by position. The search listeners switch its filter and method, and its end and
     * clear flags steer paging.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[] {3, 4, 7, 9});
    private LinearLayout main = null;
    private TopNavigator header = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private TextView statusBar = null;
    private HttpFetch httpFetch = null;
    /**
     * Horizontal inset (15dp) for icons and labels inside each card; the adapter also reuses it as
     * the top margin of the title text.
     */
    private int leftMargin = 0;
    private WebParameter webParameter = null;
    /**
     * Used by the header's add button to open the purchase type menu.
     */
    private View.OnClickListener doSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectMenu();
        }
    };
    private BottomPopup bottomPopup = null;
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard before finishing, so a keyboard opened by the search bar
            // does not stay over the next screen.
            InputMethodManager imm = ((InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };
    /**
     * Kept so doFetchAction can disable it when the server returns an empty reply.
     */
    private TextView addButton = null;

    /**
     * Every later request, including paged and search requests, is built from this loader address.
     */
    public AssetsApply() {
        url = "fetch/loaddata.jsp?idx=a07";
    }

    @Override
    public View getView(Activity activity) {
        // Later calls return the already built tree unchanged, so the layout and the first fetch
        // happen once per instance.
        if (main != null) {
            return main;
        }
        this.activity = activity;
        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // Density must be set before any getDip2Pix call, including those in ListAdapter's field
        // initializers. That is why the adapter is created only further down in this method.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        // Width for the description text: screen width less 60dp, e.g. 1080 - 120 = 960 pixels at
        // density 2.0.
        txtWidth = w - getDip2Pix(60);
        leftMargin = getDip2Pix(15);

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, -1);
        main.setLayoutParams(p);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("资产采购");

        TextView headerRight = new TextView(activity);
        headerRight.setTextColor(Color.parseColor("#FFFFFF"));
        headerRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerRight.setText("新增");
        headerRight.setGravity(Gravity.CENTER);
        header.setRightView(headerRight);
        headerRight.setOnClickListener(doSelect);

        addButton = headerRight;
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        // The list gets the screen height minus the header height, so it fills what remains below
        // the header.
        int th = header.getHeight();

        listView = new ListView(activity);
        // ViewSizeObserve is later given main together with this same id.
        listView.setId(9001);
        // 查询栏
        LinearLayout linearLayout = new LinearLayout(activity);
        cc = new CySearchBar(activity, header, listView);
        cc.setOnSearchListener(searchListener);
        cc.setOnTextchangeListener(textchangeListener);
        cc.setOnCancelListener(cancelListener);
        linearLayout.addView(cc.getHeadView());
        linearLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar is a list header, so it scrolls with the rows and shifts ListView
        // positions by one. For that reason, row clicks read the tag rather than the position.
        listView.addHeaderView(linearLayout);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable as selector removes the default press highlight on rows.
        listView.setSelector(new ColorDrawable());

        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);

        p = new LinearLayout.LayoutParams(w, h - th);
        listView.setLayoutParams(p);
        listView.setDivider(null);

        FrameLayout statusBarFrame = new FrameLayout(activity);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(w, -2);
        // The footer height adds 70dp to MainPageActivity's bottom navigator size, keeping the
        // status text above that bar.
        statusParams.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(statusParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        statusBarFrame.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(statusBarFrame);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only adapter rows carry a tag with their data index. The search header and the
                // status footer have none, so taps on them stop here.
                Integer pos = (Integer) view.getTag();
                if (pos == null) {
                    return;
                }
                String[] data = dataSearch.getData().get(pos);

                String url = "";
                String title = "";
                // Column 7 selects the template: "1" means a fixed-asset request, anything else a
                // consumables request. Column 0 is passed as guid, and column 9 makes toWebPage
                // choose between a trace view and an editable form.
                if ("1".equals(data[7])) {
                    url = "gettemplate.jsp?temp_Id=2059&guid=" + data[0];
                    title = "资产采购";
                } else {
                    url = "gettemplate.jsp?temp_Id=2050&guid=" + data[0];
                    title = "消耗品采购";
                }

                toWebPage(url, title, data[9]);
            }
        });

        // Starts in WAIT_AFTER_FETCH mode; doResume switches it to CONTINUE_AFTER_FETCH.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main, 9001, th);

        return main;
    }

    /**
     * Fills one reused WebParameter and hands it over through the static
     * TempSaveObject.webParameter field, since the Intent carries no extras. MainWebActivity is
     * then started with request code 1000.
     */
    private void toWebPage(String url, String title, String tagData) {
        if (webParameter == null) {
            webParameter = new WebParameter();
        }
        webParameter.setRemainWebHead(false);

        Intent intent = new Intent();
        // A non-empty tagData means an existing request opened from the list: the page gets a
        // process trace button and no send button. Null or empty tagData, as from the add menu,
        // gives a new form whose send button runs sendNew() in the page, with script errors
        // swallowed by its try/catch.
        if (tagData != null && !"".equals(tagData)) {
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(title);
            webParameter.setWfProcess(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        } else {
            webParameter.setTitle(title);
            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setTagData(null);
            webParameter.setRightViewClass(null);
            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
            webParameter.setWfProcess(true);
        }
        webParameter.setUrl(url);

        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * The popup is built once and reused. Position 0 opens the fixed-asset template and position 1
     * the consumables template, both as new forms with no tag data.
     */
    private void showSelectMenu() {
        if (bottomPopup == null) {
            bottomPopup = new BottomPopup(activity, "采购类型选择");

            String[] items = new String[] {"固定资产", "消耗品"};
            bottomPopup.setItemText(items);
            bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    String title = null;
                    String url = null;
                    if (position == 0) { // 固定资产
                        title = "资产采购";
                        url = "gettemplate.jsp?temp_Id=2042";
                    } else if (position == 1) {
                        title = "消耗品采购";
                        url = "gettemplate.jsp?temp_Id=2127";
                    }

                    toWebPage(url, title, null);
                }
            });
        }
        bottomPopup.showPopupWindow();
    }

    /**
     * Switches the fetcher to CONTINUE_AFTER_FETCH and resumes it. doPause below only switches
     * back to WAIT_AFTER_FETCH and does not stop the fetcher.
     */
    public void doResume() {
        if (httpFetch != null) {
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    /**
     * Ends the fetch task when getView has created one; before that it does nothing.
     */
    @Override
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

    /**
     * Set once the scroll listener is attached, so the listener is added at most once, and only
     * after the first non-empty load.
     */
    private boolean isAddList = false;
    @Override
    public void doFetchAction(int doWhat, int result, String data) {
        // A non-zero result only updates the status row; rows already loaded stay as they are.
        if (result != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        // An empty reply disables the add button and the search bar and leaves the list untouched.
        if (data == null || "".equals(data)) {
        	addButton.setEnabled(false);
        	addButton.setTextColor(Parameter.disableColor);
            statusBar.setTextColor(Color.parseColor("#D00000"));
            statusBar.setText("服务器端不支持当前功能的使用");
            
            if(cc != null) {
	            cc.setDisable(true);
            }
			return;
		}
        try {
            int dataNum = 7;
            ArrayList<String[]> list = XmlParser.readXmlData(data);
            ArrayList<String[]> dList = dataSearch.getData();
            if (dataSearch.hasClearMark()) {// 作清除的标注，则每次翻页，是重新刷新的数据，这样旧数据就没有意义了。
                dList.clear();
            }

            // Rows are appended in reply order, so a further page extends the list. After a
            // refresh the list has been emptied first.
            for (int i = 0; i < list.size(); i++) {
                dList.add(list.get(i));
            }

            if (dList.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // A page of fewer than 8 rows (dataNum + 1) marks the end. For example, 16 rows held
            // plus a page of 5 gives a total of 21 and stops paging, whereas a page of 8 keeps
            // paging open.
            if (list.size() < dataNum + 1) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + dList.size() + "条。");
                dataSearch.setEnd(true);
            }
            // The clear mark is dropped only after a successful parse. If parsing throws before
            // the rows are cleared, the next reply still clears them.
            if (dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }
        } catch (Exception e) {
            // A parse failure is logged and shown in the status row.
            Log.e("test1", "readXmlData", e);
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
            return;
        }
        try {
            // The notify is wrapped so a redraw failure does not escape the fetch callback.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        // While more pages remain, the footer is left blank until the next load.
        if (!dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    /**
     * Attached only after the first rows arrive; it requests the next page once scrolling stops
     * with the footer in view.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Paging stops once a short page has set the end flag; refresh clears the flag again.
            if (dataSearch.isEnd()) {
                return;
            }

            // getCount includes the search header and status footer, so last visible == count - 1
            // means the footer is on screen. The next page is requested with index equal to the
            // rows held, e.g. "&index=16" after 16 rows.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // 滚动到底部时加载下一页
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount
                    && flag == false) {
                flag = true;
            } else {
                flag = false;
            }
        }
    };

    /**
     * Description text width, set in getView to the screen width minus 60dp.
     */
    private int txtWidth = 0;
    private float scale = 0; // 屏幕密度

    /**
     * Draws each row as a card. A null convertView builds views with fixed ids 1001 to 1008. Every
     * call, new or recycled, then looks them up by id and binds the row's columns.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        private int mh = getDip2Pix(81);

        public ListAdapter(Context context) {
            super();
            this.context = context;

            // Icons come from the shared uim, whose download listener redraws the list when icons
            // arrive.
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);
            uim.setOnDownloadListener(onDownloadListener);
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

        /**
         * Left offset (70dp) for the title and hint, clearing the icon column.
         */
        private final int cLeftMargin = getDip2Pix(70);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] data = getItem(position);
            LinearLayout ll = null;
            // Recycled views are always LinearLayouts built by this branch, so the cast in the
            // else branch holds.
            if (convertView == null) {
                int p5 = getDip2Pix(15);
                ll = new LinearLayout(context);
                ll.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // Card width inside the 12dp padding on each side, e.g. 1080 - 2 * 24 = 1032 at
                // density 2.0.
                int dw = w - cellPadding * 2; // 单元格宽度
                GradientDrawable gdrawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout fl = new FrameLayout(context);
                fl.setBackground(gdrawable);
                LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-1, -1);
                pl.topMargin = cellPadding;
                pl.rightMargin = cellPadding;
                pl.leftMargin = cellPadding;
                fl.setLayoutParams(pl);
                ll.addView(fl);

                // With null as the frame argument a new icon frame is made. The bind step below
                // passes the existing frame to rebind it.
                FrameLayout imgFrame = uim.getIconViewById(iContext, null, data[1], data[2]);
                imgFrame.setId(1001);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, -2);
                p.topMargin = getDip2Pix(17);
                p.leftMargin = leftMargin;
                imgFrame.setLayoutParams(p);
                fl.addView(imgFrame);
                TextView head = new TextView(context);
                head.setGravity(Gravity.CENTER_VERTICAL);
                head.setId(1002);
                head.setSingleLine();
                head.setTextColor(Color.parseColor("#454545"));
                p = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                p.topMargin = leftMargin;
                p.leftMargin = cLeftMargin;
                head.setLayoutParams(p);
                head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                head.setText(data[3]);
                fl.addView(head);
                TextView hint = new TextView(context);
                hint.setGravity(Gravity.CENTER_VERTICAL);
                hint.setId(1003);
                hint.setSingleLine();
                hint.setTextColor(Color.parseColor("#717171"));
                p = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                p.topMargin = leftMargin + getDip2Pix(23);
                p.leftMargin = cLeftMargin;
                hint.setLayoutParams(p);
                hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                hint.setText(data[4]);
                fl.addView(hint);

                TextView date = new TextView(context);
                date.setId(1004);
                date.setTextColor(Color.parseColor("#717171"));
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                date.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                p = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                p.topMargin = getDip2Pix(18);
                // Right-aligns the 80dp date box inside the card: at density 2.0, 1032 - 30 - 160
                // = 842 pixels from the card's left edge.
                p.leftMargin = dw - leftMargin - getDip2Pix(80);
                date.setLayoutParams(p);
                fl.addView(date);

                View divView = new View(context);
                // getDip2Pix rounds half up, so this 0.5dp line becomes 1 pixel at density 2.0
                // (0.5 * 2 + 0.5 = 1.5, truncated to 1).
                p = new FrameLayout.LayoutParams(-1, getDip2Pix(0.5));
                p.leftMargin = 0;
                p.topMargin = getDip2Pix(65);
                divView.setLayoutParams(p);
                divView.setBackgroundColor(Color.parseColor("#F0F0F0"));
                fl.addView(divView);

                TextView status = new TextView(context);
                status.setPadding(0, -4, 0, 0);
                status.setId(1005);
                status.setTextColor(Color.WHITE);
                status.setGravity(Gravity.CENTER);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                p = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                status.setLayoutParams(p);
                p.leftMargin = dw - leftMargin - getDip2Pix(16);
                p.topMargin = getDip2Pix(80);
                fl.addView(status);

                //资产申请特有栏目

                TextView js1 = new TextView(context);
                p = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                p.leftMargin = leftMargin;
                p.topMargin = getDip2Pix(76);
                js1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                js1.setTextColor(Color.parseColor("#909090"));
                js1.setLayoutParams(p);
                fl.addView(js1);
                js1.setText("申请单号：");

                LetterSpacingTextView js1v = new LetterSpacingTextView(context);
                js1v.setLetterSpacing(1.1f);
                js1v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                js1v.setId(1006);
                p = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                p.leftMargin = getDip2Pix(93);
                p.topMargin = getDip2Pix(76);
                js1v.setLayoutParams(p);
                js1v.setTextColor(Color.parseColor("#505050"));

                fl.addView(js1v);

                TextView js2 = new TextView(context);
                js2.setText("采购类型：");
                p = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                p.leftMargin = leftMargin;
                p.topMargin = getDip2Pix(104);
                js2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                js2.setTextColor(Color.parseColor("#909090"));
                js2.setLayoutParams(p);
                fl.addView(js2);

                LetterSpacingTextView js2v = new LetterSpacingTextView(context);
                js2v.setLetterSpacing(1.1f);
                js2v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                js2v.setId(1007);
                p = new FrameLayout.LayoutParams(-2, getDip2Pix(20));
                p.leftMargin = getDip2Pix(93);
                p.topMargin = getDip2Pix(104);
                js2v.setLayoutParams(p);
                js2v.setTextColor(Color.parseColor("#505050"));
                fl.addView(js2v);

                LetterSpacingTextView js3v = new LetterSpacingTextView(context);
                js3v.setLetterSpacing(1.5f);
                js3v.setId(1008);
                js3v.setMaxLines(3);
                js3v.setEllipsize(TextUtils.TruncateAt.END);
                js3v.setTextColor(Color.parseColor("#505050"));
                js3v.setLineSpacing(0, 1.2f);
                p = new FrameLayout.LayoutParams(txtWidth, -2);
                p.leftMargin = leftMargin;
                p.topMargin = getDip2Pix(132);
                p.bottomMargin = getDip2Pix(12);
                js3v.setLayoutParams(p);
                js3v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                fl.addView(js3v);
            } else {
                ll = (LinearLayout) convertView;
            }
            // The card is always the row's first child, as built above.
            FrameLayout fl = (FrameLayout) ll.getChildAt(0);
            // view型： data[1], data[2], data[3], data[4]
            FrameLayout imgFrame = (FrameLayout) fl.findViewById(1001);
            // Columns used: 1 and 2 for the icon, 3 title, 4 hint, 5 date, 6 check status, 10
            // request number, 7 purchase type, 8 description. Every row therefore needs at least
            // 11 columns.
            uim.getIconViewById(iContext, imgFrame, data[1], data[2]);
            TextView head = (TextView) fl.findViewById(1002);
            head.setText(data[3]);
            TextView hint = (TextView) fl.findViewById(1003);
            hint.setText(data[4]);

            TextView date = (TextView) fl.findViewById(1004);
            date.setText(data[5]);

            // 任务处理状态
            TextView status = (TextView) fl.findViewById(1005);
            UITools.setCheckStatus(status, data[6]);

            //资产申请特有栏目
            LetterSpacingTextView js_1v = (LetterSpacingTextView)fl.findViewById(1006);
            js_1v.setText(data[10]);

            String tmpStr = "";
            // Same rule as the row click: "1" shows fixed asset, and any other value shows
            // consumables.
            if ("1".equals(data[7])) {
                tmpStr = "固定资产";
            } else {
                tmpStr = "消耗品";
            }

            LetterSpacingTextView js_2v = (LetterSpacingTextView)fl.findViewById(1007);
            js_2v.setText(tmpStr);

            TextView js_3v = (TextView)fl.findViewById(1008);
            js_3v.setText(data[8]);

            // The tag is the adapter position, which is also the index into dataSearch's rows that
            // the click handler reads.
            ll.setTag(position);

            return ll;
        }

    }

    private UserIconManage uim = new UserIconManage();
    /**
     * Redraws the list when an icon download finishes, so rows pick up the downloaded image.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {

        @Override
        public void finishDownload(int state, String[] icons) {
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Converts dp to pixels, rounding half up: 15dp at density 2.0 gives (int) 30.5 = 30. Before
     * getView sets scale, every result is 0.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5f);
    }

    private CySearchBar cc = null;

    /**
     * Filters the rows already loaded as the text changes, with no server request. It then resets
     * the footer to the total when all data is loaded, or to blank otherwise.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 更新本地内容
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            } else {
                statusBar.setText("");
            }
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {

        @Override
        public void doSearch(String keyword) {
            // Blank or whitespace-only keywords are ignored. Otherwise the search method is set
            // and the base url is fetched with the keyword as the "key" parameter.
            if (keyword.trim().equals("")) {
                return;
            }

            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", keyword);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {

        @Override
        public void cancel() {
            // 取消查询
            dataSearch.setMethod(0);
            try {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
            // Cancelling restores method 0 and drops the request parameters, so later page loads
            // no longer send the keyword.
            httpFetch.removeParams();
            if (dataSearch.isEnd()) {
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 2016 triggers a reload; requestCode is not checked.
        if (resultCode == 2016) {
            refresh();
        }
    }

    @Override
    public boolean doKeyBack() {
        return true;
    }

    /**
     * Reloads from the first page. The clear mark makes the next doFetchAction empty the rows
     * before adding, and resetting the end flag lets scrolling page again.
     */
    public void refresh() {
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);

        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
}
