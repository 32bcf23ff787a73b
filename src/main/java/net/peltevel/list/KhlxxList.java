/*
 * Builds a contact list screen in code: a header with an add button, a list with a search bar
 * above it and a status footer below it, and rows filled from data fetched over HTTP. getView must
 * run first because it creates the views, the adapter and the HttpFetch, and starts the first
 * fetch, whose result comes back through doFetchAction. Parsed rows build up in the list held by
 * dataSearch, which the adapter, the row click handler and the search listeners all read. Paging
 * on scroll, refresh and the search bar all change the URL or parameters of that one HttpFetch and
 * resume it. Tapping a row or the add button opens MainWebActivity with a WebParameter passed
 * through TempSaveObject.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.CySearchBar.OnCancelListener;
import net.peltevel.common.CySearchBar.OnSearchListener;
import net.peltevel.common.CySearchBar.OnTextchangeListener;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;

public class KhlxxList implements HttpFetchAction
{
	/**
	 * The constructor replaces this default. Page requests append "&index=n" to it, so any URL
	 * given must already contain a query string.
	 */
	private String url = "fetch/loaddata.jsp?idx=42";
	private Activity activity;
	private String title="";
	private int screenWidth=0, screenHeight=0;
	/**
	 * Holds the loaded rows as String arrays together with the filter, search mode, end-of-data
	 * flag and clear mark used below; the adapter reads its list on every getCount and getView.
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[]{1,2});	//定义搜索类
	
	private LinearLayout main=null;
	
	private ListView listView=null;
	private TopNavigator header;
	private ListAdapter adapter = null;
	
	/**
	 * Footer text that shows the loading message, a red failure message or the total row count
	 * once all data is loaded.
	 */
	private TextView statusBar;
	/**
	 * One-pixel line above the status text, shown only when rows exist.
	 */
	private View divPad;
	
	private HttpFetch httpFetch=null;
	
	
	private int leftMargin = 0;
	private int leftContentMargin = 0;
	private String subTitle = "客户联系人";
	/**
	 * Created on first use and reused, so toWebPage resets each field it depends on.
	 */
	private WebParameter webParameter=null;
	
	/**
	 * Only stores the settings; no views exist until getView runs.
	 */
	public KhlxxList(String title, String url){
		this.title = title;
		this.url = url;
	}
	
	private final OnClickListener showAdd = new OnClickListener(){
		public void onClick(View v ){
			toWebPage("gettemplate.jsp?temp_Id=2069", true);
		}
	};
	
	/**
	 * Hides the soft keyboard before finishing, so it does not stay open after the search box
	 * loses its window.
	 */
	private final OnClickListener backClick = new OnClickListener(){
		public void onClick(View v ){
			InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			activity.finish();
		}
	};
	
	
	/**
	 * Returns the cached layout on later calls, so the activity, the sizes and the fetch are set
	 * up only once, even if a different activity is passed.
	 */
	public View getView(Activity activity){
		if (main!=null) return main;
		
		this.activity = activity;

		screenWidth=activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale must be set before any getDip2Pix call; while it is 0, every size is 0, since
		// 15*0+0.5 truncates to 0.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		leftContentMargin = getDip2Pix(15);
		// For example, a width of 1080 px at density 2 gives 1080 - 30*2 = 1020; the adapter uses
		// a third of it (340 px) as the mobile number width.
		txtWidth = screenWidth - (getDip2Pix(15)*2);
		leftMargin = getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp;
		
		lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(lp);
		
		header = TopNavigator.getTopNavigator(activity);
		
		
		header.setTitle(title);
	
		TextView txtRight = new TextView(activity);
		txtRight.setTextColor(Color.parseColor("#FFFFFF"));
		txtRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		txtRight.setText("新增");
		txtRight.setGravity(Gravity.CENTER);
		header.setRightView(txtRight);
		txtRight.setOnClickListener(showAdd);
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		int headerHeight = header.getHeight();

		listView = new ListView(activity);
		// This id is what ViewSizeObserve receives below to find the list inside main, together
		// with the header height read above.
		listView.setId(9001);
		//搜索工具条
		LinearLayout search = new LinearLayout(activity);
		CySearchBar searchBar = new CySearchBar(activity, header, listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		search.addView(searchBar.getHeadView());
		search.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// Because the search bar is a list header, adapter positions and list positions differ by
		// one, so row clicks use the view tag rather than the position.
		listView.addHeaderView(search);
		listView.setHeaderDividersEnabled(false);
		// An empty ColorDrawable gives no pressed or selected highlight.
		listView.setSelector(new ColorDrawable());
		
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);

		listView.setLayoutParams(lp);
		Drawable d = new ColorDrawable(Color.parseColor("#E7E7E7"));
		InsetDrawable id = new InsetDrawable(d, 0, 0, 0, 0);
		listView.setDivider(id);
		// This height is in raw pixels, unlike the other sizes, which are converted from dip.
		listView.setDividerHeight(21);

		FrameLayout footer = new FrameLayout(activity);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
		flp.height = getDip2Pix(70+MainPageActivity.bottomNavigator);

		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(flp);
		footer.addView(statusBar);
		
		divPad = new View(activity);	//分隔线
		FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
		dlp.width = screenWidth;
		dlp.height = 1;
		// Indents the line by the same margin as the row content.
		dlp.leftMargin = leftContentMargin;
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(dlp);
		
		footer.addView(divPad);
		
		
		listView.setBackgroundColor(Parameter.mainColor);
		listView.addFooterView(footer);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                // The adapter sets each row's tag to its data index as a string; the search header
                // and status footer get no tag, so taps on them stop here.
                String tag = (String) view.getTag();
                if (tag == null)
                    return;
                int _i = Integer.parseInt(tag);
                String[] values = dataSearch.getData().get(_i);

                // The first field of the row is passed as the guid of the detail page.
                toWebPage("gettemplate.jsp?temp_Id=2075&guid="+values[0], false);
            }
        });
		//加载联系人数据
		httpFetch = new HttpFetch(url, this, 1);
		// The first fetch starts in WAIT_AFTER_FETCH mode; doResume switches to
		// CONTINUE_AFTER_FETCH and doPause switches back.
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);

		return main;
	}

	/**
	 * Add mode sets up a save button that runs pageCall(); view mode clears the button name and
	 * script so a previous add call does not leave them set.
	 */
	private void toWebPage(String url, boolean isAdd){
		if (webParameter==null) webParameter = new WebParameter();
		webParameter.setRemainWebHead(false);
		if (isAdd){
			webParameter.setRightButtonName("保存");
			webParameter.setNativeAlert(true);
			webParameter.setRightButtonJs("pageCall()");
			webParameter.setTitle("新增联系人");
		}else{
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(subTitle);
		}

		webParameter.setUrl(url);
		Intent intent=new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);

		// The settings are passed through this static field instead of intent extras, so it must
		// be set before the activity starts; the result comes back under request code 1000.
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(intent,1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	// listView滚动
	private boolean isAddList = false;
	/**
	 * Loads the next page when scrolling stops with the last list item visible; it does nothing
	 * once dataSearch reports the end.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (dataSearch.isEnd())
				return;

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount includes the search header and the footer, so with 8 rows the count is
				// 10 and position 9 is the footer; reaching it requests more.
				if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");

					//加载下页数据
                    httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
                    httpFetch.doResume();
				}

                listView.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			// 当滚动到最后一行
			if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};
	
	/**
	 * Builds each row as a two-line card in a FrameLayout. Recycled views are refilled by looking
	 * up child ids 1001 to 1005, so both branches of getView must use the same ids and fields.
	 */
	class ListAdapter extends BaseAdapter{
		private Context context=null;
		/**
		 * Top offset of the second line of each row, in pixels.
		 */
		private final int nextLine = getDip2Pix(55);
		
		public ListAdapter(Context context){
			this.context=context;
		}
		
		@Override
		public int getCount() {
			return dataSearch.getData().size();
		}

		@Override
		public String[] getItem(int index) {
			return dataSearch.getData().get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup vg) {
			// Row fields used: 1 bold on the first line, 4 beside it after a separator, 2
			// right-aligned in the right half, 5 and 6 the two dialable numbers on the second
			// line.
			String[] values = (String[]) getItem(index);
			// A recycled view is assumed to come from this method, so every id lookup finds a
			// TextView.
			if (view != null){
				FrameLayout fl = (FrameLayout)view;
				TextView txt = (TextView)fl.findViewById(1001);
				txt.setText(values[1]);
				txt = (TextView)fl.findViewById(1002);
				txt.setText(values[4]);
				txt = (TextView)fl.findViewById(1003);
				txt.setText(values[2]);
				txt = (TextView)fl.findViewById(1004);
				txt.setText(values[5]);
				txt = (TextView)fl.findViewById(1005);
				txt.setText(values[6]);
				
				// The tag is rewritten on reuse so the click handler reads the index of the row
				// now shown, not the one the view was first built for.
				fl.setTag(""+index);
				
				return fl;
			}
			
			FrameLayout fl = new FrameLayout(context);
			
			int top = getDip2Pix(18);
			int bottom = getDip2Pix(10);
			int leftCol1 = getDip2Pix(18);

			LinearLayout line = new LinearLayout(context);

			LinearLayout.LayoutParams llp;
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(25));
			flp.topMargin = top;
			flp.leftMargin = leftCol1;
			
			line.setLayoutParams(flp);
			fl.addView(line);
			
			TextView txt = new TextView(context);
			txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.getPaint().setFakeBoldText(true);

			txt.setId(1001);
			txt.setSingleLine();
			txt.setTextColor(Color.parseColor("#404040"));
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(25));
			txt.setLayoutParams(llp);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			txt.setText(values[1]);
			line.addView(txt);

			TextView txt1 = new TextView(context);
			txt1.setText("|");
			txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			txt1.setGravity(Gravity.CENTER);
			txt1.setTextColor(Color.parseColor("#D0D0D0"));
			llp = new LinearLayout.LayoutParams(getDip2Pix(26), getDip2Pix(25));
			txt1.setLayoutParams(llp);
			line.addView(txt1);

			txt = new TextView(context);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setId(1002);
			txt.setSingleLine();
			txt.setTextColor(Color.parseColor("#717171"));
			llp = new LinearLayout.LayoutParams(getDip2Pix(70), getDip2Pix(25));
			txt.setLayoutParams(llp);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			txt.setText(values[4]);
			line.addView(txt);
			
			//set2
			txt = new TextView(context);
			txt.setEllipsize(TextUtils.TruncateAt.END);
			txt.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

			// Starts at the screen midpoint and ends one margin before the right edge, e.g. 540 -
			// 30 = 510 px wide on a 1080 px screen at density 2, and is cut off with an ellipsis.
			flp = new FrameLayout.LayoutParams(screenWidth/2 - leftContentMargin, getDip2Pix(25));
			flp.topMargin = top;
			flp.leftMargin = screenWidth/2;

			txt.setLayoutParams(flp);
			txt.setId(1003);
			txt.setSingleLine();
			txt.setTextColor(Color.parseColor("#717171"));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			txt.setText(values[2]);
			fl.addView(txt);
			
			//set3
			ImageView iv = new ImageView(context);
			iv.setScaleType(ScaleType.CENTER);
			flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
			flp.leftMargin = leftCol1;
			flp.topMargin = nextLine;
			iv.setLayoutParams(flp);
			iv.setImageResource(R.drawable.smobile);
			
			fl.addView(iv);
			
			txt = new TextView(context);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setId(1004);
			txt.setMaxLines(1);
			txt.setTextColor(Color.parseColor("#717171"));
			flp = new FrameLayout.LayoutParams(txtWidth/3, getDip2Pix(20));
			flp.topMargin = nextLine;
			flp.leftMargin = getDip2Pix(40);
			// The FrameLayout sizes itself from its children and their margins, so this margin
			// gives the row its bottom space.
			flp.bottomMargin = top;
			txt.setLayoutParams(flp);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			txt.setText(values[5]);
			fl.addView(txt);
			
			// Tapping the number opens a tel: URI with ACTION_VIEW; the placeholder text 无 is
			// skipped so nothing is dialed.
			txt.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v ){
			    	String val = ((TextView)v).getText().toString();
			    	if ("无".equals(val)) return;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+val));
					activity.startActivity(intent);
				}
			});
			
			//set4
			iv = new ImageView(context);
			iv.setImageResource(R.drawable.sphone);
			iv.setScaleType(ScaleType.CENTER);
			flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
			flp.leftMargin = screenWidth/2 + leftCol1;
			flp.topMargin = nextLine;
			iv.setLayoutParams(flp);

			fl.addView(iv);
			
			txt = new TextView(context);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setId(1005);
			txt.setTextColor(Color.parseColor("#717171"));
			flp = new FrameLayout.LayoutParams(getDip2Pix(150), getDip2Pix(20));
			flp.topMargin = nextLine;
			// The second number starts 28 dip to the right of its icon, which itself sits at the
			// midpoint plus the left column offset.
			flp.leftMargin = screenWidth/2 + leftCol1 + getDip2Pix(28);
			txt.setLayoutParams(flp);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			txt.setText(values[6]);
			fl.addView(txt);
			
			txt.setOnClickListener(new View.OnClickListener(){
			    public void onClick(View v ){
			    	String val = ((TextView)v).getText().toString();
					if ("无".equals(val)) return;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+val));
					activity.startActivity(intent);
				}
			});
			
			fl.setTag(""+index);
			
			return fl;
		}
	}
	
	/**
	 * 从后台获取下一页数据
	 */
	public void doResume(){
		// The null check covers calls made before getView has created the fetch.
		if (httpFetch!=null){
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	public void endTask(){
		if (httpFetch!=null) httpFetch.endTask();
	}
	
	public void doPause(){
		if (httpFetch!=null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

    /**
     * The clear mark makes the next successful result replace the rows instead of being appended,
     * clearing the end flag lets scroll paging run again, and resetting the URL drops any
     * "&index=" offset.
     */
    public void refresh(){
        dataSearch.setClearMark(true);
        dataSearch.setEnd(false);
        httpFetch.changeFetchUrl(url);
        httpFetch.doResume();
    }
	
	private void showStatusBarTopLine(boolean isShowPad){
		if (isShowPad){
			divPad.setVisibility(View.VISIBLE);
		}else{
			divPad.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void doFetchAction(int requestId, int result, String data) {
		// This runs before the result check, so the divider also appears on a failed load when
		// rows already exist.
		if (dataSearch.getData().size()>0){
			showStatusBarTopLine(true);	//显示状态分割线
		}
		// A non-zero result is handled as a failure, and the rows already held are left untouched.
		if (result!=0){
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		try{
			ArrayList<String[]>dataTmp = XmlParser.readXmlData(data);
			
			ArrayList<String[]> list = dataSearch.getData();
			// The old rows are cleared only after the new data has parsed; if parsing throws, they
			// stay and the clear mark stays set.
			if (dataSearch.hasClearMark()){
				list.clear();
				dataSearch.setClearMark(false);
			}
			for(int i=0; i<dataTmp.size(); i++){
				list.add(dataTmp.get(i));
			}

			if (list.size()>0 && !isAddList){
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			
			// A batch of fewer than 8 rows is treated as the last page: 5 rows ends loading, while
			// exactly 8 final rows lead to one more request that returns 0 and ends it then.
			if (dataTmp.size()<8){
				if (list.size()>0){
					showStatusBarTopLine(true);	//显示状态分割线
				}
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+list.size()+"条。");
				dataSearch.setEnd(true);
			}
		}catch(Exception e){
			Log.e("test1", "data parse failed", e);
			statusBar.setText("数据加载失败");
			statusBar.setTextColor(Color.RED);
			return;
		}
		try{
			if (adapter!=null) adapter.notifyDataSetChanged();
		}catch(Exception e){}
		// The loading text is cleared only while more pages remain, so the total count message
		// stays in place.
		if (!dataSearch.isEnd()) statusBar.setText("");
	}
	
	private int txtWidth=0;		//用来计算号码文本框的宽度
	
	//------以下为搜索框所需内容----
	private float scale = 0;	//用来换算显示密度

    /**
     * Converts dip to pixels and rounds halves up, e.g. 15 dip at density 2.75 gives 41.25 + 0.5,
     * truncated to 41.
     */
    public int getDip2Pix(double dip){
		return (int) ((dip * scale) + 0.5);
	}
	
	private OnTextchangeListener textchangeListener = new OnTextchangeListener(){
		public void onTextChanged(CharSequence s, int start, int before, int count ){
			// After the filter changes, the footer shows the total only if all data has been
			// loaded, and otherwise it is blanked together with its divider.
			dataSearch.setFilter(s.toString());
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){}
			if (dataSearch.isEnd()){
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
				showStatusBarTopLine(dataSearch.getData().size()>0);	//显示状态分割线
			}else{
				statusBar.setText("");
				showStatusBarTopLine(false);	//隐藏状态分割线
			}
		}
	};
	
	private OnSearchListener searchListener = new OnSearchListener(){
		public void doSearch(String keyword){
			// Blank or whitespace-only keywords start no request.
			if (keyword.trim().equals("")) return;
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");

			// Clearing first leaves "key" as the only parameter, and resetting the URL drops any
			// paging offset.
			httpFetch.clearParams();
            httpFetch.addParamAndValue("key", keyword);
            httpFetch.changeFetchUrl(url);
            httpFetch.doResume();
		}
	};
	
	private OnCancelListener cancelListener = new OnCancelListener(){
		public void cancel(){
			// Mode 0 is restored here, and removeParams stops later page requests from sending the
			// search key.
			dataSearch.setMethod(0);
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){}

            httpFetch.removeParams();
			
			if (dataSearch.isEnd()){
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
		}
	};
}
