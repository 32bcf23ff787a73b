/*
 * Builds a paged, searchable list screen of meeting-room applications loaded as XML over HTTP, and
 * opens a web page to view an entry or add a new one. getView builds the view tree once and starts
 * an HttpFetch whose replies arrive in doFetchAction, which appends parsed rows to the shared
 * DataSearch store that the adapter reads from. Scrolling to the footer asks for the next page,
 * sending the current row count as the index. refresh sets a clear mark so the next reply replaces
 * the rows instead of adding to them. getView must run before refresh, the scroll handler or the
 * search callbacks, because httpFetch, statusBar and listView are created there.
 */
package net.peltevel.list;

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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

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

/**
 * Implements HttpFetchAction so that the fetcher created in getView with request id 1 delivers its
 * replies to doFetchAction.
 */
public class HysApplyList implements HttpFetchAction {
	private Activity activity;
	private TopNavigator header;
	
	private String title = "";
	private String url = "1.xml?idx=2";
	
	private int w = 0, h = 0;
	
	/**
	 * Indices 1 and 9 are the columns the adapter shows as the name and the meeting room, so typed
	 * filter text works on those two.
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[]{1,9}); // 过滤第二、第10个字段
	
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	private String subTitle = "会议室申请";
	
	private WebParameter webParameter = null;  // 用于打开网页

	/**
	 * Passes null tagData, which makes toWebPage take its new-application branch with the send
	 * button.
	 */
	private View.OnClickListener showAdd = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toWebPage("gettemplate.jsp?temp_Id=2108", null);		
		}
    };
    
    /**
     * Hides the soft keyboard before finishing, so an open keyboard from the search bar is not
     * left over the next screen.
     */
    private View.OnClickListener backClick  = new View.OnClickListener() {
        public void onClick(View v) {
			//隐藏软键盘
        	InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	activity.finish();	
        }
    };
    
    /**
     * Makes sure the scroll listener is attached only once, and only after the first reply that
     * holds rows, so an empty list cannot start paging.
     */
    private boolean isAddList = false;
    
    private UserIconManage uim = new UserIconManage();
    /**
     * Icons download in the background; redrawing the list when they finish lets rows that showed
     * no image pick up the downloaded file.
     */
    private UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
		@Override
		public void finishDownload(int id, String[] iconFiles) {
			try{
				if(adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) { }
		}
	};
    
    // listview滚动监听
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once a short page has marked the end, scrolling sends no more requests.
			if (dataSearch.isEnd()) return;

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getCount includes the search header and the status footer, so this fires when
				// the footer is in view: with 8 rows the count is 10 and the last position is 9.
				if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					// The index is the number of rows already held; after two full pages of 8 it
					// is 16. It is joined with "&", so url must already carry a query string.
					httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
					httpFetch.doResume();

				}
				if (listView.getFirstVisiblePosition() == 0) {

				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount == totalItemCount) && flag == false) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};
	
	private TextView statusBar;
	private int txtWidth = 0;
	
	/**
	 * Stays 0 until getView runs, and until then getDip2Pix returns 0 for any input.
	 */
	private float scale = 0; // 屏幕密度
	
	// 构造函数
	public HysApplyList(String title, String url) {
		this.title = title;
		this.url = url;
	}
	
	/**
	 * Later calls return the cached tree and keep the first Activity. The first call reads the
	 * screen size and density, then builds the header with its add button, the list with the
	 * search bar and the status footer, and starts the first fetch.
	 */
	public View getView(Activity a) {
		if(main != null) return main;
		
		activity = a;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		// The description text is 85dp narrower than the screen, which leaves room for the card's
		// side padding and margins.
		txtWidth = w - getDip2Pix(85);
		leftMargin = getDip2Pix(15);
		
		//画面主框架
		main = new LinearLayout(a);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		main.setLayoutParams(params);
		
		// 标题
		header = TopNavigator.getTopNavigator(a);
		header.setTitle(title);
		
		TextView textView = new TextView(a);
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setText("新增");
		textView.setGravity(Gravity.CENTER);
		header.setRightView(textView);
		
		textView.setOnClickListener(showAdd);
		
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		
		int headerHeight = header.getHeight();	
		
		listView = new ListView(a);
		// ViewSizeObserve is given this same id at the end of getView, so the two values must stay
		// equal.
		listView.setId(9001);
		
    	LinearLayout searchLayout = new LinearLayout(a);
    	
    	CySearchBar searchBar = new CySearchBar(a, header, listView);
    	searchBar.setOnSearchListener(searchListener);
    	searchBar.setOnTextchangeListener(textchangeListener);
    	searchBar.setOnCancelListener(cancelListener);
    	
    	// 搜索框
    	searchLayout.addView(searchBar.getHeadView());
    	
    	//用于区分搜索框和背景颜色，及内容过滤时布局的过度使用
    	searchLayout.setBackgroundColor(Color.parseColor("#E7E7E7"));
    	// The search bar is a list header, so it scrolls with the rows and moves adapter positions
    	// by one; the click handler reads the row tag for this reason and does not use the click
    	// position.
    	listView.addHeaderView(searchLayout);
    	listView.setHeaderDividersEnabled(false);
    	
    	//设置点击时背景为透明
    	listView.setSelector(new ColorDrawable());
		
		adapter = new ListAdapter(a);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams pListview = new LinearLayout.LayoutParams (w, LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(pListview);
		listView.setDivider(null);
		
		FrameLayout frameLayout = new FrameLayout(a);
		FrameLayout.LayoutParams pFrameLayout = new FrameLayout.LayoutParams (w, LayoutParams.WRAP_CONTENT);
		pFrameLayout.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
		statusBar = new TextView(a);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(pFrameLayout);
		
		//加载时文本框
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		frameLayout.addView(statusBar);
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		
		// The status text is the footer, and it is this footer coming into view that triggers
		// paging.
		listView.addFooterView(frameLayout);
		listView.setFooterDividersEnabled(false);
		
		// 点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
				// Only rows built by ListAdapter get an Integer tag; the header and footer have
				// none here, so taps on them return early.
				Integer index = (Integer) v.getTag();
				if(index == null) return;
				String[] log = dataSearch.getData().get(index);
				// Field 0 is used as the guid and field 11 as the tag data. A non-empty field 11
				// selects the view branch of toWebPage, so each row needs at least 12 fields.
				toWebPage("gettemplate.jsp?temp_Id=2056&guid=" + log[0], log[11]);
			}
		});
		
		// 设置数据连接
		httpFetch = new HttpFetch(url, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();
		
		main.addView(listView);
		
		// 输入框输入时，避免底部导航栏的弹动
    	ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
		
		return main;
	}

	// 打开URL页面
	private void toWebPage(String url, String tagData) {
		if(webParameter == null) {
			webParameter = new WebParameter();
		}
		
		webParameter.setRemainWebHead(false);
		
		// Non-empty tag data opens an existing application with the ProcTraceButton right view.
		// Otherwise a new application opens with a "发送" button that runs sendNew() in the page.
		if(tagData != null && !"".equals(tagData)) {
			webParameter.setRightButtonName(null);
			webParameter.setRightButtonJs(null);
			webParameter.setTitle(subTitle);
			webParameter.setWfProcess(false);
			webParameter.setNativeAlert(false);
			webParameter.setRightViewClass("net.peltevel.proc.ProcTraceButton");
			webParameter.setTagData(tagData);				
		} else {
			webParameter.setTitle("会议室申请");
			webParameter.setRightButtonName("发送");
			webParameter.setNativeAlert(true);
			webParameter.setRightViewClass(null);
			webParameter.setTagData(null);
			webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
			webParameter.setWfProcess(true);
		}
		
		webParameter.setUrl(url);
		Intent intent = new Intent();
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The parameters travel through a static field, so it has to be set before the activity
		// starts; the result comes back under request code 1000.
		TempSaveObject.webParameter = webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
		
	/**
	 * Switches the fetcher to continue after each fetch and resumes it. Before getView has created
	 * httpFetch, this and the two methods below do nothing.
	 */
	public void doResume() {
		if (httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	public void endTask() {
		if(httpFetch != null) httpFetch.endTask();
	}

	public void doPause() {
		if (httpFetch != null) httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

	public void doFetchAction(int requestId, int result, String data) {
		// Any non-zero result is treated as a failed fetch. The existing rows stay as they are.
		if (result != 0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}

		boolean failed = false;
		try {
			// Each element of the parsed list is cast to String[]; a failed cast or parse goes to
			// the catch block and leaves the stored rows untouched.
			ArrayList newList = XmlParser.readXmlData(data);
			ArrayList datas = dataSearch.getData();
			
			// 有清除标记时，先清空已有数据
			if(dataSearch.hasClearMark()) {
				datas.clear();
			}
			
			// 追加新数据
			for (int i = 0; i < newList.size(); i++) {
				datas.add((String[]) newList.get(i));
			}
			
			if (datas.size() > 0 && !isAddList) {
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}
			
			// 返回不足8条，说明已经加载所有数据
			if (newList.size() < 8) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + datas.size() + "条。");
				dataSearch.setEnd(true);
			}
			
			// 清除标记已处理，复位
			if(dataSearch.hasClearMark()) {
				dataSearch.setClearMark(false);
			}
		} catch (Exception e) {
			Log.e("test1", String.valueOf(e.getMessage()), e);
			failed = true;
			statusBar.setText("数据加载失败");
			statusBar.setTextColor(Color.RED);
		}
		// 刷新数据
		try{
			if(adapter != null) adapter.notifyDataSetChanged();
		} catch (Exception e) { }
		// The status text stays visible only once the end is reached. Otherwise it is cleared
		// after every response that parsed.
		if (!failed && !dataSearch.isEnd()) statusBar.setText("");
	}
	
	/**
	 * Holds no rows of its own: count, items and cell contents all come from dataSearch.getData(),
	 * so any change to that list needs notifyDataSetChanged.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		private int cellPadding = 0;
		private int mh = getDip2Pix(81);  // 布局的高度
		private int cLeftMargin = getDip2Pix(70);
		
		public ListAdapter(Context ctx) {
			context = ctx;
			// Every row's icon is created from this one large-icon context on the shared uim.
			iContext = uim.newIconContext(context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
			
			cellPadding = getDip2Pix(12);
			
			// 图片的监听事件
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

		// 返回一个view（布局，里面每一个具体对象对应一项）
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] data = getItem(position);
			// The stored row is changed in place, so the first "至" in the end field becomes " - "
			// for good; later calls change it again only if another "至" is left.
			data[8] = data[8].replaceFirst("至", " - ");
			
			LinearLayout view = null;
			
			// New cells are built only when there is no recycled view; recycled ones are found
			// again by the fixed ids 1001–1008 below, so those ids must match in both paths.
			if (convertView == null) {
				view = new LinearLayout(context);
				view.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				// Example: width 1080 at density 3 gives cellPadding 36 and cellWidth 1008, so the
				// status text's left margin is 1008 − 45 − 240 = 723 px, which puts it flush right
				// inside the card.
				int cellWidth = w - cellPadding * 2;
				GradientDrawable gd = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				
				FrameLayout frameRow = new FrameLayout(context);
				frameRow.setBackground(gd);
				LinearLayout.LayoutParams pRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				pRow.topMargin = cellPadding;
				pRow.rightMargin = cellPadding;
				pRow.leftMargin = cellPadding;
				frameRow.setLayoutParams(pRow);
				view.addView(frameRow);
				
				// 头像
				FrameLayout iconLayout = uim.getIconViewById(iContext, null, data[3], data[2]);
				iconLayout.setId(1001);
				FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				p1.topMargin = getDip2Pix(17);
				p1.leftMargin = leftMargin;
				iconLayout.setLayoutParams(p1);
				frameRow.addView(iconLayout);
				
				// 姓名
				TextView txt2 = new TextView(context);
				txt2.setGravity(Gravity.CENTER_VERTICAL);
				txt2.setId(1002);
				
				txt2.setSingleLine();
				txt2.setTextColor(Color.parseColor("#454545"));
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				p.topMargin = leftMargin;
				p.leftMargin = cLeftMargin;
				txt2.setLayoutParams(p);
				txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				frameRow.addView(txt2);
				
				// 部门
				TextView txt1 = new TextView(context);
				txt1.setGravity(Gravity.CENTER_VERTICAL);
				txt1.setId(1003);
				txt1.setSingleLine();
				txt1.setTextColor(Color.parseColor("#717171"));
				FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				p2.topMargin = leftMargin + getDip2Pix(23);
				p2.leftMargin = cLeftMargin;
				txt1.setLayoutParams(p2);
				txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				frameRow.addView(txt1);				
				
				// 状态
				TextView txt3 = new TextView(context);
				txt3.setId(1004);
				txt3.setTextColor(Color.parseColor("#717171"));
				txt3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txt3.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				p3.topMargin = leftMargin;
				p3.leftMargin = cellWidth - leftMargin - getDip2Pix(80);
				txt3.setLayoutParams(p3);
				frameRow.addView(txt3);
				
				// 状态
				TextView checkResult = new TextView(context);
				// A padding of −4 px lifts the text slightly inside the 16dp badge.
				checkResult.setPadding(0, -4, 0, 0);
				checkResult.setId(1005);
				checkResult.setTextColor(Color.WHITE);
				checkResult.setGravity(Gravity.CENTER);
				checkResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				FrameLayout.LayoutParams checkResultLayout = new FrameLayout.LayoutParams(getDip2Pix(16), getDip2Pix(16));
				// The params object is attached before its margins are set; it is the same object,
				// so the margins set on the next two lines still apply.
				checkResult.setLayoutParams(checkResultLayout);
				checkResultLayout.leftMargin = cellWidth - leftMargin - getDip2Pix(16);
				checkResultLayout.topMargin = getDip2Pix(56);
				frameRow.addView(checkResult);
				
				// 会议室：（文字）
				TextView txt1_1 = new TextView(context);
				FrameLayout.LayoutParams p_1 = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
				p_1.leftMargin = leftMargin;
				p_1.topMargin = getDip2Pix(71);
				txt1_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt1_1.setTextColor(Color.parseColor("#909090"));
				txt1_1.setLayoutParams(p_1);
				frameRow.addView(txt1_1);
				
				txt1_1.setText("会议室：");
				
				// 会议室：（内容）
				LetterSpacingTextView txt1_2 = new LetterSpacingTextView(context);
				txt1_2.setLetterSpacing(1.1f); // 会议室中间留一点空隙
				txt1_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				txt1_2.setId(1006);

				FrameLayout.LayoutParams p_2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				p_2.leftMargin = getDip2Pix(93);
				p_2.topMargin = getDip2Pix(71);
				txt1_2.setLayoutParams(p_2);
				txt1_2.setTextColor(Color.parseColor("#505050"));
				frameRow.addView(txt1_2);
				
				// 起止时间：（文字）
				TextView txt1_3 = new TextView(context);
				FrameLayout.LayoutParams p_3 = new FrameLayout.LayoutParams(getDip2Pix(75), getDip2Pix(20));
				p_3.leftMargin = leftMargin;
				p_3.topMargin = getDip2Pix(98);
				txt1_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt1_3.setTextColor(Color.parseColor("#909090"));
				txt1_3.setLayoutParams(p_3);
				frameRow.addView(txt1_3);
				
				txt1_3.setText("起止时间：");
				
				// 起止时间：（内容）
				LetterSpacingTextView txt1_4 = new LetterSpacingTextView(context);
				txt1_4.setLetterSpacing(1.1f); // 文字中间留一点空隙
				txt1_4.setId(1007);
				FrameLayout.LayoutParams p_4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getDip2Pix(20));
				p_4.leftMargin = getDip2Pix(93);
				p_4.topMargin = getDip2Pix(98);
				txt1_4.setLayoutParams(p_4);
				txt1_4.setTextColor(Color.parseColor("#505050"));
				txt1_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				frameRow.addView(txt1_4);
				
				// 描述信息
				LetterSpacingTextView txt4 = new LetterSpacingTextView(context);
				txt4.setLetterSpacing(1.5f);  // 文字间隙
				txt4.setId(1008);
				txt4.setMaxLines(3);
				txt4.setEllipsize(TextUtils.TruncateAt.END);
				txt4.setTextColor(Color.parseColor("#505050"));
				txt4.setLineSpacing(0f, 1.2f);
				FrameLayout.LayoutParams p4 = new FrameLayout.LayoutParams(txtWidth, LayoutParams.WRAP_CONTENT);
				p4.leftMargin = leftMargin;
				p4.topMargin = getDip2Pix(125);
				p4.bottomMargin = getDip2Pix(12); // 防止字显示不完
				txt4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				txt4.setLayoutParams(p4);
				frameRow.addView(txt4);
			} else {
				view = (LinearLayout) convertView;
			}
			
			// In both paths child 0 is the card FrameLayout.
			FrameLayout frameRow = (FrameLayout) view.getChildAt(0);
			// 头像
			FrameLayout iconLayout = (FrameLayout) frameRow.findViewById(1001);
			// Passing the existing icon view lets uim update it for the new row's fields 3 and 2.
			iconLayout = uim.getIconViewById(iContext, iconLayout, data[3], data[2]);
			
			// 姓名
			TextView txt1 = (TextView) frameRow.findViewById(1002);
			txt1.setText(data[1]);
			
			// 部门
			TextView txt2 = (TextView) frameRow.findViewById(1003);
			txt2.setText(data[6]);
			
			// 状态
			TextView txt3 = (TextView) frameRow.findViewById(1004);
			txt3.setText(data[4]);
			
			// 状态
			TextView checkResult = (TextView) frameRow.findViewById(1005);
			// UITools decides the badge's look from field 5.
			UITools.setCheckStatus(checkResult, data[5]);
			
			// 会议室：（内容）
			TextView txt1_2 = (TextView) frameRow.findViewById(1006);
			txt1_2.setText(data[9]);
			
			// 起止时间：（内容）
			TextView txt1_4 = (TextView) frameRow.findViewById(1007);
			txt1_4.setText(data[7] + " - " + data[8]);
			
			// 描述信息
			TextView txt4 = (TextView) frameRow.findViewById(1008);
			txt4.setText(data[10]);

			// 记录位置，供点击事件使用
			view.setTag(position);
			return view;
		}
	}

	/**
	 * Rounds to the nearest pixel: 15dp at density 2.75 is 41.25 + 0.5 = 41.75, which becomes 41.
	 */
	public int getDip2Pix(double dp) {
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Goes back to the base url, which drops the index parameter, so the first page is fetched
	 * again. The old rows stay on screen until the reply arrives and clears them.
	 */
	public void refresh() {
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}
	
    // 当内容改变时要，过滤列表中的内容
    private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dataSearch.setFilter(s.toString());

			try{
				if(adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) { }
			
			if(dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}
		}
    };
    
    // 搜索事件
    private CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String key) {
			// Blank keys are ignored, so clearing the field does not send an empty search.
			if(key.trim().equals("")) return;
			
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			// Earlier parameters are dropped first, so only the current key is sent, and it goes
			// to the base url without an index.
			httpFetch.addParamAndValue("key", key);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
    };
    
    // 取消搜索，不搜索
    private CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			dataSearch.setMethod(0);			
			try{
				if(adapter != null) adapter.notifyDataSetChanged();
			} catch (Exception e) { }
			
			httpFetch.removeParams();
			// 恢复到搜索前的页面，需要设置
			if(dataSearch.isEnd()) statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
		}
    };  
}
