/*
 * Shows the tasks waiting for the user's confirmation as a paged list, rendering each row with an
 * icon, an unread dot and several text lines. getView builds the layout once and requests the
 * first page. doFetchAction appends each page to the rows held by dataSearch, updates the footer
 * status text and passes the total to TaskMainList. The scroll listener asks for the next page
 * when the footer comes into view. Tapping a row opens the confirmation web page and records that
 * row, and actionAfterDone later removes it and opens a second web page for the same task. Most
 * other calls use the views and fetcher that getView creates, so getView must run first.
 */
package net.peltevel.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
 * 主页面“待我确认的任务”
 */
public class ToReceiveTask implements HttpFetchAction, I_TaskList {
	/**
	 * Base query for every request; paging appends "&index=" with the number of rows already held,
	 * and a search reuses it with a "title" parameter.
	 */
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=t01";
	
	private Activity activity;
	private int w=0,h=0;//宽度和高度
	/**
	 * Holds the loaded rows as String arrays, the end-of-data flag and the filter or search mode;
	 * the adapter, the click handler and the fetch callback all read the same list through
	 * getData(). Columns used here: 0 goes into the page URLs, 1 is the title, 2 and 3 go to the
	 * icon manager, 4 is the date, 5 the creator, 6 the info line, 7 the details, 8 and 9 the time
	 * range, and 10 is a "Y"/"N" flag for the red dot.
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[]{1,7});
	
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	
	private int leftMargin=0;
	private int leftContentMargin=0;
	private TaskMainList taskMainList = null; //Task主页面类，主要用来更新底部“我的任务”标题的圆环上方数字
	private HttpFetch.ResponseHeader responseHeader = null; //获得服务器端传回的头信息，目前主要是传回的任务总数，可以让底部“我的任务”旁边的数字及时更新
	/**
	 * Set by toWebpage and read by actionAfterDone, which removes that row once the confirmation
	 * page has been handled.
	 */
	private int clickedIndex = -1; //点击后要删除的任务项的行索引位置。
	private boolean isDataChange = false; //数据发生变化，需要重新从服务器端拉取数据
	private int totalCount = 0; //服务器端返回的记录条数
	private boolean isAddList = false; //是否为list增加了滚动条事件
	
	private UserIconManage uim = new UserIconManage(); //用户头像管理
	/**
	 * Icons arrive asynchronously, so every row is redrawn and getView can pick up the downloaded
	 * files.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int index, String filePath[]) {
			try {
				if (adapter!=null) adapter.notifyDataSetChanged();
			} catch (Exception e) {}
		}
	};
	
	/**
	 * Attached only after the first rows arrive (see doFetchAction), so an empty list never
	 * triggers paging.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag=false;
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			// Once a page shorter than eight rows has arrived, no further requests are made.
			if (dataSearch.isEnd()) return;
			// State 0 is the idle state, so a request goes out only when scrolling stops, not on
			// every scroll step.
			if (scrollState==0) {
				//最后一页
				if (listView.getLastVisiblePosition()==listView.getCount()-1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// The offset equals the number of rows held: with 16 rows loaded, the URL ends
					// in "&index=16".
					httpFetch.changeFetchUrl(FETCH_URL+"&index="+dataSearch.getData().size());
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}
		}

		public void onScroll(AbsListView v, int firstItem, int visibleCount,	int totalCount) {
			if (firstItem + visibleCount == totalCount && !flag) {
				flag=true;
			}
			else {
				flag = false;
			}
		}
		
	};
	
	//设置任务主页面
	public void setTaskMainList(TaskMainList taskMainList) {
		this.taskMainList = taskMainList;
	}
	@Override
	public ListView getListView() {
		return listView;
	}
	
	private int txtWidth = 0;
	private float scale = 0f;//缩放比例
	@Override
	public View getView(Activity activity, int height) {
		// The layout is built once; later calls return the cached layout and ignore the new
		// activity and height.
		if (main!=null) {
			return main;
		}
		
		this.activity = activity;
		
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		// A height of -1 falls back to the full screen height.
		h = (height==-1?activity.getBaseContext().getResources().getDisplayMetrics().heightPixels:height);
		// scale must be set before any getDip2Pix call, including the ListAdapter field
		// initialisers, which is why the adapter is created below this line.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = w - getDip2Pix(110);

		leftContentMargin = getDip2Pix(75);
		leftMargin = getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(layoutParams);
		
		listView = new ListView(activity);
		listView.setHorizontalScrollBarEnabled(false);
		// An empty ColorDrawable as selector removes the pressed highlight from rows.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);

		layoutParams = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(layoutParams);
		
		final ColorDrawable color = new ColorDrawable(Color.parseColor("#F0F0F0"));
		final InsetDrawable drawable = new InsetDrawable(color, 0, 0, 0, 0);
		listView.setDivider(drawable);
		listView.setDividerHeight(21);
		
		FrameLayout footView = new FrameLayout(activity);
		FrameLayout.LayoutParams footParams = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The footer is tall enough to clear the bottom navigator plus 70 dp, so the status text
		// stays visible above it.
		footParams.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(footParams);
		footView.addView(statusBar);
		
		// A one-pixel line above the status text, indented to the text column and toggled by
		// showStatusBarTopLine.
		divPad = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = w; params.height = 1; params.leftMargin = leftContentMargin;
		divPad.setBackgroundColor(Color.parseColor("#F0F0F0"));
		divPad.setLayoutParams(params);
		footView.addView(divPad);
		
		listView.setBackgroundColor(Parameter.mainColor);
		listView.addFooterView(footView);
		listView.setFooterDividersEnabled(false); //隐藏footView的分隔线
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int arg2, long arg3) {
				// Rows carry their data index as a string tag; the footer has no tag, so taps on
				// it are ignored.
				String tag = (String)view.getTag();
				if (tag==null) return;
				int index = Integer.parseInt(tag);
				String[] item = dataSearch.getData().get(index);
				
				TextView digitAlert = (TextView)view.findViewById(2000);
				// An unread row is marked read locally and its red dot hidden before the page
				// opens.
				if ("N".equals(item[10])) {
					digitAlert.setVisibility(View.INVISIBLE);
					dataSearch.updateData(index, 10, "Y");
				}
				//到待我确认任务的页面
				toWebpage(index);
			}
		});
		// The first page is requested at once, and the "count" response header is registered so
		// doFetchAction can read the server's total.
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		responseHeader = httpFetch.addResponseHeader("count");
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();
		main.addView(listView);
		
		return main;
	}
	
	//到待我确认任务的web页面
	public void toWebpage(int index) {
		// Remembered so actionAfterDone knows which row to remove.
		clickedIndex = index;
		//跳转到相应url的webview界面
		String[] item = dataSearch.getData().get(index);
		
		WebParameter webParameter = new WebParameter();
		webParameter.setTitle("任务确认");
		webParameter.setUrl("task/taskconfirm.jsp?guid="+item[0]);
		webParameter.setRemainWebHead(false);
		webParameter.setNativeAlert(true);
		webParameter.setCloseAnimated(false);
		
		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The parameters travel through a static holder instead of the intent, so they must be set
		// before startActivityForResult.
		TempSaveObject.webParameter = webParameter;
		// Request code 5000 identifies the confirmation page when it returns.
		activity.startActivityForResult(intent, 5000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void doResume() {
		if (httpFetch!=null){
			// doResume and doPause switch the fetcher between its continue and wait modes.
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	//更新MainPage的数据脏状态
	public void changeStatus() {
		// Only a change is passed on; nothing in this class sets isDataChange back to false.
		if (isDataChange) {
			MainPageActivity mainPage = MainPageActivity.mainPage;
			if (mainPage!=null) {
				mainPage.setDataDirty(isDataChange);
			}
		}
	}
	
	@Override
	public void endTask() {
		if (httpFetch!=null) httpFetch.endTask();
	}
	
	public void doPause() {
		if (httpFetch!=null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

	private TextView statusBar;
	private View divPad;
	
	private void showStatusBarTopLine(boolean show) {
		if (show) {
			divPad.setVisibility(View.VISIBLE);
		}
		else {
			divPad.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void doFetchAction(int requestId, int code, String msg) {
		// When rows are already present, the line above the footer text is shown even if this
		// fetch failed.
		if (dataSearch.getData().size()>0) showStatusBarTopLine(true);
		// On a nonzero code the red error text is shown and the loaded rows stay as they are.
		if (code!=0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		boolean parsed = true;
		try {
			ArrayList<String[]> ret = XmlParser.readXmlData(msg);
			ArrayList<String[]> data = dataSearch.getData();
			// Appends the new page to the list held by dataSearch, so the adapter sees it on the
			// next notify.
			for (int idx=0;idx<ret.size();idx++) {
				data.add(ret.get(idx));
			}
			
			if (data.size()>0 && isAddList==false) {
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			
			// Example: 20 tasks arrive as pages of 8, 8 and 4; the third page has 4 rows, so the
			// end flag is set and the footer reports 20.
			if (ret.size()<8) { //拉取的条数少于每次默认查询的8条，表示数据已经全部加载完毕
				if (data.size()>0) showStatusBarTopLine(true);
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
				dataSearch.setEnd(true);
			}
			//更新主页面底部数字信息
			if (taskMainList!=null) {
				if (responseHeader!=null) {
					String temp = responseHeader.getValue();
					// A header of "15" gives 15; a missing header or "0" falls back to this page's
					// row count, for example 4.
					if (temp==null||"0".equals(temp)) {
						totalCount = ret.size();
					}
					else {
						totalCount = Integer.parseInt(temp);
					}
				}
				else {
					totalCount = ret.size();
				}
				taskMainList.setDigitAlert(totalCount);
			}
		} catch (Exception e) {
			// A parse error is shown in the status bar; the adapter is still refreshed below with
			// whatever was added.
			Log.e("test1", "parse failed", e);
			parsed = false;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
		}
		
		// Runs after parsing whether it succeeded or not, so rows added before a failure are still
		// shown.
		try {
			if (adapter!=null) adapter.notifyDataSetChanged();
		} catch (Exception e) { }
		
		// After a good page with more to load, the loading text is cleared; the end message and
		// the error message stay.
		if (parsed && !dataSearch.isEnd()) statusBar.setText("");
	}
	
	public int getDip2Pix(double val) {
		// Rounds to the nearest pixel: at density 1.5, 15 dp gives (int)(22.5+0.5) = 23.
		return (int)(val * this.scale + 0.5);
	}
	
	@Override
	public void onSearchTextChanged(CharSequence s, int start, int before,int count) {
		// Filters the rows already held; no request is sent.
		dataSearch.setFilter(s.toString());
		
		try {
			if (adapter!=null) adapter.notifyDataSetChanged();
		} catch (Exception e) { }
		
		if (dataSearch.isEnd()) {
			statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			showStatusBarTopLine(dataSearch.getData().size()>0);
		}
		else {
			statusBar.setText("");
			showStatusBarTopLine(false);
		}
	}

	@Override
	public void doSearch(String keyword) {
		// Blank keywords are ignored, so searching with only spaces keeps the current list.
		if (keyword.trim().equals("")) return;
		// Switches dataSearch to search mode, then replaces all request parameters with a single
		// "title" and resets the URL without an offset.
		dataSearch.setMethod(1);
		statusBar.setText("数据加载中...");
		
		httpFetch.clearParams();
		httpFetch.addParamAndValue("title", keyword);
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}
	
	@Override
	public void cancelSeach() {
		// Returns to normal list mode, and dropping the parameters makes later paging fetch the
		// normal list again.
		dataSearch.setMethod(0);
		
		try {
			if (adapter!=null) adapter.notifyDataSetChanged();
		} catch (Exception e) { }
		
		httpFetch.removeParams();
		
		if (dataSearch.isEnd()) {
			statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
		}
	}

	@Override
	public void resetHeight(int height) {
		// Needs the layout that getView builds.
		main.getLayoutParams().height = height;
		main.requestLayout();
	}

	@Override
	public void show(boolean flag) {
		if (flag) main.setVisibility(View.VISIBLE);
		else main.setVisibility(View.GONE);
	}
	
	//从确认任务页面返回后的执行语句。
	@Override
	public void actionAfterDone(String response) {
		if (clickedIndex!=-1) {
			// The row is read before removal because its first column is still needed for the
			// follow-up page below.
			String[] item = dataSearch.getData().get(clickedIndex);
			dataSearch.removeData(clickedIndex);
			isDataChange = true;
			try {
				if (adapter!=null) adapter.notifyDataSetChanged();
			} catch (Exception e) { }
			
			httpFetch.removeParams();
			
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			}
			// Kept at zero or above: a count of 0 stays 0 after a confirmation.
			totalCount--;
			if (totalCount<0) totalCount=0;
			
			taskMainList.setDigitAlert(totalCount);
			Log.e("test1", response);
			// A response ending in ":9" stops here, so no follow-up page opens.
			if (response.endsWith(":9")) return;
			//跳转到相应url的webview界面
			WebParameter webParameter = new WebParameter();
			webParameter.setTitle("我的任务");
			webParameter.setUrl("task/showmyexecutortask.jsp?guid="+item[0]);
			webParameter.setRemainWebHead(false);
			webParameter.setNativeAlert(true);
			
			Intent intent = new Intent();
			intent.setClass(activity.getBaseContext(), MainWebActivity.class);
			TempSaveObject.webParameter = webParameter;
			// Request code 5002, opened with no transition animation.
			activity.startActivityForResult(intent, 5002);
			activity.overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * 列表ListAdapter
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		/**
		 * These sizes are computed once at construction from scale.
		 */
		private int mh = getDip2Pix(81);
		private int digitLen = getDip2Pix(9);
		private int cLeftMargin = getDip2Pix(70);
		
		public ListAdapter(Context context) {
			this.context = context;
			// One big-icon context serves all rows, and registering the listener makes finished
			// downloads refresh the list.
			this.iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
			uim.setOnDownloadListener(onDownloadListener);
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
		public View getView(int index, View v, ViewGroup arg2) {
			// Each row is built once with fixed child ids, so a recycled view can be refilled
			// through findViewById in the else branch.
			String[] fd = getItem(index);
			if (v == null) {
				//绝对布局
				FrameLayout cView = new FrameLayout(context);
				
				//头像ImageView
				FrameLayout imageView = uim.getIconViewById(iContext, null, fd[3], fd[2]);
				imageView.setId(1001);
				FrameLayout.LayoutParams iParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				iParams.topMargin = getDip2Pix(17);
				iParams.leftMargin = leftMargin;
				imageView.setLayoutParams(iParams);
				cView.addView(imageView);
				
				//未读提醒
				TextView digitAlert = new TextView(context);
				FrameLayout.LayoutParams digitParams = new FrameLayout.LayoutParams(digitLen, digitLen);
				digitAlert.setId(2000);
				digitAlert.setLayoutParams(digitParams);
				digitParams.topMargin = getDip2Pix(17);
				// The dot's right edge lands one icon radius from the left margin: with a 30 px
				// margin, a 60 px radius and an 18 px dot it starts at 72 px.
				digitParams.leftMargin = leftMargin + iContext.getRadius() - digitLen;
				digitAlert.setBackground(UITools.createShape(digitLen/2, "#FF0000"));
				cView.addView(digitAlert);
				if ("Y".equals(fd[10])) digitAlert.setVisibility(View.INVISIBLE);
				
				//只有文字信息的部分
				LinearLayout txtLine1 = new LinearLayout(context);
				FrameLayout.LayoutParams paramsTxtLine1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(25));
				paramsTxtLine1.topMargin = leftMargin;
				paramsTxtLine1.leftMargin = cLeftMargin;
				txtLine1.setLayoutParams(paramsTxtLine1);
				cView.addView(txtLine1);
				
				//第一行，标题·发起人·时间
				TextView title = new TextView(context);
				title.setGravity(Gravity.CENTER_VERTICAL);
				title.setId(1002);
				title.setSingleLine();
				title.setTextColor(Color.parseColor("#1B1B1B"));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(25));
				title.setLayoutParams(params);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
				title.setText(fd[1]);
				txtLine1.addView(title);

				TextView spe1 = new TextView(context);
				spe1.setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(getDip2Pix(24), getDip2Pix(25));
				spe1.setLayoutParams(params2);
				spe1.setText("|");
				spe1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
				txtLine1.addView(spe1);

				TextView creatorName = new TextView(context);
				creatorName.setGravity(Gravity.CENTER_VERTICAL);
				creatorName.setId(1003);
				creatorName.setSingleLine();
				creatorName.setTextColor(Color.parseColor("#717171"));
				creatorName.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(25)));
				creatorName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
				creatorName.setText(fd[5]);
				txtLine1.addView(creatorName);

				TextView date1 = new TextView(context);
				date1.setId(1004);
				date1.setTextColor(Color.parseColor("#717171"));
				date1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
				date1.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);

				date1.setText(fd[4]);
				FrameLayout.LayoutParams iParams2 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(24));
				iParams2.topMargin = leftMargin;
				// Right-aligns the 80 dp date box inside a 15 dp inset: at density 3 on a 1080 px
				// screen, 1080-45-240 = 795 px.
				iParams2.leftMargin = w - leftMargin - getDip2Pix(80);
				date1.setLayoutParams(iParams2);
				cView.addView(date1);

				//第二行，任务信息、详情及时间范围
				LinearLayout txtLine2 = new LinearLayout(context);
				txtLine2.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams paramsTxtLine2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				paramsTxtLine2.topMargin = getDip2Pix(45);
				paramsTxtLine2.leftMargin = cLeftMargin;
				paramsTxtLine2.bottomMargin = getDip2Pix(20);
				txtLine2.setLayoutParams(paramsTxtLine2);
				cView.addView(txtLine2);

				LetterSpacingTextView taskInfo = new LetterSpacingTextView(context);
				taskInfo.setLetterSpacing(1.3f);
				TextPaint tp = taskInfo.getPaint();
				tp.setFakeBoldText(true);
				taskInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
				taskInfo.setId(1005);
				taskInfo.setText(fd[6]);
				taskInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				taskInfo.setTextColor(Color.parseColor("#717171"));
				txtLine2.addView(taskInfo);
				
				LetterSpacingTextView taskDetails = new LetterSpacingTextView(context);
				taskDetails.setLetterSpacing(1.5f);
				taskDetails.setId(1006);
				taskDetails.setMaxLines(1);
				taskDetails.setEllipsize(TextUtils.TruncateAt.END);
				taskDetails.setTextColor(Color.parseColor("#717171"));
				taskDetails.setLineSpacing(0f, 1.2f);
			    taskDetails.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20)));
			    taskDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
				taskDetails.setText(fd[7]);
		        txtLine2.addView(taskDetails);
				
				//时间范围
				LetterSpacingTextView timeRange = new LetterSpacingTextView(context);
				timeRange.setLetterSpacing(1.2f);
				timeRange.setId(1007);
				LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				rangeParams.topMargin = getDip2Pix(8);
				timeRange.setLayoutParams(rangeParams);
				timeRange.setTextColor(Color.parseColor("#717171"));
				timeRange.setText(fd[8]+" — "+fd[9]);
				txtLine2.addView(timeRange);
				
				// The tag holds the row index that the click handler reads back.
				cView.setTag(""+index);
				v=cView;
			}
			else {
				FrameLayout cView = (FrameLayout)v;
				//头像ImageView
				FrameLayout imageView = (FrameLayout)cView.findViewById(1001);
				uim.getIconViewById(iContext, imageView, fd[3], fd[2]);
				//未读提醒
				TextView digitAlert = (TextView)cView.findViewById(2000);
				// Both states are set because a recycled view may still show the previous row's
				// dot.
				if ("Y".equals(fd[10])) digitAlert.setVisibility(View.INVISIBLE);
				else digitAlert.setVisibility(View.VISIBLE);
				//第一行，标题·发起人·时间
				TextView title = (TextView)cView.findViewById(1002);
				title.setText(fd[1]);
				TextView creatorName = (TextView)cView.findViewById(1003);
				creatorName.setText(fd[5]);
				TextView date1 = (TextView)cView.findViewById(1004);
				date1.setText(fd[4]);
				//第二行，任务信息、详情
				TextView taskInfo = (TextView)cView.findViewById(1005);
				taskInfo.setText(fd[6]);
				TextView taskDetails = (TextView)cView.findViewById(1006);
				taskDetails.setText(fd[7]);
				//时间范围
				TextView timeRange = (TextView)cView.findViewById(1007);
				timeRange.setText(fd[8]+" — "+fd[9]);
				
				// The tag is refreshed because a recycled view may still hold another row's index.
				cView.setTag(""+index);
			}
			return v;
		}
	}
}
