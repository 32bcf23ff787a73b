/*
 * Adds picking controls to a CommonList screen and submits the picks to the server: a check image
 * or a plus button on each row, a floating badge with the total count, and a confirm button in the
 * header. Picks are cached in a map keyed by selGuid and in an ordered list. initSelectedItems
 * seeds them from leading "@sel" rows, and every edit from ItemPickEdit, PickNumEdit or
 * PickEditList goes through changeItemData, which refreshes the badge and list and decides whether
 * the confirm button is enabled. postData turns the list into delete, modify and add strings and
 * posts them, and a successful reply finishes the activity. addTotalButton should run before
 * initSelectedItems, addRightButton before any edit, and initSelectedItems before any edit or
 * badge refresh, because later steps read the view, button and list those calls create.
 */
package net.peltevel.common.defpick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.DataSearch;
import net.peltevel.common.DataUtil;
import net.peltevel.common.UITools;
import net.peltevel.common.def.CommonList;
import net.peltevel.common.def.ListConfig;
import net.peltevel.common.defpick.PickConfig.PickMethod;
import net.peltevel.common.defpick.PickEditList.OnItemChangeListener;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.view.PlusSubView;

public class PickObject {
	/**
	 * View id of the check image in Select mode; setCellViewData finds it by this id, as it finds
	 * 2002, 2003 and 3000 by their literal values.
	 */
	private final static int CTRL_ID = 8002;
	private CommonList commonList = null;
	private Activity activity = null;
	private FrameLayout main = null;
	/**
	 * Screen size in pixels, read once in the constructor; used to place the badge near the bottom
	 * and the row controls near the right edge.
	 */
	private int w = 0, h = 0;
	
	/**
	 * Keyed by selGuid for row lookups. Deselecting removes an item from this map but not from
	 * selectedArray, so postData can still see saved items whose num fell to 0 and send them for
	 * deletion.
	 */
	private HashMap<String, PickDataBean> selectedItems = new HashMap<String, PickDataBean>();
	/**
	 * Stays null until initSelectedItems runs, and that method uses the null check as its "already
	 * initialized" flag.
	 */
	private ArrayList<PickDataBean> selectedArray = null;
	
	private ListConfig listConfig = null;
	private PickConfig pickConfig = null;
	private String guid = null; //关联记录的guid
	
	public PickObject(CommonList commonList, Activity activity, FrameLayout main, ListConfig listConfig) {
		this.commonList = commonList;
		this.activity = activity;
		this.main = main;
		this.listConfig = listConfig;
		this.pickConfig = listConfig.getPickConfig();
		
		// scale must be set before the first getDip2Pix call, or every size computes from a
		// density of 0.
		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		
		// Diameter of the plus button. For example, at density 2.0 it is 32 * 2 + 0.5 = 64.5,
		// truncated to 64 px.
		pw = getDip2Pix(32);

		
		//guid:是否在某条记录下选择明细
		String tguid = activity.getIntent().getStringExtra("guid");
		if (tguid != null) {
			this.guid = tguid;
		}
	}
	
	private TextView rightButton = null;
	/**
	 * The button starts grey and disabled, and only enableRightButton changes it afterwards.
	 * changeItemData and postData dereference rightButton, so this must run before any edit.
	 */
	public void addRightButton() {
		TextView button = new TextView(activity);
		rightButton = button;
		rightButton.setTextColor(Parameter.disableColor);
		rightButton.setEnabled(false);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightButton.setText("确定");
		rightButton.setGravity(Gravity.CENTER);
		commonList.getHeader().setRightView(rightButton);
		
		rightButton.setOnClickListener(doSelectListener);
	}
	
	/**
	 * Builds a 70dp circle (radius 35dp) 22dp from the left and 100dp above the screen height,
	 * hidden until showTotalCount finds a nonzero total. For example, with h = 1920 and density 3,
	 * the top margin is 1920 - 300 = 1620 px.
	 */
	public void addTotalButton() {
		int x = getDip2Pix(22);
		int y = h - getDip2Pix(100);
		
		FrameLayout parent = new FrameLayout(activity);
		parent.setVisibility(View.GONE);
		parent.setBackground(UITools.createShape(getDip2Pix(35), "#40000000"));		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(70), getDip2Pix(70));
		params.leftMargin = x;
		params.topMargin = y;
		parent.setLayoutParams(params);
		main.addView(parent);
		
		parent.setOnClickListener(showSelectListener);
		
		TextView totalView = new TextView(activity);
		// showTotalCount locates this text through main.findViewById(3000), so the id must stay
		// unique within main.
		totalView.setId(3000);
		totalView.setTextColor(0xffff0000);
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		totalView.setLayoutParams(params);
		totalView.setGravity(Gravity.CENTER);
		totalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		parent.addView(totalView);
		
		ImageView lookView = new ImageView(activity);
		lookView.setImageResource(R.drawable.mark2);
		lookView.setScaleType(ScaleType.CENTER_CROP);
		params = new FrameLayout.LayoutParams(getDip2Pix(14), getDip2Pix(14));
		// Places the 14dp mark inside the 70dp circle, 55dp from its left edge and 28dp from its
		// top.
		params.leftMargin = getDip2Pix(55);
		params.topMargin = getDip2Pix(28);
		lookView.setLayoutParams(params);
		parent.addView(lookView);
	}
	
	private PickEditList pickEditList = null;
	private final OnClickListener showSelectListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showSelect();
		}
	};
	
	/**
	 * Opens the picked-items list. PickEditList is created once and receives the cached list
	 * before its view is built, and later calls only hand it the current list again. Its item
	 * changes return through changeItemData.
	 */
	private void showSelect() {
		if (pickConfig.getPickListConfig() == null) {
			return;
		}
		
		if (pickEditList == null) {
			pickEditList = new PickEditList();
			pickEditList.setItemsData(selectedArray); //先设置数据，再初始化界面
			
			View view = pickEditList.initView(activity, main, pickConfig);
			
			main.addView(view);
			pickEditList.setOnItemChangeListener(new OnItemChangeListener() {
				@Override
				public void onItemChange(PickDataBean item) {
					changeItemData(item);
				}
			});
			
		} else {
			pickEditList.setItemsData(selectedArray);
		}
		pickEditList.show();
	}
	
	private final OnClickListener doSelectListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog cannot be dismissed by touching outside or pressing back, so the user
			// must choose. Only the positive button submits; the negative one does nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("确认当前选择吗？");
			builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	//开始提交
			    	postData();
			    }
			});
			builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			        // 用户取消
			    	
			    }
			});
			builder.create().show();		    					
		}
	};
	/**
	 * 从列表数据中取出以@sel标记的已选缓存记录
	 * @param rowValue 列表数据，取出的记录会从中移除
	 * @return 是否进行了初始化
	 */
	public boolean initSelectedItems(ArrayList<String[]> rowValue) {
		if (selectedArray != null) { //已经初始化了，不需要再初始化了
			return false;
		}
		
		selectedArray = new ArrayList<PickDataBean>();//作为缓存。
		
		//rowValue开头包含了选择缓存数据，以@sel结尾
		int size = rowValue.size();
		int gidx = this.listConfig.getGuidIndex();
		if (gidx == -1) {
			gidx = 0;
		}
		
		while (size > 0) {
			size--;
			
			String[] values = rowValue.get(0);
			String selTag = values[values.length - 1];
			if (!"@sel".equals(selTag)) {
				break;
			}
			
			//选取数量：重点在于计算旧的没有提交的单据明细的数据
			PickDataBean pickDataBean = pickConfig.getPickDataBean();
			// In Select mode every cached row counts as 1. Otherwise num comes from
			// numberDataIndex when that column is an integer, and maxNumber is read only when its
			// index is configured (not -1) and in range. For example, the row
			// ["g1","Pen","3","s9","@sel"] with gidx 0 and numberDataIndex 2 yields num 3, guid
			// "g1" and selGuid "s9".
			if (pickConfig.selectMethod == PickMethod.Select) {
				pickDataBean.num = 1;
			} else {
				int idx = pickConfig.numberDataIndex;
				if ((idx < values.length) && (DataUtil.isInteger(values[idx]))) {
					pickDataBean.num = Integer.parseInt(values[idx]);
				}
				
				if ((pickConfig.maxNumberDataIndex != -1) && ((pickConfig.maxNumberDataIndex < values.length))) {
					String maxValue = values[pickConfig.maxNumberDataIndex];
					if (DataUtil.isInteger(maxValue)) {
						pickDataBean.maxNumber = Integer.parseInt(maxValue);
					}
				}
			}
			
			pickDataBean.guid = values[gidx];
			pickDataBean.selGuid = values[values.length - 2];
			
			// Copies columns into the bean's fields by each field's data index and skips indices
			// outside the row.
			for (int i = 0; i < pickDataBean.length(); i++) {
				ItemField itemField = pickDataBean.get(i);
				int idx = itemField.getDataIndex();
				if (idx >= 0 && idx < values.length) {
					itemField.setValue(values[idx]);
				}
			}
			selectedItems.put(pickDataBean.selGuid, pickDataBean);
			selectedArray.add(pickDataBean);
			
			// Removing the consumed row means the next pass reads index 0 again, and the remaining
			// rows stay as ordinary list data.
			rowValue.remove(0);
		}
		
		// Records the starting total. changeItemData uses it so that going from zero picks back to
		// zero picks does not count as a change.
		originalCount = showTotalCount();
		
		return true;
	}
	private int originalCount = 0;
	
	/**
	 * Sums num over selectedArray, where deselected entries add 0, then hides the badge for a
	 * total of 0 and otherwise shows the number. It returns 0 without touching anything when the
	 * badge was never added.
	 */
	private int showTotalCount() {
		TextView totalView = (TextView) main.findViewById(3000);
		if (totalView == null) {
			return 0;
		}
		
		int totalCount = 0;
		for (int i = 0; i < selectedArray.size(); i++) {
			PickDataBean pickItem = selectedArray.get(i);
			totalCount = totalCount + pickItem.num;
		}
		
		View buttonView = (View) totalView.getParent();
		if (totalCount == 0) {
			buttonView.setVisibility(View.GONE);
		} else {
			buttonView.setVisibility(View.VISIBLE);
			totalView.setText("" + totalCount);
		}
		return totalCount;
	}
	
	//点击一条明细记录，进入编辑界面
	private ItemPickEdit itemPickEdit = null;
	/**
	 * Opens the detail editor for the row at position in the current search data. It does nothing
	 * in Count mode or when position is past the end. The row's guid column is the lookup key. A
	 * row that is not yet picked gets a new bean filled from its list columns only.
	 */
	public void showEdit(int position) {
		if (pickConfig == null) {
			return;
		}
		
		if (pickConfig.selectMethod == PickMethod.Count) {
			return;
		}
		
		DataSearch dataSearch = commonList.getDataSearch();
		
		int gidx = this.listConfig.getGuidIndex();
		if (gidx == -1) {
			gidx = 0;
		}
		
		if (position >= dataSearch.getData().size()) {
			return;
		}
		
		String[] rowValue = dataSearch.getData().get(position);
		
		String selGuid = rowValue[gidx];
		PickDataBean itemData = selectedItems.get(selGuid);
		if (itemData == null) {
			itemData = listConfig.getPickConfig().getPickDataBean();
			itemData.selGuid = selGuid;
			//直接采用明细列表字段来构造，没有更详细的数据。
			for (int i = 0; i < itemData.length(); i++) {
				ItemField itemField = itemData.get(i);
				int idx = itemField.getDataIndex();
				if (idx >= 0 && idx < rowValue.length) {
					itemField.setValue(rowValue[idx]);
				}
			}
		}
		
		// The editor is built once with the first bean, and later rows are passed through show.
		if (itemPickEdit == null) {
			itemPickEdit = new ItemPickEdit();
			itemPickEdit.initView(activity, itemData);
			
			main.addView(itemPickEdit.getView());
			
			itemPickEdit.setOnFinishEditListener(new ItemPickEdit.OnFinishEditListener() {
				@Override
				public void finishEdit(PickDataBean item) {//item有指定guid、num属性
					changeItemData(item);
				}
			});
		}
		itemPickEdit.show(itemData);
	}
	
	private boolean dataChange = false;
	/**
	 * For num > 0, a new key goes into the map, and into the list unless it is already there (an
	 * item deselected earlier stays in the list), which marks a change. An edited saved record
	 * also marks a change. For num <= 0, the key leaves the map, and a change is marked only for
	 * saved records. After the badge and list refresh, an edited item re-evaluates dataChange and
	 * the button.
	 */
	private void changeItemData(PickDataBean item) {
		String selGuid = item.selGuid;
		if (item.num > 0) {
			if (selectedItems.get(selGuid) == null) {
				selectedItems.put(item.selGuid, item);
				if (!selectedArray.contains(item)) {
					selectedArray.add(item);
				}
				dataChange = true;
			}
			
			if (item.guid != null && item.isChange()) {
				dataChange = true;//已保存的记录被修改
			}
		} else {
			selectedItems.remove(selGuid);
			if (item.guid != null) {//已保存的记录被取消选择
				dataChange = true;
			}
		}
		
		int count = showTotalCount();
		commonList.notifyDataChange();
		
		if (item.isChange()) {
			// dataChange stays true once set, except when the starting and current totals are both
			// 0. For example, starting with nothing, picking one row and then clearing it leaves
			// count 0, so dataChange drops to false and the confirm button is disabled again.
			if (dataChange) {//处理开始选择和最后撤销所有选择的问题，这两种情况不需要dataChange
				if (originalCount == 0 && count == 0) {
					dataChange = false;
				} else {
					dataChange = true;
				}
			}
			enableRightButton(dataChange);
		}
	}
	
	/**
	 * Back-key handling: first it closes an open detail or number editor and returns false.
	 * Otherwise it returns true only when there are no unsubmitted changes.
	 */
	public boolean isDoKeydown() {
		if (itemPickEdit != null && itemPickEdit.isVisible()) {
			itemPickEdit.hide();
			return false;
		}
		
		if (pickNumEdit != null && pickNumEdit.isVisible()) {
			pickNumEdit.hide();
			return false;
		}
		
		if (!dataChange) {//有未提交的修改时，返回需提示
			return true;
		}
		return false;
	}
	
	/**
	 * With no changes, this hides the soft keyboard for view's window and finishes at once.
	 * Otherwise it asks for confirmation first.
	 */
	public void cancel(final View view) {
		if (!dataChange) {
			InputMethodManager imm = (InputMethodManager) this.activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			activity.finish();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle("放弃当前选择吗？");
		builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    	activity.finish();
		    }
		});
		builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        // 用户取消
		    }
		});
		builder.create().show();		    					
	}
	
	private void enableRightButton(boolean enabled) {
		if (enabled) {
			this.rightButton.setTextColor(Color.WHITE);
		} else {
			this.rightButton.setTextColor(Parameter.disableColor);
		}
		this.rightButton.setEnabled(enabled);
	}
	
	/**
	 * Blocks a second submission while one is in flight. Only the failure branch of httpPostAction
	 * resets it.
	 */
	private boolean isSubmit = false;
	private void postData() {
		if (isSubmit) {
			return;
		}
		isSubmit = true;
		enableRightButton(false);
		
		// Record and field separators are random numeric tokens sent with the data as "sep" and
		// "fsep", for example "--123456--" and "-654321-", so the server can split the strings.
		String sep = "--" + (long)(Math.random() * 1000000) + "--";//内部的记录分隔符
		String fsep = "-" + (long)(Math.random() * 1000000) + "-";//内部字段分隔符
		StringBuilder delParmas = null;
		StringBuilder modParmas = null;
		StringBuilder addParmas = null;
		
		// A saved item with num 0 sends its guid to del, joined by ";". A saved item that was
		// edited sends a modify record, and a new item with num > 0 sends an add record, with
		// records joined by sep. Unchanged saved items and new items with num <= 0 are skipped.
		for (int i = 0; i < selectedArray.size(); i++) {
			PickDataBean item = selectedArray.get(i);
			if (item.guid != null) {
				if (item.num == 0) {
					if (delParmas == null) {
						delParmas = new StringBuilder();
					}
					if (delParmas.length() > 0) {
						delParmas.append(";");
					}
					delParmas.append(item.guid);
					continue;
				}
				
				if (!item.isChange()) {
					continue;
				}
				
				if (modParmas == null) {
					modParmas = item.getModifyPostData(fsep);
				} else {
					if (modParmas.length() > 0) {
						modParmas.append(sep);
					}
					StringBuilder buff = item.getModifyPostData(fsep);
					modParmas.append(buff.toString());
				}
				
			} else {
				if (item.num <= 0) {
					continue;
				}
				
				if (addParmas == null) {
					addParmas = item.getAddPostData(fsep);
				} else {
					if (addParmas.length() > 0) {
						addParmas.append(sep);
					}
					StringBuilder buff = item.getAddPostData(fsep);
					addParmas.append(buff.toString());
				}
			}
		}
		
		// The 61 is the idx that httpPostAction receives. The del, mod and add parameters are
		// added only when their builders exist, so empty categories are left out.
		HttpDataPost post = new HttpDataPost("fetch/mpost.jsp?idx=nSel", httpPostAction, 61);
		post.addParamAndValue("def", listConfig.getId());
		post.addParamAndValue("sep", sep);
		post.addParamAndValue("fsep", fsep);
		if (guid != null) { //guid:是否在某条记录下选择明细
			post.addParamAndValue("guid", guid);
		}
		if (delParmas != null) {
			post.addParamAndValue("del", delParmas.toString());
		}
		if (modParmas != null) {
			post.addParamAndValue("mod", modParmas.toString());
		}
		if (addParmas != null) {
			post.addParamAndValue("add", addParmas.toString());
		}
		post.startTask();
	}
	
	private final HttpPostAction httpPostAction = new HttpPostAction() {
		@Override
		public void doPostAction(int idx, int code, String msg) {
			// A positive code or a message containing "失败" counts as failure. It shows the
			// message, re-enables the button and allows another submit.
			if (code > 0 || (msg != null && msg.contains("失败"))) {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				enableRightButton(true);
				isSubmit = false;
				return;
			}
			
			Toast.makeText(activity, "明细成功选择", Toast.LENGTH_SHORT).show();
			
			Intent itt = new Intent();
			itt.putExtra("return", "OK");
			// On success the caller receives result code 1000 with extra "return" set to "OK".
			activity.setResult(1000, itt); //设置返回数据
			activity.finish();
		}
	};

	/**
	 * Display density from the constructor; it stays 0 until then.
	 */
	private float scale = 0;
	
	private int pw = 0;
	/**
	 * Adds the per-row control when a cell is built. Select mode uses a 40dp check image placed
	 * 74dp from the right edge. Count mode uses the pw-sized plus circle placed 80dp from the
	 * right, plus a count label (id 2003) shifted 18dp right and 14dp above it. Both use
	 * pickConfig.cellViewY as the top offset in dp.
	 */
	public void addCellView(Context context, ViewGroup parent) {
		int x = 0;
		if (pickConfig.selectMethod == PickMethod.Select) {
			x = w - getDip2Pix(74);
			int dp5 = getDip2Pix(8);
			ImageView view = new ImageView(context);
			view.setPadding(dp5, dp5, dp5, dp5);
			view.setImageResource(R.drawable.uncheck);
			view.setId(CTRL_ID);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(40), getDip2Pix(40));
			params.leftMargin = x;
			params.topMargin = getDip2Pix((double)pickConfig.cellViewY);
			view.setLayoutParams(params);
			parent.addView(view);
			return;
		} 
		
		if (pickConfig.selectMethod == PickMethod.Count) {
			x = w - getDip2Pix(80);
			PlusSubView subView = new PlusSubView(context);
			subView.setId(2002);
			subView.setLineWidth(getDip2Pix(3));//设置线的宽度
			subView.setBackground(UITools.createShape(pw / 2, "#1E8DDB"));//设置背景
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pw, pw);
			params.leftMargin = x;
			params.topMargin = getDip2Pix((double)pickConfig.cellViewY);
			subView.setLayoutParams(params);		
			
			subView.setOnClickListener(numberEditListener);
			
			parent.addView(subView);
			
			TextView totalView = new TextView(context);
			totalView.setEllipsize(TruncateAt.END);
			totalView.setSingleLine();
			totalView.setId(2003);
			params = new FrameLayout.LayoutParams(getDip2Pix(42), getDip2Pix(19));
			params.leftMargin = x + getDip2Pix(18);
			params.topMargin = getDip2Pix((double)pickConfig.cellViewY - 14);
			totalView.setLayoutParams(params);
			totalView.setTextColor(0xffff0000);
			totalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			parent.addView(totalView);
		}
	}
	
	/**
	 * Binds a possibly reused cell to the row at position. Count mode stores the position in the
	 * plus button's tag for numberEditListener and shows "+n" for picked rows. It also enables the
	 * button blue or disables it grey depending on whether the max column holds a positive
	 * integer. Select mode swaps the check image.
	 */
	public void setCellViewData(View cellView, int position) {
		DataSearch dataSearch = commonList.getDataSearch();
		int gidx = this.listConfig.getGuidIndex();
		if (gidx == -1) {
			gidx = 0;
		}
		
		if (position >= dataSearch.getData().size()) {
			return;
		}
		
		String[] rowData = dataSearch.getData().get(position);
		
		String selGuid = rowData[gidx];
		PickDataBean itemData = selectedItems.get(selGuid);
		
		if (pickConfig.selectMethod == PickMethod.Count) {
			PlusSubView subView = (PlusSubView) cellView.findViewById(2002);
			if (subView != null) {
				subView.setTag(Integer.valueOf(position));
			}
			
			TextView totalView = (TextView) cellView.findViewById(2003);
			if (itemData != null && itemData.num > 0) {
				totalView.setText("+" + itemData.num);
			} else {
				totalView.setText("");
			}
			
			int maxNumberDataIndex = pickConfig.maxNumberDataIndex;
			if ((subView != null) && (maxNumberDataIndex != -1) && (maxNumberDataIndex < rowData.length)
					&& DataUtil.isInteger(rowData[maxNumberDataIndex])) {
				int maxValue = Integer.parseInt(rowData[maxNumberDataIndex]);
				if (maxValue > 0) {
					subView.setEnabled(true);
					subView.setBackground(UITools.createShape(pw / 2, "#1E8DDB"));
				} else {
					subView.setEnabled(false);
					subView.setBackground(UITools.createShape(pw / 2, "#CCCCCC"));//不可选时显示灰色
				}
			}
			
			return;
		}
		
		ImageView checkView = (ImageView) cellView.findViewById(CTRL_ID);
		if (checkView == null) {
			return;
		}
		
		if (itemData != null && itemData.num > 0) {
			checkView.setImageResource(R.drawable.check);
		} else {
			checkView.setImageResource(R.drawable.uncheck);
		}
	}
	
	private final OnClickListener numberEditListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Integer stored by setCellViewData, unboxed to the row position.
			int index = (Integer) v.getTag();
			numberEdit(index);
		}
	};
	
	/**
	 * Number-editing counterpart of showEdit for Count mode. For a row not yet picked, it also
	 * reads maxNumber from the row and returns without opening the editor when maxNumber ends up
	 * 0.
	 */
	private void numberEdit(int position) {
		DataSearch dataSearch = commonList.getDataSearch();
		
		int gidx = this.listConfig.getGuidIndex();
		if (gidx == -1) {
			gidx = 0;
		}
		
		if (position >= dataSearch.getData().size()) {
			return;
		}
		
		String[] rowValue = dataSearch.getData().get(position);
		
		String selGuid = rowValue[gidx];
		PickDataBean itemData = selectedItems.get(selGuid);
		if (itemData == null) {
			itemData = listConfig.getPickConfig().getPickDataBean();
			itemData.selGuid = selGuid;
			//直接采用明细列表字段来构造，没有更详细的数据。
			for (int i = 0; i < itemData.length(); i++) {
				ItemField itemField = itemData.get(i);
				int idx = itemField.getDataIndex();
				if (idx >= 0 && idx < rowValue.length) {
					itemField.setValue(rowValue[idx]);
				}
			}
			
			if ((pickConfig.maxNumberDataIndex != -1) && (pickConfig.maxNumberDataIndex < rowValue.length)) {
				String maxValue = rowValue[pickConfig.maxNumberDataIndex];
				if (DataUtil.isInteger(maxValue)) {
					itemData.maxNumber = Integer.parseInt(maxValue);
				}
			}
			
			if (itemData.maxNumber == 0) {
				return;
			}
		}
		
		// Built once with the first bean; later rows are passed through show.
		if (pickNumEdit == null) {
			pickNumEdit = new PickNumEdit();
			pickNumEdit.initView(activity, itemData);
			
			main.addView(pickNumEdit.getView());
			
			pickNumEdit.setOnFinishEditListener(new PickNumEdit.OnFinishEditListener() {
				@Override
				public void finishEdit(PickDataBean item) {
					changeItemData(item);
				}
			});
		}
		pickNumEdit.show(itemData);
	}
	private PickNumEdit pickNumEdit = null;
	
	public int getDip2Pix(double dp) {
        // Adding 0.5 before the cast rounds non-negative values to the nearest pixel. For example,
        // 14dp at density 2.75 gives 38.5 + 0.5 = 39.
        return (int) (dp * scale + 0.5d);
    }
}
