/*
 * Shows a paged, searchable list of pending approval tasks and opens a clicked task in a web page.
 * getView builds the list and footer status bar once and starts the first HttpFetch; each result
 * comes back through doFetchAction, which appends the parsed XML rows to dataSearch and refreshes
 * ListAdapter. Scrolling to the footer fetches the next page using the current row count as the
 * offset. insertData hands newer rows to the main-thread handler, which puts them on top.
 * toWebpage records the clicked row so that actionAfterDone can remove it after the task is
 * handled and changeStatus can flag the main page.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import net.peltevel.NotifyManage;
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
 * 待办列表
 */
public class ProcTodoList implements HttpFetchAction, I_ProcList {
	/**
	 * Relative request path; paging appends "&index=<rows already loaded>" to it, and a search
	 * resets it to this value.
	 */
	private final static String FETCH_URL= "fetch/loaddata.jsp?idx=1";

	/**
	 * w and h are the list's pixel width and height, set once in getView.
	 */
	private Activity activity = null;
	private int w = 0, h = 0;
	/**
	 * Holds every loaded row as a String[] that both the adapter and the click handling index
	 * into.
	 */
	private DataSearch dataSearch = new DataSearch(5, new int[]{1, 4});
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	/**
	 * Pixel margins, set in getView from dp values: leftMargin is 15 dp and leftContentMargin is
	 * 75 dp.
	 */
	private int leftMargin = 0, leftContentMargin = 0;
	private TextView statusBar = null;
	/**
	 * Highest task instance id seen so far, taken from field 5 of a row. It starts at -1, so no
	 * real id is skipped until the first load sets it.
	 */
	private long lastTaskInsId = -1;
	/**
	 * Bound to the main looper, so rows passed through insertData are added and the list is
	 * refreshed on the UI thread, whatever thread sends the message.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// Only what 100 is handled, which is the code insertData sends.
			if (msg.what != 100) return;
			ArrayList<String[]> data = dataSearch.getData();
			@SuppressWarnings("unchecked")
			ArrayList<String[]> tempData = (ArrayList<String[]>)msg.obj;
			int itemCount = 0;
			// Walks the new rows from last to first and puts each at index 0, so they end up on
			// top in their original order. Ids not above lastTaskInsId are skipped, and the rows are
			// expected to be ordered newest first.
			for (int i=tempData.size()-1;i>=0;i--) {
				String[] item = tempData.get(i);
				String wfParam = item[5];
				// The instance id is the text after the first comma of field 5; for example
				// "7,1024" gives 1024.
				long tempInstanceId = Long.parseLong(wfParam.substring(wfParam.indexOf(",")+1)); 
				if (tempInstanceId <= lastTaskInsId) {//表示已经在列表中了,跳过。
					continue;
				}
				data.add(0, item);
				itemCount += 1;
				lastTaskInsId = tempInstanceId;
				// The newest id is also stored through ProcMainList.setLastTaskInstance.
				ProcMainList.setLastTaskInstance(lastTaskInsId);
			}
			// With nothing new added, the adapter and the status bar are left as they are.
			if (itemCount ==0) return;
			// Rows were inserted above the clicked row, so its index moves down by the same count;
			// with 2 new rows, index 3 becomes 5 and actionAfterDone still removes the right row.
			if (clickedIndex != -1) clickedIndex += itemCount;
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {}
			if (dataSearch.isEnd()) {
				// Status text reads "all data loaded, N items in total".
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}
		}
	};
	/**
	 * Index in dataSearch's data of the row last opened, or -1 when none is known; actionAfterDone
	 * removes this row.
	 */
	private int clickedIndex = -1;
	/**
	 * Set by actionAfterDone; changeStatus tells the main page only once it is true.
	 */
	private boolean isDataChange = false;

	/**
	 * Wraps the rows in a message with code 100 so the handler merges them on the main thread.
	 */
	protected void insertData(ArrayList<String[]> tempData) {
		Message m = handler.obtainMessage();
		m.obj = tempData;
		m.what = 100;
		handler.sendMessage(m);
	}
	
	@Override
	public ListView getListView() {
		return this.listView;
	}

	/**
	 * The view is built only once. Later calls return the cached layout and ignore their
	 * arguments.
	 */
	@Override
	public View getView(Activity activity,int height) {
		if (main != null) return main;
		
		this.activity = activity;		
		this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		// A height of -1 means the full display height.
		this.h = height==-1 ? activity.getBaseContext().getResources().getDisplayMetrics().heightPixels : height;
		// scale must be set before any getDip2Pix call below, including the one in the ListAdapter
		// constructor; with scale still 0, every conversion gives 0.
		this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		this.txtWidth = this.w-this.getDip2Pix(110);
		leftContentMargin =this.getDip2Pix(75);
		leftMargin = this.getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);//垂直放东西 
		LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(w, h);
		main.setLayoutParams(mp);

		listView = new ListView(activity);
		listView.setHorizontalScrollBarEnabled(false);
		// An empty ColorDrawable as selector, so a pressed row gets no highlight.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);		
		LinearLayout.LayoutParams lvp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(lvp);
		listView.setDivider(null);

		FrameLayout statusBarLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Footer height is MainPageActivity.bottomNavigator plus 70, converted from dp.
		sp.height = this.getDip2Pix(MainPageActivity.bottomNavigator+70);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(sp);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", this.getDip2Pix(12)));
		statusBarLayout.addView(statusBar);
		
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		// The footer is the last list position; the scroll listener checks for it to load the next
		// page.
		listView.addFooterView(statusBarLayout);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The tag is the data index that ListAdapter.getView sets on each row. The footer
				// has none.
				Integer itemPosition = (Integer)view.getTag();
				if (itemPosition == null) return;//表示点到的是footer对象
				toWebpage(itemPosition);
			}
		});
		
		// Passes this object as the callback, so the response arrives in doFetchAction; the first
		// request starts here, with wfid added only when setProcessId was called earlier.
		httpFetch = new HttpFetch(FETCH_URL,this,1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		if (wfId != null) httpFetch.addParamAndValue("wfid", wfId);
		httpFetch.addParamAndValue("v", "2");
		httpFetch.startTask();
		main.addView(listView);
		return main;
	}

	/*
	 * 清除点击项标记，3秒后按流程参数重新定位点击项
	 */
	protected void setClickedIndex(final String wfParam) {
		clickedIndex = -1;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<String[]> data = dataSearch.getData();
				if (data==null) return;
				for (int i=0;i<data.size();i++) {
					String[] subRecord = data.get(i);
					if (wfParam.equals(subRecord[5])) {
						clickedIndex = i;
						break;
					}
				}
			}
		}, 3000);
	}

	/**
	 * pos indexes dataSearch's data. It is kept as clickedIndex so the row can be removed when the
	 * web page reports the task done.
	 */
	public void toWebpage(int pos) {
		clickedIndex = pos;
		String[] subItem = dataSearch.getData().get(pos);
		WebParameter wp = new WebParameter();
		wp.setWfProcess(true);//设置为流程相关包
		wp.setTitle("审批处理");
		// Field 5 of the row is sent as the "para" query value and also kept as tag data.
		wp.setUrl("/fetch/wftodo.jsp?para=" + subItem[5]);
		wp.setTagData(subItem[5]);//把当前项的参数保存到tag中
		wp.setRemainWebHead(false);
		wp.setNativeAlert(true);//使用原生提醒方式
		// Clears any process notification for this task, keyed by field 1 of the row.
		NotifyManage.removeProcessNotice(activity, subItem[1]);
		wp.setRightViewClass("net.peltevel.proc.SendAndTraceButton");//设置当前代理的一个对象，用于右边按钮控制
		Intent intent = new Intent(); 
		intent.setClass(activity, MainWebActivity.class);
		// MainWebActivity receives its parameters through this static field, so it must be set
		// before the activity starts.
		TempSaveObject.webParameter = wp;
		// Request code 5002 identifies this page's result.
		activity.startActivityForResult(intent,5002);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/*
	 * 恢复获取最新的数据
	 */
	public void doResume() {
		// httpFetch is null until getView has run, and then this does nothing.
		if (this.httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	/**
	 * 数据有变化时，标记主页面数据需要刷新
	 */
	public void changeStatus() {
		// Nothing is reported unless actionAfterDone has removed a row.
		if (!isDataChange) return;
		MainPageActivity mainPage = MainPageActivity.mainPage;
		if (mainPage != null) mainPage.setDataDirty(true);
	}
	
	/**
	 * Reads rows live from dataSearch, so notifyDataSetChanged alone shows appends, inserts,
	 * removals and filter changes.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		private int cellPadding = 0;

		public ListAdapter(Context context) {
			super();
			this.context = context;
			iContext = uim.newIconContext(context,scale, UserIconManage.IconContext.ICON_TYPE_SMALL);
			cellPadding = getDip2Pix(12);
			// Each finished icon download triggers a list refresh through onDownloadListener.
			uim.setOnDownloadListener(onDownloadListener);
		}

		public int getCount() {
			return dataSearch.getData().size();
		}

		public String[] getItem(int position) {
			return dataSearch.getData().get(position);
		};

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Turns a one-character code into an index into PROC_IMAGES: '1' (code 49) gives 0 and '7'
		 * gives 6. '8' and higher give -1, as do strings longer than one character; '0' and lower
		 * characters give a negative value.
		 */
		private int getNumber(String number) {
			if (number.length() > 1) return -1;
			int result = number.charAt(0) - 49;
			if (result > 6) return -1;
			return result;
		}

		/**
		 * Builds the row's view tree only when there is no recycled view. Child views get ids 1001
		 * to 1007 so the fill step below can find them again in either case.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			String[] data = getItem(pos);
			View returnView = null;
			int imageNumber = this.getNumber(data[3]);
			if (convertView == null) {
				LinearLayout mainLine = new LinearLayout(context);
				mainLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
				// Rounded white card on a grey strip. The 12 dp top and side margins leave the
				// grey showing as a gap between cards.
				GradientDrawable bgdw = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout mainView = new FrameLayout(context);
				mainView.setBackground(bgdw);
				LinearLayout.LayoutParams mainViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				mainViewParams.topMargin = cellPadding;
				mainViewParams.rightMargin = cellPadding;
				mainViewParams.leftMargin = cellPadding;
				mainView.setLayoutParams(mainViewParams);
				
				mainLine.addView(mainView);
				
				int imgLength = getDip2Pix(15);
				ImageView imageView = new ImageView(context);
				imageView.setId(1001);
				FrameLayout.LayoutParams biconparams = new FrameLayout.LayoutParams(getDip2Pix(20),getDip2Pix(20));
				biconparams.leftMargin = leftMargin;
				biconparams.topMargin = imgLength;
				biconparams.bottomMargin = imgLength;
				imageView.setLayoutParams(biconparams);
				mainView.addView(imageView);
				
				int topHeight = getDip2Pix(15);
				TextView title = new TextView(context);
				title.setId(1002);
				title.setMaxLines(1);
				title.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(200),getDip2Pix(20));
				lp.leftMargin = leftMargin + getDip2Pix(29);
				lp.topMargin = topHeight - getDip2Pix(1);
				title.setLayoutParams(lp);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				mainView.addView(title);
				
				title = new TextView(context);
				title.setId(1003);
				title.setGravity(Gravity.END);
				title.setTextColor(Color.parseColor("#909090"));
				lp = new FrameLayout.LayoutParams(getDip2Pix(120),getDip2Pix(20));
				// Puts the right-aligned field just before the card's right edge. For example,
				// width 1080 px at density 3 gives leftMargin 45 and 145 dp = 435, so left = 600
				// px, and with a width of 360 px it ends at 960 px.
				lp.leftMargin = w - leftMargin - getDip2Pix(145);
				lp.topMargin = topHeight;
				title.setLayoutParams(lp);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				mainView.addView(title);
				
				View divider = new View(context);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,ProcTodoList.this.getDip2Pix(0.5));
				lp.leftMargin = 0;
				lp.topMargin = topHeight + getDip2Pix(28);
				divider.setLayoutParams(lp);
				divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
				mainView.addView(divider);
				
				title = new TextView(context);
				title.setMaxLines(1);
				title.setTextColor(Color.parseColor("#909090"));
				lp = new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp.leftMargin = leftMargin;
				lp.topMargin = getDip2Pix(38) + topHeight;
				title.setLayoutParams(lp);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				title.setText("当前任务：");
				mainView.addView(title);
				
				LetterSpacingTextView title2 = new LetterSpacingTextView(context);
				title2.setLetterSpacing(1.5f);////1.5个字符间距
				title2.setId(1004);
				title2.setMaxLines(1);
				title2.setTextColor(Color.parseColor("#505050"));
				lp = new FrameLayout.LayoutParams(getDip2Pix(200),getDip2Pix(20));
				lp.leftMargin = leftMargin + getDip2Pix(74);
				lp.topMargin = topHeight + getDip2Pix(38);
				title2.setLayoutParams(lp);
				title2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mainView.addView(title2);
				
				title = new TextView(context);
				title.setMaxLines(1);
				title.setTextColor(Color.parseColor("#909090"));
				lp = new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp.leftMargin = leftMargin;
				lp.topMargin = getDip2Pix(81);
				title.setLayoutParams(lp);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				title.setText("发送人：");
				mainView.addView(title);
				
				// Creates the sender icon from fields 9, 8 and 7; passing null asks for a new
				// view, and the fill step below passes the existing one to reuse it.
				FrameLayout fs = uim.getIconViewById(iContext,null, data[9], data[8], data[7]);
				//构建头像
				fs.setId(1005);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = leftMargin + getDip2Pix(74);
				lp.topMargin = getDip2Pix(77);
				lp.bottomMargin = imgLength;
				fs.setLayoutParams(lp);
				mainView.addView(fs);
				
				LetterSpacingTextView title3 = new LetterSpacingTextView(context);
				title3.setLetterSpacing(1.5f);////1.5个字符间距
				title3.setId(1006);
				title3.setMaxLines(1);
				title3.setTextColor(Color.parseColor("#505050"));
				lp = new FrameLayout.LayoutParams(getDip2Pix(100),getDip2Pix(20));
				lp.leftMargin = leftMargin + getDip2Pix(108);
				lp.topMargin = getDip2Pix(81);
				title3.setLayoutParams(lp);
				title3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mainView.addView(title3);

				LetterSpacingTextView content = new LetterSpacingTextView(context);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = leftMargin;
				lp.rightMargin = leftMargin;
				lp.topMargin = getDip2Pix(112);				
				lp.bottomMargin = cellPadding;
				content.setLayoutParams(lp);
				content.setEllipsize(TextUtils.TruncateAt.END);
				content.setId(1007);
				content.setMaxLines(3);
				content.setTextColor(Color.parseColor("#505050"));
				content.setLineSpacing(0, 1.2f);//设置行距为1.2倍
				content.setLetterSpacing(1.5f);//1.5个字符间距
				content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mainView.addView(content);				
				returnView = mainLine;
			} else {
				returnView = convertView;
			}
			FrameLayout mainView = (FrameLayout) ((LinearLayout)returnView).getChildAt(0);
			// The click listener reads this tag back to find the data row.
			returnView.setTag(pos);
			// Codes past the end of the image table use its last image.
			if (imageNumber >= I_ProcList.PROC_IMAGES.length)
				imageNumber = I_ProcList.PROC_IMAGES.length - 1;
			ImageView iv = (ImageView) mainView.findViewById(1001);
			// A negative code leaves the image view as it is.
			if (imageNumber > -1) iv.setImageResource(I_ProcList.PROC_IMAGES[imageNumber]);
			TextView title = (TextView) mainView.findViewById(1002);
			// Fields shown: 6 is the title, 2 the right-aligned text, 0 the current task, 4 the
			// sender and 1 the content, cut to three lines.
			title.setText(data[6]);
			title = (TextView) mainView.findViewById(1003);
			title.setText(data[2]);			
			LetterSpacingTextView spacingTitle = (LetterSpacingTextView) mainView.findViewById(1004);
			spacingTitle.setText(data[0]);
			FrameLayout fs = (FrameLayout) mainView.findViewById(1005);
			uim.getIconViewById(iContext, fs, data[9], data[8], data[7]);
			spacingTitle = (LetterSpacingTextView) mainView.findViewById(1006);
			spacingTitle.setText(data[4]);
			LetterSpacingTextView content = (LetterSpacingTextView) mainView.findViewById(1007);
			String contentText = data[1];
			content.setText(contentText);
			return returnView;
		}
	}
	
	@Override
	public void endTask() {
		if (httpFetch != null) httpFetch.endTask();
	}

	@Override
	public void doFetchAction(int method,int state, String result) {
		if (state != 0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		};//没有处理好的数据
		boolean parseFailed = false;
		try {
			// Parsed rows are appended at the end of the current data, so each page continues the
			// list.
			ArrayList<String[]> temp = XmlParser.readXmlData(result);
			ArrayList<String[]> data = dataSearch.getData();
			for (int i = 0; i < temp.size(); i++) {
				data.add(temp.get(i));
			}
			if (data.size() > 0) {
				String[] firstData = data.get(0);
				String firstTaskData = firstData[5];
				int index = firstTaskData.indexOf(",");
				if (index != -1) {
					// The first row is the newest, so its id after the comma becomes
					// lastTaskInsId; without a comma the id is not changed.
					lastTaskInsId = Long.parseLong(firstTaskData.substring(index+1));
					ProcMainList.setLastTaskInstance(lastTaskInsId);
				}
				
				// The paging scroll listener is attached only once, after the first non-empty
				// load.
				if (!isAddList) {
					listView.setOnScrollListener(listScroll);
					isAddList = true;
				}
			}
			// A page with fewer than 8 rows is taken as the last one: dataSearch is marked ended
			// and later scrolling fetches nothing more.
			if (temp.size() < 8) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
				dataSearch.setEnd(true);
			}
		} catch (Exception e) {
			// On a parse error the status bar turns red with "data load failed", and the status
			// text is not cleared below.
			Log.e("test1", String.valueOf(e.getMessage()), e);
			parseFailed = true;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
		}
		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {}
		// Clears "loading..." only after a successful parse that did not reach the end.
		if (!parseFailed && !dataSearch.isEnd()) {
			statusBar.setText("");
		}
		return;
	}
	
	private boolean isAddList = false;
	private UserIconManage uim = new UserIconManage();
	/**
	 * Refreshes the list when an icon finishes downloading, so rows drawn before the image arrived
	 * show it.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {

		@Override
		public void finishDownload(int method,String[] tag) {
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {}
		};
	};
	
	private float scale = 0;
	/**
	 * Rounds dp to pixels by adding 0.5 and truncating; for example 0.5 dp at density 3 gives
	 * (int)(1.5 + 0.5) = 2.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip * this.scale + 0.5);
	}

	/**
	 * Loads the next page when scrolling stops with the footer in view.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (dataSearch.isEnd()) return;
			if(scrollState== SCROLL_STATE_IDLE){
				// getCount includes the footer. With 16 rows the count is 17, so last visible
				// position 16 means the footer is shown, and the request uses "&index=16".
				if(listView.getLastVisiblePosition() == listView.getCount()-1){
						statusBar.setTextColor(Color.parseColor("#a0a0a0"));
						statusBar.setText("数据加载中...");
						// changeFetchUrl replaces the whole URL each time, so the offset is not
						// appended twice.
						httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
						httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem+visibleItemCount==totalItemCount && !flag){
				flag = true;
			}else{
				flag = false;
			}
		}
	};
	
	private int txtWidth = 0;

	/**
	 * Filters the rows already loaded, with no network request; the lock on this is shared with
	 * cancelSearch and actionAfterDone.
	 */
	@Override
	public void onSearchTextChanged(CharSequence s,int start, int before, int count) {		
			synchronized (this) {
				this.dataSearch.setFilter(s.toString());
				try {
					if (this.adapter != null)
						adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}			
			// After filtering, the status bar shows the total count only when all data is loaded.
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}
	}

	@Override
	public void doSearch(String text) {
		// Blank or whitespace-only text starts no search.
		if (text.trim().equals("")) return;
		dataSearch.setMethod(1);
		statusBar.setText("数据加载中...");
		// Parameters are rebuilt: wfid, when set, and the search title. The URL goes back to
		// FETCH_URL without an index, so the search starts at the first page.
		this.httpFetch.clearParams();
		if (wfId != null) httpFetch.addParamAndValue("wfid", wfId);
		this.httpFetch.addParamAndValue("title", text);
		this.httpFetch.changeFetchUrl(FETCH_URL);
		this.httpFetch.doResume();
	}

	@Override
	public void cancelSearch() {
		synchronized (this) {
			// Method 0 switches dataSearch back from the search mode set by doSearch, and the list
			// is redrawn from its data.
			dataSearch.setMethod(0);
			try {
				if (this.adapter != null)
					adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
		// Drops the search parameters from later fetches.
		this.httpFetch.removeParams();
		if (dataSearch.isEnd()) {
			statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() + "条。");
		}
	}

	@Override
	public void resetHeight(int h) {
		// main exists only after getView has run, so that must come first.
		this.main.getLayoutParams().height = h;
		this.main.requestLayout();
	}

	@Override
	public void show(boolean isShow) {
		// GONE also removes the list from layout, not only from sight.
		if (isShow) main.setVisibility(View.VISIBLE);
		else main.setVisibility(View.GONE);
	}

	/*
	 * 待办事项操作完之后删除旧数据
	 * @see net.peltevel.proc.I_ProcList#actionAfterDone()
	 */
	@Override
	public void actionAfterDone() {
		// -1 means no row is known to remove, for example while setClickedIndex is still waiting
		// to find the row again.
		if (clickedIndex == -1) return;
		synchronized (this) {
			dataSearch.removeData(clickedIndex);
			// Lets changeStatus flag the main page as needing a refresh.
			isDataChange = true;
			try {
				if (this.adapter != null)
					adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
		this.httpFetch.removeParams();
		if (dataSearch.isEnd()) {
			statusBar.setText("已经加载所有数据，共"+ dataSearch.getData().size() + "条。");
		}		
	}

	/**
	 * Sent as "wfid" on the first fetch and on searches when not null; it must be set before
	 * getView for the first request to use it.
	 */
	private String wfId = null;
	@Override
	public void setProcessId(String processId) {
		this.wfId = processId;		
	}

}
