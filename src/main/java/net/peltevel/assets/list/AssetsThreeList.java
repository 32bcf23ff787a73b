/*
 * Builds and drives an Android list screen for one row of CATEGORY: getView assembles the title
 * bar, a search bar, a list with a footer status line, and starts an HttpFetch for the first page.
 * Results come back through doFetchAction, which parses the XML and appends rows to the list held
 * by dataSearch, then refreshes the adapter. Further pages are requested from the scroll listener,
 * and the search, cancel and text listeners switch dataSearch's mode or the fetch parameters.
 * Tapping a row or the add button opens MainWebActivity through toWebPage. getView must run first,
 * because activity, statusBar, httpFetch and scale are only set there.
 */
package net.peltevel.assets.list;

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

public class AssetsThreeList implements HttpFetchAction {
	/**
	 * Each row holds the list fetch URL, the new-form page URL, the detail page URL prefix (a guid
	 * is appended), the screen title and the new-form page title, in that order.
	 */
	private static final String[][] CATEGORY={
			{"fetch/loaddata.jsp?idx=a09", "gettemplate.jsp?temp_Id=2130", "gettemplate.jsp?temp_Id=2126&guid=", "资产调拨", "调拨申请"},
			{"fetch/loaddata.jsp?idx=a10", "gettemplate.jsp?temp_Id=2131", "gettemplate.jsp?temp_Id=2088&guid=", "资产维修", "维修申请"},
			{"fetch/loaddata.jsp?idx=a11", "gettemplate.jsp?temp_Id=2132", "gettemplate.jsp?temp_Id=2080&guid=", "资产报废", "报废申请"}
	};
	
	private Activity activity;
	private TopNavigator header;
	
	private String title="";
	private String url="1.xml?idx=2";
	
	private int w=0,h=0;
	/**
	 * Owns the loaded rows; the adapter, the click handler and the page offset all read them
	 * through getData.
	 */
	private DataSearch dataSearch=new DataSearch(0,new int[]{3,5,8,9});
	
	private LinearLayout main=null;
	private ListView listView=null;
	private ListAdapter adapter=null;
	private HttpFetch httpFetch=null;
	private int leftMargin=0;
	
	private TextView statusBar;
	private String subTitle="资产调拨";
	
	private int cIndex=0;
	
	private WebParameter webParameter=null;
	
	/**
	 * A category of 1 to 3 selects CATEGORY row 0 to 2; any other value throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	public AssetsThreeList(int category) {
		cIndex=category-1;
		title=CATEGORY[cIndex][3];
		subTitle=CATEGORY[cIndex][3];
		url=CATEGORY[cIndex][0];
	}
	
	/**
	 * 显示新增页面
	 */
	private View.OnClickListener showAdd=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Passing null tagData makes toWebPage take its new-form branch.
			toWebPage(CATEGORY[cIndex][1],null);
		}
	};
	
	/**
	 * 返回
	 */
	private final View.OnClickListener backClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(
					 Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before finishing so it does not stay open over the previous
			// screen.
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);		 
			activity.finish();
		}		
	};
	
	private TextView addButton=null;
	private CySearchBar _CySearchBar=null;
	
	public View getView(Activity activity) {
		// The layout is built once; later calls return the cached view and ignore the activity
		// passed in.
		if(main!=null) {
			return main;
		}
		this.activity=activity;
		
		w=activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h=activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale must be set before any getDip2Pix call, including those made when ListAdapter is
		// constructed below.
		scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth=w-getDip2Pix(60);
		
		leftMargin=getDip2Pix(15);
		
		main=new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(lp);
		
		header=TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		
		// 设置"新增"按钮
		if(CATEGORY[cIndex][1]!=null) {
			TextView button=new TextView(activity);
			button.setTextColor(Color.parseColor("#FFFFFF"));
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			button.setText("新增");
			button.setGravity(Gravity.CENTER);
			header.setRightView(button);
			button.setOnClickListener(showAdd);
			addButton=button;
		}
		
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		int topHeight=header.getHeight();
		
		listView=new ListView(activity);
		// The same id is passed to ViewSizeObserve so it can find the list inside main.
		final int contentId=9001;
		listView.setId(contentId);
		
		LinearLayout llayout=new LinearLayout(activity);		// CySearchbar
		_CySearchBar=new CySearchBar(activity, header, listView);
		_CySearchBar.setOnSearchListener(searchListener);
		_CySearchBar.setOnTextchangeListener(textchangeListener);
		_CySearchBar.setOnCancelListener(cancelListener);
		llayout.addView(_CySearchBar.getHeadView());
		llayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
		
		
		// The search bar is added as a list header, so it scrolls with the rows and shifts every
		// list position by one.
		listView.addHeaderView(llayout);
		listView.setHeaderDividersEnabled(false);		// 取消头部的分割线
		
		listView.setSelector(new ColorDrawable());
		adapter=new ListAdapter(activity);
		listView.setAdapter(adapter);
		
		// The list fills the screen height below the title bar.
		LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(w,h-topHeight);
		listView.setLayoutParams(llp);
		listView.setDivider(null);
		
		FrameLayout frameStatusBar=new FrameLayout(activity);
		FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(w,LinearLayout.LayoutParams.WRAP_CONTENT);
		// Footer height leaves room for the bottom navigator plus 70dp.
		layoutParams.height=getDip2Pix(MainPageActivity.bottomNavigator+70);
		// 底部信息
		statusBar=new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(layoutParams);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		
		frameStatusBar.addView(statusBar);
		
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		listView.addFooterView(frameStatusBar);
		listView.setFooterDividersEnabled(false);		// 去除ListView底部分割线，不应该有
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// Only row views carry an Integer tag holding their data index, so the header and
				// footer are skipped without position arithmetic.
				Integer index=(Integer)v.getTag();
				if(index==null) 
					return;		// 头部和底部的View没有标记
				String[] data=dataSearch.getData().get(index);
				
				// A row whose field 8 is null or empty falls into toWebPage's new-form branch
				// instead of the trace page.
				toWebPage(CATEGORY[cIndex][2]+data[0],data[8]);	// 点击进入详情页面
			}
		});
		
		// Request id 1; further pages are fetched by changing the URL and calling doResume.
		httpFetch=new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		
		httpFetch.startTask();
		main.addView(listView);
		
		ViewSizeObserve.createViewSizeObserve(main, contentId, topHeight);
		
		return main;
	}
	
	/**
	 * 跳转到下个页面
	 */
	private void toWebPage(String url,String tagData) {
		// The same WebParameter is reused, so each branch below sets every field the other branch
		// sets, to clear values left by the previous call.
		if(webParameter==null) {
			webParameter=new WebParameter();
		}
		webParameter.setRemainWebHead(false);
		
		Intent intent = new Intent();
		if(tagData==null|| "".equals(tagData)) {		// 新增界面
			webParameter.setTitle(CATEGORY[cIndex][4]);
			webParameter.setRightButtonName("发送");
			webParameter.setNativeAlert(true);
			webParameter.setTagData(null);
			webParameter.setRightViewClass(null);
			webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
			webParameter.setWfProcess(true);
		}
		else {
			// 流程跟踪界面
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(subTitle);
			webParameter.setWfProcess(false);
			webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
			webParameter.setTagData(tagData);
			webParameter.setNativeAlert(false);
		}
		webParameter.setUrl(url);
		intent.setClass(activity.getBaseContext(),MainWebActivity.class);
		// The parameters are handed to the next activity through a static field rather than intent
		// extras, so this must be set before startActivityForResult.
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(intent,1000);
		activity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		   
	}
	
	
	/**
	 * 从暂停状态恢复时，调用doResume方法继续数据加载
	 */
	public void doResume() {
		if(httpFetch!=null) {
			// Switching to CONTINUE_AFTER_FETCH before resuming lets loading proceed; doPause
			// switches it back.
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	/**
	 *  取消页面时，调用endTask方法结束数据加载
	 */
	public void endTask() {
		if(httpFetch!=null)
			httpFetch.endTask();
	}
	
	/**
	 *  暂停时，调用doPause方法停止数据加载
	 */
	public void doPause() {
		if(httpFetch!=null)
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}
	
	/**
	 * The scroll listener is attached once, and only after a load returns at least one row, so an
	 * empty list never triggers page requests.
	 */
	private boolean isAddList=false;		// 是否添加监听器
	private UserIconManage uim=new UserIconManage();
	
	/** 接受数据请求返回的结果
	 * 
	 */
	public void doFetchAction(int requestId, int result, String xmlContent) {
		// Any non-zero result is treated as a failed load and leaves the current rows unchanged.
		if(result!=0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		
		// An empty response disables the add button and the search bar and returns without
		// touching the loaded rows.
		if(xmlContent==null
				|| "".equals(xmlContent)) {
			// 如果返回是空时，禁止“新增”按钮
			addButton.setEnabled(false);
			addButton.setTextColor(Parameter.disableColor);
			statusBar.setTextColor(Color.parseColor("#D00000"));
			statusBar.setText("服务器端不支持当前功能的使用");
			if(_CySearchBar!=null)
				_CySearchBar.setDisable(true);
			return;
		}
		
		try{
			ArrayList<String[]> newArray=XmlParser.readXmlData(xmlContent);
			ArrayList<String[]> inArray=dataSearch.getData();
			// The clear mark is set by refresh, so the first response after a refresh replaces the
			// rows instead of appending to them.
			if(dataSearch.hasClearMark()) {		// 判断在URL变化后，是否清空原有记录了
				inArray.clear();
			}
			
			for(int i=0;i<newArray.size();i++)
				inArray.add(newArray.get(i));
			
			if(inArray.size()>0&&!isAddList) {
				listView.setOnScrollListener(listScroll);
				isAddList=true;
			}
			
			// A page of fewer than 8 rows is taken as the last one; for example 8 loaded rows plus
			// a 3-row page marks the end and shows a total of 11.
			if(newArray.size()<8) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+inArray.size()+"条。");	
				dataSearch.setEnd(true);
			}
			
			// The mark is reset only after a successful parse, so if parsing throws, the next good
			// response still clears the old rows.
			if(dataSearch.hasClearMark()) {
				dataSearch.setClearMark(false);
			}
		}
		catch(Exception ex) {
			Log.e("test1",String.valueOf(ex.getMessage()),ex);
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
			try{
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception e) {}
			return;
		}
		
		
		try{
			if(adapter!=null)
				adapter.notifyDataSetChanged();
		}
		catch(Exception ex) {}
		
		// While more pages remain, the footer is left blank until the next scroll request.
		if(!dataSearch.isEnd())
			statusBar.setText("");
	}
	
	/** 
	 *  滚动到底部时加载下一页数据
	 */
	AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener() {
		boolean flag = false;
		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(dataSearch.isEnd())
				return;
			// Fetching only when scrolling stops avoids one request per scroll event.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 停止滚动
                //判断滚动到底部  
                if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {  
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// getCount includes the header and footer, so this fires when the footer is
					// visible; the offset is the loaded row count, for example 16 rows request
					// &index=16.
					httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
					httpFetch.doResume();
                }  
                //判断滚动到顶部  
                if (listView.getFirstVisiblePosition() == 0) {  
                  
                }
            }
        }  
		@Override
        public void onScroll(AbsListView view, int firstVisibleItem,  
				int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount  
                    && !flag) {
                flag = true;
            } else {
                flag = false; 
            }  
        }  
    };
    
    /**
     * Width of the body text: screen width minus 60dp, set in getView.
     */
    private int txtWidth=0;
    
    /**
     * 列表控件
     */
    class ListAdapter extends BaseAdapter {
		private Context context=null;
		private UserIconManage.IconContext iContext=null;
		private int cellPadding=0;
		/**
		 * Computed when the adapter is created, which getView does only after scale is set;
		 * otherwise it would be 0.
		 */
		private final int cLeftMargin=getDip2Pix(70);
		
		public ListAdapter(Context context) {
			this.context=context;
			iContext=uim.newIconContext(this.context, scale,UserIconManage.IconContext.ICON_TYPE_BIG);
			cellPadding=getDip2Pix(12);
			// Each finished icon download refreshes the whole list so the icon appears.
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
	
		/**
		 * On a null convertView the row is built first; both paths then bind fields 1 to 7 and 9
		 * of the row by id.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			String[] info=getItem(position);
			
			if(convertView==null) {
				view = new LinearLayout(context);			// 父LinearLayout布局
				view.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				// Used to right-align the time and status mark; for example w=1080 at density 3
				// gives 1008, and the time's left margin is 1008-45-240=723.
				int contentWidth=w-cellPadding*2;		// MATCH_PARENT时的宽度
				
				GradientDrawable gradientDrawable = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				
				FrameLayout flayout=new FrameLayout(context);
				flayout.setBackground(gradientDrawable);
				
				LinearLayout.LayoutParams _llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				_llp.topMargin=cellPadding;
				_llp.rightMargin=cellPadding;
				_llp.leftMargin=cellPadding;
				flayout.setLayoutParams(_llp);
				
				view.addView(flayout);		// Frame 布局
				
				final int iconId=1001;
				final FrameLayout icon=uim.getIconViewById(iContext, null, info[1], info[2]);
				icon.setId(iconId);

				FrameLayout.LayoutParams lp1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				lp1.topMargin=getDip2Pix(17);
				lp1.leftMargin=leftMargin;
				icon.setLayoutParams(lp1);
				
				flayout.addView(icon);
				
				TextView mainTitle=new TextView(context);
				mainTitle.setGravity(Gravity.CENTER_VERTICAL);
				mainTitle.setId(1002);
				mainTitle.setSingleLine();
				mainTitle.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				lp2.topMargin=leftMargin;
				lp2.leftMargin=cLeftMargin;
				mainTitle.setLayoutParams(lp2);
				mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				mainTitle.setText(info[3]);
				
				flayout.addView(mainTitle);
				
				TextView subTitle=new TextView(context);
				subTitle.setGravity(Gravity.CENTER_VERTICAL);
				subTitle.setId(1003);
				subTitle.setSingleLine();
				subTitle.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams lp21=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				lp21.topMargin=leftMargin+getDip2Pix(23);
				lp21.leftMargin=cLeftMargin;
				subTitle.setLayoutParams(lp21);
				subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				subTitle.setText(info[4]);
				
				flayout.addView(subTitle);
				
				TextView fetchTime=new TextView(context);
				fetchTime.setId(1004);
				fetchTime.setTextColor(Color.parseColor("#717171"));
				fetchTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);		// 字体设置
				fetchTime.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams lp3=new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp3.topMargin=getDip2Pix(18);
				lp3.leftMargin=contentWidth-leftMargin-getDip2Pix(80);
				fetchTime.setLayoutParams(lp3);
				
				flayout.addView(fetchTime);
				
				// 在 标题下面添加一条线
				View line=new View(context);
				FrameLayout.LayoutParams llp1=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,getDip2Pix(0.5));
				llp1.leftMargin=0;
				llp1.topMargin=getDip2Pix(65);
				line.setLayoutParams(llp1);
				line.setBackgroundColor(Color.parseColor("#F0F0F0"));
				flayout.addView(line);
				
				// 审批状态标签
				TextView mark=new TextView(context);
				mark.setPadding(0, -4, 0, 0);
				mark.setId(1005);
				mark.setTextColor(Color.WHITE);
				mark.setGravity(Gravity.CENTER);
				mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);		// 字体设置
				FrameLayout.LayoutParams lp5=new FrameLayout.LayoutParams(getDip2Pix(16),getDip2Pix(16));
				mark.setLayoutParams(lp5);
				lp5.leftMargin=contentWidth-leftMargin-getDip2Pix(16);
				lp5.topMargin=getDip2Pix(80);
				
				flayout.addView(mark);
				
				// 申请单号
				TextView title2=new TextView(context);
				FrameLayout.LayoutParams llp2=new FrameLayout.LayoutParams(getDip2Pix(75),getDip2Pix(20));
				llp2.leftMargin=leftMargin;
				llp2.topMargin=getDip2Pix(76);
				title2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				title2.setTextColor(Color.parseColor("#909090"));
				title2.setLayoutParams(llp2);
				flayout.addView(title2);
				title2.setText("申请单号：");
				// 实际数值
				LetterSpacingTextView content2=new LetterSpacingTextView(context);
				
				content2.setLetterSpacing(1.1f);
				content2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				content2.setId(1006);
	
				FrameLayout.LayoutParams llp3=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				llp3.leftMargin=getDip2Pix(93);
				llp3.topMargin=getDip2Pix(76);
				content2.setLayoutParams(llp3);
				content2.setTextColor(Color.parseColor("#505050"));
				flayout.addView(content2);
				
				// 用于截断字符串
				LetterSpacingTextView mTextView=new LetterSpacingTextView(context);
				
				mTextView.setLetterSpacing(1.5f);
				
				mTextView.setId(1007);
				// The body is capped at three lines and ends with an ellipsis when longer.
				mTextView.setMaxLines(3);
				mTextView.setEllipsize(TextUtils.TruncateAt.END);
				mTextView.setTextColor(Color.parseColor("#505050"));
				mTextView.setLineSpacing(0, 1.2f);
				FrameLayout.LayoutParams lp6=new FrameLayout.LayoutParams(txtWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
				lp6.leftMargin=leftMargin;
				lp6.topMargin=getDip2Pix(104);
				lp6.bottomMargin=getDip2Pix(12);
				mTextView.setLayoutParams(lp6);
				
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				flayout.addView(mTextView);
			}
			else {
				view=(LinearLayout)convertView;
			}

			FrameLayout flayout=(FrameLayout)view.getChildAt(0);
			FrameLayout icon=(FrameLayout)flayout.findViewById(1001);			
			// Passing the existing icon view rebinds it to this row's icon data instead of
			// creating a new one.
			uim.getIconViewById(iContext, icon, info[1], info[2]);

			TextView mainTitle=(TextView)flayout.findViewById(1002);
			mainTitle.setText(info[3]);
			
			TextView subTitle=(TextView)flayout.findViewById(1003);
			subTitle.setText(info[4]);
			
			TextView fetchTime=(TextView)flayout.findViewById(1004);
			fetchTime.setText(info[5]);
			
			TextView mark=(TextView)flayout.findViewById(1005);
			UITools.setCheckStatus(mark, info[6]);
			
			((LetterSpacingTextView)flayout.findViewById(1006)).setText(info[9]);
			
			// 截断字符串
			((TextView)flayout.findViewById(1007)).setText(info[7]);
			
			// The tag is rewritten on every bind, because a recycled view may previously have
			// shown another row.
			view.setTag(Integer.valueOf(position));		// 点击列表项时取回数据位置
			return view;
		}
	}
    
    /**
     * 图标信息返回处理
     */
    private final UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(final int serial,final String[] attribute) {
			try{
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception ex) {}
		}
	};
	
	private float scale=0;
	
	/** 
	 * 像素点转换
	 */
	public int getDip2Pix(double value) {
			// Rounds half up for positive values; 15dp at density 2.75 gives 41.25+0.5, truncated
			// to 41.
			return (int)(value*scale+0.5);
	}
	
	/**
	 * 数据刷新
	 */
	public void refresh() {
		// Setting the clear mark and clearing the end flag makes the next response replace all
		// rows and re-enables paging.
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		
		// The URL without an index asks for the first page again.
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}	
	
	/**
	 * 关键字过滤实现
	 */
	private final CySearchBar.OnTextchangeListener textchangeListener=new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// Filtering is applied to the loaded rows only; no request is sent.
			dataSearch.setFilter(text.toString());
			
			try{
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception ex) {}
			
			if(dataSearch.isEnd()) {
				// The count shown is the size getData returns after the filter is set.
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
			else {
				statusBar.setText("");
			}
		}
	};
	
	/**
	 * 开始搜索
	 */
	private final CySearchBar.OnSearchListener searchListener=new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String key) {
			// Blank keys, including all-whitespace ones, do nothing.
			if(key.trim().equals("")) {
				return;
			}
			
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");

			// Old parameters are cleared first so only the new key is sent, and the URL is reset
			// to the first page.
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};

	/**
	 * 取消搜索
	 */
	private final CySearchBar.OnCancelListener cancelListener=new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			// Mode 0 returns dataSearch to its normal list before the adapter is refreshed.
			dataSearch.setMethod(0);

			try{
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
			catch(Exception ex) {}
			// Without this the search key would still be sent with later page requests.
			httpFetch.removeParams();
			
			if(dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
		}
	};
}
