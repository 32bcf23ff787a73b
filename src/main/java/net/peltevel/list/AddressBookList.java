/*
 * Builds and runs a paged contact list screen. getView creates the header, search bar, list and
 * status footer once, then starts an HttpFetch whose replies come back through doFetchAction. That
 * callback appends the parsed rows to the shared dataSearch store, which the adapter, row click,
 * dial and search listeners all read. Later pages, server searches and department filters reuse
 * the same httpFetch by changing its URL and params and calling doResume. getView must run before
 * anything else, because it sets activity, scale, statusBar and httpFetch, which every other
 * method uses.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.AddrBookDetailActivity;
import net.peltevel.activity.SelectUserActivity;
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
import net.peltevel.tools.ViewSizeObserve;

public class AddressBookList implements HttpFetchAction {
	/**
	 * First-page URL; scrolling appends "&index=" with the loaded row count, while the filter
	 * methods reset to this same literal to restart from the first page.
	 */
	private final static String FETCH_URL = "fetch/loaddata.jsp?idx=11";
	
	/**
	 * Screen size in pixels, read once in getView; most horizontal positions below are derived
	 * from w.
	 */
	private int w = 0;
	private int h = 0;
	private Activity activity;
	
	private DataSearch dataSearch = new DataSearch(7, new int[]{0,1}); 
	private TopNavigator header;
	private LinearLayout main = null;
	private ListView listView = null;
	private InnerListAdapter adapter = null;
	private TextView statusBar;
	
	private HttpFetch httpFetch = null;
	/**
	 * leftMargin (15 dip) places the avatar; leftContentMargin (75 dip) is the text column, and
	 * the list divider and footer line are inset by it so they start under the text rather than
	 * the avatar.
	 */
	private int leftMargin = 0;
	private int leftContentMargin = 0;
	private View divPad; //状态栏的分隔线
	private FrameLayout searchView = null;
	/**
	 * Built lazily by showMenuActions and null until then, which is why closeDeptFilter checks for
	 * null.
	 */
	private FrameLayout menuPanel = null;
	
	/**
	 * Hides the soft keyboard before finishing, since the search bar may still hold focus when the
	 * back button is pressed.
	 */
	private View.OnClickListener backClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			activity.finish();
		}
	};

	/**
	 * Builds the screen on the first call and returns the same cached layout afterwards, so the
	 * activity passed to later calls is ignored.
	 */
	public View getView(Activity activity)
	{
		if(main!=null)
			return main;
		
		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale must be set here, before any getDip2Pix call and before InnerListAdapter is built,
		// because both use it.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		txtWidth = this.getDip2Pix(200);
		leftContentMargin = this.getDip2Pix(75);
		leftMargin = this.getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(w,ViewGroup.LayoutParams.FILL_PARENT);
		main.setLayoutParams(lp);
		
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle("公共通讯录");
		main.addView((View)header.getView());
		
		//将返回钮的单击事件注册上去
		header.setBackOnClickListener(backClick);
		
		int headerHeight = header.getHeight();
		
		
		listView = new ListView(activity);
		// 9001 is the id ViewSizeObserve looks up below, so the two must stay in step.
		listView.setId(9001);
		listView.setHorizontalScrollBarEnabled(false);
		//设置搜索框
		LinearLayout searchPanel = new LinearLayout(activity);
		// The bar receives the header and list, and its head view is put into the list header
		// panel below; the filter button and department label are later added into that same
		// searchView.
		CySearchBar searchBar = new CySearchBar(activity, header, listView);//构建的过程中，已经创建好searchView
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		
		searchView = (FrameLayout)searchBar.getHeadView();
		searchPanel.addView(searchView);
		searchPanel.setBackgroundColor(Color.parseColor("#E7E7E7"));
		
		// The filter button exists only for server revisions above 12. The menu and
		// clearDeptFilter are reached only through its click, so they can rely on id 4999 being
		// present.
		if(MainPageActivity.serverRevision > 12){
			//添加一个图标，用于单位过滤
			ImageView button = new ImageView(activity);
			button.setImageResource(R.drawable.nofilter);
			button.setId(4999);
	        
	        // The button sits near the right edge. For example, w=1080 and density 3 give
	        // leftMargin 32 and 45 dip = 135, so fl_lp.leftMargin = 1080-32-135 = 913.
	        int leftMargin = (int)(w*0.03);
	        FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(this.getDip2Pix(50), this.getDip2Pix(44));
	        fl_lp.gravity = Gravity.CENTER_VERTICAL;
	        fl_lp.leftMargin = w - leftMargin - this.getDip2Pix(45);
	        button.setLayoutParams( fl_lp );
	        
	        int btnPadding = this.getDip2Pix(15.5);
	        int btnPadding2 = this.getDip2Pix(12.5);
	        button.setPadding(btnPadding, btnPadding2, btnPadding, btnPadding2);
	        searchView.addView(button);
	        
	        button.setOnClickListener(filterClick);
		}
		

		// The search panel becomes list position 0. It has no Integer tag, so the item click
		// listener ignores it.
		listView.addHeaderView(searchPanel);
		listView.setHeaderDividersEnabled(false);
		// A ColorDrawable with no color is transparent, so pressed rows show no highlight.
		listView.setSelector(new ColorDrawable());

		
		
		adapter = new InnerListAdapter(activity);
		listView.setAdapter(adapter);
		lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.FILL_PARENT);
		listView.setLayoutParams(lp);
		
		ColorDrawable       sage   = new ColorDrawable(Parameter.sepratorColor);
	    InsetDrawable       inset  = new InsetDrawable(sage, leftContentMargin, 0,0,0);
	    
	    listView.setDivider(inset);
	    listView.setDividerHeight(1);
	    
	    //添加底部面板
	    FrameLayout footer = new FrameLayout(activity);
	    
	    // Footer height is the bottom navigator value plus 70, converted from dip, so the status
	    // text stays clear of the bottom of the screen.
	    lp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams)lp).height = this.getDip2Pix(MainPageActivity.bottomNavigator + 70);
	    
	    
	    statusBar = new TextView(activity);
	    statusBar.setText("数据加载中...");
	    statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
	    
	    statusBar.setGravity(Gravity.CENTER);
	    statusBar.setTextColor(Color.parseColor("#a0a0a0"));
	    statusBar.setLayoutParams(lp);
	    footer.addView(statusBar);
	    
	    //状态栏顶部的分隔线
		divPad = new View(activity);
		lp = new FrameLayout.LayoutParams( w, ViewGroup.LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams)lp).width = w;
		((FrameLayout.LayoutParams)lp).height = 1;
		((FrameLayout.LayoutParams)lp).leftMargin = leftContentMargin;
		
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(lp);
	    footer.addView(divPad);
	    
	    listView.setBackgroundColor(Parameter.mainColor);
	    
	    listView.addFooterView(footer);
	    listView.setFooterDividersEnabled(false);
	    // Rows store their data index as a tag in InnerListAdapter.getView. The header and footer
	    // carry none, so taps on them return early.
	    listView.setOnItemClickListener(new ListView.OnItemClickListener()
	    {
	    	public void onItemClick(AdapterView<?> arg0, View v,
					int position, long arg3)
	    	{
				//没有标记的行不处理
				Integer p = (Integer)v.getTag();
				if(p == null)
					return;
				
				int index = p.intValue();
				
				ArrayList<String[]> data = dataSearch.getData();
				// Guards against a tag left over from before the data was cleared or replaced.
				if(data.size() <= index)
					return;
				
				String[] item = data.get(index);
				Intent intent = new Intent();
				intent.putExtra("param", item);
				intent.setClass(activity, AddrBookDetailActivity.class);
				activity.startActivity(intent);
				
				//页面切换动画
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	    	}
	    });
	    

		
		// The server is asked for 12 rows per page. doFetchAction treats a reply with fewer than
		// 12 rows as the last page.
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		httpFetch.addHeader("pageSize", "12");
		
		// The first fetch starts in WAIT_AFTER_FETCH mode; doResume switches it to
		// CONTINUE_AFTER_FETCH and doPause switches it back.
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.setTitle("获取通讯录");
		httpFetch.startTask();
		
		main.addView(listView);
		
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
		
		
		return main;
	}
	
	//点击过滤按钮
	private final View.OnClickListener filterClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			//选择部门或显示过滤菜单
			filterAction();
			
		}
	};
	
	//执行过滤部门
	private void filterAction()
	{
		// No department chosen yet opens the department picker directly. Once one is active, a
		// small menu offers either clearing it or picking another.
		if(searchHierarchy == null)
		{
			//选择部门
			selDepartment();
		}
		else
		{
			//显示部门管理菜单
			showMenuActions();
		}
	}
	
	//选择部门
	private void selDepartment()
	{
		// Hides the popup menu first, so it is not left open over the screen when this activity
		// comes back.
		closeDeptFilter();
		
		Intent intent = new Intent();
		intent.setClass(activity, SelectUserActivity.class);		
		String[] param = new String[]{"fetch/getcsvdept.jsp", "d"};
		intent.putExtra("param", param);
		// 2018 is the request code under which SelectUserActivity's result returns to the
		// activity.
		activity.startActivityForResult(intent, 2018);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		return;	
	}
	
	//按选中的部门过滤
	public void doDeptFilter(String dept)
	{
		// Expects text with a comma and a slash. For example "x,0102/Sales" gives the hierarchy
		// "0102" and the label "部门：Sales". A string lacking either one is ignored and leaves the
		// filter unchanged.
		int start = dept.indexOf(",");
		int end = dept.indexOf("/");
		if(start == -1 || end == -1)
			return;
		
		searchHierarchy = dept.substring(start+1, end);
		
		// The label (id 4998) is created once inside searchView, centered between 50 dip plus 3%
		// margins on both sides, and only shown again on later filters.
		TextView deptLabel = (TextView)main.findViewById(4998);
		if(deptLabel == null)
		{
			
			deptLabel = new TextView(activity);
			int leftMargin2 = this.getDip2Pix(50) + (int)(w*0.03);
	        FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(w-leftMargin2*2, ViewGroup.LayoutParams.WRAP_CONTENT);
	        fl_lp.leftMargin = leftMargin2;
	        fl_lp.height = this.getDip2Pix(28);
	        
	        fl_lp.topMargin = (int)(w*0.023);
	        deptLabel.setLayoutParams( fl_lp );
	        deptLabel.setGravity(Gravity.CENTER);
			
			deptLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			deptLabel.setTextColor(Color.GRAY);
			deptLabel.setId(4998);
			deptLabel.setBackgroundColor(Color.parseColor("#F5F5F5"));
			
			searchView.addView(deptLabel);
		}
		else
			deptLabel.setVisibility(View.VISIBLE);
		
		deptLabel.setText("部门："+dept.substring(end+1));
		
		ImageView imageView = (ImageView)main.findViewById(4999);
		if(imageView != null)
			imageView.setImageResource(R.drawable.filter);
		
		//刷新单位的通讯录
		dataSearch.setMethod(0);
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		statusBar.setText("数据加载中...");
		
		// The old params are dropped and only hie is kept, so the department filter replaces any
		// server search term.
		httpFetch.clearParams();
		httpFetch.addParamAndValue("hie", this.searchHierarchy);
		httpFetch.changeFetchUrl("fetch/loaddata.jsp?idx=11");
		httpFetch.doResume();
	}
	
	//清除部门过滤
	private void clearDeptFilter()
	{
		// Undoes doDeptFilter in the same order: hide the label, restore the unfiltered icon,
		// reload from the first page without the hie parameter, then close the menu.
		TextView deptLabel = (TextView)searchView.findViewById(4998);
		if(deptLabel != null)
			deptLabel.setVisibility(View.GONE);
		
		ImageView imageView = (ImageView)main.findViewById(4999);
		imageView.setImageResource(R.drawable.nofilter);
		
		//重新过滤
		this.searchHierarchy = null;
		dataSearch.setMethod(0);
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		statusBar.setText("数据加载中...");
		
		httpFetch.clearParams();
		httpFetch.changeFetchUrl("fetch/loaddata.jsp?idx=11");
		httpFetch.doResume();
		
		//关闭菜单
		closeDeptFilter();
	}
	
	//关闭部门过滤菜单
	private void closeDeptFilter()
	{
		if(menuPanel != null)
			menuPanel.setVisibility(View.GONE);
	}
	
	//显示菜单
	private void showMenuActions()
	{
		// The overlay is built once. Later calls only make it visible again, so its position
		// reflects the header and search heights at the first call.
		if(this.menuPanel != null){
			menuPanel.setVisibility(View.VISIBLE);
			return;
		}
				
		//显示菜单
		menuPanel = new FrameLayout(activity);
		// The overlay covers the whole window in black at alpha 30 out of 255, lightly dimming the
		// screen behind the menu.
		FrameLayout.LayoutParams panel_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		menuPanel.setLayoutParams( panel_lp );
		
		menuPanel.setBackgroundColor(Color.parseColor("#000000"));
		menuPanel.getBackground().setAlpha(30);
		
		// Tapping outside the menu box hides the overlay; the menu rows have their own listeners.
		menuPanel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				menuPanel.setVisibility(View.INVISIBLE);
			}
		});
				
		//三角指示
		int topMargin = header.getHeight();
		topMargin += searchView.getHeight();
		
		int baseSize = this.getDip2Pix(12);
		int baseSize2 = this.getDip2Pix(6);
		int leftMargin = (int)(w*0.03);
		TrigonView trigon = new TrigonView(activity, Color.WHITE);
		trigon.setDirection(TrigonView.DIRECTION_UP);
		FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(baseSize, baseSize2);
		fl_lp.topMargin = topMargin;
		fl_lp.leftMargin = w - leftMargin - getDip2Pix(26);
		trigon.setLayoutParams( fl_lp );
		menuPanel.addView(trigon);
		
		//菜单
		FrameLayout menuContent = new FrameLayout(activity);
		menuContent.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF"));
		fl_lp = new FrameLayout.LayoutParams(getDip2Pix(135), getDip2Pix(140));
		// The 135 dip wide box starts 145 dip from the right edge, leaving a 10 dip gap on the
		// right.
		fl_lp.leftMargin = w-getDip2Pix(145);
		fl_lp.topMargin = topMargin + baseSize2;
		menuContent.setLayoutParams( fl_lp );
		menuPanel.addView(menuContent);
		
		TextView label_all = new TextView(activity);
		label_all.setGravity(Gravity.CENTER_VERTICAL);
		label_all.setText("所有部门");
		label_all.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		label_all.setTextColor(Color.GRAY);
		fl_lp = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(50));
		fl_lp.leftMargin = getDip2Pix(25);
		fl_lp.topMargin = getDip2Pix(15);
		label_all.setLayoutParams( fl_lp );
		menuContent.addView(label_all);
		
		label_all.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//清除部门过滤条件
				clearDeptFilter();
			}
		});
		
		
		int divHeight = getDip2Pix(0.5f);
		//分隔线
		View labelLine = new View(activity);
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, divHeight);
		ll_lp.topMargin = getDip2Pix(70);
		labelLine.setLayoutParams(ll_lp);
		labelLine.setBackgroundColor(Color.parseColor("#A0A0A0"));
		menuContent.addView(labelLine);
		
		TextView label_downDownload = new TextView(activity);
		label_downDownload.setGravity(Gravity.CENTER_VERTICAL);
		label_downDownload.setText("部门选择");
		label_downDownload.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		label_downDownload.setTextColor(Color.BLACK);
		fl_lp = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(50));
		fl_lp.leftMargin = getDip2Pix(25);
		fl_lp.topMargin = getDip2Pix(75);
		label_downDownload.setLayoutParams( fl_lp );
		menuContent.addView(label_downDownload);
		
		label_downDownload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//选择部门
				selDepartment();
			}
		});
		
		// The overlay is added on top of the activity's content view instead of inside main, so it
		// floats above the whole screen.
		activity.addContentView (menuPanel,panel_lp);
	}

	/**
	 * Passes lifecycle resume on to the fetcher. The null check covers calls made before getView
	 * has created it.
	 */
	public void doResume()
	{
		if(httpFetch != null)
		{
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	/**
	 * Stops the fetcher's task; does nothing if getView never ran.
	 */
	public void endTask()
	{
		if(httpFetch != null){
			httpFetch.endTask();
		}
	}

	/**
	 * Returns the fetcher to the same WAIT_AFTER_FETCH mode it was created with, without stopping
	 * it.
	 */
	public void doPause()
	{
		if(httpFetch != null)
		{
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	
	/**
	 * Ensures the scroll listener is attached only once, on the first load that produced any rows.
	 */
	private boolean isAddList = false;
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			if (arg1 + arg2 == arg3 && !flag)
			{
				flag = true;
			}
			else
				flag = false;
		}

		boolean flag = false;

		// Loads the next page when scrolling stops with the footer in view. getCount includes the
		// header and footer, so count-1 is the footer position.
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			//所有数据都刷新完毕
			if(dataSearch.isEnd()){
				return;
			}
			
			//滚动条居底部
			if (scrollState == SCROLL_STATE_IDLE
					&& listView.getLastVisiblePosition() == listView
							.getCount() - 1)// 滚动到最底端了
			{
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("数据加载中...");

				// The offset is the number of rows already held. For example, after two full
				// pages, 24 rows give "&index=24".
				httpFetch.changeFetchUrl(FETCH_URL+"&index=" + dataSearch.getData().size());
				httpFetch.doResume();
			}
			listView.getFirstVisiblePosition();
		}
	};

	//控制状态栏分隔线是否显示
	private void showStatusBarTopLine(boolean isLine){
		if(isLine){
			divPad.setVisibility(View.VISIBLE);
		}
		else{
			divPad.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called back by HttpFetch with each reply. A non-zero code shows a red message and leaves the
	 * data untouched. Otherwise the XML rows are appended, or replace the old ones when the clear
	 * mark is set. A reply of fewer than 12 rows marks the end and shows the total.
	 */
	@Override
	public void doFetchAction(int idx, int fetchErrorCode, String result) {
		//表示已经加载过一次
		if(dataSearch.getData().size() > 0)
			showStatusBarTopLine(true);
		
		
		if (fetchErrorCode != 0){
			//数据加载失败
    		statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			
			return;
		}

		if (fetchErrorCode == 0){
			try
			{
				ArrayList<String[]> datas = XmlParser.readXmlData(result);
				
				ArrayList<String[]> data = dataSearch.getData();
				
				// The mark is reset right after use, so only the first reply after a filter change
				// replaces the data; later pages append.
				if(dataSearch.hasClearMark()){
					data.clear();
					dataSearch.setClearMark(false);
				}
				
				for(int i=0;i<datas.size();i++){
					String[] str = datas.get(i);
					data.add(str);
				}
				
				if(data.size()>0 && !isAddList)
				{
					listView.setOnScrollListener(listScroll);
					isAddList = true;
				}

				// Example: pages of 12, 12 and 5 rows end on the third reply with "共29条". An empty
				// first reply ends at once with 0.
				if(datas.size() < 12){
					if(data.size()>0)
						showStatusBarTopLine(true);

					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
					
					dataSearch.setEnd(true);
				}
			}
			catch(Exception e){
				Log.e("test1", "readXmlData failed", e);
				statusBar.setText("数据加载失败");
				statusBar.setTextColor(Color.RED);
				return;
			}

			try
			{
				// The list is refreshed only after parsing has succeeded; a parse failure returns
				// above with the old rows still shown.
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception e){}
			
			// While more pages remain the status text is cleared, and scrolling to the footer
			// shows "数据加载中..." again.
			if(!dataSearch.isEnd()){
				statusBar.setText("");
			}
		}

	}
	

	//拨号
	private void dial(View sender) {
		// The phone icon is a direct child of the row, so the parent's tag is the row's data index
		// set in getView.
		View ll_parent = (View)sender.getParent();
		Integer index = (Integer)ll_parent.getTag();
		
		String[] item = dataSearch.getData().get(index);
		
		// Column 4 is used unless it holds "无", then column 6. The icon is invisible when both
		// hold "无", which is how the adapter avoids a tap with no number.
		String tel = null;
		//优先使用第一个号码
		if(!"无".equals(item[4]))
			tel = item[4];				
		else if(!"无".equals(item[6]))
			tel = item[6];
		
		// ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
		// placing the call.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel));
		activity.startActivity(intent);
	}
	
	// 适配器
	private class InnerListAdapter extends BaseAdapter
	{
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		
		/**
		 * Registers this class's download listener on the shared icon manager, so icons that
		 * finish downloading trigger a list refresh.
		 */
		public InnerListAdapter(Context context) {
			super();
			this.context = context;
			iContext = uim.newIconContext(context ,scale );
			
			uim.setOnDownloadListener(onDownloadListener);
		}
		public int getCount() {
			return dataSearch.getData().size();
		}
		public String[] getItem(int position) {
			return dataSearch.getData().get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String[] cdata = this.getItem(position);

			// Only "女" in column 2 maps to "2"; every other value, including null, maps to "1".
			String gender = "女".equals(cdata[2])? "2":"1";
			
			
			boolean noPhone = false;
			if("无".equals(cdata[4]) && "无".equals(cdata[6]))
				noPhone = true;
			
			FrameLayout rowView;
			
			// New rows get child views with ids 1000 to 1003, and the reuse branch below finds
			// them by those same ids, so the ids and view types must match.
			if(convertView==null)
			{
				rowView = new FrameLayout(context);
				
				int topMargin = getDip2Pix(12);
				int topMargin2 = (int)(topMargin * 1.2);
				//姓名
				TextView headText = new TextView(context);
				headText.setId(1000);
				headText.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				fl_lp.topMargin = topMargin;
				fl_lp.leftMargin = leftContentMargin; 
				headText.setLayoutParams(fl_lp);
				
				headText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				headText.setText(cdata[0]);
				rowView.addView(headText);
				
				//头像
				FrameLayout iconView = null;
				// With a null view the manager creates a new icon view; the reuse branch passes
				// the existing one to be refilled for cdata[7].
				iconView = uim.getIconViewById(iContext, null, cdata[7], "0", gender);
				
				iconView.setId(1001);
				fl_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				fl_lp.leftMargin = leftMargin; 
				fl_lp.topMargin = topMargin2;
				fl_lp.bottomMargin = topMargin;
				
				iconView.setLayoutParams( fl_lp );
				rowView.addView(iconView);
				
				//部门及职务
				TextView contentText = new TextView(context);
				contentText.setId(1002);
				contentText.setTextColor(Color.parseColor("#909090"));
				contentText.setLineSpacing(0, (float) 1.2); 
				fl_lp = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(20));
				fl_lp.topMargin = getDip2Pix(41);
				fl_lp.leftMargin = leftContentMargin; 
				fl_lp.rightMargin = getDip2Pix(15);
				fl_lp.bottomMargin = topMargin;
				
				contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				String title = cdata[3];
				// Column 3 is followed by " - " and column 1 when column 1 is not null. For
				// example "A" and "B" give "A - B".
				if(cdata[1] != null)
					title += " - " + cdata[1];
				contentText.setText(title);
				rowView.addView(contentText);
				contentText.setLayoutParams( fl_lp );
				
				//添加图标，是否显示，根据是否有电话号码
				ImageView phone = new ImageView(context);
				phone.setImageResource(R.drawable.phone);
		        phone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		        phone.setId(1003);
		        fl_lp = new FrameLayout.LayoutParams(getDip2Pix(50),getDip2Pix(50));
		        fl_lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		        fl_lp.rightMargin = getDip2Pix(10);
		        phone.setLayoutParams( fl_lp );
		        rowView.addView(phone);
		        
		        if(noPhone)
		        	phone.setVisibility(View.INVISIBLE);
				
				phone.setOnTouchListener(new View.OnTouchListener()
				{
					// Dials on ACTION_DOWN and returns true to consume the touch, so the row's
					// item click does not also open the detail page.
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction()==MotionEvent.ACTION_DOWN)
							dial(v);
						return true;
					}
				});
				
				// The tag is how the item click and dial map a row back to its data index.
				rowView.setTag(position);
			}
			else
			{
				// Recycled rows keep their old child views; every field is overwritten, and
				// visibility is set both ways, so nothing from the previous position shows
				// through.
				rowView = (FrameLayout)convertView;
				TextView headText = (TextView)rowView.findViewById(1000);
				headText.setText(cdata[0]);
				
				FrameLayout iconView = (FrameLayout)rowView.findViewById(1001);
				uim.getIconViewById(iContext, iconView, cdata[7], "0", gender);
				
				TextView tmp = (TextView)rowView.findViewById(1002);
				String title = cdata[3];
				if(cdata[1] != null)
					title += " - " + cdata[1];
				tmp.setText(title);
				
				//添加图标，是否显示，根据是否有电话号码
				ImageView phone = (ImageView)rowView.findViewById(1003);
		        if(noPhone)
		        	phone.setVisibility(View.INVISIBLE);
		        else
		        	phone.setVisibility(View.VISIBLE);
		        
				//复用的行对应新的位置，需更新标记
				rowView.setTag(position);
			}
			
			
			return rowView;
		}
	};
	
	private int txtWidth = 0; 
	private float scale = 0;
	
	/**
	 * Converts dip to pixels rounded to nearest. For example, scale 1.5 and 15 dip give 22.5+0.5 =
	 * 23; 0.5 dip gives 1.25, stored as 1.
	 */
	public int getDip2Pix(double dip){
		return (int) (dip * scale + 0.5f);
	}
	
	private UserIconManage uim = new UserIconManage();
	/**
	 * Redraws the list when an avatar download completes, so rows drawn with a placeholder pick up
	 * the real image.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener()
	{
		@Override
		public void finishDownload(int method, String[] cData) {
			try
			{
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception e){}

		}
	};
	
	/**
	 * The department hierarchy code taken from doDeptFilter; null means no department filter. It
	 * decides between picker and menu and is added to searches.
	 */
	private String searchHierarchy = null;
	
	//搜索条相关
	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener()
	{
		// Runs a server search by name, keeping the department filter when one is set. Blank or
		// whitespace-only text is ignored.
		public void doSearch(String text) {
			//空字符串不搜索
			if(text.trim().equals(""))
				return;
			
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			
			//Search from server
			httpFetch.clearParams();
			httpFetch.addParamAndValue("name1", text);
			if(searchHierarchy != null)//选择了单位过滤
				httpFetch.addParamAndValue("hie", searchHierarchy);
			
			// The search always asks from the first page, with no index offset.
			httpFetch.changeFetchUrl(FETCH_URL);
			
			httpFetch.doResume();
		}
	};
	
	//关闭搜索
	private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener()
	{
		// Returns to the list mode and redraws it. If all pages were loaded, the total count
		// message is restored.
		public void cancel() {

			dataSearch.setMethod(0);
			try
			{
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception e){}
			
			httpFetch.removeParams();
			if(dataSearch.isEnd())
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
		}
	};
	//文本变化了，则过滤
	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener()
	{
		public void onTextChanged(CharSequence s, int start, int before,int count)
		{
			// Each keystroke updates the filter in dataSearch and redraws. The status line shows
			// the total and separator only once all pages are loaded, and is blank otherwise.
			dataSearch.setFilter(s.toString());

			try{
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception e){}
			
			//更新状态栏
			if(dataSearch.isEnd())
			{
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");	
				showStatusBarTopLine(dataSearch.getData().size()>0?true:false);
			}
			else
			{
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
		}
	};
}
