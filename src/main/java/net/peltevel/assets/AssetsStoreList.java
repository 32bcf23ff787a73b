/*
 * Builds and runs a paged, searchable stock list inside a host Activity. getView builds the
 * header, the search bar with a filter icon, and a ListView with a status footer, then starts an
 * HttpFetch whose XML replies arrive in doFetchAction. Those replies fill the row list held by
 * dataSearch, which the inner ListAdapter reads directly. Scrolling to the end, server search,
 * catalog filtering and refresh all retarget and resume that same fetch. Editing a row records its
 * guid and index so that, on return, a second fetch reloads only that row. getView must run first,
 * because it sets activity, listView, statusBar and httpFetch, which every other method uses.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.TrigonView;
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
 * Serves as the HttpFetchAction for the main list fetch; the single-row reload after an edit uses
 * the separate modifyHttpFetchAction instead.
 */
public class AssetsStoreList implements HttpFetchAction, I_AssetsList {
    /**
     * Base URL for every request. The constructor replaces this default, and suffixes are appended
     * with "&" ("&index=", "&kcguid="), so the value needs to already contain a query part.
     */
    private String url="1.xml?idx=2";
    /**
     * Screen width and height in pixels, filled in getView and used for all absolute positioning
     * below.
     */
    private int w=0,h=0;
    /**
     * Shared row store. doFetchAction fills its getData() list and the adapter, click handlers and
     * scroll listener read it by index, while its method, filter, end and clear-mark flags control
     * how the next reply is merged.
     */
    private DataSearch dataSearch=new DataSearch(1,new int[]{2});
    private LinearLayout main=null;
    private ListView listView=null;
    private ListAdapter adapter=null;
    private HttpFetch httpFetch=null;
    private int leftMargin=0;
    private FrameLayout searchView=null;
    private FrameLayout menuPanel=null;
    /**
     * Permission bits from the "rightbit" response header. getView resets the field to -1, and the
     * first non-empty reply sets it; bit 4 enables per-row edit icons and bit 8 reveals the "新建"
     * button.
     */
    public static int rightbit=-1;
    public TextView _rightBtn = null;
    /**
     * Checked only when a row view is first built. It is set before rows are added in the same
     * reply, so the first rows already see it.
     */
    private boolean isPermitModify=false;
    /**
     * Holder for the "rightbit" response header. A null value after an empty reply is shown as the
     * server lacking the feature; any other value is shown as missing access.
     */
    private HttpFetch.ResponseHeader permission=null;
    /**
     * Footer text that shows loading, error and total-count messages.
     */
    private TextView statusBar;
    /**
     * One WebParameter object reused by the add, edit and detail openers, each of which overwrites
     * the fields it relies on.
     */
    private WebParameter webParameter=null;
    /**
     * Opens the blank asset template for a new record. The save result (2016) comes back through
     * onActivityResult and triggers a full refresh.
     */
    private final View.OnClickListener showAdd=new View.OnClickListener(){
        public void onClick(View v){
            if(webParameter==null){
                webParameter=new WebParameter();
            }
            webParameter.setTitle("新建资产信息");
            // A new asset needs a full reload, so any row left from an unsaved edit is forgotten.
            modifyGuid=null;
            modifyIndex=-1;
            webParameter.setUrl("gettemplate.jsp?temp_Id=2135");
            webParameter.setTagData(null);
            webParameter.setRemainWebHead(false);
            webParameter.setNativeAlert(true);
            webParameter.setRightButtonName("保存");
            webParameter.setRightButtonJs("pageCall();");
            webParameter.setRightViewClass(null);

            Intent intent=new Intent();
            intent.setClass(activity, MainWebActivity.class);
            // The page settings go to MainWebActivity through the static TempSaveObject, not the
            // Intent, so they must be set before the activity starts.
            TempSaveObject.webParameter=webParameter;
            // Request code 1000 is not checked on return; onActivityResult acts on resultCode 2016
            // alone.
            activity.startActivityForResult(intent, 1000);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };
    /**
     * Edit icon handler. The icon sits in the card FrameLayout inside the row LinearLayout, so
     * parent.getParent() is the row, whose tag holds the data index set in ListAdapter.getView.
     */
    private final View.OnClickListener editAssetsListener=new View.OnClickListener(){
        public void onClick(View view){
            View lb=(View)view.getParent().getParent();
            int idx=(Integer)(lb.getTag());

            ArrayList<String[]> list=dataSearch.getData();
            if(list==null)return;
            // Guards against a tag left over from a list that has since shrunk, for example after
            // a clear-and-reload.
            if(idx>=list.size())return;
            String[] s=list.get(idx);
            // Row columns are used as: 0 type flag, 1 guid, 2 name, 3 signed quantity, 4 category,
            // 5 model.
            String assetsGuid=s[1];
            String _u="gettemplate.jsp?temp_Id=2135&edittype=1&guid="+assetsGuid;
            if(webParameter==null){
                webParameter=new WebParameter();
            }
            webParameter.setTitle("资产信息维护");
            webParameter.setUrl(_u);
            webParameter.setTagData(null);
            webParameter.setRemainWebHead(false);
            webParameter.setNativeAlert(true);
            webParameter.setRightButtonName("保存");
            webParameter.setRightButtonJs("pageCall();");
            webParameter.setRightViewClass(null);

            Intent intent=new Intent();
            intent.setClass(activity, MainWebActivity.class);
            TempSaveObject.webParameter=webParameter;
            // Recording the guid and index makes the next refresh() reload only this row instead
            // of the whole list.
            modifyGuid=assetsGuid;
            modifyIndex=idx;
            activity.startActivityForResult(intent, 1000);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };
    /**
     * Stores the base URL; nothing else is set up until getView.
     */
    public AssetsStoreList(String url){
        this.url=url;
    }

    private Activity activity;
    private TopNavigator header;
    /**
     * Builds the view once. Later calls return the cached layout and ignore the activity argument.
     */
    public View getView(Activity activity){
        if(main!=null)return main;
        rightbit=-1;
        this.activity=activity;

        w=activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be set before the first getDip2Pix call on the next line, or every dip size
        // would become 0 or 1 pixel.
        scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
        txtWidth=w - getDip2Pix(60);
        leftMargin=getDip2Pix(15);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainParams);

        header = TopNavigator.getTopNavigator(activity);
        header.setTitle("库存台账");
        TextView rightView=new TextView(activity);
        rightView.setTextColor(Color.parseColor("#FFFFFF"));
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        rightView.setText("新建");
        rightView.setGravity(Gravity.CENTER);
        // Stays hidden until a reply carries a rightbit with bit 8 set.
        rightView.setVisibility(View.GONE);
        header.setRightView(rightView);
        rightView.setOnClickListener(showAdd);
        this._rightBtn=rightView;

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        // The list is sized to the screen height minus this header height.
        int headerHeight=header.getHeight();
        listView = new ListView(activity);
        // ViewSizeObserve later finds the list by this id (9001).
        listView.setId(9001);
        LinearLayout headerv=new LinearLayout(activity);

        CySearchBar searchBar=new CySearchBar(activity,header,listView);
        this._CySearchBar=searchBar;
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        // The search bar's head view also hosts the filter icon (id 4999) and, once a catalog is
        // chosen, the catalog label (id 4998); both are later found by id.
        searchView=(FrameLayout)searchBar.getHeadView();
        headerv.addView(searchView);

        headerv.setBackgroundColor(Color.parseColor("#E7E7E7"));



        ImageView filterImg=new ImageView(activity);
        filterImg.setImageResource(R.drawable.nofilter);
        filterImg.setId(4999);
        int rightOffset=(int)(w*0.03);
        FrameLayout.LayoutParams filterParams=new FrameLayout.LayoutParams(getDip2Pix(50),getDip2Pix(44));
        filterParams.gravity= Gravity.CENTER_VERTICAL;
        // Puts the icon near the right edge. For example, with w=1080 and density 3, rightOffset
        // is 32 and 45dip is 135px, so leftMargin = 1080-32-135 = 913.
        filterParams.leftMargin=w-rightOffset-getDip2Pix(45);
        filterImg.setLayoutParams(filterParams);
        int padding1=getDip2Pix(15.5);
        int padding2=getDip2Pix(12.5);
        filterImg.setPadding(padding1,padding2,padding1,padding2);
        searchView.addView(filterImg);
        filterImg.setOnClickListener(filterClick);

        // The header is added before setAdapter, which older Android versions require.
        listView.addHeaderView(headerv);
        listView.setHeaderDividersEnabled(false);
        // An empty ColorDrawable removes the pressed highlight on rows.
        listView.setSelector(new ColorDrawable());
        adapter=new ListAdapter(activity);
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(w,h-headerHeight);
        listView.setLayoutParams(params);
        listView.setDivider(null);

        FrameLayout footerDiv=new FrameLayout(activity);
        FrameLayout.LayoutParams fdparam=new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        fdparam.height=getDip2Pix(MainPageActivity.bottomNavigator+70);//控制列表最下方高出的部分
        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(fdparam);
        GradientDrawable gradientDrawable= UITools.createShape(0, "#FFFFFF","#F0F0F0", getDip2Pix(12));
        statusBar.setBackground(gradientDrawable);
        footerDiv.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footerDiv);
        listView.setFooterDividersEnabled(false);
        // Header and footer views carry no Integer tag, so the null check skips them. The row's
        // own tag is used instead of the position argument, which is shifted by the header view.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2,long arg3) {
                Integer idx=(Integer)view.getTag();
                if(idx==null)return;
                String[] s=dataSearch.getData().get(idx);
                String url="gettemplate.jsp?temp_Id=2074&guid="+s[1];
                toWebPage(url,idx);
            }
        });
        // The "permit" request header goes out only until the first non-empty reply, where it is
        // removed. addResponseHeader gives the holder that later exposes the reply's "rightbit"
        // value.
        httpFetch=new HttpFetch(url,this,1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.addHeader("permit","1");
        permission=httpFetch.addResponseHeader("rightbit");
        httpFetch.startTask();
        main.addView(listView);
        // Passes the list id and header height so ViewSizeObserve can resize the list inside main.
        ViewSizeObserve.createViewSizeObserve(main,9001,headerHeight);
        return main;
    }
    /**
     * Opens the read-only detail page. The row's type, guid and name are handed through static
     * setters on AssetsDetailButton, whose class name is given as the page's right view.
     */
    private void toWebPage(String url,int idx){
        if(webParameter==null){
            webParameter=new WebParameter();
        }
        webParameter.setRemainWebHead(false);
        webParameter.setRightButtonName(null);
        webParameter.setRightButtonJs(null);
        webParameter.setTitle("资产信息");
        webParameter.setWfProcess(false);
        webParameter.setRightButtonName(null);
        webParameter.setRightButtonJs(null);
        webParameter.setUrl(url);
        webParameter.setRightViewClass("net.peltevel.assets.AssetsDetailButton");
        String[] row=dataSearch.getData().get(idx);
        AssetsDetailButton.setGuid(row[1]);
        AssetsDetailButton.setZclx(row[0]);
        AssetsDetailButton.setZcName(row[2]);
        Intent intent=new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter=webParameter;
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
    /**
     * Switches the main fetch to CONTINUE_AFTER_FETCH before resuming it; doPause switches it back
     * to WAIT_AFTER_FETCH.
     */
    public void doResume(){
        if(httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();
        }
    }

    /**
     * Stops both the list fetch and the single-row fetch, if the latter was ever created.
     */
    public void endTask(){
        if(httpFetch!=null){
            httpFetch.endTask();
        }
        if(modifyHttpFetch!=null){
            modifyHttpFetch.endTask();
        }
    }

    public void doPause(){
        if(httpFetch!=null)httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }

    /**
     * Always reports the back key as handled.
     */
    public boolean doKeyBack(){
        return true;
    }

    /**
     * 新建或维护资产保存后(2016)刷新，选择分类后(3011)按分类过滤。
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Any request code with result 2016 triggers refresh(), which picks a single-row or full
        // reload depending on modifyGuid.
        if(resultCode==2016){
            refresh();
        }else if(requestCode==3011 && resultCode==3011 && data!=null){
            doCatalogFilter(data.getStringExtra("code"),data.getStringExtra("name"));
        }
    }
    @Override
    public void doFetchAction(int requestId, int state, String data) {
        if(state!=0){
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(0xffff0000);
            return;
        }
        // An empty body is treated as refusal: the header value decides the message, and search is
        // disabled.
        if(data==null||"".equals(data)){
            statusBar.setTextColor(Color.parseColor("#D00000"));
            if(permission.getValue()==null){
                statusBar.setText("服务器端不支持当前功能的使用");
            }else {
                statusBar.setText("您没有当前栏目的访问权限");
            }
            if(_CySearchBar!=null)_CySearchBar.setDisable(true);
            return;
        }

        // Runs once, on the first non-empty reply. For example, rightbit 12 (binary 1100) has bit
        // 4 set, enabling edit icons, and bit 8 set, showing "新建"; rightbit 4 enables editing
        // only.
        if(isAccessDeny){
            rightbit=Integer.parseInt(permission.getValue());
            httpFetch.removeHeader("permit");
            isPermitModify=(rightbit&4)==4;
            if((rightbit&8)==8){
                this._rightBtn.setVisibility(View.VISIBLE);
            }
        }
        // Clearing the flag unlocks search and the catalog filter, which both return early while
        // it is true.
        isAccessDeny=false;



        try {
            ArrayList<String[]> list = XmlParser.readXmlData(data);
            ArrayList<String[]> al = dataSearch.getData();
            // The clear mark, set by refresh and by catalog changes, makes this reply replace the
            // rows instead of being appended to them.
            if (dataSearch.hasClearMark()) {
                al.clear();
            }
            for (int i = 0; i < list.size(); i++) {
                al.add(list.get(i));
            }
            // The paging scroll listener is attached once, after the first rows exist, so an empty
            // list never requests more pages.
            if (al.size() > 0 && !isAddList) {
                listView.setOnScrollListener(listScroll);
                isAddList = true;
            }
            // A reply of fewer than 8 rows is treated as the last page. For example, with 16 rows
            // held and 5 returned, the footer reads "共21条" and paging stops.
            if (list.size() < 8) {
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共" + al.size() + "条。");
                dataSearch.setEnd(true);
            }
            // The mark is reset only after a successful merge; on a parse error it stays set, so
            // the next reply still replaces the rows.
            if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
        } catch (Exception e) {
            Log.e("test1","", e);
            statusBar.setTextColor(0xffff0000);
            statusBar.setText("数据加载失败");
            try {
                if(adapter!=null)adapter.notifyDataSetChanged();
            }catch (Exception e2){}
            return;
        }
        try {
            if(adapter!=null)adapter.notifyDataSetChanged();
        }catch (Exception e){}
        // While more pages remain, the footer is left blank rather than showing a count.
        if(!dataSearch.isEnd())statusBar.setText("");
    }

    private boolean isAddList=false;

    /**
     * Loads the next page when scrolling stops with the footer in view; nothing happens once
     * dataSearch is marked as ended.
     */
    AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener(){
        boolean flag = false;
        @Override
        public void onScrollStateChanged(AbsListView absListView,int scrollState) {
            if(dataSearch.isEnd())return;
            switch (scrollState) {
                case SCROLL_STATE_FLING:
                    break;
                case SCROLL_STATE_IDLE:
                    // getCount() includes the header and footer views, so this matches when the
                    // footer is the last visible item.
                    if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
                        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                        statusBar.setText("数据加载中...");
                        // The number of rows already held is sent as the offset. For example, 16
                        // loaded rows gives "&index=16".
                        int idx=dataSearch.getData().size();
                        httpFetch.changeFetchUrl(url+"&index="+idx);
                        httpFetch.doResume();

                    }
                    int fi=listView.getFirstVisiblePosition();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    //由于用户的操作，屏幕产生滚动状态
                    break;
            }
        }
        @Override
        public void onScroll(AbsListView absListView,int firstVisibleItem,int visibleItemCount, int totalItemCount) {
            if(firstVisibleItem+visibleItemCount==totalItemCount&&!flag){
                flag = true;
            }else {
                flag = false;
            }
        }
    };

    /**
     * Builds each row view once, with fixed child ids (1001 to 1005), and rebinds those children
     * by id when a view is reused.
     */
    class ListAdapter extends BaseAdapter {
        private Context context=null;
        private UserIconManage.IconContext iContext=null;
        private int cellPadding=0;
        /**
         * lx is the left edge of the value column and wx its width. With w=1080 and density 3:
         * leftMargin is 45, so lx = 45+222 = 267; cellPadding is 36, so wx = 1080-267-45-36 = 732.
         */
        private int lx=0;
        private int wx=0;
        private final int mh=getDip2Pix(81);
        private final int cLeftMargin=getDip2Pix(70);

        public ListAdapter(Context context){
            this.context=context;
            cellPadding=getDip2Pix(12);
            lx=leftMargin+getDip2Pix(74);
            wx=w-lx-leftMargin-cellPadding;
        }
        @Override
        public int getCount() {
            // Reads the live list, so any change to it must be followed by notifyDataSetChanged.
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int idx) {
            return dataSearch.getData().get(idx);
        }

        @Override
        public long getItemId(int idx) {
            return idx;
        }

        @Override
        public View getView(int idx, View view, ViewGroup viewGroup) {
            String[] stringInfo=getItem(idx);
            LinearLayout contentView;
            // The edit icon is decided only when a view is created, so reused views keep whatever
            // icon state they were built with.
            if(view==null){
                contentView = new LinearLayout(context);
                contentView.setBackgroundColor(Color.parseColor("#F0F0F0"));

                GradientDrawable dr= UITools.createShape(getDip2Pix(5), "#FFFFFF");
                FrameLayout cont=new FrameLayout(context);
                cont.setBackground(dr);
                // -1 is MATCH_PARENT for both width and height.
                LinearLayout.LayoutParams contentParam=new LinearLayout.LayoutParams(-1,-1);
                contentParam.topMargin=cellPadding;
                contentParam.rightMargin=cellPadding;
                contentParam.leftMargin=cellPadding;
                cont.setLayoutParams(contentParam);
                contentView.addView(cont);
                int topPadding=getDip2Pix(15);

                ImageView userImage = new ImageView(context);
                userImage.setId(1001);
                FrameLayout.LayoutParams imageParam=new FrameLayout.LayoutParams(getDip2Pix(20),getDip2Pix(20));
                imageParam.leftMargin=leftMargin;
                imageParam.topMargin=topPadding;
                imageParam.bottomMargin=topPadding;
                userImage.setLayoutParams(imageParam);
                cont.addView(userImage);

                topPadding=getDip2Pix(15);
                TextView userName = new TextView(context);
                userName.setId(1002);
                userName.setMaxLines(1);
                userName.setTextColor(Color.parseColor("#303030"));
                FrameLayout.LayoutParams nameParam=new FrameLayout.LayoutParams(getDip2Pix(220),getDip2Pix(20));
                nameParam.leftMargin=leftMargin+getDip2Pix(29);
                nameParam.topMargin=topPadding-getDip2Pix(1);
                userName.setLayoutParams(nameParam);
                userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                cont.addView(userName);

                TextView username = new TextView(context);
                username.setId(1003);
                username.setGravity(Gravity.END);
                username.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams unameParam=new FrameLayout.LayoutParams(getDip2Pix(120),getDip2Pix(20));
                unameParam.leftMargin=w-leftMargin-getDip2Pix(145);
                unameParam.topMargin=topPadding;
                username.setLayoutParams(unameParam);
                username.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                cont.addView(username);

                View viewLine=new View(context);
                FrameLayout.LayoutParams lineParam=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,getDip2Pix(0.5));
                lineParam.leftMargin=0;
                lineParam.topMargin=topPadding+getDip2Pix(28);
                viewLine.setLayoutParams(lineParam);
                viewLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
                cont.addView(viewLine);

                TextView keyName3 = new TextView(context);
                keyName3.setMaxLines(1);
                keyName3.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams k3Param=new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                k3Param.leftMargin=leftMargin;
                k3Param.topMargin=topPadding+getDip2Pix(38);
                keyName3.setLayoutParams(k3Param);
                keyName3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                keyName3.setText("资产分类：");
                cont.addView(keyName3);

                LetterSpacingTextView keyValue3=new LetterSpacingTextView(context);
                keyValue3.setLetterSpacing(1.5f);
                keyValue3.setId(1004);
                keyValue3.setMaxLines(1);
                keyValue3.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams v3Param=new FrameLayout.LayoutParams(wx,getDip2Pix(20));
                v3Param.leftMargin=lx;
                v3Param.topMargin=topPadding+getDip2Pix(38);
                keyValue3.setLayoutParams(v3Param);
                keyValue3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cont.addView(keyValue3);

                TextView keyName2 = new TextView(context);
                keyName2.setMaxLines(1);
                keyName2.setTextColor(Color.parseColor("#909090"));
                FrameLayout.LayoutParams k2Param=new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
                k2Param.leftMargin=leftMargin;
                // The second label line starts at 81dip, below the first line at 15+38 = 53dip.
                k2Param.topMargin=getDip2Pix(81);
                keyName2.setLayoutParams(k2Param);
                keyName2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                keyName2.setText("资产型号：");
                cont.addView(keyName2);

                LetterSpacingTextView keyValue2=new LetterSpacingTextView(context);
                keyValue2.setLetterSpacing(1.5f);
                keyValue2.setId(1005);
                keyValue2.setMaxLines(1);
                keyValue2.setTextColor(Color.parseColor("#505050"));
                FrameLayout.LayoutParams v2Param=new FrameLayout.LayoutParams(wx,getDip2Pix(20));
                v2Param.leftMargin=lx;
                v2Param.topMargin=getDip2Pix(81);
                // The bottom margin of this last line sets the card's height.
                v2Param.bottomMargin=getDip2Pix(15);
                keyValue2.setLayoutParams(v2Param);
                keyValue2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cont.addView(keyValue2);

                if(isPermitModify){
                    int padding=getDip2Pix(10);
                    ImageView editImg=new ImageView(context);
                    editImg.setImageResource(R.drawable.editx);
                    editImg.setPadding(padding,padding,padding,padding);
                    LinearLayout.LayoutParams editParams=new LinearLayout.LayoutParams(getDip2Pix(40),getDip2Pix(40));
                    editParams.topMargin=getDip2Pix(73);
                    editParams.leftMargin=w-getDip2Pix(70);
                    editImg.setLayoutParams(editParams);
                    cont.addView(editImg);
                    editImg.setOnClickListener(editAssetsListener);
                }
            } else {
                contentView = (LinearLayout) view;
            }
            FrameLayout fv=(FrameLayout)contentView.getChildAt(0);
            // The tag is reset on every bind, so a reused view always points at its current row
            // for the click handlers.
            contentView.setTag(idx);
            ImageView userImage=(ImageView)fv.findViewById(1001);
            // A type flag of "1" selects one icon; any other value selects the other.
            if("1".equals(stringInfo[0])){
                userImage.setImageResource(R.drawable.zc);
            }else{
                userImage.setImageResource(R.drawable.xhp);
            }
            TextView userName=(TextView)fv.findViewById(1002);
            userName.setText(stringInfo[2]);

            // The sign only picks the colour and is then stripped: "-5" shows "5" in red, "+3"
            // shows "3" in blue, and "7" stays grey.
            String v=stringInfo[3];
            //如果库存数以+或-开头，则用色彩记录
            TextView kcsl=(TextView)fv.findViewById(1003);
            if(v.startsWith("-")){
                kcsl.setTextColor(Color.parseColor("#C00000"));
                v=v.substring(1);
            }else if(v.startsWith("+")){
                kcsl.setTextColor(Color.parseColor("#0000C0"));
                v=v.substring(1);
            }else {
                kcsl.setTextColor(Color.parseColor("#909090"));
            }
            kcsl.setText(v);

            LetterSpacingTextView kv3=(LetterSpacingTextView)fv.findViewById(1004);
            kv3.setText(stringInfo[4]);

            LetterSpacingTextView kv2=(LetterSpacingTextView)fv.findViewById(1005);
            kv2.setText(stringInfo[5]);
            return contentView;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 0.5dip at density 3 gives (int)(1.5+0.5) = 2, and
     * 15dip at density 2.75 gives (int)(41.25+0.5) = 41.
     */
    public int getDip2Pix(double dip){
        return (int)(dip*scale+0.5);
    }

    private final View.OnClickListener backClick=new View.OnClickListener(){
        public void onClick(View v){
            // The soft keyboard is hidden before finishing so it does not stay open over the
            // previous screen.
            InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };
    /**
     * True until the first non-empty reply. It makes doFetchAction read the permission bits, and
     * it blocks search and filtering.
     */
    private boolean isAccessDeny=true;
    private CySearchBar _CySearchBar=null;
    /**
     * Filters only the rows already loaded, with no request, then refreshes the footer to match.
     */
    private final CySearchBar.OnTextchangeListener textchangeListener=new CySearchBar.OnTextchangeListener(){
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            dataSearch.setFilter(s.toString());
            try{
                if(adapter!=null)adapter.notifyDataSetChanged();
            }catch (Exception e){}
            if(dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }else {
                statusBar.setText("");
            }
        }
    };

    //左边文本区域的宽度
    private int txtWidth=0;
    private float scale=0;
    /**
     * Server-side search. It is ignored before the first load and for blank keys; otherwise it
     * replaces the request params with the key and reloads the base URL.
     */
    private final CySearchBar.OnSearchListener searchListener=new CySearchBar.OnSearchListener(){
        @Override
        public void doSearch(String key) {
            if(isAccessDeny)return;
            if(key.trim().equals(""))return;
            dataSearch.setMethod(1);
            statusBar.setText("数据加载中...");
            httpFetch.clearParams();
            httpFetch.addParamAndValue("key",key);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    };

    /**
     * Set only by the edit listener and cleared by showAdd and by every outcome of
     * modifyHttpFetchAction except a reply that parses to something other than exactly one row.
     */
    private String modifyGuid=null;
    private int modifyIndex=-1;
    private HttpFetch modifyHttpFetch=null;
    /**
     * With an edit pending, only that row is reloaded. Otherwise the list scrolls to the top and
     * the clear and end flags are reset, so the next reply replaces every row.
     */
    public void refresh(){
        if(modifyGuid!=null){
            fetchAfterModify();
        }else {
            listView.setSelection(0);
            dataSearch.setClearMark(true);
            dataSearch.setEnd(false);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
        }
    }

    /**
     * The single-row fetch is created on first use and then reused with a new URL.
     */
    private void fetchAfterModify(){
        String xmlUrl=url+"&kcguid="+this.modifyGuid;
        if(modifyHttpFetch==null){
            modifyHttpFetch=new HttpFetch(xmlUrl,modifyHttpFetchAction,15);
            modifyHttpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
            modifyHttpFetch.startTask();
        } else {
            modifyHttpFetch.changeFetchUrl(xmlUrl);
            modifyHttpFetch.doResume();
        }
    }

    /**
     * Handles the single-row reply by replacing the row at the index saved when editing began.
     */
    private final HttpFetchAction modifyHttpFetchAction=new HttpFetchAction(){
        @Override
        public void doFetchAction(int requestId, int state, String data) {
            if(state!=0){
                modifyGuid=null;
                modifyIndex=-1;
                return;
            }
            try {
                ArrayList<String[]> list=XmlParser.readXmlData(data);
                // Any reply that does not parse to exactly one row leaves the list untouched.
                if(list.size()!=1)return;
                ArrayList<String[]> al = dataSearch.getData();
                String[] row=list.get(0);
                al.set(modifyIndex,row);

            }catch (Exception e){
                Log.e("test1","", e);
                modifyGuid=null;
                modifyIndex=-1;
                return;
            }
            try {
                if(adapter!=null)adapter.notifyDataSetChanged();
            }catch (Exception e){}
            modifyGuid=null;
            modifyIndex=-1;
        }
    };


    /**
     * Leaves server search: returns dataSearch to method 0, redraws, and removes the search params
     * from the main fetch.
     */
    private final CySearchBar.OnCancelListener cancelListener=new CySearchBar.OnCancelListener(){
        @Override
        public void cancel(){
            dataSearch.setMethod(0);
            try{
                if(adapter!=null)adapter.notifyDataSetChanged();
            }catch(Exception e){}
            httpFetch.removeParams();
            if(dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };

    private View.OnClickListener filterClick=new View.OnClickListener(){
        public void onClick(View v){
            filterAction();
        }
    };

    /**
     * With no catalog chosen, opens the catalog picker; with one active, shows the small menu
     * offering to clear it or pick another.
     */
    private void filterAction(){
        if(isAccessDeny)return;
        if(searchCatalog==null){
            selCatalog();
        }else {
            showMenuActions();
        }
    }

    /**
     * The picker's answer returns to onActivityResult under request and result code 3011 and then
     * goes to doCatalogFilter. The menu is hidden so it is not showing on return.
     */
    private void selCatalog(){
        Intent intent=new Intent();
        intent.setClass(activity,AssetsCatalogActivity.class);
        activity.startActivityForResult(intent,3011);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        closeCatalogFilter();
    }

    private String searchCatalog=null;
    /**
     * Missing code or name is ignored. For the label, with w=1080 and density 3, leftOffset =
     * 150+32 = 182, so its width is 1080-364 = 716 and it sits centred between the icons.
     */
    public void doCatalogFilter(String cguid,String cname){
        if(cguid==null||cname==null)return;
        this.searchCatalog = cguid;
        TextView catalogName=(TextView)main.findViewById(4998);
        if(catalogName==null){
            catalogName=new TextView(activity);
            int leftOffset=getDip2Pix(50)+(int)(w*0.03);
            FrameLayout.LayoutParams param=new FrameLayout.LayoutParams(w-leftOffset*2,FrameLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin=leftOffset;
            param.height=getDip2Pix(28);
            param.topMargin=(int)(w*0.023);
            catalogName.setLayoutParams(param);
            catalogName.setGravity(Gravity.CENTER);
            catalogName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            catalogName.setTextColor(0xff888888);
            catalogName.setId(4998);
            catalogName.setBackgroundColor(Color.parseColor("#F5F5F5"));
            searchView.addView(catalogName);
        }else {
            catalogName.setVisibility(View.VISIBLE);
        }
        catalogName.setText("分类："+cname);

        ImageView filterImg=(ImageView)main.findViewById(4999);
        if(filterImg!=null){
            filterImg.setImageResource(R.drawable.filter);
        }

        // Replaces all request params with the catalog guid and marks the next reply to replace
        // the rows.
        dataSearch.setMethod(0);
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        statusBar.setText("数据加载中...");
        httpFetch.clearParams();
        httpFetch.addParamAndValue("guid",this.searchCatalog);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }

    /**
     * Hides the label, restores the no-filter icon, drops the catalog param and reloads the base
     * list from scratch.
     */
    private void clearCatalogFilter(){
        View catalogName=searchView.findViewById(4998);
        if(catalogName!=null){
            catalogName.setVisibility(View.GONE);
        }
        ImageView filterImg=(ImageView)main.findViewById(4999);
        filterImg.setImageResource(R.drawable.nofilter);

        this.searchCatalog=null;
        dataSearch.setMethod(0);
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        statusBar.setText("数据加载中...");
        httpFetch.clearParams();
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
        closeCatalogFilter();
    }

    private void closeCatalogFilter(){
        if(menuPanel!=null)menuPanel.setVisibility(View.GONE);
    }

    /**
     * Builds the catalog menu overlay once and afterwards only makes it visible again.
     */
    private void showMenuActions(){
        if(menuPanel!=null){
            menuPanel.setVisibility(View.VISIBLE);
            return;
        }
        menuPanel=new FrameLayout(activity);
        FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        menuPanel.setLayoutParams(mParams);
        menuPanel.setBackgroundColor(Color.parseColor("#000000"));
        // An alpha of 30 out of 255 gives a faint dark backdrop; tapping it hides the menu.
        menuPanel.getBackground().setAlpha(30);
        menuPanel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                menuPanel.setVisibility(View.INVISIBLE);
            }
        });
        // Measured on first open, so the arrow and card sit just below the header and search bar
        // as laid out then.
        int topMenuHeight=header.getHeight()+searchView.getHeight();
        int trigonw=getDip2Pix(12);
        int trigonh=getDip2Pix(6);
        int rightOffset=(int)(w*0.03);
        TrigonView firstTrigon=new TrigonView(activity, Color.WHITE);
        firstTrigon.setDirection(TrigonView.DIRECTION_UP);
        FrameLayout.LayoutParams trigonParam=new FrameLayout.LayoutParams(trigonw,trigonh);
        trigonParam.topMargin=topMenuHeight;
        // Lines the arrow up under the filter icon. With w=1080 and density 3: 1080-32-78 = 970.
        trigonParam.leftMargin=w-rightOffset-getDip2Pix(26);
        firstTrigon.setLayoutParams(trigonParam);
        menuPanel.addView(firstTrigon);

        FrameLayout firstPart=new FrameLayout(activity);
        GradientDrawable gradientDrawable= UITools.createShape(getDip2Pix(5), "#FFFFFF");
        firstPart.setBackground(gradientDrawable);
        FrameLayout.LayoutParams contentParam=new FrameLayout.LayoutParams(getDip2Pix(135),getDip2Pix(140));
        contentParam.leftMargin=w-getDip2Pix(145);
        contentParam.topMargin=topMenuHeight+trigonh;
        firstPart.setLayoutParams(contentParam);
        menuPanel.addView(firstPart);

        TextView item=new TextView(activity);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setText("所有分类");
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        item.setTextColor(0xff888888);
        FrameLayout.LayoutParams tvParams=new FrameLayout.LayoutParams(getDip2Pix(130),getDip2Pix(50));
        tvParams.leftMargin=getDip2Pix(25);
        tvParams.topMargin=getDip2Pix(15);
        item.setLayoutParams(tvParams);
        firstPart.addView(item);
        item.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                clearCatalogFilter();
            }
        });

        float lh=getDip2Pix(0.5);
        View vline=new View(activity);
        LinearLayout.LayoutParams vlineParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)lh);
        vlineParam.topMargin=getDip2Pix(70);
        vline.setLayoutParams(vlineParam);
        vline.setBackgroundColor(Color.parseColor("#A0A0A0"));
        firstPart.addView(vline);

        TextView item2=new TextView(activity);
        item2.setGravity(Gravity.CENTER_VERTICAL);
        item2.setText("分类选择");
        item2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        item2.setTextColor(0xff000000);
        FrameLayout.LayoutParams tv2Params=new FrameLayout.LayoutParams(getDip2Pix(130),getDip2Pix(50));
        tv2Params.leftMargin=getDip2Pix(25);
        tv2Params.topMargin=getDip2Pix(75);
        item2.setLayoutParams(tv2Params);
        firstPart.addView(item2);
        item2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                selCatalog();
            }
        });
        // The overlay is added on top of the activity's content, not inside main, so it covers the
        // whole screen.
        activity.addContentView(menuPanel,mParams);
    }
}
