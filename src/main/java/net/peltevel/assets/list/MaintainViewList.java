/*
 * Builds a vertical screen with a header (back and search buttons), a three-tab strip with a
 * sliding underline, and one list view per tab, where each tab's list view is created the first
 * time it is needed. getView must run first, because the listeners, getDataView and getDip2Pix all
 * rely on the activity, root layout, search bar, density and heights it sets. Tab clicks swap
 * which list view is current. Search-bar events go only to the current view, while resize and
 * endTask calls reach every list view built so far.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.TopNavigator;
import net.peltevel.tools.ViewSizeObserve;

public class MaintainViewList {
	private Activity activity;
	private int w = 0;
	private int h = 0;
	private LinearLayout main = null;
	private TopNavigator header;
	private final String title = "资产维修";
	
	private int tabIndex = 0;
	private final static int tabNormalColor = Color.parseColor("#585858");
	private final static int tabSelectedColor = Color.parseColor("#1E8DDB");

	private final static String[] TAB_ITEMS = { "维修申请", "待维修","已维修" };
	/**
	 * Must equal the length of TAB_ITEMS: it sizes dataViews and divides the screen width, while
	 * addTabPan loops over TAB_ITEMS.
	 */
	private final static int tabCount = 3;

	private I_AssetsDataView currentDataView = null;
	/**
	 * Slot 0 is filled in getView and slots 1 and 2 in getDataView; null means that tab's view has
	 * not been built yet.
	 */
	private I_AssetsDataView[] dataViews = new I_AssetsDataView[tabCount];
	
	/**
	 * Once set through setNotAllow, tab clicks and the search button are ignored; nothing shown
	 * clears it.
	 */
	private boolean isNotAllow = false;

	/**
	 * Header height plus tab height; resizeCallback subtracts it from the measured height of the
	 * root layout.
	 */
	private int minusHeight = 0;
	private FrameLayout tabPanel = null;

	/**
	 * Screen height minus header and tab heights; used when building each list view and restored
	 * when a search is cancelled.
	 */
	private int listViewHeight = -1;
	private int tabHeight = -1;
	private View underLine;
	private int tabWidth = 0;


	/**
	 * Offset that centres the underline inside one tab.
	 */
	private int lineLeftMargin = 0;
	protected void setNotAllow(){
		isNotAllow = true;
	}
	/**
	 * Later calls return the cached layout unchanged, so a different activity passed then is
	 * ignored.
	 */
	public View getView(Activity activity) {
		if (main != null) {
			return main;
		}
		this.activity = activity;
		DisplayMetrics dm = activity.getBaseContext().getResources().getDisplayMetrics();
		this.w = dm.widthPixels;
		this.h = dm.heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

		main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
				LinearLayout.LayoutParams.FILL_PARENT);
		main.setLayoutParams(params);

		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(title);
		header.setBackOnClickListener(backClick);

		int hh = header.getHeight();
		// For example, 1920 px screen minus a 144 px header gives 1776, and later 1644 once a 132
		// px tab strip is removed.
		int newHeight = h - hh;

		ImageView searchButton = new ImageView(activity);
		searchButton.setImageResource(R.drawable.psearch);
		searchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		header.setRightView(searchButton);
		searchButton.setOnClickListener(showSearch);

		main.addView(header.getView());

		// Must be set before addTabPan, which sizes the tab panel and underline from it.
		tabHeight = getDip2Pix(44);
		addTabPan();

		LinearLayout search = new LinearLayout(activity);

		sCySearchBar = new CySearchBar(activity, header, null);
		sCySearchBar.setOnSearchListener(searchListener);
		sCySearchBar.setOnTextchangeListener(textchangeListener);
		sCySearchBar.setOnCancelListener(cancelListener);
		search.addView(sCySearchBar.getHeadView());
		search.setBackgroundColor(Color.parseColor("#E7E7E7"));

		listViewHeight = newHeight;
		listViewHeight -= tabHeight;
		minusHeight = hh + tabHeight;
		MaintainApply  applylist = new MaintainApply ();
		applylist.maintainViewList = this;
		main.addView(applylist.getView(activity, listViewHeight));
		sCySearchBar.setListView(applylist.getListView());
		currentDataView = applylist;
		dataViews[0] = applylist;

		// The callback reports no minus height, so resizeCallback subtracts minusHeight itself.
		ViewSizeObserve setSize = ViewSizeObserve.createViewSizeObserve(main, LinearLayout.LayoutParams.FILL_PARENT, 0);
		setSize.setCallback(new ViewSizeObserve.ResizeCallback() {
			public void action(int h) {
				resizeCallback(h);
			}

			public int getMinusHeight() {
				return 0;
			}
		});

		return main;
	}
	
	
	
	/**
	 * If getDataView yields null, the current view stays visible and unchanged.
	 */
	private void changeDataView(int preIndex,int index){
		I_AssetsDataView dataView = getDataView(index);
		if(dataView != null){
			if(currentDataView != null){
				currentDataView.show(false);
			}
			currentDataView = dataView;
			currentDataView.show(true);
		}
 
	}
	
	/**
	 * Built views are appended to main and never removed; switching relies on show(true/false),
	 * and the search bar is pointed at the newest list.
	 */
	private I_AssetsDataView getDataView(int index){
		I_AssetsDataView dataView = dataViews[index];
		if(dataView != null){
			return dataView; 
		}
		
		if(index == 1){
			ToMaintainList assetsTopList = new ToMaintainList ();
			assetsTopList.maintainViewList = this;
			dataView = assetsTopList;
		}else if(index == 2){
			MaintainedList assetsTopList = new MaintainedList ();
			assetsTopList.maintainViewList = this;
			dataView = assetsTopList;
		}  
		
		dataViews[index] = dataView;
		main.addView(dataView.getView(activity, listViewHeight));
		sCySearchBar.setListView(dataView.getListView());
		
		return dataView;
	}
	

	/**
	 * For example, a measured height of 1600 with minusHeight 276 gives 1324 for every built view,
	 * hidden ones included.
	 */
	private void resizeCallback(int h) {
		this.h = h;
		int newHeight = h - minusHeight;
		for (int i = 0; i < dataViews.length; i++) {
			if(dataViews[i] != null){
				dataViews[i].resetHeight(newHeight);
			}
		}
	}
	
	
	/**
	 * Forwards to every view built so far, not only the visible one.
	 */
	public void endTask() { 
		for(int i=0;i<dataViews.length;i++){
			if(dataViews[i] != null){
				dataViews[i].endTask();
			}
		}
	}
	
	 
	private final View.OnClickListener tabClick = new View.OnClickListener() {
		public void onClick(View s) {
			if(isNotAllow){
				return;
			}
			// The tag is the tab index set in addTabPan; clicking the already selected tab does
			// nothing.
			Integer tag = (Integer) s.getTag();
			if (tabIndex == tag)
				return;
			View pa = (View) s.getParent();
			int oldIndex = tabIndex;
			// Tab ids are 3000 plus the index, which lets the previously selected tab be found in
			// the shared parent.
			TextView preView = (TextView) pa.findViewById(oldIndex + 3000);
			preView.setTextColor(tabNormalColor);
			TextView curView = (TextView) s;
			curView.setTextColor(tabSelectedColor);

			int startLeft = tabIndex * tabWidth;
			int endLeft = tag * tabWidth;
			tabIndex = tag;
			doTabAnimation(0, endLeft - startLeft);
 
			changeDataView(oldIndex,tag);
		}
	};
	

	 
	private CySearchBar sCySearchBar = null;
	
	/**
	 * Indexes of 3 or more and tabs not yet built are ignored.
	 */
	protected void notifyDataChange(int index){
		if(index>=dataViews.length)
			return;
		I_AssetsDataView dataView = dataViews[index];
		if(dataView != null){
			dataView.notifyDataChange(); 
		}
	}  
	
	/**
	 * Only the visible view receives this.
	 */
	public void actionAfterDone() {
		if (currentDataView != null)
			currentDataView.actionAfterDone();
	}
	
	private final View.OnClickListener showSearch = new View.OnClickListener() {

		public void onClick(View s) {
			if(isNotAllow){
				return;
			}
			// Search mode hides the tab strip and gives its height to the current list.
			if (tabPanel != null) {
				tabPanel.setVisibility(View.GONE);
			}
			if (currentDataView != null) {
				currentDataView.resetHeight(listViewHeight + tabHeight);
			}
			sCySearchBar.showSearch();
		}
	};

	private final View.OnClickListener backClick = new View.OnClickListener() {
		public void onClick(View s) {
			// The keyboard is hidden before finishing so it does not linger over the previous
			// screen.
			InputMethodManager imm = (InputMethodManager) activity
					.getBaseContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(s.getWindowToken(), 0);

			activity.finish();
		}
	};
	/**
	 * Display density set in getView; until then getDip2Pix returns 0.
	 */
	private float scale = 0;
	

	private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (currentDataView != null)
				currentDataView.onSearchTextChanged(s, start, before, count);

		}
	};

	private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		public void doSearch(String queryString) {

			if (currentDataView != null)
				currentDataView.doSearch(queryString);
		}
	};
	/**
	 * Undoes showSearch: clears the search, shrinks the list back and shows the tabs again.
	 */
	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		public void cancel() {
			if (currentDataView != null) {
				currentDataView.cancelSearch();
				currentDataView.resetHeight(listViewHeight);
			}

			if (tabPanel != null) {
				tabPanel.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Tabs are placed in a FrameLayout by left margin, each one tabWidth wide.
	 */
	private void addTabPan() {
		tabPanel = new FrameLayout(activity);
		tabPanel.setBackgroundColor(Parameter.mainColor);
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(w,
				tabHeight);
		tabPanel.setLayoutParams(slp);
		main.addView(tabPanel);

		// Integer division, for example 1080 / 3 = 360.
		tabWidth = w / tabCount;

		int mm = getDip2Pix(44);
		for (int i = 0; i < TAB_ITEMS.length; i++) {
			TextView t = new TextView(activity);
			t.setId(3000 + i);
			t.setSingleLine();
			t.setPadding(0, 0, 0, 0);
			t.setText(TAB_ITEMS[i]);
			t.setGravity(android.view.Gravity.CENTER);
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
					tabWidth, mm);
			llp.leftMargin = i * tabWidth;
			t.setLayoutParams(llp);
			tabPanel.addView(t);
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			t.setTag(i);
			t.setOnClickListener(tabClick);
			if (tabIndex == i) {
				t.setTextColor(tabSelectedColor);
			} else {
				t.setTextColor(tabNormalColor);
			}
		}

		// The underline is 40% of a tab, for example 144 of 360 px, offset (360 - 144) / 2 = 108.
		// Its top margin puts the 2 dp line at the bottom of the 44 dp strip.
		int l = getDip2Pix(2);
		underLine = new View(activity);
		underLine.setBackgroundColor(tabSelectedColor);
		int lineWidth = (int) (tabWidth * 0.4);
		lineLeftMargin = (tabWidth - lineWidth) / 2;
		FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(lineWidth,
				l);
		llp.leftMargin = (tabIndex * tabWidth) + lineLeftMargin;
		llp.topMargin = mm - l;
		underLine.setLayoutParams(llp);
		tabPanel.addView(underLine);

	}

	/**
	 * A TranslateAnimation moves only the drawing, so fromX is 0 relative to the line's current
	 * spot. The end listener clears the animation and commits the real left margin so the line
	 * stays at the new tab.
	 */
	public void doTabAnimation(int fromX, int toX) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
		animation.setDuration(200);

		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation arg0) {
				underLine.clearAnimation();

				FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) underLine
						.getLayoutParams();
				llp.leftMargin = (tabIndex * tabWidth) + lineLeftMargin;
				underLine.setLayoutParams(llp);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

			}
		});
		underLine.startAnimation(animation);
	}

	/**
	 * Adds 0.5 before truncating to round; for example 44 dp at density 3 gives 132.5, which
	 * becomes 132 px.
	 */
	public int getDip2Pix(double dip) {
		float density = scale;
		return (int) (dip * density + 0.5);
	}
}
