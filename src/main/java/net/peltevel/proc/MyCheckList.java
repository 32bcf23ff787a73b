/*
 * Shows a paged, searchable list of process records. getView builds a ListView with a footer
 * status text and starts an HttpFetch, and doFetchAction parses each XML reply into String[] rows
 * appended to dataSearch's data, which ListAdapter draws as cards. Scrolling the footer into view
 * requests the next page with an index equal to the rows already held, and a reply of fewer than 8
 * rows ends paging. Tapping a card hands a WebParameter through TempSaveObject and opens
 * MainWebActivity. getView must run before the methods that use main, statusBar or httpFetch
 * without a null check, and it sets the scale every pixel size depends on.
 */
package net.peltevel.proc;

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

public class MyCheckList implements HttpFetchAction, I_ProcList{
	/**
	 * Base request path; paging appends "&index=" plus the row count, while refresh and doSearch
	 * restore the bare path so the next reply starts from the first row.
	 */
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=1.2";
	private Activity activity;
	private int w = 0;  //界面宽度
	private int h = 0;  //界面高度

	/**
	 * Holds the fetched rows; getData() feeds the adapter, the click handler and the paging index,
	 * and its end flag stops paging.
	 */
	private DataSearch dataSearch = new DataSearch(5, new int[]{1});

	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private TextView statusBar ;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	private int leftContentMargin = 0;
	private boolean isDataChange = false;
	/**
	 * Guards the scroll listener so it is attached once, and only after the first rows arrive.
	 */
	private boolean isAddList = false;

	private UserIconManage uim = new UserIconManage();

	/**
	 * Called by uim when an icon download finishes; redrawing the list lets cells already on
	 * screen show the new icon. It is registered in the ListAdapter constructor.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int index, String[] ids) {
			try {
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Loads the next page when the list comes to rest with its last position visible, unless
	 * dataSearch already reports the end.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			if(dataSearch.isEnd()) return;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount includes the footer, so this fires when the status footer is the last
				// visible item; with 16 rows the count is 17, the test is lastVisible == 16, and
				// the request asks for index=16.
				if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					httpFetch.changeFetchUrl(FETCH_URL + "&index="+dataSearch.getData().size());
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}

		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount == totalItemCount) && !flag) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};
	/**
	 * Highest instance id accepted by refresh; starting at -1 lets a first id of 0 or more
	 * through.
	 */
	private long lastTaskInsId = -1;
	private int txtWidth = 0;  //流程内容显示宽度
	/**
	 * Stays 0 until getView sets it, so getDip2Pix returns 0 before then.
	 */
	private float scale=0;
	public ListView getListView() {
		return listView;
	}

	/**
	 * Builds the view tree once and caches it in main; later calls return the same tree and ignore
	 * their arguments, so the first activity and height stay in force. A height of -1 means the
	 * full display height.
	 */
	public View getView(Activity activity, int height) {
		if(main != null){
			return main;
		}

		this.activity = activity;
		this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		this.h = height == -1 ? activity.getBaseContext().getResources().getDisplayMetrics().heightPixels : height;
		this.scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = w - getDip2Pix(120);
		leftContentMargin = getDip2Pix(75);
		leftMargin = getDip2Pix(15);
		this.main = new LinearLayout(this.activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams createFromParent = new LinearLayout.LayoutParams(w, h);
		main.setLayoutParams(createFromParent);

		//listView
		listView = new ListView(activity);
		listView.setHorizontalScrollBarEnabled(false);
		// An empty ColorDrawable is transparent, so tapped rows show no highlight.
		listView.setSelector(new ColorDrawable());
	    adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams listParent = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(listParent);
		listView.setDivider(null);//listview中不显示分隔线

		FrameLayout frameLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams txtView = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Footer height adds 70dp to MainPageActivity.bottomNavigator, leaving room at the bottom
		// so the last card can scroll clear of it.
		txtView.height = getDip2Pix(MainPageActivity.bottomNavigator+70);  //留下底部空间
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13f);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(txtView);
		statusBar.setBackground(UITools.createShape(0,"#FFFFFF","#F0F0F0",getDip2Pix(12)));  //底部阴影区界面的效果
		frameLayout.addView(statusBar);


		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		// The footer counts as a list item, which the scroll listener relies on to detect the
		// bottom.
		listView.addFooterView(frameLayout);
		listView.setFooterDividersEnabled(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cards carry their adapter position as tag (set in ListAdapter.getView); the
				// footer has no tag, so tapping it returns here.
				Integer nPosition = (Integer)view.getTag();
				if(nPosition == null) return;
				toWebpage(nPosition);
			}
		});

		//httpFetch
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		// wfid is added only here, so setProcessId must be called before the first getView for it
		// to be sent.
		if(wfId!=null)
			httpFetch.addParamAndValue("wfid",wfId);
		httpFetch.addParamAndValue("v","2");

		httpFetch.startTask();
		main.addView(listView);


		return main;
	}
	/**
	 * position indexes dataSearch.getData(); column 5 is the instance id used both in the URL and
	 * as tag data. The parameter travels through the static TempSaveObject.webParameter, which is
	 * why it is set before startActivityForResult with request code 5004.
	 */
	public void toWebpage(int position) {
		String[] dataRow = dataSearch.getData().get(position);
		WebParameter webParameter = new WebParameter();
		webParameter.setTitle("流程跟踪");
		webParameter.setUrl("/fetch/wfview.jsp?insId="+dataRow[5]);
		webParameter.setTagData(dataRow[5]);
		webParameter.setRemainWebHead(false);  //是否保留主页面的头，流程表单是否显示主界面的头部
		webParameter.setNativeAlert(true);
		webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");  //表单右侧按钮的启动类
		Intent it = new Intent();
		it.setClass(activity,MainWebActivity.class);
		TempSaveObject.webParameter = webParameter;
		this.activity.startActivityForResult(it, 5004);
		this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

	}
	/**
	 * Switches the fetcher to CONTINUE_AFTER_FETCH and resumes it; doPause only switches back to
	 * WAIT_AFTER_FETCH without ending the task.
	 */
	public void doResume() {
		if(httpFetch != null){
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	/**
	 * Marks the main page's data dirty only when isDataChange is set and MainPageActivity.mainPage
	 * exists.
	 */
	public void changeStatus() {
		if(isDataChange){
			MainPageActivity mainActivity = MainPageActivity.mainPage;
			if(mainActivity!=null)
				mainActivity.setDataDirty(true);
		}
	}

	public void endTask() {
		if(httpFetch != null){
			httpFetch.endTask();
		}
	}
	public void doPause() {
		if(httpFetch != null){
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	/**
	 * Handles every reply: first load, next pages, refresh and search. A nonzero returnCode only
	 * updates the footer and leaves the rows untouched.
	 */
	public void doFetchAction(int fetchId, int returnCode, final String returnMsg) {
		if(returnCode != 0){
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		try {
			ArrayList<String[]> data = XmlParser.readXmlData(returnMsg);
			ArrayList<String[]> tmpData = dataSearch.getData();
			// Rows are appended rather than replaced, so each page extends the list held by
			// dataSearch.
			for(int i=0; i<data.size(); i++){
				tmpData.add(data.get(i));
			}
			if(tmpData.size()>0 && !isAddList) { //有数据后才开始监听滚动
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			// A short page ends paging: pages of 20 then 5 rows leave isEnd true and the footer
			// reading the total of 25, and isEnd also makes the scroll listener return early.
			if(data.size() < 8){  //小于8条，就表示没有数据了
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + tmpData.size() + "条。");
				dataSearch.setEnd(true);
			}
		} catch (Exception e) {
			// A parse failure shows an error in the footer and leaves the list as it was.
			Log.e("test1", String.valueOf(e.getMessage()), e);
			statusBar.setText("数据加载失败");
			statusBar.setTextColor(Color.RED);
			return;
		}

		// Reached only after a successful parse, so the list redraws with the appended rows.
		try {
			if(adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		// Clears the loading text while more pages may follow; once the end is reached the total
		// count set above stays.
		if(!dataSearch.isEnd()){
			statusBar.setText("");
		}
	}

	/**
	 * Ignores ids not above the last accepted one: after refresh(7), both refresh(7) and
	 * refresh(5) do nothing. Otherwise it sets the clear mark on dataSearch and requests from the
	 * first row.
	 */
	public void refresh(long insId){
		//过滤重复的消息
		if(insId <= this.lastTaskInsId) return;
		this.lastTaskInsId = insId;
		dataSearch.setClearMark(true);   //清空数据
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}

	/**
	 * Adapter over dataSearch.getData(); each card is built once and, when recycled, rebound by
	 * finding its children through ids 1001 to 1007.
	 */
	class ListAdapter extends BaseAdapter{
		private Context context = null;
		private UserIconManage.IconContext iContext= null;
		private int cellPadding = 0;

		public ListAdapter(Context context){
			this.context = context;
			// Uses scale, which is set because the adapter is only created inside getView after
			// scale is computed.
			this.iContext = uim.newIconContext(this.context,scale,UserIconManage.IconContext.ICON_TYPE_SMALL);
			cellPadding = getDip2Pix(12);
			uim.setOnDownloadListener(onDownloadListener);
		}
		public int getCount() {
			return dataSearch.getData().size();
		}

		public String[] getItem(int arg0) {
			return dataSearch.getData().get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Maps a one-character code to an icon index: '1' (49) gives 0 up to '7' giving 6; longer
		 * strings and characters above '7' give -1, characters below '1' give negative values. The
		 * string needs at least one character.
		 */
		private int getNumber(String str){
			if(str.length()>1) return -1;

			int ch = str.charAt(0);
			int c = ch - 49;
			if(c > 6) return -1;
			return c;
		}

		/**
		 * Columns used, from the file's own labels: 0 title, 1 content, 2 time, 3 icon code, 4
		 * status, 6 applicant name, 7 to 9 icon lookup arguments.
		 */
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			final String[] data = getItem(arg0);
			int nIconId = getNumber(data[3]);

			LinearLayout mainLayout;
			if(arg1 == null){
				mainLayout = new LinearLayout(this.context);
				// The grey outer layout shows through the 12dp top, left and right margins of the
				// white rounded frame, giving gaps between cards.
				mainLayout.setBackgroundColor(Color.parseColor("#F0F0F0")); //形成cell四边间隔效果
				GradientDrawable drawable = UITools.createShape(getDip2Pix(5),"#FFFFFF");

				FrameLayout frameLayout = new FrameLayout(context);   //整体采用了FrameLayout布局方式
				frameLayout.setBackground(drawable);
				LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				frameLp.topMargin = cellPadding;
				frameLp.rightMargin = cellPadding;
				frameLp.leftMargin = cellPadding;
				frameLayout.setLayoutParams(frameLp);

				mainLayout.addView(frameLayout);


				int nTopPadding = getDip2Pix(15);
				int iconSize = getDip2Pix(20);
				ImageView iconView = new ImageView(context);
				iconView.setId(1001);
				FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(iconSize,iconSize);  //流程图标的布局
				iconParam.leftMargin = leftMargin;
				iconParam.topMargin = nTopPadding;
				iconParam.bottomMargin = nTopPadding;
				iconView.setLayoutParams(iconParam);
				frameLayout.addView(iconView);

				nTopPadding = getDip2Pix(15);
				TextView textView1 = new TextView(context);   //流程标题
				textView1.setId(1002);
				textView1.setMaxLines(1);
				textView1.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams textView1Param = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(20));
				textView1Param.leftMargin = leftMargin + getDip2Pix(28);
				textView1Param.topMargin = nTopPadding - getDip2Pix(1);
				textView1.setLayoutParams(textView1Param);
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				frameLayout.addView(textView1);

				TextView textView6 = new TextView(context);    //流程的时间
				textView6.setId(1003);
				textView6.setGravity(Gravity.END);
				textView6.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams textView6Param = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				// Places the 120dp right-aligned time box near the right edge: with w 1080 and
				// scale 3, leftMargin 45 and 145dp is 435, so it starts at 600 and ends at 960.
				textView6Param.leftMargin = w-leftMargin - getDip2Pix(145);
				textView6Param.topMargin = nTopPadding;
				textView6.setLayoutParams(textView6Param);
				textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				frameLayout.addView(textView6);

				View textView = new View(context);    //分隔线
				// Height 0.5dp rounds through getDip2Pix, giving 1 pixel at scale 1 or 2.
				FrameLayout.LayoutParams textViewParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
				textViewParam.leftMargin = 0;
				textViewParam.topMargin = getDip2Pix(29) + nTopPadding;
				textView.setLayoutParams(textViewParam);
				textView.setBackgroundColor(Color.parseColor("#F0F0F0"));
				frameLayout.addView(textView);

				TextView textView2 = new TextView(context);   //审批状态
				textView2.setMaxLines(1);
				textView2.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams textView2Param = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				textView2Param.leftMargin = leftMargin;
				textView2Param.topMargin = getDip2Pix(38) + nTopPadding;
				textView2.setLayoutParams(textView2Param);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView2.setText("审批状态：");
				frameLayout.addView(textView2);
				TextView textView5 = new TextView(context);   //审批状态
				textView5.setId(1004);
				textView5.setMaxLines(1);
				textView5.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams textView5Param = new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(20));
				textView5Param.leftMargin = leftMargin + getDip2Pix(74);
				textView5Param.topMargin = nTopPadding + getDip2Pix(39);
				textView5.setLayoutParams(textView5Param);
				textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				frameLayout.addView(textView5);


				TextView textView3 = new TextView(context);   //申请人
				textView3.setMaxLines(1);
				textView3.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams textView3Param = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				textView3Param.leftMargin = leftMargin;
				textView3Param.topMargin = getDip2Pix(81);
				textView3.setLayoutParams(textView3Param);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				textView3.setText("申请人：");
				frameLayout.addView(textView3);


				// The first call passes null so uim creates the icon layout; the rebind below
				// passes the existing layout to update it.
				FrameLayout lineLayout5 = uim.getIconViewById(iContext,null,data[9],data[8],data[7]);  //申请人的图标
				lineLayout5.setId(1005);
				FrameLayout.LayoutParams lineParam5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				lineParam5.leftMargin = leftMargin + getDip2Pix(74);
				lineParam5.topMargin = getDip2Pix(77);
				lineParam5.bottomMargin = nTopPadding;
				lineLayout5.setLayoutParams(lineParam5);
				frameLayout.addView(lineLayout5);


				TextView textView4 = new LetterSpacingTextView(context);  //申请人名字
				((LetterSpacingTextView) textView4).setLetterSpacing(1.5f);
				textView4.setId(1006);
				textView4.setMaxLines(1);
				textView4.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams textView4Param = new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(20));
				textView4Param.leftMargin = leftMargin + getDip2Pix(108);
				textView4Param.topMargin = getDip2Pix(81);
				textView4.setLayoutParams(textView4Param);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				frameLayout.addView(textView4);


				TextView textView7 = new LetterSpacingTextView(context);  //流程内容
				FrameLayout.LayoutParams textView7Param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				textView7Param.leftMargin = leftMargin;
				textView7Param.rightMargin = leftMargin;
				textView7Param.topMargin = getDip2Pix(112);
				textView7Param.bottomMargin = cellPadding;
				textView7.setLayoutParams(textView7Param);
				textView7.setEllipsize(TextUtils.TruncateAt.END);  //以省略号结尾
				textView7.setId(1007);
				textView7.setMaxLines(3);
				textView7.setTextColor(Color.parseColor("#505050"));
				textView7.setLineSpacing(0,1.2f);   //设置行间距
				((LetterSpacingTextView) textView7).setLetterSpacing(1.5f);  //文字间距
				textView7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

				frameLayout.addView(textView7);
			}else{
				mainLayout = (LinearLayout)arg1;
			}
			// The card frame is always child 0, as added when the cell was built.
			final FrameLayout layout = (FrameLayout) mainLayout.getChildAt(0);   //取出cell的内容布局
			// Set on every bind, so a recycled cell reports its new position to the click handler.
			mainLayout.setTag(arg0);   //设置tag，在点击响应中使用

			// Clamps large codes to the last image: with 5 images, code '7' gives 6 and is cut to
			// 4. Only non-negative indices set an image.
			if(nIconId >= I_ProcList.PROC_IMAGES.length) nIconId = I_ProcList.PROC_IMAGES.length - 1;
			ImageView imageView = (ImageView) layout.findViewById(1001);
			if(nIconId > -1)
				imageView.setImageResource(I_ProcList.PROC_IMAGES[nIconId]);

			TextView textView1 = (TextView) layout.findViewById(1002);  //流程标题
			textView1.setText(data[0]);

			TextView textView6 = (TextView) layout.findViewById(1003);  //接收时间
			textView6.setText(data[2]);

			TextView textView5 = (TextView) layout.findViewById(1004);  //审批状态
			UITools.setCheckStatus1(textView5,data[4]);

			FrameLayout lineLayout5 = (FrameLayout)layout.findViewById(1005);  //申请人的图标
			// Rebinds the existing icon layout to this row's columns 7 to 9.
			uim.getIconViewById(iContext,lineLayout5,data[9],data[8],data[7]);

			TextView textView4 = (TextView) layout.findViewById(1006);  //申请人名字
			textView4.setText(data[6]);
			LetterSpacingTextView textView7 = (LetterSpacingTextView)layout.findViewById(1007);  //流程内容
			String str = data[1];
			textView7.setText(str);

			return mainLayout;
		}




	}

	/**
	 * Needs getView to have run, since main is used without a null check.
	 */
	public void resetHeight(int height) {
		main.getLayoutParams().height = height;
		main.requestLayout();
	}

	public void show(boolean visibility) {
		if(visibility){
			main.setVisibility(View.VISIBLE);
		}else{
			main.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds to the nearest pixel: 15dp at scale 1.5 is 22.5 + 0.5, giving 23.
	 */
	public int getDip2Pix(double dip){
		return (int) (dip * scale + 0.5);
	}
	/**
	 * Filters the held rows locally without a request, then shows the count of what getData
	 * returns when paging has ended.
	 */
	@Override
	public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
		this.dataSearch.setFilter(s.toString());
		try {
			if(adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		if(this.dataSearch.isEnd()){
			statusBar.setText("已经加载所有数据，共" + this.dataSearch.getData().size() + "条。");
		}else{
			statusBar.setText("");

		}
	}

	@Override
	public void doSearch(String title) {
		if(title.trim().equals("")) return;
		this.dataSearch.setMethod(1);
		statusBar.setText("数据加载中...");
		httpFetch.clearParams();
		httpFetch.addParamAndValue("title", title);
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}

	@Override
	public void cancelSearch() {
		this.dataSearch.setMethod(0);
		try {
			if(adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		httpFetch.removeParams();
		if(this.dataSearch.isEnd()){
			statusBar.setText("已经加载所有数据，共" + this.dataSearch.getData().size() + "条。");
		}

	}
	/**
	 * Read only when getView first builds the fetcher.
	 */
	public void setProcessId(String wfId){
		this.wfId = wfId;
	}

	@Override
	public void actionAfterDone() {

	}

	private String wfId = null;

}
