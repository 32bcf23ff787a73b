/*
 * Builds a scrolling list of process-template groups fetched over HTTP; each row shows a group
 * title and up to eight tappable shortcuts in a grid of four columns and two lines. getView
 * creates the view tree once and starts the fetch. doFetchAction appends parsed XML rows to the
 * list from dataSearch.getData(), which ListAdapter reads as its source. Tapping a shortcut opens
 * that template in MainWebActivity, with ProcSendButton as the right-hand header view. getView
 * must run before getDip2Pix, resetHeight or show, because it sets the display scale and creates
 * main.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.DataSearch;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

public class ProcNewList implements HttpFetchAction, I_ProcList {

	private final static String FETCH_URL 	   = "fetch/processnewxml.jsp";
	private Activity activity;

	private int w = 0, h = 0;
	private DataSearch dataSearch = new DataSearch(5, new int[]{1,4});
	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftContentMargin = 0;

	public void setProcessId(String processId) {
	}

	/**
	 * Maps the third comma field of a shortcut to its icon; any key not listed here falls back to
	 * h_task in the adapter.
	 */
	private HashMap<String, Integer> sysIcons = new HashMap<String, Integer>();
	private void initSysIcons() {
		sysIcons.put("qjsq", R.drawable.h_qjsq);
		sysIcons.put("kqbk", R.drawable.h_kqbk);
		sysIcons.put("jbsq", R.drawable.h_jbsq);
		sysIcons.put("ccsq", R.drawable.h_ccsq);
		sysIcons.put("wcgg", R.drawable.h_wcgg);
		sysIcons.put("fybx", R.drawable.h_fybx);

		sysIcons.put("jksq", R.drawable.h_jksq);
		sysIcons.put("hkgl", R.drawable.h_hkgl);
		sysIcons.put("kxzf", R.drawable.h_kxzf);
		sysIcons.put("ycsq", R.drawable.h_ycsq);
		sysIcons.put("zzsq", R.drawable.h_zzsq);
		sysIcons.put("yzsq", R.drawable.h_yzsq);

		sysIcons.put("hyssq", R.drawable.h_hyssq);
		sysIcons.put("mpsq", R.drawable.h_mpsq);
		sysIcons.put("htgl", R.drawable.h_htgl);
		sysIcons.put("yrsq", R.drawable.h_yrsq);
		sysIcons.put("rzsq", R.drawable.h_rzsq);
		sysIcons.put("zzsp", R.drawable.h_zzsp);
		
		sysIcons.put("ddsq", R.drawable.h_ddsq);
		sysIcons.put("txsq", R.drawable.h_txsq);
		sysIcons.put("lzsq", R.drawable.h_lzsq);
		sysIcons.put("ctsq", R.drawable.h_ctsq);
		sysIcons.put("pxsq", R.drawable.h_pxsq);
		sysIcons.put("gzgtd", R.drawable.h_gzgtd);
		sysIcons.put("task", R.drawable.h_task);
	}

	public ListView getListView() {
		return this.listView;
	}

	/**
	 * Returns the cached layout on later calls, so the activity and height passed then are
	 * ignored. A height of -1 means the full screen height in pixels.
	 */
	public View getView(Activity activity, int height) {

		if (main != null)
			return main;

		initSysIcons();

		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		if (height == -1)
			h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		else
			h = height;

		// Must be set before any getDip2Pix call below, and before ListAdapter is built, since
		// both convert dip to pixels with it.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

		txtWidth = w - getDip2Pix(200);
		leftContentMargin = getDip2Pix(25);

		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		main.setLayoutParams(lp);

		listView = new ListView(activity);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams( w, LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams( lp2 );
		listView.setDivider( null );
		listView.setBackgroundColor( Parameter.mainColor );

		listView.setFooterDividersEnabled(false);

		FrameLayout footer = new FrameLayout(activity);
		footer.setBackgroundColor(Color.parseColor("#F0F0F0"));
		AbsListView.LayoutParams fp = new AbsListView.LayoutParams(w, AbsListView.LayoutParams.WRAP_CONTENT);
		// The footer adds bottomNavigator + 12 dip of blank space after the last row.
		fp.height = getDip2Pix(MainPageActivity.bottomNavigator + 12);
		footer.setLayoutParams(fp);
		listView.addFooterView(footer);

		// 远程读取数据
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		// The fetch is started in END_AFTER_FETCH mode; doResume later switches it to
		// CONTINUE_AFTER_FETCH before resuming.
		httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
		httpFetch.startTask();

		main.addView( listView );
		
		return main;

	}
	
	/**
	 * Hands the page settings to MainWebActivity through the static TempSaveObject.webParameter
	 * rather than through intent extras. The result comes back under request code 5001.
	 */
	public void toWebpage(String tempId, String title) {
		WebParameter webParameter = new WebParameter();
		webParameter.setTitle(title);
		webParameter.setUrl("gettemplate.jsp?temp_Id=" + tempId);
		webParameter.setRemainWebHead(false);
		webParameter.setNativeAlert(true);
		webParameter.setWfProcess(true);
		webParameter.setRightViewClass(ProcSendButton.class.getCanonicalName());
		Intent intent = new Intent();
		intent.setClass(activity, MainWebActivity.class);
		TempSaveObject.webParameter = webParameter;
		this.activity.startActivityForResult(intent, 5001);
		this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void doResume() {
		if (this.httpFetch != null) {
			this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			this.httpFetch.doResume();
		}

	}

	/**
	 * Only marks the main page dirty when isDataChange is set and the main page instance exists.
	 */
	public void changeStatus() {
		if (this.isDataChange) {
			if (MainPageActivity.mainPage != null)
				MainPageActivity.mainPage.setDataDirty(true);
		}

	}

	public void endTask() {
		if (httpFetch != null)
			httpFetch.endTask();

	}

	public void cancelSearch() {
	}

	public void onSearchTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	/**
	 * Only errorCode 0 is handled; other codes leave the list unchanged. Each parsed row is
	 * appended, so repeated fetches add rows after the existing ones.
	 */
	public void doFetchAction(int fetchId, int errorCode, String fetchData) {
		if (errorCode == 0) {
			try {
				// 读取列表数据
				ArrayList<String[]> datas = XmlParser.readXmlData(fetchData);
				ArrayList<String[]> currentData = dataSearch.getData();
				for (int i = 0; i < datas.size(); i++) {
					currentData.add(datas.get(i));
				}
			} catch (Exception e) {
				// A parse failure is only logged; rows added before the exception stay in the list
				// and are still shown by the refresh below.
				Log.e("test1", String.valueOf(e.getMessage()));
			}

			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception ee) {
			}

		}

	}

	public void doSearch(String filter) {
	}

	/**
	 * Each item is a String[] whose element 0 is the group title and whose elements 1 to 8 are
	 * comma-separated shortcuts: the label, the template id passed to toWebpage, and the sysIcons
	 * key.
	 */
	class ListAdapter extends BaseAdapter {

		private Context context = null;
		private int leftMargin = 0;
		private int cellPadding = 0;
		private int itemWidth = 0;
		private int iconSize = 0;
		private int imgPadx = 0;
		private int imgPady = 0;
		int itemTopPad = 0;

		public ListAdapter(Context context) {
			this.context = context;
			cellPadding = getDip2Pix(12);
			leftMargin = getDip2Pix(15);
			// Splits the width inside both paddings into four columns. For example, with w 1080
			// and density 3, cellPadding is 36, itemWidth is (1080 - 72) / 4 = 252, and imgPadx is
			// (252 - 72) / 2 = 90, which centres the icon.
			itemWidth = (w - cellPadding * 2) / 4;
			iconSize = getDip2Pix(24);
			imgPadx = (itemWidth - iconSize) / 2;
			imgPady = getDip2Pix(0);
			itemTopPad = imgPady + iconSize + getDip2Pix(5);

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

		/**
		 * New rows get a fixed tree of one title plus eight shortcut slots; recycled rows keep
		 * that tree, and every slot is then refilled or hidden for the current position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] sp = this.getItem(position);
			LinearLayout contentLayout = null;

			if (convertView == null) {

				contentLayout = new LinearLayout(context);
				contentLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				GradientDrawable gd = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				// 内部流程信息
				FrameLayout infoLayout = new FrameLayout(context);
				infoLayout.setBackground(gd);
				LinearLayout.LayoutParams glLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				glLp.topMargin = cellPadding;
				glLp.rightMargin = cellPadding;
				glLp.leftMargin = cellPadding;

				infoLayout.setLayoutParams(glLp);

				contentLayout.addView(infoLayout);

				int topMagin = getDip2Pix(15);

				int left = 0;

				FrameLayout.LayoutParams lp = null;

				// 标题
				TextView textView = new TextView(context);
				// The fixed id lets the binding code below find the title in both new and recycled
				// rows.
				textView.setId(500);
				textView.setMaxLines(1);
				textView.setTextColor(Color.parseColor("#303030"));

				int contentWidth = getDip2Pix(200);

				left = leftMargin;
				lp = new FrameLayout.LayoutParams(contentWidth, getDip2Pix(20));
				lp.leftMargin = left;
				lp.topMargin = topMagin - getDip2Pix(1);
				textView.setLayoutParams(lp);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

				infoLayout.addView(textView);

				View vline = new View(context);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
				lp.leftMargin = 0;
				lp.topMargin = topMagin + getDip2Pix(28);
				vline.setLayoutParams(lp);
				vline.setBackgroundColor(Color.parseColor("#F0F0F0"));
				infoLayout.addView(vline);

				int topPad = topMagin + getDip2Pix(35);

				// Slots 0 to 3 form the first line and slots 4 to 7 the second line, 60 dip lower;
				// j % 4 picks the column.
				for (int j = 0; j < 8; j++) {

					FrameLayout appLayout = new FrameLayout(activity);
					// Slot ids 1000 to 1007 match shortcut fields 1 to 8 through 999 + i in the
					// binding loop.
					appLayout.setId(1000 + j);
					lp = new FrameLayout.LayoutParams(itemWidth, getDip2Pix(48));
					lp.leftMargin = itemWidth * (j % 4);
					lp.bottomMargin = cellPadding;
					if (j >= 4) {                                                               // 两行显示
						lp.topMargin = topPad + getDip2Pix(60);
					} else {
						lp.topMargin = topPad;
					}
					appLayout.setLayoutParams(lp);
					infoLayout.addView(appLayout);

					// 图标
					ImageView imgView2 = new ImageView(activity);

					imgView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
					lp = new FrameLayout.LayoutParams(iconSize, iconSize);

					lp.leftMargin = imgPadx;
					lp.topMargin = imgPady;
					imgView2.setLayoutParams(lp);

					appLayout.addView(imgView2);

					// 标题
					TextView appText = new TextView(activity);
					appText.setGravity(Gravity.CENTER);
					lp = new FrameLayout.LayoutParams(itemWidth, getDip2Pix(20));
					lp.leftMargin = 0;
					lp.topMargin = itemTopPad;
					appText.setLayoutParams(lp);
					appText.setTextColor(Color.parseColor("#404040"));
					appText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					appLayout.addView(appText);

					// The click handler reads its data from the slot tag, so one shared listener
					// serves every slot.
					appLayout.setOnClickListener(itemClick);
				}

			} else {
				contentLayout = (LinearLayout) convertView;
			}
			// Relies on the shortcut slots being children of the first child of the row.
			FrameLayout contentLayout2 = (FrameLayout) contentLayout.getChildAt(0);
			TextView tmp = (TextView) contentLayout2.findViewById(500);
			tmp.setText(sp[0]);
			// A field beyond index 8 maps to id 1008, which does not exist, so findViewById
			// returns null and the field is skipped.
			for (int i = 1; i < sp.length; i++) {
				String tmp2 = sp[i];
				String[] ts = tmp2.split(",");
				// The slot is made visible here because a recycled row may have had it hidden for
				// an earlier, shorter item.
				FrameLayout tipsLayout = (FrameLayout) contentLayout2.findViewById(999 + i);

				if (tipsLayout == null)
					continue;

				tipsLayout.setTag(ts);

				tipsLayout.setVisibility(View.VISIBLE);

				TextView tTextView = (TextView) tipsLayout.getChildAt(1);
				tTextView.setText(ts[0]);

				ImageView uimage = (ImageView) tipsLayout.getChildAt(0);
				String processId = ts[2];
				Integer codeId = sysIcons.get(processId);
				if (codeId != null)
					uimage.setImageResource(codeId);
				else
					uimage.setImageResource(R.drawable.h_task);
			}

			// 剩下的隐藏
			for (int i = sp.length; i <= 8; i++) {

				// Hides slots from sp.length up to 8; for a row of length 4, ids 1003 to 1007 are
				// hidden.
				FrameLayout tipsLayout = (FrameLayout) contentLayout2.findViewById(999 + i);

				if (tipsLayout != null)
					tipsLayout.setVisibility(View.GONE);
			}

			contentLayout.setTag(position);

			return contentLayout;
		}

	}

	/**
	 * v is a shortcut slot whose tag is its split fields: data[0] is the label, used as the page
	 * title, and data[1] is the template id.
	 */
	private final View.OnClickListener itemClick = new View.OnClickListener() {

		public void onClick(View v) {
			String[] data = (String[]) v.getTag();
			if (data == null) {
				return;
			}

			toWebpage(data[1], data[0]);
		}

	};

	private int txtWidth = 0;
	private float scale = 0;

	/**
	 * Rounds to the nearest pixel; with scale 2.0, 12 dip gives 24.5, truncated to 24.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip * scale + 0.5);
	}

	/**
	 * Needs getView to have run first, since main is null until then.
	 */
	public void resetHeight(int height) {
		ViewGroup.LayoutParams lp = main.getLayoutParams();
		lp.height = height;
		main.requestLayout();
	}

	@Override
	public void show(boolean isShow) {
		if (isShow) {
			main.setVisibility(View.VISIBLE);
		} else {
			main.setVisibility(View.GONE);
		}
	}

	private boolean isDataChange = false;

	protected MyApplyList myApplyList = null;

	/**
	 * Flags myApplyList as dirty when one is attached, so it knows its data changed.
	 */
	public void actionAfterDone() {
		// 动作完成后要做的事情
		if (this.myApplyList != null)
			this.myApplyList.isDataDirty = true;
	}

}
