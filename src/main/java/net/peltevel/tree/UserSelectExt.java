/*
 * Builds and runs the bottom panel of a user picker, which shows the chosen users as a five-column
 * icon grid with a count and can expand upward. The selector calls doCheck whenever a tree node's
 * checked state changes. doCheck updates the shared userMap and _dataList, and refresh then
 * redraws the grid, the count and the arrow. Tapping a grid cell removes that user and calls
 * userDeptSelector.unCheck so the tree matches. The arrow toggles isExpand, and autoFitSize passes
 * the new panel height to userDeptSelector.resizeListView. addSelectPanel must run before doCheck,
 * because refresh uses the selCount and dirArrow views it creates.
 */
package net.peltevel.tree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.common.HeaderGridView;
import net.peltevel.common.UITools;
import net.peltevel.image.UserIconManage;

/**
 * 人员选取扩展
 */
class UserSelectExt {								

	private Activity activity = null;
	private FrameLayout mainView = null;
	private ImageView dirArrow = null;
	private UserDeptSelector userDeptSelector = null;
	
    private int maxHeight = 0;
    /**
     * Height of the collapsed panel, 100dp. autoFitSize also uses it to work out the height of one
     * grid row.
     */
    private final int viewHeight = MyApplication.getDip2Pix(100); 
	private TextView selCount = null;
	
	private GridAdapter adapter = null;
	
	private UserIconManage uim = new UserIconManage();
	
	/**
	 * Redraws the grid when user icons finish downloading, so cells drawn before their icon
	 * arrived pick it up. A null adapter and any exception are ignored.
	 */
	private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
    	
		public void finishDownload(int iconType, String[] fileNames) {
		    try {
				if(adapter != null)
					adapter.notifyDataSetChanged();  //通知Activity更新集合
		    }catch(Exception e) {}
		}
    };
	
	/**
	 * @param activity Activity
	 * @param userDeptSelector UserDeptSelector
	 * @param maxHeight int  //最大高度
	 */
	protected UserSelectExt(Activity activity,UserDeptSelector userDeptSelector,int maxHeight) {
		this.activity = activity;
		this.userDeptSelector = userDeptSelector;
		this.maxHeight = maxHeight;
		Context mContext= activity.getBaseContext();  
    	float scale = mContext.getResources().getDisplayMetrics().density;
    	// scale must be stored before getDip2Pix runs on the next line. With scale still 0,
    	// getDip2Pix(22) would give (int)(0 + 0.5) = 0 and the grid would get no header space.
    	this.scale = scale;
    	// Space kept above the grid for the "已选择：" hint and the count.
    	headerHeight = getDip2Pix(22);
	}
	
	
	/**
	 * 添加搜索界面
	 * @param ed  EditText
	 */
	protected void addSearch(View ed) {
		// ed gets id 2102 so the RIGHT_OF rule can place the 15dp search icon beside it. The icon
		// is added to ed's parent, and these RelativeLayout rules only apply when that parent is a
		// RelativeLayout.
		ed.setId(2102);		
		ImageView search = new ImageView(activity);
		search.setImageResource(R.drawable.psearch1);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		layoutParams.width = getDip2Pix(15);
		layoutParams.height = getDip2Pix(15);
		layoutParams.leftMargin = getDip2Pix(2);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);           
    	layoutParams.addRule(RelativeLayout.RIGHT_OF,ed.getId());  
    	search.setLayoutParams(layoutParams);
    	
    	ViewGroup top = (ViewGroup) ed.getParent();
    	top.addView(search);
	}
	
	public int getDip2Pix(double dip) {
		// Rounds to the nearest pixel. With density 1.5, 15dp gives 22.5 + 0.5 = 23; with density
		// 2, 0.5dp gives 1.5, which truncates to 1.
		return (int) (dip * scale + 0.5);  	
	}
	
	/**
	 *获取选择器界面的高度
	 *@return int
	 */
	protected int getViewHeight() {
		return viewHeight;
	}
	
	
	/**
	 * 添加选择器界面
	 * @param mainLayout ViewGroup
	 */
	protected void addSelectPanel(ViewGroup mainLayout) {
		// The panel sits at the bottom of mainLayout at the collapsed height. Layout gravity only
		// takes effect when mainLayout is a FrameLayout.
		mainView = new FrameLayout(activity);
		mainView.setBackgroundColor(Color.WHITE);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight);
		layoutParams.gravity = Gravity.BOTTOM;
		mainView.setLayoutParams(layoutParams);		
		mainLayout.addView(mainView);
		
		View line = new View(activity);
		line.setBackgroundColor(Color.parseColor("#F5F5F5"));
		FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
		line.setLayoutParams(layoutParams1);
		mainView.addView(line);
		
		TextView hint = new TextView(activity);
		hint.setText("已选择：");
		hint.setTextColor(Color.parseColor("#909090"));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(getDip2Pix(50),getDip2Pix(20));
		layoutParams2.leftMargin = getDip2Pix(5);
		layoutParams2.topMargin = getDip2Pix(3);
		hint.setLayoutParams(layoutParams2);
		mainView.addView(hint);
		
		TextView selCount = new TextView(activity);
		selCount.setText(""+_dataList.size());
		selCount.getPaint().setFakeBoldText(true); 
		selCount.setTextColor(Color.parseColor("#303030")); 
		selCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(getDip2Pix(40),getDip2Pix(20));
		layoutParams3.leftMargin = getDip2Pix(50);
		layoutParams3.topMargin = getDip2Pix(3);
		selCount.setLayoutParams(layoutParams3);
		mainView.addView(selCount);
		this.selCount = selCount;
		
		int padding = getDip2Pix(12);
		int linePadHeight = getDip2Pix(2);
		// The expand arrow starts hidden; refresh shows it once more than five users are selected.
		// Its clicks go to resizeView.
		ImageView imageView = new ImageView(activity);
		imageView.setVisibility(View.INVISIBLE);
		imageView.setPadding(padding, linePadHeight, padding, padding);
		imageView.setImageResource(R.drawable.up);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(getDip2Pix(40),getDip2Pix(30));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(lp);
		mainView.addView(imageView);
		imageView.setOnClickListener(resizeView);	
		
		dirArrow = imageView;
		
		HeaderGridView dataGrid = new HeaderGridView(activity);
	
		// 10dp blank header row that pads the top of the grid.
		View txt = new View(activity);
		txt.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, getDip2Pix(10)));
		dataGrid.addHeaderView(txt);
		
		dataGrid.setBackgroundColor(Color.WHITE);		
		// resizeView finds the grid again through id 8901.
		dataGrid.setId(8901);		
		dataGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams4.topMargin = headerHeight;
		dataGrid.setLayoutParams(layoutParams4);
		dataGrid.setVerticalScrollBarEnabled(false);  
		dataGrid.setNumColumns(5);
		
		GridAdapter adapter = new GridAdapter();
		dataGrid.setAdapter(adapter);
		mainView.addView(dataGrid);
		this.adapter = adapter;
		
		dataGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id comes from getItemId, which returns the data position. The range check skips
				// any id outside _dataList. The order of steps matters: the item is first dropped
				// from the map and the list, then the views and height are updated, and only then
				// is the tree told to uncheck that user.
				if(id < _dataList.size() && id >= 0) {
					int n = (int) id;
					DataItem dataItem = _dataList.get(n);
					userMap.remove(dataItem.id);
					_dataList.remove(n);
					refresh();
					if(isExpand)
						autoFitSize();
					userDeptSelector.unCheck(dataItem.id);
				}					
			}
		});	
		
		dataGrid.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// While collapsed, move events are consumed so the grid cannot be scrolled past
				// its first row.
				if(event.getAction() == MotionEvent.ACTION_MOVE && !isExpand)
					return true;
				else
					return false;
			}
		});
	}
	
	/**
	 * Must match setNumColumns(5) and the "more than five" limits used for the arrow and the early
	 * returns.
	 */
	private final int columnCount = 5;	
	
	class GridAdapter extends BaseAdapter {
		
		private UserIconManage.IconContext iContext = null;
		private int screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;	
		private int leftMargin = getDip2Pix(15);
		private int padding = getDip2Pix(18);
		/**
		 * Width of one cell. For example, a 1080px screen at density 3 gives leftMargin 45 and
		 * (1080 - 90) / 5 = 198.
		 */
		private int itemWidth = (screenWidth - leftMargin * 2) / columnCount;
		
		public GridAdapter() {
			float scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
			// Creating the adapter also registers onDownloadListener on uim, which links icon
			// downloads to grid redraws.
			iContext = uim.newIconContext(activity,scale,UserIconManage.IconContext.ICON_TYPE_MEDIUM);
			uim.setOnDownloadListener(onDownloadListener);
		}

		public int getCount() {
			return _dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return _dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// true when the item view has just been created
			boolean flag = false;
    		// A new cell is built with three children: the icon (id 1000), a small round badge (id
    		// 1001) and the name (id 1002). Recycled cells are found again through the same ids.
    		DataItem dataItem = (DataItem) getItem(position);
    		FrameLayout layout = null;
			if(convertView == null) {
				layout = new FrameLayout(activity);
				FrameLayout iconView = uim.getIconViewById(iContext, null,dataItem.icon,dataItem.online);
				iconView.setId(1000);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Offsets the icon by half its radius from the cell's midpoint so it sits centred.
				lp.leftMargin = itemWidth / 2 - iContext.getRadius() / 2;
				iconView.setLayoutParams(lp);
				layout.addView(iconView);
				
				int circleDrawableSize = getDip2Pix(12);
				int sizeOffset = getDip2Pix(3);
								
				LinearLayout circleDrawable = new LinearLayout(activity);
				circleDrawable.setId(1001);
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(circleDrawableSize, circleDrawableSize);
				circleDrawable.setBackground(UITools.createShape(circleDrawableSize, "#E5E5E5"));
				// Places the badge near the icon's right edge, pulled back by a fifth of the
				// badge's size.
				lp1.leftMargin = itemWidth / 2 +  iContext.getRadius()/2 - circleDrawableSize / 5;
				circleDrawable.setLayoutParams(lp1);
				layout.addView(circleDrawable);
				
				TextView view = new TextView(activity);
				view.setBackgroundColor(Color.parseColor("#F5F5F5"));
				LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(circleDrawableSize - getDip2Pix(2), sizeOffset);
				l2.leftMargin = getDip2Pix(1);
				l2.gravity = Gravity.CENTER_VERTICAL;				
				view.setLayoutParams(l2);
				circleDrawable.addView(view);
				
				TextView dataText = new TextView(activity);
				dataText.setId(1002);
				dataText.setSingleLine();
				dataText.setEllipsize(TextUtils.TruncateAt.END);
				dataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				dataText.setTextColor(Color.parseColor("#202020")); 
				FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams((int)(itemWidth * 0.95), FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams6.gravity = Gravity.CENTER_HORIZONTAL;
				layoutParams6.topMargin = iContext.getRadius() + leftMargin / 4;		
				layoutParams6.bottomMargin = padding;
				dataText.setLayoutParams(layoutParams6);
				dataText.setGravity(Gravity.CENTER_HORIZONTAL);		
				layout.addView(dataText);
				
				flag = true;
			}else {
				layout = (FrameLayout) convertView;
			}
				
			FrameLayout iconView = layout.findViewById(1000);   
			LinearLayout circleDraw = layout.findViewById(1001);
			TextView dataText = layout.findViewById(1002);
							
			// status 1 hides the badge; any other value, including the default 0, shows it.
			if(dataItem.status == 1) 
				circleDraw.setVisibility(View.INVISIBLE);
			else
				circleDraw.setVisibility(View.VISIBLE);
							
			dataText.setText(dataItem.name);
			if(position < getCount()) {
				// A freshly built cell already got this item's icon when it was created, so only
				// recycled cells reload it.
				if(!flag)
					uim.getIconViewById(iContext, iconView, dataItem.icon,dataItem.online);
				iconView.setVisibility(View.VISIBLE);
				
			}else {
				iconView.setVisibility(View.GONE);
			}
			return layout;
		}	
	}	
	
	
	
	
	/**********************
	 * 自动调整高度
	 ***********************/
    private void autoFitSize() {
    	// Row count is size / 5 rounded up, and each row is viewHeight less 20dp. At density 2, 12
    	// users give 3 rows: 3 × 160 + 20 = 500. With maxHeight 400 this is capped to 400, and the
    	// 44px header then gives 444. The early return leaves a collapsed panel with five or fewer
    	// users alone.
    	int size = _dataList.size();
    	if(size <= 5 && !isExpand)
    		return;
    	
    	int offsetRow = size / columnCount;
    	if(size % columnCount > 0)
    		offsetRow++;
    	
    	int offsetItemHeight = viewHeight - getDip2Pix(20);
    	int padding = getDip2Pix(10);
    	int userHeight = offsetRow * offsetItemHeight + padding;
    	
    	if(userHeight > maxHeight)
    		userHeight = maxHeight;

    	userHeight += headerHeight;
    	
    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mainView.getLayoutParams();
    	layoutParams.height = userHeight;
    	mainView.setLayoutParams(layoutParams);
    	// The selector resizes its list to the same height so the list and the panel do not
    	// overlap.
    	userDeptSelector.resizeListView(userHeight);
    }
    
	protected void doCheck(Node node) {
		// A node's value is the user id and the key in userMap.
		String userID = node.getValue();
		//删除用户
		if(!node.isSelected()) {
			// Unchecking a user who is not in the map changes nothing and skips the refresh.
			DataItem dataItem = userMap.get(userID);
			if(dataItem == null)
				return ;
			
			_dataList.remove(dataItem);
			userMap.remove(userID);
			
		}else {  //增加用户
			DataItem dataItem = new DataItem();
			dataItem.id = node.getValue();
			dataItem.name = node.getName();
			dataItem.icon=node.getIcon();
			dataItem.online=node.getTag();
			// addUser ignores an id that is already present, so checking the same node twice adds
			// one cell.
			addUser(dataItem);
		}
		
		refresh();	
		if(isExpand)
			autoFitSize();
	}
	
	
	/**
	 * Both hold the same items. The map gives lookup and duplicate checks by id, and the list
	 * gives the grid order.
	 */
	private HashMap<String,DataItem> userMap = new HashMap<String,DataItem>();
	private ArrayList<DataItem> _dataList = new ArrayList<DataItem>();
	
	private void refresh() {
		try {
			// The try covers a null adapter before addSelectPanel has run.
			adapter.notifyDataSetChanged();
		}catch(Exception e) {}
		
		int size = _dataList.size();
		selCount.setText(""+size);
		
		// While expanded the arrow stays visible so the panel can always be collapsed.
		if(!isExpand) {
			if(size > 5)
				dirArrow.setVisibility(View.VISIBLE);
			else
				dirArrow.setVisibility(View.INVISIBLE);
		}
	}
	
	
	private void addUser(DataItem dataItem) {
		String userID = dataItem.id;
		if(userMap.containsKey(userID))
			return ;
		
		int size = _dataList.size();
		userMap.put(userID, dataItem);	  	
		_dataList.add(dataItem);
						
	}
	
	
	private boolean isExpand = false;
	private View.OnClickListener resizeView = new View.OnClickListener() { 
		
		public void onClick(View v) {
			int dataSize = _dataList.size();
			// Expanding is refused with five or fewer users; collapsing is always allowed.
			if(dataSize <= 5 && !isExpand)
				return;
			ImageView img = (ImageView) v;
			HeaderGridView grid = (HeaderGridView) mainView.findViewById(8901);
			
			if(isExpand) {  //向下箭头
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mainView.getLayoutParams();
		    	// Collapsing restores the fixed height, and the grid scrolls back to the top so
		    	// the first row shows.
		    	layoutParams.height = viewHeight;
		    	mainView.setLayoutParams(layoutParams);
		    	
		    	img.setImageResource(R.drawable.up);	    	
		    	isExpand = false;
		    	if(dataSize <= 5)
		    		dirArrow.setVisibility(View.INVISIBLE);
		    	
		    	grid.setVerticalScrollBarEnabled(false);
		    	userDeptSelector.resizeListView(viewHeight);
		    	grid.smoothScrollToPositionFromTop(0, 0, 0);
			}else {       //向上箭头
				// autoFitSize runs before isExpand becomes true. Its early return does not apply
				// here, because more than five users have already been checked for.
				autoFitSize();
				img.setImageResource(R.drawable.down);
				grid.setVerticalScrollBarEnabled(true);
		
				isExpand = true;
			}	
		}
	};
	
	/**
	 * One selected user. online holds the node tag and is passed with icon to the icon manager.
	 */
	class DataItem {
		protected String id = null;
		protected String name = null;
		protected String icon=null;
		protected String online=null;
		protected int status = 0;
	}	
	
	private int headerHeight = 0;
	private float scale = 0;
}
