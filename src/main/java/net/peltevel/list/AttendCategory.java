/*
 * Builds a paged, searchable card list for one of three attendance request categories (business
 * trip, going out, overtime) and opens a web form for new or existing requests. The constructor
 * picks a CATEGORY row, and getView builds the view tree once and starts the HttpFetch. Each
 * response arrives in doFetchAction, which appends parsed XML rows to the shared DataSearch list
 * that the adapter, click handler and search listeners all read. Scrolling to the bottom asks for
 * the next page, while refresh and search reuse the same fetcher with a new URL or parameters. The
 * host is expected to forward lifecycle calls to doResume, doPause and endTask.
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
 * 我的考勤
 */
public class AttendCategory implements HttpFetchAction {
    // 出差申请、外出申请、加班申请，分别对应cIndex：0,1,2
    private static final String[][] CATEGORY = new String[][]{
            {"fetch/loaddata.jsp?idx=56", "gettemplate.jsp?temp_Id=2039", "gettemplate.jsp?temp_Id=2054&guid=", "出差申请"},
            {"fetch/loaddata.jsp?idx=55", "gettemplate.jsp?temp_Id=2091", "gettemplate.jsp?temp_Id=2078&guid=", "外出申请"},
            {"fetch/loaddata.jsp?idx=54", "gettemplate.jsp?temp_Id=2040", "gettemplate.jsp?temp_Id=2052&guid=", "加班申请"},
    };

    private String title = "";
    /**
     * The default is always replaced in the constructor by column 0 of the chosen CATEGORY row,
     * and paging appends "&index=" to it.
     */
    private String url = "1.xml?idx=2";    // 列表数据url
    private int w = 0;
    private int h = 0;
    /**
     * Holds the one row list shared by doFetchAction, ListAdapter, the click handler and the
     * search listeners, along with its end-of-data and clear marks.
     */
    private DataSearch dataSearch = new DataSearch(4, new int[]{0, 1});
    private LinearLayout main = null;
    private ListView listView = null;
    private ListAdapter adapter = null;
    private HttpFetch httpFetch = null;
    private TopNavigator header;
    private int leftMargin = 0;
    /**
     * Row of CATEGORY in use, from 0 to 2; it also picks the page titles, the URLs and how the
     * duration column is cut.
     */
    private int cIndex = 0;
    private TextView statusBar;
    private Activity activity;
    private WebParameter webParameter = null;

    /**
     * catId is offset by 2, so 2, 3 and 4 map to rows 0, 1 and 2. For example, catId 3 gives
     * cIndex 1, the going-out list "fetch/loaddata.jsp?idx=55". Any other value throws
     * ArrayIndexOutOfBoundsException on the next line.
     */
    public AttendCategory(String title, int catId) {
        this.title = title;
        cIndex = catId - 2;
        this.url = CATEGORY[cIndex][0];
    }

    public View getView(Activity activity) {
        // The tree is built only once. Later calls return the cached layout and ignore their
        // activity argument, so the first activity is kept for navigation.
        if (main != null) return main;
        this.activity = activity;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before any getDip2Pix call. This includes the field initializers of
        // ListAdapter created below, because with scale 0 every dip size would round to 0.
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Width left for the reason text, which is the screen width minus 85dp. For example,
        // 1080px at density 3 gives 1080 - 255 = 825px.
        txtWidth = w - getDip2Pix(85);
        leftMargin = getDip2Pix(15);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams mainLParams = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainLParams);

        /***** 头 *****/
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(title);

        TextView addObject = new TextView(activity);
        addObject.setTextColor(Color.parseColor("#FFFFFF"));
        addObject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addObject.setText("新增");
        addObject.setGravity(Gravity.CENTER);    //居中显示
        header.setRightView(addObject);
        addObject.setOnClickListener(showAdd);
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // Read here and passed to ViewSizeObserve together with the list id once the list is in
        // place.
        int headerHeight = header.getHeight();
        /***** 头 *****/

        listView = new ListView(activity);
        // ViewSizeObserve finds the list again by this fixed id 9001.
        listView.setId(9001);

        LinearLayout headerBar = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity, header, listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);
        View head = searchBar.getHeadView();
        headerBar.addView(head);
        headerBar.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar is a list header, so it takes adapter position 0 and data rows are
        // shifted by one. This is why the click handler uses the row tag and not the position.
        listView.addHeaderView(headerBar);
        listView.setHeaderDividersEnabled(false);

        // An empty ColorDrawable as the selector removes the pressed highlight from rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams listLParams = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listLParams);
        listView.setDivider(null);

        FrameLayout footerLine = new FrameLayout(activity);
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Footer height is MainPageActivity.bottomNavigator plus 70dp, and the footer's only child
        // is the status text that shows loading, end and error messages.
        rParams.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(rParams);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        footerLine.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footerLine);
        listView.setFooterDividersEnabled(false);

        /**** 点击列表项打开详情 ******/
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter tags each data row with its index into the DataSearch list; header
                // and footer views carry no tag, so clicks on them are ignored.
                Integer tag = (Integer) view.getTag();
                if (tag == null) return;    // 头部或底部
                String[] cusData = dataSearch.getData().get(tag);
                // The edit URL is the category's third column, which ends in "guid=", followed by
                // column 4 of the row. Column 10 then decides in toWebPage whether an existing
                // record or a new form opens.
                String urlPage = CATEGORY[cIndex][2] + cusData[4];
                toWebPage(urlPage, cusData[10]);
            }
        });

        // 一开始就执行访问
        httpFetch = new HttpFetch(url, this, 1);
        // The first fetch starts in WAIT_AFTER_FETCH mode. doResume switches it to
        // CONTINUE_AFTER_FETCH and doPause switches it back.
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);
        ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
        return main;
    }

    /**
     * One WebParameter is reused across calls. Each branch therefore sets every field it depends
     * on, so values from an earlier page can't carry over.
     */
    private void toWebPage(String url, String tagData) {
        if (webParameter == null)
            webParameter = new WebParameter();

        webParameter.setRemainWebHead(false);

        // A non-empty tagData opens an existing record with the ProcTraceButton view on the right
        // and no native alerts or workflow processing. Null or empty opens a new form whose "发送"
        // (send) button runs sendNew() in the page.
        if (tagData != null && !"".equals(tagData)) {
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);

            webParameter.setTitle(CATEGORY[cIndex][3]);
            webParameter.setWfProcess(false);
            webParameter.setNativeAlert(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        } else {
            webParameter.setTitle(CATEGORY[cIndex][3]);
            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setRightViewClass(null);
            webParameter.setTagData(null);
            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");

            webParameter.setWfProcess(true);
        }

        webParameter.setUrl(url);

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        // The parameters reach MainWebActivity through a static field, not Intent extras, so the
        // field must be set before startActivityForResult. The request code 1000 identifies the
        // return in the host activity.
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void doResume() {
        if (httpFetch != null) {
            // Switching the mode before doResume lets the fetcher continue after each fetch while
            // the page is visible.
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
            // Only the mode changes here; the fetcher is not stopped, which endTask does.
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    //据响应返回的数据作处理。
    @Override
    public void doFetchAction(int actionNo, int returnType, String result) {
        // A non-zero returnType counts as failure and returns before touching the list, so rows
        // already shown stay and no end mark is set.
        if (returnType != 0) {
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }

        boolean parsed = true;
        try {
            //1、读取数据。
            ArrayList<String[]> arr = XmlParser.readXmlData(result);

            //2、放进列表模型，由适配器指定显示到列表上。
            ArrayList<String[]> list = dataSearch.getData();
            // refresh sets the clear mark, so the first response after it replaces the old rows
            // instead of being appended to them.
            if (dataSearch.hasClearMark()) list.clear();
            for (int i = 0; i < arr.size(); i++) list.add(arr.get(i));

            // The paging scroll listener is attached only after the first non-empty load and only
            // once. An empty first result therefore never triggers page requests.
            if (list.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }

            // Fewer than 8 rows in one response is taken as the last page. For example, 20 rows
            // arriving as 8, 8 and 4 end on the third response with "共20条". A last page of exactly
            // 8 needs one more, empty, response to set the end mark.
            if (arr.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + list.size() + "条。");
                dataSearch.setEnd(true);
            }

            // The clear mark is dropped after one response, so later pages append again.
            if (dataSearch.hasClearMark())
                dataSearch.setClearMark(false);

        } catch (Exception e) {
            // If parsing fails, rows added before the exception stay in the list, and the error
            // text stays because parsed is false.
            Log.e("test1", "parse failed", e);
            parsed = false;
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
        }
        try {
            // The adapter is notified even after a parse failure, so the list always matches
            // whatever rows the list now holds.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

        // The loading text is cleared only while more pages remain; the end message and error
        // messages stay visible.
        if (parsed && !dataSearch.isEnd())
            statusBar.setText("");
    }

    private boolean isAddList = false;
    private UserIconManage uim = new UserIconManage();
    /**
     * Icons download in the background, and when a download finishes the list is redrawn so cells
     * bound earlier pick up their images.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Each recycled cell is a LinearLayout holding one rounded FrameLayout card. The card's
     * children are built once and later found again by the fixed ids 1001 to 1008 and 2000 to be
     * rebound for each row.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;//指单元格的内边距。
        private int mh = getDip2Pix(81);
        /**
         * Start of the text column, to the right of the icon.
         */
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context context) {
            this.context = context;
            // One icon context serves every cell, and setting the download listener here ties icon
            // completion to redrawing this adapter.
            iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // Count and items come straight from the DataSearch list; the header and footer views
            // are added by ListView and not counted here.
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
            String[] obj = getItem(position);
            // The first "至" (to) in the period column is replaced by " - ", and the result is
            // written back into the shared row array, not just into the view.
            obj[8] = obj[8].replaceFirst("至", " - ");
            if (convertView == null) {
                LinearLayout lineLayout = new LinearLayout(context);
                lineLayout.setBackgroundColor(android.graphics.Color.parseColor("#F0F0F0"));

                // Inner width of the card. For example, w = 1080 at density 3 gives cellPadding 36
                // and cpw 1008, so the date box starts at 1008 - 45 - 240 = 723px.
                int cpw = w - cellPadding * 2;
                GradientDrawable gd = UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout cellLine = new FrameLayout(context);
                cellLine.setBackground(gd);
                LinearLayout.LayoutParams llLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                llLParams.topMargin = cellPadding;
                llLParams.rightMargin = cellPadding;
                llLParams.leftMargin = cellPadding;
                cellLine.setLayoutParams(llLParams);
                lineLayout.addView(cellLine);

                //头像服务方面提供。
                FrameLayout icon = uim.getIconViewById(iContext, null, obj[7], obj[3]);
                icon.setId(1001);
                FrameLayout.LayoutParams iLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                iLParams.topMargin = getDip2Pix(17);
                iLParams.leftMargin = leftMargin;
                icon.setLayoutParams(iLParams);
                cellLine.addView(icon);

                //标题
                TextView title = new TextView(context);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setId(1002);
                title.setSingleLine();
                title.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams tLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                tLParams.topMargin = leftMargin;
                tLParams.leftMargin = cLeftMargin;
                title.setLayoutParams(tLParams);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                cellLine.addView(title);

                //单号
                TextView orderNo = new TextView(context);
                orderNo.setGravity(Gravity.CENTER_VERTICAL);
                orderNo.setId(1003);
                orderNo.setSingleLine();
                orderNo.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams pLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                pLParams.topMargin = leftMargin + getDip2Pix(23);
                pLParams.leftMargin = cLeftMargin;
                orderNo.setLayoutParams(pLParams);
                orderNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cellLine.addView(orderNo);

                //日期
                TextView date = new TextView(context);
                date.setId(1004);
                date.setTextColor(Color.parseColor("#717171"));
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                date.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams dLParams = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                dLParams.topMargin = leftMargin;
                // The date box is 80dp wide, placed so its right edge sits leftMargin inside the
                // card, and its text is right-aligned within it.
                dLParams.leftMargin = cpw - leftMargin - getDip2Pix(80);
                date.setLayoutParams(dLParams);
                cellLine.addView(date);

                //审核状态
                TextView status = new TextView(context);
                // The -4 is raw pixels, not dp, so the shift varies with screen density.
                status.setPadding(0, -4, 0, 0);//微调位置。主要是感官上，看起来文字向上偏。
                status.setId(1005);
                status.setTextColor(Color.WHITE);
                status.setGravity(Gravity.CENTER);
                status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                FrameLayout.LayoutParams sLParams = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                status.setLayoutParams(sLParams);
                // Places the 16dp status badge at the card's right edge, 56dp from the top;
                // UITools.setCheckStatus fills it from column 5 when rows are bound.
                sLParams.leftMargin = cpw - leftMargin - getDip2Pix(16);
                sLParams.topMargin = getDip2Pix(56);
                cellLine.addView(status);

                //时长
                TextView timeX = new TextView(context);
                // The duration label uses id 2000 and not the 100x series; rebinding looks it up
                // by this value.
                timeX.setId(2000);
                FrameLayout.LayoutParams tXLParams = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                tXLParams.leftMargin = leftMargin;
                tXLParams.topMargin = getDip2Pix(71);
                timeX.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                timeX.setTextColor(Color.parseColor("#909090"));
                timeX.setLayoutParams(tXLParams);
                cellLine.addView(timeX);

                //时长值
                LetterSpacingTextView timeLen = new LetterSpacingTextView(context);
                timeLen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                timeLen.setId(1006);
                FrameLayout.LayoutParams tLenLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                tLenLParams.leftMargin = getDip2Pix(93);
                tLenLParams.topMargin = getDip2Pix(71);
                timeLen.setLayoutParams(tLenLParams);
                timeLen.setTextColor(Color.parseColor("#505050"));
                cellLine.addView(timeLen);

                //起止时间
                TextView timeXQ = new TextView(context);
                FrameLayout.LayoutParams tXQLParams = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
                tXQLParams.leftMargin = leftMargin;
                tXQLParams.topMargin = getDip2Pix(98);
                timeXQ.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                timeXQ.setTextColor(Color.parseColor("#909090"));
                timeXQ.setLayoutParams(tXQLParams);
                cellLine.addView(timeXQ);
                timeXQ.setText("起止时间：");

                //起止时间值
                LetterSpacingTextView timeQuantum = new LetterSpacingTextView(context);
                timeQuantum.setLetterSpacing(1.1f);
                timeQuantum.setId(1007);
                FrameLayout.LayoutParams tQuantumLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                tQuantumLParams.leftMargin = getDip2Pix(93);
                tQuantumLParams.topMargin = getDip2Pix(98);
                timeQuantum.setLayoutParams(tQuantumLParams);
                timeQuantum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                timeQuantum.setTextColor(Color.parseColor("#505050"));
                cellLine.addView(timeQuantum);

                LetterSpacingTextView reason = new LetterSpacingTextView(context);
                reason.setLetterSpacing(1.5f);
                reason.setId(1008);
                // The reason is limited to three lines with an end ellipsis, and its width
                // txtWidth keeps it inside the card.
                reason.setMaxLines(3);
                reason.setEllipsize(TextUtils.TruncateAt.END);
                reason.setTextColor(Color.parseColor("#717171"));
                reason.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams rLParams = new FrameLayout.LayoutParams(txtWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                rLParams.leftMargin = leftMargin;
                rLParams.topMargin = getDip2Pix(125);
                // The bottom margin under the reason is what sets the card's bottom padding, since
                // the card height wraps its children.
                rLParams.bottomMargin = getDip2Pix(12);
                reason.setLayoutParams(rLParams);
                reason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cellLine.addView(reason);

                convertView = lineLayout;
            }

            //convertView是一个LinearLayout，先取第一层布局FrameLayout。然后每一项信息，都来自FrameLayout。
            FrameLayout lineLayout = (FrameLayout) ((LinearLayout) convertView).getChildAt(0);
            FrameLayout iconView = lineLayout.findViewById(1001);
            uim.getIconViewById(iContext, iconView, obj[7], obj[3]);

            TextView title = (TextView) lineLayout.findViewById(1002);
            title.setText(obj[0]);

            TextView orderNo = (TextView) lineLayout.findViewById(1003);
            orderNo.setText(obj[9]);

            TextView date = (TextView) lineLayout.findViewById(1004);
            date.setText(obj[2]);

            TextView status = (TextView) lineLayout.findViewById(1005);
            UITools.setCheckStatus(status, obj[5]);

            String time = obj[6];
            TextView timeX = lineLayout.findViewById(2000);
            // The first two characters of column 6 become the label prefix before "时长："
            // (duration). A value shorter than 2 characters throws
            // StringIndexOutOfBoundsException.
            timeX.setText(time.substring(0, 2) + "时长：");

            TextView timeLen = lineLayout.findViewById(1006);
            // The value is the rest of column 6 from index 2, except for the going-out category
            // (cIndex 1), which skips 4 characters; there it needs at least 4 characters.
            if (cIndex != 1) {
                timeLen.setText(time.substring(2));
            } else {
                timeLen.setText(time.substring(4));
            }

            TextView timeQuantum = (TextView) lineLayout.findViewById(1007);
            timeQuantum.setText(obj[8]);

            TextView reason = (TextView) lineLayout.findViewById(1008);
            reason.setText(obj[1]);

            // The click handler uses this tag to find the row, and it is reset on every bind
            // because views are recycled.
            convertView.setTag(position);
            return convertView;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 15dp at scale 2.75 gives 41.25 + 0.5, which
     * truncates to 41.
     */
    public int getDip2Pix(double dip) {
        return (int) (dip * scale + 0.5f);
    }

    //将当前数据列表清空，然后重新读取数据。
    public void refresh() {
        // Setting the clear mark makes the next response replace the list, and clearing the end
        // mark re-enables paging. httpFetch is used without a null check, so getView must have run
        // first.
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);        //httpFetch是在线程里取数据。
        httpFetch.doResume();
    }

    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once the end mark is set, no further pages are requested until refresh clears it.
            if (dataSearch.isEnd()) return;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // 滚动到底部时加载下一页
                if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The offset is the number of rows held so far. For example, with 16 rows
                    // loaded the request is url + "&index=16".
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
                flag = true;
            } else {
                flag = false;
            }
        }

    };

    private int txtWidth = 0;
    /**
     * Set in getView from the display density; every getDip2Pix result depends on it.
     */
    private float scale = 0;

    //搜索框。
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering happens locally through DataSearch without a new fetch; the adapter is
            // then notified to show the filtered rows.
            dataSearch.setFilter(s.toString());
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }

            if (dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            else
                statusBar.setText("");
        }
    };

    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String txtKey) {
            // Blank or whitespace-only text is ignored, so no empty search reaches the server.
            if (txtKey.trim().equals("")) return;
            // Mode 1 is set for the search and cancel puts DataSearch back to mode 0.
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            // Old parameters are cleared before the "key" value is added, and the fetch restarts
            // at the base URL without an index, so it asks for the first page.
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key", txtKey);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
            // The search key is dropped, so later page fetches go out without it.
            httpFetch.removeParams();
            if (dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        }
    };

    private View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String urlNew = CATEGORY[cIndex][1];
            // Column 1 is the new-request form, and null tagData selects the branch with the send
            // button.
            toWebPage(urlNew, null);
        }
    };

    // 返回键事件
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden first because the search field may still hold focus when the
            // activity finishes.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//强制隐藏键盘

            activity.finish();
        }
    };
}
