/*
 * Builds a searchable, page-by-page list of sale offers as a View that a host Activity shows.
 * getView builds a header with an add button, and a ListView with a search bar on top and a status
 * footer below. It then starts an HttpFetch that calls doFetchAction with each XML response.
 * doFetchAction parses the rows into the shared DataSearch store, and ListAdapter draws them from
 * that store. When the list stops scrolling at its last row, the next page is requested, offset by
 * the current row count. Tapping a row or the add button opens MainWebActivity, which gets its
 * settings through TempSaveObject. refresh must not run before getView, because it uses httpFetch
 * without a null check.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextPaint;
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
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * Implements HttpFetchAction so that the HttpFetch created in getView can deliver each response to
 * doFetchAction.
 */
public class SaleOfferList implements HttpFetchAction{
	private Activity activity;
	private View divPad; //用于在status顶端显示分界线
	private TopNavigator header;
	/**
	 * Default only; the constructor always overwrites it with the caller's url, and every request,
	 * paged or searched, starts from it.
	 */
	private String url = "1.xml?idx=2";
	private String title = "";
	private int w = 0; //屏幕宽度
	private int h = 0; //屏幕高度
	/**
	 * Single store of rows, each a String[]; the fetch callback, the adapter, the item click and
	 * the search listeners all read and change the same list through getData().
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[]{1, 2});
	/**
	 * Cached root view; once set, getView returns it and builds nothing again.
	 */
	private LinearLayout main=null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	private int leftContentMargin = 0;
	/**
	 * Title shown on the detail page opened by tapping a row.
	 */
	private String subTitle = "报价单";
	
	/**
	 * Opens the template page in add mode, where toWebPage sets a save button that runs pageCall()
	 * in the page.
	 */
	private final View.OnClickListener showAdd = new View.OnClickListener() {
		public void onClick(View v) {
			toWebPage("gettemplate.jsp?temp_Id=2101", true);
		}
	}; 
	
	private WebParameter webParameter = null;
	/**
	 * Hides the soft keyboard before closing the activity, so a keyboard opened for the search
	 * field does not stay on screen.
	 */
	private final View.OnClickListener backClick = new View.OnClickListener() {
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
			activity.finish();
		}
	};
	
	/**
	 * Only stores values; no view or fetch exists until getView is called with an Activity.
	 */
	public SaleOfferList(String title, String url) {
		this.title = title;
		this.url = url;
	}
	
	/**
	 * Builds the whole screen on the first call and returns the cached root afterwards. Example at
	 * density 2.0 on a 1080px-wide screen: both margins are 30px and txtWidth is 1080 - 60 =
	 * 1020px.
	 */
	public View getView(Activity activity) {
		if(this.main!=null) return this.main;
		this.activity = activity;
		this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		this.h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale must be set before any getDip2Pix call, because with scale at 0 every conversion
		// returns 0.
		this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		this.leftContentMargin = getDip2Pix(15);
		this.txtWidth = this.w - getDip2Pix(15)*2;
		this.leftMargin = getDip2Pix(15);
		
		this.main = new LinearLayout(activity);
		this.main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
		this.main.setLayoutParams(layoutParams);
		
		//增加header
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		TextView addButton = new TextView(activity);
		addButton.setTextColor(Color.parseColor("#FFFFFF"));
		addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addButton.setText("新增");
		addButton.setGravity(Gravity.CENTER);
		header.setRightView(addButton);
		addButton.setOnClickListener(showAdd);
		this.main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		// Saved so that ViewSizeObserve can later size the list below the header.
		int headerHeight = header.getHeight();
		
		//列表部分
		listView =  new ListView(activity);
		// ViewSizeObserve looks up the list by this id at the end of getView, so both numbers must
		// match.
		listView.setId(9001);
		
		LinearLayout searchPart = new LinearLayout(activity);
		CySearchBar searchBar = new CySearchBar(activity, header, listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		searchPart.addView(searchBar.getHeadView());
		searchPart.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// The search bar is added as a list header row, so it scrolls with the list and counts in
		// the ListView's positions and item count.
		listView.addHeaderView(searchPart);
		listView.setHeaderDividersEnabled(false);
		
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.FILL_PARENT);
		// An empty drawable as selector removes the pressed highlight on rows.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		listView.setLayoutParams(listParams);
		ColorDrawable divDrawable = new ColorDrawable(Color.parseColor("#E7E7E7"));
		InsetDrawable inset = new InsetDrawable(divDrawable, 0, 0, 0, 0);
		listView.setDivider(inset);
		// Set in raw pixels (21px), so the gap looks thinner on denser screens.
		listView.setDividerHeight(7*3);
		
		//底部的总条数
		FrameLayout statusPart = new FrameLayout(activity);
		FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Footer height is the bottom navigator's height plus 70, converted from dp.
		statusBarParams.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(statusBarParams);
		statusPart.addView(statusBar);
		//状态上方的象征性分界条
		divPad = new View(activity);
		FrameLayout.LayoutParams dpParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		dpParams.width = w;
		// A 1px line, indented by the content margin, whose visibility showStatusBarTopLine
		// switches.
		dpParams.height = 1;
		dpParams.leftMargin = leftContentMargin;
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(dpParams);
		statusPart.addView(divPad);
		
		//在list底部加上statusbar
		listView.setBackgroundColor(Parameter.mainColor);
		listView.addFooterView(statusPart);
		listView.setFooterDividersEnabled(false);
		
		// Only data rows carry a tag (their row index as text), so the header and footer views
		// return early. The first column of the row is passed as guid to the detail page.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String dataNo = (String)view.getTag();
				if(dataNo==null) return;
				int index = Integer .parseInt(dataNo);
				String[]data = dataSearch.getData().get(index);
				toWebPage("gettemplate.jsp?temp_Id=2103&guid="+data[0], false);
			}
		});
		
		// Fetching starts at once; each result comes back through doFetchAction, and the third
		// argument is returned there as method.
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();
		
		this.main.addView(listView);

		// Runs after the list is attached to main, so the view with id 9001 can be found.
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
		
		return this.main;
	}
	
	/**
	 * One WebParameter is reused, so each branch sets every field that differs, to keep add-mode
	 * settings out of detail pages. The parameter travels in the static
	 * TempSaveObject.webParameter, which must be set before the activity starts.
	 */
	private void toWebPage(String url, boolean isAdd) {
		if(webParameter==null) webParameter = new WebParameter();
		webParameter.setRemainWebHead(false);
		
		if(isAdd) {
			webParameter.setRightButtonName("保存");
			webParameter.setNativeAlert(true);
			webParameter.setRightButtonJs("pageCall()");
			
			webParameter.setTitle("新增报价单");
		} else {
			webParameter.setRightButtonName(null);
			webParameter.setNativeAlert(false);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(this.subTitle);
		}
		webParameter.setUrl(url);
		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter = webParameter;
		// Request code 1000 identifies this page in the host activity's onActivityResult.
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(net.peltevel.R.anim.in_from_right, net.peltevel.R.anim.out_to_left);
	}
	
	/**
	 * Switches the fetcher to continue mode and resumes it; does nothing before getView.
	 */
	public void doResume() {
		if(httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}

	public void endTask() {
		if(httpFetch!=null) {
			httpFetch.endTask();
		}
	}

	/**
	 * Only changes the fetch mode; it does not stop a request that is already running.
	 */
	public void doPause() {
		if(httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	
	/**
	 * Marks the store to be cleared, so the next parsed response replaces the rows instead of
	 * appending to them. It also resets the end flag and fetches the base url with no index, which
	 * is the first page again.
	 */
	public void refresh() {
		this.dataSearch.setClearMark(true);
		this.dataSearch.setEnd(false);
		this.httpFetch.changeFetchUrl(this.url);
		this.httpFetch.doResume();
	}
	
	private TextView statusBar;
	
	private void showStatusBarTopLine(boolean flag) {
		if(flag) {
			divPad.setVisibility(View.VISIBLE);
		} else {
			divPad.setVisibility(View.GONE);
		}
	}

	/**
	 * On a failed request the old rows stay and only the status text turns red. On success, the
	 * new rows are appended, or replace the old ones when the clear mark is set. A page with fewer
	 * than 8 rows marks the end. Example: 16 rows plus a page of 5 gives 21 rows, the text "共21条",
	 * and the end flag set. A page of 8 leaves the end flag unset and clears the text.
	 */
	public void doFetchAction(int method, int result, String xmlString) {
		// The top line shows even before parsing whenever rows are already loaded.
		if(dataSearch.getData().size()>0) {
			showStatusBarTopLine(true);
		}
		if(result!=0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		boolean parsed = true;
		try {
			ArrayList<String[]> newContacts = XmlParser.readXmlData(xmlString);
			ArrayList<String[]> data = dataSearch.getData();
			// Clearing happens only after readXmlData succeeds, so a parse failure leaves the
			// clear mark set for the next response.
			if(dataSearch.hasClearMark()) {
				data.clear();
				dataSearch.setClearMark(false);
			}
			for(int i=0; i<newContacts.size(); i++) {
				data.add(newContacts.get(i));
			}
			// The load-more listener is attached only once there is data, so an empty list cannot
			// trigger paging.
			if(data.size()>0&&!isAddList) {
				this.listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			if(newContacts.size()<8) {
				if(data.size()>0) {
					showStatusBarTopLine(true);
				}
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+ data.size() + "条。");
				dataSearch.setEnd(true);
			}
		} catch(Exception e) {
			Log.e("test1", "数据解析失败", e);
			parsed = false;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
		}
		try{
			if(adapter!=null) {
				adapter.notifyDataSetChanged();
			}
		}catch(Exception ex) {
			
		}
		// On a parse failure the red text stays, and the end text stays once the last page is
		// reached; otherwise the loading text is cleared.
		if(parsed && !dataSearch.isEnd()) statusBar.setText("");
	}
	
	/**
	 * Loads the next page when scrolling stops and the last visible position equals getCount()-1.
	 * That count includes the header and footer rows, so this means the footer is on screen.
	 * Example: with 16 rows loaded, the request is url + "&index=16". Once the end flag is set,
	 * nothing is loaded.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(dataSearch.isEnd()) return;
			switch (scrollState) {  
	        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
	            if(listView.getLastVisiblePosition()==(listView.getCount()-1))  
	            {  
	                //加载更多功能的代码  
	            	statusBar.setTextColor(Color.parseColor("#a0a0a0"));
	            	statusBar.setText("数据加载中...");
	        		httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
	            	httpFetch.doResume();
	            }
	            int itemPosition = listView.getFirstVisiblePosition();
	            break;  
	        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
	            break;  
	        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
	            break;  
	        }  
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;  
			if(loadMore && flag==false)  
			{  
				flag = true;  
			}else  
			{  
				flag = false;  
			}  
		}
	};
	
	/**
	 * Keeps the scroll listener from being attached more than once.
	 */
	private boolean isAddList = false;
	
	/**
	 * Builds each row in code. Child ids 1001 to 1006 are how recycled rows find their views
	 * again.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		/**
		 * Created once per adapter and shared by all status labels, rather than built per row.
		 */
		private final GradientDrawable blueShape = UITools.createShape(getDip2Pix(2), "#1E8DDB");
		private final GradientDrawable redShape = UITools.createShape(getDip2Pix(2), "#F91D3C");
		private final GradientDrawable greenShape = UITools.createShape(getDip2Pix(2), "#09A94D");
		
		public ListAdapter(Context context) {
			super();
			this.context = context;
		}

		public int getCount() {
			return dataSearch.getData().size();
		}

		public String[] getItem(int index) {
			return dataSearch.getData().get(index);
		}

		public long getItemId(int index) {
			return index;
		}
		
		/**
		 * Blue for "最新", red for "最低", and green for any other value, including null.
		 */
		public void setStatus(TextView tv, String status) {
			if("最新".equals(status)) {
				tv.setBackground(blueShape);
			} else if("最低".equals(status)) {
				tv.setBackground(redShape);
			} else {
				tv.setBackground(greenShape);
			}
		} 

		/**
		 * Reads columns 1 to 6 (title, status, amount, quoting person, date, note), so each row
		 * needs at least 7 entries. Both branches reset the tag to the current index, so a tap on
		 * a recycled view maps to the row it now shows.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			String[] listItem = getItem(index);
			if (convertView == null) {
				convertView = new FrameLayout(this.context);
				final int h2  = getDip2Pix(15);
				final int tableHeight  = getDip2Pix(25);
				
				//标题
				TextView tv1 = new TextView(this.context);
				tv1.setEllipsize(TextUtils.TruncateAt.END);
				TextPaint tp = tv1.getPaint(); 
				tp.setFakeBoldText(true);
				tv1.setId(1001);
				tv1.setSingleLine();
				tv1.setTextColor(Color.parseColor("#404040"));
				tv1.setLineSpacing(0, 1.2f);
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(txtWidth, tableHeight);
				lp.topMargin = h2;
				lp.leftMargin = leftContentMargin;
				lp.bottomMargin = h2;
				tv1.setLayoutParams(lp);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				tv1.setText(listItem[1]);
				((FrameLayout)convertView).addView(tv1);
				
				//状态标签
				TextView tv2 = new TextView(this.context);
				tv2.setTextColor(Color.WHITE);
				tv2.setGravity(Gravity.CENTER);
				setStatus(tv2, listItem[2]);
				tv2.setId(1002);
				tv2.setSingleLine(false);
				tv2.setMaxLines(1);
				tv2.setLineSpacing(0, 1.2f);
				
				FrameLayout.LayoutParams tv2lp = new FrameLayout.LayoutParams(getDip2Pix(36), getDip2Pix(20));
				tv2lp.topMargin = h2;
				// Placed from the left edge so that the 36dp-wide label ends about 15dp from the
				// right edge: w - 51dp + 36dp.
				tv2lp.leftMargin = w - getDip2Pix(51);
				
				tv2.setLayoutParams(tv2lp);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				tv2.setText(listItem[2]);
				((FrameLayout)convertView).addView(tv2);
				
				//报价金额
				TextView tv3 = new TextView(this.context);
				tp = tv3.getPaint(); 
				tp.setFakeBoldText(true);
				tv3.setId(1003);
				tv3.setSingleLine();
				tv3.setTextColor(Color.parseColor("#404040"));
				tv3.setLineSpacing(0, 1.2f);
				
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(txtWidth, tableHeight);
				// Vertical layout is fixed by margins: title at 15dp, amount at 42dp, and the info
				// block at 60 + 15 = 75dp.
				lp2.topMargin = getDip2Pix(42);
				lp2.leftMargin = leftContentMargin;
				lp2.bottomMargin = h2;
				tv3.setLayoutParams(lp2);
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				tv3.setText("报价金额："+listItem[3]);
				((FrameLayout)convertView).addView(tv3);
				
				//报价人、日期及说明
				LinearLayout infoLayout = new LinearLayout(this.context);
				infoLayout.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(w-leftContentMargin, FrameLayout.LayoutParams.WRAP_CONTENT);
				infoLp.topMargin = getDip2Pix(60)+h2;
				infoLp.bottomMargin = h2;
				infoLp.leftMargin = leftContentMargin;
				infoLayout.setLayoutParams(infoLp);
				((FrameLayout)convertView).addView(infoLayout);
				
				FrameLayout preInfoLayout = new FrameLayout(this.context);
				LinearLayout.LayoutParams preLp = new LinearLayout.LayoutParams(w-leftContentMargin, LinearLayout.LayoutParams.WRAP_CONTENT);
				preInfoLayout.setLayoutParams(preLp);
				infoLayout.addView(preInfoLayout);

				TextView preTxt = new TextView(this.context);
				preTxt.setText("报价人：");
				preTxt.setTextColor(Color.parseColor("#717171"));
				preTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				preTxt.setLayoutParams(new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(20)));
				preInfoLayout.addView(preTxt);

				TextView tv4 = new TextView(this.context);
				tv4.setId(1004);
				tv4.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(getDip2Pix(150), getDip2Pix(20));
				imgParams.leftMargin = getDip2Pix(60);
				tv4.setLayoutParams(imgParams);
				tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv4.setText(listItem[4]);
				preInfoLayout.addView(tv4);
				
				//日期
				TextView tv5 = new TextView(this.context);
				tv5.setId(1005);
				tv5.setSingleLine();
				tv5.setTextColor(Color.parseColor("#717171"));
				tv5.setLineSpacing(0, 1.2f);
				
				FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				// The date sits in the same FrameLayout as the person's name, starting 20dp left
				// of the screen's center.
				lp4.leftMargin = w/2-getDip2Pix(20);
				tv5.setLayoutParams(lp4);
				tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tv5.setText("日期："+listItem[5]);
				preInfoLayout.addView(tv5);
				
				//说明
				LetterSpacingTextView letterSpacingTextView = new LetterSpacingTextView(this.context);
				letterSpacingTextView.setLetterSpacing(1.5f);
				LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(txtWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp5.topMargin = h2/2;
				letterSpacingTextView.setLayoutParams(lp5);
				letterSpacingTextView.setId(1006);
				letterSpacingTextView.setTextColor(Color.parseColor("#717171"));
				letterSpacingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				letterSpacingTextView.setText(listItem[6]);
				infoLayout.addView(letterSpacingTextView);
				
				convertView.setTag(index+"");
			} else {
				// Assumes convertView was built by the branch above; any other view would lack
				// these ids.
				TextView tv = (TextView)((FrameLayout)convertView).findViewById(1001);
				tv.setText(listItem[1]);
				
				TextView tv2 = (TextView)((FrameLayout)convertView).findViewById(1002);
				setStatus(tv2, listItem[2]);
				tv2.setText(listItem[2]);
				
				TextView tv3 = (TextView)((FrameLayout)convertView).findViewById(1003);
				tv3.setText("报价金额："+listItem[3]);
				
				TextView tv4 = (TextView)((FrameLayout)convertView).findViewById(1004);
				tv4.setText(listItem[4]);
				
				TextView tv5 = (TextView)((FrameLayout)convertView).findViewById(1005);
				tv5.setText("日期："+listItem[5]);
				
				TextView tv6 = (TextView)((FrameLayout)convertView).findViewById(1006);
				tv6.setText(listItem[6]);
				
				convertView.setTag(index+"");
			}
			return convertView;
		}
		
	}
	
	private int txtWidth = 0;
	private float scale = 0;
	/**
	 * Rounds half up by adding 0.5 before truncating. Example: 15dp at density 2.625 gives 39.375
	 * + 0.5 = 39.875, which becomes 39px.
	 */
	public int getDip2Pix(double dip) {
		return (int)(dip*scale + 0.5);
	}
	
///// 搜索 s ///////
	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dataSearch.setFilter(s.toString());
			try{
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}catch(Exception ex) {}
			if(dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() + "条。");
				showStatusBarTopLine(dataSearch.getData().size()>0);
			} else {
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
		}
	};
	
	/**
	 * Blank keys are ignored. Otherwise the search mode is set to 1, any old params are replaced
	 * with the key, and the base url is fetched so that the result comes back through
	 * doFetchAction.
	 */
	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		public void doSearch(String key) {
			if(key.trim().equals("")) return;
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};
	
	/**
	 * Returns to mode 0 and drops the key param without fetching again; the status text is updated
	 * only when the end was reached.
	 */
	private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		public void cancel() {
			dataSearch.setMethod(0);
			try{
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}catch(Exception ex) {}
			httpFetch.removeParams();
			if(dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() + "条。");
		}
	};
////// 搜索 e ////////
}
