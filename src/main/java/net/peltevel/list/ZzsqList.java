/*
 * Builds a paged, searchable list screen. getView builds the layout once: a navigator header, then
 * a ListView with a search bar as its header row and a status text as its footer. It then starts
 * an HttpFetch whose XML output arrives in doFetchAction. Parsed rows (String arrays) are appended
 * to the list held by dataSearch, which the inner ListAdapter reads directly, so every change to
 * that list is followed by notifyDataSetChanged. Scrolling to the end, submitting a search and
 * refresh each adjust the fetch URL or parameters and call doResume on the same HttpFetch, while a
 * page shorter than 8 rows marks the data as ended.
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

public class ZzsqList implements HttpFetchAction {
    private Activity activity;            // 父窗口对象
    private TopNavigator header;
    private TextView statusBar;

    private String title = "";
    /**
     * Replaced by the constructor argument; paging appends "&index=" to it, so the value is
     * expected to already carry a query string.
     */
    private String url = "1.xml?idx=2";  // 请求的数据的路径
    private int screenWidth = 0, screenHeight = 0; // 屏幕的宽、高
    /**
     * Holds the loaded rows, the end flag, the clear mark, the filter and the method (0 normal, 1
     * search, per the listeners below); the adapter reads getData() on every call, so this object
     * is the only store of list contents.
     */
    private DataSearch dataSearch = new DataSearch(0, new int[]{1, 7});  // 后台数据对象

    private LinearLayout main = null;  // 主体区
    private ListView listView = null;  // 信息列表
    private ListAdapter adapter = null;  // 用于listView的数据适配器
    private HttpFetch httpFetch = null;  // 网络数据访问对象
    /**
     * 15dp converted to pixels in getView; the adapter uses it both as the left inset of the icon,
     * label and content and as the top margin of the title and date.
     */
    private int leftMargin = 0;

    private String subTitle = "证照申请";  // 子页面的标题
    private WebParameter webParameter = null;  // 打开页面的参数对象

    private View.OnClickListener showAdd = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passing null tagData selects the else branch of toWebPage, which sets up a send
            // button and turns workflow mode on.
            toWebPage("gettemplate.jsp?temp_Id=2104",null);
        }
    };

    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides any soft keyboard still attached to the clicked view's window before
            // finishing, so it does not remain on screen after the activity closes.
            InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            activity.finish();
        }
    };

    /**
     * Ensures listScroll is attached only once, on the first response that leaves the list
     * non-empty; before that, no scroll-driven paging can start.
     */
    private boolean isAddList = false;

    private UserIconManage userIconManage = new UserIconManage(); // 访问用户头像管理对象

    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int result, String[] ids) {  // 当头像更新时的回调函数
            // Row icons download asynchronously; redrawing the whole list when a download finishes
            // lets getView pick up the new images. Any exception from the redraw is swallowed.
            try{
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }catch(Exception ee){}
        }
    };

    // 添加一个滚动条监听器，当滚动到底部是，继续加载数据，用于实现分页加载
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A next page is requested only when the end has not been reached, the list is at rest
            // (state 0 is SCROLL_STATE_IDLE) and the last visible position is getCount()-1.
            // getCount includes the header and footer, so with 16 rows the count is 18 and the
            // footer at 17 must be in view.
            if(dataSearch.isEnd()) return;
            if(scrollState !=0){
                return;
            }
            if(listView.getLastVisiblePosition() == (listView.getCount()-1)){  //如果滚动到最下一行
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("数据加载中...");
                // The offset is the number of rows already held, e.g. with 16 rows the URL becomes
                // url + "&index=16".
                httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
                httpFetch.doResume();  //重新激活网络访问对象进行网络访问
            }
            listView.getFirstVisiblePosition();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 记录是否已滚动到最后一项
            if(firstVisibleItem+visibleItemCount==totalItemCount && !flag)
                flag = true;
            else
                flag = false;
        }
        // Set by onScroll to true only when the last item is in view and it was false on the
        // previous call, so it alternates while the end stays visible.
        boolean flag = false;
    };

    /**
     * Width of each row's content text: screen width minus 85dp, set in getView.
     */
    private int txtWidth = 0;
    /**
     * Display density; it stays 0 until getView runs, so any earlier getDip2Pix call returns 0
     * (0*x+0.5 truncates to 0).
     */
    private float scale = 0;


    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
        @Override
        public void onTextChanged(CharSequence keyword, int start, int before, int count) {
            // Filtering is local: the keyword goes to dataSearch and the adapter is redrawn with
            // no network request.
            dataSearch.setFilter(keyword.toString());
            try{
                if(adapter!=null) adapter.notifyDataSetChanged();
            }catch(Exception ee){}
            // The count shown is whatever getData().size() reports after the filter has been set.
            if(dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }else{
                statusBar.setText("");
            }
        }
    };
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
        @Override
        public void doSearch(String keyword) {
            // Blank or whitespace-only keywords are ignored, leaving the current list and
            // parameters as they are.
            if(keyword.trim().equals("")) return; // 当没有录入关键字时不做任何处理
            dataSearch.setMethod(1); //设置当前为检索状态
            statusBar.setText("数据加载中...");
            // Clearing first keeps a single key parameter per request, and resetting to the base
            // url drops any paging index left from scrolling.
            httpFetch.clearParams();  // 清空参数
            httpFetch.addParamAndValue("key",keyword);  // 检索关键字
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();  //重新激活网络访问对象进行网络数据访问
        }
    };
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
        @Override
        public void cancel() {
            // Returns to the normal method and drops all request parameters so later page fetches
            // no longer send key; the status text is rewritten only when all data is loaded,
            // otherwise the previous text stays.
            dataSearch.setMethod(0);  // 当取消搜索时，设置为正常状态
            try{
                if(adapter!=null) adapter.notifyDataSetChanged();
            }catch(Exception ee){}
            httpFetch.removeParams(); //删除所有请求参数
            if(dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
            }
        }
    };

    /**
     * Only stores the arguments; no views are built and no network work starts until getView.
     */
    public ZzsqList(String title,String url){
        this.title = title;
        this.url = url;
    }

    /**
     * On later calls it returns the cached layout and ignores the activity argument. Order matters
     * here: scale is read before any getDip2Pix call, the adapter is created after that because
     * its fields convert dp at construction, and statusBar and listView exist before the fetch
     * starts because doFetchAction writes to both.
     */
    public View getView(Activity activity){
        if(main!=null){
            return main;
        }
        this.activity = activity;
        this.screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;  //获取屏幕的密度
        // Example: a 1080px-wide screen at density 3 gives 85dp = 255px (85*3+0.5 truncated),
        // leaving 825px for the content text.
        this.txtWidth = this.screenWidth - this.getDip2Pix(85d);
        this.leftMargin = this.getDip2Pix(15d);

        // --------------------- 本窗口主页面的初始化 -------------------------------
        main = new LinearLayout(activity); //初始化主页面
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(lp1);

        // --------------------- 页面抬头的初始化 ---------------------------------
        header = TopNavigator.getTopNavigator(activity);
        header.setTitle(this.title);
        TextView btnAdd = new TextView(activity);
        btnAdd.setTextColor(Color.parseColor("#FFFFFF"));
        btnAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        btnAdd.setText("新增");
        btnAdd.setGravity(Gravity.CENTER);
        header.setRightView(btnAdd);
        btnAdd.setOnClickListener(showAdd);

        main.addView(header.getView());
        header.setBackOnClickListener(backClick);
        // The header height is kept for the ViewSizeObserve call at the end, together with the
        // list's id.
        int headHeight = header.getHeight();

        // --------------------- 列表和搜索框的初始化 -----------------------------
        listView = new ListView(activity);
        // This id is the value passed to ViewSizeObserve.createViewSizeObserve at the end of this
        // method; the two must change together.
        listView.setId(9001);
        LinearLayout headLayout = new LinearLayout(activity);
        CySearchBar searchBar = new CySearchBar(activity,header,listView);
        searchBar.setOnSearchListener(searchListener);
        searchBar.setOnTextchangeListener(textchangeListener);
        searchBar.setOnCancelListener(cancelListener);

        headLayout.addView(searchBar.getHeadView());
        headLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
        // As a list header, the search bar scrolls with the rows and takes ListView position 0, so
        // ListView positions are offset by one from data indexes; the click handler reads the data
        // index from the row tag instead.
        listView.addHeaderView(headLayout);
        listView.setHeaderDividersEnabled(false);

        listView.setSelector(new ColorDrawable()); // 解决 listView 的选中项默认为灰色的问题
        adapter = new ListAdapter(activity);  // 数据表适配器
        listView.setAdapter(adapter);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lps);
        listView.setDivider(null);  // 不显示分割线
        FrameLayout footLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams lps1 = new FrameLayout.LayoutParams(screenWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
        // The height is computed as MainPageActivity.bottomNavigator plus 70, in dp, and converted
        // to pixels as one value.
        lps1.height = this.getDip2Pix(MainPageActivity.bottomNavigator + 70);

        statusBar = new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));
        statusBar.setLayoutParams(lps1);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF","#F0F0F0", getDip2Pix(12)));
        footLayout.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        listView.addFooterView(footLayout);
        listView.setFooterDividersEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows built by ListAdapter carry an Integer tag; the header and footer views
                // have none, so taps on them return here.
                Integer vPosition = (Integer)view.getTag();
                if(null==vPosition) return;
                String[] dataInfo = dataSearch.getData().get(vPosition);
                // Column 0 becomes the guid in the URL and column 9 the tagData; a non-empty
                // column 9 selects the view branch of toWebPage, while an empty or null one
                // selects the new-item branch.
                toWebPage("gettemplate.jsp?temp_Id=2058&guid=" + dataInfo[0],dataInfo[9]);
            }
        });
        // doFetchAction does not check the tag argument. WAIT_AFTER_FETCH is switched to
        // CONTINUE_AFTER_FETCH by doResume and back by doPause; loads in this class are triggered
        // explicitly through doResume.
        httpFetch = new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();
        main.addView(listView);
        ViewSizeObserve.createViewSizeObserve(main,9001,headHeight);
        return main;
    }

    /**
     * 打开一个指定的web页面
     * @param url  打开页面的路径
     * @param tagData  如果是待办信息则有此项数据，其余为null
     */
    private void toWebPage(String url,String tagData){
        // One WebParameter is reused across calls, so each branch resets the fields the other
        // branch sets; NativeAlert is set only in the else branch, to true, so it remains true on
        // later calls.
        if(webParameter == null) webParameter = new WebParameter();
        webParameter.setRemainWebHead(false);
        if(tagData!=null && !"".equals(tagData)){
            webParameter.setRightButtonName(null);
            webParameter.setRightButtonJs(null);
            webParameter.setTitle(subTitle);
            webParameter.setWfProcess(false);
            webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
            webParameter.setTagData(tagData);
        }else{
            webParameter.setTitle("证照申请");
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
        // The parameters are handed over through the static TempSaveObject.webParameter rather
        // than intent extras, so it has to be assigned before startActivityForResult, which uses
        // request code 1000.
        TempSaveObject.webParameter = webParameter;  // 设置传递的参数
        activity.startActivityForResult(intent,1000);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Does nothing before getView, because httpFetch is still null then.
     */
    public void doResume() {
        if(httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
            httpFetch.doResume();  //重新激活网络访问对象进行网络数据访问
        }
    }

    public void endTask() {
        if(httpFetch!=null){
            httpFetch.endTask();
        }
    }
    /**
     * Only switches the fetch mode back to WAIT_AFTER_FETCH; it makes no other call on httpFetch.
     */
    public void doPause() {
        if(httpFetch!=null){
            httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        }
    }

    /**
     *  下载数据后的回调函数
     * @param tag 请求的标识
     * @param loadStatus 下载数据的状态：＝0是下载成功；其余为下载时发生异常
     * @param output 当loadStatus ＝ 0 时，下载数据的输出
     */
    @Override
    public void doFetchAction(int tag,int loadStatus,String output) {
        // A non-zero status leaves the current rows, the end flag and the clear mark unchanged and
        // only changes the status text.
        if(loadStatus!=0){
            statusBar.setText("数据加载失败，系统自动重试");
            statusBar.setTextColor(Color.RED);
            return;
        }
        try{
            // 当加载成功后的代码处理
            ArrayList xml = XmlParser.readXmlData(output);
            ArrayList data = dataSearch.getData();
            // The clear mark set by refresh empties the old rows only now, just before the new
            // page is appended, so the list does not go blank while the request is pending.
            if(dataSearch.hasClearMark()){
                data.clear();  // 当需要重新加载数据时，首先要清除之前的数据
            }
            // 将最新更新的数据合并到总的数据列表中
            for(int i=0;i<xml.size();i++){
                data.add((String[])xml.get(i));
            }
            // 当第一次加载到数据时，添加滚动条监听
            if(data.size()>0 && !isAddList){
                // The first non-empty response attaches the scroll listener, so paging cannot fire
                // while the list still holds no rows.
                listView.setOnScrollListener(listScroll);
                this.isAddList = true;
            }

            //当读取的行数n<8，则表示所有数据已经加载完毕，修改状态
            if(xml.size()<8){
                // A page size of 8 is assumed: 8 returned rows keep paging on, while 5 rows mark
                // the end, and the footer then shows the total, e.g. 21.
                statusBar.setTextColor(Color.parseColor("#a0a0a0"));
                statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
                // 将数据设置为已经结束
                dataSearch.setEnd(true);
            }
            // The mark is reset only after a successful parse; if parsing throws, it stays set and
            // the next successful response still clears the old rows first.
            if(dataSearch.hasClearMark()){
                dataSearch.setClearMark(false);
            }
        }catch(Exception ee){
            // Rows appended before the exception remain in the list, which is why the adapter is
            // still redrawn in this path.
            Log.e("test1", "数据解析失败", ee);
            statusBar.setTextColor(Color.RED);
            statusBar.setText("数据加载失败");
            try{
                if(adapter!=null){adapter.notifyDataSetChanged(); }
            }catch(Exception e2){}
            return;
        }

        // 当更新完数据后，激活adapter，更新界面
        try{
            if(adapter!=null){adapter.notifyDataSetChanged(); }
        }catch(Exception ee){}
        // While more pages remain the footer is blanked; at the end it keeps the total set above.
        if(!dataSearch.isEnd()){
            statusBar.setText("");
        }
    }

    /**
     *  dp值转成像素值
     * @param dip dp值
     * @return 像素值
     */
    public int getDip2Pix(double dip){
        // Adding 0.5 before the int cast rounds positive values to nearest, e.g. 15dp at density
        // 1.5 is 22.5+0.5=23.0, giving 23px.
        return (int)(dip * this.scale + 0.5d);
    }

    /**
     *  刷新页面的内容
     */
    public void refresh(){
        // Rows are not removed here: the clear mark makes doFetchAction drop them when the next
        // response parses. The URL is reset with no index offset. httpFetch is used without a null
        // check, so getView must have run.
        dataSearch.setClearMark(true);  // 设置删除标识，这样在获取数据时先删除原来的数据
        dataSearch.setEnd(false);

        // 重新更新数据
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();  //重新激活网络访问对象进行网络访问
    }

    /**
     * 内部类：列表显示的数据适配器
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;
        private UserIconManage.IconContext iconContext = null; // 头像显示内容窗口对象
        private int cellPadding = 0; // 单元格间的岔开距离
        private int cellHeight = ZzsqList.this.getDip2Pix(81d);
        /**
         * Left offset of the title and code text, placing them to the right of the icon, which
         * starts at leftMargin.
         */
        private int cLeftMargin = ZzsqList.this.getDip2Pix(70d);

        public ListAdapter(Context context){
            this.context = context;
            // One icon context serves all rows, and the class-level download listener is
            // registered here, so a finished download redraws this adapter.
            iconContext = userIconManage.newIconContext(this.context, ZzsqList.this.scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            cellPadding = getDip2Pix(12d);
            userIconManage.setOnDownloadListener(onDownloadListener);
        }
        @Override
        public int getCount() {
            // Reads the live list each time, so the count follows whatever dataSearch.getData()
            // returns at that moment, including after clearing or filtering.
            return dataSearch.getData().size();
        }

        @Override
        public String[] getItem(int i) {
            return dataSearch.getData().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position; nothing here keys on stable ids.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String[] rowData = getItem(i);
            // The replacement is written back into the row array held by dataSearch, not a copy;
            // replaceFirst changes one occurrence per call.
            rowData[8] = rowData[8].replaceFirst("至", " - ");

            LinearLayout viewGroupRow = null;

            // Rows are built only when no recycled view is passed in; the children get fixed ids
            // 1001 to 1007 so the binding code after this branch finds them in new and recycled
            // rows alike.
            if(view == null){
                viewGroupRow = new LinearLayout(context);
                viewGroupRow.setBackgroundColor(Color.parseColor("#F0F0F0"));
                // Card width is the screen width minus padding on both sides, e.g. 1080 - 2*36 =
                // 1008px at density 3.
                int cellWidth = screenWidth - cellPadding * 2;
                GradientDrawable gd = UITools.createShape(getDip2Pix(5d), "#FFFFFF");

                FrameLayout group = new FrameLayout(context);
                group.setBackground(gd);

                // 设置参数对象
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                lp.topMargin = cellPadding;
                lp.rightMargin = cellPadding;
                lp.leftMargin = cellPadding;
                group.setLayoutParams(lp);

                viewGroupRow.addView(group);

                // Called here with no existing view only to obtain the icon frame; the same call
                // is repeated after the branch with this frame to bind the current row's icon.
                FrameLayout llHead = userIconManage.getIconViewById(iconContext, null, rowData[3], rowData[2]);
                llHead.setId(1001);
                FrameLayout.LayoutParams headFlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                headFlp.topMargin = getDip2Pix(17d);
                headFlp.leftMargin = leftMargin;

                llHead.setLayoutParams(headFlp);
                group.addView(llHead);

                TextView txtTitle = new TextView(context);
                txtTitle.setGravity(Gravity.CENTER_VERTICAL);
                txtTitle.setId(1002);

                txtTitle.setSingleLine();
                txtTitle.setTextColor(Color.parseColor("#454545"));
                FrameLayout.LayoutParams flpTitle = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20d)
                );
                flpTitle.topMargin = leftMargin;
                flpTitle.leftMargin = cLeftMargin;
                txtTitle.setLayoutParams(flpTitle);

                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                group.addView(txtTitle);

                TextView txtCode = new TextView(context);
                txtCode.setGravity(Gravity.CENTER_VERTICAL);
                txtCode.setId(1003);
                txtCode.setSingleLine();
                txtCode.setTextColor(Color.parseColor("#717171"));
                FrameLayout.LayoutParams flpCode = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20d)
                );
                flpCode.topMargin = leftMargin + getDip2Pix(23);
                flpCode.leftMargin = cLeftMargin;
                txtCode.setLayoutParams(flpCode);
                txtCode.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                group.addView(txtCode);

                TextView txtDate = new TextView(context);
                txtDate.setId(1004);
                txtDate.setTextColor(Color.parseColor("#717171"));
                txtDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                txtDate.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams flpDate = new FrameLayout.LayoutParams(getDip2Pix(80d),
                        getDip2Pix(24d)
                );
                flpDate.topMargin = leftMargin;
                // Right-aligns the 80dp date box in the card: its left edge is the card width
                // minus the right inset minus its own width.
                flpDate.leftMargin = cellWidth - leftMargin - getDip2Pix(80d);
                txtDate.setLayoutParams(flpDate);
                group.addView(txtDate);

                TextView txtStatus = new TextView(context);
                // The -4 is in raw pixels, not dp, so the upward shift of the badge text varies
                // with density.
                txtStatus.setPadding(0,-4,0,0);
                txtStatus.setId(1005);
                txtStatus.setTextColor(Color.WHITE);
                txtStatus.setGravity(Gravity.CENTER);
                txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                FrameLayout.LayoutParams flpStatus = new FrameLayout.LayoutParams(getDip2Pix(16d),
                        getDip2Pix(16d)
                );
                txtStatus.setLayoutParams(flpStatus);
                // These margins are assigned after setLayoutParams; they still apply because the
                // view holds this same params object and group.addView comes afterwards.
                flpStatus.leftMargin = cellWidth - leftMargin - getDip2Pix(16d);
                flpStatus.topMargin = getDip2Pix(56d);
                group.addView(txtStatus);

                TextView txtLeader = new TextView(context);

                FrameLayout.LayoutParams flpLeader = new FrameLayout.LayoutParams(getDip2Pix(75d),
                        getDip2Pix(20d)
                );

                flpLeader.leftMargin = leftMargin;
                flpLeader.topMargin = getDip2Pix(71d);
                txtLeader.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                txtLeader.setTextColor(Color.parseColor("#909090"));
                txtLeader.setLayoutParams(flpLeader);

                group.addView(txtLeader);
                txtLeader.setText("证照类型：");

                LetterSpacingTextView txtLeaderValue = new LetterSpacingTextView(context);
                txtLeaderValue.setLetterSpacing(1.1f);
                txtLeaderValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                txtLeaderValue.setId(1006);
                FrameLayout.LayoutParams lpCheckr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        getDip2Pix(20d)
                );
                lpCheckr.leftMargin = getDip2Pix(93d);
                lpCheckr.topMargin = getDip2Pix(71d);
                txtLeaderValue.setLayoutParams(lpCheckr);
                txtLeaderValue.setTextColor(Color.parseColor("#505050"));
                group.addView(txtLeaderValue);

                LetterSpacingTextView txtContent = new LetterSpacingTextView(context);
                txtContent.setLetterSpacing(1.5f);
                txtContent.setId(1007);
                txtContent.setMaxLines(2);
                txtContent.setEllipsize(TextUtils.TruncateAt.END);
                txtContent.setTextColor(Color.parseColor("#717171"));
                txtContent.setLineSpacing(0f, 1.2f);
                int contentHeight = getDip2Pix(98d);
                FrameLayout.LayoutParams lpContent = new FrameLayout.LayoutParams(txtWidth, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lpContent.leftMargin = leftMargin;
                // The content starts at 98dp, below the type row that begins at 71dp with a 20dp
                // height.
                lpContent.topMargin = getDip2Pix(98d);
                lpContent.bottomMargin = getDip2Pix(12d);
                txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                txtContent.setLayoutParams(lpContent);
                group.addView(txtContent);
            }else{
                viewGroupRow = (LinearLayout)view;
            }
            // Binding runs for new and recycled rows alike; child 0 of the row is the card
            // FrameLayout, and findViewById finds each field by its id from above.
            FrameLayout itemHead = (FrameLayout)viewGroupRow.getChildAt(0);
            FrameLayout itemHead1 = (FrameLayout)itemHead.findViewById(1001);
            // 可能需要从新下载头像
            userIconManage.getIconViewById(iconContext, itemHead1, rowData[3], rowData[2]);

            // Columns bound here: 1 title, 6 code, 4 date, 5 status, 7 type value, 8 content, with
            // 2 and 3 passed to the icon lookup; columns 0 and 9 are read only in onItemClick.
            TextView txtTitle = (TextView)itemHead.findViewById(1002);
            txtTitle.setText(rowData[1]);

            TextView txtCode = (TextView)itemHead.findViewById(1003);
            txtCode.setText(rowData[6]);

            TextView txtDate = (TextView)itemHead.findViewById(1004);
            txtDate.setText(rowData[4]);

            TextView txtStatus = (TextView)itemHead.findViewById(1005);
            // Column 5 is passed to UITools.setCheckStatus, which sets the badge for this row.
            UITools.setCheckStatus(txtStatus, rowData[5]);

            TextView txtCheckValue = (TextView)itemHead.findViewById(1006);
            txtCheckValue.setText(rowData[7]);

            TextView txtContent = (TextView)itemHead.findViewById(1007);
            txtContent.setText(rowData[8]);

            // The tag holds the adapter index, which onItemClick uses to fetch the row from
            // dataSearch; this avoids the one-position shift caused by the list header.
            viewGroupRow.setTag(i); // 设置该位置的数据索引
            return viewGroupRow;
        }
    }
}
