/*
 * Runs a selection screen where the user picks assets or consumables and sets a quantity for each,
 * then submits the changes to the server. getView builds the layout once and starts an HttpFetch.
 * Its responses arrive in doFetchAction: the first successful one seeds selectedItems and
 * selectedArray with rows already attached to the intent's guid, and later ones fill the paged
 * list shown by ListAdapter. Edits from SelectEdit and SelectedItemList change the ItemBean
 * objects shared by that map and list, which updates the total badge and the confirm button.
 * postData then splits the beans into delete, modify and add strings and posts them, and the
 * activity finishes on success.
 */
package net.peltevel.assets.sel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.assets.AssetsCatalogActivity;
import net.peltevel.assets.I_AssetsConstant;
import net.peltevel.assets.I_AssetsList;
import net.peltevel.common.CySearchBar;
import net.peltevel.common.DataSearch;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.TrigonView;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;
import net.peltevel.view.PlusSubView;

/**
 * Acts as the fetch callback for the list, and its getView, doKeyBack and onActivityResult are
 * driven by the host activity.
 */
public class AssetsSelect implements HttpFetchAction, I_AssetsList, I_AssetsConstant {
	/**
	 * Base list URL. getView appends the zclx parameter to this field once, and paging, search and
	 * catalog fetches all reuse it.
	 */
	private String url = "fetch/loaddata.jsp?idx=a01.1";
	private Activity activity;
	private TopNavigator header;
	/**
	 * The values 1 and 2 are the only ones that choose a read parameter in getView and a post URL
	 * in postData.
	 */
	private int w = 0, h = 0, selectType = -1; // selectType, 1–采购入库选品；2-出库/消耗选品
	/**
	 * Indexes 2, 4 and 5 are the row columns that the adapter shows as name, category and model.
	 */
	private DataSearch dataSearch = new DataSearch(1, new int[]{2, 4, 5});
	private FrameLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	private SelectEdit selectEdit = null;
	/**
	 * Keyed by each bean's asset guid (row column 1). selectedArray holds the same bean objects in
	 * display order, so a change made through either is seen by both. Both stay null until the
	 * first successful parse.
	 */
	private HashMap<String, ItemBean> selectedItems = null;
	private ArrayList<ItemBean> selectedArray = null;
	private TextView statusBar, rightButton;
	private FrameLayout searchView = null, menuPanel = null;
	/**
	 * guid comes from the intent and identifies the record the selection belongs to. zclx is kept
	 * only when the intent passes "1" or "2".
	 */
	private String guid = null, zclx = null;
	/**
	 * Total quantity at load time. It decides whether edits that end with a total of zero still
	 * count as a change.
	 */
	private int originalCount = 0;
	/**
	 * Asks for confirmation before postData runs. The negative button only closes the dialog.
	 */
	private final OnClickListener doSelectListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("确认当前选择吗？");
			builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					postData();
				}
			});
			builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			Dialog dlg = builder.create();
			dlg.show();
		}
	};
	/**
	 * Set when an edit is applied. It decides whether backing out needs a confirmation, and it
	 * drives the result of doKeyBack.
	 */
	private boolean isHasChange = false;
	/**
	 * Row last opened in the editor. changeItemData reads its guid, name, type, category, model
	 * and stock from it.
	 */
	private String[] dataArray = null;
	/**
	 * Bound to each row's plus button. It opens the quantity editor, filled from that row and from
	 * any existing selection for it.
	 */
	private final OnClickListener showEditListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button sits in the card FrameLayout, whose parent is the row's outer
			// LinearLayout. ListAdapter.getView tags that layout with the adapter index.
			View list = (View) v.getParent().getParent();
			Integer rowIdx = (Integer) list.getTag();

			// The editor is created once, laid over main, and its finish callback routes every
			// result to changeItemData.
			if (selectEdit == null) {
				selectEdit = new SelectEdit();
				selectEdit.initView(activity, selectType);
				main.addView(selectEdit.getView());
				selectEdit.setOnFinishEditListener(new SelectEdit.OnFinishEditListener() {
					@Override
					public void finishEdit(SelectEdit edit) {
						changeItemData(edit);
					}
				});
			}
			// Row columns used here: 0 type, 1 asset guid, 2 name, 6 stock.
			String[] itemData = dataSearch.getData().get(rowIdx);
			String zclx = itemData[0];
			String itemGuid = itemData[1];
			String mc = itemData[2];
			ItemBean ib = selectedItems.get(itemGuid);
			int num = 0;
			String memo = "", fieldValue = "";
			// With no existing selection, the editor opens at quantity 0 with empty memo and field
			// value.
			if (ib != null) {
				num = ib.num;
				memo = ib.memo;
				fieldValue = ib.fieldValue;
			}
			// Stock may come as a decimal string and is truncated, so "3.0" becomes 3.
			selectEdit.kcsl = (int)Double.parseDouble(itemData[6]);
			selectEdit.setZclx(zclx);
			selectEdit.setZcmc(mc);
			selectEdit.num = num;
			selectEdit.fieldValue = fieldValue;
			selectEdit.memo = memo;
			dataArray = itemData;
			selectEdit.show();
		}
	};

	public AssetsSelect(int selectType) {
		this.selectType = selectType;
	}

	/**
	 * Runs only once, because selectedItems acts as the guard. It consumes selection rows from the
	 * front of arData and removes each one, so only list rows remain for doFetchAction.
	 */
	private void initSelectedItems(ArrayList<String[]> arData) {
		if (selectedItems != null) {
			return;
		}
		selectedItems = new HashMap<String, ItemBean>();
		selectedArray = new ArrayList<ItemBean>();
		int size = arData.size();
		while(size > 0) {
			size--;
			String[] sub = arData.get(0);
			String guid = sub[0];
			// A one-character first column marks a list row, whose column 0 is the type. The loop
			// stops there and leaves that row in arData. For example, with rows [sel, sel,
			// "1"...], two beans are made and arData keeps the "1" row.
			if (guid.length() == 1) {
				// 查询出来已经是0条数据了
				break;
			}
			ItemBean obj = new ItemBean();
			obj.selectType = selectType;
			obj.guid = guid;
			obj.zcGuid = sub[1];
			// Quantity is parsed as a double and truncated, so "2.0" gives 2.
			obj.num = (int)Double.parseDouble(sub[2]);
			obj.memo = sub[3];
			obj.zcmc = sub[4];
			obj.zclx = sub[5];
			obj.zcfl = sub[6];
			obj.zcxh = sub[7];
			// Columns 8 (stock) and 9 (field value) are optional, and shorter rows leave the
			// bean's defaults.
			if (sub.length > 8) {
				obj.kcsl = (int)Double.parseDouble(sub[8]);
			}
			if (sub.length > 9) {
				obj.fieldValue = sub[9];
			}
			// The map key is the asset guid in column 1. The bean's own guid from column 0 marks
			// it as already stored, which postData relies on.
			selectedItems.put(obj.zcGuid, obj);
			selectedArray.add(obj);
			arData.remove(0);
		}
		// The label looked up by showTotalCount is created in getView, so a call before getView
		// would give 0.
		originalCount = showTotalCount();
	}

	/**
	 * Sums num over selectedArray and shows it on the floating button (label id 3000 inside
	 * selfBtn), hiding the button when the sum is 0. For example, quantities 2 and 3 show "5" and
	 * return 5.
	 */
	private int showTotalCount() {
		TextView label = (TextView)main.findViewById(3000);
		if (label == null) {
			return 0;
		}
		int count = 0;
		int size = selectedArray.size();
		for (int i = 0; i < size; i++) {
			count += selectedArray.get(i).num;
		}
		View parent = (View) label.getParent();
		if (count == 0) {
			parent.setVisibility(View.GONE);
			return count;
		}
		parent.setVisibility(View.VISIBLE);
		label.setText(count + "");
		return count;
	}

	/**
	 * Applies the editor's result to the row in dataArray. An existing bean is updated only when
	 * the editor reports a change. A new bean is created only for a quantity above zero and is
	 * inserted at the front of selectedArray.
	 */
	private void changeItemData(SelectEdit edit) {
		if (dataArray == null) {
			return;
		}
		boolean isChanged = false;
		String zcGuid = dataArray[1];
		int num = edit.num;
		String memo = edit.memo;
		ItemBean ib = selectedItems.get(zcGuid);
		if (ib != null) {
			if (!edit.isChange()) {
				return;
			}
			ib.num = num;
			ib.fieldValue = edit.fieldValue;
			ib.memo = memo;
			ib.isChange = true;
			isChanged = true;
		} else if (num <= 0) {
			return;
		} else {
			ib = new ItemBean();
			ib.selectType = selectType;
			ib.zcGuid = zcGuid;
			ib.zcmc = dataArray[2];
			ib.zclx = dataArray[0];
			ib.zcfl = dataArray[4];
			ib.zcxh = dataArray[5];
			ib.kcsl = (int)Double.parseDouble(dataArray[6]);
			ib.num = num;
			ib.fieldValue = edit.fieldValue;
			ib.memo = memo;
			selectedItems.put(zcGuid, ib);
			selectedArray.add(0, ib);
			isChanged = true;
		}
		if (isChanged) {
			isHasChange = true;
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) { }
			int count = showTotalCount();
			// The flag stays true unless both the loaded and the current totals are zero. For
			// example, with nothing preselected, adding 2 and then editing the same bean back to 0
			// gives count 0 and originalCount 0, so the confirm button is disabled again.
			if (isHasChange) {
				isHasChange = originalCount != 0 || count != 0 ? true : false;
			}
			enableRightButton(isHasChange);
		}
	}

	/**
	 * Callback from the selected-items panel, which has already changed the bean. Unlike
	 * changeItemData, it never sets isHasChange and can only clear it.
	 */
	private void itemChange(ItemBean ib) {
		if (!ib.isChange) {
			return;
		}
		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) { }
		int count = showTotalCount();
		if (isHasChange) {
			isHasChange = originalCount != 0 || count != 0 ? true : false;
		}
		enableRightButton(isHasChange);
	}

	private SelectedItemList itemListPanel = null;
	private final OnClickListener showSelectListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showSelect();
		}
	};
	/**
	 * Creates the panel once. It passes selectedArray on every open so the panel works on the
	 * current beans.
	 */
	private void showSelect() {
		if (itemListPanel == null) {
			itemListPanel = new SelectedItemList();
			itemListPanel.setItemsData(selectedArray);
			View view = itemListPanel.initView(activity, main, selectType);
			main.addView(view);
			itemListPanel.setOnItemChangeListener(new SelectedItemList.OnItemChangeListener() {
				@Override
				public void onItemChange(ItemBean ib) {
					itemChange(ib);
				}
			});
		} else {
			itemListPanel.setItemsData(selectedArray);
		}
		itemListPanel.show();
	}

	@Override
	public View getView(Activity activity) {
		if (main != null) {
			return main;
		}
		this.activity = activity;

		Intent intent = activity.getIntent();
		guid = intent.getStringExtra("guid");
		String zclx = intent.getStringExtra("zclx");
		if ("1".equals(zclx) || "2".equals(zclx)) {
			this.zclx = zclx;
		}

		w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		txtWidth = w - getDip2Pix(60);
		leftMargin = getDip2Pix(15);

		main = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, -1);
		main.setLayoutParams(params);

		// Type "2" titles the screen for consumables, and anything else titles it for assets.
		String titleStr = "2".equals(this.zclx) ? "消耗品选择" : "资产选择";
		header = TopNavigator.getTopNavigator(activity);
		header.setTitle(titleStr);
		header.setBackName("取消", true);
		rightButton = new TextView(activity);
		// Confirm starts disabled and grey, and enableRightButton turns it on after an edit.
		rightButton.setTextColor(Parameter.disableColor);
		rightButton.setEnabled(false);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightButton.setText("确定");
		rightButton.setGravity(Gravity.CENTER);
		header.setRightView(rightButton);
		rightButton.setOnClickListener(doSelectListener);
		main.addView(header.getView());
		header.setBackOnClickListener(backClick);

		// The list is placed directly under the header, using its height as top margin and as the
		// height subtracted from the list.
		int y = header.getHeight();

		listView = new ListView(activity);
		// ViewSizeObserve looks the list up by this id at the end of getView.
		listView.setId(9001);
		LinearLayout subView = new LinearLayout(activity);
		_CySearchBar = new CySearchBar(activity, header, listView);
		_CySearchBar.setOnSearchListener(searchListener);
		_CySearchBar.setOnTextchangeListener(textchangeListener);
		_CySearchBar.setOnCancelListener(cancelListener);
		// The search bar's head view goes into a list header, so it scrolls with the rows. The
		// filter icon and catalog label are added into the same view.
		searchView = (FrameLayout) _CySearchBar.getHeadView();
		subView.addView(searchView);
		subView.setBackgroundColor(Color.parseColor("#E7E7E7"));

		ImageView filterImg = new ImageView(activity);
		filterImg.setImageResource(R.drawable.nofilter);
		// doCatalogFilter and clearCatalogFilter find the filter icon by id 4999 to swap its
		// image.
		filterImg.setId(4999);
		int filterMargin = (int)(w * 0.03);
		FrameLayout.LayoutParams lp_2 = new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(44));
		lp_2.gravity = Gravity.CENTER_VERTICAL;
		// Right-aligns the 50dp icon. For example, w 1080 at density 3 gives 1080 - 32 - 135 = 913
		// px.
		lp_2.leftMargin = w - filterMargin - getDip2Pix(45);
		filterImg.setLayoutParams(lp_2);
		int hp = getDip2Pix(15.5), vp = getDip2Pix(12.5);
		filterImg.setPadding(hp, vp, hp, vp);
		searchView.addView(filterImg);
		filterImg.setOnClickListener(filterClick);

		listView.addHeaderView(subView);
		listView.setHeaderDividersEnabled(false);
		listView.setSelector(new ColorDrawable());
		adapter = new ListAdapter(activity);
		listView.setAdapter(adapter);
		FrameLayout.LayoutParams myParams = new FrameLayout.LayoutParams(w, h - y);
		myParams.topMargin = y;
		listView.setLayoutParams(myParams);
		listView.setDivider(null);
		FrameLayout overMark = new FrameLayout(activity);
		FrameLayout.LayoutParams overParams = new FrameLayout.LayoutParams(w, -2);
		overParams.height = getDip2Pix(81 + MainPageActivity.bottomNavigator - 11);
		statusBar = new TextView(activity);
		statusBar.setText("数据加载中...");
		statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		statusBar.setGravity(Gravity.CENTER);
		statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		statusBar.setLayoutParams(overParams);
		statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", getDip2Pix(12)));

		overMark.addView(statusBar);
		listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		// The footer status bar shows loading, end-of-data and error text, and it is also the last
		// list position checked for paging.
		listView.addFooterView(overMark);
		listView.setFooterDividersEnabled(false);

		// Mutates the field itself, so every later URL carries zclx. The early return at the top
		// keeps it from being appended twice.
		if (this.zclx != null) {
			url += "&zclx=" + this.zclx;
		}
		String readUrl = url;
		// The first request adds cguid for type 1 or lguid for type 2 so the response starts with
		// the rows already selected. doFetchAction switches the URL back to the plain one before
		// parsing.
		if (guid != null) {
			if (selectType == 1) {
				// 采购入库选品；
				readUrl += "&cguid=" + guid;
			} else if (selectType == 2) {
				// 出库/消耗选品；
				readUrl += "&lguid=" + guid;
			}
		}
		httpFetch = new HttpFetch(readUrl, this, 1);
		httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		httpFetch.startTask();

		main.addView(listView);

		// This local leftMargin shadows the field. It places the floating button 22dp from the
		// left and 100dp above the bottom of the screen.
		int leftMargin = getDip2Pix(22);
		int topMargin = h - getDip2Pix(100);
		FrameLayout selfBtn = new FrameLayout(activity);
		// Hidden until showTotalCount finds a positive total.
		selfBtn.setVisibility(View.GONE);
		GradientDrawable shape = UITools.createShape(getDip2Pix(35), "#40000000");
		selfBtn.setBackground(shape);
		FrameLayout.LayoutParams selfParams = new FrameLayout.LayoutParams(getDip2Pix(70), getDip2Pix(70));
		selfParams.leftMargin = leftMargin;
		selfParams.topMargin = topMargin;
		selfBtn.setLayoutParams(selfParams);
		main.addView(selfBtn);
		selfBtn.setOnClickListener(showSelectListener);

		TextView price = new TextView(activity);
		// Id 3000 is the lookup key used by showTotalCount.
		price.setId(3000);
		price.setTextColor(Color.RED);
		price.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		price.setGravity(Gravity.CENTER);
		price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		selfBtn.addView(price);

		ImageView markImg = new ImageView(activity);
		markImg.setImageResource(R.drawable.mark2);
		markImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(getDip2Pix(14), getDip2Pix(14));
		params2.leftMargin = getDip2Pix(55);
		params2.topMargin = getDip2Pix(28);
		markImg.setLayoutParams(params2);
		selfBtn.addView(markImg);

		ViewSizeObserve.createViewSizeObserve(main, 9001, y);
		return main;
	}
	
	/**
	 * Lifecycle hooks for the host activity. Resume switches the fetch to CONTINUE_AFTER_FETCH and
	 * resumes it, while pause switches it back to WAIT_AFTER_FETCH.
	 */
	public void doResume() {
		if (httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			httpFetch.doResume();
		}
	}
	
	@Override
	public void endTask() {
		if (httpFetch != null) {
			httpFetch.endTask();
		}
	}
	
	public void doPause() {
		if (httpFetch != null) {
			httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}

	/**
	 * Stays true until a response succeeds. Search and the catalog filter ignore input until then.
	 */
	private boolean isAccessDeny = true;
	@Override
	public void doFetchAction(int type, int errcode, String data) {
		// On a non-zero error code, the list and paging state are left as they are and only the
		// status text changes.
		if (errcode != 0) {
			statusBar.setText("数据加载失败，系统自动重试");
			statusBar.setTextColor(Color.RED);
			return;
		}
		isAccessDeny = false;
		// Still null means this is the first successful response, so the URL drops the cguid or
		// lguid parameter for all later fetches.
		if (selectedItems == null) {
			httpFetch.changeFetchUrl(url);
		}
		boolean parsed = true;
		try {
			ArrayList<String[]> arData = XmlParser.readXmlData(data);
			initSelectedItems(arData);
			ArrayList<String[]> list = dataSearch.getData();
			// A response with fewer than 8 rows is taken as the last page. On the first response,
			// the count excludes the selection rows already removed by initSelectedItems.
			int m = 8;
			// refresh and the catalog actions set the clear mark so the new page replaces the list
			// instead of being appended.
			if (dataSearch.hasClearMark()) {
				list.clear();
			}
			for (int i = 0; i < arData.size(); i++) {
				String[] sub = arData.get(i);
				String id = sub[0];
				// Rows whose first column is longer than 10 characters are kept out of the list.
				if (id.length() > 10) {
					continue;
				}
				list.add(sub);
			}
			// Paging starts only once some rows exist, and the listener is attached a single time.
			if (list.size() > 0 && !isAddList) {
				listView.setOnScrollListener(listScroll);
				isAddList = true;
			}

			if (arData.size() < m) {
				statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				statusBar.setText("已经加载所有数据，共" + list.size() + "条。");
				dataSearch.setEnd(true);
			}
			if (dataSearch.hasClearMark()) {
				dataSearch.setClearMark(false);
			}
		} catch (Exception e) {
			Log.e("test1", "parse failed", e);
			parsed = false;
			statusBar.setTextColor(Color.RED);
			statusBar.setText("数据加载失败");
		}
		try {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) { }
		// After a successful page that is not the last, the loading text is cleared. Error and
		// end-of-data text stay in place.
		if (parsed && !dataSearch.isEnd()) {
			statusBar.setText("");
		}
	}

	/**
	 * Renders dataSearch's rows as cards. Child views are found by ids 1001 to 1006 and 2001,
	 * which are unique within a card.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		/**
		 * lx and wx are the x position and width of the value columns. For example, at density 3
		 * with w 1080: lx = 45 + 222 = 267 and wx = 1080 - 267 - 45 - 36 = 732.
		 */
		private int cellPadding = 0, lx = 0, wx = 0, pw = getDip2Pix(32);
		private final int mh = getDip2Pix(81), cLeftMargin = getDip2Pix(70);
		public ListAdapter(Context context) {
			this.context = context;
			cellPadding = getDip2Pix(12);
			lx = leftMargin + getDip2Pix(74);
			wx = w - lx - leftMargin - cellPadding;
		}
		@Override
		public int getCount() {
			return dataSearch.getData().size();
		}
		@Override
		public String[] getItem(int i) {
			return dataSearch.getData().get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(final int index, View view, ViewGroup viewgroup) {
			String[] data = getItem(index);
			LinearLayout mainout;
			if (view == null) {
				mainout = new LinearLayout(context);
				mainout.setBackgroundColor(Color.parseColor("#F0F0F0"));
				GradientDrawable shape = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout main = new FrameLayout(context);
				main.setBackground(shape);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
				p.topMargin = p.rightMargin = p.leftMargin = cellPadding;
				main.setLayoutParams(p);
				mainout.addView(main);

				int my = getDip2Pix(15);
				ImageView typeIcon = new ImageView(context);
				typeIcon.setId(1001);

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
				lp.leftMargin = leftMargin;
				lp.topMargin = lp.bottomMargin = my;
				typeIcon.setLayoutParams(lp);
				main.addView(typeIcon);

				int py = getDip2Pix(15);
				TextView name = new TextView(context);
				name.setId(1002);
				name.setMaxLines(1);
				name.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(220), getDip2Pix(20));
				params.leftMargin = leftMargin + getDip2Pix(29);
				params.topMargin = py - getDip2Pix(1);
				name.setLayoutParams(params);
				name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				main.addView(name);

				TextView pro = new TextView(context);
				pro.setId(1003);
				pro.setGravity(Gravity.END);
				pro.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				params2.leftMargin = w - leftMargin - getDip2Pix(145);
				params2.topMargin = py;
				pro.setLayoutParams(params2);
				pro.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				main.addView(pro);

				View spaceLine = new View(context);
				FrameLayout.LayoutParams params21 = new FrameLayout.LayoutParams(-1, getDip2Pix(0.5));
				params21.leftMargin = 0;
				params21.topMargin = py + getDip2Pix(28);
				spaceLine.setLayoutParams(params21);
				spaceLine.setBackgroundColor(Color.parseColor("#F0F0F0"));
				main.addView(spaceLine);

				TextView tl1 = new TextView(context);
				tl1.setMaxLines(1);
				tl1.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				params3.leftMargin = leftMargin;
				params3.topMargin = py + getDip2Pix(38);
				tl1.setLayoutParams(params3);
				tl1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tl1.setText("资产分类：");
				main.addView(tl1);
				LetterSpacingTextView tlc1 = new LetterSpacingTextView(context);
				tlc1.setLetterSpacing(1.5f);
				tlc1.setId(1004);
				tlc1.setMaxLines(1);
				tlc1.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
				params4.leftMargin = lx;
				params4.topMargin = py + getDip2Pix(38);
				tlc1.setLayoutParams(params4);
				tlc1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				main.addView(tlc1);

				TextView tl2 = new TextView(context);
				tl2.setMaxLines(1);
				tl2.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
				params5.leftMargin = leftMargin;
				params5.topMargin = getDip2Pix(81);
				tl2.setLayoutParams(params5);
				tl2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				tl2.setText("资产型号：");
				main.addView(tl2);
				LetterSpacingTextView tlc2 = new LetterSpacingTextView(context);
				tlc2.setLetterSpacing(1.5f);
				tlc2.setId(1005);
				tlc2.setMaxLines(1);
				tlc2.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(wx, getDip2Pix(20));
				params6.leftMargin = lx;
				params6.topMargin = getDip2Pix(81);
				params6.bottomMargin = getDip2Pix(15);
				tlc2.setLayoutParams(params6);
				tlc2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				main.addView(tlc2);

				int xx = w - getDip2Pix(80);
				PlusSubView self = new PlusSubView(context);
				self.setId(2001);
				self.setLineWidth(getDip2Pix(3));
				self.setBackground(UITools.createShape(pw / 2, "#1E8DDB"));

				FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams(pw, pw);
				params8.leftMargin = xx;
				params8.topMargin = getDip2Pix(70);
				self.setLayoutParams(params8);
				main.addView(self);
				self.setOnClickListener(showEditListener);

				TextView numLabel = new TextView(context);
				numLabel.setEllipsize(TextUtils.TruncateAt.END);
				numLabel.setSingleLine();
				numLabel.setId(1006);
				FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(getDip2Pix(42), getDip2Pix(19));
				params7.leftMargin = xx + getDip2Pix(18);
				params7.topMargin = getDip2Pix(56);
				numLabel.setLayoutParams(params7);
				numLabel.setTextColor(Color.RED);
				numLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				main.addView(numLabel);
			} else {
				mainout = (LinearLayout) view;
			}

			FrameLayout container = (FrameLayout) mainout.getChildAt(0);
			// The index tag is what showEditListener reads to find the row.
			mainout.setTag(index);
			ImageView icon = (ImageView) container.findViewById(1001);
			// Type "1" gets the asset icon, and every other value gets the consumable icon.
			if ("1".equals(data[0])) {
				icon.setImageResource(R.drawable.zc);
			} else {
				icon.setImageResource(R.drawable.xhp);
			}
			TextView nText = (TextView) container.findViewById(1002);
			nText.setText(data[2]);

			String unit = data[3];
			TextView proText = (TextView) container.findViewById(1003);
			// A leading sign picks the colour and is stripped. "-5" shows as red "5", "+5" as blue
			// "5", and an unsigned value is grey.
			if (unit.startsWith("-")) {
				proText.setTextColor(Color.parseColor("#C00000"));
				unit = unit.substring(1);
			} else if (unit.startsWith("+")) {
				proText.setTextColor(Color.parseColor("#0000C0"));
				unit = unit.substring(1);
			} else {
				proText.setTextColor(Color.parseColor("#909090"));
			}
			proText.setText(unit);

			LetterSpacingTextView ltxt1 = (LetterSpacingTextView) container.findViewById(1004);
			ltxt1.setText(data[4]);
			LetterSpacingTextView ltxt2 = (LetterSpacingTextView) container.findViewById(1005);
			ltxt2.setText(data[5]);
			TextView numLabel = (TextView) container.findViewById(1006);
			// The red badge shows "+n" only for a selected quantity above zero.
			ItemBean item = selectedItems.get(data[1]);
			if (item != null && item.num > 0) {
				numLabel.setVisibility(View.VISIBLE);
				numLabel.setText("+" + item.num);
			} else {
				numLabel.setVisibility(View.GONE);
			}
			// For type 2 the plus button is enabled only when the stock column is positive. It is
			// reset on every bind, so recycled cards never keep an old state.
			if (selectType == 2) {
				PlusSubView self = (PlusSubView) container.findViewById(2001);
				double num = Double.parseDouble(data[6]);
				if (num > 0) {
					self.setEnabled(true);
					self.setBackground(UITools.createShape(pw / 2, "#1E8DDB"));
				} else {
					self.setEnabled(false);
					self.setBackground(UITools.createShape(pw / 2, "#CCCCCC"));
				}
			}

			return mainout;
		}
	}

	/**
	 * Converts dp to pixels with rounding. For example, 15dp at density 2.75 gives 41.25 + 0.5,
	 * which truncates to 41.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip * scale + 0.5);
	}

	/**
	 * Reloads from the first page. The clear mark makes doFetchAction replace the list.
	 */
	public void refresh() {
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}

	private boolean isAddList = false;
	/**
	 * When scrolling stops with the last position visible, the next page is requested starting at
	 * the number of rows already loaded. For example, 16 rows gives &index=16. getCount includes
	 * the header and footer, so the last position is the footer.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			if (dataSearch.isEnd()) {
				return;
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// 滚动到底部时加载下一页
				int last = listView.getLastVisiblePosition();
				if (last == listView.getCount() - 1) {
					statusBar.setTextColor(Color.parseColor("#a0a0a0"));
					statusBar.setText("数据加载中...");
					httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
					httpFetch.doResume();
				}

				int first = listView.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int i, int i1, int i2) {// 当前滚动页面内容状态

			if (i + i1 == i2 && !flag) {
				flag = true;
			} else {
				flag = false;
			}
		}
	};

	private CySearchBar _CySearchBar = null;
	private float scale = 0;
	private int txtWidth = 0;
	/**
	 * Filters the loaded rows locally without a network call, then restores the matching footer
	 * text.
	 */
	private final CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dataSearch.setFilter(s.toString());
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) { }
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}
		}
	};

	/**
	 * Ignored before the first load or for blank text. Otherwise it switches DataSearch to method
	 * 1 and fetches with a key parameter.
	 */
	private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String s) {
			if (isAccessDeny) {
				return;
			}
			if (s.trim().equals("")) {
				return;
			}
			dataSearch.setMethod(1);
			statusBar.setText("数据加载中...");
			httpFetch.clearParams();
			httpFetch.addParamAndValue("key", s);
			httpFetch.changeFetchUrl(url);
			httpFetch.doResume();
		}
	};
	/**
	 * Returns DataSearch to method 0 and drops the fetch parameters, leaving the loaded rows in
	 * place.
	 */
	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			dataSearch.setMethod(0);
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) { }
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			}
		}
	};

	/**
	 * With no pending change it hides the keyboard and finishes at once. Otherwise it asks for
	 * confirmation first.
	 */
	private final OnClickListener backClick = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (!isHasChange) {
				InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),0); //强制隐藏键盘
				activity.finish();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("放弃当前选择吗？");
			builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					InputMethodManager imm = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(),0); //强制隐藏键盘
					activity.finish();
				}
			});
			builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			Dialog dlg = builder.create();
			dlg.show();
		}
	};

	private final OnClickListener filterClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			filterAction();
		}
	};

	private String searchCatalog = null;
	/**
	 * With no catalog chosen, a tap opens the catalog picker. Once one is chosen, a tap opens the
	 * menu to clear the catalog or pick another.
	 */
	private void filterAction() {
		if (isAccessDeny) {
			return;
		}
		if (searchCatalog == null) {
			selCatalog();
		} else {
			showMenuActions();
		}
	}

	/**
	 * Request code 3011 must match the check in onActivityResult.
	 */
	private void selCatalog() {
		Intent intent = new Intent();
		intent.setClass(activity, AssetsCatalogActivity.class);
		activity.startActivityForResult(intent, 3011);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		closeCatalogFilter();
	}

	/**
	 * Null code or name is ignored. The label with id 4998 is created once and then only shown
	 * again. The list is then cleared and refetched with the catalog guid as a parameter.
	 */
	private void doCatalogFilter(String code, String name) {
		if (code == null || name == null) {
			return;
		}
		searchCatalog = code;
		TextView searchLabel = main.findViewById(4998);
		if (searchLabel == null) {
			searchLabel = new TextView(activity);
			int lp = getDip2Pix(50);
			// Insets the label past the icon on both sides. For example, w 1080 at density 3 gives
			// rp = 32 + 150 = 182 and a width of 716 px.
			int rp = (int)(w * 0.03) + lp;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w - rp * 2, -2);
			params.leftMargin = rp;
			params.height = getDip2Pix(28);
			params.topMargin = (int)(w * 0.023);
			searchLabel.setLayoutParams(params);
			searchLabel.setGravity(Gravity.CENTER);
			searchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			searchLabel.setTextColor(Color.GRAY);
			searchLabel.setId(4998);
			searchLabel.setBackgroundColor(Color.parseColor("#F5F5F5"));
			searchView.addView(searchLabel);
		} else {
			searchLabel.setVisibility(View.VISIBLE);
		}

		searchLabel.setText("分类：" + name);
		ImageView filterImg = (ImageView)main.findViewById(4999);
		if (filterImg != null) {
			filterImg.setImageResource(R.drawable.filter);
		}
		dataSearch.setMethod(0);
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		statusBar.setText("数据加载中...");
		httpFetch.clearParams();
		httpFetch.addParamAndValue("guid", this.searchCatalog);
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
	}

	/**
	 * Hides the catalog label, restores the icon and refetches without parameters. It runs only
	 * from the menu, so the filter icon found by id 4999 exists.
	 */
	private void clearCatalogFilter() {
		TextView searchLabel = (TextView)searchView.findViewById(4998);
		if (searchLabel != null) {
			searchLabel.setVisibility(View.GONE);
		}
		ImageView filterImg = (ImageView)main.findViewById(4999);
		filterImg.setImageResource(R.drawable.nofilter);
		searchCatalog = null;
		dataSearch.setMethod(0);
		dataSearch.setClearMark(true);
		dataSearch.setEnd(false);
		statusBar.setText("数据加载中...");
		httpFetch.clearParams();
		httpFetch.changeFetchUrl(url);
		httpFetch.doResume();
		closeCatalogFilter();
	}

	private void closeCatalogFilter() {
		if (menuPanel != null) {
			menuPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the popup once and only shows it on later calls. Its position comes from the header
	 * and search heights at first build. It is added with addContentView so it covers the whole
	 * content area, and tapping the backdrop hides it.
	 */
	private void showMenuActions() {
		if (menuPanel != null) {
			menuPanel.setVisibility(View.VISIBLE);
			return;
		}
		menuPanel = new FrameLayout(activity);
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(-1, -1);
		menuPanel.setLayoutParams(fparams);
		menuPanel.setBackgroundColor(Color.parseColor("#000000"));
		menuPanel.getBackground().setAlpha(30);

		menuPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuPanel.setVisibility(View.INVISIBLE);
			}
		});
		int y = header.getHeight() + searchView.getHeight();
		int w2 = getDip2Pix(12);
		int h2 = getDip2Pix(6);
		int filterMargin = (int)(w * 0.03);

		TrigonView triView = new TrigonView(activity, Color.WHITE);
		triView.setDirection(TrigonView.DIRECTION_UP);
		FrameLayout.LayoutParams lphv = new FrameLayout.LayoutParams(w2, h2);
		lphv.topMargin = y;
		// Puts the triangle's tip under the filter icon at the right edge.
		lphv.leftMargin = w - filterMargin - getDip2Pix(26);
		triView.setLayoutParams(lphv);
		menuPanel.addView(triView);

		FrameLayout menuMain = new FrameLayout(activity);
		menuMain.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF"));
		FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(getDip2Pix(135), getDip2Pix(140));
		mainParams.leftMargin = w - getDip2Pix(145);
		mainParams.topMargin = y + h2;
		menuMain.setLayoutParams(mainParams);
		menuPanel.addView(menuMain);

		TextView action1 = new TextView(activity);
		action1.setGravity(Gravity.CENTER_VERTICAL);
		action1.setText("所有分类");
		action1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		action1.setTextColor(Color.GRAY);
		FrameLayout.LayoutParams layPar1 = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(50));
		layPar1.leftMargin = getDip2Pix(25);
		layPar1.topMargin = getDip2Pix(15);
		action1.setLayoutParams(layPar1);
		menuMain.addView(action1);
		action1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCatalogFilter();
			}
		});

		int lineH = getDip2Pix(0.5);
		View line = new View(activity);
		LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(-1, lineH);
		lineParam.topMargin = getDip2Pix(70);
		line.setLayoutParams(lineParam);
		line.setBackgroundColor(Color.parseColor("#A0A0A0"));
		menuMain.addView(line);

		TextView action2 = new TextView(activity);
		action2.setGravity(Gravity.CENTER_VERTICAL);
		action2.setText("分类选择");
		action2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		action2.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams layPar2 = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(50));
		layPar2.leftMargin = getDip2Pix(25);
		layPar2.topMargin = getDip2Pix(75);
		action2.setLayoutParams(layPar2);
		menuMain.addView(action2);
		action2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selCatalog();
			}
		});

		activity.addContentView(menuPanel, fparams);
	}

	/**
	 * Keeps the confirm button's colour in step with its enabled state.
	 */
	private void enableRightButton(boolean enable) {
		if (enable) {
			rightButton.setTextColor(Color.WHITE);
		} else {
			rightButton.setTextColor(Parameter.disableColor);
		}
		rightButton.setEnabled(enable);
	}

	/**
	 * Blocks a second submission. It is reset only when the post fails.
	 */
	private boolean isSubmit = false;
	private void postData() {
		if (isSubmit) {
			return;
		}
		isSubmit = true;
		enableRightButton(false);
		// Records are joined by a random "--N--" separator, sent as "sep", while fields inside a
		// record use ";".
		int rand = (int)(Math.random() * 1000000);
		String separate="--" + rand + "--";
		StringBuilder del = null, mod = null, add = null;
		String postUrl = null;
		for (int i = 0; i < selectedArray.size(); i++) {
			ItemBean ib = selectedArray.get(i);
			// A bean with a server guid is deleted at quantity 0, sent as modified if changed, and
			// skipped otherwise. A bean without a guid is added only with a positive quantity, so
			// one added and then set back to 0 is never sent.
			if (ib.guid != null) {
				// 原来已存在的被修改掉
				if (ib.num == 0) {
					if (del == null) {
						del = new StringBuilder();
					}
					if (del.length() > 0) {
						del.append(";");
					}
					del.append(ib.guid);
				} else if (ib.isChange) {
					if (mod == null) {
						mod = ib.getModifyPostData(";");
					} else {
						if (mod.length() > 0) {
							mod.append(separate);
						}
						mod.append(ib.getModifyPostData(";").toString());
					}
				}
			} else if (ib.num > 0) {
				// 重新添加的
				if (add == null) {
					add = ib.getAddPostData(";");
				} else {
					if (add.length() > 0) {
						add.append(separate);
					}
					add.append(ib.getAddPostData(";").toString());
				}
			}
		}

		// Type 1 and type 2 use different post endpoints. Any other type logs and sends nothing.
		if (selectType == 1) {
			// 采购入库选品；
			postUrl = "fetch/mpost.jsp?idx=as01";
		} else if (selectType == 2) {
			// 出库/消耗选品；
			postUrl = "fetch/mpost.jsp?idx=as04";
		}
		if (postUrl == null) {
			Log.e("test1", "错误的类型选择，postUrl为空。。。");
			return;
		}

		HttpDataPost httpPost = new HttpDataPost(postUrl, httpPostAction, 0x3D);
		httpPost.addParamAndValue("sep", separate);
		httpPost.addParamAndValue("guid", guid);
		if (del != null) {
			httpPost.addParamAndValue("del", del.toString());
		}
		if (mod != null) {
			httpPost.addParamAndValue("mod", mod.toString());
		}
		if (add != null) {
			httpPost.addParamAndValue("add", add.toString());
		}
		httpPost.startTask();
	}

	private final HttpPostAction httpPostAction = new HttpPostAction() {
		@Override
		public void doPostAction(int id, int errCode, String resMessage) {
			// A positive error code or a reply containing 失败 counts as failure. The button is
			// re-enabled so the user can retry.
			if (errCode > 0 || (resMessage != null && resMessage.contains("失败"))) {
				Toast.makeText(activity, "数据提交失败", Toast.LENGTH_SHORT).show();
				enableRightButton(true);
				isSubmit = false;
				return;
			}
			Toast.makeText(activity, "明细成功选择", Toast.LENGTH_SHORT).show();
			Intent subIntent = new Intent();
			subIntent.putExtra("return", "OK");
			// Returns result code 1000 with "return" set to "OK" to the caller.
			activity.setResult(1000, subIntent);
			activity.finish();
		}
	};

	/**
	 * Returning true lets the activity exit. An open editor or selected-items panel is hidden
	 * first, and pending changes make it return false.
	 */
	@Override
	public boolean doKeyBack() {
		// return true退出当前Activity;
		if (selectEdit != null && selectEdit.isVisible()) {
			selectEdit.hide();
			return false;
		}
		if (itemListPanel != null && itemListPanel.isVisible()) {
			itemListPanel.hide();
			return false;
		}
		return !isHasChange;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (intent == null) {
			return;
		}
		if (resultCode == 3011 && requestCode == 3011) {
			String code = intent.getStringExtra("code");
			String name = intent.getStringExtra("name");
			doCatalogFilter(code, name);
		}
	}
}
