/*
 * Builds a scrollable list of files in which the user can tick up to five rows and return them to
 * the calling activity. getView assembles the layout: a top bar with a confirm button, a search
 * bar as list header, and a status text as list footer. It then starts an HttpFetch that delivers
 * pages to doFetchAction, which appends parsed rows to the shared DataSearch store. The adapter,
 * the checkbox listener, the scroll listener and the search listeners all read and update that
 * store and the selectedCount field. getView must run first, because it sets the activity, the
 * screen metrics and the views that the other methods use.
 */
package net.peltevel.main.sel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.chat.ChatTool;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.FileOpen;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

public class FileSelectList implements HttpFetchAction {
	private String title = "";
	private String url = "1.xml?idx=2";
	private int w=0, h=0;
	private DataSearch dataSearch = new DataSearch(0, new int[]{1}); // 显示列
	private LinearLayout main = null;
	private TopNavigator header;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	private String subTitle = "文件选择";
	private TextView statusBar;
	private FileOpen fileOpen = null;
	
	/**
	 * Opens the tapped file. Only data rows carry an Integer tag (their adapter position), so taps
	 * on the search header or the status footer return early.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			// 表头和表尾没有序号
			Object tag = view.getTag();
			if(!(tag instanceof Integer)) {
				return;
			}
			int idx = (Integer) tag;
			
			ArrayList data = dataSearch.getData();
			// The tag is a position in the full data list, so it is checked against that list's
			// size before indexing.
			if(idx>=data.size()) {
				return;
			}
			String[] d = (String[]) data.get(idx);
			String name = d[1];
			// Only the first comma in the identifier becomes a query separator. For example, an id
			// of "abc,3" gives guid=abc&index=3.
			String url = "/dconsole/membermg/showfile.jsp?guid="+d[0].replaceFirst(",", "&index=");
			if(fileOpen==null) fileOpen = new FileOpen();
			fileOpen.showFile(url, name, activity);
		}
	};
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel. scale is only set in getView, so any
	 * earlier call returns 0.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip*scale + 0.5);
	}
	
	/**
	 * Confirm button handler. It refuses to finish with no selection, then returns every row whose
	 * flag column 4 is "1".
	 */
	private final View.OnClickListener doSelect = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(selectedCount==0) {
				Toast.makeText(activity, "请选择文件", Toast.LENGTH_LONG).show();
				return;
			}
			
			ArrayList data = dataSearch.getData();
			StringBuilder retValue = new StringBuilder();
			for(int i=0; i<data.size();i++) {
				String[] s = (String[]) data.get(i);
				if("1".equals(s[4])) {
					if(retValue.length()>0) {
						retValue.append(";");
					}
					// Each selection is written as name,id and entries are joined with ";". Two
					// ticked rows give "a.txt,id1;b.doc,id2".
					retValue.append(s[1]).append(",").append(s[0]);
				}
			}
			Intent intent = new Intent();
			intent.putExtra("return", retValue.toString());
			// The caller receives the joined string under the "return" extra together with result
			// code 0x1176.
			activity.setResult(0x1176, intent);
			activity.finish();
		}
	};
	
	private final View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Hides the soft keyboard before closing, since the search bar may still hold focus.
			InputMethodManager imm1 = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm1.hideSoftInputFromWindow(arg0.getWindowToken(), 0); 
			activity.finish();
		}
	};
	
	/**
	 * Number of ticked rows. The checkbox listener caps it at 5, and it is reset when a refresh
	 * response clears the data.
	 */
	private int selectedCount = 0;
	private int txtWidth = 0;
	private float scale = 0f;
	/**
	 * 活动
	 */
	private Activity activity;
	
	public FileSelectList(String title, String url) {
		this.title = title;
		this.url = url;
	}
	
	/**
	 * Guards against attaching the scroll listener more than once.
	 */
	private boolean isAddList = false;
	
	/**
	 * Loads the next page when scrolling stops with the last item, which is the status footer,
	 * visible. It does nothing once the data is marked complete.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(dataSearch.isEnd()) return;
			if(scrollState==SCROLL_STATE_IDLE) {
				if(listView.getLastVisiblePosition()==(listView.getCount()-1)) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// The offset is the number of rows already loaded. After two full pages it
					// requests url + "&index=20".
					httpFetch.changeFetchUrl(url+"&index="+dataSearch.getData().size());
					httpFetch.doResume();
				}
				int pos = listView.getFirstVisiblePosition();
				
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if((firstVisibleItem + visibleItemCount == totalItemCount)&&!flag) {
				flag = true;
			}else{
				flag = false;
			}
		}
	};
	
	private void showStatusBarTopLine(boolean status) {
		if(status) divPad.setVisibility(View.VISIBLE);
		else divPad.setVisibility(View.GONE);
	}
	
	/**
	 * Builds the view only on the first call; later calls return the cached layout, and the
	 * activity passed to them is ignored.
	 */
	public View getView(Activity activity) {
		if(main!=null) {
			return main;
		}
		this.activity = activity;
		DisplayMetrics dm = activity.getBaseContext().getResources().getDisplayMetrics();
		w = dm.widthPixels;
		h = dm.heightPixels;
		// scale must be set before any getDip2Pix call, including those in ListAdapter's field
		// initialisers.
		scale = dm.density; // 当前的密度
		txtWidth = w - getDip2Pix(85);
		leftMargin = getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(mainParam);
		
		// 顶部导航
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		TextView rightView = new TextView(activity);
		rightView.setTextColor(Color.parseColor("#FFFFFF"));
		rightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightView.setText("确定");
		rightView.setGravity(Gravity.CENTER);
		header.setRightView(rightView);
		rightView.setOnClickListener(doSelect);
		header.setBackName("关闭", true);
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);

		// The list fills the screen height minus the top bar.
		final int headH = header.getHeight();
		
		listView = new ListView(activity);
		final int id = 9001;
		listView.setId(id);
		
		// 搜索框 SearchBar
		LinearLayout listHeader = new LinearLayout(activity);
		CySearchBar search = new CySearchBar(activity, header, listView);
		search.setOnSearchListener(searchListener);
		search.setOnTextchangeListener(textchangeListener);
		search.setOnCancelListener(cancelListener);
		listHeader.addView(search.getHeadView());
		listHeader.setBackgroundColor(Color.parseColor("#E7E7E7"));
		
		// The search bar is added as a list header, so it scrolls with the rows and has no Integer
		// tag.
		listView.addHeaderView(listHeader);
		listView.setHeaderDividersEnabled(false);
		
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		
		LinearLayout.LayoutParams headerlp = new LinearLayout.LayoutParams(w, h-headH);
		listView.setLayoutParams(headerlp);
		ColorDrawable dr = new ColorDrawable(Color.parseColor("#E7E7E7"));
		InsetDrawable id2 = new InsetDrawable(dr, 0, 0, 0, 0);
		listView.setDivider(id2);
		// Rows are separated by a 21-pixel band of the same grey used behind the search bar.
		listView.setDividerHeight(21);

		// 状态栏，可能是搜索后的没有数据或下拉滚动动作
		{
			FrameLayout statusLayout = new FrameLayout(activity);
			FrameLayout.LayoutParams statusLayoutLp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		    // The footer height is MainPageActivity.bottomNavigator plus 50, converted from dp.
		    statusLayoutLp.height = getDip2Pix(MainPageActivity.bottomNavigator + 50);
		    
			statusBar = new TextView(activity);
			statusBar.setText("数据加载中...");
			statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			statusBar.setGravity(Gravity.CENTER);
			statusBar.setTextColor(Color.parseColor("#a0a0a0"));
			statusBar.setLayoutParams(statusLayoutLp);
			statusLayout.addView(statusBar);
			// 状态栏顶部分隔线
			divPad = new View(activity);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.width = w;
			lp.height = 1;
			lp.leftMargin = leftMargin;
			divPad.setBackgroundColor(Color.GRAY);
			divPad.setLayoutParams(lp);
			statusLayout.addView(divPad);
			
			listView.setBackgroundColor(Parameter.mainColor);//设置listView的背景色
			listView.addFooterView(statusLayout);
			listView.setFooterDividersEnabled(false);
		}
		// 点击列表项打开文件
		listView.setOnItemClickListener(itemClickListener);
		
		// 加载数据
		httpFetch = new HttpFetch(url, this, 1);
		// The fetch method is set to WAIT_AFTER_FETCH before the task starts. Further pages are
		// requested by calling doResume after changeFetchUrl.
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		// The page size of 10 must match the list.size() < 10 check in doFetchAction, which
		// decides the end of the data.
		httpFetch.addHeader("pageSize", "10");
		httpFetch.startTask();
		
		main.addView(listView);
		ViewSizeObserve.createViewSizeObserve(main, id, headH);
		
		return main;
    }
	
	public void doResume() {
		if(httpFetch!=null) {
			// doResume switches the fetch method to CONTINUE_AFTER_FETCH, and doPause switches it
			// back to WAIT_AFTER_FETCH.
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	/**
	 * 结束请求任务
	 */
	public void endTask() {
		if(httpFetch!=null) {
			httpFetch.endTask();
		}
	}
	
	public void doPause() {
		if(httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	
	private View divPad;
	
	@Override
	public void doFetchAction(int index, int responseCode, String responseText) {
		if(dataSearch.getData().size()>0) showStatusBarTopLine(true);
		
		if(responseCode!=0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		
		// 数据加入<列表>
		try {
			ArrayList list = XmlParser.readXmlData(responseText);
			ArrayList data = dataSearch.getData();
			// A clear mark set by refresh makes this response replace the rows instead of
			// appending to them. It also resets the end flag, the selection count and the title,
			// for example to "文件选择(0/5)".
			if(dataSearch.hasClearMark()) {
				data.clear();
				dataSearch.setEnd(false);
				selectedCount = 0;
				header.getTitleView().setText(subTitle+"("+selectedCount+"/5)");
			}
			String[] d = null;
			for(int i=0;i<list.size();i++) {
				d = (String[]) list.get(i);
				// Each parsed row gets two extra slots. The slot right after the parsed columns is
				// set to "0"; with four parsed columns (id, name, size, info) that is index 4, the
				// selection flag read by doSelect and the adapter.
				String[] add = new String[d.length+2];
				System.arraycopy(d, 0, add, 0, d.length);
				add[add.length-2] = "0"; // 是否选中
				data.add(add);
			}
			
			// The scroll listener is attached only after the first non-empty page, so an empty
			// list never triggers paging.
			if(data.size()>0&&!isAddList) {
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			
			// 返回条数不足一页，说明数据已全部加载
			if(list.size()<10) {
				if(data.size()>0) showStatusBarTopLine(true);
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
				dataSearch.setEnd(true);
			}
			// The clear mark is reset only after a successful parse, so a failed refresh response
			// keeps it for the next one.
			if(dataSearch.hasClearMark()) { // 清除标记
				dataSearch.setClearMark(false);
			}
		}catch(Exception e) {
			Log.e("test1", "readXmlData failed", e);
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
			try {
				if(adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e1) {}
			return;
		}
		try {
			if(adapter!=null) adapter.notifyDataSetChanged();
		}catch(Exception e) {}
		
		// 未加载完时清空状态栏
		if(!dataSearch.isEnd()) {
			statusBar.setText("");
		}
	}
	
	/**
	 * Renders rows straight from dataSearch.getData(), so every change to the store needs a
	 * notifyDataSetChanged call.
	 */
	class ListAdapter extends BaseAdapter {
		
		private Context context = null;
		private UserIconManage.IconContext iContext = null;

		/**
		 * These sizes are computed when the adapter is built in getView, after scale is known.
		 */
		private final int iconWidth = getDip2Pix(45);
		private final int iconHeight = getDip2Pix(52);
		private final int cLeftMargin = getDip2Pix(30);
		
		public ListAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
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
		
		// 0: 文件标识
		// 1: 文件名称
		// 2: 文件大小
		// 3: 附加信息
		// 4: 是否选中
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] d = getItem(position);
			
			int f = ChatTool.getFileImage(d[1]);
			
			FrameLayout layout = null;
			if(convertView==null) {
				layout = new FrameLayout(context);
				
				// 文件图标
				{
					ImageView imgView = new ImageView(context);
					final int imageId = 1001;
					imgView.setId(imageId);
					imgView.setImageResource(f);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
					params.gravity = Gravity.CENTER_VERTICAL;
					params.leftMargin = cLeftMargin;
					imgView.setLayoutParams(params);
					layout.addView(imgView);
				}
				{
					// Text starts to the right of the icon plus 40% of its width. At density 2
					// this is 60 + (int)(90 × 1.4) = 186 px.
					int textLeft = cLeftMargin + (int)(iconWidth*1.4);
					TextView tv = new TextView(context);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					final int txtName = 1002;
					tv.setId(txtName);
					tv.setSingleLine();
					tv.setTextColor(Color.parseColor("#303030"));
					tv.setEllipsize(TextUtils.TruncateAt.END);
					// The name fills the width left after the text offset and a 15 dp right
					// margin, and is cut with an ellipsis.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w-textLeft-getDip2Pix(15), getDip2Pix(30));
					params.topMargin= leftMargin;
					params.leftMargin = textLeft;
					tv.setLayoutParams(params);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					tv.setText(d[1]); // 文件名称
					layout.addView(tv);
					
					tv = new TextView(context);
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setId(1003);
					tv.setSingleLine();
					tv.setTextColor(Color.parseColor("#909090"));
					params = new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(20));
					params.topMargin= leftMargin + getDip2Pix(36);
					params.leftMargin = textLeft;
					tv.setLayoutParams(params);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setText(d[2]); // 文件大小
					layout.addView(tv);
					
					tv = new TextView(context);
					final int groupTxt = 1004;
					tv.setId(groupTxt);
					tv.setTextColor(Color.parseColor("#909090"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
					tv.setText(d[3]);
					params = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
					params.topMargin= leftMargin + getDip2Pix(36);
					params.leftMargin = textLeft + getDip2Pix(60);
					params.bottomMargin= leftMargin;
					tv.setLayoutParams(params);
					layout.addView(tv);
				}
				
				// 选择框
				{
					CheckBox checkBox = new CheckBox(context);
					final int checkBoxId = 1005;
					checkBox.setId(checkBoxId);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(40), getDip2Pix(40));
					// The checkbox is not focusable, so the row can still receive item clicks for
					// opening the file.
					checkBox.setFocusable(false);
					params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
					params.topMargin = (int)( leftMargin * 0.6 );
					params.rightMargin = leftMargin;
					checkBox.setLayoutParams(params);
					layout.addView(checkBox);
					
					checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View checkBox) {
							final CheckBox _checkBox = (CheckBox) checkBox;
							// The row position is read from the parent's tag when the box is
							// clicked. Because the tag is updated on every bind, a recycled row
							// acts on its current position.
							final int idx = (Integer) ((View)checkBox.getParent()).getTag();
							if(_checkBox.isChecked()) {
								// A sixth tick is undone at once and leaves the count and the data
								// unchanged.
								if(selectedCount<5) {
									selectedCount++;
									dataSearch.updateData(idx, 4, "1");
								}else{
									_checkBox.setChecked(false);
									return;
								}
							}else{
								selectedCount--;
								dataSearch.updateData(idx, 4, "0");
							}
							// The title shows the count against the limit, for example
							// "文件选择(3/5)".
							header.getTitleView().setText(subTitle+"("+selectedCount+"/5)");
						}
					});
				}
				layout.setTag(position);
			}else{
				// For a recycled row, the children are found by their fixed ids and refilled,
				// including the checkbox state from flag column 4.
				layout = (FrameLayout)convertView;
				((ImageView) layout.findViewById(1001)).setImageResource(f);
				((TextView) layout.findViewById(1002)).setText(d[1]);
				((TextView) layout.findViewById(1003)).setText(d[2]);
				((TextView) layout.findViewById(1004)).setText(d[3]);
				((CheckBox) layout.findViewById(1005)).setChecked("1".equals(d[4]));
				layout.setTag(position);
			}
			return layout;
		}
	}

	/**
	 * Filters the loaded rows locally as the user types. It refreshes the list and shows the total
	 * only when all data is loaded.
	 */
	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence c, int arg1, int arg2, int arg3) {
			
			dataSearch.setFilter(c.toString());
			
			try {
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}catch(Exception e) {}
			if(dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
				showStatusBarTopLine(dataSearch.getData().size()>0);
			}else{
				statusBar.setText("");
				showStatusBarTopLine(false);
			}
		}
	};
	/**
	 * Runs a server search for non-blank text. It switches DataSearch to method 1 and refetches
	 * the base url with a "key" parameter.
	 */
	private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String text) {
			if(text.trim().equals("")) {
				return;
			}
			dataSearch.setMethod(1);
			
			statusBar.setText("数据加载中...");
			
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", text);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};
	
	/**
	 * Leaves search mode: it switches DataSearch back to method 0, redraws the list and removes
	 * the request parameters from later fetches.
	 */
	private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			dataSearch.setMethod(0);
			try {
				if(adapter!=null) adapter.notifyDataSetChanged();
			}catch(Exception e) {}
			httpFetch.removeParams();
			if(dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
		}
	};
	
	/**
	 * Reloads from the first page. The clear mark makes the next doFetchAction drop the old rows
	 * and selections before adding the new ones.
	 */
	public void refresh() {
		dataSearch.setClearMark(true);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}
}
