/*
 * Builds a paged, searchable list screen of records fetched over HTTP, with an add button in the
 * header, a search bar, an optional type filter popup and a status footer. getView builds the view
 * tree once, then starts an HttpFetch whose responses arrive in doFetchAction. doFetchAction
 * appends the parsed rows to the list held by the shared DataSearch, which the inner ListAdapter
 * renders. The filter, search, cancel, scroll and refresh handlers all reconfigure that one
 * HttpFetch (params and URL) and call doResume. DataSearch's clear mark and end flag decide
 * whether a response replaces or extends the list and whether more pages are requested. Tapping
 * the add button or a row opens MainWebActivity through one reused WebParameter, and getView must
 * run before refresh or any handler, since they use the activity, views and fetcher it creates.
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
import android.view.ViewGroup.LayoutParams;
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
import java.util.HashMap;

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

public class QjglList implements HttpFetchAction{
	private Activity activity;
	private String title="";
	/**
	 * Replaced by the constructor argument; the filter, search, paging and refresh paths all build
	 * their request URLs from this value.
	 */
	private String url="1.xml?idx=2";
	/**
	 * w and h hold the display size in pixels, read in getView; w sizes and positions most of the
	 * views here.
	 */
	private int w=0;
	private int h=0;
	private DataSearch dataSearch=new DataSearch(4, new int[]{0,1});
	private LinearLayout main=null;
	private TopNavigator header;
	private ListView listView = null;
	private ListAdapter adapter=null;
	private HttpFetch httpFetch=null;
	/**
	 * 15 dip in pixels, used as the left inset of the cell icon and labels and also as the top
	 * margin of the title and date rows.
	 */
	private int leftMargin=0;
	/**
	 * Title for detail pages; toWebPage uses it only when it gets non-empty tagData.
	 */
	private String subTitle="请假管理";
	private FrameLayout searchView=null;
	/**
	 * Footer text that every fetch path writes to, reporting loading, failure or the end-of-data
	 * count.
	 */
	private TextView statusBar;

	public QjglList(String title,String url){
		this.title=title;
		this.url=url;
	}

	/**
	 * Overlay holding the filter menu, null until the filter icon is first tapped, then hidden and
	 * shown again rather than rebuilt.
	 */
	private FrameLayout menuPanel=null;
	private final View.OnClickListener filterClick=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			showMenuAction();
		}
	};

	/**
	 * Index 0 means no filter, and index i is sent to the server as i-1. doFetchAction may replace
	 * this array from the first response, prepending "所有" again so the offset still holds.
	 */
	private String[] qjlx={"所有", "事假", "病假", "婚假", "丧假", "产假", "年假", "调休", "陪产假","产检假"};
	/**
	 * The menu entry last highlighted, kept so its colour can be reset to black when another entry
	 * is picked.
	 */
	private TextView filterLabel=null;
	/**
	 * Starts at 0, so picking the first entry before any other only closes the menu.
	 */
	private int selectedIndex=0;
	private final View.OnClickListener itemClick=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			TextView tv=(TextView)view;
			itemClickAction(tv);
		}
	};

	private WebParameter webParameter=null;
	private final View.OnClickListener showAdd=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			toWebPage("gettemplate.jsp?temp_Id=2034",null);
		}
	};
	private final View.OnClickListener backClick=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Hides the soft keyboard, which the search bar may have opened, before finishing the
			// activity.
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			activity.finish();
		}
	};

	/**
	 * Returns the cached root on later calls, so the activity argument only counts the first time.
	 * Display metrics must be read before any getDip2Pix call, because scale starts at 0 and every
	 * converted size would then be 0.
	 */
	public View getView(Activity activity) {
		if (main!=null){
			return main;
		}
		this.activity=activity;
		w=activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		// Width of the cell body text: screen width less 60 dip.
		txtWidth=w-getDip2Pix(60);
		leftMargin=getDip2Pix(15);
		main=new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mainParam=new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		main.setLayoutParams(mainParam);
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		TextView rightBtn=new TextView(activity);
		rightBtn.setTextColor(Color.parseColor("#FFFFFF"));
		rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		rightBtn.setText("新增");
		rightBtn.setGravity(Gravity.CENTER);
		header.setRightView(rightBtn);
		rightBtn.setOnClickListener(showAdd);
		View topView = header.getView();
		main.addView(topView);
		header.setBackOnClickListener(backClick);
		int headerHeight = header.getHeight();
		listView = new ListView(activity);
		// The same id is handed to ViewSizeObserve at the end of this method.
		listView.setId(9001);
		LinearLayout headerView=new LinearLayout(activity);
		CySearchBar searchBar=new CySearchBar(activity,header,listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		searchView=(FrameLayout)searchBar.getHeadView();
		headerView.addView(searchView);
		headerView.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// filterClick is attached only to this icon, so below this server revision the filter menu
		// can't be opened at all.
		if(MainPageActivity.serverRevision>12){
			ImageView filter=new ImageView(activity);
			filter.setImageResource(R.drawable.nofilter);
			filter.setId(4999);
			int leftSpace=(int)(w*0.03);
			FrameLayout.LayoutParams filterParam=new FrameLayout.LayoutParams(getDip2Pix(50),getDip2Pix(44));
			filterParam.gravity= Gravity.CENTER_VERTICAL;
			// Places the icon near the right edge: with w=1080 and scale 3, leftSpace is 32 and 45
			// dip is 135, giving a left margin of 913 pixels.
			filterParam.leftMargin=w-leftSpace-getDip2Pix(45);
			filter.setLayoutParams(filterParam);
			int pandding1=getDip2Pix(15.5);
			int pandding2=getDip2Pix(12.5);
			filter.setPadding(pandding1,pandding2,pandding1,pandding2);
			searchView.addView(filter);
			filter.setOnClickListener(filterClick);
		}
		listView.addHeaderView(headerView);
		listView.setHeaderDividersEnabled(false);
		// An empty ColorDrawable is transparent, so tapped rows show no highlight.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(listViewParams);
		listView.setDivider(null);
		FrameLayout bottomBar=new FrameLayout(activity);
		FrameLayout.LayoutParams barParam=new FrameLayout.LayoutParams(w,LayoutParams.WRAP_CONTENT);
		// The dip sum is taken before conversion: 70 dip plus MainPageActivity.bottomNavigator
		// dip.
		barParam.height=getDip2Pix(70+MainPageActivity.bottomNavigator);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(barParam);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		bottomBar.addView(statusBar);
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		listView.addFooterView(bottomBar);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Only adapter rows carry a position tag, so taps on the search header or the
				// status footer give null and are ignored.
				Integer idx=(Integer) view.getTag();
				if (idx==null) return;
				String[] rec=dataSearch.getData().get(idx);
				// Column 4 goes into the URL as guid and column 10 as tagData; non-empty tagData
				// makes toWebPage open the read-only detail mode.
				toWebPage("gettemplate.jsp?temp_Id=2044&guid="+rec[4],rec[10]);
			}
		});
		// The first request goes to the base URL with header lx=1 and starts in WAIT_AFTER_FETCH
		// mode; doResume later switches the mode to CONTINUE_AFTER_FETCH.
		httpFetch = new HttpFetch(url,this,1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.addHeader("lx","1");
		httpFetch.startTask();
		main.addView(listView);
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
		return main;
	}

	/**
	 * Hides rather than removes the overlay so showMenuAction can show the same one again.
	 */
	private void closeFilter(){
		if(menuPanel!=null) menuPanel.setVisibility(View.INVISIBLE);
	}

	// Builds the leave-type filter popup on first use, afterwards only shows it again
	private void showMenuAction(){
		if(menuPanel!=null){
			menuPanel.setVisibility(View.VISIBLE);
			return;
		}
		menuPanel=new FrameLayout(activity);
		FrameLayout.LayoutParams mPParams=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		menuPanel.setLayoutParams(mPParams);
		menuPanel.setBackgroundColor(Color.parseColor("#000000"));
		// Alpha 30 of 255 turns the black overlay into a faint dim; a tap on the overlay closes
		// the menu.
		menuPanel.getBackground().setAlpha(30);
		menuPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeFilter();
			}
		});
		// Heights are read when the menu first opens, so the measured sizes of the header and
		// search bar are used.
		int top=header.getHeight()+searchView.getHeight();
		int width=getDip2Pix(12);
		int height=getDip2Pix(6);
		int leftSpace=(int)(w*0.03);
		TrigonView trigon=new TrigonView(activity, Color.WHITE);
		trigon.setDirection(TrigonView.DIRECTION_UP);
		FrameLayout.LayoutParams lParams=new FrameLayout.LayoutParams(width,height);
		lParams.topMargin=top;
		// Sets the arrow 26 dip plus 3% of the width in from the right edge, under the filter
		// icon.
		lParams.leftMargin=w-leftSpace-getDip2Pix(26);
		trigon.setLayoutParams(lParams);
		menuPanel.addView(trigon);
		// Each entry takes 38 dip plus 10 dip of padding at the top and bottom, so the default 10
		// entries give 400 dip. The menu is built once, so a later change to qjlx does not reach
		// it.
		int menuHeight=getDip2Pix(qjlx.length*38+20);
		FrameLayout menu=new FrameLayout(activity);
		menu.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF"));
		lParams=new FrameLayout.LayoutParams(getDip2Pix(145), menuHeight);
		lParams.leftMargin=w-getDip2Pix(155);
		lParams.topMargin=top+height;
		menu.setLayoutParams(lParams);
		menuPanel.addView(menu);
		int lineHeight=getDip2Pix(0.5);
		for(int i=0; i<qjlx.length;i++){
			TextView tv=new TextView(activity);
			tv.setTag(i);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(getDip2Pix(28), 0, 0, 0);
			tv.setText(qjlx[i]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.BLACK);
			lParams=new FrameLayout.LayoutParams(getDip2Pix(140), getDip2Pix(38));
			// Row i starts at i*38+10 dip, so row 3 starts at 124 dip.
			lParams.topMargin=getDip2Pix(i*38+10);
			tv.setLayoutParams(lParams);
			menu.addView(tv);
			tv.setOnClickListener(itemClick);
			// Each row except the first gets a separator at its own top offset.
			if(i>0){
				View line=new View(activity);
				LinearLayout.LayoutParams vParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineHeight);
				vParams.topMargin=getDip2Pix(i*38+10);
				line.setLayoutParams(vParams);
				line.setBackgroundColor(Color.parseColor("#EAEAEA"));
				menu.addView(line);
			}
		}
		// The overlay goes on top of the activity's whole content, not into main, so it covers the
		// header too.
		activity.addContentView(menuPanel, mPParams);
	}

	/**
	 * Closes the menu first, so choosing the current entry still dismisses it. Otherwise it
	 * highlights the new choice, swaps the filter icon, shows or hides the type label in the
	 * search bar, and refetches the first page.
	 */
	private void itemClickAction(TextView tv){
		closeFilter();
		int index=(Integer) tv.getTag();
		if(selectedIndex==index) return;
		tv.setTextColor(Color.parseColor("#F57C00"));
		if(filterLabel!=null) filterLabel.setTextColor(Color.BLACK);
		filterLabel=tv;
		selectedIndex=index;
		TextView sTv=(TextView) main.findViewById(4998);
		if(sTv==null){
			sTv=new TextView(activity);
			FrameLayout.LayoutParams sParam=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The label spans the gap between the filter icon and a matching left inset: width w
			// less twice (50 dip + 3% of w).
			int left=getDip2Pix(50)+(int)(w*0.03);
			sParam.width=w-left*2;
			sParam.leftMargin=left;
			sParam.height=getDip2Pix(28);
			sParam.topMargin=(int)(w*0.023);
			sTv.setLayoutParams(sParam);
			sTv.setGravity(Gravity.CENTER);
			sTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			sTv.setTextColor(Color.GRAY);
			sTv.setId(4998);
			sTv.setBackgroundColor(Color.parseColor("#F5F5F5"));
			searchView.addView(sTv);
		}else
			sTv.setVisibility(View.VISIBLE);

		ImageView iv=(ImageView) main.findViewById(4999);
		if(iv!=null){
			if(selectedIndex>0) {
				iv.setImageResource(R.drawable.filter);
				sTv.setText("类型："+tv.getText());
			}else{
				iv.setImageResource(R.drawable.nofilter);
				sTv.setVisibility(View.GONE);
			}
		}
		// Method 0 and the clear mark make the next response replace the list; the end flag is
		// reset so paging can run again.
		dataSearch.setMethod(0);
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		statusBar.setText("数据加载中...");
		httpFetch.clearParams();
		if(selectedIndex>0){
			// Sends the index less one, so picking index 2 sends "1", because index 0 is the
			// prepended "所有".
			httpFetch.addParamAndValue("qjlx", selectedIndex-1+"");
		}
		// Goes back to the base URL, dropping any &index page offset the scroll listener added.
		httpFetch.changeFetchUrl(this.url);
		httpFetch.doResume();
	}

	/**
	 * Null or empty tagData opens a new-request page with a "发送" button that runs sendNew() in the
	 * page. Otherwise it opens a detail page with ProcTraceButton on the right and tagData passed
	 * along. The one WebParameter is reused, so each branch resets the fields the other branch
	 * sets.
	 */
	private void toWebPage(String url,String tagData) {
		if (webParameter==null) webParameter=new WebParameter();
		webParameter.setRemainWebHead(false);
		if (tagData==null||"".equals(tagData)){
			webParameter.setTitle("请假申请");
			webParameter.setRightButtonName("发送");
			webParameter.setNativeAlert(true);
			webParameter.setRightViewClass(null);
			webParameter.setTagData(null);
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
		Intent i=new Intent();
		i.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The parameter travels through a static field and must be stored before the activity
		// starts; the request code is 1000.
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(i, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * This and the pause and end methods check for a null fetcher, so they do nothing if getView
	 * has not run.
	 */
	public void doResume() {
		if (httpFetch!=null){
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}

	public void endTask() {
		if (httpFetch!=null) httpFetch.endTask();

	}

	public void doPause() {
		if (httpFetch!=null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

	/**
	 * False until the first successful parse; only that response is read with a parameter map to
	 * pick up the server's type list.
	 */
	private boolean isFetchQjlx=false;
	@Override
	public void doFetchAction(int requestId, int status, String content) {
		// A non-zero status leaves the list untouched and only shows the retry message.
		if (status!=0){
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		try {
			ArrayList<String[]> tempList;
			if (!isFetchQjlx) {
				HashMap<String,String> pMap=new HashMap<String, String>();
				tempList=XmlParser.readXmlData(content,pMap);
				String qjlx=pMap.get("qjlx");
				if (qjlx!=null&&!"".equals(qjlx)){
					// A server value of "事假,病假" gives {"所有","事假","病假"}.
					this.qjlx=("所有,"+qjlx).split(",");
				}
			}else
				tempList=XmlParser.readXmlData(content);
			ArrayList<String[]> list=dataSearch.getData();
			// The clear mark is set by the filter change and refresh, so that response replaces
			// the rows instead of appending to them.
			if (dataSearch.hasClearMark()) list.clear();
			for(int i=0;i<tempList.size();i++){
				list.add(tempList.get(i));
			}
			// The paging listener is attached once, after the first non-empty result; while the
			// list stays empty, scrolling never loads more.
			if (list.size()>0&&!isAddList){
				listView.setOnScrollListener(listScroll);
				isAddList=true;
			}
			// A page with fewer than 8 rows counts as the last: 5 rows ends paging and shows the
			// total, while exactly 8 leaves paging open.
			if (tempList.size()<8){
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+list.size()+"条。");
				dataSearch.setEnd(true);
			}
			// Reset only after a successful merge, so after a failed parse the next success still
			// replaces the list.
			if(dataSearch.hasClearMark()) dataSearch.setClearMark(false);
			isFetchQjlx=true;

		} catch (Exception e1) {
			Log.e("test1",String.valueOf(e1.getMessage()),e1);
			statusBar.setText("数据加载失败");
			statusBar.setTextColor(Color.RED);
			return;
		}
		try{
			if (adapter!=null) adapter.notifyDataSetChanged();
		} catch (Exception e) {}
		// Clears the loading text unless the end-of-data message was just written.
		if(!dataSearch.isEnd()) statusBar.setText("");
	}

	private boolean isAddList=false;
	private UserIconManage uim = new UserIconManage();
	/**
	 * Draws each DataSearch row as a rounded white card. A new cell is built with views under ids
	 * 1001 to 1008, and a reused cell is rebound by looking those ids up again.
	 */
	class ListAdapter extends BaseAdapter {

		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		private int cellPadding = 0;
		private int cellHeight=getDip2Pix(81);
		private final int cLeftMargin=getDip2Pix(70);


		public ListAdapter(Context context) {
			this.context = context;
			// One icon context is shared by all cells, and the download listener redraws the list
			// when icons arrive.
			iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
			cellPadding = getDip2Pix(12);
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
		public View getView(int position, View convertView,ViewGroup parent) {
			String[] s = getItem(position);
			// Rewrites the stored row itself, replacing only the first "至", so "A至B" becomes "A -
			// B" and later binds of the same row leave it as it is.
			s[8]=s[8].replaceFirst("至", " - ");
			LinearLayout layout=null;
			if (convertView == null) {
				layout=new LinearLayout(context);
				layout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				int tFullWidth=w-cellPadding*2;
				GradientDrawable gDrawable=UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout back=new FrameLayout(context);
				back.setBackground(gDrawable);
				LinearLayout.LayoutParams bParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				bParams.topMargin=cellPadding;
				bParams.rightMargin=cellPadding;
				bParams.leftMargin=cellPadding;
				back.setLayoutParams(bParams);
				layout.addView(back);

				// The icon comes from columns 7 and 3; on reuse the same call rebinds into the
				// existing icon view.
				FrameLayout iconView =uim.getIconViewById(iContext, null, s[7], s[3]);
				iconView.setId(1001);
				FrameLayout.LayoutParams iParam=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iParam.topMargin=getDip2Pix(17);
				iParam.leftMargin=leftMargin;
				iconView.setLayoutParams(iParam);
				back.addView(iconView);

				TextView title=new TextView(context);
				title.setGravity(Gravity.CENTER_VERTICAL);
				title.setId(1002);
				title.setSingleLine();
				title.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams tParam=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				tParam.topMargin=leftMargin;
				tParam.leftMargin=cLeftMargin;
				title.setLayoutParams(tParam);
				title.setTextSize(2, 16);
				back.addView(title);

				TextView subTitle=new TextView(context);
				subTitle.setGravity(Gravity.CENTER_VERTICAL);
				subTitle.setId(1003);
				subTitle.setSingleLine();
				subTitle.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams stParam=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				stParam.topMargin=leftMargin+getDip2Pix(23);
				stParam.leftMargin=cLeftMargin;
				subTitle.setLayoutParams(stParam);
				subTitle.setTextSize(2, 15);
				back.addView(subTitle);

				TextView date=new TextView(context);
				date.setId(1004);
				date.setTextColor(Color.parseColor("#717171"));
				date.setTextSize(2, 14);
				date.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams dParam=new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				dParam.topMargin=leftMargin;
				// The card is w less two paddings wide, so this right-aligns the date to end
				// leftMargin short of the card's right edge.
				dParam.leftMargin=tFullWidth-leftMargin-getDip2Pix(80);
				date.setLayoutParams(dParam);
				back.addView(date);

				TextView status=new TextView(context);
				status.setPadding(0, -4, 0, 0);
				status.setId(1005);
				status.setTextColor(Color.WHITE);
				status.setGravity(Gravity.CENTER);
				status.setTextSize(2, 13);
				FrameLayout.LayoutParams s1Param=new FrameLayout.LayoutParams(getDip2Pix(16),getDip2Pix(16));
				status.setLayoutParams(s1Param);
				s1Param.leftMargin=tFullWidth-leftMargin-getDip2Pix(16);
				s1Param.topMargin=getDip2Pix(56);
				back.addView(status);

				TextView lable1=new TextView(context);
				FrameLayout.LayoutParams l1Param=new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
				l1Param.leftMargin=leftMargin;
				l1Param.topMargin=getDip2Pix(71);
				lable1.setTextSize(2, 15);
				lable1.setTextColor(Color.parseColor("#909090"));
				lable1.setLayoutParams(l1Param);
				back.addView(lable1);
				lable1.setText("请假类型：");

				LetterSpacingTextView lable1Vle=new LetterSpacingTextView(context);
				lable1Vle.setLetterSpacing(1.1f);
				lable1Vle.setTextSize(2, 15);
				lable1Vle.setId(1006);
				FrameLayout.LayoutParams lParam=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				lParam.leftMargin=getDip2Pix(93);
				lParam.topMargin=getDip2Pix(71);
				lable1Vle.setLayoutParams(lParam);
				lable1Vle.setTextColor(Color.parseColor("#505050"));
				back.addView(lable1Vle);

				TextView lable2=new TextView(context);
				FrameLayout.LayoutParams l2Param=new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
				l2Param.leftMargin=leftMargin;
				l2Param.topMargin=getDip2Pix(98);
				lable2.setTextSize(2, 15);
				lable2.setTextColor(Color.parseColor("#909090"));
				lable2.setLayoutParams(l2Param);
				back.addView(lable2);
				lable2.setText("起止时间：");

				LetterSpacingTextView lable2Vle=new LetterSpacingTextView(context);
				lable2Vle.setLetterSpacing(1.1f);
				lable2Vle.setId(1007);
				FrameLayout.LayoutParams l2ParamV=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				l2ParamV.leftMargin=getDip2Pix(93);
				l2ParamV.topMargin=getDip2Pix(98);
				lable2Vle.setLayoutParams(l2ParamV);
				lable2Vle.setTextColor(Color.parseColor("#505050"));
				lable2Vle.setTextSize(2, 15);
				back.addView(lable2Vle);

				LetterSpacingTextView title1=new LetterSpacingTextView(context);
				title1.setLetterSpacing(1.5f);
				title1.setId(1008);
				title1.setMaxLines(3);
				title1.setEllipsize(TextUtils.TruncateAt.END);
				title1.setTextColor(Color.parseColor("#505050"));
				title1.setLineSpacing(0,1.2f);
				FrameLayout.LayoutParams tParam1=new FrameLayout.LayoutParams(txtWidth, LayoutParams.WRAP_CONTENT);
				tParam1.leftMargin=leftMargin;
				tParam1.topMargin=getDip2Pix(125);
				tParam1.bottomMargin=getDip2Pix(12);
				title1.setLayoutParams(tParam1);
				title1.setTextSize(2, 15);
				back.addView(title1);
			}else{
				layout=(LinearLayout)convertView;
			}

			// The card is the row layout's only child, so all fields are looked up inside it.
			FrameLayout cell=(FrameLayout)layout.getChildAt(0);

			FrameLayout iconView=(FrameLayout) cell.findViewById(1001);
			uim.getIconViewById(iContext, iconView, s[7], s[3]);

			((TextView)cell.findViewById(1002)).setText(s[0]);
			((TextView)cell.findViewById(1003)).setText(s[9]);
			((TextView)cell.findViewById(1004)).setText(s[2]);
			// Column 5 sets the status badge through UITools.setCheckStatus.
			UITools.setCheckStatus((TextView)cell.findViewById(1005), s[5]);
			((TextView)cell.findViewById(1006)).setText(s[6]);
			((TextView)cell.findViewById(1007)).setText(s[8]);
			((TextView)cell.findViewById(1008)).setText(s[1]);

			// The item click handler reads this position back to find the record.
			layout.setTag(position);
			return layout;
		}
	}
	/**
	 * Rounds by adding 0.5 before truncating: at scale 2, 15.5 dip gives 31.5, which becomes 31,
	 * and at scale 3, 12.5 dip gives exactly 38.
	 */
	public int getDip2Pix(double dip2){
		return (int) (dip2 * scale + 0.5);
	}

	/**
	 * Makes the next response replace the list and reopens paging. It uses httpFetch without a
	 * null check, so it needs getView to have run.
	 */
	public void refresh() {
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}

	private final UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int result, String[] ids) {
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch (Exception e){}
		}
	};

	// Loads the next page once the list comes to rest at its last row
	AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener() {
		boolean flag=false;
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(dataSearch.isEnd()) return;
			if(scrollState==SCROLL_STATE_IDLE){
				// getCount includes the search header and the status footer, so this fires only
				// when the footer is fully reached.
				if (listView.getLastVisiblePosition()==listView.getCount()-1){
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					if (selectedIndex>0) httpFetch.addParamAndValue("qjlx",(selectedIndex-1)+"");
					// The page offset is the number of rows loaded so far, so with 16 rows it adds
					// "&index=16". The clear mark is off, so the response is appended.
					httpFetch.changeFetchUrl(QjglList.this.url+"&index="+dataSearch.getData().size());
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}

		}

		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount){
			if (firstVisibleItem+visibleItemCount==totalItemCount&&!flag){
				flag=true;
			}else{
				flag=false;
			}
		}
	};
	private int txtWidth=0;
	private float scale=0;
	private CySearchBar.OnTextchangeListener textchangeListener=new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filters only the rows already loaded and sends no request.
			dataSearch.setFilter(s.toString());
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch (Exception e){}
			if(dataSearch.isEnd()){
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}else{
				statusBar.setText("");
			}
		}
	};
	private CySearchBar.OnSearchListener searchListener=new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String key) {
			// Blank keys are ignored; otherwise the params are cleared and the key, plus any type
			// choice, is sent to the base URL with method 1.
			if(key.trim().equals("")) return;
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key",key);
			if (selectedIndex>0) httpFetch.addParamAndValue("qjlx", (selectedIndex-1)+"");
			httpFetch.changeFetchUrl(QjglList.this.url);
			httpFetch.doResume();
		}
	};
	private CySearchBar.OnCancelListener cancelListener=new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			// Returns to method 0 and drops the search params without fetching, so the list
			// redraws from the data already held.
			dataSearch.setMethod(0);
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch (Exception e){}
			httpFetch.removeParams();
			if(dataSearch.isEnd()){
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
		}
	};
}
