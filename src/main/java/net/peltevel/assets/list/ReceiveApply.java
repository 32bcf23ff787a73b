/*
 * Shows a paged, searchable list of application records fetched as XML from the server, with a
 * floating button that opens a web form for a new record. getView builds the views once and starts
 * an HttpFetch whose replies arrive in doFetchAction. Each reply is parsed and appended to the
 * rows held by dataSearch, or replaces them after refresh, and the adapter redraws from those
 * rows. Scrolling to the bottom asks for the next page, using the number of rows already held as
 * the index, until a short page marks the end. Tapping a row or the button opens MainWebActivity
 * after handing a WebParameter over through TempSaveObject.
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
import net.peltevel.view.PlusSubView;

public class ReceiveApply implements HttpFetchAction, I_AssetsDataView {

    private final static String FETCH_URL="fetch/loaddata.jsp?idx=a08";

    private int w=0;
    private int h=0;

    private Activity activity;
    private TextView statusBar;

    /**
     * The second argument holds column indices 3, 4, 7 and 9, the same columns the adapter shows
     * as title, remark, content and number. dataSearch owns the row list that both the adapter and
     * the paging index read.
     */
    private DataSearch dataSearch=new DataSearch(0,new int[]{3,4,7,9});
    private FrameLayout main=null;
    private ListView listView=null;
    private ListAdapter adapter=null;
    private HttpFetch httpFetch=null;
    private int leftMargin=0;
    private int leftContentMargin=0;
    /**
     * doFetchAction calls setNotAllow on this when the server replies with nothing, so whoever
     * creates this object must set it before the first reply arrives.
     */
    protected ReceiveReturnMain receiveReturnMain=null;
    private PlusSubView addButton=null;
    private WebParameter webParameter=null;
    /**
     * Ensures the scroll listener is attached once, and only after the first non-empty reply, so
     * an empty list never triggers paging.
     */
    private boolean isAddList=false;
    private UserIconManage uim=new UserIconManage();

    /**
     * Icons load asynchronously. Redrawing the adapter when a download finishes lets rows that
     * were bound earlier show their icon. Exceptions are swallowed so a late callback cannot crash
     * the list.
     */
    private final UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }catch (Exception e){}
        }
    };

    public ListView getListView() {
        return listView;
    }

    AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener() {
        boolean flag=false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once dataSearch reports the end, scrolling no longer requests anything.
            if (dataSearch.isEnd())return;
            if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                // load the next page once the list is scrolled to the bottom
                if (listView.getLastVisiblePosition() == listView.getCount()-1){
                    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                    statusBar.setText("数据加载中...");
                    // The index parameter is the number of rows already held. For example, after
                    // 16 rows it is index=16, so the server continues where the list stops. The
                    // reply is handled by doFetchAction, which appends it.
                    httpFetch.changeFetchUrl("fetch/loaddata.jsp?idx=a08&index=" + dataSearch.getData().size());
                    httpFetch.doResume();
                }
                int selected=listView.getFirstVisiblePosition();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem+visibleItemCount==totalItemCount && !flag){
                flag=true;
            }else{
                flag=false;
            }

        }
    };

    private int txtWidth=0;

    /**
     * Builds the view tree only on the first call; later calls return the same root and ignore
     * their arguments. An h of -1 means the full screen height, which also positions the add
     * button. scale must be set before any getDip2Pix call, including the adapter's field
     * initializer, so it is read before the adapter is created.
     */
    public View getView(Activity activity, int h) {
        if (main!=null) return main;
        this.activity = activity;

        w=this.activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        if (h==-1)
            this.h=this.activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        else
            this.h=h;

        scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;
        // Example at density 3 on a 1080-pixel-wide screen: 120 dip is 360 pixels, so the row
        // content text is 720 pixels wide.
        txtWidth=w - getDip2Pix(120);
        leftContentMargin=getDip2Pix(75);
        leftMargin=getDip2Pix(15);

        main=new FrameLayout(activity);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);

        listView=new ListView(activity);
        listView.setHorizontalScrollBarEnabled(false);
        // An empty ColorDrawable as selector removes the visible tap highlight on rows.
        listView.setSelector(new ColorDrawable());
        adapter=new ReceiveApply.ListAdapter(activity);
        listView.setAdapter(adapter);
        params=new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        listView.setDivider(null);

        FrameLayout fl=new FrameLayout(activity);
        FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The footer height is the bottom navigator height plus 70 dip, which keeps the status
        // text clear of the navigation bar.
        int bottom=MainPageActivity.bottomNavigator+70;
        params1.height=getDip2Pix(bottom);
        statusBar=new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(params1);
        statusBar.setBackground(UITools.createShape(0,"#FFFFFF","#F0F0F0",getDip2Pix(12)));
        fl.addView(statusBar);

        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer is added before the first reply, so the loading text shows at once. Because
        // it is the last list item, it is also what the bottom-of-list check in listScroll
        // detects.
        listView.addFooterView(fl);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id)
            {
                // Only rows bound by ListAdapter carry an Integer tag. The footer has none, so
                // tapping it does nothing.
                Integer pos=(Integer) view.getTag();
                if (pos==null) return;

                toWebpage(pos);
            }
        });

        // The fetch starts at once with the first-page URL in WAIT_AFTER_FETCH mode, the same mode
        // doPause sets. Later pages are requested by changing the URL and calling doResume.
        httpFetch=new HttpFetch(FETCH_URL,this,1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();

        main.addView(listView);

        // The button is added after the list so it is drawn on top of it.
        addApplyButton();

        return main;
    }

    protected void addApplyButton(){
        // Example at density 3 with w=1080 and h=1920: the diameter is 132 pixels, the left margin
        // is 1080-174=906 and the top margin is 1920-360=1560.
        int diameter=getDip2Pix(44);
        PlusSubView add=new PlusSubView(activity);
        add.setLineWidth(getDip2Pix(3));
        // A corner radius of half the diameter makes the background a circle.
        add.setBackground(UITools.createShape(diameter/2,"#1E8DDB"));

        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(diameter,diameter);
        params.leftMargin=w - getDip2Pix(58);
        params.topMargin=h-getDip2Pix(120);
        add.setLayoutParams(params);

        main.addView(add);
        addButton=add;
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAddPage();
            }
        });
    }

    private void toAddPage(){
        // The same WebParameter is reused on every tap, so each field is set explicitly. It
        // travels through the static TempSaveObject.webParameter rather than the Intent, so it is
        // stored before the activity starts.
        if (webParameter==null) webParameter=new WebParameter();
        webParameter.setTitle("领用申请");
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName("发送");
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass(null);
        webParameter.setTagData(null);
        webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
        webParameter.setWfProcess(true);
        webParameter.setUrl("gettemplate.jsp?temp_Id=2129");

        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter=webParameter;
        // Request code 1000 marks the new-record form; the detail page uses 5003.
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    protected void toWebpage(int pos){
        // pos is the adapter index stored as the row tag, so it indexes the same dataSearch row
        // list the adapter reads. Column 0 goes into the page URL as guid, and column 8 is passed
        // as tag data.
        String[] datas=dataSearch.getData().get(pos);
        WebParameter webParameter=new WebParameter();
        webParameter.setTitle("领用申请单");
        webParameter.setUrl("gettemplate.jsp?temp_Id=2048&guid="+datas[0]);
        webParameter.setTagData(datas[8]);
        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");

        Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);
        TempSaveObject.webParameter=webParameter;
        activity.startActivityForResult(intent,5003);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void doResume() {
        // Switches the fetch to CONTINUE_AFTER_FETCH and resumes it. doPause only switches back to
        // WAIT_AFTER_FETCH and does not stop a fetch already running.
        if (httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    @Override
    public void endTask() {
        if (httpFetch!=null){
            httpFetch.endTask();
        }
    }

    public void doPause() {
        if (httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    @Override
    public void doFetchAction(int taskId, int status, String message) {
        if (status!=0){
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        // an empty reply means the server does not offer this function
        if (message==null || "".equals(message)){
            // The add button is disabled and greyed out, so no new record can be started.
            addButton.setEnabled(false);
            int diameter=getDip2Pix(44);
            addButton.setBackground(UITools.createShape(diameter/2,"#CCCCCC"));
            statusBar.setTextColor(Color.parseColor("#D00000"));
            statusBar.setText("服务器端不支持当前功能的使用");

            receiveReturnMain.setNotAllow();
            return;
        }

        boolean failed=false;
        try {
            // Parsing happens before the list is touched, so a parse failure in the catch block
            // leaves the rows as they were before this reply.
            ArrayList<String[]> datas= XmlParser.readXmlData(message);

            ArrayList<String[]> list=dataSearch.getData();
            // refresh sets the clear mark so the reply replaces the list instead of being
            // appended. The mark is reset once the reply has been handled.
            if (dataSearch.hasClearMark()){
                list.clear();
                dataSearch.setEnd(false);
            }
            for (int i=0;i<datas.size();i++){
                list.add(datas.get(i));
            }

            if (list.size()>0 && !isAddList){
                listView.setOnScrollListener(listScroll);
                isAddList=true;
            }

            // A reply with fewer than 8 rows is taken as the last page. For example, replies of 8,
            // 8 and 5 rows give 21 rows and stop paging. If the last page holds exactly 8 rows,
            // one more bottom scroll fetches an empty page, which then sets the end.
            if (datas.size()<8){
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+list.size()+"条。");
                dataSearch.setEnd(true);
            }

            if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
        }catch (Exception e){
            Log.e("test1",String.valueOf(e.getMessage()));
            failed=true;
            // The clear mark is also reset on failure, so the next page is appended rather than
            // wiping the list.
            if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
        }
        try {
            if (adapter!=null) adapter.notifyDataSetChanged();
        }catch (Exception e){}
        // The loading text is cleared only when more pages remain. When the end was reached, the
        // row-count message stays; after a failure, the error text stays.
        if (!failed && !dataSearch.isEnd()){
            statusBar.setText("");
        }
    }

    private float scale=0.0F;
    protected boolean isDataDirty=false;

    /**
     * Rounds to the nearest pixel. At density 2, 15 dip gives 30.5, truncated to 30, and 0.5 dip
     * gives 1. Before getView sets scale, it returns 0 for every input.
     */
    public int getDip2Pix(double dip){
        return (int)(dip*scale+0.5);
    }

    /**
     * Applies the text as a filter in dataSearch without fetching anything, then redraws.
     */
    public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        dataSearch.setFilter(s.toString());
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        }catch (Exception e){}

        if (dataSearch.isEnd()){
            statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
        }else{
            statusBar.setText("");
        }
    }

    /**
     * Blank keys are ignored. Switches dataSearch to method 1 and sends the key as a request
     * parameter on the first-page URL. The clear mark is not set, so doFetchAction appends the
     * reply to the list dataSearch returns.
     */
    public void doSearch(String key){
        if (key.trim().equals("")) return;
        dataSearch.setMethod(1);
        statusBar.setText("数据加载中...");
        httpFetch.clearParams();
        httpFetch.addParamAndValue("key",key);
        httpFetch.changeFetchUrl(FETCH_URL);
        httpFetch.doResume();
    }

    /**
     * Returns dataSearch to method 0 and drops the request parameters, but does not fetch again.
     * The adapter redraws from whatever dataSearch now returns.
     */
    public void cancelSearch(){
        dataSearch.setMethod(0);
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        }catch (Exception e){}
        httpFetch.removeParams();
        if (dataSearch.isEnd()){
            statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
        }
    }

    public void resetHeight(int h){
        // main exists only after getView, so this must not be called before it.
        main.getLayoutParams().height=h;
        main.requestLayout();
    }

    public void show(boolean isShow){
        if (isShow){
            // A change flagged by notifyDataChange is reloaded only when the view is shown again,
            // so several changes made while hidden cost one reload.
            if (isDataDirty){
                isDataDirty=false;
                refresh();
            }
            main.setVisibility(View.VISIBLE);
        }else{
            main.setVisibility(View.GONE);
        }
    }

    private void refresh(){
        // Asks for the first page again with the clear mark set, so doFetchAction replaces the
        // list and resets the end flag instead of appending.
        dataSearch.setClearMark(true);
        httpFetch.changeFetchUrl("fetch/loaddata.jsp?idx=a08");
        httpFetch.doResume();
    }

    public void actionAfterDone(){
        refresh();
    }

    public void notifyDataChange(){
        isDataDirty=true;
    }

    /**
     * Draws one card per row of dataSearch.getData(). Views are built once per recycled row with
     * fixed ids 1001 to 1007 and looked up by those ids on every bind. Each field must therefore
     * be rewritten on every call, or a recycled row would show stale text.
     */
    class ListAdapter extends BaseAdapter {
        private Context context=null;
        private int cellPadding=0;
        /**
         * This field initializer runs when getView constructs the adapter, after scale is set;
         * built any earlier, it would be 0.
         */
        private final int cLeftMargin=getDip2Pix(70);
        private UserIconManage.IconContext iContext=null;

        public ListAdapter(Context context){
            this.context=context;
            iContext=uim.newIconContext(this.context,scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding=getDip2Pix(12);
            // The listener is registered on the shared uim, so an icon download for any row
            // redraws this adapter.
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

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] data=getItem(i);

            LinearLayout line=null;
            if (view==null){
                line=new LinearLayout(context);
                line.setBackgroundColor(Color.parseColor("#F0F0F0"));

                // all_width is the card width inside the left and right padding; right-aligned
                // children subtract their own width from it. At density 3 with w=1080, padding is
                // 36, so all_width=1008, and the time box (240 pixels) gets a left margin of
                // 1008-45-240=723.
                int all_width=w - cellPadding*2;

                GradientDrawable gd=UITools.createShape(getDip2Pix(5),"#FFFFFF");

                FrameLayout group=new FrameLayout(context);
                group.setBackground(gd);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                params.topMargin=cellPadding;
                params.rightMargin=cellPadding;
                params.leftMargin=cellPadding;
                group.setLayoutParams(params);
                line.addView(group);

                // Called with null when the row is first built, and with the existing frame (id
                // 1001) on every bind below, using columns 1 and 2.
                FrameLayout logoFrame=uim.getIconViewById(iContext,null,data[1],data[2]);
                logoFrame.setId(1001);
                FrameLayout.LayoutParams params1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                params1.topMargin=getDip2Pix(17);
                params1.leftMargin=leftMargin;
                logoFrame.setLayoutParams(params1);
                group.addView(logoFrame);

                TextView title=new TextView(context);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setId(1002);
                title.setSingleLine();
                title.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                params2.topMargin=leftMargin;
                params2.leftMargin=cLeftMargin;
                title.setLayoutParams(params2);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                title.setText(data[3]);
                group.addView(title);

                TextView remark=new TextView(context);
                remark.setGravity(Gravity.CENTER_VERTICAL);
                remark.setId(1003);
                remark.setSingleLine();
                remark.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams params3=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                params3.topMargin=leftMargin+getDip2Pix(23);
                params3.leftMargin=cLeftMargin;
                remark.setLayoutParams(params3);
                remark.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                remark.setText(data[4]);
                group.addView(remark);

                TextView createTime=new TextView(context);
                createTime.setId(1004);
                createTime.setTextColor(Color.parseColor("#717171"));
                createTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                createTime.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams params4=new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                params4.topMargin=getDip2Pix(18);
                params4.leftMargin=all_width-leftMargin-getDip2Pix(80);
                createTime.setLayoutParams(params4);
                group.addView(createTime);


                View divider=new View(context);
                FrameLayout.LayoutParams params6=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,getDip2Pix(0.5));
                params6.leftMargin=0;
                params6.topMargin=getDip2Pix(65);
                divider.setLayoutParams(params6);
                divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
                group.addView(divider);

                TextView checkstatus=new TextView(context);
                // The negative top padding nudges the status text up inside its 16 dip box.
                checkstatus.setPadding(0,-4,0,0);
                checkstatus.setId(1005);
                checkstatus.setTextColor(Color.WHITE);
                checkstatus.setGravity(Gravity.CENTER);
                checkstatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                FrameLayout.LayoutParams params9=new FrameLayout.LayoutParams(getDip2Pix(16),getDip2Pix(16));
                checkstatus.setLayoutParams(params9);
                // params9 is changed after setLayoutParams. This still takes effect because the
                // view holds the same object and has not been laid out yet.
                params9.leftMargin=all_width-leftMargin-getDip2Pix(16);
                params9.topMargin=getDip2Pix(80);
                group.addView(checkstatus);

                TextView qstr=new TextView(context);
                FrameLayout.LayoutParams params7=new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
                params7.leftMargin=leftMargin;
                params7.topMargin=getDip2Pix(76);
                qstr.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                qstr.setTextColor(Color.parseColor("#909090"));
                qstr.setLayoutParams(params7);
                group.addView(qstr);

                qstr.setText("申请单号：");

                LetterSpacingTextView num=new LetterSpacingTextView(context);
                num.setLetterSpacing(1.1f);
                num.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                num.setId(1006);
                FrameLayout.LayoutParams params8=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
                params8.leftMargin=getDip2Pix(93);
                params8.topMargin=getDip2Pix(76);
                num.setLayoutParams(params8);
                num.setTextColor(Color.parseColor("#505050"));
                group.addView(num);

                LetterSpacingTextView content=new LetterSpacingTextView(context);
                content.setLetterSpacing(1.5f);
                content.setId(1007);
                content.setMaxLines(3);
                content.setEllipsize(TextUtils.TruncateAt.END);
                content.setTextColor(Color.parseColor("#505050"));
                content.setLineSpacing(0, 1.2f);
                FrameLayout.LayoutParams params5=new FrameLayout.LayoutParams(txtWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
                params5.leftMargin=leftMargin;
                params5.topMargin=getDip2Pix(104);
                params5.bottomMargin=getDip2Pix(12);
                content.setLayoutParams(params5);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                group.addView(content);


            }else{
                line=(LinearLayout)view;
            }

            FrameLayout frame=(FrameLayout)line.getChildAt(0);
            FrameLayout logoFrame=frame.findViewById(1001);
            uim.getIconViewById(iContext,logoFrame,data[1],data[2]);

            TextView title=frame.findViewById(1002);
            title.setText(data[3]);

            TextView remark=frame.findViewById(1003);
            remark.setText(data[4]);

            TextView createTime=frame.findViewById(1004);
            createTime.setText(data[5]);

            TextView status=frame.findViewById(1005);
            // Column 6 drives the status badge through UITools.setCheckStatus.
            UITools.setCheckStatus(status,data[6]);
            LetterSpacingTextView num=frame.findViewById(1006);
            num.setText(data[9]);

            TextView content=frame.findViewById(1007);
            content.setText(data[7]);

            // The tag is the row index that the item click listener passes to toWebpage.
            line.setTag(i);
            return line;
        }
    }

}
