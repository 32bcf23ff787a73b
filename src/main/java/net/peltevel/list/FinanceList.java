/*
 * Builds and runs one scrolling list screen for one of four finance form categories, picked by a
 * 1-based index in the constructor. getView builds the layout once, then starts an HttpFetch; each
 * response comes back through doFetchAction, which parses the XML rows into the DataSearch store
 * and tells ListAdapter to redraw. Later pages load when the list is scrolled to the footer, with
 * the current row count as the offset; refresh and the search bar callbacks reset or filter the
 * same store. Tapping the add button or a row opens MainWebActivity through a shared WebParameter
 * placed in TempSaveObject.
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

public class FinanceList implements HttpFetchAction{
    /**
     * One row per category, chosen by cIndex: column 0 is the list fetch path, 1 the create page,
     * 2 the view page prefix that the row guid is appended to, 3 the subtitle and 4 the label
     * shown before each row's amount.
     */
    private static String[][] CATEGORY = {
            {"fetch/loaddata.jsp?idx=61"                 // 请求要用到
            ,"gettemplate.jsp?temp_Id=2041"              // 创建用到
            ,"gettemplate.jsp?temp_Id=2045&guid="        // 查看用到
            ,"费用报销","报销金额："},
            {"fetch/loaddata.jsp?idx=62"
            ,"gettemplate.jsp?temp_Id=2037"
            ,"gettemplate.jsp?temp_Id=2047&guid="
            ,"借款申请","借款金额："},
            {"fetch/loaddata.jsp?idx=63"
            ,"gettemplate.jsp?temp_Id=2094"
            ,"gettemplate.jsp?temp_Id=2051&guid="
            ,"还款申请","还款金额："}
            ,{"fetch/loaddata.jsp?idx=64"
            ,"gettemplate.jsp?temp_Id=2095"
            ,"gettemplate.jsp?temp_Id=2053&guid="
            ,"款项支付","支付金额："}
    };

    private String title = "";
    /**
     * Replaced by CATEGORY[cIndex][0] in the constructor, so this initial value is never fetched.
     */
    private String url = "1.xml?idx=2";
    private Activity activity;

    private int screenWidth = 0,screenHeight = 0;
    private DataSearch dataSearch = new DataSearch(0,new int[]{3,10});

    private LinearLayout main = null;
    private TopNavigator header;

    private ListView listView = null;
    private ListAdapter adapter = null;

    private HttpFetch httpFetch = null;

    /**
     * Set to 15dp in getView and reused in each row as both a left offset and a top offset.
     */
    private int leftMargin = 0;

    private String subTitle = "费用报销";
    private int cIndex = 0;
    /**
     * Created on first use and reused for every navigation, so each toWebPage branch overwrites
     * the fields that the other branch set.
     */
    private WebParameter webParameter = null;

    /**
     * Opens the create page for the current category with no tag data, which selects the "new
     * form" branch of toWebPage.
     */
    private View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toWebPage(CATEGORY[cIndex][1],null);
        }
    };

    /**
     * Hides the soft keyboard first, using the tapped view's window token, so it does not stay
     * open after the activity finishes.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0); //强制隐藏键盘
            activity.finish();
        }
    };

    /**
     * Guards against attaching the scroll listener more than once; it is only attached after the
     * first response that leaves rows in the list.
     */
    private boolean isAddList = false;

    private UserIconManage uim = new UserIconManage();

    /**
     * Redraws the visible rows when icons finish downloading, so rows bound before their icon
     * arrived pick it up; failures during the redraw are ignored.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try{
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }catch (Exception e){

            }
        }
    };

    /**
     * The index is 1-based and is decremented into cIndex, e.g. i = 2 gives cIndex 1, the second
     * category; any value outside 1..4 makes the CATEGORY lookup throw.
     */
    public FinanceList(String title,int i){
        this.title = title;

        cIndex = --i;

        subTitle = CATEGORY[cIndex][3];
        url = CATEGORY[cIndex][0];
    }

    private TextView statusBar;

    /**
     * Implements paging: a new page is requested only when scrolling stops with the footer in view
     * and the data has not been marked as ended.
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener(){

        boolean flag = false;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if(dataSearch.isEnd())
                return;
            if(scrollState == SCROLL_STATE_IDLE)
            {
                // getCount includes the header and the footer, so this matches when the footer is
                // the last visible item; e.g. 16 rows gives a count of 18 and a last index of 17.
                if(listView.getLastVisiblePosition() == listView.getCount() -1)
                {
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");

                    // The offset is the number of rows already held, e.g. 16 rows requests url +
                    // "&index=16".
                    httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }

                listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            if (i + i1 == i2 && !flag) {
                flag = true;
            }else{
                flag = false;
            }
        }
    };

    /**
     * Width of the remark text, the screen width minus 60dp; set in getView before any row is
     * built.
     */
    private int txtWidth = 0;

    /**
     * Builds the view only once: later calls return the cached layout and ignore the new Activity.
     * It sets scale before anything calls getDip2Pix, because ListAdapter's field initializers
     * call it during construction.
     */
    public View getView(Activity a){
        if(main != null)
            return main;
        activity = a;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        txtWidth = screenWidth - getDip2Pix(60);

        leftMargin = getDip2Pix(15);

        main = new LinearLayout(a);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(ll);

        header = TopNavigator.getTopNavigator(a);
        header.setTitle(title);

        if(CATEGORY[cIndex][1] != null) {
            TextView tView = new TextView(a);
            tView.setTextColor(Color.parseColor("#FFFFFF"));
            tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            tView.setText("新增");
            tView.setGravity(Gravity.CENTER);
            header.setRightView(tView);
            tView.setOnClickListener(showAdd);
        }

        main.addView(header.getView());

        header.setBackOnClickListener(backClick);

        // Header height is read here and handed to ViewSizeObserve, together with the list's id,
        // once the layout is assembled.
        int hh = header.getHeight();

        listView = new ListView(a);

        // Fixed id that lets ViewSizeObserve find the list inside main.
        listView.setId(9001);

        LinearLayout headLayout = new LinearLayout(a);
        CySearchBar cySearchBar = new CySearchBar(a,header,listView);
        cySearchBar.setOnSearchListener(searchListener);
        cySearchBar.setOnTextchangeListener(textchangeListener);
        cySearchBar.setOnCancelListener(cancelListener);

        headLayout.addView(cySearchBar.getHeadView());

        headLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // The search bar sits inside the list as a header view, so it scrolls with the rows and
        // shifts every adapter position by one.
        listView.addHeaderView(headLayout);
        listView.setHeaderDividersEnabled(false);

        // An empty drawable as selector removes the default press highlight on rows.
        listView.setSelector(new ColorDrawable());
        adapter = new ListAdapter(a);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lp);
        listView.setDivider(null);

        FrameLayout status = new FrameLayout(a);
        FrameLayout.LayoutParams ly = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The footer is made tall enough to clear the main page's bottom navigator plus 70dp, so
        // the last row is not hidden behind it.
        ly.height = getDip2Pix(MainPageActivity.bottomNavigator+70);

        statusBar = new TextView(a);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(ly);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0",getDip2Pix(12)));
        status.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer doubles as the loading status line, and the scroll listener treats it as the
        // signal to load the next page.
        listView.addFooterView(status);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's own tag gives the data index, unlike the click position, which counts
                // the header; header and footer are never tagged, so taps on them stop here.
                Integer inx = (Integer)view.getTag();
                if(inx == null)
                    return;
                String[] items = dataSearch.getData().get(inx);
                // Column 0 completes the view page path and column 9 becomes the tag data, which
                // selects the view branch of toWebPage unless that column is empty.
                toWebPage(CATEGORY[cIndex][2] + items[0],items[9]);
            }
        });


        // The first fetch starts in WAIT_AFTER_FETCH mode; later requests are triggered by
        // changeFetchUrl followed by doResume.
        httpFetch = new HttpFetch(url,this,1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);

        httpFetch.startTask();

        main.addView(listView);

        ViewSizeObserve.createViewSizeObserve(main,9001,hh);
        return main;
    }

    /**
     * A null or empty tagData opens the page as a new form with a send button that calls sendNew()
     * in the page; otherwise the page is read-only, shows a trace button view class and carries
     * the tag data.
     */
    private void toWebPage(String url,String tagData){
        if(webParameter == null)
            webParameter = new WebParameter();

        webParameter.setRemainWebHead(false);

        Intent intent = new Intent();
        if(tagData == null || "".equals(tagData)){
            webParameter.setTitle(CATEGORY[cIndex][3]);

            webParameter.setRightButtonName("发送");
            webParameter.setNativeAlert(true);
            webParameter.setTagData(null);
            webParameter.setRightViewClass(null);
            webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
            webParameter.setWfProcess(true);
        }else{
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
            webParameter.setWfProcess(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        }

        webParameter.setUrl(url);

        intent.setClass(activity.getBaseContext(), MainWebActivity.class);

        // MainWebActivity receives its settings through this static field rather than the Intent,
        // so it must be set before the activity starts.
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Null checks allow these lifecycle calls to arrive before getView has created the fetcher.
     */
    public void doResume(){
        if(httpFetch != null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    public void endTask(){
        if(httpFetch != null){
            httpFetch.endTask();
        }
    }

    /**
     * Only switches the fetch mode back to waiting; it does not stop a request that is already
     * running.
     */
    public void doPause(){
        if(httpFetch != null)
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * Any nonzero status code leaves the loaded rows as they are and only shows a failure message.
     */
    @Override
    public void doFetchAction(int taskIndex,int statuCode,String message) {
        if(statuCode != 0){
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        try {
            ArrayList<String[]> dataList = XmlParser.readXmlData(message);
            ArrayList<String[]> dataSource = dataSearch.getData();
            // The clear mark, set by refresh, makes this response replace the list instead of
            // adding to it; it is reset further down after a successful parse.
            if(dataSearch.hasClearMark())
                dataSource.clear();
            for (int i = 0;i < dataList.size();i++)
                dataSource.add(dataList.get(i));

            // Scroll paging is only attached once data exists, so an empty first response never
            // triggers an offset request.
            if(dataSource.size() > 0 && !isAddList){
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            // a page with fewer than 8 rows means everything has been loaded
            if(dataList.size() < 8){
                // e.g. 16 rows held and a page of 5 arrives: 5 is under 8, so the list ends and
                // the status shows a total of 21.
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + dataSource.size() + "条。");
                dataSearch.setEnd(true);
            }
            if(dataSearch.hasClearMark()) {
                dataSearch.setClearMark(false);
            }
        } catch (Exception e) {
            statusBar.setText("数据加载失败");
            statusBar.setTextColor(Color.RED);
            Log.e("test1","parse failed",e);
            return;
        }

        try{
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }catch (Exception e){}

        // While more pages remain the status text is cleared, leaving the footer blank until the
        // next load begins.
        if(!dataSearch.isEnd()) {
            statusBar.setText("");
        }
    }

    private float scale = 0.0f;
    /**
     * Converts dp to pixels, rounding half up; e.g. with density 3.0, 15dp gives 45.5, truncated
     * to 45. Before getView sets scale every result is 0.
     */
    public int getDip2Pix(double dpValue) {
        return (int) (dpValue * scale + 0.5);
    }

    /**
     * Must only be called after getView, since it uses httpFetch. It requests the first page again
     * with no offset, and the clear mark makes doFetchAction drop the old rows.
     */
    public void refresh(){
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Row views are built once per recycled view, with ids 1001 to 1009 on every child whose
     * content changes, then rebound on every getView call. Each row array needs at least 11
     * entries, since indices 0 through 10 are read.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iContext = null;
        private int cellPadding = 0;
        private int mh = getDip2Pix(81);
        private int cLeftMargin = getDip2Pix(70);

        public ListAdapter(Context c){
            context = c;

            iContext = uim.newIconContext(context,scale, UserIconManage.IconContext.ICON_TYPE_BIG);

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

        /**
         * Position i counts data rows only; the ListView handles the header and footer itself.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] items = getItem(i);
            // The first "至" is replaced for display only; the cached row keeps the server value.
            String remark = items[8].replaceFirst("至"," — ");
            // Only a fresh row builds its children; a recycled view skips straight to the binding
            // below.
            if(view == null){
                LinearLayout ll = new LinearLayout(context);
                ll.setBackgroundColor(Color.parseColor("#F0F0F0"));

                int cWidth = screenWidth - cellPadding*2;

                GradientDrawable shape = UITools.createShape(getDip2Pix(5),"#FFFFFF");

                FrameLayout f = new FrameLayout(context);
                f.setBackground(shape);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                lp.topMargin = cellPadding;
                lp.rightMargin = cellPadding;
                lp.leftMargin = cellPadding;
                f.setLayoutParams(lp);
                ll.addView(f);

                // With a null view the icon manager creates the icon frame; during rebinding below
                // the existing frame is passed in instead.
                FrameLayout imageView = uim.getIconViewById(iContext,null,items[1],items[2]);
                imageView.setId(1001);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = getDip2Pix(17);
                layoutParams.leftMargin = leftMargin;
                imageView.setLayoutParams(layoutParams);
                f.addView(imageView);

                TextView txtName = new TextView(context);
                txtName.setGravity(Gravity.CENTER_VERTICAL);
                txtName.setId(1002);
                txtName.setSingleLine();
                txtName.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                textParams.topMargin = leftMargin;
                textParams.leftMargin = cLeftMargin;
                txtName.setLayoutParams(textParams);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                txtName.setText(items[3]);
                f.addView(txtName);

                TextView txtState = new TextView(context);
                txtState.setGravity(Gravity.CENTER_VERTICAL);
                txtState.setId(1003);
                txtState.setSingleLine();
                txtState.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams textParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                textParams2.topMargin = leftMargin + getDip2Pix(23);
                textParams2.leftMargin = cLeftMargin;
                txtState.setLayoutParams(textParams2);
                txtState.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                txtState.setText(items[4]);
                f.addView(txtState);

                TextView dateView = new TextView(context);
                dateView.setId(1004);
                dateView.setTextColor(Color.parseColor("#717171"));
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                dateView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
                fp.topMargin = leftMargin;
                // Right-aligns the date inside the card: e.g. 1080px wide at density 3.0 gives
                // cWidth 1008, minus 45 minus 240 is a left margin of 723.
                fp.leftMargin = cWidth - leftMargin - getDip2Pix(80);
                dateView.setLayoutParams(fp);
                f.addView(dateView);

                TextView statusView = new TextView(context);
                statusView.setPadding(0,-4,0,0);
                statusView.setId(1005);
                statusView.setTextColor(Color.WHITE);
                statusView.setGravity(Gravity.CENTER);
                statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                FrameLayout.LayoutParams fp2 = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
                statusView.setLayoutParams(fp2);
                // The status badge uses the same right alignment as the date and sits 56dp from
                // the top of the card.
                fp2.leftMargin = cWidth - leftMargin - getDip2Pix(16);
                fp2.topMargin = getDip2Pix(56);
                f.addView(statusView);

                TextView codeText = new TextView(context);
                FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
                lp3.leftMargin = leftMargin;
                lp3.topMargin = getDip2Pix(71);
                codeText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                codeText.setTextColor(Color.parseColor("#909090"));
                codeText.setLayoutParams(lp3);
                f.addView(codeText);

                // This label is fixed, so it has no id and is never rebound.
                codeText.setText("申请单号：");

                LetterSpacingTextView cost = new LetterSpacingTextView(context);
                cost.setLetterSpacing(1.1f);
                cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cost.setId(1006);
                FrameLayout.LayoutParams fp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                fp3.leftMargin = getDip2Pix(93);
                fp3.topMargin = getDip2Pix(71);
                cost.setLayoutParams(fp3);
                cost.setTextColor(Color.parseColor("#505050"));
                f.addView(cost);


                TextView moneyText = new TextView(context);
                moneyText.setId(1007);
                FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
                lp4.leftMargin = leftMargin;
                lp4.topMargin = getDip2Pix(71 + 27);
                moneyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                moneyText.setTextColor(Color.parseColor("#909090"));
                moneyText.setLayoutParams(lp4);
                f.addView(moneyText);

                LetterSpacingTextView money = new LetterSpacingTextView(context);
                money.setLetterSpacing(1.1f);
                money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                money.setId(1008);
                FrameLayout.LayoutParams fp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
                fp4.leftMargin = getDip2Pix(93);
                fp4.topMargin = getDip2Pix(71 + 27);
                money.setLayoutParams(fp4);
                money.setTextColor(Color.parseColor("#505050"));
                f.addView(money);

                LetterSpacingTextView cxView = new LetterSpacingTextView(context);
                cxView.setLetterSpacing(1.5f);
                cxView.setId(1009);
                cxView.setMaxLines(3);
                cxView.setEllipsize(TextUtils.TruncateAt.END);
                cxView.setTextColor(Color.parseColor("#505050"));
                cxView.setLineSpacing(0,1.2f);
                FrameLayout.LayoutParams cp5 = new FrameLayout.LayoutParams(txtWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
                cp5.leftMargin = leftMargin;
                // The remark starts at 117dp, one 27dp step below the amount line minus 8dp, and
                // is capped at three lines with an ellipsis.
                cp5.topMargin = getDip2Pix(71 + 27 * 2 - 8);
                cp5.bottomMargin = getDip2Pix(12);
                cxView.setLayoutParams(cp5);
                cxView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                f.addView(cxView);

                view = ll;
            }

            // From here on the same binding runs for new and recycled rows, so every changing
            // value must be set below.
            LinearLayout ll = (LinearLayout)view;
            FrameLayout f = (FrameLayout)ll.getChildAt(0);

            FrameLayout imageView = (FrameLayout)f.findViewById(1001);
            // Rebinds the icon from columns 1 and 2 into the existing frame; onDownloadListener
            // redraws rows once a download finishes.
            uim.getIconViewById(iContext,imageView,items[1],items[2]);

            TextView txtname = (TextView)f.findViewById(1002);
            txtname.setText(items[3]);

            TextView txtstate = (TextView)f.findViewById(1003);
            txtstate.setText(items[4]);

            TextView timeView = (TextView)f.findViewById(1004);
            timeView.setText(items[5]);

            TextView statusView = (TextView)f.findViewById(1005);
            UITools.setCheckStatus(statusView,items[6]);

            LetterSpacingTextView cost = (LetterSpacingTextView)f.findViewById(1006);
            cost.setText(items[10]);

            TextView moneyTextView = (TextView)f.findViewById(1007);
            // The amount label comes from the category, not the row, so all rows on this screen
            // share it.
            moneyTextView.setText(CATEGORY[cIndex][4]);

            TextView moneyView = (TextView)f.findViewById(1008);
            moneyView.setText(items[7]);

            TextView remarkView = (TextView)f.findViewById(1009);
            remarkView.setText(remark);

            // The data index stored here is what the item click listener reads back.
            view.setTag(i);

            return ll;
        }
    }

    /**
     * Each keystroke updates the local filter and redraws; no request is sent until a search is
     * submitted.
     */
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            dataSearch.setFilter(charSequence.toString());
            try{
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }catch (Exception e){}

            if(dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            else
                statusBar.setText("");
        }
    };

    /**
     * A blank or whitespace-only key is ignored. Otherwise the store is switched to method 1 and
     * the first page is fetched with a "key" parameter, with any earlier parameters cleared first.
     */
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String searchKey) {
            String sContext = searchKey;
            if(sContext.trim().equals(""))
                return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key",sContext);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    /**
     * Switching back to method 0 and removing the fetch parameters means later paging requests no
     * longer carry the search key.
     */
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            dataSearch.setMethod(0);
            try{
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }catch (Exception e){}

            httpFetch.removeParams();
            if(dataSearch.isEnd())
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
        }
    };
}
