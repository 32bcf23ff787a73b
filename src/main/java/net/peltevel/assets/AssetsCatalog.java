/*
 * Builds a paged, searchable picker for asset categories and returns the chosen category's code
 * and name to the calling activity. getView builds the layout once, attaches an adapter that reads
 * rows straight from dataSearch, and starts an HttpFetch that reports back through doFetchAction.
 * Each parsed XML batch is a set of String arrays, with the code at index 0 and the name at index
 * 1, and is appended to dataSearch's list. A batch of fewer than 20 rows marks the data as ended.
 * Scrolling to the footer asks for the next page, and the search bar switches dataSearch between
 * local filtering, remote search and normal mode. Tapping a row stores it in selectedData, which
 * the select button sends back with result code 3011.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

/**
 * 资产分类类型
 */
public class AssetsCatalog implements HttpFetchAction {
	/**
	 * Base query for every request: paging appends "&index=" with the current row count, and a
	 * search resets to this URL so results start from the first row.
	 */
	private static final String FETCH_URL = "fetch/loadcodeitem.jsp?idx=1";
	private Activity activity;
	private int w = 0;
	private int h = 0;
	/**
	 * Shared state for the listeners, the adapter and doFetchAction: the loaded rows, the filter
	 * text, the search mode, the end flag and the clear mark.
	 */
	private DataSearch dataSearch = new DataSearch(0,
			new int[] { 1 });
	private LinearLayout main = null;
	private ListView listView = null;
	private InnerListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftContentMargin = 0;
	private FrameLayout searchView = null;
	private TopNavigator header;
	private TextView statusBar;
	private View divPad;
	/**
	 * Row the user tapped most recently, with its code at index 0 and its name at index 1; it
	 * stays null until a row is tapped.
	 */
	private String[] selectedData = null;
	// 执行选择
	private final View.OnClickListener doSelect = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With nothing selected, a non-cancelable dialog is shown whose only button just
			// closes it, so the activity stays open.
			if (selectedData == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setCancelable(false);
				builder.setTitle("请选择资产分类");
				// 设置按钮文字和监听
				builder.setNegativeButton("确 定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								return;
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("code", selectedData[0]);
			intent.putExtra("name", selectedData[1]);
			// The fetch task is ended before finishing so no response arrives after the result is
			// set.
			activity.setResult(3011, intent);
			endTask();
			activity.finish();
		}
	};
	private final View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) activity
					.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden first because the search bar may still hold focus when the
			// page closes.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			activity.finish();
		}
	};
	/**
	 * Guards the scroll listener so it is attached only once, after the first non-empty batch;
	 * before that, paging cannot start.
	 */
	private boolean isAddList = false;
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// After a short batch has marked the end, scrolling no longer triggers requests.
			if (dataSearch.isEnd()) {
				return;
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// ListView positions include the search header and the status footer, so this is
				// true only when the footer is visible. With 20 rows, the count is 22 and the
				// footer is at 21.
				if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// The offset is the number of rows already held, so after two full pages the
					// request ends with "&index=40".
					httpFetch.changeFetchUrl(FETCH_URL + "&index="
							+ dataSearch.getData().size());
					httpFetch.doResume();
				}
				int current = listView.getFirstVisiblePosition();
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			// 判断是否是滚到底部
			if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};
	/**
	 * Screen density, set in getView; until then getDip2Pix returns 0 for every input.
	 */
	private float scale = (float) 0.0;
	/**
	 * 获取页面视图
	 */
	public View getView(Activity activity) {
		// Later calls return the cached layout and ignore the activity passed in.
		if (main != null) {
			return main;
		}
		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;// density
		// 密度
		leftContentMargin = getDip2Pix(30);

		// 主图层
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		main.setLayoutParams(lp);
		// 顶部Header
		header = TopNavigator.getTopNavigator(activity);
		header.setBackName("关闭", true);
		header.setTitle("资产分类");
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		// 列表
		int listHeight = header.getHeight() + getDip2Pix(40) + leftContentMargin
				+ getDip2Pix(MainPageActivity.bottomNavigator);
		listView = new ListView(activity);
		// This id is also passed to ViewSizeObserve at the end of getView.
		listView.setId(9001);
		listView.setHorizontalScrollBarEnabled(false);
		LinearLayout mlayout = new LinearLayout(activity);
		CySearchBar searchBar = new CySearchBar(activity, header, listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		searchView = (FrameLayout) searchBar.getHeadView();
		mlayout.addView(searchView);
		mlayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// The search bar sits in the list header, so it scrolls with the rows and takes list
		// position 0. For that reason the click handler uses the view tag, not the position.
		listView.addHeaderView(mlayout);
		listView.setHeaderDividersEnabled(false);
		// An empty selector removes the press highlight; the selected row is shown by its
		// background color instead.
		listView.setSelector(new ColorDrawable());
		adapter = new InnerListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(w, h
				- listHeight);
		listView.setLayoutParams(lvLp);
		ColorDrawable drawable = new ColorDrawable(Parameter.sepratorColor);
		// The divider is inset by the same margin as the row text, so the lines start where the
		// text does.
		InsetDrawable inset = new InsetDrawable(drawable, leftContentMargin, 0,
				0, 0);
		listView.setDivider(inset);
		listView.setDividerHeight(1);
		// 底部状态栏
		FrameLayout bottom = new FrameLayout(activity);
		FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(w,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		bottomLp.height = getDip2Pix(50);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(bottomLp);
		bottom.addView(statusBar);
		// 底部上边线
		divPad = new View(activity);
		FrameLayout.LayoutParams divLp = new FrameLayout.LayoutParams(w,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		divLp.width = w;
		// A 1px line at the top of the footer, shown only when rows exist (see
		// showStatusBarTopLine).
		divLp.height = 1;
		divLp.leftMargin = leftContentMargin;
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(divLp);
		bottom.addView(divPad);

		listView.setBackgroundColor(Parameter.mainColor);
		listView.addFooterView(bottom);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Object obj = view.getTag();
				// The header and the footer carry no tag, so tapping them does nothing.
				if (obj == null) {
					return;
				}
				int index = (Integer) obj;
				ArrayList list = dataSearch.getData();
				// 获取要显示的条目
				String[] item = dataSearch.getData().get(index);
				selectedData = item;
				try {
					if (adapter != null) {
						// Redraws the rows so the highlight moves to the new selection.
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}
		});
		// 加载数据
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		// Page size 20 matches the "fewer than 20" end check in doFetchAction.
		httpFetch.addHeader("pageSize", "20");
		// The fetcher is driven by explicit doResume calls from scrolling and searching.
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);
		// 底部按钮
		Button addBtn = new Button(activity);
		addBtn.setTextColor(Color.parseColor("#FFFFFF"));
		LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(w
				- leftContentMargin * 2, getDip2Pix(40));
		addLp.topMargin = leftContentMargin / 2;
		addLp.leftMargin = leftContentMargin;
		addBtn.setText("选择");
		addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		addBtn.setLayoutParams(addLp);
		addBtn.setBackground(UITools.createShape(getDip2Pix(5), "#1E8DDC"));
		main.addView(addBtn);
		addBtn.setOnClickListener(doSelect);

		ViewSizeObserve.createViewSizeObserve(main,
				9001, listHeight);
		return main;
	}

	/**
	 * Switches to continuous mode before resuming; doPause switches back. Each lifecycle method
	 * does nothing before getView has created the fetcher.
	 */
	public void doResume() {
		if (httpFetch != null) {
			this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	public void endTask() {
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
	 * 查询文本框变化监听
	 */
	private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			// Filtering runs locally on every keystroke; no request is sent.
			dataSearch.setFilter(s.toString());
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			// The total is shown only once all pages are loaded; otherwise the footer is left
			// blank.
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"
						+ dataSearch.getData().size() + "条。");
				showStatusBarTopLine(dataSearch.getData().size() > 0);
			} else {
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
		}
	};
	/**
	 * 查询按钮点击事件监听
	 */
	private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String key) {
			// A blank or whitespace-only key is ignored and the current rows stay.
			if (key.trim().equals("")) {
				return;
			}
			// Switches to search mode, replaces any earlier key with this one, and drops the
			// paging offset from the URL before requesting.
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			httpFetch.changeFetchUrl(FETCH_URL);
			httpFetch.doResume();
		}
	};
	/**
	 * 取消查询事件监听
	 */
	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			// Returns to normal mode and drops the search key from later requests.
			dataSearch.setMethod(0);
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"
						+ dataSearch.getData().size() + "条。");
			}
		}
	};
	/**
	 * 底部是否显示分割线
	 */
	private void showStatusBarTopLine(boolean isShow) {
		if (isShow) {
			divPad.setVisibility(View.VISIBLE);
		} else {
			divPad.setVisibility(View.GONE);
		}
	}
	@Override
	public void doFetchAction(int fetchAction, int actionState, String result) {
		if (dataSearch.getData().size() > 0) {
			showStatusBarTopLine(true);
		}
		// A state of 0 means the request returned a body to parse; any other state only shows a
		// red message.
		if (actionState == 0) {
			boolean parseFailed = false;
			try {
				ArrayList al = XmlParser.readXmlData(result);
				ArrayList srcData = dataSearch.getData();
				// When the clear mark is set, the old rows are dropped once before this batch is
				// added, and the mark is reset so later pages append.
				if (dataSearch.hasClearMark()) {
					srcData.clear();
					dataSearch.setClearMark(false);
				}
				for (int i = 0; i < al.size(); i++) {
					srcData.add((String[]) al.get(i));
				}
				if (srcData.size() > 0 && !isAddList) {
					listView.setOnScrollListener(listScroll);
					isAddList = true;
				}
				// A short batch is the last page. For 45 rows the batches are 20, 20 and 5, and
				// the third ends it with "共45条". If the last full page holds exactly 20 rows, one
				// more request returns 0 rows and ends it.
				if (al.size() < 20) {
					if (srcData.size() > 0) {
						showStatusBarTopLine(true);
					}
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar
							.setText("已经加载所有数据，共" + srcData.size() + "条。");
					dataSearch.setEnd(true);
				}
			} catch (Exception e) {
				// Rows added before the exception are kept; only the status text reports the
				// failure.
				Log.e("test1", "readXmlData", e);
				parseFailed = true;
			}
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			if (parseFailed) {
				statusBar.setText("数据加载失败");
				statusBar.setTextColor(Color.RED);
			} else if (!dataSearch.isEnd()) {
				statusBar.setText("");
			}
		} else {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
		}
	}
	/**
	 * Converts dp to pixels, rounding half up. At density 1.5, 5dp gives 7.5 + 0.5, which becomes
	 * 8 px.
	 */
	public int getDip2Pix(double dip) {
		return (((int) (dip * scale + 0.5)));
	}
	/**
	 * 列表适配器
	 */
	private class InnerListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		public InnerListAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return dataSearch.getData().size();
		}
		@Override
		public String[] getItem(int arg0) {
			return dataSearch.getData().get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获取要显示的条目
			String[] item = getItem(position);
			FrameLayout view = null;
			// A row is built only when no recycled view is offered; the TextView gets id 1000 so
			// recycled rows can find it again.
			if (convertView == null) {
				view = new FrameLayout(context);
				TextView text = new TextView(context);
				text.setId(1000);
				text.setTextColor(Color.parseColor("#303030"));
				int topMargin = getDip2Pix(12);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						getDip2Pix(30));
				flp.topMargin = topMargin;
				flp.leftMargin = leftContentMargin;
				text.setLayoutParams(flp);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				text.setText(item[1]);
				view.addView(text);
			} else {
				view = (FrameLayout) convertView;
				TextView text = (TextView) view.findViewById(1000);
				text.setText(item[1]);
			}
			// The position tag is what the item click handler reads back as the row index.
			view.setTag(position);
			// The highlight is matched by code rather than position, so the chosen row stays
			// marked after filtering or reloading.
			if (selectedData != null
					&& selectedData[0].equals(item[0])) {
				view.setBackgroundColor(Color.parseColor("#E7F4FD"));
			} else {
				view.setBackgroundColor(Parameter.mainColor);
			}
			return view;
		}
	}
}
