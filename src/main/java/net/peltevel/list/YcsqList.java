/*
 * Builds a list screen whose rows are fetched over HTTP as XML pages, with a search bar in the
 * list header, an add button in the top bar and a footer line that shows load status. getView
 * builds the layout once and starts the first fetch. doFetchAction appends each parsed page to the
 * row list held by dataSearch, which the adapter, scroll listener and search listeners all read
 * and change. Scrolling to the footer asks for the next page, offset by the number of rows already
 * held. Tapping a row or the add button opens MainWebActivity, with its settings handed over
 * through a static TempSaveObject field.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

/**
 * Receives every fetch result through doFetchAction, which is called for the first page, later
 * pages, searches and refreshes alike.
 */
public class YcsqList implements HttpFetchAction {
	private Activity activity;
	private String title="";
	private String url="1.xml?idx=2";
	private int screenWidth=0;
	@SuppressWarnings("unused")
	private int screenHeight=0;

	/**
	 * Shared row store with end and clear marks plus filter and method state; each page fetched is
	 * appended to its getData() list.
	 */
	private DataSearch dataSearch=new DataSearch(0, new int[]{1,9});
	private LinearLayout main=null;
	private TopNavigator header;
	private ListView listView=null;
	private ListAdapter adapter=null;
	private HttpFetch httpFetch=null;
	
	private TextView statusBar;
	/**
	 * Set to 15dp in getView and used both as the inner left padding and the top offset inside
	 * each card.
	 */
	private int leftMargin=0;
	private String subTitle="用车申请";
	private WebParameter webParameter=null;
	
	public YcsqList(String title,String url) {
		this.title=title;
		this.url=url;
	}
	
	/**
	 * Returns the cached layout on later calls, so the screen and its first fetch are created
	 * once. scale must be set before the adapter is built, because ListAdapter's field
	 * initializers and constructor call getDip2Pix.
	 */
	public View getView(Activity activity) {
		if (main!=null) return main;
		this.activity=activity;
		screenWidth=activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		// Width of the two-line description text. For example, a 1080px screen at density 3 gives
		// 1080 - 255 = 825px.
		txtWidth=screenWidth-getDip2Pix(85);
		
		leftMargin=getDip2Pix(15);

		main=new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lParam=new LinearLayout.LayoutParams(screenWidth,
				ViewGroup.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(lParam);

		// 创建抬头
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		TextView addView = new TextView(activity);
		addView.setTextColor(Color.parseColor("#FFFFFF"));
		addView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		addView.setText("新增");
		addView.setGravity(Gravity.CENTER);
		header.setRightView(addView);
		addView.setOnClickListener(showAdd);
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		// Header height, passed to ViewSizeObserve together with the list id.
		int top = header.getHeight();
        
		listView=new ListView(activity);
		// This id lets ViewSizeObserve find the list inside main.
		listView.setId(9001);
		LinearLayout headerLayout=new LinearLayout(activity);
		CySearchBar searchBar=new CySearchBar(activity, header, listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		headerLayout.addView(searchBar.getHeadView());
		headerLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// The search bar is added as a list header, so it scrolls with the rows and takes list
		// position 0.
		listView.addHeaderView(headerLayout);
		listView.setHeaderDividersEnabled(false);

		listView.setSelector(new ColorDrawable());
		adapter=new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams lParam1=new LinearLayout.LayoutParams(
			screenWidth,
			ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(lParam1);
        listView.setDivider(null);
    
        FrameLayout statusLayout=new FrameLayout(activity);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(
        		screenWidth,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        // Footer height is the bottom navigator height plus 70dp, so the last card can scroll
        // clear of the bottom bar.
        lp.height=getDip2Pix(MainPageActivity.bottomNavigator+70);
        statusBar=new TextView(activity);
        statusBar.setText("数据加载中...");
        statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusBar.setGravity(Gravity.CENTER);
        statusBar.setTextColor(Color.parseColor("#a0a0a0"));

        statusBar.setLayoutParams(lp);
        statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
        statusLayout.addView(statusBar);
        listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        // The footer is the last list position, which is what the scroll listener compares against
        // to detect the bottom.
        listView.addFooterView(statusLayout);
        listView.setFooterDividersEnabled(false);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only row views carry an Integer tag (set in getView), so taps on the header or
				// footer return here. The tag gives the index into the data list without the
				// header offset.
				Integer index=(Integer)view.getTag();
				if (index==null) {
					return;
				}
				// dd[0] goes into the page URL. dd[11] decides in toWebPage whether the page opens
				// as a new form or as an existing entry.
				String[] dd=dataSearch.getData().get(index);
				String url="gettemplate.jsp?temp_Id=2049&guid="+dd[0];
				toWebPage(url, dd[11]);
			}        	
        });
        
        // Command 1 with the WAIT fetch method. doResume switches the method to CONTINUE and
        // doPause switches it back.
        httpFetch=new HttpFetch(url, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.startTask();
        
        main.addView(listView);
		ViewSizeObserve.createViewSizeObserve(main, 9001, top);
		
		return main;
	}
	/**
	 * webParameter is reused across calls, so each branch sets every field the other branch sets;
	 * this keeps values from a previous open from leaking through. The object reaches
	 * MainWebActivity through TempSaveObject before the activity starts, with request code 1000.
	 */
	private void toWebPage(String url,String taskId) {
		if (webParameter==null) {
			webParameter=new WebParameter();
		}
		webParameter.setRemainWebHead(false);
		// A null or empty taskId means a new form, with a send button that runs sendNew().
		// Otherwise the page shows a tracing button class and gets taskId as tag data.
		if (taskId==null || "".equals(taskId)) {
			webParameter.setTitle("用车申请");
			webParameter.setRightButtonName("发送");
			webParameter.setNativeAlert(true);
			webParameter.setRightViewClass(null);
			webParameter.setTagData(null);
			webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
			webParameter.setWfProcess(true);
		}
		else {
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(this.subTitle);
			webParameter.setNativeAlert(false);
			webParameter.setWfProcess(false);
			webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
			webParameter.setTagData(taskId);
		}
		webParameter.setUrl(url);
		Intent intent=new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);	
	}
	
	/**
	 * Each of these lifecycle hooks does nothing if getView has not yet created httpFetch.
	 */
	public void doResume() {
		if (httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
	        httpFetch.doResume();
		}
	}
	public void endTask() {
		if (httpFetch!=null) {
			httpFetch.endTask();
		}
	}
	public void doPause() {
		if (httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	
	/**
	 * Opens template 2105 with a null taskId, so toWebPage takes the new-form branch.
	 */
	private OnClickListener showAdd=new OnClickListener() {
		public void onClick(View v) {
			String nurl="gettemplate.jsp?temp_Id=2105";
			toWebPage(nurl, null);
		}
	};
	/**
	 * Hides the soft keyboard before finishing, so it does not stay open over the previous screen.
	 */
	private OnClickListener backClick=new OnClickListener() {
		public void onClick(View v) {
			InputMethodManager imm = 
				(InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			activity.finish();
		}
	};	
	
	
	@Override
	public void doFetchAction(int command, int status, String data) {
		if (status!=0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		boolean parsed=true;
		try {
			ArrayList<String[]> list=XmlParser.readXmlData(data);
			ArrayList<String[]> lists=dataSearch.getData();
			// The clear mark is set by refresh, so a refreshed first page replaces the old rows
			// instead of being appended to them.
			if (dataSearch.hasClearMark())
				lists.clear();
			for (int i=0;i<list.size();i++) {
				lists.add(list.get(i));
			}
			// The scroll listener is attached once, after the first non-empty result, so an empty
			// list never triggers paging.
			if (lists.size()>0 && (!isAddList)) {
				listView.setOnScrollListener(listScroll);
				isAddList=true;
			}
			// A page shorter than 8 rows is treated as the last one. For example, 16 rows already
			// held plus 5 new gives the total 21 and sets the end mark, which stops further
			// paging.
			if (list.size()<8)	{
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+lists.size()+"条。");
				dataSearch.setEnd(true);
			}
			// The mark is cleared only after a successful parse. If parsing throws, the next fetch
			// still replaces the rows.
			if (dataSearch.hasClearMark())
				dataSearch.setClearMark(false);
		}
		catch (Exception e) {
			Log.e("test1","readXmlData failed",e);
			parsed=false;
			statusBar.setText("数据加载失败");
			statusBar.setTextColor(Color.RED);
		}
		
		try {
			if (adapter!=null)
				adapter.notifyDataSetChanged();
		}
		catch (Exception e) {}
		// The footer text is cleared only while more pages remain; the end message or error text
		// otherwise stays.
		if (parsed && !dataSearch.isEnd())
			statusBar.setText("");
	}
	
	/**
	 * Guards the one-time attachment of listScroll in doFetchAction.
	 */
	private boolean isAddList=false;
	
	//----- adapter -----
	class ListAdapter extends BaseAdapter {
		private Context context=null;
		private UserIconManage.IconContext iContext=null;

		private int cellPadding=0;
		
		private int mh=getDip2Pix(81);
		/**
		 * Left offset of the title lines, placing them to the right of the icon.
		 */
		private int cLeftMargin=getDip2Pix(70);
		
		public ListAdapter(Context context) {
			super();
			this.context=context;
			// Needs scale already set by getView. The download listener makes the list redraw once
			// an icon arrives.
			iContext = uim.newIconContext(context,scale, UserIconManage.IconContext.ICON_TYPE_BIG);
			cellPadding=getDip2Pix(12);
			uim.setOnDownloadListener(onDownloadListener);
		}
		@Override
		public int getCount() {
			// Follows whatever dataSearch.getData() returns, so filter and method changes made by
			// the search listeners show after notifyDataSetChanged.
			return dataSearch.getData().size();
		}

		@Override
		public String[] getItem(int position) {
			ArrayList<String[]> list=dataSearch.getData();
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view=null;
			String[] data=getItem(position);
			// Writes back into the shared row, so only the first "至" remaining is replaced on each
			// call; "A至B" becomes "A - B" the first time and then stays unchanged.
			data[8]=data[8].replaceFirst("至", " - ");
			if (convertView==null) {
				view=new LinearLayout(context);
				view.setBackgroundColor(Color.parseColor("#F0F0F0"));

				// Card width, used to right-align the time and badge through their left margins.
				int viewWidth=screenWidth-cellPadding*2;
				
				GradientDrawable drawable=UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout layout=new FrameLayout(context);
				layout.setBackground(drawable);
				LinearLayout.LayoutParams lParam=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				lParam.topMargin=cellPadding;lParam.rightMargin=cellPadding;lParam.leftMargin=cellPadding;
				layout.setLayoutParams(lParam);
				view.addView(layout);
				
				// With a null view this creates the icon frame. The call at the refill step passes
				// the existing frame to update it for the current row.
				FrameLayout iconLayout=uim.getIconViewById(iContext,null,data[3],data[2]);
				iconLayout.setId(1001);
				FrameLayout.LayoutParams imgParams=new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
				imgParams.topMargin=getDip2Pix(16);imgParams.leftMargin=leftMargin;
				iconLayout.setLayoutParams(imgParams);
				layout.addView(iconLayout);

				TextView textView=new TextView(context);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setId(1002);
				textView.setSingleLine();
				textView.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams txtParams=new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						getDip2Pix(20)
				);
				txtParams.topMargin=leftMargin;txtParams.leftMargin=cLeftMargin;
				textView.setLayoutParams(txtParams);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				layout.addView(textView);

				TextView textView3=new TextView(context);
				textView3.setGravity(Gravity.CENTER_VERTICAL);
				textView3.setId(1003);
				textView3.setSingleLine();
				textView3.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams txtParams3=new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						getDip2Pix(20)
				);
				txtParams3.topMargin=leftMargin+getDip2Pix(23);txtParams3.leftMargin=cLeftMargin;
				textView3.setLayoutParams(txtParams3);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layout.addView(textView3);

				TextView timeView=new TextView(context);
				timeView.setId(1004);
				timeView.setTextColor(Color.parseColor("#717171"));
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				timeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(
						getDip2Pix(80),
						getDip2Pix(20)
				);
				lp2.topMargin=leftMargin;
				// Right-aligns the 80dp time box inside the card. At density 3 on 1080px,
				// viewWidth = 1080 - 72 = 1008, so the margin is 1008 - 45 - 240 = 723px.
				lp2.leftMargin=viewWidth-leftMargin-getDip2Pix(80);
				timeView.setLayoutParams(lp2);
				layout.addView(timeView);
				
				TextView textView2=new TextView(context);
				// The top padding of -4px is in raw pixels, not dp, and nudges the badge text
				// upward.
				textView2.setPadding(0, -4, 0, 0);
				textView2.setId(1005);
				textView2.setTextColor(Color.WHITE);
				textView2.setGravity(Gravity.CENTER);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
				FrameLayout.LayoutParams charParams=new FrameLayout.LayoutParams(
						getDip2Pix(16),getDip2Pix(16)
				);

				textView2.setLayoutParams(charParams);
				charParams.leftMargin=viewWidth-leftMargin-getDip2Pix(16);
				charParams.topMargin=getDip2Pix(56);
				layout.addView(textView2);
			
				TextView textView4=new TextView(context);
				FrameLayout.LayoutParams txtParams4=new FrameLayout.LayoutParams(
						getDip2Pix(75),
						getDip2Pix(20)
				);

				txtParams4.leftMargin=leftMargin;txtParams4.topMargin=getDip2Pix(71);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView4.setTextColor(Color.parseColor("#909090"));
				textView4.setLayoutParams(txtParams4);
				layout.addView(textView4);
				textView4.setText("车辆名称：");

				LetterSpacingTextView value4=new LetterSpacingTextView(context);
				value4.setLetterSpacing((float)1.1);
				value4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				value4.setId(1006);
				FrameLayout.LayoutParams vlParams4=new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						getDip2Pix(20)
				);
				vlParams4.leftMargin=getDip2Pix(93);vlParams4.topMargin=getDip2Pix(71);
				value4.setLayoutParams(vlParams4);
				value4.setTextColor(Color.parseColor("#505050"));
				layout.addView(value4);
				
				TextView textView5=new TextView(context);
				FrameLayout.LayoutParams txtParams5=new FrameLayout.LayoutParams(
						getDip2Pix(75),
						getDip2Pix(20)
				);
				txtParams5.leftMargin=leftMargin;txtParams5.topMargin=getDip2Pix(98);
				textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView5.setTextColor(Color.parseColor("#909090"));
				textView5.setLayoutParams(txtParams5);
				layout.addView(textView5);
				textView5.setText("起止时间：");

				LetterSpacingTextView value5=new LetterSpacingTextView(context);
				value5.setLetterSpacing((float)1.1);
				value5.setId(1007);
				FrameLayout.LayoutParams vlParams5=new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						getDip2Pix(20)
				);
				vlParams5.leftMargin=getDip2Pix(93);vlParams5.topMargin=getDip2Pix(98);
				value5.setLayoutParams(vlParams5);
				value5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				value5.setTextColor(Color.parseColor("#505050"));
				layout.addView(value5);
				
				LetterSpacingTextView descTxt=new LetterSpacingTextView(context);
				descTxt.setLetterSpacing((float)1.5);
				descTxt.setId(1008);
				descTxt.setMaxLines(2);
				descTxt.setEllipsize(TextUtils.TruncateAt.END);
				descTxt.setTextColor(Color.parseColor("#505050"));
				descTxt.setLineSpacing(0f, (float)1.2);
				FrameLayout.LayoutParams limParams5=
						new FrameLayout.LayoutParams(txtWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
				limParams5.leftMargin=leftMargin;limParams5.topMargin=getDip2Pix(125);
				// A bottom margin on the last child gives the card its bottom padding, because the
				// FrameLayout wraps its children.
				limParams5.bottomMargin=getDip2Pix(12);
				descTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				descTxt.setLayoutParams(limParams5);
				layout.addView(descTxt);
				
			}
			else {
				view=(LinearLayout)convertView;
			}
			
			// The card frame is the wrapper's only child, and every cell below is found inside it.
			FrameLayout tmp=(FrameLayout)view.getChildAt(0);
			
			FrameLayout img=(FrameLayout)tmp.findViewById(1001);
			uim.getIconViewById(iContext,img,data[3],data[2]);
			TextView txt=(TextView)tmp.findViewById(1002);
			txt.setText(data[1]);
			txt=(TextView)tmp.findViewById(1003);
			txt.setText(data[6]);
			
			txt=(TextView)tmp.findViewById(1004);
			txt.setText(data[4]);
			
			txt=(TextView)tmp.findViewById(1005);
			// UITools sets the badge's look from the status value in data[5].
			UITools.setCheckStatus(txt, data[5]);
			txt=(TextView)tmp.findViewById(1006);
			txt.setText(data[9]);
			
			txt=(TextView)tmp.findViewById(1007);
			txt.setText(data[7]+" - "+data[8]);
			txt=(TextView)tmp.findViewById(1008);
			txt.setText(data[10]);
			
			// Read back by the item click listener to index the data list.
			view.setTag(Integer.valueOf(position));
			return view;

		}
		
	}

	/**
	 * On scroll idle with the footer visible and the end mark unset, this asks for the next page
	 * at offset equal to the rows already loaded. With 16 rows the fetch URL becomes url +
	 * "&index=16".
	 */
	OnScrollListener listScroll=new OnScrollListener() {
		
		boolean flag=false;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (dataSearch.isEnd()) return;
			
			if (scrollState==SCROLL_STATE_IDLE) {
				// 滚动到底部时加载下一页
				if (listView.getLastVisiblePosition()==(listView.getCount()-1)) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// The new page is appended by doFetchAction, because the clear mark is false
					// here.
					httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem+visibleItemCount)==totalItemCount && !flag) {
				flag=true;
			}
			else {
				flag=false;
			}
		}
	};

	/**
	 * Rounds to the nearest pixel; for example, 15dp at density 2.75 gives (int)(41.25 + 0.5) =
	 * 41. It returns 0 for small values until getView sets scale.
	 */
	public int getDip2Pix(double dip) {
		return (int)(dip * scale + 0.5);		
	}
	
	private UserIconManage uim=new UserIconManage();


	/**
	 * Called when an icon download completes; redrawing lets recycled cells pick up the new image.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int command, String[] data) {
			try {
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch (Exception e) {}
		}
	};

	//-----search
	private CySearchBar.OnTextchangeListener textchangeListener=new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filters the rows already loaded on each keystroke without fetching, then restores
			// the footer text that matches the end mark.
			dataSearch.setFilter(s.toString());
			try {
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch (Exception e) {}
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
			else {
				statusBar.setText("");
			}
		}
	};
	private CySearchBar.OnSearchListener searchListener=new CySearchBar.OnSearchListener() {
		
		@Override
		public void doSearch(String key) {
			// Blank keys are ignored. Otherwise the method switches to 1, the fetch parameters are
			// replaced by the single key, and the URL is reset to the base page before fetching.
			if (key.trim().equals(""))
				return;
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};
	
	private CySearchBar.OnCancelListener cancelListener=new CySearchBar.OnCancelListener() {
		
		@Override
		public void cancel() {
			// Switches back to method 0 and drops the search parameters, so later page fetches go
			// out without the key.
			dataSearch.setMethod(0);
			try {
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch (Exception e) {}
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
		}
	};
	
	private int txtWidth=0;
	private float scale=0;
	/**
	 * Only valid after getView has created httpFetch. The clear mark makes the next result replace
	 * the rows, and resetting the end mark and URL restarts paging from the first page.
	 */
	public void refresh() {
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}
}
