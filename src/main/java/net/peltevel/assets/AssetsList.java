/*
 * Builds and drives a scrolling list of asset records: getView assembles a header, a search bar, a
 * ListView and a footer status line, then starts an HttpFetch whose replies arrive in
 * doFetchAction. Each reply is parsed from XML into String[] rows appended to the list held by
 * dataSearch, which ListAdapter reads for every row; rows are read at columns 0 (the guid) through
 * 8 (comma-separated image ids). Stopping a scroll with the footer in view requests the next page
 * by appending the current row count as an index, until a reply brings fewer than eight rows.
 * Tapping a row opens AssetsDetailActivity and its result patches that row; tapping a row's QR box
 * downloads an image on a worker thread and passes it through the main-thread handler to a
 * full-screen overlay that the back key or a close button hides. getView must run first, since it
 * stores the display scale and creates the views and fetcher that the other methods use.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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
import net.peltevel.image.A_ImageDownload;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;
import net.peltevel.view.RoundedImageView;

public class AssetsList implements HttpFetchAction, I_AssetsList {
	/**
	 * Replaced by the constructor argument; it is also the base to which the scroll handler
	 * appends &index= for later pages, and the url refresh reloads.
	 */
	private String url = "1.xml?idx=2";
	private Activity activity = null;
	private int screenWidth = 0, screenHeight = 0;
	/**
	 * Owns the row list shared by the adapter, the fetch callback, the search listeners, the QR
	 * click and onActivityResult; its clear mark, end flag and filter steer those paths.
	 */
	private DataSearch dataSearch = new DataSearch(0, new int[] {2});	// 资产列表数据
	private LinearLayout main = null;
	private ListView listView = null;							// 数据列表
	private ListAdapter adapter = null;							// 列表适配器
	private HttpFetch httpFetch = null;
	private TopNavigator header = null;							// 页头
	private TextView statusBar = null;							// 加载数据状态条
	private int leftMargin = 0;									// 列表左右边间隔
	private FrameLayout searchView = null;						// 查询栏
	/**
	 * Width of the multi-line description in each row, set in getView as screen width minus 60dp;
	 * at density 3 on a 1080px screen it is 1080-180=900 pixels.
	 */
	private int txtWidth = 0;
	
	private String guid = null;
	private String zcName = null;
	
	/**
	 * Hides the soft keyboard for the clicked view's window before finishing the activity, so a
	 * keyboard opened by the search bar is closed on exit.
	 */
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);	
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
			activity.finish();
		}
	};
	
	/**
	 * Only stores its arguments; nothing is built until getView runs. A null zcName is replaced in
	 * getView by a default title, and the same name is passed on to the detail page.
	 */
	public AssetsList(String url, String guid, String zcName) {
		this.url = url;
		this.guid = guid;
		this.zcName = zcName;
	}
	
	@Override
	public View getView(Activity activity) {
		// Later calls return the tree already built, so views, adapter and fetcher are created
		// once and a different activity passed later is ignored.
		if (main!=null) return main;
		this.activity = activity;
		
		screenWidth = this.activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		
		// The density must be stored before any getDip2Pix call; txtWidth, leftMargin, the adapter
		// constructor and every row layout convert through it.
		scale = this.activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = screenWidth-getDip2Pix(60);
		
		leftMargin = getDip2Pix(15);
		
		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth,LinearLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(lp);
		//====== 设置页头 ======//
		header = TopNavigator.getTopNavigator(activity);
		header.setBackName(" ",false);
		if (this.zcName==null) this.zcName="资产列表";
		header.setTitle(this.zcName);
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		
		// Header height, used to size the list to the screen height remaining below it.
		int top = header.getHeight();
		//=========================//
		int id = 9001;
		listView = new ListView(activity);
		listView.setId(id);
		LinearLayout layout = new LinearLayout(activity);
		// The search bar is built against the header and the list, and its head view becomes the
		// list's first header row; its text and cancel events drive the filter listeners below.
		CySearchBar searchBar = new CySearchBar(activity,header,listView);
		searchBar.setOnTextchangeListener(textchangeListener);
		searchBar.setOnCancelListener(cancelListener);
		searchView = (FrameLayout)searchBar.getHeadView();
		layout.addView(searchView);
		layout.setBackgroundColor(Color.parseColor("#E7E7E7"));
		// Adding a header shifts list positions by one, which is why the click handler works with
		// the item id rather than the position.
		listView.addHeaderView(layout);
		listView.setHeaderDividersEnabled(false);
		listView.setSelector(new ColorDrawable());			// 去除选择背景
		
		adapter = new ListAdapter(activity);				// 设置适配器
		listView.setAdapter(adapter);
		
		// List height is the screen height minus the header, for example 2340-168=2172 pixels.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(screenWidth,(screenHeight - top));
		listView.setLayoutParams(lp1);
		listView.setDivider(null);
		
		// 状态条
		FrameLayout layout1 = new FrameLayout(activity);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.height = getDip2Pix(MainPageActivity.bottomNavigator+70);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(lp2);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));
		layout1.addView(statusBar);
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		// The status line is the list's footer and so its last position; the scroll handler's test
		// against getCount()-1 therefore fires when this footer is the last visible item.
		listView.addFooterView(layout1);
		listView.setFooterDividersEnabled(false);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				ArrayList<String[]> data = dataSearch.getData();
				// 页头和页脚的 id 为 -1
				if (data==null || itemId<0 || itemId>=data.size()) return;
				// getItemId returns the adapter position, so the item id is the index into the
				// data list; it is kept so onActivityResult knows which row to update.
				selectedIndex = (int)itemId;
				String[] value = data.get(selectedIndex);
				// Columns 0 to 8 of the row go to the detail page as extras, together with the
				// list title as zcmc.
				Intent intent = new Intent();
				intent.putExtra("guid", value[0]);
				intent.putExtra("zcmc",zcName);
				intent.putExtra("zcbh", value[1]);
				intent.putExtra("zczt", value[2]);
				intent.putExtra("xh", value[3]);
				intent.putExtra("je", value[4]);
				intent.putExtra("gsr", value[5]);
				intent.putExtra("wz", value[6]);
				intent.putExtra("ms", value[7]);
				intent.putExtra("imgIds", value[8]);
				
				intent.setClass(activity.getBaseContext(), AssetsDetailActivity.class);
				// Request code 1011 is the one onActivityResult checks before applying edits.
				activity.startActivityForResult(intent,1011);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
		});
		
		// The first page is fetched from the base url without an index; its reply arrives in
		// doFetchAction through the HttpFetchAction interface.
		httpFetch = new HttpFetch(url,this,1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();
		
		main.addView(listView);
		ViewSizeObserve.createViewSizeObserve(main,id,top);
		return main;
	}
	
	/**
	 * Switches the fetcher to CONTINUE_AFTER_FETCH and resumes it, while doPause sets it back to
	 * WAIT_AFTER_FETCH; both, like endTask, do nothing before getView has created the fetcher.
	 */
	public void doResume() {
		if (httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	@Override
	public void endTask() {
		if (httpFetch!=null) {
			httpFetch.endTask();
		}
	}
	
	public void doPause() {
		if (httpFetch!=null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}
	
	/**
	 * Set once the scroll listener is attached, so it is attached only once and only after the
	 * first non-empty result; an empty list never triggers paging.
	 */
	private boolean isAddList = false;

	@Override
	public void doFetchAction(int type, int ret, String xmlData) {
		if (ret!=0) {	// 获取数据失败
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		// An empty body is reported and the parse below is skipped.
		if (xmlData==null || "".equals(xmlData)) {
			statusBar.setTextColor(Color.parseColor("#D00000"));
			statusBar.setText("服务器端不支持当前功能的使用");
			return;
		}
		
		try {
			ArrayList<String[]> inputData = XmlParser.readXmlData(xmlData);
			ArrayList<String[]> data = dataSearch.getData();
			// The clear mark is set by refresh; clearing here, after the new page has arrived,
			// keeps the old rows on screen until their replacement is ready.
			if (dataSearch.hasClearMark()) {
				data.clear();
			}
			for (int i=0;i<inputData.size();i++) {
				data.add(inputData.get(i));
			}
			if (data.size()>0 && !this.isAddList) {
				listView.setOnScrollListener(listScroll);	// 数据非空的情况下才滚动显示数据
				isAddList = true;
			}
			
			if (inputData.size()<8) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+data.size()+"条。");
				dataSearch.setEnd(true);
			}
			// The mark is reset only after a successful parse; if parsing throws, it stays set and
			// the next good reply still clears the old rows.
			if (dataSearch.hasClearMark()) dataSearch.setClearMark(false);
		} catch (Exception e) {
			android.util.Log.e("test1",String.valueOf(e.getMessage()));
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
			return;
		}
		
		try {
			if (adapter!=null) {
				// Exceptions from the redraw are swallowed so the footer update below still runs.
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {}
		
		// While paging continues the loading text is cleared; once it has ended, the total-count
		// message set above stays.
		if (!dataSearch.isEnd()) statusBar.setText("");
	}
	
	/**
	 * True while a QR image download is pending; showQrImage sets it before starting the thread
	 * and the thread clears it when done, so taps in between are ignored.
	 */
	private boolean isInDownload = false;
	/**
	 * Pages in more data: when scrolling stops with the footer as the last visible position, it
	 * shows the loading text and points the fetcher at the base url plus &index= the current row
	 * count, for example &index=16 after two pages of 8. Nothing happens once dataSearch reports
	 * the end.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener(){
		boolean flag = false;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (dataSearch.isEnd()) return;		// 全部加载完成
			switch (scrollState) {
				case SCROLL_STATE_IDLE: {// 当屏幕停止滚动时为滚动状态 SCROLL_STATE_IDLE = 0 
					if (listView.getLastVisiblePosition() == (listView.getCount() - 1)){
						statusBar.setTextColor(Color.parseColor("#a0a0a0"));
						statusBar.setText("数据加载中...");
						httpFetch.changeFetchUrl(AssetsList.this.url+"&index="+dataSearch.getData().size());
						httpFetch.doResume();
					}
					
					listView.getFirstVisiblePosition();
					break;
				}
				case SCROLL_STATE_TOUCH_SCROLL: {// 手指拖动屏幕滚动时 SCROLL_STATE_TOUCH_SCROLL = 1
					break;
				}
				case SCROLL_STATE_FLING: {// 迅速滚动屏幕时 SCROLL_STATE_FLING = 2
					break;
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
                // 已经滚动到最后一行
                if (!flag) {
                    flag = true;
                }
            } else {
                flag = false;
            }
		}
	};
	
	/**
	 * @ 列表数据适配器
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private A_ImageDownload imageDownload = null;
		private int cellPadding = 0;
		/**
		 * lx is the left edge of value texts and wx their width: lx = leftMargin + 74dp, wx =
		 * screen width - lx - leftMargin - cellPadding. At density 3 on 1080px, lx = 45+222 = 267
		 * and wx = 1080-267-45-36 = 732.
		 */
		private int lx = 0,wx=0;
		/**
		 * Called by the thumbnail downloader; on success it posts message 100 so the list is
		 * redrawn on the main thread and getView asks for the thumbnail again. Failures are
		 * ignored and the placeholder stays.
		 */
		private final A_ImageDownload.CallbackListener callbackListener = new A_ImageDownload.CallbackListener() {
			@Override
			public void notifyFinishDownload(boolean isSuccess) {
				if (!isSuccess) return;
				Message message = handler.obtainMessage();
				message.what = 100;
				handler.sendMessage(message);
			}
		};
		
		public ListAdapter(Context context) {
			this.context = context;
			cellPadding = getDip2Pix(12);
			lx = leftMargin+getDip2Pix(74);
			this.wx = screenWidth-this.lx-leftMargin-cellPadding;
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
		public long getItemId(int position) {
			// Returns the data index itself; the item click handler relies on this to index the
			// data list.
			return position;
		}

		@Override
		public View getView(int index, View view, ViewGroup view_group) {
			String[] value = getItem(index);
			LinearLayout layout = null;
			FrameLayout layout1 = null;
			if (view==null) {
				layout = new LinearLayout(context);
				layout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				GradientDrawable bg = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				layout1 = new FrameLayout(context);
				layout1.setBackground(bg);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				lp1.topMargin = cellPadding;
				lp1.rightMargin = cellPadding;
				lp1.leftMargin = cellPadding;
				layout1.setLayoutParams(lp1);
				
				layout.addView(layout1);
				// =============栏目1：资产名称和状态=========
				int theTagId = 1001;
				int tx = getDip2Pix(15);
				
				TextView txt1 = new TextView(context);

				txt1.setId(theTagId);theTagId++;
				txt1.setMaxLines(1);
				txt1.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(getDip2Pix(220),getDip2Pix(20));
				lp2.leftMargin = leftMargin;
				lp2.topMargin = tx-getDip2Pix(1);
				txt1.setLayoutParams(lp2);
				txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				layout1.addView(txt1);
				// 状态栏
				TextView txt2 = new TextView(context);
				txt2.setId(theTagId);theTagId++;
				txt2.setGravity(Gravity.END);
				txt2.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(getDip2Pix(90),getDip2Pix(20));
				// Status text is right-aligned in a 90dp box whose left edge is the screen width
				// minus 185dp.
				lp3.leftMargin = screenWidth-getDip2Pix(185);
				lp3.topMargin = tx;
				txt2.setLayoutParams(lp3);
				txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				layout1.addView(txt2);
				
				// 二维码栏
				LinearLayout qrLayout = new LinearLayout(context);
				FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(getDip2Pix(44), getDip2Pix(44));
				lp5.topMargin = 0;
				// The QR area is a 44dp clickable box starting 75dp from the screen's right edge;
				// its click handler walks two parents up to the row to read the row's index tag.
				lp5.leftMargin = screenWidth-getDip2Pix(75);
				qrLayout.setLayoutParams(lp5);
				layout1.addView(qrLayout);
				qrLayout.setOnClickListener(qrClickAction);
				
				ImageView qrImg = new ImageView(context);
				qrImg.setImageResource(R.drawable.qrx);
				LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(getDip2Pix(24),getDip2Pix(24));
				lp7.topMargin = getDip2Pix(10);
				lp7.leftMargin = getDip2Pix(2);
				qrImg.setLayoutParams(lp7);
				qrLayout.addView(qrImg);
				
				ImageView arrowImg = new ImageView(context);
				arrowImg.setImageResource(R.drawable.sarrow1);
				LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(getDip2Pix(18),getDip2Pix(18));
				lp8.topMargin = getDip2Pix(13);
				arrowImg.setLayoutParams(lp8);
				qrLayout.addView(arrowImg);
				//===========================
				// 分隔线
				View line = new View(context);
				FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,getDip2Pix((float)0.5));
				lp4.leftMargin = 0;
				// The separator sits 28dp below the first line's top offset; the labelled lines
				// then follow at 53, 81, 109 and 137dp, 28dp apart, with the description at 165dp.
				lp4.topMargin = tx+getDip2Pix(28);
				line.setLayoutParams(lp4);
				line.setBackgroundColor(Color.parseColor("#F0F0F0"));
				layout1.addView(line);
				
				//============== 资产型号
				int tx1 = tx+getDip2Pix(38);
				TextView textView = new TextView(context);	// 标题
				textView.setMaxLines(1);
				textView.setTextColor(Color.parseColor("#909090"));
				lp3 = new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp3.leftMargin = leftMargin;
				lp3.topMargin = tx1;
				textView.setLayoutParams(lp3);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				textView.setText("资产型号：");
				layout1.addView(textView);
				
				LetterSpacingTextView view1 = new LetterSpacingTextView(context);	// 内容
				view1.setLetterSpacing(1.5f);
				view1.setId(theTagId);theTagId++;
				view1.setMaxLines(1);
				view1.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(wx,getDip2Pix(20));
				lp6.leftMargin = lx;
				lp6.topMargin =	tx+getDip2Pix(38);
				view1.setLayoutParams(lp6);
				view1.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layout1.addView(view1);
				
				// ==================资产图片
				int imgWidth = getDip2Pix(80), imgHeight=getDip2Pix(80);
				// The 80dp thumbnail frame starts 58dp down and 115dp from the screen's right
				// edge; the 76dp image inside is inset 2dp, leaving a 2dp edge of the frame's
				// background around it.
				int top = getDip2Pix(58);
				int lf = (screenWidth-getDip2Pix(115));
				
				Drawable border = UITools.createShape(getDip2Pix(10), "#F7F7F7");
				LinearLayout imgFrame = new LinearLayout(context);
				FrameLayout.LayoutParams imgFrameParams = new FrameLayout.LayoutParams(imgWidth,imgHeight);
				imgFrameParams.leftMargin = lf;
				imgFrameParams.topMargin = top;
				imgFrame.setLayoutParams(imgFrameParams);
				imgFrame.setBackground(border);
				layout1.addView(imgFrame);
				
				RoundedImageView image = new RoundedImageView(context);
				image.setBgColor(Color.parseColor("#F7F7F7"));
				image.setRadius(getDip2Pix(10));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setId(901);
				FrameLayout.LayoutParams imgParams1 = new FrameLayout.LayoutParams(getDip2Pix(76),getDip2Pix(76));
				imgParams1.leftMargin = getDip2Pix(2);
				imgParams1.topMargin = getDip2Pix(2);
				image.setLayoutParams(imgParams1);
				imgFrame.addView(image);
				
				//============= 金额
				tx = getDip2Pix(81);
				textView = new TextView(context);	// 标题
				textView.setMaxLines(1);
				textView.setTextColor(Color.parseColor("#909090"));
				lp3 = new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp3.leftMargin = leftMargin;
				lp3.topMargin = tx;
				textView.setLayoutParams(lp3);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				textView.setText("金额：");
				layout1.addView(textView);

				view1 = new LetterSpacingTextView(context);	// 内容
				view1.setLetterSpacing(1.5f);
				view1.setId(theTagId);theTagId++;
				view1.setMaxLines(1);
				view1.setTextColor(Color.parseColor("#505050"));
				lp6 = new FrameLayout.LayoutParams(wx,getDip2Pix(20));
				lp6.leftMargin = lx;
				lp6.topMargin =	tx;
				view1.setLayoutParams(lp6);
				view1.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layout1.addView(view1);
				
				
				//============= 归属人
				tx = getDip2Pix(109);
				
				textView = new TextView(context);	// 标题
				textView.setMaxLines(1);
				textView.setTextColor(Color.parseColor("#909090"));
				lp3 = new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp3.leftMargin = leftMargin;
				lp3.topMargin = tx;
				textView.setLayoutParams(lp3);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				textView.setText("归属人：");
				layout1.addView(textView);
				
				view1 = new LetterSpacingTextView(context);	// 内容
				view1.setSingleLine();
				view1.setEllipsize(TextUtils.TruncateAt.END);
				view1.setLetterSpacing(1.5f);
				view1.setId(theTagId);theTagId++;
				view1.setMaxLines(1);
				view1.setTextColor(Color.parseColor("#505050"));
				// The owner line ends with an ellipsis and uses its own width, screen width - lx -
				// 2*cellPadding - 80dp; at density 3 on 1080px that is 1080-267-72-240 = 501
				// pixels.
				int mx = screenWidth-lx-cellPadding*2-getDip2Pix(80);
				lp6 = new FrameLayout.LayoutParams(mx,getDip2Pix(20));
				lp6.leftMargin = lx;
				lp6.topMargin =	tx;
				view1.setLayoutParams(lp6);
				view1.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layout1.addView(view1);
				
				//============= 存放地点
				tx = getDip2Pix(137);
				
				textView = new TextView(context);	// 标题
				textView.setMaxLines(1);
				textView.setTextColor(Color.parseColor("#909090"));
				lp3 = new FrameLayout.LayoutParams(getDip2Pix(80),getDip2Pix(20));
				lp3.leftMargin = leftMargin;
				lp3.topMargin = tx;
				textView.setLayoutParams(lp3);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				textView.setText("存放地点：");
				layout1.addView(textView);
				
				view1 = new LetterSpacingTextView(context);	// 内容
				view1.setLetterSpacing(1.5f);
				view1.setId(theTagId);theTagId++;
				view1.setMaxLines(1);
				view1.setTextColor(Color.parseColor("#505050"));
				lp6 = new FrameLayout.LayoutParams(wx,getDip2Pix(20));
				lp6.leftMargin = lx;
				lp6.topMargin =	tx;
				view1.setLayoutParams(lp6);
				view1.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layout1.addView(view1);
				
				//============= 描述
				tx = getDip2Pix(165);
				
				
				view1 = new LetterSpacingTextView(context);	// 内容
				view1.setLetterSpacing(1.5f);
				view1.setId(theTagId);theTagId++;
				view1.setMaxLines(3);
				view1.setEllipsize(TextUtils.TruncateAt.END);
				view1.setTextColor(Color.parseColor("#505050"));
				view1.setLineSpacing(0, 1.2f);
				// The description spans txtWidth from the left margin and wraps to at most 3
				// lines, ending with an ellipsis when longer.
				lp6 = new FrameLayout.LayoutParams(txtWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
				lp6.leftMargin = leftMargin;
				lp6.topMargin =	tx;
				lp6.bottomMargin = getDip2Pix(12);
				view1.setLayoutParams(lp6);
				view1.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layout1.addView(view1);
			}
			else {
				layout = (LinearLayout) view;
			}
			
			// The card is child 0 of the row, as built above; the index tag set here is what the
			// QR click handler reads.
			layout1 = (FrameLayout)layout.getChildAt(0);
			layout.setTag(Integer.valueOf(index));
			// 资产编号标题
			TextView txt = (TextView)layout1.findViewById(1001);
			txt.setText(value[1]);
			// 资产状态
			TextView txtStatus = (TextView)layout1.findViewById(1002);
			String status = value[2];
			// A leading R or B only selects a color and is stripped before display, so R-prefixed
			// text shows without its first letter in dark red and B-prefixed text in dark blue;
			// any other status, including an empty one, is shown as is in gray.
			if (status.startsWith("R")) {
				txtStatus.setTextColor(Color.parseColor("#B00000"));
				status = status.substring(1);
			}
			else if (status.startsWith("B")) {
				txtStatus.setTextColor(Color.parseColor("#0000B0"));
				status = status.substring(1);
			}
			else
				txtStatus.setTextColor(Color.parseColor("#909090"));
			txtStatus.setText(status);
			
			// 型号
			LetterSpacingTextView txtXh = (LetterSpacingTextView)layout1.findViewById(1003);
			txtXh.setText(value[3]);
			
			// 图片
			Bitmap bitmap = null;
			ImageView imgView = (ImageView)layout1.findViewById(901);
			// Column 8 holds comma-separated image ids and only the first is used for the
			// thumbnail; the downloader is created on first need and wired to callbackListener. An
			// empty or null column, or a null thumbnail, shows the gray placeholder.
			String images = value[8];
			if (images!=null && images.length()>0 ){
				if (imageDownload==null) {
					imageDownload = new AssetsImageDownload();
					imageDownload.setCallbackListener(callbackListener);
				}
				String[] imgs = images.split(",");
				bitmap = imageDownload.getThumbnail(imgs[0]);
			}
			if (bitmap==null) {
				imgView.setImageResource(R.drawable.graypic);
			}
			else
				imgView.setImageBitmap(bitmap);
			// 金额
			
			LetterSpacingTextView txtJe = (LetterSpacingTextView)layout1.findViewById(1004);
			txtJe.setText(value[4]);
			// 归属人
			
			LetterSpacingTextView txtGsry = (LetterSpacingTextView)layout1.findViewById(1005);
			txtGsry.setText(value[5]);
			// 存放地点
			LetterSpacingTextView txtWz = (LetterSpacingTextView)layout1.findViewById(1006);
			txtWz.setText(value[6]);
			// 描述
			LetterSpacingTextView txtMs = (LetterSpacingTextView)layout1.findViewById(1007);
			txtMs.setText(value[7]);
			return layout;
		}
	}
	
	// 下载图片
	class ImageDownload extends Thread {
		private String fileUrl = null;
		
		ByteArrayOutputStream output = null;
		
		@Override
		public void run() {
			isInDownload = true;
			HttpURLConnection conn = null;
			InputStream inStream = null;
			try {
				conn = (HttpURLConnection)(new URL(fileUrl).openConnection());
				conn.setDoOutput(false);
				// Only connecting is bounded, at 5000 ms; no read timeout is set here.
				conn.setConnectTimeout(5000);
				String cook = LoginAction.getInstance().getCookie();
				if (cook!=null) {
					conn.setRequestProperty("Cookie", cook);
				}
				inStream = conn.getInputStream();
				Bitmap image = BitmapFactory.decodeStream(inStream);
				Message message = handler.obtainMessage();
				message.what = 90;
				message.obj = image;
				handler.sendMessage(message);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inStream!=null) {
					try {
						inStream.close();
					} catch (IOException e) {}
				}
				if (conn!=null) conn.disconnect();
			}
			isInDownload = false;
		}
	}
	
	private float scale = 0;
	/**
	 * Converts dp to pixels with the density stored in getView, rounding to nearest: 15dp at
	 * density 2.625 gives 39.375+0.5, truncated to 39. Before getView runs scale is 0, so every
	 * result is 0.
	 */
	public int getDip2Pix(double dip) {
		return (int)(dip*scale+0.5);
	}
	
	/**
	 * Bound to the main looper so the worker thread's bitmap and the thumbnail callback reach
	 * views on the UI thread. Message 90 carries a bitmap for the QR overlay and is dropped when
	 * null; message 100 only redraws the list.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()){   
		@Override       
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 90: {		// 图片
					Bitmap bitmap = (Bitmap)msg.obj;
					if (bitmap==null) return;
					createImageView(bitmap);
					break;
				}
				case 100: {			// 刷新列表数据
					try {
						if (adapter!=null)adapter.notifyDataSetChanged();
					} catch (Exception e) {}
					break;
				}
			}
		}
	};
	
	// =============> 以下是二维码图片 处理的变量和函数 <=================
	private final View.OnClickListener qrClickAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View parent = (View)v.getParent().getParent();
			Integer index = (Integer)parent.getTag();
			ArrayList<String[]> data = dataSearch.getData();
			if (index>=data.size()) return;
			String[] value = data.get(index);
			showQrImage(value[0]);
		}
	};
	
	/**
	 * Created on the first image and then kept; closing only hides it, and later images reuse it
	 * through the image id 9006.
	 */
	private FrameLayout qrMainView = null;
	/**
	 * The first call builds a white full-screen overlay over the activity content with a close
	 * button and a centered 300dp image; later calls make it visible again and swap the bitmap.
	 */
	private void createImageView(Bitmap bitmap) {
		ImageView image = null;
		if (qrMainView==null) {
			qrMainView = new FrameLayout(activity);
			qrMainView.setBackgroundColor(Color.WHITE);
			FrameLayout.LayoutParams lp =new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			activity.addContentView(qrMainView, lp);
		
			// 关闭按钮
			int padding = getDip2Pix(10);
			ImageView closeBtn = new ImageView(activity);
			closeBtn.setPadding(padding, padding, padding, padding);
			Drawable bg = UITools.createShape(getDip2Pix(10), "#FFFFFF");
			closeBtn.setBackground(bg);
			closeBtn.setImageResource(R.drawable.mark1);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(getDip2Pix(30), getDip2Pix(30));
			lp2.leftMargin = getDip2Pix(10);
			lp2.topMargin = getDip2Pix(25);
			closeBtn.setLayoutParams(lp2);
			qrMainView.addView(closeBtn);
			closeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					closeQrImage();
				}
			});
			
			image = new ImageView(activity);
			image.setId(9006);
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(getDip2Pix(300), getDip2Pix(300));
			lp1.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
			image.setLayoutParams(lp1);
			qrMainView.addView(image);
		}
		else {
			qrMainView.setVisibility(View.VISIBLE);
			image = (ImageView)qrMainView.findViewById(9006);
		}
		image.setImageBitmap(bitmap);
	}
	
	@Override
	public boolean doKeyBack() {
		if (qrMainView!=null && qrMainView.getVisibility()==View.VISIBLE) {
			closeQrImage();
			return false;
		}
		return true;
	}

	/**
	 * Only hides the overlay; both callers reach it only after the overlay has been created.
	 */
	private void closeQrImage() {
		qrMainView.setVisibility(View.GONE);
	}
	
	/**
	 * Ignores the request while another download is pending. The url is Parameter.SERVER_URL with
	 * its last four characters removed, followed by the QR page path and the guid. The flag is set
	 * here as well as in run, so a second tap before the thread starts is also refused.
	 */
	private void showQrImage(final String guid) {
		if (isInDownload) return;
		String fileUrl = Parameter.SERVER_URL.substring(0,Parameter.SERVER_URL.length()-4)+"/innet/assets/qrimage.jsp?guid="+guid;
		ImageDownload imgDownload = new ImageDownload();
		imgDownload.fileUrl = fileUrl;
		isInDownload = true;
		imgDownload.start();
	}
	
	// 刷新列表
	public void refresh() {
		dataSearch.setClearMark(true);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}
	
	// ===================== 搜索框相关对象 =====================//
	private CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener (){
		@Override
		public void onTextChanged(CharSequence c, int start, int before, int count) {
			dataSearch.setFilter(c.toString());
			try {
				if (adapter!=null)adapter.notifyDataSetChanged();
			} catch (Exception e) {}
			if (dataSearch.isEnd()) 
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			else {
				statusBar.setText("");
			}
		}
	};
	
	// 取消搜索框事件
	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener () {
		@Override
		public void cancel() {
			dataSearch.setMethod(0);
			try {
				if (adapter!=null)adapter.notifyDataSetChanged();
			} catch (Exception e) {}
			httpFetch.removeParams();		// 移除参数
			if (dataSearch.isEnd()) 
				statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
			
		}
	};
	
	// 向资产详情页传值相关变量
	private int selectedIndex = -1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data==null) return;
		if (requestCode==1011 && resultCode==4000) {			// 修改了资产数据，刷新数据
			String imgStr = data.getStringExtra("imgIds");
			String code = data.getStringExtra("zcbh");
			imgStr=("".equals(imgStr))?null:imgStr;
			
			dataSearch.updateData(selectedIndex, 8, imgStr);
			String[] value = dataSearch.getData().get(selectedIndex);
			if (code!=null && !value[1].equals(code)) {
				dataSearch.updateData(selectedIndex, 1, code);
			}
			
			try {
				if (adapter!=null)adapter.notifyDataSetChanged();
			} catch (Exception e) {}
		}
	}
}
