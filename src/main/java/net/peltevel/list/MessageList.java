/*
 * Builds and runs a scrolling message list screen. getView assembles a header, a search bar, a
 * ListView and a footer status bar, then starts an HttpFetch. Its XML replies arrive in
 * doFetchAction and are appended to the rows held by dataSearch, which the inner ListAdapter reads
 * for every row. Scrolling to the footer while at rest asks for the next page at an index equal to
 * the rows already held, and a page shorter than 8 rows marks the end. Rows pushed through
 * insertData wait in newData and are merged at the top on the main thread. Taps, long presses and
 * the action menu send HttpDataPost requests whose replies return through doPostAction, keyed by
 * action id 3, 4 or 32.
 */
package net.peltevel.list;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.NotifyManage;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.chat.OnlineUserList;
import net.peltevel.common.BottomPopup;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.list.action.ShutMsgReceiver;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

/**
 * Acts as both the fetch callback and the post callback. getView must run first, because most
 * other methods use activity, statusBar, httpFetch, header or listView, and getView is the only
 * place those are set.
 */
public class MessageList implements HttpFetchAction, HttpPostAction {
	/**
	 * Screen width and height in pixels, read once in getView. w sizes the list and places the
	 * time label, and h places the delete button before its first move.
	 */
	private int w = 0;
	private int h = 0;
	/**
	 * Paging adds "&index=" plus the number of rows already held, so the server returns the rows
	 * that follow them.
	 */
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=2";
	private static final String DEL_URL = "fetch/msgaction.jsp";
	private DataSearch dataSearch = new DataSearch(7, new int[]{0,1});
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private Activity activity;
	private int leftMargin = 0;
	private int leftContentMargin = 0;
	/**
	 * Row last opened through toDealPage, kept so actionAfterDone can remove it. -1 means none.
	 * insertData shifts it when new rows are put above it.
	 */
	private int clickedIndex = -1;
	private TopNavigator header;
	private WebParameter webParameter = null;
	private FrameLayout deletePanel = null;
	private TextView statusBar;
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showActionMenu();
		}
	};
	private BottomPopup bottomPopup = null;
	/**
	 * MSG_TITLE and MSG_ICON are parallel arrays indexed by the type number in column 9. Both hold
	 * 5 entries, so an index checked against MSG_ICON.length also fits MSG_TITLE.
	 */
	private static String[] MSG_TITLE = {"系统消息", "文件交换", "流程审批", "任务管理", "通知公告"};
	private static int[] MSG_ICON = {R.drawable.msgdefault, R.drawable.msgdefault, R.drawable.msgproc, R.drawable.msgtask, R.drawable.msgdefault};
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the soft keyboard before finishing, so a keyboard opened by the search bar
			// does not stay on screen.
			InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			activity.finish();
		}
	};
	/**
	 * Set when a delete or mark-read succeeds, and read by changeStatus to flag the main page.
	 */
	private boolean isDataChange = false;
	/**
	 * True when rows were staged while the list was out of view. doResume merges them.
	 */
	private boolean isDataDirty = false;
	/**
	 * Toggled by doResume and doPause. insertData uses it to choose between an immediate merge and
	 * a deferred one.
	 */
	private boolean isInView = false;
	/**
	 * Staging list for rows newer than the current top, kept newest first and guarded by this
	 * object's monitor.
	 */
	private ArrayList<String[]> newData = new ArrayList<String[]>();
	/**
	 * Tied to the main looper, so message 100 sent from insertData, which may run off the UI
	 * thread, updates the adapter and status text on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {

			if (msg.what == 100) {
				// The merge has to come before notifyDataSetChanged so the adapter reports the new
				// count.
				insertDataFromCache();
				try {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (dataSearch.isEnd()) {
					ArrayList<String[]> rows = dataSearch.getData();
					statusBar.setText("已经加载所有数据，共" + rows.size() + "条。");
				}
			}
		}
	};

	/**
	 * Makes sure the scroll listener is attached only once, after the first non-empty page
	 * arrives.
	 */
	private boolean isAddList = false;
	private static String POST_URL = "fetch/mpost.jsp?idx=32";
	private int selectedIndex = -1;
	/**
	 * Blocks a second mark-all request until the reply for action 32 clears it.
	 */
	private boolean isSubmit = false;
	private View actionItem;

	private HashMap<String, Integer> User_Icons = OnlineUserList.User_Icons;
	private UserIconManage uim = new UserIconManage();
	/**
	 * Redraws the rows when a user icon finishes downloading, so the new image appears in place of
	 * the placeholder.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int index, String[] cData) {
			try {
				if (adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) {

			}
		}
	};


	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once the end is reached, scrolling no longer triggers fetches.
			if (dataSearch.isEnd()) return;
			if (scrollState == SCROLL_STATE_IDLE) {
				// getCount includes the search header and the status footer, so this matches only
				// when the footer is on screen. Example: 8 rows give a count of 10; last visible
				// position 9 fetches with index=8.
				if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					httpFetch.changeFetchUrl(FETCH_URL + "&index=" + dataSearch.getData().size());
					httpFetch.doResume();
				}
				if (listView.getFirstVisiblePosition() == 0) {
				}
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
	 * Reads dataSearch.getData() directly and keeps no copy. Every change to that list must
	 * therefore be followed by notifyDataSetChanged on the main thread.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		private int cellPadding = 0;

		public ListAdapter(Context context) {
			this.context = context;

			// Uses scale, so the adapter must be built after getView has read the display density,
			// as it is.
			iContext = uim.newIconContext(this.context, scale, UserIconManage.IconContext.ICON_TYPE_SMALL);
			// 12dp margin around each card. At density 2.0 that is (int)(12*2+0.5) = 24 px.
			cellPadding = getDip2Pix(12);
			uim.setOnDownloadListener(onDownloadListener);
		}

		@Override
		public int getCount() {
			return dataSearch.getData().size();
		}

		@Override
		public String[] getItem(int i) {
			return dataSearch.getData().get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Builds a card's view tree only when there is no recycled view. Fixed ids 1001 to 1007
		 * and 1100 let the rebinding code below find each child with findViewById.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] cData = getItem(position);
			LinearLayout wrapView = null;
			if (convertView == null) {
				wrapView = new LinearLayout(context);
				wrapView.setBackgroundColor(Color.parseColor("#F0F0F0"));

				GradientDrawable gdOuter = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout main = new FrameLayout(context);
				main.setBackground(gdOuter);
				// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants of the layout params.
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(-1, -1);
				lparam.topMargin = cellPadding;
				lparam.rightMargin = lparam.topMargin;
				lparam.leftMargin = lparam.topMargin;
				main.setLayoutParams(lparam);
				wrapView.addView(main);

				int contentMarginTop = getDip2Pix(15);

				//类型图标
				ImageView icon = new ImageView(context);
				icon.setId(1001);
				FrameLayout.LayoutParams iparams = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
				iparams.leftMargin = leftMargin;
				iparams.topMargin = contentMarginTop;
				iparams.bottomMargin = contentMarginTop;
				icon.setLayoutParams(iparams);
				main.addView(icon);

				//消息类型
				int contentMarginTop1 = getDip2Pix(15);

				TextView msgType = new TextView(context);
				msgType.setId(1002);
				msgType.setMaxLines(1);
				msgType.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams nparams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(20));
				// The title starts 28dp right of the 20dp type icon, which leaves an 8dp gap.
				nparams.leftMargin = leftMargin + getDip2Pix(28);
				nparams.topMargin = contentMarginTop1 - getDip2Pix(1);
				msgType.setLayoutParams(nparams);
				msgType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				main.addView(msgType);

				//分隔线
				View separator = new View(context);
				// A half-dp line. At density 2.0 getDip2Pix gives (int)(1.0+0.5) = 1 px.
				FrameLayout.LayoutParams sparams = new FrameLayout.LayoutParams(-1, getDip2Pix(0.5));
				sparams.leftMargin = 0;
				sparams.topMargin = contentMarginTop1 + getDip2Pix(28);
				separator.setLayoutParams(sparams);
				separator.setBackgroundColor(Color.parseColor("#F5F5F5"));
				main.addView(separator);

				//来源标题
				TextView fromTitle = new TextView(context);
				fromTitle.setMaxLines(1);
				fromTitle.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(getDip2Pix(55), getDip2Pix(20));
				fparams.leftMargin = leftMargin;
				fparams.topMargin = getDip2Pix(58);
				fromTitle.setLayoutParams(fparams);
				fromTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fromTitle.setText("来源：");
				main.addView(fromTitle);

				//头像
				FrameLayout iconPanel = uim.getIconViewById(iContext, null, cData[8], cData[4], cData[3]);
				iconPanel.setId(1003);
				FrameLayout.LayoutParams ifparams = new FrameLayout.LayoutParams(-2, -2);
				ifparams.leftMargin = leftMargin + getDip2Pix(48);
				ifparams.topMargin = getDip2Pix(54);
				ifparams.bottomMargin = contentMarginTop;
				iconPanel.setLayoutParams(ifparams);
				main.addView(iconPanel);

				//来源名称
				LetterSpacingTextView from = new LetterSpacingTextView(context);
				from.setLetterSpacing(1.5f);
				from.setId(1004);
				from.setMaxLines(1);
				from.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams fnparams = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				fnparams.leftMargin = leftMargin + getDip2Pix(82);
				fnparams.topMargin = getDip2Pix(58);
				from.setLayoutParams(fnparams);
				from.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				main.addView(from);

				//来源时间
				TextView time = new TextView(context);
				time.setId(1005);
				time.setGravity(Gravity.END);
				time.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams tparams = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				// Right-aligns the time label near the card edge. Example: w=1080 at density 3
				// gives 1080-45-435 = 600 px left, and a width of 360 px ends it at 960 px.
				tparams.leftMargin = w - leftMargin - getDip2Pix(145);
				tparams.topMargin = contentMarginTop1;
				time.setLayoutParams(tparams);
				time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				time.setText(cData[3]);
				main.addView(time);

				LinearLayout contentPanel = new LinearLayout(context);
				contentPanel.setOrientation(LinearLayout.VERTICAL);
				FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(-1, -2);
				// Puts the message body 95dp down, below the title row and the source row.
				cparams.topMargin = getDip2Pix(95);
				contentPanel.setLayoutParams(cparams);
				main.addView(contentPanel);

				//消息内容
				String content = cData[2];
				LetterSpacingTextView msg = new LetterSpacingTextView(context);
				LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(-1, -2);
				mparams.leftMargin = leftMargin;
				mparams.rightMargin = leftMargin;
				msg.setLayoutParams(mparams);
				// Longer messages are cut to 5 lines with a trailing ellipsis.
				msg.setEllipsize(TextUtils.TruncateAt.END);
				msg.setId(1006);
				msg.setMaxLines(5);
				msg.setTextColor(Color.parseColor("#505050"));
				msg.setLineSpacing(0, 1.2f);
				msg.setLetterSpacing(1.5f);
				msg.setText(content);
				msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				contentPanel.addView(msg);

				// Small dot that marks an unread row. The rebinding code shows or hides it from
				// column 6.
				TextView mark = new TextView(activity);
				mark.setId(1007);
				FrameLayout.LayoutParams markparams = new FrameLayout.LayoutParams(getDip2Pix(6), getDip2Pix(6));
				markparams.leftMargin = leftMargin + getDip2Pix(18);
				markparams.topMargin = contentMarginTop + getDip2Pix(2);
				mark.setLayoutParams(markparams);
				// A 3dp corner radius on a 6dp square draws a full circle.
				mark.setBackground(UITools.createShape(getDip2Pix(3), "#FF0000", "#FFFFFF", 0));
				main.addView(mark);

				//分隔线
				View separator1 = new View(context);
				LinearLayout.LayoutParams separatorparams = new LinearLayout.LayoutParams(-1, cellPadding);
				separator1.setLayoutParams(separatorparams);
				contentPanel.addView(separator1);

				// "View details" strip. It is shown only when column 10 is non-empty, the same
				// condition under which toDealPage opens a page.
				FrameLayout readDetailText = new FrameLayout(context);
				readDetailText.setId(1100);
				LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(-1, getDip2Pix(34));
				readDetailText.setLayoutParams(rparams);
				contentPanel.addView(readDetailText);

				//分隔线
				View separator2 = new View(context);
				FrameLayout.LayoutParams s2params = new FrameLayout.LayoutParams(-1, getDip2Pix(0.5));
				s2params.leftMargin = leftMargin;
				s2params.rightMargin = leftMargin;
				separator2.setLayoutParams(s2params);
				separator2.setBackgroundColor(Color.parseColor("#F5F5F5"));
				readDetailText.addView(separator2);

				//查看详情
				TextView detail = new TextView(context);
				int detailPaddingTop = getDip2Pix(9);
				detail.setGravity(Gravity.CENTER_VERTICAL);
				detail.setTextColor(Color.parseColor("#909090"));
				detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				detail.setText("查看详情");
				FrameLayout.LayoutParams dparams = new FrameLayout.LayoutParams(getDip2Pix(100), getDip2Pix(16));
				dparams.leftMargin = leftMargin;
				dparams.topMargin = detailPaddingTop;
				detail.setLayoutParams(dparams);
				readDetailText.addView(detail);

				ImageView imgArrow = new ImageView(context);
				imgArrow.setImageResource(R.drawable.sarrow1);
				FrameLayout.LayoutParams aparams = new FrameLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
				aparams.gravity = Gravity.RIGHT;
				aparams.rightMargin = detailPaddingTop;
				aparams.topMargin = getDip2Pix(8);
				imgArrow.setLayoutParams(aparams);
				readDetailText.addView(imgArrow);
			} else {
				wrapView = (LinearLayout) convertView;
			}
			FrameLayout main = (FrameLayout) wrapView.getChildAt(0);

			// The position is stored as a tag because ListView positions are shifted by the search
			// header: the first data row is ListView position 1 but tag 0. The item-click and
			// long-click handlers read this tag.
			wrapView.setTag(position);


			int typeIdx = 0;
			// Rows with 10 or more columns carry a type number in column 9. Shorter rows and
			// numbers of 5 or more fall back to type 0. Example: "2" selects msgproc and the third
			// title.
			if (cData.length > 9) {
				typeIdx = Integer.parseInt(cData[9]);
			}
			if (typeIdx >= MSG_ICON.length) typeIdx = 0;
			((ImageView) main.findViewById(1001)).setImageResource(MSG_ICON[typeIdx]);
			((TextView) main.findViewById(1002)).setText(MSG_TITLE[typeIdx]);

			FrameLayout iconPanel = (FrameLayout) main.findViewById(1003);
			// Passing the existing panel back updates the recycled icon for this row's columns 8,
			// 4 and 3.
			uim.getIconViewById(iContext, iconPanel, cData[8], cData[4], cData[3]);

			((LetterSpacingTextView) main.findViewById(1004)).setText(cData[0]);
			((TextView) main.findViewById(1005)).setText(cData[2]);

			String content = cData[1];
			LetterSpacingTextView msg = (LetterSpacingTextView) main.findViewById(1006);
			msg.setText(content);
			msg.setLayoutParams((LinearLayout.LayoutParams) msg.getLayoutParams());
			TextView mark = (TextView) main.findViewById(1007);
			// Column 6 equal to "0" means unread. INVISIBLE keeps the dot's space, so the layout
			// does not shift when a row is marked read.
			if ("0".equals(cData[6])) {
				mark.setVisibility(View.VISIBLE);
			} else {
				mark.setVisibility(View.INVISIBLE);
			}

			FrameLayout readDetailText = (FrameLayout) main.findViewById(1100);
			// GONE removes the detail strip's space, so cards without a target are shorter.
			if (!"".equals(cData[10])) {
				readDetailText.setVisibility(View.VISIBLE);
			} else {
				readDetailText.setVisibility(View.GONE);
			}

			return wrapView;
		}
	}

	private int txtWidth = 0;
	private float scale = 0;

	/**
	 * Builds the screen once and caches it in main. Later calls return the same view and ignore
	 * their activity argument.
	 */
	public View getView(Activity activity) {
		if (main != null) return main;
		this.activity = activity;
		// Density must be known before any getDip2Pix call below. Until then scale is 0 and every
		// conversion would give 0.
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = w - getDip2Pix(110);
		leftContentMargin = getDip2Pix(75);
		leftMargin = getDip2Pix(15);

		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams wparams = new LinearLayout.LayoutParams(w, -1);
		main.setLayoutParams(wparams);

		header = TopNavigator.getTopNavigator(activity);
		header.setTitle("消息列表");
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		ImageView rightButton = new ImageView(activity);
		rightButton.setImageResource(R.drawable.detail);
		rightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		header.addRightButton(rightButton);
		rightButton.setOnClickListener(actionClickListener);
		// Header height is captured for ViewSizeObserve and is used again when placing the delete
		// button.
		int headerHeight = header.getHeight();

		listView = new ListView(activity);
		listView.setId(9001);
		listView.setHorizontalScrollBarEnabled(false);


		LinearLayout wrapView = new LinearLayout(activity);
		// The search bar sits in a list header row, so it scrolls with the messages and takes
		// ListView position 0.
		CySearchBar searchBar = new CySearchBar(activity, header, listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		wrapView.addView(searchBar.getHeadView());
		wrapView.setBackgroundColor(Color.parseColor("#E7E7E7"));
		listView.addHeaderView(wrapView);
		listView.setHeaderDividersEnabled(false);


		// An empty ColorDrawable as the selector removes the pressed-row highlight, since the
		// cards draw their own background.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(w, -1);
		listView.setLayoutParams(lparams);
		listView.setDivider(null);

		FrameLayout fwrapView = new FrameLayout(activity);
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(w, -2);
		// The footer is 70dp tall plus the height of MainPageActivity's bottom navigator, so the
		// status text is not hidden behind it.
		fparams.height = getDip2Pix(70 + MainPageActivity.bottomNavigator);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(fparams);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		fwrapView.addView(statusBar);
		listView.setBackgroundColor(Parameter.mainColor);
		// The footer is the last ListView position, which is what the paging check in listScroll
		// looks for.
		listView.addFooterView(fwrapView);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// The header and footer views carry no Integer tag, so taps on them stop here.
				Integer index = (Integer) view.getTag();
				if (index == null) return;
				// markRead runs first so the tapped view is recorded as actionItem before a new
				// page opens.
				markRead(index, view);
				toDealPage(index);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				showDeleteButton(view);
				return false;
			}
		});

		// The fetch task reports to doFetchAction with id 1. Later pages and searches reuse this
		// task through changeFetchUrl and doResume instead of creating a new one.
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.setTitle("获取系统消息");
		httpFetch.startTask();

		main.addView(listView);

		// 9001 is the id given to listView above.
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);

		// Publishes this instance through a static field of ShutMsgReceiver.
		ShutMsgReceiver.msgListInstance = this;

		return main;
	}

	/**
	 * Picks the page to open from the type in column 9 and the target in column 10. An empty
	 * target opens nothing, but clickedIndex is still set.
	 */
	private void toDealPage(int index) {
		clickedIndex = index;
		String[] data = dataSearch.getData().get(index);
		if (data[10] == null || "".equals(data[10])) {
			return;
		}
		// For type "2", a comma in column 10 opens the approval page. The title is cut at "任务时限"
		// to remove the matching notification: "Leave 任务时限..." gives "Leave". Without a comma,
		// column 10 is used as an instance id for the trace page.
		if ("2".equals(data[9])) {
			String insId = data[10];
			if (insId.indexOf(",") != -1) {
				String noticeTitle = data[1];
				int idx = noticeTitle.indexOf("任务时限");
				String title;
				if (idx != -1) {
					title = noticeTitle.substring(0, idx);
				} else {
					title = noticeTitle;
				}
				NotifyManage.removeProcessNotice(activity, title);
				toProcPage(data[10]);
			} else {
				toProcTracePage(insId);
			}
		} else if ("4".equals(data[9])) { //简单通知
			// For type "4", column 10 holds "guid,flag". "abc,1" opens guid abc with replies
			// allowed, "abc,0" with no reply button, and a value with no comma opens nothing.
			int idx = data[10].indexOf(",");
			if (idx == -1) return;
			String guid = data[10].substring(0, idx);
			boolean ret = data[10].substring(idx + 1).equals("1");
			toNoticeWebPage(guid, ret);
		}
	}

	/**
	 * The page settings travel through the static TempSaveObject.webParameter rather than intent
	 * extras, so they must be set before startActivityForResult.
	 */
	private void toProcPage(String para) {
		WebParameter temp = new WebParameter();
		temp.setTitle("审批处理");
		temp.setWfProcess(true);
		temp.setUrl("/fetch/wftodo.jsp?para=" + para);
		temp.setTagData(para);
		temp.setRemainWebHead(false);
		temp.setNativeAlert(true);
		temp.setRightViewClass("net.peltevel.proc.SendAndTraceButton");

		Intent intent = new Intent();
		intent.setClass(activity, MainWebActivity.class);
		TempSaveObject.webParameter = temp;
		activity.startActivityForResult(intent, 5002);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void toProcTracePage(String insId) {
		WebParameter temp = new WebParameter();
		temp.setTitle("流程跟踪");
		temp.setUrl("/fetch/wfview.jsp?insId=" + insId);
		temp.setTagData(insId);
		temp.setRemainWebHead(false);
		temp.setNativeAlert(true);
		temp.setRightViewClass("net.peltevel.proc.ProcTraceButton");

		Intent intent = new Intent();
		intent.setClass(activity, MainWebActivity.class);
		TempSaveObject.webParameter = temp;
		activity.startActivityForResult(intent, 5003);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}


	/**
	 * Reuses one WebParameter. The else branch clears the tag and the right-hand button so a reply
	 * button set for an earlier notice does not carry over.
	 */
	private void toNoticeWebPage(String number, boolean canReply) {
		String url = "fetch/showinfo.jsp?guid=" + number;
		if (webParameter == null) {
			webParameter = new WebParameter();
		}

		webParameter.setTitle("通知详情");
		webParameter.setRemainWebHead(false);
		webParameter.setUrl(url);
		if (canReply) {
			webParameter.setTagData(number);
			webParameter.setRightViewClass("net.peltevel.button.ReplyButton");
		} else {
			webParameter.setTagData(null);
			webParameter.setRightViewClass(null);
		}

		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter = webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Shows a dim full-screen overlay with a single delete button, built once and shown again
	 * afterwards. The list is disabled while the overlay is up. Tapping the background only hides
	 * the overlay, and tapping the button deletes the row whose position is in its tag.
	 */
	private void showDeleteButton(View view) {
		if (deletePanel == null) {
			deletePanel = new FrameLayout(activity);
			deletePanel.setBackgroundColor(Color.parseColor("#0a000000"));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
			activity.addContentView(deletePanel, params);
			LinearLayout wrapLayout = new LinearLayout(activity);
			wrapLayout.setOrientation(LinearLayout.VERTICAL);
			wrapLayout.setBackground(UITools.createShape(getDip2Pix(5), "#000000"));
			FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(getDip2Pix(46), getDip2Pix(54));
			// Starting position only. The lines at the end of this method move the button over the
			// pressed row every time.
			lparams.topMargin = h / 3;
			lparams.leftMargin = w / 2 - getDip2Pix(23);
			wrapLayout.setLayoutParams(lparams);
			deletePanel.addView(wrapLayout);
			ImageView dImg = new ImageView(activity);
			dImg.setImageResource(R.drawable.whitedel);
			LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
			iparams.topMargin = getDip2Pix(9);
			iparams.gravity = Gravity.CENTER_HORIZONTAL;
			dImg.setLayoutParams(iparams);
			wrapLayout.addView(dImg);

			TextView dText = new TextView(activity);
			dText.setGravity(Gravity.CENTER);
			dText.setText("删除");
			dText.setTextColor(Color.parseColor("#FFFFFF"));
			dText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, getDip2Pix(18));
			dText.setLayoutParams(lp);
			wrapLayout.addView(dText);

			deletePanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					listView.setEnabled(true);
				}
			});

			wrapLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer position = (Integer) v.getTag();
					if (position == null) return;
					deletePanel.setVisibility(View.GONE);
					listView.setEnabled(true);
					doDelete(position);
				}
			});

		} else {
			deletePanel.setVisibility(View.VISIBLE);
		}

		listView.setEnabled(false);

		// Row top within the list plus 17dp plus the header height puts the button over the
		// pressed card. Example: a row at 300 px with a 150 px header at density 3 gives
		// 300+51+150 = 501 px.
		int topMargin = view.getTop();
		LinearLayout wrapLayout = (LinearLayout) deletePanel.getChildAt(0);
		FrameLayout.LayoutParams blparam = (FrameLayout.LayoutParams) wrapLayout.getLayoutParams();
		blparam.topMargin = topMargin + getDip2Pix(17) + header.getHeight();
		wrapLayout.setLayoutParams(blparam);
		// Copies the row's position tag so the button's click handler knows which row to delete.
		wrapLayout.setTag(view.getTag());
	}

	/**
	 * Drops the row last opened by toDealPage and redraws. clickedIndex is reset so a second call
	 * does nothing.
	 */
	public void actionAfterDone() {
		if (clickedIndex != -1) {
			dataSearch.removeData(clickedIndex);
			try {
				if (adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) {

			}
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			}
			clickedIndex = -1;
		}
	}

	/**
	 * Builds the one-item "mark all read" popup on first use. The post it sends replies with
	 * action id 32.
	 */
	private void showActionMenu() {
		if (bottomPopup == null) {
			bottomPopup = new BottomPopup(activity, "标记操作");
			bottomPopup.setItemText(new String[]{"全部标记已读"});
			bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
				@Override
				public void onItemClick(int position) {
					if (isSubmit) return;
					HttpDataPost httpDataPost = new HttpDataPost(POST_URL, MessageList.this, 32);
					httpDataPost.startTask();
					isSubmit = true;
				}
			});
		}
		bottomPopup.showPopupWindow();
	}

	/**
	 * Records the tapped view so the reply can hide its dot. Rows already marked "1" in column 6
	 * send nothing, and the reply comes back as action 4 keyed by the guid in column 7.
	 */
	private void markRead(int position, View view) {
		actionItem = view;
		String[] data = dataSearch.getData().get(position);
		if ("1".equals(data[6])) return;
		HttpDataPost post = new HttpDataPost("/fetch/msgaction.jsp", this, 4);
		post.addParamAndValue("mark", "1");
		post.addParamAndValue("guid", data[7]);
		post.startTask();
	}


	/**
	 * Merges rows staged while away. isDataDirty is cleared only if the redraw did not throw, so a
	 * failed redraw is retried on the next resume.
	 */
	public void doResume() {
		isInView = true;
		if (isDataDirty) {
			insertDataFromCache();
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				isDataDirty = false;
			} catch (Exception e) {
				Log.e("test1", e.getMessage());
			}
		}
	}

	/**
	 * Flags the main page as needing a refresh when a delete or mark-read succeeded here.
	 */
	public void changeStatus() {
		if (isDataChange) {
			MainPageActivity pageActivity = MainPageActivity.mainPage;
			if (pageActivity != null) {
				pageActivity.setDataDirty(true);
			}
		}
	}


	public void endTask() {
		if (httpFetch != null) {
			httpFetch.endTask();
		}
	}


	public void doPause() {
		isInView = false;
	}

	/**
	 * Column 11 is compared as a number, and only rows newer than both the list top and the newest
	 * staged row are staged, so repeated calls before a merge do not stage a row twice. Example:
	 * top 100, input times [130,120,90] gives newData [130,120] and count 2.
	 */
	public synchronized void insertData(ArrayList<String[]> data) {
		//开始插入
		ArrayList<String[]> datas = dataSearch.getData();
		long topTime = 0;
		if (datas != null && !datas.isEmpty()) {
			topTime = Long.parseLong(datas.get(0)[11]);
		} else
			topTime = -1;
		if (!newData.isEmpty()) topTime = Math.max(topTime, Long.parseLong(newData.get(0)[11]));
		int count = 0;
		// Walking backward while inserting at index 0 keeps the input order in newData.
		for (int i = data.size() - 1; i >= 0; i--) {
			String[] info = data.get(i);
			long itemTime = Long.parseLong(info[11]);
			if (itemTime > topTime) {
				count++;
				newData.add(0, info);
			}
		}
		if (count == 0) return;

		// Rows will be inserted above the opened row, so its index moves down by the same count.
		if (clickedIndex != -1) clickedIndex += count;
		if (isInView) {
			Message msg = handler.obtainMessage();
			msg.what = 100;
			handler.sendMessage(msg);
		} else {
			isDataDirty = true;
		}
	}

	/**
	 * Inserting each staged row at index 0 from last to first keeps newData's order at the top.
	 * Example: [130,120] ahead of [100,...] gives [130,120,100,...].
	 */
	private void insertDataFromCache() {
		synchronized (this) {
			ArrayList<String[]> datas = dataSearch.getData();
			for (int i = newData.size() - 1; i >= 0; i--) {
				datas.add(0, newData.get(i));
			}
			newData.clear();
		}
	}


	@Override
	public void doFetchAction(int i, int status, String responseBody) {
		if (status != 0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		boolean parsed = true;
		try {
			ArrayList<String[]> data = XmlParser.readXmlData(responseBody);
			ArrayList<String[]> g_data = dataSearch.getData();
			for (int j = 0; j < data.size(); j++) {
				g_data.add(data.get(j));
			}
			if (g_data.size() > 0) {
				// The scroll listener waits for real rows, so an empty list does not trigger
				// paging.
				if (!isAddList) {
					listView.setOnScrollListener(listScroll);
					isAddList = true;
				}
			}
			if (data.size() < 8) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + g_data.size() + "条。");
				dataSearch.setEnd(true);
			}
		} catch (Exception e) {
			Log.e("test1", "数据解析失败", e);
			parsed = false;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
		}
		try {
			if (adapter != null) adapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
		// Clears the loading text only when parsing worked and more pages remain. A parse error
		// message stays visible.
		if (parsed && !dataSearch.isEnd()) {
			statusBar.setText("");
		}
	}

	/**
	 * Positions past the end are ignored. selectedIndex is remembered so the action 3 reply
	 * removes the same row, identified to the server by the guid in column 7.
	 */
	private void doDelete(int index) {
		if (index >= dataSearch.getData().size()) return;
		selectedIndex = index;
		String[] data = dataSearch.getData().get(index);
		HttpDataPost post = new HttpDataPost(DEL_URL, this, 3);
		post.addParamAndValue("del", "1");
		post.addParamAndValue("guid", data[7]);
		post.startTask();
	}

	/**
	 * Converts dp to pixels, rounding halves up for non-negative values. Example: 15dp at density
	 * 1.5 is (int)(22.5+0.5) = 23 px.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip * scale + 0.5);
	}

	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// Every keystroke updates the filter in dataSearch and redraws. The status text then
			// shows the total when all rows are loaded, or is blank otherwise.
			dataSearch.setFilter(charSequence.toString());
			try {
				if (adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) {

			}
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}
		}
	};

	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String filter) {
			// Blank input is ignored. Otherwise the search key is sent to the base URL without an
			// index, which starts a fresh result set.
			if (filter.trim().equals("")) return;

			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", filter);
			httpFetch.changeFetchUrl(FETCH_URL);
			httpFetch.doResume();
		}
	};

	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {

		@Override
		public void cancel() {
			// Switches dataSearch back to method 0, redraws, and drops the search parameters from
			// the fetch task.
			dataSearch.setMethod(0);
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {

			}
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			}
		}
	};

	@Override
	public void doPostAction(int actionId, int status, String responseBody) {
		// Action 3 is a delete. The row is removed only if selectedIndex is still inside the list,
		// since other changes may have shortened it.
		if (actionId == 3) {
			if (status != 0) {
				Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
				return;
			}
			if (dataSearch.getData().size() > selectedIndex) {
				isDataChange = true;
				dataSearch.removeData(selectedIndex);
				try {
					if (adapter != null) adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
				if (dataSearch.isEnd()) {
					statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
				}
			}
		} else if (actionId == 4) {
			if (status != 0) return;
			Integer index = (Integer) actionItem.getTag();
			isDataChange = true;
			if (actionItem != null) {
				actionItem.findViewById(1007).setVisibility(View.INVISIBLE);
				dataSearch.updateData(index, 6, "1");
			}
		} else if (actionId == 32) {
			// isSubmit is cleared before the error checks, so a failed attempt can be retried from
			// the menu.
			isSubmit = false;
			if (status != 0) {
				String msg = "\n操作异常，请稍后重试\n";
				Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				return;
			}
			// A reply containing "未知" gets its own message. Any other reply than exactly "ok" is
			// treated as a failure.
			if (responseBody.indexOf("未知")!=-1){
				String msg = "\n服务器不支持本操作\n";
				Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				return;
			}
			if (!"ok".equals(responseBody)) {
				String msg = "\n操作异常，请稍后重试\n";
				Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				return;
			}
			// Marks every row read locally to match the server.
			int size = dataSearch.getData().size();
			for (int i=0;i<size;i++){
				dataSearch.updateData(i, 6, "1");
			}
			adapter.notifyDataSetChanged();
			String alertTmp = MainPageActivity.mainPage.getAlertCount();
			// Splits the alert counts into at most 4 parts, blanks the first and joins them again.
			// Example: "3,1,0" becomes ",1,0", and "a,b,c,d,e" splits as [a,b,c,"d,e"].
			String[] alertArr = alertTmp.split(",", 4);
			alertArr[0] = "";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < alertArr.length; i++) {
				if (alertArr[i] == null) {
					alertArr[i] = "";
				}
				if (i > 0) sb.append(",");
				sb.append(alertArr[i]);
			}
			MainPageV2.getInstance().setDigitAlert(sb.toString());
		}
	}
}
