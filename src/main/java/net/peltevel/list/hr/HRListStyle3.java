/*
 * Builds a searchable, paged list screen: getView assembles a header with an add button, a search
 * bar, a ListView and a footer status line, then starts an HttpFetch whose results come back
 * through doFetchAction. Parsed rows are appended to the shared DataSearch list, which ListAdapter
 * reads for every row and which the scroll, search, cancel and refresh handlers reset or extend.
 * Reaching the bottom while scrolling is idle requests the next page by appending the current row
 * count as an index, and a page of fewer than 8 rows marks the end. Tapping a row or the add
 * button opens MainWebActivity through toWebPage. getView must run before the other methods,
 * because it creates the fetcher and the views they use.
 */
package net.peltevel.list.hr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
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
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class HRListStyle3 implements HttpFetchAction, I_HRListStyle {

	/**
	 * Overwritten in the constructor by the definition's data URL; paging and search build their
	 * fetch URLs from it.
	 */
	private String url = "1.xml?idx=2";
	/**
	 * Screen width and height in pixels, read in getView; every absolute horizontal margin in rows
	 * and footer is derived from w.
	 */
	private int w = 0, h = 0;
	private Activity activity = null;
	/**
	 * Holds the loaded rows, the end and clear flags, the filter and the search method that all
	 * handlers share.
	 */
	private DataSearch dataSearch = new DataSearch(0,
			new int[] { 1, 8 });
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	/**
	 * Display density; it must be set before any getDip2Pix call, which is why ListAdapter is
	 * created after it in getView.
	 */
	private float scale;
	private TextView statusBar;
	private View divPad;
	/**
	 * 15dp in pixels, also reused as the top margin of the row title and date.
	 */
	private int leftMargin = 0;
	private HRDefinition hrDefinition = null;
	private WebParameter webParameter = null;

	/**
	 * Opens the add form; toWebPage takes its add branch because no tag data is passed.
	 */
	private View.OnClickListener showAdd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toWebPage("gettemplate.jsp?temp_Id="
					+ hrDefinition.getAddTempId(), null);
		}
	};

	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) (activity
					.getBaseContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE));
			// Hides any keyboard opened from the search bar before closing the activity.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			activity.finish();
		}
	};

	// 导航栏
	private TopNavigator header;
	private TextView addButton = null;
	private CySearchBar _CySearchBar = null;

	// 判断List是否已经添加了滚动事件
	private boolean isAddList = false;

	// 处理图片
	private UserIconManage uim = new UserIconManage();
	/**
	 * Any finished icon download rebinds the rows so the new icon appears; exceptions from the
	 * rebind are swallowed.
	 */
	private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int result, String[] ids) {
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Loads the next page when scrolling stops with the last list position visible, unless
	 * DataSearch already marks the end.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (dataSearch.isEnd()) {
				return;
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount on the ListView includes the search header and the footer, so the last
				// position is the footer: 8 rows give a count of 10 and the request fires once
				// position 9 is visible.
				if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
					// The index is the number of rows already held; with 8 rows the URL gets
					// &index=8.
					httpFetch.changeFetchUrl(url + "&index="
							+ dataSearch.getData().size());
					// Resumes the fetcher without changing its fetch method.
					httpFetch.doResume();
				}
				listView.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& !flag) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};

	private int txtWidth = 0;

	public HRListStyle3(HRDefinition hrDefinition) {
		this.hrDefinition = hrDefinition;
		this.url = hrDefinition.getDataUrl();
	}

	@Override
	public View getView(Activity activity) {
		// Later calls return the first view unchanged and ignore the new activity.
		if (main != null) {
			return main;
		}
		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		// Width left for the two-line row text: w 1080 at density 3 gives 1080 − 255 = 825 px.
		txtWidth = w - getDip2Pix(85);
		leftMargin = getDip2Pix(15);

		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(w, h);
		main.setLayoutParams(mainParam);
		// 绘制top
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(hrDefinition.getTitle());
		addButton = new TextView(activity);
		addButton.setTextColor(Color.parseColor("#FFFFFF"));
		addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addButton.setText("\u65b0\u589e");
		addButton.setGravity(Gravity.CENTER);
		header.setRightView(addButton);
		addButton.setOnClickListener(showAdd);
		// 判断是否可以增加
		if ("".equals(hrDefinition.getAddTempId())) {
			addButton.setVisibility(View.INVISIBLE);
		}

		main.addView(header.getView());

		// 设置返回按钮
		header.setBackOnClickListener(backClick);
		// The header height is subtracted from the list height and passed on to ViewSizeObserve.
		int headerHeight = header.getHeight();

		listView = new ListView(activity);
		// ViewSizeObserve is given this id to find the list inside main.
		listView.setId(9001);
		// 设置搜索框
		LinearLayout searchBarLayout = new LinearLayout(activity);
		// The search bar receives the header and the list; its three listeners below drive local
		// filtering and server search.
		_CySearchBar = new CySearchBar(activity, header, listView);
		_CySearchBar.setOnSearchListener(searchListener);
		_CySearchBar.setOnTextchangeListener(textchangeListener);
		_CySearchBar.setOnCancelListener(cancelListener);
		searchBarLayout.addView(_CySearchBar.getHeadView());
		searchBarLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));

		// 搜索框
		listView.addHeaderView(searchBarLayout);
		listView.setHeaderDividersEnabled(false);
		// A ColorDrawable with no color is transparent, so pressed rows show no highlight.
		listView.setSelector(new ColorDrawable());

		// 添加数据
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(w, h - headerHeight);
		listView.setLayoutParams(listLayoutParams);

		ColorDrawable color = new ColorDrawable(Color.parseColor("#E7E7E7"));
		InsetDrawable insetDrawable = new InsetDrawable(color, 0, 0, 0, 0);

		listView.setDivider(insetDrawable);
		// Divider height is in raw pixels, not converted from dp.
		listView.setDividerHeight(21);

		// listView中的底部状态提示
		FrameLayout footLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(
				w, FrameLayout.LayoutParams.WRAP_CONTENT);
		statusBarParams.height = getDip2Pix(50);

		// 提示栏
		statusBar = new TextView(activity);
		statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(statusBarParams);
		footLayout.addView(statusBar);

		// div
		divPad = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.width = w;
		// One-pixel line above the status text, indented by leftMargin; it is shown only once rows
		// exist.
		params.height = 1;
		params.leftMargin = leftMargin;
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(params);
		footLayout.addView(divPad);

		listView.setBackgroundColor(Parameter.mainColor);
		// 底部状态栏放入列表
		listView.addFooterView(footLayout);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,
					int i, long l) {
				// Rows carry their data position as a string tag; the search header and footer
				// have none and are ignored.
				String data = (String) itemView.getTag();
				if (data == null) {
					return;
				}
				int idx = Integer.parseInt(data);
				String[] fields = dataSearch.getData().get(idx);
				String tempId = hrDefinition.getViewTempId();
				// Field 0 is sent as the guid and field 7 as tag data, which makes toWebPage
				// choose its view branch unless that field is empty.
				String rowId = fields[0];
				toWebPage("gettemplate.jsp?temp_Id=" + tempId + "&guid="
						+ rowId, fields[7]);
			}
		});

		// 拉取数据
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);

		// 提供动态设置大小的功能
		ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);

		return main;
	}

	/**
	 * Both branches set the same seven fields, so the reused WebParameter carries nothing over
	 * from an earlier call; it reaches MainWebActivity through the static TempSaveObject field
	 * rather than the intent.
	 */
	private void toWebPage(String url, String tagData) {
		if (webParameter == null) {
			webParameter = new WebParameter();
		}
		webParameter.setRemainWebHead(false);
		// Null or empty tag data means the add form, with a send button, its script and native
		// alerts; otherwise the view form gets the ProcTraceButton class and the tag data.
		if (tagData == null || "".equals(tagData)) {
			// 新增
			webParameter.setTitle(hrDefinition.getAddTitle());
			webParameter.setRightButtonName("\u53d1\u9001");
			webParameter.setNativeAlert(true);
			webParameter.setRightViewClass(null);
			webParameter.setTagData(null);
			webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
			webParameter.setWfProcess(true);
		} else {
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setNativeAlert(false);
			webParameter.setTitle(hrDefinition.getViewTitle());
			webParameter.setWfProcess(false);
			webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
			webParameter.setTagData(tagData);
		}
		webParameter.setUrl(url);
		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter = webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	/**
	 * Switches the fetcher to continue after each fetch and resumes it; doPause switches it back
	 * to waiting. Both do nothing before getView has run.
	 */
	public void doResume() {
		if (httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}

	@Override
	public void endTask() {
		// Does nothing until getView has created the fetcher.
		if (httpFetch != null) {
			httpFetch.endTask();
		}
	}

	public void doPause() {
		if (httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}

	/**
	 * 控制statusBar上方线条的显示
	 */
	private void showStatusBarTopLine(boolean isShow) {
		if (isShow) {
			divPad.setVisibility(View.VISIBLE);
		} else {
			divPad.setVisibility(View.GONE);
		}
	}

	/**
	 * Called for every fetch, whether started by getView, scrolling, search or refresh. A non-zero
	 * errCode keeps the current rows and only shows the red status; null or empty data is treated
	 * as the server lacking the feature and disables adding and searching.
	 */
	@Override
	public void doFetchAction(int taskIndex, int errCode, String data) {
		// 判断是否存在上方线条
		if (dataSearch.getData().size() > 0) {
			showStatusBarTopLine(true);
		}
		// 数据加载以后提示
		if (errCode != 0) {
			statusBar.setText("\u6570\u636e\u52a0\u8f7d\u5931\u8d25\uff0c\u7cfb\u7edf\u81ea\u52a8\u91cd\u8bd5");
			statusBar.setTextColor(Color.RED);
			return;
		}
		if (data != null && !"".equals(data)) {
			try {
				ArrayList decorateData = XmlParser.readXmlData(data);
				ArrayList sourceData = dataSearch.getData();
				// After refresh set the clear mark, this page replaces the rows instead of
				// extending them; the mark is dropped only after parsing succeeds.
				if (dataSearch.hasClearMark()) {
					sourceData.clear();
				}
				// Each parsed record is cast to String[]; any other element type throws and lands
				// in the failure branch.
				for (int i = 0; i < decorateData.size(); i++) {
					sourceData.add((String[]) decorateData.get(i));
				}
				// 滚动事件
				if (sourceData.size() > 0 && !isAddList) {
					listView.setOnScrollListener(listScroll);
					isAddList = true;
				}
				// A page shorter than 8 rows is the last one: 5 new rows on top of 16 give 21
				// rows, the total is shown and no further page is requested.
				if (decorateData.size() < 8) {
					if (sourceData.size() > 0) {
						showStatusBarTopLine(true);
					}
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("\u5df2\u7ecf\u52a0\u8f7d\u6240\u6709\u6570\u636e\uff0c\u5171" + sourceData.size() + "\u6761\u3002");
					// 设置已经加载所有数据
					dataSearch.setEnd(true);
				}
				// 初始化操作
				if (dataSearch.hasClearMark()) {
					dataSearch.setClearMark(false);
				}
			} catch (Exception e) {
				Log.e("test1", "" + e.getMessage(), e);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				statusBar.setTextColor(Color.RED);
				statusBar.setText("\u6570\u636e\u52a0\u8f7d\u5931\u8d25");
				return;
			}
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			// While more pages remain, the footer text is cleared until the next scroll request
			// sets it.
			if (!dataSearch.isEnd()) {
				statusBar.setText("");
			}
		} else {
			// 如果没有返回结果
			addButton.setEnabled(false);
			addButton.setTextColor(Parameter.disableColor);
			statusBar.setTextColor(Color.parseColor("#D00000"));
			statusBar.setText("\u670d\u52a1\u5668\u7aef\u4e0d\u652f\u6301\u5f53\u524d\u529f\u80fd\u7684\u4f7f\u7528");
			if (_CySearchBar != null) {
				_CySearchBar.setDisable(true);
			}
		}
	}

	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;

		/**
		 * These field initializers call getDip2Pix, so the adapter must be created after scale is
		 * set.
		 */
		private int itemHeight = getDip2Pix(81);
		/**
		 * Left edge of the title, subtitle and content text, clear of the icon.
		 */
		private int contentLeftMargin = getDip2Pix(70);

		public ListAdapter(Context context) {
			this.context = context;
			// The download listener is registered on the shared icon manager, so any finished
			// download rebinds this adapter.
			iContext = uim.newIconContext(this.context, scale,
					UserIconManage.IconContext.ICON_TYPE_BIG);
			uim.setOnDownloadListener(onDownloadListener);
		}

		@Override
		public int getCount() {
			// The row count is whatever DataSearch currently returns, which the search and filter
			// handlers change.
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
		 * New rows are built with children at fixed ids 1001 to 1006, positioned by absolute
		 * margins; recycled rows are found by those ids and only rebound.
		 */
		@Override
		public View getView(int i, View oldView, ViewGroup viewGroup) {
			FrameLayout itemView = null;

			String[] item = getItem(i);

			if (oldView == null) {
				FrameLayout mainLayout = null;
				mainLayout = new FrameLayout(context);

				// 左侧图标
				FrameLayout imgLayout = uim.getIconViewById(iContext, null,
						item[3], item[2]);
				imgLayout.setId(1001);
				FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				imgParams.topMargin = getDip2Pix(17);
				imgParams.leftMargin = leftMargin;
				imgLayout.setLayoutParams(imgParams);
				mainLayout.addView(imgLayout);

				// 标题
				TextView title = new TextView(context);
				title.setGravity(Gravity.CENTER_VERTICAL);
				title.setId(1002);
				title.setSingleLine();
				title.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(25));
				titleParams.topMargin = leftMargin;
				titleParams.leftMargin = contentLeftMargin;
				title.setLayoutParams(titleParams);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				mainLayout.addView(title);

				// 子标题
				TextView subTitle = new TextView(context);
				subTitle.setGravity(Gravity.CENTER_VERTICAL);
				subTitle.setId(1003);
				subTitle.setSingleLine();
				subTitle.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams subTitleParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(24));
				subTitleParams.topMargin = leftMargin + getDip2Pix(23);
				subTitleParams.leftMargin = contentLeftMargin;
				subTitle.setLayoutParams(subTitleParams);
				subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mainLayout.addView(subTitle);

				// 日期部分
				TextView date = new TextView(context);
				date.setId(1004);
				date.setTextColor(Color.parseColor("#717171"));
				date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				date.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(getDip2Pix(80),
						getDip2Pix(24));
				dateParams.topMargin = leftMargin;
				// Right-aligns the 80dp date box: with w 1080 at density 3, 1080 − 45 − 318 = 717
				// px.
				dateParams.leftMargin = w - leftMargin - getDip2Pix(80 + 26);
				date.setLayoutParams(dateParams);
				mainLayout.addView(date);

				// 审核状态
				TextView result = new TextView(context);
				result.setPadding(0, -4, 0, 0);
				result.setId(1005);
				result.setTextColor(Color.WHITE);
				result.setGravity(Gravity.CENTER);
				result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				FrameLayout.LayoutParams resultParams = new FrameLayout.LayoutParams(
						getDip2Pix(16), getDip2Pix(16));
				result.setLayoutParams(resultParams);
				// Puts the 16dp status badge at the right edge: 1080 − 45 − 48 = 987 px on the
				// same screen.
				resultParams.leftMargin = w - leftMargin - getDip2Pix(16);
				resultParams.topMargin = getDip2Pix(19);
				mainLayout.addView(result);

				// 底部信息
				LetterSpacingTextView content = new LetterSpacingTextView(
						context);
				content.setLetterSpacing(1.5f);
				content.setId(1006);
				content.setMaxLines(2);
				content.setEllipsize(TextUtils.TruncateAt.END);
				content.setTextColor(Color.parseColor("#717171"));
				content.setLineSpacing(0, 1.2f);
				int mTop = getDip2Pix(70);
				FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
						txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
				contentParams.topMargin = mTop;
				contentParams.leftMargin = contentLeftMargin;
				contentParams.bottomMargin = getDip2Pix(20);
				content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				content.setLayoutParams(contentParams);
				mainLayout.addView(content);

				mainLayout.setTag("" + i);
				itemView = mainLayout;
			} else {
				itemView = (FrameLayout) oldView;
			}
			// 设置icon
			FrameLayout imgLayout = (FrameLayout) itemView.findViewById(1001);
			// Icon fields 3 and 2 are bound on every call so recycled rows show the right icon.
			uim.getIconViewById(iContext, imgLayout, item[3], item[2]);

			// 设置显示内容
			TextView txtView = (TextView) itemView.findViewById(1002);
			txtView.setText(item[1]);

			// 副标题
			txtView = (TextView) itemView.findViewById(1003);
			txtView.setText(item[6]);

			// 日期
			txtView = (TextView) itemView.findViewById(1004);
			txtView.setText(item[4]);

			// 审核结果
			txtView = (TextView) itemView.findViewById(1005);
			// Field 5 is handed to UITools, which sets the badge from it.
			UITools.setCheckStatus(txtView, item[5]);

			// 设置底部
			txtView = (TextView) itemView.findViewById(1006);
			txtView.setText(item[8]);

			// The tag is rewritten on each bind so a recycled view reports its current position to
			// the click listener.
			itemView.setTag("" + i);
			return itemView;
		}
	}

	/**
	 * 单位换算方法，将以dp为单位的值转化为px
	 */
	public int getDip2Pix(double value) {
		// Rounds to the nearest pixel: 85dp at density 1.5 gives 127.5 + 0.5 = 128.
		return (int) (value * scale + 0.5);
	}

	@Override
	public void refresh() {
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}

	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only the filter changes here; no request is made.
			dataSearch.setFilter(s.toString());
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			// With all pages loaded, the count is what getData now returns and the line shows only
			// when rows remain; otherwise the text and line are hidden.
			if (dataSearch.isEnd()) {
				statusBar.setText("\u5df2\u7ecf\u52a0\u8f7d\u6240\u6709\u6570\u636e\uff0c\u5171" + dataSearch.getData().size()
						+ "\u6761\u3002");
				boolean flag = false;
				if (dataSearch.getData().size() > 0) {
					flag = true;
				}
				showStatusBarTopLine(flag);
			} else {
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
		}
	};

	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String key) {
			// Blank keys are ignored, so a search needs visible text.
			if (key.trim().equals("")) {
				return;
			}
			// Search method 1 and the key parameter replace earlier parameters, and the base URL
			// drops any paging index before the fetch.
			dataSearch.setMethod(1);
			statusBar.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			// 重新修改url地址
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};

	private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			// Returns to method 0, rebinds the list and removes the key parameter, so later
			// fetches go without it.
			dataSearch.setMethod(0);
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("\u5df2\u7ecf\u52a0\u8f7d\u6240\u6709\u6570\u636e\uff0c\u5171" + dataSearch.getData().size()
						+ "\u6761\u3002");
			}
		}
	};

}
