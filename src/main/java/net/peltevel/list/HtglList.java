/*
 * Builds and runs a paged, searchable contract list screen. getView assembles the layout once and
 * starts an HttpFetch whose responses arrive in doFetchAction, which parses XML rows into the
 * DataSearch list that ListAdapter draws as cards. The scroll listener asks for further pages with
 * an index equal to the rows already held, a short page marks the end, and refresh sets a clear
 * mark so the next response replaces the list. Search-bar listeners change the DataSearch filter
 * or the fetch parameters, and taps open MainWebActivity through toWebPage. refresh and the
 * listeners use fields that only getView assigns, so getView must run first.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
 * 合同管理-所有合同
 */
public class HtglList implements HttpFetchAction {
	private String title = "";
	/**
	 * Default fetch URL; it already carries a query string, so the scroll listener can append
	 * "&index=" for paging.
	 */
	private String url = "1.xml?idx=2";
	
	private int w=0, h=0;
	private Activity activity;
	private TopNavigator header;
	/**
	 * The index array names columns 1, 7, 8 and 9, the same row columns the adapter shows as name,
	 * contract number, contract name and contract party.
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[]{1, 7, 8, 9});
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	/**
	 * 15dp converted to pixels in getView; used as the card's inner left inset and as the top
	 * offset of the first text row.
	 */
	private int leftMargin = 0;//左边间距
	private String subTitle = "合同信息";
	private WebParameter webParameter = null;

	/**
	 * Passes null tag data, so toWebPage takes the new-application branch and opens an empty form.
	 */
	private View.OnClickListener showAdd = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			toWebPage("gettemplate.jsp?temp_Id=2028",null);
		}
	};
	/**
	 * Hides the soft keyboard, which the search bar may have opened, before finishing the
	 * activity.
	 */
	private View.OnClickListener backClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			activity.finish();
		}
	};
	private TextView addButton = null;
	private CySearchBar _CySearchBar = null;
	public HtglList(String title, String url) {
		this.title = title;
		this.url = url;
	}

	/**
	 * Set once the scroll listener is registered, so doFetchAction registers it only on the first
	 * non-empty response.
	 */
	private boolean isAddList = false;
	/** 用于下载头像 */
	private UserIconManage uim = new UserIconManage();
	/**
	 * Redraws the list after icons finish downloading so bound rows pick up the new images; any
	 * exception from the redraw is ignored.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int idx, String[] ids) {
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}catch (Exception e){}
		}
	};
	/**
	 * Loads the next page when scrolling stops with the footer in view, unless DataSearch is
	 * already marked as ended.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 数据已全部加载时不再处理
			if(dataSearch.isEnd()){
				return;
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 滚动到底部时加载更多
				if (listView.getLastVisiblePosition() == listView.getCount() - 1){
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// The index is the number of rows held; with 8 rows loaded the request ends in
					// "&index=8", and doFetchAction appends the reply.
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
	
	/**
	 * Builds the screen on the first call and returns the same cached layout afterwards, ignoring
	 * the activity passed on later calls.
	 */
	public View getView(Activity activity) {
		if(this.main != null){
			return this.main;
		}
		this.activity = activity;
		DisplayMetrics dmx = activity.getBaseContext().getResources().getDisplayMetrics();
		w = dmx.widthPixels; h = dmx.heightPixels;
		// scale must be set before any getDip2Pix call, including those in ListAdapter's field
		// initialisers, or every pixel size comes out as 0.
		scale = dmx.density;
		txtWidth = w - getDip2Pix(85);
		leftMargin = getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LayoutParams.FILL_PARENT);
		this.main.setLayoutParams(layoutParams);
		
		//设置标题栏
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);

		TextView add = new TextView(activity);
		addButton = add;
		add.setTextColor(Color.parseColor("#FFFFFF"));
		add.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		add.setText("新增");
		add.setGravity(Gravity.CENTER);
		header.setRightView(add);
		add.setOnClickListener(showAdd);
		
		main.addView(header.getView());
		
		header.setBackOnClickListener(backClick);
		
		int mh = header.getHeight();
		listView = new ListView(activity);
		// The same id 9001 is passed to ViewSizeObserve below together with the header height.
		listView.setId(9001);
		final LinearLayout headView = new LinearLayout(activity); //搜索框
		CySearchBar cySearchBar = new CySearchBar(activity, header, listView);
		_CySearchBar = cySearchBar;
		cySearchBar.setOnSearchListener(searchListener);
		cySearchBar.setOnTextchangeListener(textchangeListener);
		cySearchBar.setOnCancelListener(cancelListener);

		View searchBar = cySearchBar.getHeadView();
		headView.addView(searchBar);
		headView.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// The search header takes list position 0, so list positions run one ahead of data
		// indexes.
		listView.addHeaderView(headView);
		listView.setHeaderDividersEnabled(false);
		
		// An empty ColorDrawable as selector leaves no visible highlight on pressed rows.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(w, LayoutParams.FILL_PARENT);
		
		listView.setLayoutParams(layoutParamsList);
		listView.setDivider(null);
		
		FrameLayout status = new FrameLayout(activity);
		FrameLayout.LayoutParams layoutParamsStatus = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		// Footer height is MainPageActivity.bottomNavigator plus 70, in dp, converted to pixels.
		layoutParamsStatus.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(layoutParamsStatus);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		status.addView(statusBar);
		
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		listView.addFooterView(status);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The adapter tags each row with its data index; the header and footer carry no
				// tag and are ignored, which also avoids the one-row offset in the click position.
				Integer tag = (Integer)view.getTag();
				if (tag == null)
					return;
				String[] data = dataSearch.getData().get(tag);
				// Column 0 goes into the URL as guid and column 11 becomes tag data, which selects
				// the view-existing branch of toWebPage.
				toWebPage("gettemplate.jsp?temp_Id=2027&guid="+data[0],data[11]);
			}
		});
		
		//获取数据
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();
		
		this.main.addView(listView);
		ViewSizeObserve.createViewSizeObserve(this.main, 9001, mh);
		return this.main;
	}

	/**
	 * Fills a reused WebParameter and opens MainWebActivity with it; a field set in only one
	 * branch keeps whatever value an earlier call gave it.
	 */
	private void toWebPage(String tagUrl,String tagData){
		if(webParameter==null){
			webParameter = new WebParameter();
		}
		webParameter.setRemainWebHead(false);
		// Non-empty tag data opens an existing contract with a trace button; otherwise the
		// new-application form with a send button running sendNew() is shown.
		if(tagData!=null&&!"".equals(tagData)){
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);

			webParameter.setTitle(subTitle);
			webParameter.setWfProcess(false);
			webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
			webParameter.setTagData(tagData);
		}else{
			webParameter.setTitle("合同申请");
			webParameter.setRightButtonName("发送");
			webParameter.setNativeAlert(true);
			webParameter.setRightViewClass(null);
			webParameter.setTagData(null);
			webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
			webParameter.setWfProcess(true);
		}
		
		webParameter.setUrl(tagUrl);
		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The parameters travel to MainWebActivity through this static field, not through the
		// Intent, so it must be set before startActivityForResult.
		TempSaveObject.webParameter = webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 继续
	 */
	public void doResume(){
		// Switches the fetcher to CONTINUE_AFTER_FETCH and resumes it; does nothing before getView
		// has created the fetcher.
		if(httpFetch != null){
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	/**
	 * 结束
	 */
	public void endTask(){
		// Ends the fetch task; does nothing before getView has run.
		if(httpFetch != null){
			httpFetch.endTask();
		}
	}
	
	/**
	 * 暂停
	 */
	public void doPause(){
		// Sets WAIT_AFTER_FETCH without stopping a fetch already under way.
		if(httpFetch != null){
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	
	/**
	 * Footer text that shows loading, end-of-data and error states; assigned in getView.
	 */
	TextView statusBar;
	
	@Override
	public void doFetchAction(int executeFlag, int code, String doc){
		// A non-zero code only shows an error and leaves the loaded rows and the end flag
		// untouched.
		if (code != 0){
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		// An empty reply is taken to mean the server lacks this feature: the add button and the
		// search bar are disabled and nothing is parsed.
		if (doc == null || "".equals(doc)) {
			addButton.setEnabled(false);
			addButton.setTextColor(Parameter.disableColor);
			statusBar.setTextColor(Color.parseColor("#D00000"));
			statusBar.setText("服务器端不支持当前功能的使用");
			if (_CySearchBar != null) _CySearchBar.setDisable(true);
			return;
		}
		boolean failed = false;
		try {
			ArrayList xmlData = XmlParser.readXmlData(doc);
			ArrayList data = dataSearch.getData();
			// 将isClear设置为true代表要清空数据
			if (dataSearch.hasClearMark()) {
				data.clear();
			}
			for (int i = 0; i < xmlData.size(); i++) {
				data.add((String[]) xmlData.get(i));
			}
			// 首次获取到数据后注册滚动监听
			if (data.size() > 0 && !isAddList) {
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			// 从服务器获取到的数据小于请求的数据说明已经到底了
			if (xmlData.size() < 8) {
				// 设置已经加载完所有数据，当滑到底时不再读取
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				// 8 rows count as a full page: a reply of 5 rows ends paging, while a reply of
				// exactly 8 leaves it open, and the next request may return 0 rows and end it
				// then.
				statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
				dataSearch.setEnd(true);
			}
			// 该值为true说明是请求成功时是刷新的，而不是请求更多
			if (dataSearch.hasClearMark()) {
				// Cleared only after the clear and the append have both run, so a later page is
				// appended rather than wiping the list again.
				dataSearch.setClearMark(false);
			}
		} catch (Exception e) {
			failed = true;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
			// A parse failure leaves any rows appended before the exception in place and keeps the
			// failure text visible.
			Log.e("test1", "parse failed", e);
		}
		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}catch (Exception e){

		}
		// While more data remains, the status text is emptied. Once the end is reached, the "all
		// loaded" count set above stays visible, and after a failed parse the failure text stays.
		if (!failed && !dataSearch.isEnd()) {
			statusBar.setText("");
		}
	}
	
	/**
	 * Rounds to the nearest pixel; with scale 3.0, 15dp gives 45.5 and is cast down to 45.
	 */
	public int getDip2Pix(double dip){
		return (int)(dip * scale + 0.5);
	}
	
	//当文字发生改变时动作
	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering is local: DataSearch applies the text to the rows held and the adapter
			// redraws without a request.
			dataSearch.setFilter(s.toString());
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}catch (Exception e){}
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}

		}
	};
	// 点击搜索时动作
	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		
		@Override
		public void doSearch(String filter) {
			// A blank search is ignored, leaving the current list and parameters as they are.
			if (filter.trim().equals("")) return;
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			// Old parameters are cleared first so only the new key is sent.
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", filter);
			// The base URL has no index, so search results start from the first page.
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};
	
	// 点击取消搜索时动作
	private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		
		@Override
		public void cancel() {
			dataSearch.setMethod(0);
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}catch (Exception e){}
			// Drops the search key so later page requests go back to the unfiltered list.
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			}
		}
	};
	
	/**
	 * Display density from getView; 0 until then.
	 */
	private float scale = 0;
	private int txtWidth = 0;
	/**
	 * Draws each DataSearch row as a white rounded card whose views are found again by the ids
	 * 1001 to 1009 when a row view is reused.
	 */
	class ListAdapter extends BaseAdapter {
		
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		private int  cellPadding = 0;
		/**
		 * These initialisers run when the adapter is constructed in getView, after scale has been
		 * set.
		 */
		private int mh = getDip2Pix(81);
		private int cLeftMargin = getDip2Pix(70);
		
		public ListAdapter(Context context){
			this.context = context;
			// One icon context is shared by all rows, and registering the download listener here
			// ties finished downloads to adapter redraws.
			iContext = uim.newIconContext(this.context, scale , UserIconManage.IconContext.ICON_TYPE_BIG);
			cellPadding = getDip2Pix(12);
			uim.setOnDownloadListener(onDownloadListener);
		}
		@Override
		public int getCount() {
			// Counts the DataSearch rows; the list adds the header and footer to this.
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
		public View getView(int position, View v, ViewGroup parent) {
			String[] data = getItem(position);
			// The replacement is written back into the stored row, so a value "A至B" becomes "A -
			// B" on its first draw and later draws find nothing more to replace unless a second
			// such character remains.
			data[8] = data[8].replaceFirst("至", " - ");
			// Views are built only when there is no recycled row; the binding below runs for both
			// cases.
			if(v == null){
				LinearLayout ll = new LinearLayout(context);
				ll.setBackgroundColor(Color.parseColor("#F0F0F0"));
				// Card width: screen width less the left and right card margins.
				int cv = w - (cellPadding * 2);
				GradientDrawable rlBack = UITools.createShape(getDip2Pix(5),"#FFFFFF");
				FrameLayout fl2 = new FrameLayout(context);
				fl2.setBackground(rlBack);
				LinearLayout.LayoutParams fl2Lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				fl2Lp.topMargin = cellPadding;
				fl2Lp.rightMargin = cellPadding;
				fl2Lp.leftMargin = cellPadding;
				fl2.setLayoutParams(fl2Lp);
				ll.addView(fl2);
				FrameLayout iconView = uim.getIconViewById(iContext, null, data[3], data[2]);
				iconView.setId(1001);
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.topMargin = getDip2Pix(17);
				lp2.leftMargin = leftMargin;
				iconView.setLayoutParams(lp2);
				fl2.addView(iconView);
				TextView name = new TextView(context);
				name.setGravity(Gravity.CENTER_VERTICAL);
				name.setId(1002);
				name.setSingleLine();
				name.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				nlp.topMargin = leftMargin;
				nlp.leftMargin = cLeftMargin;
				name.setLayoutParams(nlp);
				name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				fl2.addView(name);

				TextView subtitle = new TextView(context);
				subtitle.setGravity(Gravity.CENTER_VERTICAL);
				subtitle.setId(1003);
				subtitle.setSingleLine();
				subtitle.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams sublp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				sublp.topMargin = leftMargin + getDip2Pix(23);
				sublp.leftMargin = cLeftMargin;
				subtitle.setLayoutParams(sublp);
				subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fl2.addView(subtitle);

				TextView date = new TextView(context);
				date.setId(1004);
				date.setTextColor(Color.parseColor("#717171"));
				date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				date.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				rllp.topMargin =  leftMargin ;
				// Puts the 80dp date box flush with the card's right inset; with w 1080 and scale
				// 3.0, cv is 1008 and the margin is 1008 - 45 - 240 = 723 pixels.
				rllp.leftMargin = cv - leftMargin - getDip2Pix(80);
				date.setLayoutParams(rllp);
				fl2.addView(date);
				TextView stauts = new TextView(context);
				stauts.setPadding(0, -4, 0 , 0);
				stauts.setId(1005);
				stauts.setTextColor(Color.parseColor("#FFFFFF"));
				stauts.setGravity(Gravity.CENTER);
				stauts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				FrameLayout.LayoutParams stautslp = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
				stauts.setLayoutParams(stautslp);
				// Same right alignment for the 16dp badge: 1008 - 45 - 48 = 915 pixels in that
				// example; the params object is edited after being set on the view, before layout.
				stautslp.leftMargin  = cv - leftMargin - getDip2Pix(16);
				stautslp.topMargin = getDip2Pix(56);
				fl2.addView(stauts);
				//合同编号
				TextView code = new TextView(context);
				FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
				fll.leftMargin = leftMargin;
				// The four label and value lines sit at 70, 95, 120 and 145dp, 25dp apart; labels
				// are 75dp wide from the inset and values start at 93dp.
				fll.topMargin = getDip2Pix(70);
				code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				code.setTextColor(Color.parseColor("#909090"));
				code.setLayoutParams(fll);
				fl2.addView(code);
				code.setText("合同编号：");
				LetterSpacingTextView codeValue = new LetterSpacingTextView(context);
                // 设置字间距.
				codeValue.setLetterSpacing(1.1f);
				codeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				codeValue.setId(1006);
				FrameLayout.LayoutParams codeValueLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				codeValueLp.leftMargin = getDip2Pix(93);
				codeValueLp.topMargin = getDip2Pix(70);
				codeValue.setLayoutParams(codeValueLp);
				codeValue.setTextColor(Color.parseColor("#505050"));
				fl2.addView(codeValue);

				//合同名称
				TextView cmName = new TextView(context);
				FrameLayout.LayoutParams cmNameLp = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
				cmNameLp.leftMargin = leftMargin;
				cmNameLp.topMargin = getDip2Pix(95);
				cmName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				cmName.setTextColor(Color.parseColor("#909090"));
				cmName.setLayoutParams(cmNameLp);
				fl2.addView(cmName);
				cmName.setText("合同名称：");
				LetterSpacingTextView cmNameValue = new LetterSpacingTextView(context);
                // 设置字间距.
				cmNameValue.setLetterSpacing(1.1f);
				cmNameValue.setId(1007);
				FrameLayout.LayoutParams cmNameValueLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				cmNameValueLp.leftMargin = getDip2Pix(93);
				cmNameValueLp.topMargin = getDip2Pix(95);
				cmNameValue.setLayoutParams(cmNameValueLp);
				cmNameValue.setTextColor(Color.parseColor("#505050"));
				cmNameValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fl2.addView(cmNameValue);

				//合同对象
				TextView objectName = new TextView(context);
				FrameLayout.LayoutParams objectNameLp = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
				objectNameLp.leftMargin = leftMargin;
				objectNameLp.topMargin = getDip2Pix(120);
				objectName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				objectName.setTextColor(Color.parseColor("#909090"));
				objectName.setLayoutParams(objectNameLp);
				fl2.addView(objectName);
				objectName.setText("合同对象：");

				LetterSpacingTextView objectNameValue = new LetterSpacingTextView(context);
                // 设置字间距.
				objectNameValue.setLetterSpacing(1.1f);
				objectNameValue.setId(1008);
				FrameLayout.LayoutParams objectNameValueLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				objectNameValueLp.leftMargin = getDip2Pix(93);
				objectNameValueLp.topMargin = getDip2Pix(120);
				objectNameValue.setLayoutParams(objectNameValueLp);
				objectNameValue.setTextColor(Color.parseColor("#505050"));
				objectNameValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fl2.addView(objectNameValue);

				//合同金额
				TextView total = new TextView(context);
				FrameLayout.LayoutParams totalLp = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
				totalLp.leftMargin = leftMargin;
				totalLp.topMargin = getDip2Pix(145);
				total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				total.setTextColor(Color.parseColor("#909090"));
				total.setLayoutParams(totalLp);
				fl2.addView(total);
				total.setText("合同金额：");
				LetterSpacingTextView totalValue = new LetterSpacingTextView(context);
                // 设置字间距.
				totalValue.setLetterSpacing(1.1f);
				totalValue.setId(1009);
				FrameLayout.LayoutParams totalValueLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				totalValueLp.leftMargin = getDip2Pix(93);
				totalValueLp.topMargin = getDip2Pix(145);
				// This bottom margin gives the last line space beneath it inside the card.
				totalValueLp.bottomMargin = getDip2Pix(12);
				totalValue.setLayoutParams(totalValueLp);
				totalValue.setTextColor(Color.parseColor("#505050"));
				totalValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fl2.addView(totalValue);

				v = ll;
			}
			// Binding: every field is rewritten from the current row so a recycled view never
			// shows another row's values.
			LinearLayout ll = (LinearLayout)v;
			FrameLayout rl = (FrameLayout)ll.getChildAt(0);
			FrameLayout icon = (FrameLayout)rl.findViewById(1001);
			// Passing the existing icon view lets the icon manager update it in place instead of
			// building a new one.
			uim.getIconViewById(iContext, icon, data[3], data[2]);
			TextView name = (TextView)rl.findViewById(1002);
			name.setText(data[1]);
			TextView mstatus = (TextView)rl.findViewById(1003);
			mstatus.setText(data[6]);
			TextView date = (TextView)rl.findViewById(1004);
			date.setText(data[4]);
			// Column 5 sets the badge through UITools.setCheckStatus.
			UITools.setCheckStatus((TextView) rl.findViewById(1005),data[5]);
			TextView jgtx = (TextView)rl.findViewById(1006);
			jgtx.setText(data[7]);

			TextView cmName = (TextView)rl.findViewById(1007);
			cmName.setText(data[8]);

			TextView objectName = (TextView)rl.findViewById(1008);
			objectName.setText(data[9]);

			TextView total = (TextView) rl.findViewById(1009);
			total.setText(data[10]);

			// The data index is stored as the tag that the item click listener reads.
			v.setTag(position);
			return v;
		}
		
	}
	
	//刷新
	public void refresh(){
		// The clear mark and end flag are set before the fetch resumes because doFetchAction reads
		// both when the reply arrives; the base URL restarts paging at the first page.
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}
}
