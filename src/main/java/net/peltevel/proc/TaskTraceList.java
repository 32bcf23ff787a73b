/*
 * Builds the trace screen for one item: a header with a back button above a list of the records
 * fetched from the server for the launching intent's "id" extra. getView builds the view tree
 * once, starts the fetch and caches the root. doFetchAction appends the parsed records to
 * dataSearch, which the inner ListAdapter reads, and updates a footer status line. doPause and
 * doResume switch the running task's fetch mode, and endTask stops it. getView must run first,
 * because it sets the activity, screen width and density that the adapter and getDip2Pix rely on.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.Parameter;
import net.peltevel.common.DataSearch;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;

public class TaskTraceList implements HttpFetchAction{
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=30&id=";

	private Activity activity = null;
	private TopNavigator header = null;
	private int w = 0, h = 0;
	private DataSearch dataSearch = new DataSearch(5, new int[]{1,4});

	private LinearLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;

	private HttpFetch httpFetch = null;

	private TextView statusBar;

	/**
	 * One-pixel gray line across the footer's top, indented by leftMargin and shown through
	 * showStatusBarTopLine once records exist.
	 */
	private View divPad;

	/**
	 * 15dp in pixels, set in getView; it serves as the row indent, as the footer divider's indent
	 * and, halved, as the row separator's top margin.
	 */
	private int leftMargin = 0;
	
	protected String procInsId = null;

	public ListView getListView(){
		return listView;
	}
	
	private View.OnClickListener backClick = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Hides the soft keyboard for the tapped view's window before the activity is
			// finished.
			InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);

			activity.finish();
		}
	};

	public View getView(Activity activity){
		// Later calls return the cached tree and neither reread the intent nor fetch again.
		if(main != null)
			return main;
		Intent intent = activity.getIntent();
		String id = intent.getStringExtra("id");
		this.activity = activity;
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels; 
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels; // 屏幕高度（像素）
		// Density must be set before the first getDip2Pix call below; until then scale is 0 and
		// every conversion gives 0.
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density; 

		leftMargin = this.getDip2Pix(15);

		main = new LinearLayout(this.activity);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
		main.setLayoutParams(layoutParams);

		// top title
		header = TopNavigator.getTopNavigator(this.activity);
		header.setTitle("历程信息");
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);
		
		// The header height and the list id 9001 are both handed to ViewSizeObserve at the end, so
		// the id must stay in step with setId below.
		int id1 = header.getHeight();

		listView = new ListView(this.activity);
		listView.setId(9001);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setDivider(null);
		// An empty ColorDrawable as selector means pressed rows get no highlight.
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(this.activity);
		listView.setAdapter(adapter);
		

		layoutParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
		listView.setLayoutParams(layoutParams);

		FrameLayout footer = new FrameLayout(this.activity);
		FrameLayout.LayoutParams footLp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The sum is converted as dp in one step: if bottomNavigator were 50, at density 2 the
		// footer would be (int)(240 + 0.5) = 240 pixels high.
		footLp.height = getDip2Pix(MainPageActivity.bottomNavigator + 70);
		statusBar = new TextView(this.activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(footLp);
		footer.addView(statusBar);

		divPad = new View(this.activity);
		FrameLayout.LayoutParams divPadLp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		divPadLp.width = w;
		divPadLp.height = 1;
		divPadLp.leftMargin = this.leftMargin;
		divPad.setBackgroundColor(Color.GRAY);
		divPad.setLayoutParams(divPadLp);
		footer.addView(divPad);

		listView.setBackgroundColor(Parameter.mainColor); 
		listView.addFooterView(footer);
		listView.setFooterDividersEnabled(false);

		// The extra is appended raw to the query; a missing extra yields the text "null" by string
		// concatenation.
		httpFetch = new HttpFetch(FETCH_URL + id, this, 1);
		httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);

		ViewSizeObserve.createViewSizeObserve(main, 9001, id1);
		return main;
	}
	

	public void doResume() {
		if(httpFetch != null){
			// The mode is switched to continue before the task resumes.
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			this.httpFetch.doResume();
		}
	}
	public void endTask(){
		if(httpFetch != null)
			httpFetch.endTask();
	}

	/**
	 * Pausing only changes the fetch mode; the task keeps running.
	 */
	public void doPause() {
		if(httpFetch != null)
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

	private void showStatusBarTopLine(boolean ishowtop) 
	{ 
	    if (ishowtop)
	    { 
	    	divPad.setVisibility(View.VISIBLE);
	    }
	    else {
	    	divPad.setVisibility(View.GONE);
		}
	}

	@Override
	public void doFetchAction(int classId, int fetchState, String data) {


		// The divider is shown whenever records already exist, before this reply is even checked.
		if(dataSearch.getData().size() > 0){

			showStatusBarTopLine(true);
		}
		// State 0 carries data to parse; any other state only shows a red retry message and leaves
		// the list unchanged.
		if(fetchState == 0){
			try{
				ArrayList<String[]> records = XmlParser.readXmlData(data);
				ArrayList<String[]> temp = dataSearch.getData();
				int i;
				// Records are appended, not replaced, so a second successful reply adds its rows
				// after those already shown.
				for(i = 0; i < records.size(); i++){
					temp.add(records.get(i));
				}
				if(temp.size() > 0){

					showStatusBarTopLine(true);
				}

				
				statusBar.setText("");
				dataSearch.setEnd(true);
			}catch(Exception e){
				Log.e("test1", "load failed", e);
				statusBar.setText("数据加载失败");
				statusBar.setTextColor(Color.RED);
				return;
			}

				
		}else{
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}




		try{
			if(adapter != null){
				// Makes the list reread getCount and getItem from dataSearch.
				adapter.notifyDataSetChanged();
			}
		}catch(Exception e){}



		if(!dataSearch.isEnd()){
			statusBar.setText("");
		}
	}

	
	/**
	 * Adapter over dataSearch.getData(). Each record needs at least three fields: index 0 is the
	 * title, 1 and 2 form the second line, and the optional 3 and 4 form the third line,
	 * defaulting to a single space.
	 */
	class ListAdapter extends BaseAdapter{
		private Context context = null;
		public ListAdapter(Context context){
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
		
		/**
		 * Uses the same colouring as setUserText.
		 */
		private TextView createTextView(int w, String paramValue, int leftMargin, int topMargin){
			TextView textView = new TextView(context);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); 
			if(paramValue.length() > 0 && paramValue.charAt(0) == '@'){
				paramValue = paramValue.substring(1);
				textView.setTextColor(Color.parseColor("#D00000"));
			}
			else if("未处理".equals(paramValue)){
				textView.setTextColor(Color.parseColor("#D00000"));
			}else
				textView.setTextColor(Color.parseColor("#909090"));
			textView.setText(paramValue);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setLineSpacing(0, (float) 1.2);

			// Each text is 30dp high and the given width; a margin of zero or less, such as the -1
			// used for right-hand columns, leaves that margin unset.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, getDip2Pix(30));
			if(leftMargin > 0)
				layoutParams.leftMargin = leftMargin;
			if(topMargin > 0)
				layoutParams.topMargin = topMargin;
			textView.setLayoutParams(layoutParams);
			return textView;
		}


		// A leading '@' or the "未处理" state is shown in red
		private void setUserText(String paramValue, TextView textView){
			if(paramValue.length() > 0 && paramValue.charAt(0) == '@'){
				paramValue = paramValue.substring(1);
				textView.setTextColor(Color.parseColor("#D00000"));
			}
			else if("未处理".equals(paramValue)){
				textView.setTextColor(Color.parseColor("#D00000"));
			}else
				textView.setTextColor(Color.parseColor("#909090"));
			textView.setText(paramValue);
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			android.widget.FrameLayout.LayoutParams layoutParams = null;
			// Row 0 labels its second line "处理人:" and later rows use "发送人:"; the third line's
			// label is always "处理人:".
			String paramTitle = "处理人:";
			String[] paramValue = getItem(arg0);
			if(arg0 > 0){
				paramTitle = "发送人:";
			}
			String paramValue4 = " ", paramValue5 = " ";
			if(paramValue.length > 3){
				paramValue4 = paramValue[3];
			}
			if(paramValue.length > 4){
				paramValue5 = paramValue[4];
			}
			// A null convertView builds the whole row; otherwise the existing row is refilled
			// through its child ids 1000 to 1006.
			if(arg1 == null){
				arg1 = new FrameLayout(context);
				SepratorLine sepratorLine = new SepratorLine(activity);
				sepratorLine.setBackgroundColor(lineBgColor);
				sepratorLine.setBorderColor(lineColor);
				layoutParams = new FrameLayout.LayoutParams(w, getDip2Pix(10));
				// With leftMargin at 30 pixels (15dp at density 2), the separator starts 15 pixels
				// down, the title 30, and the divider spans w - 60.
				layoutParams.topMargin = leftMargin / 2;
				sepratorLine.setLayoutParams(layoutParams);
				((FrameLayout)arg1).addView(sepratorLine);
				// 内容标题：1行
				TextView tempText = new TextView(context);
				tempText.setId(1000);
				tempText.setTextColor(Color.parseColor("#454545"));
				tempText.setGravity(Gravity.CENTER_VERTICAL);
				tempText.setLineSpacing(0, (float) 1.2);
				layoutParams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(40));
				layoutParams.topMargin = leftMargin;
				layoutParams.leftMargin = leftMargin;
				tempText.setLayoutParams(layoutParams);
				tempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tempText.setText(paramValue[0]);
				((FrameLayout)arg1).addView(tempText);
				// 分隔线
				View divLine = new View(context);
				divLine.setBackgroundColor(Color.parseColor("#D0D0D0"));
				layoutParams = new FrameLayout.LayoutParams(w - (leftMargin * 2), 1);
				layoutParams.topMargin = getDip2Pix(50);
				layoutParams.leftMargin = leftMargin;
				divLine.setLayoutParams(layoutParams);
				((FrameLayout)arg1).addView(divLine);
				// sendTime：2行
				int topMargin = TaskTraceList.this.getDip2Pix(55);
				tempText = this.createTextView(getDip2Pix(100), paramTitle, leftMargin * 2, topMargin);
				tempText.setId(1001);
				((FrameLayout)arg1).addView(tempText);
				tempText = this.createTextView(getDip2Pix(100), paramValue[1], TaskTraceList.this.getDip2Pix(85), topMargin);
				tempText.setId(1002);
				((FrameLayout)arg1).addView(tempText);
				// The right column has no left margin and is pushed to the end with a 20dp right
				// margin.
				tempText = this.createTextView(getDip2Pix(200), paramValue[2], -1, topMargin);
				tempText.setId(1003);
				tempText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				layoutParams = (FrameLayout.LayoutParams)tempText.getLayoutParams();
				layoutParams.rightMargin = TaskTraceList.this.getDip2Pix(20);
				layoutParams.gravity = Gravity.END;
				tempText.requestLayout();

				((FrameLayout)arg1).addView(tempText);
				// userName：3行
				topMargin = TaskTraceList.this.getDip2Pix(85);
				tempText = this.createTextView(getDip2Pix(100), "处理人:", leftMargin * 2, topMargin);
				tempText.setId(1004);
				((FrameLayout)arg1).addView(tempText);
				tempText = this.createTextView(getDip2Pix(100), paramValue4, TaskTraceList.this.getDip2Pix(85), topMargin);
				tempText.setId(1005);
				((FrameLayout)arg1).addView(tempText);
				tempText = this.createTextView(getDip2Pix(200), paramValue5, -1, topMargin);
				tempText.setId(1006);
				tempText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				layoutParams = (FrameLayout.LayoutParams)tempText.getLayoutParams();
				layoutParams.rightMargin = TaskTraceList.this.getDip2Pix(20);
				layoutParams.gravity = Gravity.END;
				tempText.requestLayout();

				((FrameLayout)arg1).addView(tempText);
				// 如果是第一行虽然也是行布局，但只占一行空间
				if(arg0 == 0){
					((FrameLayout)arg1).findViewById(1004).setVisibility(View.GONE);
					((FrameLayout)arg1).findViewById(1005).setVisibility(View.GONE);
					((FrameLayout)arg1).findViewById(1006).setVisibility(View.GONE);
				}
			}else{
				((TextView)((FrameLayout)arg1).findViewById(1000)).setText(paramValue[0]);
				((TextView)((FrameLayout)arg1).findViewById(1001)).setText(paramTitle);
				setUserText(paramValue[1], (TextView)((FrameLayout)arg1).findViewById(1002));
				((TextView)((FrameLayout)arg1).findViewById(1003)).setText(paramValue[2]);
				TextView tempText = ((TextView)((FrameLayout)arg1).findViewById(1004));
				TextView tempText4 = ((TextView)((FrameLayout)arg1).findViewById(1005));
				TextView tempText5 = ((TextView)((FrameLayout)arg1).findViewById(1006));
				// On reuse, line three is hidden for the first row and refreshed and shown for every
				// later row.
				if(arg0 == 0){
					tempText.setVisibility(View.GONE);
					tempText4.setVisibility(View.GONE);
					tempText5.setVisibility(View.GONE);
				}else{
					tempText.setVisibility(View.VISIBLE);
					setUserText(paramValue4, tempText4);
					tempText4.setVisibility(View.VISIBLE);
					setUserText(paramValue5, tempText5);
					tempText5.setVisibility(View.VISIBLE);
				}				
			}
			return arg1;
		}
		
		/**
		 * Fill and border colors of each row's top separator.
		 */
		int lineBgColor = Color.parseColor("#F5F5F5");
		int lineColor = Color.parseColor("#E8E8E8");
	}


	/**
	 * Screen density, 0 until getView sets it.
	 */
	private float scale = 0;

	public int getDip2Pix(double dipValue){
		// Rounds to the nearest pixel: 15dp at density 2.75 gives (int)(41.25 + 0.5) = 41.
		return (int)(dipValue * scale + 0.5);
	}

}
