/*
 * Builds a searchable, paged list screen from a ListConfig: a header bar, a search bar as the
 * list's first row, rows drawn by the config, and a footer status line. getView must run first; it
 * builds and caches all views and starts an HttpFetch, and refresh and the search listeners call
 * httpFetch directly, so they rely on a non-null data URL. Each response reaches doFetchAction,
 * which parses rows into the list held by DataSearch; the adapter reads that same list. Scrolling
 * to the footer, searching, cancelling and refresh all reuse that one HttpFetch with a changed URL
 * or parameters. Tapping a row or the add button opens MainWebActivity, handing it a WebParameter
 * through TempSaveObject.
 */
package net.peltevel.common.def;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.common.defpick.PickObject;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

/**
 * Implementing HttpFetchAction lets HttpFetch report each response back through doFetchAction.
 */
public class CommonList implements HttpFetchAction {
    private Activity activity;
	
	private TopNavigator header;
	private String title = "";
    private String url = null;
    private int screenWidth = 0, screenHeight = 0;
	private DataSearch dataSearch = null;
	private FrameLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	/**
	 * One ElementContext serves every row: it is created for the first new cell and then
	 * re-pointed at each row's content view before its values are set.
	 */
	private ElementContext elementContext = null;
	private ListConfig listConfig = null;
	private TextView statusBar;
	private PickObject pickObject = null;
	/**
	 * Rows respond to taps only when a view URL and a non-negative guid index are configured.
	 */
	private boolean isValidView = false;
	/**
	 * Only list style 0 creates this line, so showStatusBarTopLine does nothing in other styles.
	 */
	private View divPad = null;
	private WebParameter webParameter = null;
	
	/**
	 * Passing null tag data makes toWebPage open the "new item" form rather than a view page.
	 */
	private final OnClickListener showAdd = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listConfig.getAddUrl() == null)
				return;

			toWebPage(listConfig.getAddUrl(), null);
		
		}
	};
	
	/**
	 * In pick mode the back button cancels the pick; otherwise it hides the soft keyboard and
	 * closes the activity.
	 */
	private final OnClickListener backClick = new OnClickListener() {
		public void onClick(View v) {
			if(pickObject != null) {
				pickObject.cancel(v);
			}
			else {
				((InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				activity.finish();
			}
		}
	};
	
	/**
	 * Shared by the adapter's icon context and by ElementContext; its download listener redraws
	 * the list when icons arrive.
	 */
	private UserIconManage uim = new UserIconManage();
	
	/**
	 * A -1 index means "not configured" and gets a default: guid 0, name column 0, search column
	 * 1. Example: name -1 and search 3 give colFit {0, 3}.
	 */
	public CommonList(ListConfig listConfig){		
		this.listConfig = listConfig;		
		url = listConfig.getDataUrl();
		title = listConfig.getTitleName();
		int[] colFit = new int[2];
		int guidIdx = listConfig.getGuidIndex();
		if(guidIdx == -1)
			guidIdx = 0;
		colFit[0] = listConfig.getNameIndex();
		colFit[1] = listConfig.getSearchIndex();
		if(colFit[0] == -1)
			colFit[0] = 0;
		if(colFit[1] == -1)
			colFit[1] = 1;
		dataSearch = new DataSearch(guidIdx, colFit);
		// This uses the raw guid index, so a -1 guid index disables row taps even though
		// DataSearch was given 0.
		isValidView = (listConfig.getViewUrl() != null && listConfig.getGuidIndex() >= 0);
	}
	
	public TopNavigator getHeader(){ return header; }
	public DataSearch getDataSearch(){ return dataSearch; }
	
	/**
	 * Returns the cached root on later calls, so the activity passed then is ignored.
	 */
	public View getView(Activity activity) {
		if(main != null) return main;
		this.activity = activity;
		screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale must be set before any getDip2Pix call, including the ListAdapter field
		// initializers run at construction below.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = screenWidth - getDip2Pix(60);
		leftMargin = getDip2Pix(15);
		main = new FrameLayout(activity);
		FrameLayout.LayoutParams main_params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(main_params);
		
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		// Pick mode relabels the back button as cancel, lets PickObject supply the right button,
		// and later adds its total button.
		if(listConfig.getPickConfig() != null){ // 有选择功能
			pickObject = new PickObject(this, this.activity, main, listConfig);					
			header.setBackName("取消", true);			
		}		
		if(pickObject != null) {
			pickObject.addRightButton();
		}
		else if(listConfig.getAddButtonName() != null) {
			// 创建或者筛选等可以新建对象的功能模式
			TextView txtShowAdd = new TextView(activity);
			txtShowAdd.setTextColor(Color.parseColor("#FFFFFF"));
			txtShowAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			txtShowAdd.setText(listConfig.getAddButtonName());
			txtShowAdd.setGravity(Gravity.CENTER);
			header.setRightView(txtShowAdd);			
			txtShowAdd.setOnClickListener(showAdd);
		}
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		
		// The header height becomes the list's top margin and is passed to ViewSizeObserve.
		int header_addHeight = header.getHeight();
		
		listView = new ListView(activity);
		// ViewSizeObserve looks the list up by this id, 9001.
		listView.setId(9001);

		//       create searchBar
		LinearLayout listHeadView = new LinearLayout(activity);
		CySearchBar cySearchBar = new CySearchBar(activity, header, listView);
		cySearchBar.setOnSearchListener(searchListener);
		cySearchBar.setOnTextchangeListener(textchangeListener);
		cySearchBar.setOnCancelListener(cancelListener);
		
		listHeadView.addView(cySearchBar.getHeadView()); // 初始化查询条
		listHeadView.setBackgroundColor(Color.parseColor("#E7E7E7"));		
		// The search bar occupies list position 0, so data row i sits at list position i + 1.
		listView.addHeaderView(listHeadView);
		listView.setHeaderDividersEnabled(false);
		
		// An empty ColorDrawable selector removes the pressed and selected highlight.
		listView.setSelector(new ColorDrawable()); // 把选定的条选中的颜色拿掉
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		FrameLayout.LayoutParams list_params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		list_params.topMargin = header_addHeight;		
		listView.setLayoutParams(list_params);
		
		
		// Style 1 draws separate rounded cells with no divider; style 0 uses a thin divider; any
		// other value keeps ListView defaults.
		if(listConfig.getListStyle() == 1){ // 每格有阴影的模式
			listView.setDivider(null);
			listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		}
		else if(listConfig.getListStyle() == 0) {
			ColorDrawable colorDrawable = new ColorDrawable(Parameter.sepratorColor);
			// The divider is inset 75dp from the left, the same offset used for divPad below.
			InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, getDip2Pix(75), 0, 0, 0);
			listView.setDivider(insetDrawable);
			listView.setDividerHeight(1);
			listView.setBackgroundColor(Color.parseColor("#FAFAFA"));
		}
		
		// 用于显示抓取URL状态的Layout
		FrameLayout statusLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams status_params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if(listConfig.getListStyle() == 0){
			// Footer height is 50dp plus MainPageActivity.bottomNavigator dp in style 0, and 70dp
			// plus it in other styles.
			status_params.height = getDip2Pix(50 + MainPageActivity.bottomNavigator);
			statusBar = new TextView(activity);
			statusBar.setText("数据加载中...");
			statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			statusBar.setGravity(Gravity.CENTER);
			statusBar.setTextColor(Color.parseColor("#a0a0a0"));
			statusBar.setLayoutParams(status_params);
			
			// A one-pixel gray line across the footer's top, shown or hidden by
			// showStatusBarTopLine.
			divPad = new View(activity);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.width = screenWidth;
			param.height = 1;
			param.leftMargin = getDip2Pix(75);
			divPad.setBackgroundColor(Color.GRAY);
			divPad.setLayoutParams(param);
			statusLayout.addView(divPad);
		}
		else{
			status_params.height = getDip2Pix(70 + MainPageActivity.bottomNavigator);
			statusBar = new TextView(activity);
			statusBar.setText("数据加载中...");
			statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			statusBar.setGravity(Gravity.CENTER);
			statusBar.setTextColor(Color.parseColor("#a0a0a0"));
			statusBar.setLayoutParams(status_params);
			statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		}
		
		statusLayout.addView(statusBar);
		listView.addFooterView(statusLayout);
		listView.setFooterDividersEnabled(false);
		if(isValidView){
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
					// Subtracting 1 skips the search-bar row; the footer maps to idx == size and
					// is rejected by the range check.
					int idx = position - 1;
					if(idx < 0 || idx >= dataSearch.getData().size()) return;
					if(pickObject != null){ 
						pickObject.showEdit(idx);
						return;
					}
					if(idx >= dataSearch.getData().size()) return;
					String[] d = dataSearch.getData().get(idx);
					String guid = null;
					if(listConfig.getGuidIndex() >= 0 && d.length > listConfig.getGuidIndex())
						guid = d[listConfig.getGuidIndex()];
					// The guid is concatenated straight onto the configured view URL.
					String urlAddr = (listConfig.getViewUrl() + guid);
					
					String tagData = null;
					
					// Index 0 is never used as the tag column; with no tag the value "0" opens a
					// plain view page without a trace button.
					if(listConfig.getInsIndex() > 0 && d.length > listConfig.getInsIndex())
						tagData = d[listConfig.getInsIndex()];
					
					if(tagData == null) tagData = "0";
					toWebPage(urlAddr, tagData);
				}
			});
		}
		
		// 启动后台任务,自动抓取数据
		if(url != null) {
			// WAIT_AFTER_FETCH makes the task fetch once and then wait for doResume; the page size
			// of 12 matches the "fewer than 12 rows" end test in doFetchAction.
			httpFetch = new HttpFetch(url, this, 1);
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
			httpFetch.addHeader("pageSize", "" + 12);
			// 设置查询参数
			
			String guid = activity.getIntent().getStringExtra("guid");
			if(guid != null)
				httpFetch.addParamAndValue("guid", guid);
			httpFetch.startTask();
		}
		else
			statusBar.setText("数据加载失败，未配置数据获取URL");		
		
		main.addView(listView);

		
		// Added after the list so it lies above it in the FrameLayout.
		if(pickObject != null) pickObject.addTotalButton();				
		ViewSizeObserve.createViewSizeObserve(main, 9001, header_addHeight);
		
		return main;
	}
	
    /**
     * Chooses between two modes: null or empty tag data opens a "new item" page whose send button
     * runs the page's sendNew script; otherwise a view page opens, with ProcTraceButton and the
     * tag data unless the tag is "0". The WebParameter is reused, so each branch sets every field
     * it depends on. It reaches MainWebActivity through the static TempSaveObject field, with
     * request code 1000.
     */
    private void toWebPage(String urlAddr, String tagData)
    {
    	if(webParameter == null) webParameter = new WebParameter();
		webParameter.setRemainWebHead(false);
		if(tagData == null || "".equals(tagData)){
			webParameter.setTitle(listConfig.getAddTitleName());
			webParameter.setRightButtonName("发送");
			webParameter.setNativeAlert(true);
			webParameter.setRightViewClass(null);
			webParameter.setTagData(null);
			webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
			webParameter.setWfProcess(true);
		}
		else{
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(listConfig.getViewTitleName());
			webParameter.setWfProcess(false);
			webParameter.setNativeAlert(false);
			if(!"0".equals(tagData)){
				webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
				webParameter.setTagData(tagData);
			}
			else{
				webParameter.setRightViewClass(null);
				webParameter.setTagData(null);
			}
		}
		webParameter.setUrl(urlAddr);    	
        Intent intent = new Intent();
        intent.setClass(activity.getBaseContext(), MainWebActivity.class);
        TempSaveObject.webParameter = webParameter;
        activity.startActivityForResult(intent, 1000);
        // 切换窗口动画设置
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);    	
    }	
	
    public void doResume(){
    	// Switching to CONTINUE_AFTER_FETCH before resuming lets fetching go on while the screen
    	// is visible; doPause switches back to waiting.
    	if(httpFetch != null) {
    		httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
    		httpFetch.doResume();
    	}
    }
    
    public void endTask(){
    	if(httpFetch != null) httpFetch.endTask();
    }
    
    public void doPause(){
    	if(httpFetch != null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
    }
    
	@Override
	public void doFetchAction(int flag, int fetchStatus, String resultStr) {
		if(dataSearch.getData().size() > 0)
			showStatusBarTopLine(true);
		// A non-zero status leaves the loaded rows untouched and only shows the error text.
		if(fetchStatus != 0){
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		try {
			
			ArrayList<String[]> dataList = XmlParser.readXmlData(resultStr);
			if(pickObject != null){
				// When PickObject reports its selections set up from this response, the guid
				// parameter is dropped so later requests no longer send it.
				if(pickObject.initSelectedItems(dataList)){
					httpFetch.removeParam("guid");
				}
			}
			ArrayList<String[]> data = dataSearch.getData();
			
			// refresh sets the clear mark, so the first response after it replaces the rows
			// instead of appending; the mark is reset at the end of this block.
			if(dataSearch.hasClearMark()){
				data.clear();
			}
			for(int idx = 0; idx < dataList.size(); idx++){
				data.add(dataList.get(idx));
			}
			// The scroll listener is attached once, only after some rows exist, so paging cannot
			// be triggered on an empty list.
			if(data.size() > 0 && !isAddList){				
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			// A short page means the last page. Example: 30 rows arrive as 12, 12, 6 and the third
			// page ends loading with "共30条"; with exactly 24 rows the end is found by a third,
			// empty page.
			if(dataList.size() < 12){ // 表示数据全部加载完毕
				if(data.size() > 0)
					showStatusBarTopLine(true);
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + data.size() + "条。");				
				dataSearch.setEnd(true);
			}
			if(dataSearch.hasClearMark())
				dataSearch.setClearMark(false);
		} catch (Exception e) {
			Log.e("test1", "" + e.getMessage(), e);
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
			notifyDataChange();
			return;
		}
		try {
			if(adapter != null) adapter.notifyDataSetChanged();
		} catch (Exception e) {
			
		}
		// While more pages remain, the footer text is cleared until the next scroll loads more.
		if(!dataSearch.isEnd())
			statusBar.setText("");
	}
	
	// 设置列表底部条分割线的是否显示
	private void showStatusBarTopLine(boolean isShow){
		if(divPad == null) return;
		if(isShow)
			divPad.setVisibility(View.VISIBLE);
		else
			divPad.setVisibility(View.GONE);
	}
	
	public int getDip2Pix(double dip){
		// Rounds half up: 15dp at density 1.5 gives 22.5 + 0.5 = 23 pixels.
		return (int)(dip * scale + 0.5);
	}
	
	// 定义列表披露的内部类
	class ListAdapter extends BaseAdapter {
	    private Context context = null;
	    private UserIconManage.IconContext iconContext = null;
	    private int cellPadding = 0;
	    /**
	     * These initializers call getDip2Pix, so the adapter may only be built after scale is read
	     * in getView.
	     */
	    private int cellMinHeight = getDip2Pix(81);
	    private int contentLeftMargin = getDip2Pix(70);
	    
		public ListAdapter(Context context){
			this.context = context;
			iconContext = uim.newIconContext(this.context, scale, listConfig.getIconType());				
			cellPadding = getDip2Pix(12);			
			uim.setOnDownloadListener(onDownloadListener);
			
		}
		
		@Override
		public int getCount() { return dataSearch.getData().size(); }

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
			String[] data = this.getItem(position);
			
			FrameLayout view = null;
			FrameLayout contentLayout = null;
			if (convertView == null) {
				view = new FrameLayout(context);
				int cellWidth = 0;
				int cellHeight = 0;
				
				if(listConfig.getListStyle() == 0){ //传统单层底线样式
					cellWidth = screenWidth;
					cellHeight = listConfig.getCellHeight();
					view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					view.setPadding(0, 0, 0, cellPadding);
					view.setBackgroundColor(Color.parseColor("#FAFAFA"));
					contentLayout = view;
				}
				else if(listConfig.getListStyle() == 1){ //带阴影的白条样式					
					view.setBackgroundColor(Color.parseColor("#F0F0F0"));
					cellWidth = screenWidth - cellPadding * 2;
					// In style 1 the cell is inset by cellPadding on the left, top and right, so
					// width loses two paddings and height one.
					cellHeight = listConfig.getCellHeight() - cellPadding;
					GradientDrawable shape = UITools.createShape(getDip2Pix(5), "#FFFFFF");
					
					contentLayout = new FrameLayout(context);
					contentLayout.setBackground(shape);
					contentLayout.setPadding(0, 0, 0, cellPadding);
					
					FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					contentParams.topMargin = cellPadding;
					contentParams.rightMargin = cellPadding;
					contentParams.leftMargin = cellPadding;
					contentLayout.setLayoutParams(contentParams);
					view.addView(contentLayout);
				}
							
				if(elementContext == null)
					elementContext = new ElementContext(activity, uim, iconContext);
				elementContext.setWidth(cellWidth);
				elementContext.setHeight(cellHeight);
				elementContext.setContentView(contentLayout);
				// builderView adds the row's child views to contentLayout; the view index it
				// leaves in ElementContext is stored on the cell's tag.
				listConfig.builderView(elementContext);					
				
				if(pickObject != null) pickObject.addCellView(context, contentLayout);
				
				// The tag holds the view index plus 1000 and is decoded again below for both new
				// and recycled cells.
				view.setTag(elementContext.getViewIndex() + 1000);
				
			} else {
				
				if(listConfig.getListStyle() == 0){
					view = (FrameLayout)convertView;
					contentLayout = view;
				}
				else if(listConfig.getListStyle() == 1){
					view = (FrameLayout)convertView;
					// In style 1 the content sits in the cell's first child rather than in the
					// cell itself.
					contentLayout = (FrameLayout)view.getChildAt(0);
				}
			}
			
			int vIndex = (Integer)view.getTag() - 1000;
			// The shared context must be pointed at this row's content and view index before
			// setValue fills it with the row's data.
			elementContext.setContentView(contentLayout);
			elementContext.setViewIndex(vIndex);
			listConfig.setValue(elementContext, data);
			if(pickObject != null){
				pickObject.setCellViewData(contentLayout, position);
			}
			return view;
		}
	};
	
	private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener(){
		public void finishDownload(int requestId, String[] filePath) {
			try {
				if(adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) {}
		}
	};
	
	/**
	 * When scrolling stops with the footer as the last visible item, the next page is requested
	 * with index equal to the rows already loaded. Example: 24 rows loaded gives url +
	 * "&index=24".
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		public void onScrollStateChanged(AbsListView arg0,int scrollState) {
			if(dataSearch.isEnd()) return;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};
	
	// 新的查询逻辑-------------------------------------------
	private float scale = 0;
	private boolean isAddList = false;
	private int txtWidth = 0;

	
	private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering happens inside DataSearch with no network request; only the list and
			// footer text are refreshed.
			dataSearch.setFilter(s.toString());
			try {
				if(adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) {}
	    	if(dataSearch.isEnd()){
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
				showStatusBarTopLine(dataSearch.getData().size() > 0);
			}
			else{
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
		}
	};
	
	private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String key) { // 用来实现搜索后端数据的功能
			// Blank keys are ignored; otherwise all parameters, including any guid, are replaced
			// by the key and the base URL is fetched again.
			if(key.trim().equals("")) return; // 搜索关键字为空不搜索后端数据
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();			
		}
	};
	
	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener(){
		public void cancel(){ // 搜索内容取消
			// Switches DataSearch back to method 0 and removes the fetch parameters, so later
			// pages are requested without the search key.
			dataSearch.setMethod(0);            
            try {
                if(adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {}
            httpFetch.removeParams();
            if(dataSearch.isEnd()){
                statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
            }
		}
	};
	
	public void refresh(){
		// Marks the rows for replacement and re-opens paging, then fetches the first page from the
		// base URL.
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}
	
	public void notifyDataChange(){
		try {
            if(adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception e) {}
	}
	
	protected boolean doKeyBack() {
		// True when not in pick mode, or when PickObject's isDoKeydown returns true.
		return pickObject == null || pickObject.isDoKeydown();
	}
}
