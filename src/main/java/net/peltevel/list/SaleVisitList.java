/*
 * Builds a paged, searchable list screen of visit records and opens a web screen for adding or
 * viewing one. getView assembles a header with an add button, a search bar as the list header, a
 * ListView, and a status footer, then starts an HttpFetch whose replies come back through
 * doFetchAction. Each reply is parsed from XML and appended to the rows held by dataSearch, which
 * the adapter, the scroll listener and the search listeners all read. Scrolling to the footer
 * while idle requests the next page, and a page of fewer than 8 rows marks the data as ended.
 * getView must run before refresh or any click, since they use fields it creates.
 */
package net.peltevel.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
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
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class SaleVisitList implements HttpFetchAction {

	/**
	 * Set only in getView, so backClick, toWebPage and the phone click need getView to have run
	 * first.
	 */
	private Activity activity;
	private String title = "";
	/**
	 * Replaced by the constructor; it is the base for every request, with "&index=" appended for
	 * paging and used bare for refresh and search.
	 */
	private String url = "1.xml?idx=2";

	private int w = 0;
	private int h = 0;
	/**
	 * Row store shared by the adapter, the fetch callback and the scroll and search listeners; its
	 * clear mark and end flag steer how fetched pages are merged.
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[]{1, 2});

	/**
	 * Cached view tree; getView returns it on later calls, so the layout is built and the first
	 * fetch is started only once.
	 */
	private LinearLayout main = null;
	private TopNavigator header;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	
	private TextView statusBar;
	private View divPad;
	private int leftMargin = 0;
	private int leftContentMargin = 0;
	
	private String subTitle = "客户拜访";

	private final View.OnClickListener showAdd = new View.OnClickListener() {
		public void onClick(View v) {
			toWebPage("gettemplate.jsp?temp_Id=2099", true);
		}

	};

	private WebParameter webParameter = null;

	/**
	 * Hides the soft keyboard from the clicked view's window before finishing the activity.
	 */
	private final View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);			
			activity.finish();
		}			
	};
	
	public SaleVisitList(String title, String url) {
		this.title = title;
		this.url = url;
	}

	/**
	 * Ensures the scroll listener is attached once, and only after the first non-empty page, so an
	 * empty list never triggers paging.
	 */
	private boolean isAddList = false;

	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount == totalItemCount)
					&& !flag) {
				flag = true;
			} else
				flag = false;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Once the store is marked ended, no further pages are requested.
			if (dataSearch.isEnd()) {
				return;
			}

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount includes the search header and the status footer, so this is true when
				// the footer is reached; with 8 rows the count is 10 and the last position is 9.
				if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					
					// The next page starts at the number of rows held; after two full pages this
					// sends "&index=16".
					httpFetch.changeFetchUrl(url + "&index="
							+ dataSearch.getData().size());
					httpFetch.doResume();
				}

				listView.getFirstVisiblePosition();
			}

		}

	};

	public View getView(Activity context) {
		if (main != null) {
			return main;
		}

		this.activity = context;

		w = context.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = context.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		// scale must be set before the getDip2Pix calls below; while it is 0, every conversion
		// yields 0.
		this.scale = context.getBaseContext().getResources().getDisplayMetrics().density;

		leftContentMargin = this.getDip2Pix(15);
		// Text width leaves 15dp on each side; at 1080 pixels and density 3.0 that is 1080 - 90 =
		// 990.
		txtWidth = w - this.getDip2Pix(15) * 2;
		leftMargin = this.getDip2Pix(15);

		main = new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(params);

		header = TopNavigator.getTopNavigator(context);
		header.setTitle(title);

		/**
		 * 设置右侧按钮
		 */
		TextView rightButton = new TextView(context);
		rightButton.setTextColor(Color.parseColor("#FFFFFF"));
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightButton.setText("新增");
		rightButton.setGravity(Gravity.CENTER);

		header.setRightView(rightButton);
		rightButton.setOnClickListener(this.showAdd);

		main.addView(header.getView());
		//返回事件
		header.setBackOnClickListener(this.backClick);

		/**
		 * 构建ListView
		 */

		int headViewH = header.getHeight();

		listView = new ListView(context);
		// This id is passed to ViewSizeObserve below to locate the list.
		listView.setId(9001);
		
		LinearLayout layout = new LinearLayout(context);
		CySearchBar searchBar = new CySearchBar(context, header, listView);
		searchBar.setOnSearchListener(searchListener);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		layout.addView(searchBar.getHeadView());

		layout.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// The search bar is a list header, so it scrolls with the rows and shifts click positions
		// by one; the row index therefore comes from the view tag, not from pos.
		listView.addHeaderView(layout);
		listView.setHeaderDividersEnabled(false);
		listView.setSelector(new ColorDrawable());

		adapter = new ListAdapter(context);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(w,
				LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(params2);

		ColorDrawable c = new ColorDrawable(Color.parseColor("#E7E7E7"));
		InsetDrawable id = new InsetDrawable(c, 0, 0, 0, 0);
		listView.setDivider(id);

		// Raw pixels, not converted from dp.
		listView.setDividerHeight(21);

		FrameLayout bottomLayout = new FrameLayout(context);
		FrameLayout.LayoutParams bParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Footer height is the bottom navigator height plus 70dp, converted to pixels.
		bParams.height = this.getDip2Pix(MainPageActivity.bottomNavigator + 70);
		statusBar = new TextView(context);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(bParams);
		bottomLayout.addView(statusBar);

		// 加入分隔的顶部线条
		divPad = new View(context);
		FrameLayout.LayoutParams divParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		divParams.width = w;
		// One-pixel line above the status text, shown only when rows exist (see
		// showStatusBarTopLine).
		divParams.height = 1;
		divParams.leftMargin = leftContentMargin;
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(divParams);

		bottomLayout.addView(divPad);

		listView.setBackgroundColor(Parameter.mainColor);
		listView.addFooterView(bottomLayout);
		listView.setFooterDividersEnabled(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {

				// The adapter tags each row with its data index; the header and footer carry no
				// tag, so taps on them are ignored.
				String m = (String) view.getTag();
				if (m == null) {
					return;
				}
				int position = Integer.parseInt(m);

				// items[0] is sent as the guid of the visit to open.
				String[] items = dataSearch.getData().get(position);
				
				//跳转到WEB界面
				toWebPage("gettemplate.jsp?temp_Id=2100&guid=" + items[0], false);
				
			}

		});

		// Wait mode is set before startTask, so the task stops after the first fetch until
		// doResume is called.
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);

		ViewSizeObserve.createViewSizeObserve(main, 9001, headViewH);
		
		return main;	
	}

	/**
	 * Reuses one WebParameter and resets the button fields on each call, so the save button set
	 * for adding does not carry over to a detail view.
	 */
	private void toWebPage(String url, boolean hasBtn) {
		if (webParameter == null) {
			webParameter = new WebParameter();
		}

		webParameter.setRemainWebHead(false);
		if (hasBtn) {
			webParameter.setRightButtonName("保存");
			webParameter.setNativeAlert(true);
			webParameter.setRightButtonJs("pageCall()");
			webParameter.setTitle("新增客户拜访");
		} else {
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(subTitle);
		}
		webParameter.setUrl(url);

		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The parameter is handed to MainWebActivity through a static field before the activity
		// starts, with request code 1000.
		TempSaveObject.webParameter = webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}
	
	/**
	 * Switches the fetch to continuous mode and resumes it; doPause puts it back in wait mode. The
	 * null checks allow calling these before getView.
	 */
	public void doResume() {
		if (this.httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}

	public void endTask() {
		if (this.httpFetch != null)
			httpFetch.endTask();
	}

	public void doPause() {
		if (this.httpFetch != null)
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

	/**
	 * 重新加载数据
	 */
	public void refresh() {
		// The clear mark makes the next doFetchAction drop the old rows just before adding the new
		// page, so the old rows stay visible until the reply arrives; httpFetch is used unchecked,
		// so getView must come first.
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}

	private void showStatusBarTopLine(boolean show) {
		if (show) {
			divPad.setVisibility(View.VISIBLE);
		} else {
			divPad.setVisibility(View.GONE);
		}
	}

	@Override
	public void doFetchAction(int selectId, int exception, String res) {
		if (dataSearch.getData().size() > 0) {
			this.showStatusBarTopLine(true);
		}

		if (exception == 0) {
			boolean failed = false;
			try {

				ArrayList<String[]> returnData = XmlParser.readXmlData(res);
				// Rows are appended to the store's own list in place, so the adapter sees them
				// without a copy.
				ArrayList<String[]> data = (ArrayList<String[]>) dataSearch
						.getData();

				if (dataSearch.hasClearMark()) {
					data.clear();
					dataSearch.setClearMark(false);
				}

				for (int i = 0; i < returnData.size(); i++) {
					data.add(returnData.get(i));
				}
				if (data.size() > 0 && !isAddList) {
					listView.setOnScrollListener(this.listScroll);
					isAddList = true;
				}

				// A short page ends paging: pages of 8, 8 and 5 give 21 rows, "共21条", and the end
				// flag; if the last full page is followed by an empty one, that empty page ends
				// it.
				if (returnData.size() < 8) {
					if (data.size() > 0) {
						this.showStatusBarTopLine(true);
					}
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("已经加载所有数据，共" + data.size() + "条。");
					dataSearch.setEnd(true);
				}
			} catch (Exception e) {
				Log.e("test1", "readXmlData error", e);
				failed = true;
				statusBar.setText("数据加载失败");
				statusBar.setTextColor(Color.RED);
			}

			// Runs after a parse failure too, so the list always reflects whatever rows are held.
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {

			}

			// Clears the loading text when more pages may follow, so the footer stays blank until
			// the next scroll.
			if (!failed && !dataSearch.isEnd()) {
				statusBar.setText("");
			}

		} else {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
		}

	}

	/**
	 * Density from getView; 0 until then.
	 */
	private float scale = 0.0f;

	class ListAdapter extends BaseAdapter {

		private Context context = null;
		/**
		 * Built when the adapter is constructed in getView, after scale is set, so the 2dp radius
		 * converts correctly.
		 */
		private final GradientDrawable blueShape = UITools.createShape(getDip2Pix(2), "#1E8DDB");
		private final GradientDrawable redShape = UITools.createShape(getDip2Pix(2), "#F91D3C");
		private final GradientDrawable greenShape = UITools.createShape(getDip2Pix(2), "#09A94D");

		public ListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return dataSearch.getData().size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String[] getItem(int position) {
			return dataSearch.getData().get(position);
		}
		
		/**
		 * Two specific status labels get blue and red; every other value, including null, gets
		 * green.
		 */
		public void setStatus(TextView _txt, String _status) {
			if ("临时".equals(_status)) {
				_txt.setBackground(blueShape);
			} else if ("计划".equals(_status)) {
				_txt.setBackground(redShape);
			} else {
				_txt.setBackground(greenShape);
			}
		}

		/**
		 * A new row is built with views tagged by ids 1001 to 1006; a recycled row is refilled by
		 * finding those ids, so both branches must set the same fields.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			String[] item = getItem(position);

			FrameLayout cView = null;
			if (view == null) {
				cView = new FrameLayout(context);

				int padding15 = getDip2Pix(15);
				int padding8 = getDip2Pix(8);

				TextView txt = new TextView(context);
				txt.setEllipsize(TextUtils.TruncateAt.END);
				txt.getPaint().setFakeBoldText(true);
				txt.setId(1001);
				txt.setSingleLine();
				txt.setTextColor(Color.parseColor("#404040"));
				txt.setLineSpacing(0, 1.2f);
				int plusH = getDip2Pix(10);
				FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(25));
				fp.topMargin = padding15;
				fp.leftMargin = leftContentMargin;
				fp.bottomMargin = padding15;
				txt.setLayoutParams(fp);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				txt.setText(item[1]);
				cView.addView(txt);
				
				TextView txtStatus = new TextView(context);
				txtStatus.setTextColor(Color.WHITE);
				txtStatus.setGravity(Gravity.CENTER);
				setStatus(txtStatus, item[2]);
				txtStatus.setId(1002);
				txtStatus.setSingleLine(false);
				txtStatus.setMaxLines(1);
				txtStatus.setLineSpacing(0, 1.2f);
				fp = new FrameLayout.LayoutParams(getDip2Pix(36), getDip2Pix(20));
				fp.topMargin = padding15;
				// The 36dp badge starts 51dp from the right edge, leaving a 15dp right margin.
				fp.leftMargin = w - getDip2Pix(51);
				txtStatus.setLayoutParams(fp);
				txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				txtStatus.setText(item[2]);
				cView.addView(txtStatus);
				
				
				txt = new TextView(context);
				txt.getPaint().setFakeBoldText(true);
				txt.setId(1003);
				txt.setSingleLine();
				txt.setTextColor(Color.parseColor("#404040"));
				txt.setLineSpacing(0, 1.2f);
				fp = new FrameLayout.LayoutParams(txtWidth, getDip2Pix(25));
				fp.topMargin = getDip2Pix(42);
				fp.leftMargin = leftContentMargin;
				fp.bottomMargin = padding15;
				txt.setLayoutParams(fp);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				txt.setText("拜访时间：" + item[3]);
				cView.addView(txt);
				
				LinearLayout divUserIMG = new LinearLayout(context);
				divUserIMG.setOrientation(LinearLayout.VERTICAL);
				fp = new FrameLayout.LayoutParams(w - leftContentMargin, FrameLayout.LayoutParams.WRAP_CONTENT);
				// The contact block starts below the name and visit-time lines, at 60dp plus 15dp.
				fp.topMargin = getDip2Pix(60) + padding15;
				fp.bottomMargin = padding15;
				fp.leftMargin = leftContentMargin;
				divUserIMG.setLayoutParams(fp);
				cView.addView(divUserIMG);
				
				FrameLayout userInfoDiv = new FrameLayout(context);
				userInfoDiv.setLayoutParams(new LinearLayout.LayoutParams(w - leftContentMargin, LinearLayout.LayoutParams.WRAP_CONTENT));
				divUserIMG.addView(userInfoDiv);
				
				txt = new TextView(context);
				txt.setTextColor(Color.parseColor("#717171"));
				txt.setText("联系人：");
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				fp = new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(20));
				txt.setLayoutParams(fp);
				userInfoDiv.addView(txt);
				
				txt = new TextView(context);
				txt.setId(1004);
				txt.setTextColor(Color.parseColor("#717171"));
				fp = new FrameLayout.LayoutParams(getDip2Pix(150), getDip2Pix(20));
				fp.leftMargin = getDip2Pix(60);
				txt.setLayoutParams(fp);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setText(item[4]);
				userInfoDiv.addView(txt);
				
				txt = new TextView(context);
				txt.setId(1005);
				txt.setSingleLine();
				txt.setTextColor(Color.parseColor("#717171"));
				txt.setLineSpacing(0, 1.2f);
				fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				// The contact field starts 20dp left of the screen's middle.
				fp.leftMargin = w / 2 - getDip2Pix(20);
				txt.setLayoutParams(fp);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt.setText("联系方式：" + item[5]);
				userInfoDiv.addView(txt);
				
				// Attached only when the row is created; it reads the text at click time, so a
				// recycled row dials the number it currently shows.
				txt.setOnClickListener(new android.view.View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// substring(5) drops the 5-character label "联系方式："; the value "无" dials
						// nothing, anything else is opened as a tel: URI.
						String phone = ((TextView)v).getText().toString().substring(5);
						if ("无".equals(phone)) {
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+phone));
						activity.startActivity(intent);		
					}
				});
				
				
				LetterSpacingTextView txtRemark = new LetterSpacingTextView(context);
				txtRemark.setLetterSpacing(1.5f);
				LinearLayout.LayoutParams txtRemarkParams = new LinearLayout.LayoutParams(txtWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtRemarkParams.topMargin = padding15 / 2;
				txtRemark.setLayoutParams(txtRemarkParams);
				txtRemark.setId(1006);
				txtRemark.setTextColor(Color.parseColor("#717171"));
				txtRemark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txtRemark.setText(item[6]);
				divUserIMG.addView(txtRemark);
				
				// The tag is reset in both branches because a recycled row can move to a different
				// data index.
				cView.setTag(position + "");
			} else {

				cView = (FrameLayout)view;
				TextView name = (TextView) cView.findViewById(1001);
				name.setText(item[1]);
				TextView txtStatus = (TextView) cView.findViewById(1002);
				setStatus(txtStatus, item[2]);
				txtStatus.setText(item[2]);
				
				TextView txtBaiFang = (TextView) cView.findViewById(1003);
				txtBaiFang.setText("拜访时间：" + item[3]);
				
				name = (TextView) cView.findViewById(1004);
				name.setText(item[4]);
				name = (TextView) cView.findViewById(1005);
				name.setText("联系方式：" + item[5]);
				name = (TextView) cView.findViewById(1006);
				name.setText(item[6]);

				cView.setTag(position + "");
			}

			return cView;
		}

	}


	private int txtWidth = 0;
	/**
	 * Rounds to the nearest pixel: 15dp at density 2.75 gives 41.25 + 0.5 = 41.75, truncated to
	 * 41.
	 */
	public int getDip2Pix(double v) {
		return (int) (v * scale + 0.5);
	}
	
	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Applies the typed text as the store's filter, then redraws and updates the footer
			// from the end flag.
			dataSearch.setFilter(s.toString());
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {

			}

			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
				// The footer line shows only when rows exist and all pages are loaded.
				showStatusBarTopLine(dataSearch.getData().size() > 0 );
			} else {
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
			
		}
	};

	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {

		@Override
		public void doSearch(String key) {
			//后台查询
			if (key.trim().equals("")) {
				return;
			}
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			// Params are cleared before adding the key, so each search sends exactly one "key"
			// value to the base url without an index.
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", key);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();

		}
	};

	private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {

		@Override
		public void cancel() {
			// Restores method 0 and removes the params, so later page requests carry no search
			// key.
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

}
