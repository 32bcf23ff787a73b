/*
 * Builds an Android screen that lists feedback entries fetched page by page from a server, with a
 * search bar, an add button and a status footer. getView assembles the views and starts an
 * HttpFetch task whose responses arrive in doFetchAction, which appends parsed rows to the shared
 * DataSearch store. The adapter, the search listeners and the scroll listener all read that one
 * store. Scrolling to the bottom requests the next page, offset by the current row count, and a
 * page with fewer than eight rows marks the end. Tapping a row or the add button opens
 * MainWebActivity, and a finished submission calls refresh to reload from the first page; getView
 * must run before doResume, refresh or any listener, since they use httpFetch, statusBar and
 * listView unguarded.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils.TruncateAt;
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
import net.peltevel.common.CySearchBar.OnCancelListener;
import net.peltevel.common.CySearchBar.OnSearchListener;
import net.peltevel.common.CySearchBar.OnTextchangeListener;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.image.UserIconManage.IconContext;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.main.WebParameter.OnCallbackListener;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * Implements HttpFetchAction so the HttpFetch created in getView can hand each response back to
 * doFetchAction.
 */
public class FeedbackList implements HttpFetchAction {

	private Activity activity;

	//列表显示使用
	private String url="fetch/loaddata.jsp?idx=10";
	private String title="";
	private int w=0;
	//屏幕高度
	private int h=0;
	/**
	 * Single store of parsed rows, each a String[] whose fixed indexes the adapter and click
	 * handler read; filtering, search mode, end and clear flags all live here.
	 */
	private DataSearch dataSearch=new DataSearch(9, new int[]{0,2});

	private  TopNavigator header;

	private LinearLayout main=null;

	private ListView listView=null;
	private ListAdapter adapter=null;
	private HttpFetch httpFetch=null;
	//文本的右边距,和列表的左间距一致
	private int leftMargin=0;
	//文本内容宽度
	private int txtWidth=0;
	//左边显示图片的区域
	private int leftContentMargin=0;

	private TextView statusBar;

	//标题
	private String subTitle="留言反馈";
	private int cellPadding=0;

	// 以下是 菜单功能=========================================

	private  OnClickListener toFeedback=new OnClickListener() {
		public void onClick(View v) {
			toSubmitPage("gettemplate.jsp?temp_Id=2033");
		}
	};

	/**
	 * Index into dataSearch.getData(), taken from the tapped row's tag rather than the list
	 * position, which the header view shifts by one.
	 */
	private int clickedIndex=-1;

	//打开网页
	private WebParameter webParameter=null;

	// 退出本人界面
	private OnClickListener backClick=new OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager manager=(InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(v.getWindowToken(), 0); 

			activity.finish();
		}
	};

	/**
	 * Guards the one-time attachment of the scroll listener, which happens only after the first
	 * non-empty result, so paging cannot fire before any rows exist.
	 */
	private boolean isAddList=false;
	private UserIconManage uim=new UserIconManage();

	/**
	 * Redraws the list when an icon download finishes so recycled rows pick up the new image; any
	 * exception from the redraw is swallowed.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int itemIndex, String[] userInfo) {
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){
			}
		}
	};

	AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener() {  
		boolean flag=false;
		public void onScrollStateChanged(AbsListView view, int scrollState)  
		{  
			// Once the server has signalled the last page, scrolling no longer triggers requests.
			if (dataSearch.isEnd()) return;
			if ( scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
				// 松开手
				if (listView.getLastVisiblePosition()==listView.getCount()-1)
				{
					// 拉到底端了,请求历史消息
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// Offset equals rows already held, e.g. 16 loaded rows request "&index=16";
					// the result is appended in doFetchAction.
					httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
					httpFetch.doResume();
					
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount)  
		{  
			//当底部列表显示到总数减去底部的数值，表示滚动到了底部了 
			if (firstVisibleItem+visibleItemCount==totalItemCount&&!flag) flag=true;
			//totalItemCount 是总数，visibleItemCount 是总共显示出来的列表，firstVisibleItem 是第一个显示出来的行，从0开始 
			else flag=false;
		}  
	};

	//缩放比例，像素比
	private float scale=0;

	private OnTextchangeListener textchangeListener=new OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence text, int index, int start,
								  int count) {
			// Filtering is local to rows already loaded; no request is sent, so the adapter is
			// simply redrawn.
			dataSearch.setFilter(text.toString());
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){
			}
			if (dataSearch.isEnd())
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
		}
	};

	private OnSearchListener searchListener=new OnSearchListener() {
		@Override
		public void doSearch(String text) {
			// Blank input is ignored, so the current mode and results stay unchanged.
			if (text.trim().equals("")) return;
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			// Replaces any earlier search term, then re-requests the base url without an index,
			// i.e. the first page, filtered by "name".
			httpFetch.clearParams();
			httpFetch.addParamAndValue("name", text);

			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};

	private OnCancelListener cancelListener=new OnCancelListener() {
		@Override
		public void cancel() {
			// Returns to mode 0 and drops the search parameter so later page requests are
			// unfiltered again.
			dataSearch.setMethod(0);
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){
			}

			httpFetch.removeParams();

			if (dataSearch.isEnd())
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
		}
	};

	// 初始化
	public FeedbackList(String title,String url){
		this.title=title;

		this.url=url;
	}

	public View getView(Activity a){
		// The view is built once; later calls return the cached layout and ignore the passed
		// activity.
		if (main!=null) return main;

		activity=a;

		w=a.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h=a.getBaseContext().getResources().getDisplayMetrics().heightPixels;

		// scale must be set before any getDip2Pix call, otherwise every conversion yields 0.
		scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
		cellPadding=getDip2Pix(12);

		leftMargin=getDip2Pix(12);
		// Text width leaves cell padding and margin on both sides, e.g. width 1080 at density 3:
		// 36 and 36, so 1080 − 144 = 936 pixels.
		txtWidth=w-(cellPadding+leftMargin)*2;

		leftContentMargin=getDip2Pix(60);

		main=new LinearLayout(a);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		main.setLayoutParams(layoutParams);

		// 添加顶部导航栏
		header =TopNavigator.getTopNavigator(a);

		header.setTitle(title);
		header.setBackName("关闭", true);
		TextView rightView=new TextView(a);
		rightView.setTextColor(Color.parseColor("#FFFFFF"));
		rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightView.setText("新增");
		rightView.setGravity(Gravity.CENTER);
		header.setRightView(rightView);
		rightView.setOnClickListener(toFeedback);
		
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);

		int headerHeight=header.getHeight();

		// The id lets ViewSizeObserve find the list inside main and size it against the header
		// height.
		final int listId=9001;
		// 列表面板,只有列表区域才可以拉动.
		listView=new ListView(a);
		listView.setId(listId);

		LinearLayout listItem=new LinearLayout(a);

		// 增加搜索条的实现
		CySearchBar searchBar=new CySearchBar(activity, header, listView);

		searchBar.setHintText("请输入关键字");
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);

		listItem.addView(searchBar.getHeadView());

		listItem.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// Putting the search bar in a list header makes it scroll with the rows and adds one to
		// every adapter position.
		listView.addHeaderView(listItem);
		listView.setHeaderDividersEnabled(false);

		// An empty drawable as selector removes the default press highlight.
		listView.setSelector(new ColorDrawable());

		adapter=new ListAdapter(activity);
		listView.setAdapter(adapter);

		LinearLayout.LayoutParams listLayoutParams=new LinearLayout.LayoutParams(w, LayoutParams.FILL_PARENT);
		listView.setLayoutParams(listLayoutParams);

		listView.setDivider(null);
		
		FrameLayout statusField=new FrameLayout(a);

		FrameLayout.LayoutParams statusLayoutParams=new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		// The footer height adds the main page's bottom navigator height in dp, so the final
		// status text clears that bar.
		int statusHeight=getDip2Pix(5+MainPageActivity.bottomNavigator+65);
		statusLayoutParams.height=statusHeight;
		statusBar=new TextView(a);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));

		statusBar.setLayoutParams(statusLayoutParams);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", cellPadding));
		statusField.addView(statusBar);

		listView.setBackgroundColor(Parameter.mainColor);
		
		// 添加底部excView
		listView.addFooterView(statusField);
		listView.setFooterDividersEnabled(false);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Header and footer views carry no tag, so taps on them stop here.
				String clickId=(String)view.getTag();
				if (clickId==null) return;

				clickedIndex=Integer.parseInt(clickId);

				// Field 8 of the tapped row is passed as the guid of the detail page.
				String[] selectData=dataSearch.getData().get(clickedIndex);
				// 点击后,需要进入对应的处理界面,此处先改成跳转界面
				toWebPage("gettemplate.jsp?temp_Id=2035&guid="+selectData[8]);
			}});

		// 开始任务
		httpFetch=new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);

		ViewSizeObserve.createViewSizeObserve(main, listId, headerHeight);

		return main;
	}

	
	// 跳转到网页,使用自定义的webview
	private void toWebPage(String u){
		// The WebParameter is shared with toSubmitPage, so the right-button fields are cleared
		// here or the submit button set there would carry over.
		if (webParameter==null) webParameter=new WebParameter();

		webParameter.setRemainWebHead(false);
		webParameter.setRightButtonName(null);
		webParameter.setRightButtonJs(null);
		webParameter.setTitle(subTitle);
		webParameter.setUrl(u);

		Intent intent=new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The parameters travel through the static TempSaveObject rather than intent extras, so it
		// must be set before the activity starts.
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	
	/**
	 * Opens the submission form; the second setTitle call overrides the first, so the page shows
	 * the submit title.
	 */
	private void toSubmitPage(String u){
		if (webParameter==null) webParameter=new WebParameter();

		webParameter.setTitle(subTitle);
		webParameter.setRemainWebHead(false);

		// 注册该活动的回调
		TempSaveObject.onCallbackListener=new NoteEditSubmit();

		webParameter.setTitle("意见提交");
		webParameter.setRightButtonName("提交");
		webParameter.setNativeAlert(true);
		webParameter.setRightButtonJs("submitForm();");
		webParameter.setUrl(u);

		Intent intent=new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void doResume(){
		if (httpFetch!=null) {
			// Switches the task to CONTINUE_AFTER_FETCH before resuming it; doPause switches back
			// to WAIT_AFTER_FETCH.
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}

	public void endTask(){
		if (httpFetch!=null) httpFetch.endTask();
	}

	public void doPause(){
		if (httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}

	//-------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	@Override
	public void doFetchAction(int requestCode, int resultState, String mResponse) {
		// resultState 0 is success; any other value only updates the status text.
		if (resultState==0){
			boolean parseFailed=false;
			try{
				// 解析内容
				ArrayList<String[]> newData=XmlParser.readXmlData(mResponse);
				ArrayList<String[]> topicData=dataSearch.getData();

				// Old rows are dropped only when the new response arrives, so after refresh the
				// list keeps its previous content until the reload lands.
				if (dataSearch.hasClearMark()) topicData.clear();

				for (int t=0;t<newData.size();t++){
					topicData.add(newData.get(t));
				}
				
				if (topicData.size()>0&&(!isAddList)){
					listView.setOnScrollListener(listScroll);
					isAddList=true;
				}
				
				// A short page ends paging, e.g. 5 new rows sets end; exactly 8 leaves it open and
				// the next scroll may return 0 rows, which then ends it.
				if (newData.size()<8){
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("已经加载所有数据，共"+topicData.size()+"条。");
					dataSearch.setEnd(true);
				}
				// The clear mark is reset only after a successful parse; if parsing throws, it
				// stays set and the next good response still clears the list.
				if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
			}catch(Exception e){
				Log.e("test1", "parse failed", e);
				parseFailed=true;
				statusBar.setText("数据加载失败");
				statusBar.setTextColor(Color.RED);
			}
			// The adapter is notified even after a parse failure so the list matches whatever rows
			// were added before the exception.
			try{
				if (adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e){
			}
			// More pages remain, so the footer is left blank instead of showing a loading or count
			// message.
			if (!dataSearch.isEnd()&&!parseFailed) statusBar.setText("");
		} else {
			// 加载失败,显示加载状态
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
		}
	}
	//-------------------------------------------------------------------
	public int getDip2Pix(double dip){
		// Adds 0.5 before truncating to round to nearest, e.g. 12 dp at density 2.75: 33 + 0.5 =
		// 33.5, giving 33.
		return (int)((dip * scale + 0.5f));
	}

	// 提交完成后刷新列表
	class NoteEditSubmit implements OnCallbackListener{
		@Override
		public void perform(String urlPre) {
			// Submitting a new entry reloads from the first page so it appears in the list.
			refresh();
		}
	}

	//刷新数据
	public void refresh(){
		// The clear mark drops existing rows when the response arrives, and resetting end lets
		// scroll paging work again.
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		//初始化重新请求数据
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}	
	

	//===================列表的适配器============================================================
	class ListAdapter  extends BaseAdapter{
		private Context context=null;

		private IconContext iContext=null;

		public ListAdapter(Context context) {
			this.context = context;

			// One listener is registered on the shared UserIconManage; icon downloads for every
			// row report through it.
			iContext=uim.newIconContext(context, scale, IconContext.ICON_TYPE_BIG);
			uim.setOnDownloadListener(onDownloadListener);
		}
		
		@Override
		public int getCount() {
			// Counts only data rows; the search header and status footer are added by ListView on
			// top of this.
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
			LinearLayout view=null;
			String[] data=getItem(position);
			
			
			// A new row is built only when nothing is recycled; ids 1001–1006 let the recycled
			// branch find each child again.
			if (convertView==null){
				view=new LinearLayout(context);
				view.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				GradientDrawable g=UITools.createShape(getDip2Pix(5), "#FFFFFF");

				FrameLayout item=new FrameLayout(context);
				item.setBackground(g);
				
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.topMargin=cellPadding;
				params.rightMargin=cellPadding;
				params.leftMargin=cellPadding;
				item.setLayoutParams(params);

				
				view.addView(item);
				
				//头像
				final int leftPadding=getDip2Pix(15);
				// Fields 10, 5 and 4 of the row are handed to the icon manager, which builds the
				// icon view when given null.
				FrameLayout icon=uim.getIconViewById(iContext, null, data[10], data[5], data[4]);
				icon.setId(1001);
				
				FrameLayout.LayoutParams iconLayout=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iconLayout.leftMargin=leftMargin;
				int iconPadding=(int) (leftPadding*1.2);
				iconLayout.topMargin=iconPadding;
				iconLayout.bottomMargin=leftPadding;
				icon.setLayoutParams(iconLayout);
				item.addView(icon);
				
				// 名称 
				TextView nameView=new TextView(context);
				nameView.setId(1002);
				nameView.setMaxLines(1);
				nameView.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams nameLayout=new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(20));
				nameLayout.leftMargin=leftContentMargin;
				nameLayout.topMargin=leftPadding;
				nameView.setLayoutParams(nameLayout);
				nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				nameView.setText(data[0]);
				item.addView(nameView);

				// 职位
				TextView jobView=new TextView(context);
				jobView.setId(1003);
				jobView.setMaxLines(1);
				jobView.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams jobLayout=new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(20));
				jobLayout.leftMargin=leftContentMargin;
				jobLayout.topMargin=(int) (leftPadding*2.5);
				jobView.setLayoutParams(jobLayout);
				jobView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				jobView.setText(data[1]);
				item.addView(jobView);

				//最后回复时间
				TextView lastTimeView=new TextView(context);
				lastTimeView.setId(1004);
				lastTimeView.setGravity(Gravity.RIGHT|Gravity.END);
				lastTimeView.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams lastLayout=new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				// Right-aligned through the left margin, e.g. width 1080 at density 3: 1080 − 36 −
				// 435 = 609, with a width of 360 pixels.
				lastLayout.leftMargin=w-leftMargin-getDip2Pix(145);
				lastLayout.topMargin=leftPadding;
				lastTimeView.setLayoutParams(lastLayout);
				lastTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				lastTimeView.setText(data[3]);
				
				item.addView(lastTimeView);
				
				// 内容
				String title=data[2];
				LetterSpacingTextView contentView=new LetterSpacingTextView(context);
				
				contentView.setEllipsize(TruncateAt.END);
				contentView.setId(1005);
				contentView.setMaxLines(5);
				contentView.setTextColor(Color.parseColor("#303030"));
				
				contentView.setLineSpacing(0,(float)1.2);
				contentView.setLetterSpacing(2);
				
				contentView.setText(title);
				FrameLayout.LayoutParams contentLayout=new FrameLayout.LayoutParams(txtWidth, LayoutParams.MATCH_PARENT);
				// Content starts 76 dp down, below the name and job lines whose top margins are 15
				// dp and 37 dp.
				contentLayout.topMargin=getDip2Pix(76);
				contentLayout.leftMargin=leftMargin;
				contentLayout.bottomMargin=leftPadding;
				
				contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				contentView.setLayoutParams(contentLayout);
				item.addView(contentView);
				
				//是否回复
				TextView replayView=new TextView(context);
				replayView.setGravity(Gravity.RIGHT|Gravity.END);
				replayView.setId(1006);
				FrameLayout.LayoutParams replayLayout=new FrameLayout.LayoutParams(getDip2Pix(40), getDip2Pix(20));
				replayLayout.leftMargin=w-leftMargin-getDip2Pix(65);
				replayLayout.topMargin=leftPadding+getDip2Pix(22);
				replayView.setLayoutParams(replayLayout);
				replayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				replayView.setTextColor(Color.parseColor("#303030"));
				item.addView(replayView);
				//是否回复
				String replay="";
				
				// Field 7 equal to "1" shows the replied label; any other value, null included,
				// shows the unprocessed label.
				if ("1".equals(data[7])){
					replay="已回复";
				} else {
					replay="未处理";
				}
				replayView.setText(replay);
				
				// The position string is what the item click listener parses back into
				// clickedIndex.
				view.setTag(""+position);
			} else{ 
				// A recycled row keeps its layout; only the icon and the texts are rebound from
				// the current data.
				view=(LinearLayout)convertView;
				FrameLayout item=(FrameLayout)view.getChildAt(0);
				
				FrameLayout icon=(FrameLayout)item.findViewById(1001);
				uim.getIconViewById(iContext, icon, data[10], data[5], data[4]);

				
				TextView nameView=(TextView)item.findViewById(1002);
				nameView.setText(data[0]);
				
				TextView jobView=(TextView)item.findViewById(1003);
				jobView.setText(data[1]);

				TextView lastTimeView=(TextView)item.findViewById(1004);
				lastTimeView.setText(data[3]);

				
				String title=data[2];
				LetterSpacingTextView contentView=(LetterSpacingTextView)item.findViewById(1005);
				
				contentView.setText(title);
				FrameLayout.LayoutParams contentLayout=(FrameLayout.LayoutParams)contentView.getLayoutParams();
				
				contentView.setLayoutParams(contentLayout);
				
				TextView replayView=(TextView)item.findViewById(1006);
				
				String replay="";
				if ("1".equals(data[7])){
					replay="已回复";
				} else {
					replay="未处理";
				}
				replayView.setText(replay);
				
				view.setTag(""+position);
			}
			
			return view;
		}
	}
}
