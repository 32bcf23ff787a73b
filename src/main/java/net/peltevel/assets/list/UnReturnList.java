/*
 * Builds a paged, searchable card list of assets fetched from a server, opens an asset's detail
 * web page on tap, and, when a permission bit from the server allows it, adds a return button that
 * posts a return request after the user confirms. getView builds the views once and starts the
 * HttpFetch task. Each response comes back through doFetchAction, which appends parsed rows to the
 * shared DataSearch list and updates the footer status bar, and the adapter reads those rows by
 * position. Paging at the bottom, search, refresh and a successful return all point the same
 * HttpFetch at FETCH_URL with different parameters and resume it. getView must run before the
 * other methods, since statusBar, httpFetch, main and scale are unset until then.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import net.peltevel.R;
import net.peltevel.assets.AssetsDetailButton;
import net.peltevel.common.DataSearch;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.image.UserIconManage.IconContext;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.view.LetterSpacingTextView;

public class UnReturnList implements HttpFetchAction, I_AssetsDataView {
	/* 成员变量 */
	private static final String FETCH_URL="fetch/loaddata.jsp?idx=a08.3";
	private Activity activity=null;

	private int w=0,h=0;
	/**
	 * Single store of every loaded row as a String[]; the adapter, the fetch callback, search,
	 * item clicks and the return button all index into the same list.
	 */
	private DataSearch dataSearch=new DataSearch(0, new int[]{3,4,5,6,7});
	private LinearLayout main=null;
	private ListView listView=null;
	private ListAdapter adapter=null;
	private HttpFetch httpFetch=null;
	/**
	 * rightbit stays -1 until the first successful response reads the permission header; the
	 * adapter tests bit 0x100 of it to decide whether cards get a return button.
	 */
	private int leftMargin=0,rightbit=-1;
	protected ReceiveReturnMain receiveReturnMain=null;

	/**
	 * Handle returned by addResponseHeader; its value is read only once, on the first successful
	 * fetch.
	 */
	private HttpFetch.ResponseHeader permission=null;
	/**
	 * Makes sure the paging scroll listener is attached once, and only after the list first holds
	 * rows.
	 */
	private boolean isAddList=false;
	private TextView statusBar=null;

	private UserIconManage uim = new UserIconManage();
	/**
	 * Icons load asynchronously, so each finished download redraws the list to swap placeholders
	 * for real icons; any exception from the redraw is swallowed.
	 */
	private final UserIconManage.OnDownloadListener onDownloadListener=new UserIconManage.OnDownloadListener(){
		@Override
		public void finishDownload(int what, String[] guid) {
			try {
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}catch (Exception e){}
		}
	};
	public ListView getListView(){
		return this.listView;
	}
	
	/**
	 * Loads the next page when scrolling stops with the last list entry visible.
	 */
	AbsListView.OnScrollListener listScroll=new AbsListView.OnScrollListener(){
		boolean flag=false;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem+visibleItemCount==totalItemCount && !flag)
			    flag = true;
			else
			    flag = false;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once the last page has arrived, scrolling never triggers another request.
			if(dataSearch.isEnd()) return;
			
		    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
		        // ListView.getCount includes the footer, so this holds when the status footer is
		        // on screen. With 16 rows loaded, the next request uses "&index=16".
		        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {  
		        	statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");                	
                	httpFetch.changeFetchUrl(FETCH_URL+"&index="+dataSearch.getData().size());
                	httpFetch.doResume();
		        }  
		          
		        if(listView.getFirstVisiblePosition() == 0) {  

		        }  
		    }
		}   
	};
	
	/**
	 * Builds the view tree once; later calls return the cached layout and ignore their arguments.
	 * An h of -1 means use the screen height. With density 2 and a 1080 px width, txtWidth is
	 * 1080-240=840 and leftMargin is 30.
	 */
	public View getView(Activity activity,int h){
		if(main!=null) return main;
		this.activity=activity;
		DisplayMetrics metrics = activity.getBaseContext().getResources().getDisplayMetrics();
		w=metrics.widthPixels;
		this.h=h==-1?metrics.heightPixels:h;
		scale=activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth=w-getDip2Pix(120);
		leftMargin=getDip2Pix(15);
		
		main=new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setLayoutParams(new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.MATCH_PARENT));
		
		listView=new ListView(activity);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setSelector(new ColorDrawable());
		adapter=new ListAdapter(activity);
		listView.setAdapter(adapter);
		listView.setLayoutParams(new LinearLayout.LayoutParams(w,LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setDivider(null);
    	//底部提示条。
		FrameLayout.LayoutParams param;
		FrameLayout tipLayout = new FrameLayout(activity);
    	param=new FrameLayout.LayoutParams(
    			w, FrameLayout.LayoutParams.WRAP_CONTENT);
    	// The footer is as tall as MainPageActivity.bottomNavigator plus 70 dp, converted to
    	// pixels.
    	param.height=getDip2Pix(MainPageActivity.bottomNavigator+70);
    	statusBar=new TextView(activity);
    	statusBar.setText("数据加载中...");
    	statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
    	statusBar.setGravity(Gravity.CENTER);
    	statusBar.setTextColor(Color.parseColor("#a0a0a0"));
    	statusBar.setLayoutParams(param);
    	statusBar.setBackground(UITools.createShape(0,"#FFFFFF",
				"#F0F0F0",getDip2Pix(12)));
    	tipLayout.addView(statusBar);
    	listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
    	listView.addFooterView(tipLayout);
    	listView.setFooterDividersEnabled(false);
    	
    	// The adapter stores each row's position as the tag of its row view. The footer carries no
    	// tag, so a tap on it yields null and is ignored.
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
			public void onItemClick(AdapterView<?> adapter,View view, int position, long id) {
				Integer index=(Integer)view.getTag();
				if(index==null) return;

				toWebpage(index);
			}
		});
		       	
		// The request header asks the server for the permission value; doFetchAction removes it
		// again after the first successful response. The fetch starts in WAIT_AFTER_FETCH mode,
		// and doResume and doPause switch between that mode and CONTINUE_AFTER_FETCH.
		httpFetch=new HttpFetch(FETCH_URL,this,1);
		
		httpFetch.addHeader("rightbit", "1");
		permission=httpFetch.addResponseHeader("rightbit");//此处用来取得用户是否有归还按钮权限
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();
		
		main.addView(listView);
		return main;
	}

	/**
	 * Opens the detail page for a row. Column 0 is the guid used in the URL and for
	 * AssetsDetailButton, and column 7 is the name. The parameters travel through the static
	 * TempSaveObject.webParameter field rather than the Intent, so it must be set before the
	 * activity starts.
	 */
	public void toWebpage(int position){
		String[] data = dataSearch.getData().get(position);

		WebParameter webParameter=new WebParameter();
		webParameter.setRemainWebHead(false);
		webParameter.setRightButtonName(null);
		webParameter.setRightButtonJs(null);
		webParameter.setTitle("资产信息");
		webParameter.setWfProcess(false);
		String[] temp=dataSearch.getData().get(position);
		webParameter.setUrl("gettemplate.jsp?temp_Id=2074&guid="+temp[0]);
		webParameter.setRightViewClass("net.peltevel.assets.AssetsDetailButton");
		AssetsDetailButton.setGuid(temp[0]);
		AssetsDetailButton.setZclx("1");
		AssetsDetailButton.setZcName(temp[7]);
		//启动activity
		Intent intent = new Intent();   
		intent.setClass(activity.getBaseContext(), MainWebActivity.class);
		TempSaveObject.webParameter=webParameter;
		activity.startActivityForResult(intent, 1000);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Switches the fetch to continuous mode and resumes it; does nothing before getView has
	 * created httpFetch.
	 */
	public void doResume(){
		if(httpFetch!=null){
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();			
		}
		
	}
	
	public void endTask(){
		if(httpFetch!=null)
			httpFetch.endTask();
	}

	public void doPause() {
		if(httpFetch!=null)
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
	}

	/**
	 * Fetch callback. A nonzero responseCode shows an error in the footer and leaves the rows and
	 * rightbit unchanged.
	 */
	public void doFetchAction(int what,int responseCode,String responseStr){
		if(responseCode!=0){
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		
		// Reads the permission once. A missing header gives 0, so no card gets a return button.
		if(this.rightbit==-1){
			String bit=permission.getValue();
			if(bit!=null)
				this.rightbit=Integer.parseInt(bit);
			else
				this.rightbit=0;
			
			httpFetch.removeHeader("rightbit");
		}		
		
		boolean parsed=true;
		try{
			ArrayList<String[]> curData=XmlParser.readXmlData(responseStr);
			ArrayList<String[]> tempData=dataSearch.getData();

			// The clear mark set by refresh makes this response replace the list instead of
			// extending it; the mark is reset further down, so only the first response after a
			// refresh clears.
			if(dataSearch.hasClearMark()) tempData.clear();
			
			for(int i=0;i<curData.size();i++){
				String[] temp=curData.get(i);
				tempData.add(temp);
			}				
				
			if(tempData.size()>0 && !isAddList){
				listView.setOnScrollListener(listScroll);
				isAddList=true;
			}
			
			// A page with fewer than 8 rows is taken as the last one. For example, with 20 rows
			// held and a page of 5, the footer reads 25 rows and paging stops.
			if(curData.size()<8){
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共"+tempData.size()+"条。");
				dataSearch.setEnd(true);
			}
			if(dataSearch.hasClearMark())
				dataSearch.setClearMark(false);
		}catch(Exception e){
			Log.e("test1","parse failed",e);
			parsed=false;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
		}

		try {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}catch(Exception e){}

		// Blanks the footer only while more pages may follow, so the final count message stays
		// visible.
		if(parsed && !dataSearch.isEnd())
			statusBar.setText("");
	}
	
	/**
	 * Each new cell is built once with fixed ids 1001–1008; recycled cells are found by those ids
	 * and refilled from row columns 1 to 9.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context=null;
		private int cellPadding=0;

		private IconContext iContext=null;
		/**
		 * Left offset of the two title lines so that they sit to the right of the icon.
		 */
		private final int cLeftMargin=getDip2Pix(70);
		public ListAdapter(Context context){
			this.context=context;
			iContext=uim.newIconContext(this.context,scale,IconContext.ICON_TYPE_BIG);
			cellPadding=getDip2Pix(12);
			// Registers the download listener on the shared icon manager, so finished icons redraw
			// this adapter.
			uim.setOnDownloadListener(onDownloadListener);
		}

		public int getCount() {	return dataSearch.getData().size();	}

		public String[] getItem(int position) {	return dataSearch.getData().get(position);}

		public long getItemId(int position) {return position;}

		public View getView(int position, View convertView, ViewGroup parent) {
			String[] data=getItem(position);
		
			// Only new cells are built here. Whether a cell has a return button is decided at
			// build time from rightbit, which doFetchAction sets before it adds the first rows.
			if(convertView==null){
				LinearLayout linearLayout=new LinearLayout(context);
				linearLayout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				
				// Card content width. At density 2 with w=1080, cellPadding is 24 and cWidth is
				// 1032, so the right-aligned text 1004 starts at 1032-290=742 and is 260 px wide.
				int cWidth=w-cellPadding*2;
				GradientDrawable shape = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout tableLayout=new FrameLayout(context);
				tableLayout.setBackground(shape);
				LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				param.topMargin=cellPadding;
				param.rightMargin=cellPadding;
				param.leftMargin=cellPadding;
				tableLayout.setLayoutParams(param);
				linearLayout.addView(tableLayout);
		    	
		    	//head打头都是有占位图的
		    	FrameLayout layout=uim.getIconViewById(iContext, null, data[1],data[2]);
		    	layout.setId(1001);
		    	FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    	layoutParams.topMargin=getDip2Pix(17);
		    	layoutParams.leftMargin=leftMargin;    	
		    	layout.setLayoutParams(layoutParams);
		    	tableLayout.addView(layout);
		    	
		    	TextView tView=new TextView(context);
		    	tView.setGravity(Gravity.CENTER_VERTICAL);
		    	tView.setId(1002);
		    	tView.setSingleLine();
		    	tView.setTextColor(Color.parseColor("#454545"));
				layoutParams=new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
		    	layoutParams.topMargin=leftMargin;
		    	layoutParams.leftMargin=cLeftMargin;
		    	tView.setLayoutParams(layoutParams);
				tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		    	tView.setText(data[3]);	    	
		    	tableLayout.addView(tView);
		    	
		    	tView=new TextView(context);
		    	tView.setGravity(Gravity.CENTER_VERTICAL);
		    	tView.setId(1003);
		    	tView.setSingleLine();
		    	tView.setTextColor(Color.parseColor("#717171"));
				layoutParams=new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, getDip2Pix(20));
		    	layoutParams.topMargin=leftMargin+getDip2Pix(23);
		    	layoutParams.leftMargin=cLeftMargin;
		    	tView.setLayoutParams(layoutParams);
				tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		    	tView.setText(data[4]);	    	
		    	tableLayout.addView(tView);

				tView=new TextView(context);
				tView.setId(1004);
				tView.setTextColor(Color.parseColor("#717171"));
				tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				tView.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
				layoutParams=new FrameLayout.LayoutParams(
						getDip2Pix(130), getDip2Pix(20));
				layoutParams.topMargin=getDip2Pix(18);
				layoutParams.leftMargin=cWidth-getDip2Pix(145);
				tView.setLayoutParams(layoutParams);
				tableLayout.addView(tView);

				//分隔线
				View line=new View(context);
				layoutParams=new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
				layoutParams.leftMargin=getDip2Pix(0);
				layoutParams.topMargin=getDip2Pix(60+5);
				line.setLayoutParams(layoutParams);
				line.setBackgroundColor(Color.parseColor("#F0F0F0"));
				tableLayout.addView(line);

				LetterSpacingTextView letterSpace=new LetterSpacingTextView(context);
				letterSpace.setText("资产分类：");
				layoutParams=new FrameLayout.LayoutParams(
						getDip2Pix(80),getDip2Pix(20));
				layoutParams.leftMargin=leftMargin;
				layoutParams.topMargin=getDip2Pix(76);
				letterSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				letterSpace.setTextColor(Color.parseColor("#909090"));
				letterSpace.setLayoutParams(layoutParams);
				tableLayout.addView(letterSpace);

				//资产分类图标
				ImageView zcFLIcon=new ImageView(context);
				zcFLIcon.setImageResource(R.drawable.zc);
				layoutParams=new FrameLayout.LayoutParams(
						getDip2Pix(20),getDip2Pix(20));
				layoutParams.leftMargin=getDip2Pix(91);
				layoutParams.topMargin=getDip2Pix(76);
				zcFLIcon.setLayoutParams(layoutParams);
				tableLayout.addView(zcFLIcon);

				//资产分类
				letterSpace=new LetterSpacingTextView(context);
				letterSpace.setId(1005);
				letterSpace.setLetterSpacing(1.1f);
				letterSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				layoutParams=new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,getDip2Pix(20));
				layoutParams.leftMargin=getDip2Pix(114);
				layoutParams.topMargin=getDip2Pix(76);
				letterSpace.setLayoutParams(layoutParams);
				letterSpace.setTextColor(Color.parseColor("#505050"));
				tableLayout.addView(letterSpace);

				//资产名称
				tView=new TextView(context);
				layoutParams=new FrameLayout.LayoutParams(
						getDip2Pix(80),getDip2Pix(20));
				layoutParams.leftMargin=leftMargin;
				layoutParams.topMargin=getDip2Pix(104);
				tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				tView.setTextColor(Color.parseColor("#909090"));
				tView.setLayoutParams(layoutParams);
				tableLayout.addView(tView);
				tView.setText("资产名称：");

				letterSpace=new LetterSpacingTextView(context);
				letterSpace.setLetterSpacing(1.1f);
				letterSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				letterSpace.setId(1006);
				layoutParams=new FrameLayout.LayoutParams(
						cWidth-getDip2Pix(128),getDip2Pix(20));
				layoutParams.leftMargin=getDip2Pix(91);
				layoutParams.topMargin=getDip2Pix(104);
				letterSpace.setLayoutParams(layoutParams);
				letterSpace.setTextColor(Color.parseColor("#505050"));
				tableLayout.addView(letterSpace);

				//型号
				tView=new TextView(context);
				layoutParams=new FrameLayout.LayoutParams(
						getDip2Pix(80),getDip2Pix(20));
				layoutParams.leftMargin=leftMargin;
				layoutParams.topMargin=getDip2Pix(132);
				tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				tView.setTextColor(Color.parseColor("#909090"));
				tView.setLayoutParams(layoutParams);
				tableLayout.addView(tView);
				tView.setText("资产型号：");

				letterSpace=new LetterSpacingTextView(context);
				letterSpace.setLetterSpacing(1.1f);
				letterSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				letterSpace.setId(1007);
				layoutParams=new FrameLayout.LayoutParams(
						cWidth-getDip2Pix(100),getDip2Pix(20));
				layoutParams.leftMargin=getDip2Pix(91);
				layoutParams.topMargin=getDip2Pix(132);
				letterSpace.setLayoutParams(layoutParams);
				letterSpace.setTextColor(Color.parseColor("#505050"));
				tableLayout.addView(letterSpace);

				//领用出库
				tView=new TextView(context);
				layoutParams=new FrameLayout.LayoutParams(
						getDip2Pix(80),getDip2Pix(20));
				layoutParams.leftMargin=leftMargin;
				layoutParams.topMargin=getDip2Pix(160);
				tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				tView.setTextColor(Color.parseColor("#909090"));
				tView.setLayoutParams(layoutParams);
				tableLayout.addView(tView);
				tView.setText("领用出库：");

				letterSpace=new LetterSpacingTextView(context);
				letterSpace.setLetterSpacing(1.1f);
				letterSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				letterSpace.setId(1008);
				layoutParams=new FrameLayout.LayoutParams(
						cWidth-getDip2Pix(100),getDip2Pix(20));
				layoutParams.leftMargin=getDip2Pix(91);
				layoutParams.topMargin=getDip2Pix(160);
				layoutParams.bottomMargin=getDip2Pix(12);
				letterSpace.setLayoutParams(layoutParams);
				letterSpace.setTextColor(Color.parseColor("#505050"));
				tableLayout.addView(letterSpace);

				// Tests bit 0x100 of the permission value: 256 or 257 shows the button, while 1 or
				// 0 does not.
				if((rightbit&0x100)==0x100){
					//归还按钮
					tView=new TextView(context);
					tView.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF",
							"#F0F0F0",getDip2Pix(1)));
					tView.setGravity(Gravity.CENTER);
					layoutParams=new FrameLayout.LayoutParams(
							getDip2Pix(50), getDip2Pix(34));
					layoutParams.leftMargin=cWidth-getDip2Pix(62);
					layoutParams.topMargin=getDip2Pix(148);
					tView.setLayoutParams(layoutParams);
					tView.setText("归 还");
					tView.setTextColor(Color.parseColor("#A00000"));
					tView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
					tableLayout.addView(tView);
					// All return buttons share one listener, which finds the row from the tag two
					// parents up.
					tView.setOnClickListener(retOnClickListener);
				}
		    	convertView=linearLayout;
			}

			LinearLayout linearLayout=(LinearLayout)convertView;
			FrameLayout tableLayout=(FrameLayout)linearLayout.getChildAt(0);
		    	
  	    	FrameLayout layout=(FrameLayout)tableLayout.findViewById(1001);
  	    	uim.getIconViewById(iContext, layout, data[1],data[2]);
  	    	
	  	    TextView textView=(TextView)tableLayout.findViewById(1002);
	    	textView.setText(data[3]);
	    	
	    	textView=(TextView)tableLayout.findViewById(1003);
	    	textView.setText(data[4]);

			textView=(TextView)tableLayout.findViewById(1004);
			textView.setText(data[5]);

			textView=(TextView)tableLayout.findViewById(1005);
			textView.setText(data[6]);

			textView=(TextView)tableLayout.findViewById(1006);
			textView.setText(data[7]);

			textView=(TextView)tableLayout.findViewById(1007);
			textView.setText(data[8]);

			textView=(TextView)tableLayout.findViewById(1008);
			textView.setText(data[9]);

			// This tag is what item clicks and the return button read to find the data row.
			linearLayout.setTag(position);
			return linearLayout;
		}
		
	}
	private float scale=0;
	/**
	 * Rounds to the nearest pixel: 0.5 dp is 2 px at density 3 and 1 px at density 1. The result
	 * is 0 until getView has set scale.
	 */
	public int getDip2Pix(double dip){ return (int)(dip*scale+0.5);}
	private int txtWidth=0;
	
	@Override
	public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
		dataSearch.setFilter(s.toString());

		try {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}catch (Exception e){}

		if(dataSearch.isEnd())
			statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
		else
			statusBar.setText("");
	}

	@Override
	public void doSearch(String key) {
		if(key.trim().equals("")) return;
		dataSearch.setMethod(1);//快速搜索状态
		statusBar.setText("数据加载中...");
		httpFetch.clearParams();
		httpFetch.addParamAndValue("key",key);
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}

	@Override
	public void cancelSearch() {
		dataSearch.setMethod(0);
		try {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}catch (Exception e){}

		httpFetch.removeParams();

		if(dataSearch.isEnd())
			statusBar.setText("已经加载所有数据，共"+dataSearch.getData().size()+"条。");
	}

	/**
	 * Set by notifyDataChange; show(true) consumes it and refreshes once, so changes made
	 * elsewhere reload only when this list becomes visible.
	 */
	protected boolean isDataDirty=false;
	public void resetHeight(int h){
		// Assumes getView has already created main.
		main.getLayoutParams().height=h;
		main.requestLayout();
	}

	public void show(boolean flag){
		if(flag){
			if(isDataDirty){
				isDataDirty=false;
				refresh();
			}
			main.setVisibility(View.VISIBLE);
		}else
			main.setVisibility(View.GONE);
	}

	/**
	 * Marks the list for clearing and reopens paging, so the next response replaces all rows,
	 * starting again from the bare URL.
	 */
	private void refresh(){
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(FETCH_URL);
		httpFetch.doResume();
	}

	@Override
	public void actionAfterDone(){
		refresh();
		if(receiveReturnMain!=null)
			receiveReturnMain.notifyDataChange(2);
	}

	@Override
	public void notifyDataChange(){
		isDataDirty=true;
	}

	/**
	 * Modal confirmation that cannot be dismissed outside the buttons; only the positive button
	 * posts the return.
	 */
	private void returnAssets(final String guid){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("确认归还资产吗？");
		builder.setCancelable(false);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postData(guid);
			}
		});

		builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private final View.OnClickListener retOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			//按钮在卡片内，卡片外层的行布局上存有行号
			Integer index=(Integer)((View)view.getParent().getParent()).getTag();

			ArrayList<String[]> tempDatas=dataSearch.getData();
			if(tempDatas==null || index>=tempDatas.size()) return;

			String[] temp=tempDatas.get(index);
			// Column 10 of the row holds the guid that is sent with the return request.
			String guid = temp[10];
			returnAssets(guid);
		}
	};

	/**
	 * Blocks a second return post while one is still in flight; the post callback resets it.
	 */
	private boolean isSubmit=false;
	private final HttpPostAction httpPostAction=new HttpPostAction(){
		@Override
		public void doPostAction(int status, int errorCode, String value) {
			isSubmit=false;
			// Failure is a positive errorCode or a response text that contains the failure word.
			if(errorCode>0 || (value!=null && value.contains("失败"))){
				Toast.makeText(activity,
						"数据提交失败",
						Toast.LENGTH_SHORT).show();
				isSubmit=false;
				
				return;
			}
			
			// On success this list reloads, and receiveReturnMain is told with codes 2 and 4 so
			// the related views can update.
			refresh();
			
			receiveReturnMain.notifyDataChange(2);
			receiveReturnMain.notifyDataChange(4);
			
			Toast.makeText(activity,
				"成功归还资产",
			    Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Returns early while a post is pending. Otherwise it sends the guid to the return endpoint
	 * with request code 14, and the result arrives in httpPostAction.
	 */
	private void postData(String guid){
		if (isSubmit)
			return;

		isSubmit = true;

		HttpDataPost httpDataPost=new HttpDataPost("fetch/mpost.jsp?idx=as03",httpPostAction, 14);
		httpDataPost.addParamAndValue("guid", guid);
		httpDataPost.startTask();
	}
	
}
