/*
 * Builds a paged, searchable list of records fetched over HTTP, drawn as white rounded cards with
 * a user icon and labelled value rows. getView builds the layout once, attaches the adapter and
 * starts an HttpFetch. Each fetch result comes back through doFetchAction, which parses XML rows
 * into the shared DataSearch store and refreshes the adapter. Scrolling to the footer while idle
 * asks for the next page by passing the current row count as the index. Search, cancel and a
 * deferred refresh all reuse the same fetch URL with changed parameters, and tapping a card opens
 * a web detail page.
 */
package net.peltevel.assets.list;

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
import android.view.ViewGroup.LayoutParams;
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
import net.peltevel.assets.AssetsDetailButton;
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

/**
 * Implements HttpFetchAction so the fetch delivers its results to doFetchAction; the
 * I_AssetsDataView methods let the host page show, hide, resize, search and mark this list dirty.
 */
public class ReturnedList implements HttpFetchAction, I_AssetsDataView {
	/**
	 * Base query for every fetch; paging appends "&index=<rows held>" and search adds a "key"
	 * parameter instead.
	 */
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=a08.4";
	
	/** 宽度 **/
	private int w = 0;
	/** 高度 **/
	private int h = 0;

	/** 数据查找 **/
	private DataSearch dataSearch = new DataSearch(0, new int[]{3, 4, 5, 6, 7});
	/** 主体对象 **/
	private LinearLayout main = null;
	/** 列表对象 **/
	private ListView listView = null;
	/** 状态栏 **/
	private TextView statusBar;
	/** listview adapter **/
	private ListAdapter adapter = null;
	/** HTTPFETCH对象 **/
	private HttpFetch httpFetch = null;
	/** 数据区域的边距  **/
	private int leftMargin = 0;
	/** 标识是否滚轴事件 **/
	private boolean isAddList = false;
	/** 用户头像管理 **/
	private UserIconManage uim = new UserIconManage();
	/** Activity **/
	private Activity activity;
	
	/**
	 * Registered by the ListAdapter constructor; when icons finish downloading, the visible rows
	 * are rebound so getView picks up the newly available images.
	 */
	private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int dataindex, String[] users) {
			try {
				if (adapter!=null) adapter.notifyDataSetChanged();  //刷新本地图像
			} catch (Exception e) {
			}
		}
	};
	
	@Override
	public ListView getListView() {
		return this.listView;
	}

	@Override
	public void actionAfterDone() {
	}
	
	/**
	 * 滚轴触发事件
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once a short page has set the end flag, scrolling never requests more until refresh
			// clears it.
			if (dataSearch.isEnd()) return;

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 滚动到底部时加载下一页
				if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// ListView.getCount includes the footer, so this branch runs when the footer
					// status bar is the last visible row; with 16 rows held the URL becomes
					// FETCH_URL + "&index=16".
					httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
					// The results of this request arrive in doFetchAction, which appends them.
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
				flag = true;
			}
			else flag = false;
		}
	};
	
	/**
	 * Adapter类
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private int cellPadding = 0;
		private UserIconManage.IconContext iContext = null;
		/**
		 * Evaluated when the adapter is constructed, so scale must already be set (getView assigns
		 * it before creating the adapter), or this offset would be 0.
		 */
		private final int cLeftMargin = getDip2Pix(70);

		public ListAdapter(Context context) {
			this.context = context;
			// The icon context is built with the current screen density, so this also depends on
			// scale being set first.
			iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);   //获取图像对象引用
			cellPadding = getDip2Pix(12);
			uim.setOnDownloadListener(onDownloadListener);
		}

		@Override
		public int getCount() {
			// The count comes straight from the DataSearch store, so every change to the data or
			// its filter needs notifyDataSetChanged to take effect.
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
			// Each row array is read from index 1 to 10: entries 1 and 2 go to the icon lookup and
			// 3 to 10 fill the text views, so rows need at least 11 entries.
			String[] sm = getItem(position);
			LinearLayout layout;
			// A new row gets its whole view tree built here; recycled rows skip this and are only
			// rebound by child id below.
			if (convertView == null) {
				layout = new LinearLayout(context);
				layout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				// 显示内容
				int width = w-cellPadding*2;  //显示区域的宽度，非总宽度
				GradientDrawable gd = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				
				FrameLayout contentLayout = new FrameLayout(context);
				contentLayout.setBackground(gd);
				LinearLayout.LayoutParams cparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				cparam.topMargin = cellPadding;
				cparam.rightMargin = cellPadding;
				cparam.leftMargin = cellPadding;
				
				contentLayout.setLayoutParams(cparam);
				layout.addView(contentLayout);
				
				// First call passes null to get a new icon view; the rebinding step below passes
				// this view back to reuse it.
				FrameLayout userIcon = uim.getIconViewById(iContext, null, sm[1], sm[2]);   //获取用户图标对象，利用缓存
				// The ids 1001 to 1008 are unique within one card, so findViewById finds the same
				// children after the row is recycled.
				userIcon.setId(1001);
				FrameLayout.LayoutParams userLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				userLayout.topMargin = getDip2Pix(17);
				userLayout.leftMargin = leftMargin;
				userIcon.setLayoutParams(userLayout);
				contentLayout.addView(userIcon);

				TextView txt = new TextView(context);
				txt.setGravity(Gravity.CENTER_VERTICAL);
				txt.setId(1002);
				txt.setSingleLine();
				txt.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams nameLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				// The name line sits 15dp (the leftMargin value) from the card top, and the type
				// line below it sits 23dp lower.
				nameLayout.topMargin = leftMargin;
				nameLayout.leftMargin = cLeftMargin;
				txt.setLayoutParams(nameLayout);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				txt.setText(sm[3]);
				contentLayout.addView(txt);				
				
				txt = new TextView(context);
				txt.setGravity(Gravity.CENTER_VERTICAL);
				txt.setId(1003);
				txt.setSingleLine();
				txt.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams typeLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				typeLayout.topMargin = leftMargin + getDip2Pix(23);
				typeLayout.leftMargin = cLeftMargin;
				txt.setLayoutParams(typeLayout);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setText(sm[4]);
				contentLayout.addView(txt);

				txt = new TextView(context);
				txt.setId(1004);
				txt.setTextColor(Color.parseColor("#717171"));
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams timeLayout = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(20));
				timeLayout.topMargin = getDip2Pix(18);
				timeLayout.leftMargin = width-getDip2Pix(145); 
				txt.setLayoutParams(timeLayout);
				// Its text is only set in the rebinding step below.
				contentLayout.addView(txt);
				
				View divideLayout = new View(context);
				// A 0.5dp line at 65dp splits the header from the four label rows, which are
				// placed every 28dp from 76dp to 160dp.
				FrameLayout.LayoutParams divideLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDip2Pix(0.5f));
				divideLayoutParams.leftMargin = 0;
				divideLayoutParams.topMargin = getDip2Pix(65);
				divideLayout.setLayoutParams(divideLayoutParams);
				divideLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				contentLayout.addView(divideLayout);
				
				LetterSpacingTextView lst = new LetterSpacingTextView(context);
				lst.setText("资产分类：");
				FrameLayout.LayoutParams lsLayout = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				lsLayout.leftMargin = leftMargin; 
				lsLayout.topMargin = getDip2Pix(76);
				lst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lst.setTextColor(Color.parseColor("#909090"));
				lst.setLayoutParams(lsLayout);
				contentLayout.addView(lst);
				
				ImageView imageView = new ImageView(context);
				imageView.setImageResource(net.peltevel.R.drawable.zc);
				FrameLayout.LayoutParams ivLayout = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
				ivLayout.leftMargin = getDip2Pix(91);
				ivLayout.topMargin = getDip2Pix(76);
				imageView.setLayoutParams(ivLayout);
				contentLayout.addView(imageView);
				
				lst = new LetterSpacingTextView(context);
				lst.setId(1005);
				lst.setLetterSpacing(1.1F);
				lst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lsLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				lsLayout.leftMargin = getDip2Pix(114);
				lsLayout.topMargin = getDip2Pix(76);
				lst.setLayoutParams(lsLayout);
				lst.setTextColor(Color.parseColor("#505050"));
				contentLayout.addView(lst);

				txt = new TextView(context);
				lsLayout = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				lsLayout.leftMargin = leftMargin;
				lsLayout.topMargin = getDip2Pix(104);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setTextColor(Color.parseColor("#909090"));
				txt.setLayoutParams(lsLayout);
				contentLayout.addView(txt);
				txt.setText("资产名称：");
				
				lst = new LetterSpacingTextView(context);
				lst.setLetterSpacing(1.1F);
				lst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lst.setId(1006);
				// This value is 28dp narrower than the model and return rows below it.
				lsLayout = new FrameLayout.LayoutParams(width-getDip2Pix(128), getDip2Pix(20));
				lsLayout.leftMargin = getDip2Pix(91);
				lsLayout.topMargin = getDip2Pix(104);
				lst.setLayoutParams(lsLayout);
				lst.setTextColor(Color.parseColor("#505050"));
				contentLayout.addView(lst);
				
				txt = new TextView(context);
				lsLayout = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				lsLayout.leftMargin = leftMargin;
				lsLayout.topMargin = getDip2Pix(132);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setTextColor(Color.parseColor("#909090"));
				txt.setLayoutParams(lsLayout);
				contentLayout.addView(txt);
				txt.setText("资产型号：");
				
				lst = new LetterSpacingTextView(context);
				lst.setLetterSpacing(1.1F);
				lst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lst.setId(1007);
				lsLayout = new FrameLayout.LayoutParams(width-getDip2Pix(100), getDip2Pix(20));
				lsLayout.leftMargin = getDip2Pix(91);
				lsLayout.topMargin = getDip2Pix(132);
				lst.setLayoutParams(lsLayout);
				lst.setTextColor(Color.parseColor("#505050"));
				contentLayout.addView(lst);
				
				txt = new TextView(context);
				lsLayout = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				lsLayout.leftMargin = leftMargin;
				lsLayout.topMargin = getDip2Pix(160);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setTextColor(Color.parseColor("#909090"));
				txt.setLayoutParams(lsLayout);
				contentLayout.addView(txt);
				txt.setText("领用归还：");
				
				lst = new LetterSpacingTextView(context);
				lst.setLetterSpacing(1.1F);
				lst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lst.setId(1008);
				lsLayout = new FrameLayout.LayoutParams(width-getDip2Pix(100), getDip2Pix(20));
				lsLayout.leftMargin = getDip2Pix(91);
				lsLayout.topMargin = getDip2Pix(160);
				lsLayout.bottomMargin = getDip2Pix(12);
				lst.setLayoutParams(lsLayout);
				lst.setTextColor(Color.parseColor("#505050"));
				contentLayout.addView(lst);
			} else {
				layout = (LinearLayout) convertView;
			}
			// Runs for new and recycled rows alike, so text set while building is overwritten here
			// from the current position's data.
			FrameLayout contentLayout = (FrameLayout)layout.getChildAt(0);
			FrameLayout imageLayout = contentLayout.findViewById(1001);
			uim.getIconViewById(iContext, imageLayout, sm[1], sm[2]);

			TextView txt = contentLayout.findViewById(1002);
			txt.setText(sm[3]);
			
			txt = contentLayout.findViewById(1003);
			txt.setText(sm[4]);

			txt = contentLayout.findViewById(1004);
			txt.setText(sm[5]);

			LetterSpacingTextView lst = contentLayout.findViewById(1005);
			lst.setText(sm[6]);

			lst = contentLayout.findViewById(1006);
			lst.setText(sm[7]);
			
			lst = contentLayout.findViewById(1007);
			lst.setText(sm[8]);
			
			lst = contentLayout.findViewById(1008);
			// Two entries share one row, shown as "sm[9] / sm[10]".
			lst.setText(sm[9] + " / " + sm[10]);
			
			// The click listener reads this tag instead of the click position; the footer has no
			// tag, so tapping it is ignored.
			layout.setTag(position);
			return layout;
		}
	}//end adapter
	
	/** 文本宽度 **/
	private int txtWidth = 0;
	/** 屏幕密度 **/
	private float scale = 0;
	/** 判断数据是否发生改变 **/
	protected boolean isDataDirty = false;

	@Override
	public View getView(Activity activity, int height) {
		// The view is built only once; later calls return it and ignore the new activity and
		// height.
		if (main!=null) return main;
		
		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = height==-1?activity.getBaseContext().getResources().getDisplayMetrics().heightPixels:height;
		// scale feeds every getDip2Pix call, so it has to be set before any sizes are computed
		// below.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = w-getDip2Pix(120);
		leftMargin = getDip2Pix(15);

		// Body 部分
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		main.setLayoutParams(mainParams);

		// 列表
		
		listView = new ListView(activity);
		listView.setHorizontalScrollBarEnabled(false);
		// An empty ColorDrawable is transparent, so pressing a row shows no selector highlight.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(bodyParams);
		listView.setDivider(null);

		FrameLayout footerLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams footParams = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		footParams.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(footParams);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		footerLayout.addView(statusBar);

		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		listView.addFooterView(footerLayout);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null tag means the tapped view is not a data row, for example the footer.
				Integer pos = (Integer)view.getTag();
				if (pos==null) return;
				toWebpage(pos);
			}
		});

		// httpfetch 对象
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		// doPause sets this same mode and doResume switches it to CONTINUE_AFTER_FETCH; paging,
		// search and refresh each change the URL and then call doResume.
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);
		
		return main;
	}
	
	/**
	 * 打开资产详细
	 */
	public void toWebpage(int dataIndx) {
		String[] data = dataSearch.getData().get(dataIndx);
		WebParameter param = new WebParameter();
		param.setRemainWebHead(false);
		param.setRightButtonName(null);
		param.setRightButtonJs(null);
		param.setTitle("资产信息");
		param.setWfProcess(false);
		
		// Entry 0 is sent as the guid in the URL and to AssetsDetailButton, and entry 7 as the
		// name.
		String[] datas = dataSearch.getData().get(dataIndx);
		param.setUrl("gettemplate.jsp?temp_Id=" + "2074" + "&guid=" + datas[0]);
		param.setRightViewClass("net.peltevel.assets.AssetsDetailButton");
		// Values reach the detail screen through static setters and TempSaveObject rather than
		// intent extras, so they must be set before the activity starts.
		AssetsDetailButton.setGuid(datas[0]);
		AssetsDetailButton.setZclx("1");
		AssetsDetailButton.setZcName(datas[7]);
		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter = param;
		// Request code 1000 is returned to the hosting activity's result handler.
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(net.peltevel.R.anim.in_from_right, net.peltevel.R.anim.out_to_left);	
	}

	/**
	 * 恢复 httpfetch
	 */
	public void doResume() {
		if (httpFetch != null) {
			// Switches the fetch to continue after each result and wakes it.
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}

	@Override
	public void endTask() {
		if (httpFetch != null) {
			httpFetch.endTask();
		}
	}

	/**
	 * 中止httpfetch
	 */
	public void doPause() {
		if (httpFetch != null) {
			// Only switches the mode back to waiting; any request already running still completes
			// and reaches doFetchAction.
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}

	@Override
	public void doFetchAction(int method, int reval, String results) {
		// A nonzero reval is treated as failure: only the status text changes, and the data, end
		// flag and clear mark stay as they were.
		if (reval != 0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}

		try {
			ArrayList datas = XmlParser.readXmlData(results);
			ArrayList adatas = dataSearch.getData();
			// The clear mark is set by refresh, so the first successful page after it replaces all
			// rows instead of appending.
			if (dataSearch.hasClearMark()) adatas.clear();
			for (int i = 0; i < datas.size(); i++) {
				adatas.add((String[]) datas.get(i));
			}
			
			// The scroll listener is attached only once the list holds at least one row, so an
			// empty first result cannot trigger paging.
			if (adatas.size() > 0 && isAddList == false) {
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}

			// A page of fewer than 8 rows ends paging; for example, 5 new rows after 16 shows a
			// total of 21. If the last page has exactly 8 rows, the next request returns 0 rows
			// and ends paging with the same total.
			if (datas.size() < 8) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + adatas.size() + "条。");
				dataSearch.setEnd(true);
			}
			
			// The mark is cleared only after a successful parse, so after a parse failure the next
			// good result still replaces the old rows.
			if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
		} catch(Exception e) {
			Log.e("test1", "readXmlData failed", e);
			try {
				if (adapter!=null) adapter.notifyDataSetChanged();
			} catch (Exception ex) {
			}
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
			return;
		}

		try {
			// Notification exceptions are swallowed here and elsewhere, so a failed refresh leaves
			// the status text as already set.
			if (adapter!=null) adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}		
		
		// Clears the loading text while more pages remain; the end message set above is kept.
		if (!dataSearch.isEnd()) {
			statusBar.setText("");
		}
	}

	/**
	 * 获取PX
	 **/
	public int getDip2Pix(double value) {
		// Rounds to the nearest pixel for positive values: 0.5dp at scale 3 gives 1.5+0.5=2px.
		return (int)(value * scale + 0.5);
	}

	@Override
	public void onSearchTextChanged(CharSequence text, int start, int before, int count) {
		// Filtering is applied to the data already held without any fetch; the status line then
		// shows the store's current size.
		dataSearch.setFilter(text.toString());
		try {
			if (adapter != null) adapter.notifyDataSetChanged();  //刷新列表
		} catch (Exception e) {
		}   
		if (dataSearch.isEnd()) {
			statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
		} else {
			statusBar.setText("");
		}		
	}
	
	@Override
	public void doSearch(String text) {
		// Empty or whitespace-only text is ignored; a null text would throw here.
		if (text.trim().equals("")) return;
		
		dataSearch.setMethod(1);
		statusBar.setText("数据加载中...");
		// Old parameters are dropped and the URL is reset without an index, so the search starts
		// from the first page.
		httpFetch.clearParams();
		httpFetch.addParamAndValue("key", text);
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}
	
	@Override
	public void cancelSearch() {
		// Restores method 0 and redraws from the store without fetching.
		dataSearch.setMethod(0);
		try {
			if (adapter != null) adapter.notifyDataSetChanged();  //刷新列表
		} catch (Exception e) {
		}
		// Dropping the key makes later paging requests fetch without the search filter.
		httpFetch.removeParams();
		if (dataSearch.isEnd()) {
			statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
		}
	}

	@Override
	public void resetHeight(int height) {
		// Requires getView to have run first, since main is null until then.
		main.getLayoutParams().height = height;
		main.requestLayout();
	}
	
	@Override
	public void show(boolean isShow) {
		if (isShow) {
			// The reload that notifyDataChange asks for is put off until the list is next shown,
			// and it runs only once per dirty mark.
			if (isDataDirty) {
				isDataDirty = false;
				refresh();
			}
			main.setVisibility(View.VISIBLE);
		}
		else main.setVisibility(View.GONE);
	}

	private void refresh() {
		// Setting the clear mark makes the next result replace the rows, and resetting the end
		// flag lets scroll paging run again.
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		// No index is given, so the reload starts from the first page.
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}

	@Override
	public void notifyDataChange() {
		this.isDataDirty = true;
	}

}
