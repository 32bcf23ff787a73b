/*
 * Shows a paged, searchable list of assets fetched from the server and lets the user set a
 * quantity and extra values for each one, then submits the picks against the record named by the
 * launching intent's "guid" extra. getView builds the views once and starts the first fetch. Each
 * reply goes through doFetchAction, which on the first success seeds selectedItems and
 * selectedArray from leading rows and then appends the remaining rows to dataSearch's data for
 * ListAdapter. A row tap opens an ItemEdit whose finish callback runs changeItemData, and the
 * floating count button opens an ItemEditList whose callback runs itemChange; both recount
 * quantities and toggle the confirm button. postData sends the picks as deletions, modifications
 * and additions to an endpoint chosen by selectType (3, 4 or 5), which also picks the title, the
 * first query parameter and which extra columns are read.
 */
package net.peltevel.assets.sel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

public class AssetsDetailPick implements HttpFetchAction, I_AssetsList, I_AssetsConstant {
	/**
	 * Base query for every fetch. getView adds a type-specific guid parameter for the first
	 * request only, and later requests reuse this base with paging, search or catalog parameters.
	 */
	private String url = "fetch/loaddata.jsp?idx=a02.1";
	private TopNavigator header;
	private int w = 0;
	private int h = 0;
	/**
	 * Set by the constructor. Values 3, 4 and 5 pick the title, the first-request parameter, the
	 * extra columns read into each bean and the post endpoint. With any other value the generic
	 * title is shown, no extra columns are read and postData stops before posting.
	 */
	private int selectType = -1;
	private DataSearch dataSearch = new DataSearch(2, new int[] {3, 4, 7});
	private FrameLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private HttpFetch httpFetch = null;
	private int leftMargin = 0;
	/**
	 * Created on the first row tap by showEdit and reused after that, so its view is added to main
	 * only once.
	 */
	private ItemEdit selectEdit = null;
	/**
	 * Both collections hold the same ItemBean objects: the map is keyed by zcGuid for lookups by
	 * row, and the list keeps display order for ItemEditList and postData. They stay null until
	 * the first successful reply, and doFetchAction uses that null to tell the first reply from
	 * later ones.
	 */
	private HashMap<String, ItemBean> selectedItems = null;
	private ArrayList<ItemBean> selectedArray = null;
	private FrameLayout searchView = null;
	private FrameLayout menuPanel = null;
	/**
	 * Read from the intent in getView. It is appended to the first fetch URL and sent as the
	 * "guid" parameter of the submission.
	 */
	private String guid = null;
	/**
	 * Total quantity right after seeding. It is compared with later totals so that removing every
	 * original pick still counts as a change.
	 */
	private int originalCount = 0;
	private Activity activity;
	private TextView statusBar;
	/**
	 * Shows a confirm dialog that cannot be cancelled by tapping outside it. Only the positive
	 * button submits; the negative button just dismisses it.
	 */
	private final View.OnClickListener doSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder ab=new AlertDialog.Builder(activity);
			ab.setCancelable(false);
			ab.setTitle("确认当前选择吗？");
			ab.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					postData();
				}
			});
			ab.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ab.create().show();
		};
	};
	/**
	 * Decides whether backClick asks for confirmation and whether doKeyBack lets the host exit.
	 */
	private boolean isHasChange = false;

	public AssetsDetailPick(int selectType) {
		super();
		this.selectType = selectType;
	}

	/**
	 * Runs once, guarded by the null check. It takes rows from the front of the reply while their
	 * first column has at least 10 characters, turns each into an ItemBean with quantity 1, and
	 * removes it from the caller's list so the row is not also listed. For example, with rows [A,
	 * B, C] where A and B have long first columns, A and B become beans and the loop stops at C,
	 * leaving C and later rows for the list.
	 */
	private void initSelectedItems(ArrayList<String[]> itemPatams) {
		if (this.selectedItems != null) {
			return;
		}
		this.selectedItems = new HashMap<String, ItemBean>();
		this.selectedArray = new ArrayList<ItemBean>();

		int l = itemPatams.size();
		while (l > 0) {
			l--;
			// Index 0 is always read because each accepted row is removed at the end of the
			// iteration. The countdown l only caps the number of passes at the original size.
			String[] p = itemPatams.get(0);
			String guid = p[0];
			if (guid.length() < 10) {
				break;
			}
			ItemBean item = new ItemBean();
			item.num = 1;
			item.selectType = this.selectType;
			item.guid = guid;
			item.zcGuid = p[1];
			item.zcfl = p[2];
			item.zcmc = p[3];
			item.zcbh = p[4];
			// zclx is fixed to "1" here, in changeItemData and in showEdit.
			item.zclx = "1";
			item.zcxh = p[5];
			item.wz = p[6];
			// Type 3 reads column 7 without a length check. Type 4 needs at least 9 columns and
			// type 5 at least 10; shorter rows leave those fields unset.
			if (selectType == 3) {
				item.fieldValue = p[7];
			} else if (selectType == 4) {
				if (p.length > 8) {
					item.fieldValue = p[7];
					item.memo = p[8];
				}
			} else if (selectType == 5) {
				if (p.length > 9) {
					item.fieldValue = p[7];
					item.fieldValue1 = p[8];
					item.memo = p[9];
				}
			}
			// Keyed by column 1, the same column that changeItemData, showEdit and the adapter use
			// for lookups, so a seeded bean and a listed row with the same zcGuid share one bean.
			this.selectedItems.put(item.zcGuid, item);
			this.selectedArray.add(item);
			itemPatams.remove(0);
		}
		// showTotalCount returns 0 if the count view is missing. getView adds that view before any
		// reply can arrive, so here it returns the real seeded total and also shows the count
		// button.
		this.originalCount = showTotalCount();
	}

	/**
	 * Sums num over selectedArray and shows the sum on the floating button. For example,
	 * quantities 1, 3 and 0 give "4". A sum of 0 hides the whole button, which is the count view's
	 * parent, instead of showing zero.
	 */
	private int showTotalCount() {
		TextView countView = (TextView) this.main.findViewById(3000);
		if (countView == null) {
			return 0;
		}
		int l = this.selectedArray.size();
		int countValue = 0;
		for (int i = 0; i < l; i++) {
			countValue += this.selectedArray.get(i).num;
		}
		View parent = (View) countView.getParent();
		if (countValue == 0) {
			parent.setVisibility(View.GONE);
		} else {
			parent.setVisibility(View.VISIBLE);
			countView.setText("" + countValue);
		}
		return countValue;
	}

	/**
	 * The list row currently open in the editor, set by showEdit. While it is null, changeItemData
	 * ignores finish events.
	 */
	private String[] dataArray = null;
	/**
	 * Merges the editor's values into the selection. An existing bean is updated only when the
	 * editor reports a change, and it is then flagged so postData sends it as a modification. A
	 * new bean is created only for a quantity above 0. Setting an existing bean to 0 keeps it in
	 * both collections, so postData can later send it as a deletion.
	 */
	private void changeItemData(ItemEdit itemEdit) {
		if (this.dataArray == null) {
			return;
		}
		boolean isChange = false;
		String guid = this.dataArray[1];
		ItemBean item = this.selectedItems.get(guid);
		int changeValue = itemEdit.num;
		String changeMemoValue = itemEdit.memo;
		if (item != null) {
			if (itemEdit.isChange()) {
				item.num = changeValue;
				item.fieldValue = itemEdit.fieldValue;
				item.fieldValue1 = itemEdit.fieldValue1;
				item.memo = changeMemoValue;
				item.isChange = true;
				isChange = true;
			}
		} else if (changeValue > 0) {
			isChange = true;
			item = new ItemBean();
			item.selectType = this.selectType;
			item.zcGuid = guid;
			item.zcfl = this.dataArray[2];
			item.zcmc = this.dataArray[3];
			item.zclx = "1";
			item.zcbh = this.dataArray[4];
			item.zcxh = this.dataArray[5];
			item.wz = this.dataArray[6];
			item.num = changeValue;
			item.fieldValue = itemEdit.fieldValue;
			item.fieldValue1 = itemEdit.fieldValue1;
			item.memo = changeMemoValue;
			this.selectedItems.put(guid, item);
			// Inserted at the front, so the newest pick is first in the list that ItemEditList
			// receives.
			this.selectedArray.add(0, item);
		}
		if (isChange) {
			try {
				if (this.adapter != null) {
					this.adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {}
			int totalCount = showTotalCount();
			// True whenever there were picks originally or there are picks now. For example,
			// original 2 and now 0 gives true, so a full removal can still be confirmed, while 0
			// and 0 gives false and the confirm button is disabled.
			boolean hasChange = (this.originalCount != 0 || totalCount != 0);
			this.isHasChange = hasChange;
			enableRightButton(hasChange);
		}
	}

	/**
	 * The index is a position in dataSearch's current data, as passed by the item click listener.
	 * The editor is filled from the row's existing bean, or with zero and empty fields when there
	 * is none. dataArray is set before show() so the finish callback applies to this row.
	 */
	private void showEdit(int index) {
		if (this.selectEdit == null) {
			this.selectEdit = new ItemEdit();
			this.selectEdit.initView(this.activity, this.selectType);
			this.main.addView(this.selectEdit.getView());
			this.selectEdit.setOnFinishEditListener(new ItemEdit.OnFinishEditListener() {
				public void finishEdit(ItemEdit itemEdit) {
					changeItemData(itemEdit);
				}
			});
		}
		String[] item = this.dataSearch.getData().get(index);
		String guid = item[1];
		this.selectEdit.setZcmc(item[3]);
		this.selectEdit.setZclx("1");
		this.selectEdit.setZcbh(item[4]);
		this.selectEdit.setZcxh(item[5]);
		this.selectEdit.setWz(item[6]);
		ItemBean itemBean = this.selectedItems.get(guid);
		if (itemBean != null) {
			this.selectEdit.setNum(itemBean.num);
			this.selectEdit.setFieldValue(itemBean.fieldValue);
			this.selectEdit.setFieldValue1(itemBean.fieldValue1);
			this.selectEdit.setMemo(itemBean.memo);
		} else {
			this.selectEdit.setNum(0);
			this.selectEdit.setFieldValue("");
			this.selectEdit.setFieldValue1("");
			this.selectEdit.setMemo("");
		}
		this.dataArray = item;
		this.selectEdit.show();
	}

	/**
	 * Callback from ItemEditList for a single bean. It acts only when that bean is flagged as
	 * changed and then recomputes the count, the change state and the confirm button exactly as
	 * changeItemData does.
	 */
	private void itemChange(ItemBean itemBean) {
		if (itemBean.isChange) {
			this.isHasChange = true;
			try {
				if (this.adapter != null) {
					this.adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {}
			int totalCount = showTotalCount();
			boolean hasChange = (this.originalCount != 0 || totalCount != 0);
			this.isHasChange = hasChange;
			enableRightButton(hasChange);
		}
	}

	private ItemEditList itemListPanel = null;
	private final View.OnClickListener showSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showSelect();
		}
	};

	/**
	 * Builds the panel on first use and adds it to main. Later calls hand it selectedArray again,
	 * so it sees beans added by changeItemData since the last time.
	 */
	private void showSelect() {
		if (this.itemListPanel == null) {
			itemListPanel = new ItemEditList();
			itemListPanel.setItemsData(selectedArray);
			View panelView = itemListPanel.initView(this.activity, main, this.selectType);
			main.addView(panelView);
			itemListPanel.setOnItemChangeListener(new ItemEditList.OnItemChangeListener() {
				@Override
				public void onItemChange(ItemBean item) {
					itemChange(item);
				}
			});
		} else {
			itemListPanel.setItemsData(selectedArray);
		}
		itemListPanel.show();
	}

	/**
	 * With no pending change it hides the keyboard and finishes at once. Otherwise a
	 * non-cancellable dialog asks before discarding, and finishing happens only on the positive
	 * button.
	 */
	private final View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (!isHasChange) {
				InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
				activity.finish();
				return;
			}
			AlertDialog.Builder ab=new AlertDialog.Builder(activity);
			ab.setCancelable(false);
			ab.setTitle("放弃当前选择吗？");
			ab.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
					activity.finish();
				}
			});
			ab.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ab.create().show();
		}
	};
	/**
	 * Stays true until the first successful reply. Until then doSearch and filterAction do
	 * nothing, so no parameters are set while the seeding request is in flight.
	 */
	private boolean isAccessDeny = true;
	private CySearchBar _CySearchBar = null;
	/**
	 * Makes sure the scroll listener is attached only once, after the first rows exist.
	 */
	private boolean isAddList = false;

	/**
	 * Builds the screen only once; repeated calls return the cached main, so intent extras and
	 * screen metrics are read only on the first call. scale must be set before any getDip2Pix
	 * call, because with scale 0 every conversion returns 0. The adapter is created after
	 * leftMargin for the same reason: its constructor reads leftMargin and w.
	 */
	@Override
	public View getView(Activity activity) {
		if (this.main != null) {
			return this.main;
		}
		this.activity = activity;
		Intent intent = activity.getIntent();
		this.guid = intent.getStringExtra("guid");
		this.w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		this.h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
		this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		this.txtWidth = w - getDip2Pix(60);
		this.leftMargin = getDip2Pix(15);
		this.main = new FrameLayout(activity);
		FrameLayout.LayoutParams mainP = new FrameLayout.LayoutParams(w, LayoutParams.MATCH_PARENT);
		this.main.setLayoutParams(mainP);
		String titleString = "资产明细选择";
		if (this.selectType == 3) {
			titleString = "资产调拨选择";
		} else if (this.selectType == 4) {
			titleString = "资产维修选择";
		} else if (this.selectType == 5) {
			titleString = "资产报废选择";
		}
		this.header = TopNavigator.getTopNavigator(activity);
		this.header.setTitle(titleString);
		this.header.setBackName("取消", true);
		rightButton = new TextView(activity);
		rightButton.setTextColor(Parameter.disableColor);
		rightButton.setEnabled(false);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rightButton.setText("确定");
		rightButton.setGravity(Gravity.CENTER);
		this.header.setRightView(rightButton);
		rightButton.setOnClickListener(doSelectListener);
		this.main.addView(this.header.getView());
		this.header.setBackOnClickListener(this.backClick);
		// The list sits below the header: its height is h minus the header height, and its top
		// margin equals the header height.
		int headerHeight = this.header.getHeight();

		this.listView = new ListView(activity);
		// This id is passed to ViewSizeObserve at the end of getView.
		this.listView.setId(9001);
		LinearLayout topView = new LinearLayout(activity);
		_CySearchBar = new CySearchBar(activity, this.header, this.listView);
		_CySearchBar.setOnSearchListener(this.searchListener);
		_CySearchBar.setOnTextchangeListener(this.textchangeListener);
		_CySearchBar.setOnCancelListener(this.cancelListener);
		searchView = (FrameLayout) _CySearchBar.getHeadView();
		topView.addView(searchView);
		topView.setBackgroundColor(Color.parseColor("#E7E7E7"));

		ImageView filterIcon = new ImageView(activity);
		filterIcon.setImageResource(R.drawable.nofilter);
		// The id lets doCatalogFilter and clearCatalogFilter find this icon and switch it between
		// the filter and nofilter images.
		filterIcon.setId(4999);
		int boutW = (int) (0.03 * w); //右边距
		FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(getDip2Pix(50), getDip2Pix(44));
		filterParams.gravity = Gravity.CENTER_VERTICAL;
		// Puts the icon near the right edge. For example, with w 1080 and scale 2, boutW is 32,
		// 45dp is 90, and the left margin is 958.
		filterParams.leftMargin = w - boutW - getDip2Pix(45);
		filterIcon.setLayoutParams(filterParams);
		int padval = getDip2Pix(15.5);
		int padval1 = getDip2Pix(12.5);
		filterIcon.setPadding(padval, padval1, padval, padval1);
		searchView.addView(filterIcon);
		filterIcon.setOnClickListener(filterClick);

		// The search bar and filter icon are the list's header row, so they scroll together with
		// the data rows.
		this.listView.addHeaderView(topView);
		this.listView.setHeaderDividersEnabled(false);
		// An empty drawable as the selector removes the highlight on a tapped row.
		Drawable emptyDrawable = new ColorDrawable();
		this.listView.setSelector(emptyDrawable);
		this.adapter = new ListAdapter(activity);
		this.listView.setAdapter(this.adapter);
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(this.w, h - headerHeight);
		l.topMargin = headerHeight;
		this.listView.setLayoutParams(l);
		this.listView.setDivider(null);

		FrameLayout footerView = new FrameLayout(activity);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
		// The footer status row is the bottom navigator height plus 70, in dp, so the last card
		// can scroll clear of the bottom edge.
		int navigatorHeight = MainPageActivity.bottomNavigator + 70;
		p.height = this.getDip2Pix(navigatorHeight);
		this.statusBar = new TextView(activity);
		this.statusBar.setText("数据加载中...");
		this.statusBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		this.statusBar.setGravity(Gravity.CENTER);
		this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
		this.statusBar.setLayoutParams(p);
		this.statusBar.setBackground(UITools.createShape(0, "#FFFFFF", "#F0F0F0", this.getDip2Pix(12)));
		footerView.addView(this.statusBar);
		this.listView.setBackgroundColor(Color.parseColor("#F0F0F0"));
		this.listView.addFooterView(footerView);
		this.listView.setFooterDividersEnabled(false);
		// The id is used as the data index. Header and footer rows report -1 through the wrapping
		// adapter, which the index < 0 check rejects. Data rows report ListAdapter.getItemId,
		// which equals their index in dataSearch's data.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				int index = (int)id;
				ArrayList<String[]> dataList = dataSearch.getData();
				if (dataList == null || index < 0 || index >= dataList.size()) {
					return;
				}
				showEdit(index);
			}
		});
		// Only the first request carries the record guid, under a parameter name that depends on
		// selectType. doFetchAction switches back to the plain url after the first success.
		String fetchUrl = url;
		if (guid != null) {
			if (this.selectType == 3) {
				fetchUrl += "&dguid=" + guid;
			} else if (this.selectType == 4) {
				fetchUrl += "&wguid=" + guid;
			} else if (this.selectType == 5) {
				fetchUrl += "&bguid=" + guid;
			}
		}
		this.httpFetch = new HttpFetch(fetchUrl, this, 1);
		// The fetch starts in the same mode that doPause sets. doResume and each paging, search or
		// filter action call doResume on httpFetch to run another request.
		this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		this.httpFetch.startTask();
		this.main.addView(this.listView);

		// A 70dp circle (35dp corner radius) placed 22dp from the left and 100dp above the bottom
		// of the screen. It stays hidden until showTotalCount finds a positive total.
		int left = getDip2Pix(22);
		int top = this.h - getDip2Pix(100);
		FrameLayout seletButton = new FrameLayout(activity);
		seletButton.setVisibility(View.GONE);
		GradientDrawable bg = UITools.createShape(getDip2Pix(35), "#40000000");
		seletButton.setBackground(bg);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(getDip2Pix(70), getDip2Pix(70));
		flp.leftMargin = left;
		flp.topMargin = top;
		seletButton.setLayoutParams(flp);
		this.main.addView(seletButton);
		seletButton.setOnClickListener(this.showSelectListener);

		TextView countText = new TextView(activity);
		// showTotalCount finds this view by id 3000 and hides or shows its parent, seletButton.
		countText.setId(3000);
		countText.setTextColor(Color.RED);
		countText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		countText.setGravity(Gravity.CENTER);
		countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		seletButton.addView(countText);

		ImageView markView = new ImageView(this.activity);
		markView.setImageResource(R.drawable.mark2);
		markView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDip2Pix(14), getDip2Pix(14));
		params.leftMargin = getDip2Pix(55);
		params.topMargin = getDip2Pix(28);
		markView.setLayoutParams(params);
		seletButton.addView(markView);

		ViewSizeObserve.createViewSizeObserve(this.main, 9001, headerHeight);
		return main;
	}

	/**
	 * Public hook for the host's resume. It switches the fetch to continue mode and resumes any
	 * pending request.
	 */
	public void doResume() {
		if (this.httpFetch != null) {
			this.httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
			this.httpFetch.doResume();
		}
	}

	@Override
	public void endTask() {
		if (this.httpFetch != null) {
			this.httpFetch.endTask();
		}
	}

	/**
	 * Public hook for the host's pause. It only switches the fetch mode back to the waiting mode
	 * used at startup.
	 */
	public void doPause() {
		if (this.httpFetch != null) {
			this.httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
		}
	}

	/**
	 * A non-zero result leaves all data as it is and shows red retry text. On success it parses
	 * the XML rows, seeds the selection on the first reply, appends or replaces the listed rows,
	 * detects the last page and refreshes the adapter.
	 */
	@Override
	public void doFetchAction(int flag, int result, String data) {
		if(result != 0) {
			this.statusBar.setText("数据加载失败，系统自动重试");
			this.statusBar.setTextColor(Color.RED);
			return;
		}
		this.isAccessDeny = false;
		// selectedItems is null only before the first reply is handled, so the guid-bearing URL is
		// used exactly once. Later pages, searches and filters build on the plain url.
		if (this.selectedItems == null) {
			this.httpFetch.changeFetchUrl(this.url);
		}
		boolean parsed = true;
		try {
			ArrayList<String[]> newDataList = XmlParser.readXmlData(data);
			// Must run before the copy loop: on the first reply it removes the seeded rows from
			// newDataList so they are not listed as well.
			initSelectedItems(newDataList);
			ArrayList<String[]> dataList = this.dataSearch.getData();
			// The clear mark is set by refresh and by catalog changes, so a reply after those
			// replaces the rows instead of appending. It is cleared only after a successful parse,
			// so a failed reply keeps it for the next try.
			if (this.dataSearch.hasClearMark()) {//是否需要刷新
				dataList.clear();
			}
			for (int i = 0; i < newDataList.size(); i++) {
				String[] item = newDataList.get(i);
				String guid = item[0];
				// Rows whose first column is longer than 10 characters are not listed. The shorter
				// values shown here are what the adapter displays as the state text.
				if (guid.length() > 10) continue;
				dataList.add(item);
			}
			// Attached only once the list has rows, so paging cannot be triggered from an empty
			// list.
			if (dataList.size() > 0 && !this.isAddList) {
				this.listView.setOnScrollListener(this.listScroll);
				this.isAddList = true;
			}
			int readSize = newDataList.size();
			// Fewer than 8 rows in a reply marks the last page. On the first reply the count
			// excludes the seeded rows already removed. For example, 3 seeded rows plus 8 others
			// gives 8 and more pages are expected, while 3 plus 5 ends paging.
			if (readSize < 8) {// 如果小于8，调用结束。
				this.statusBar.setTextColor(Color.parseColor("#a0a0a0"));
				this.statusBar.setText("已经加载所有数据，共" + dataList.size() + "条。");
				this.dataSearch.setEnd(true);
			}
			if (this.dataSearch.hasClearMark()) {
				this.dataSearch.setClearMark(false);
			}
		} catch (Exception e) {
			Log.e("test1", "parse failed", e);
			parsed = false;
			this.statusBar.setTextColor(Color.RED);
			this.statusBar.setText("数据加载失败");
		}
		try {
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
		} catch (Exception e1) {
		}
		// The status text is blanked only when parsing worked and more pages remain. Otherwise the
		// "all loaded" text or the error text stays.
		if (parsed && !this.dataSearch.isEnd()) {
			this.statusBar.setText("");
		}
	}

	private int txtWidth = 0;
	private float scale = 0;

	/**
	 * Rounds half up for positive values. For example, at scale 1.5, 15dp gives 22.5 + 0.5, which
	 * is 23 pixels, and 0.5dp gives 1.25, which truncates to 1 pixel.
	 */
	public int getDip2Pix(double dip) {
		return (int) (dip * this.scale + 0.5f);
	}

	/**
	 * Reloads from the first page with the base url: the clear mark makes the next reply replace
	 * the rows, and resetting the end flag lets paging run again.
	 */
	public void refresh() {
		this.dataSearch.setClearMark(true);
		this.dataSearch.setEnd(false);
		this.httpFetch.changeFetchUrl(this.url);
		this.httpFetch.doResume();
	}

	/**
	 * Requests the next page when a scroll comes to rest with the last position visible, unless
	 * dataSearch already marked the end.
	 */
	AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {
		boolean flag = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (dataSearch.isEnd()) {// 如果当前已经完全结束，直接退出。
				return;
			}
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the header and footer, so the last position is the footer
					// status row. The next page starts at the number of rows already held; for
					// example, 16 rows give "&index=16".
					if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
						statusBar.setTextColor(Color.parseColor("#a0a0a0"));
						statusBar.setText("数据加载中...");
						httpFetch.changeFetchUrl(url + "&index=" + dataSearch.getData().size());
						httpFetch.doResume();
					}
					listView.getFirstVisiblePosition();
					break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem + visibleItemCount == totalItemCount && !flag) {// 加载更多功能的代码
				flag = true;
			} else {
				flag = false;
			}
		}
	};

	/**
	 * Filtering here is local: it only sets dataSearch's filter and redraws, without a server
	 * request. The status line then reports the size of getData().
	 */
	private final  CySearchBar.OnTextchangeListener textchangeListener = new CySearchBar.OnTextchangeListener() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dataSearch.setFilter(s.toString());
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			} else {
				statusBar.setText("");
			}
		}
	};

	/**
	 * A server-side search. It is ignored before the first load and for text that is only spaces.
	 * The request parameters are replaced by a single "key" parameter.
	 */
	private final CySearchBar.OnSearchListener searchListener = new CySearchBar.OnSearchListener() {
		@Override
		public void doSearch(String s) {
			if (isAccessDeny) return;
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
	 * Switches dataSearch back to method 0 and removes the request parameters, so later page
	 * requests go out without the search key.
	 */
	private final CySearchBar.OnCancelListener cancelListener = new CySearchBar.OnCancelListener() {
		@Override
		public void cancel() {
			dataSearch.setMethod(0);
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e2) {
			}
			httpFetch.removeParams();
			if (dataSearch.isEnd()) {
				statusBar.setText("已经加载所有数据，共" + dataSearch.getData().size() + "条。");
			}
		}
	};

	private final View.OnClickListener filterClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			filterAction();
		}
	};

	/**
	 * Null means no catalog filter is active. filterAction uses it to choose between opening the
	 * picker and showing the menu.
	 */
	private String searchCatalog = null;//分类guid   分类搜索使用
	/**
	 * With no catalog chosen, the filter icon goes straight to the picker. Once a catalog is
	 * active, it opens the menu that offers either clearing the filter or picking another catalog.
	 */
	private void filterAction() {
		if (this.isAccessDeny) return;
		if (this.searchCatalog == null) {
			selCatalog();
		} else {
			showMenuActions();
		}
	}

	/**
	 * Opens the catalog picker with request code 3011 and hides the menu if it is open. The choice
	 * comes back only through onActivityResult, which the host has to forward.
	 */
	private void selCatalog() {
		Intent intent = new Intent();
		intent.setClass(this.activity, AssetsCatalogActivity.class);
		activity.startActivityForResult(intent, 3011);
		this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		closeCatalogFilter();
	}

	/**
	 * Acts only when both the request code and the result code are 3011 and result data is
	 * present.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) return;
		if (resultCode != 3011 || requestCode != 3011 ) return;
		doCatalogFilter(data.getStringExtra("code"), data.getStringExtra("name"));
	}

	/**
	 * Creates the catalog label with id 4998 inside the search header once and shows it again on
	 * later calls. It then swaps in the filter icon and reloads from the first page with a "guid"
	 * parameter set to the catalog code. For example, with w 1080 and scale 2, the label's side
	 * margin is 32 + 100 = 132, so it is 816 pixels wide.
	 */
	private void doCatalogFilter(String catalogCode, String catalogName) {
		if (catalogCode == null || catalogName == null) return;
		this.searchCatalog = catalogCode;   //存储当前的分类guid，分类搜索使用
		TextView catalogText = (TextView) this.main.findViewById(4998);
		if (catalogText == null) {
			catalogText = new TextView(this.activity);
			int boutW = (int)(0.03 * this.w) + getDip2Pix(50);  //资产选择对象的左右边距
			FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(this.w - boutW * 2, FrameLayout.LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = boutW;
			textParams.height = getDip2Pix(28);
			textParams.topMargin = (int) (0.023 * this.w);
			catalogText.setLayoutParams(textParams);
			catalogText.setGravity(Gravity.CENTER);
			catalogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			catalogText.setTextColor(Color.GRAY);
			catalogText.setId(4998);
			catalogText.setBackgroundColor(Color.parseColor("#F5F5F5"));
			searchView.addView(catalogText);
		} else {
			catalogText.setVisibility(View.VISIBLE);
		}
		catalogText.setText("分类：" + catalogName);
		ImageView filterIcon = (ImageView) this.main.findViewById(4999);
		if (filterIcon != null) {
			filterIcon.setImageResource(R.drawable.filter);
		}
		this.dataSearch.setMethod(0);
		this.dataSearch.setClearMark(true);
		this.dataSearch.setEnd(false);
		this.statusBar.setText("数据加载中...");
		this.httpFetch.clearParams();
		this.httpFetch.addParamAndValue("guid", this.searchCatalog);
		this.httpFetch.changeFetchUrl(this.url);
		this.httpFetch.doResume();
	}

	/**
	 * Undoes doCatalogFilter: it hides the label, restores the nofilter icon, forgets the catalog,
	 * reloads from the first page with no parameters and closes the menu. The icon is looked up
	 * without a null check; it depends on getView having added it.
	 */
	private void clearCatalogFilter() {
		TextView catalogText = (TextView) this.searchView.findViewById(4998);
		if (catalogText != null) {
			catalogText.setVisibility(View.GONE);
		}
		ImageView filterIcon = (ImageView) this.main.findViewById(4999);
		filterIcon.setImageResource(R.drawable.nofilter);
		this.searchCatalog = null;
		this.dataSearch.setMethod(0);
		this.dataSearch.setClearMark(true);
		this.dataSearch.setEnd(false);
		this.statusBar.setText("数据加载中...");
		this.httpFetch.clearParams();
		this.httpFetch.changeFetchUrl(this.url);
		this.httpFetch.doResume();
		closeCatalogFilter();
	}

	private void closeCatalogFilter() {
		if (this.menuPanel != null) {
			this.menuPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the menu on first use; later calls only make it visible again. Positions come from
	 * the header and search bar heights at the first build. The panel is added to the activity's
	 * content rather than to main, so it covers the whole window, and tapping the dim area hides
	 * it.
	 */
	private void showMenuActions() {
		if (this.menuPanel != null) {
			this.menuPanel.setVisibility(View.VISIBLE);
			return;
		}
		this.menuPanel = new FrameLayout(this.activity);
		FrameLayout.LayoutParams menuPanelParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.menuPanel.setLayoutParams(menuPanelParams);
		this.menuPanel.setBackgroundColor(Color.parseColor("#000000"));
		// An alpha of 30 out of 255 darkens the black background only slightly.
		this.menuPanel.getBackground().setAlpha(30);
		this.menuPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuPanel.setVisibility(View.INVISIBLE);
			}
		});

		final int menuHeight = this.header.getHeight() + this.searchView.getHeight();//上边顶置位置
		final int arrowHeight = getDip2Pix(12), arrowV = getDip2Pix(6);
		final int menuTop = menuHeight + arrowV;//button上边的top值
		int boutW = (int) (0.03 * this.w); //右边距
		int menuWidth = getDip2Pix(135);//menu宽度
		//三角形
		TrigonView trigonView = new TrigonView(this.activity, Color.WHITE);
		trigonView.setDirection(TrigonView.DIRECTION_UP);
		FrameLayout.LayoutParams trigonParams = new FrameLayout.LayoutParams(arrowHeight, arrowV);
		trigonParams.topMargin = menuHeight;
		// Places the arrow under the filter icon. For example, with w 1080 and scale 2, the left
		// margin is 1080 - 32 - 52 = 996.
		trigonParams.leftMargin = this.w - boutW - getDip2Pix(26);
		trigonView.setLayoutParams(trigonParams);
		this.menuPanel.addView(trigonView);
		//菜单
		FrameLayout menuButtons = new FrameLayout(this.activity);
		GradientDrawable menuBg = UITools.createShape(getDip2Pix(5), "#FFFFFF");
		menuButtons.setBackground(menuBg);
		FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(menuWidth, getDip2Pix(140));
		// The menu starts 145dp from the right edge and is 135dp wide, leaving a 10dp gap on the
		// right.
		menuParams.leftMargin = this.w - getDip2Pix(145);
		menuParams.topMargin = menuTop;
		menuButtons.setLayoutParams(menuParams);
		this.menuPanel.addView(menuButtons);
		//菜单文字
		TextView menuTitle1 = new TextView(this.activity);
		menuTitle1.setGravity(Gravity.CENTER_VERTICAL);
		menuTitle1.setText("所有分类");
		menuTitle1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		menuTitle1.setTextColor(Color.GRAY);
		FrameLayout.LayoutParams menuTitleParams = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(50));
		menuTitleParams.leftMargin = getDip2Pix(25);
		menuTitleParams.topMargin = getDip2Pix(15);
		menuTitle1.setLayoutParams(menuTitleParams);
		menuButtons.addView(menuTitle1);
		menuTitle1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearCatalogFilter();
			}
		});
		//中间的线
		int lineWidth = getDip2Pix(0.5);
		View lineView = new View(this.activity);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineWidth);
		lineParams.topMargin = getDip2Pix(70);
		lineView.setLayoutParams(lineParams);
		lineView.setBackgroundColor(Color.parseColor("#A0A0A0"));
		menuButtons.addView(lineView);
		//菜单文字
		TextView menuTitle2 = new TextView(this.activity);
		menuTitle2.setGravity(Gravity.CENTER_VERTICAL);
		menuTitle2.setText("分类选择");
		menuTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP,  14);
		menuTitle2.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams menuTitle2Params = new FrameLayout.LayoutParams(getDip2Pix(130), getDip2Pix(50));
		menuTitle2Params.leftMargin = getDip2Pix(25);
		menuTitle2Params.topMargin = getDip2Pix(75);
		menuTitle2.setLayoutParams(menuTitle2Params);
		menuButtons.addView(menuTitle2);
		menuTitle2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selCatalog();
			}
		});

		this.activity.addContentView(this.menuPanel, menuPanelParams);
	}


	/**
	 * Blocks a second submission until the post callback reports failure and clears it.
	 */
	private boolean isSubmit = false;
	private TextView rightButton = null;
	/**
	 * The button's color follows its enabled state: white when enabled, the disabled color from
	 * Parameter when not.
	 */
	private void enableRightButton(boolean enable) {
		if (enable) {
			this.rightButton.setTextColor(Color.WHITE);
		} else {
			this.rightButton.setTextColor(Parameter.disableColor);
		}
		this.rightButton.setEnabled(enable);
	}

	/**
	 * Sorts the beans in selectedArray into three groups. Beans with a guid came from seeding: at
	 * quantity 0 they are deleted, and if changed they are modified. Beans without a guid are
	 * added only when their quantity is above 0. All other beans are left out.
	 */
	private void postData() {
		if (this.isSubmit) return;
		this.isSubmit = true;
		enableRightButton(false);
		// Both separators carry a random number and are sent as their own parameters, so the
		// receiver can split the data. Records in mod and add are joined with sep, deletions are
		// joined with ";", and fsep is passed to ItemBean's builders. An example sep is
		// "--482913--".
		String sep = "--" + (long) (Math.random() * 1000000) + "--";
		String fsep = "-" + (long) (Math.random() * 1000000) + "-";
		String postUrl = null;
		StringBuilder delBuilder = null;
		StringBuilder modBuilder = null;
		StringBuilder addBuilder = null;
		for (int i = 0; i < this.selectedArray.size(); i++) {
			ItemBean item = this.selectedArray.get(i);
			if (item.guid != null) {
				if (item.num == 0) {
					if (delBuilder == null) {
						delBuilder = new StringBuilder();
					}
					if (delBuilder.length() > 0) {
						delBuilder.append(";");
					}
					delBuilder.append(item.guid);
				} else {
					if (item.isChange) {
						if (modBuilder == null) {
							// The builder returned for the first record becomes the accumulator,
							// and each later record is appended as a string after sep.
							modBuilder = item.getModifyPostData(fsep);
						} else {
							if (modBuilder.length() > 0) {
								modBuilder.append(sep);
							}
							modBuilder.append(item.getModifyPostData(fsep).toString());
						}
					}
				}
			} else {
				if (item.num > 0) {
					if (addBuilder == null) {
						addBuilder = item.getAddPostData(fsep);
					} else {
						if (addBuilder.length() > 0) {
							addBuilder.append(sep);
						}
						addBuilder.append(item.getAddPostData(fsep).toString());
					}
				}
			}
		}
		if (this.selectType == 3) {//资产调拨
			postUrl = "fetch/mpost.jsp?idx=as05";
		} else if (this.selectType == 4) {//资产维修
			postUrl = "fetch/mpost.jsp?idx=as06";
		} else if (this.selectType == 5) {//资产报废
			postUrl = "fetch/mpost.jsp?idx=as07";
		}
		if (postUrl == null) {
			Log.e("test1", "错误的类型选择，postUrl为空。。。");
			return;
		}
		// Only the groups that have at least one record are sent, along with both separators and
		// the record guid.
		HttpDataPost post = new HttpDataPost(postUrl, this.httpPostAction, 61);
		post.addParamAndValue("sep", sep);
		post.addParamAndValue("fsep", fsep);
		post.addParamAndValue("guid", this.guid);
		if (delBuilder != null) {
			post.addParamAndValue("del", delBuilder.toString());
		}
		if (modBuilder != null) {
			post.addParamAndValue("mod", modBuilder.toString());
		}
		if (addBuilder != null) {
			post.addParamAndValue("add", addBuilder.toString());
		}
		post.startTask();
	}

	/**
	 * A positive result, or a message containing the word used in the failure toast, counts as
	 * failure: the confirm button is re-enabled and isSubmit is cleared so the user can try again.
	 * On success the activity returns result code 1000 with "return" set to "OK" and finishes.
	 */
	private final HttpPostAction httpPostAction = new HttpPostAction() {
		@Override
		public void doPostAction(int flag, int result, String msg) {
			if (result > 0 || (msg != null && msg.contains("失败"))) {
				Toast.makeText(activity, "数据提交失败", Toast.LENGTH_SHORT).show();
				enableRightButton(true);
				isSubmit = false;
			} else {
				Toast.makeText(activity, "明细成功选择", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("return", "OK");
				activity.setResult(1000, intent);
				activity.finish();
			}
		}
	};

	// 根据当前的状态和编辑状态来判断什么时候退出
	public boolean doKeyBack() {
		// 如果当前显示了编辑，隐藏编辑。
		if (this.selectEdit != null && this.selectEdit.isVisible()) {
			// Returning false tells the caller not to exit. Each back press closes at most one
			// overlay, the editor first.
			this.selectEdit.hide();
			return false;
		}
		// 如果当前显示的是列表，隐藏列表
		if (this.itemListPanel != null && this.itemListPanel.isVisible()) {
			this.itemListPanel.hide();
			return false;
		}
		// 如果没有修改，退出
		return !this.isHasChange;
	}
	/**
	 * Shows dataSearch's current rows as cards. A card's views are built only when no recycled
	 * view is given, and every row is then bound by finding its views by ids 1001 to 1008.
	 */
	class ListAdapter extends BaseAdapter {
		private Context context = null;
		private UserIconManage.IconContext iContext = null;
		private int cellPadding = 0;
		private int valueLeft = 0;
		private int valueWidth = 0;

		/**
		 * Widths follow from the screen width. For example, with w 1080 and scale 2, leftMargin is
		 * 30, valueLeft is 30 + 148 = 178, cellPadding is 24, and valueWidth is 1080 - 178 - 30 -
		 * 24 = 848.
		 */
		public ListAdapter(Context context) {
			this.context = context;
			this.cellPadding = getDip2Pix(12);
			this.valueLeft = leftMargin + getDip2Pix(74);
			this.valueWidth = w - this.valueLeft - leftMargin - cellPadding;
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
		public long getItemId(int index) {
			// Returning the position lets the item click listener use the id directly as an index
			// into dataSearch's data.
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup group) {
			String[] item = getItem(index);
			LinearLayout ly = null;
			// Every card has the same structure, so a recycled view is reused as it is and only
			// its texts and check image are reset below.
			if (convertView == null) {
				ly = new LinearLayout(this.context);
				ly.setBackgroundColor(Color.parseColor("#F0F0F0"));
				GradientDrawable bg = UITools.createShape(getDip2Pix(5), "#FFFFFF");
				FrameLayout mainLayout = new FrameLayout(this.context);
				mainLayout.setBackground(bg);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.topMargin = this.cellPadding;
				params.rightMargin = this.cellPadding;
				params.leftMargin = this.cellPadding;
				mainLayout.setLayoutParams(params);
				ly.addView(mainLayout);

				int mark_top = getDip2Pix(15);
				ImageView markImage = new ImageView(this.context);
				markImage.setImageResource(R.drawable.zc);
				FrameLayout.LayoutParams markStyle = new FrameLayout.LayoutParams(getDip2Pix(20), getDip2Pix(20));
				markStyle.leftMargin = leftMargin;
				markStyle.topMargin = mark_top;
				markStyle.bottomMargin = mark_top;
				markImage.setLayoutParams(markStyle);
				mainLayout.addView(markImage);
				//名称字符
				int cell_top = getDip2Pix(15);
				TextView projectName = new TextView(this.context);
				projectName.setId(1001);
				projectName.setMaxLines(1);
				projectName.setTextColor(Color.parseColor("#303030"));
				FrameLayout.LayoutParams tStyle = new FrameLayout.LayoutParams(getDip2Pix(220), getDip2Pix(20));
				tStyle.leftMargin = leftMargin + getDip2Pix(29);
				tStyle.topMargin = cell_top - getDip2Pix(1);
				projectName.setLayoutParams(tStyle);
				projectName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				mainLayout.addView(projectName);
				//状态文字
				TextView stateView = new TextView(this.context);
				stateView.setId(1002);
				stateView.setGravity(Gravity.END);//靠右对齐
				stateView.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams stateStyle = new FrameLayout.LayoutParams(getDip2Pix(120), getDip2Pix(20));
				// The state text is right-aligned in a 120dp box whose left edge is at w minus
				// leftMargin minus 145dp.
				stateStyle.leftMargin = w - leftMargin - getDip2Pix(145);
				stateStyle.topMargin = cell_top;
				stateView.setLayoutParams(stateStyle);
				stateView.setTextSize(TypedValue.COMPLEX_UNIT_SP,  14);
				mainLayout.addView(stateView);
				//中间的线
				View lineView = new View(this.context);
				FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
				lineParams.leftMargin = 0;
				lineParams.topMargin = cell_top + getDip2Pix(28);
				lineView.setLayoutParams(lineParams);
				lineView.setBackgroundColor(Color.parseColor("#F0F0F0"));
				mainLayout.addView(lineView);
				//第一行文字
				cell_top = getDip2Pix(55);
				int textWidth = getDip2Pix(80);
				TextView text1Title = new TextView(this.context);
				text1Title.setMaxLines(1);
				text1Title.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams t1Style = new FrameLayout.LayoutParams(textWidth, getDip2Pix(20));
				t1Style.leftMargin = leftMargin;
				t1Style.topMargin = cell_top;
				text1Title.setLayoutParams(t1Style);
				text1Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				text1Title.setText("资产分类：");
				mainLayout.addView(text1Title);
				//第一行文字
				LetterSpacingTextView text1 = new LetterSpacingTextView(this.context);
				text1.setLetterSpacing(1.5F);
				text1.setId(1003);
				text1.setMaxLines(1);
				text1.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams t2Style = new FrameLayout.LayoutParams(this.valueWidth, getDip2Pix(20));
				t2Style.leftMargin = this.valueLeft;
				t2Style.topMargin = cell_top;
				text1.setLayoutParams(t2Style);
				text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mainLayout.addView(text1);
				//第2行文字
				cell_top = getDip2Pix(82);
				TextView text2Title = new TextView(this.context);
				text2Title.setMaxLines(1);
				text2Title.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams t3Style = new FrameLayout.LayoutParams(textWidth, getDip2Pix(20));
				t3Style.leftMargin = leftMargin;
				t3Style.topMargin = cell_top;
				text2Title.setLayoutParams(t3Style);
				text2Title.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				text2Title.setText("资产编号：");
				mainLayout.addView(text2Title);
				//第2行文字
				LetterSpacingTextView text2 = new LetterSpacingTextView(this.context);
				text2.setLetterSpacing(1.5F);
				text2.setId(1004);
				text2.setMaxLines(1);
				text2.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams t4Style = new FrameLayout.LayoutParams(this.valueWidth, getDip2Pix(20));
				t4Style.leftMargin = this.valueLeft;
				t4Style.topMargin = cell_top;
				text2.setLayoutParams(t4Style);
				text2.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				mainLayout.addView(text2);
				//第3行文字
				cell_top = getDip2Pix(109);
				TextView text3Title = new TextView(this.context);
				text3Title.setMaxLines(1);
				text3Title.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams t5Style = new FrameLayout.LayoutParams(textWidth, getDip2Pix(20));
				t5Style.leftMargin = leftMargin;
				t5Style.topMargin = cell_top;
				text3Title.setLayoutParams(t5Style);
				text3Title.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				text3Title.setText("资产型号：");
				mainLayout.addView(text3Title);
				//第3行文字
				LetterSpacingTextView text3 = new LetterSpacingTextView(this.context);
				text3.setLetterSpacing(1.5F);
				text3.setId(1005);
				text3.setMaxLines(1);
				text3.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams t6Style = new FrameLayout.LayoutParams(this.valueWidth, getDip2Pix(20));
				t6Style.leftMargin = this.valueLeft;
				t6Style.topMargin = cell_top;
				text3.setLayoutParams(t6Style);
				text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mainLayout.addView(text3);
				//第4行文字
				cell_top = getDip2Pix(136);
				TextView text4Title = new TextView(this.context);
				text4Title.setMaxLines(1);
				text4Title.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams t7Style = new FrameLayout.LayoutParams(textWidth, getDip2Pix(20));
				t7Style.leftMargin = leftMargin;
				t7Style.topMargin = cell_top;
				text4Title.setLayoutParams(t7Style);
				text4Title.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				text4Title.setText("存放位置：");
				mainLayout.addView(text4Title);
				//第4行文字
				LetterSpacingTextView text4 = new LetterSpacingTextView(this.context);
				text4.setLetterSpacing(1.5F);
				text4.setId(1006);
				text4.setMaxLines(1);
				text4.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams t8Style = new FrameLayout.LayoutParams(this.valueWidth, getDip2Pix(20));
				t8Style.leftMargin = this.valueLeft;
				t8Style.topMargin = cell_top;
				text4.setLayoutParams(t8Style);
				text4.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				mainLayout.addView(text4);
				//第5行文字
				cell_top = getDip2Pix(163);
				TextView text5Title = new TextView(this.context);
				text5Title.setMaxLines(1);
				text5Title.setTextColor(Color.parseColor("#909090"));
				FrameLayout.LayoutParams t9Style = new FrameLayout.LayoutParams(textWidth, getDip2Pix(20));
				t9Style.leftMargin = leftMargin;
				t9Style.topMargin = cell_top;
				text5Title.setLayoutParams(t9Style);
				text5Title.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				text5Title.setText("归属人：");
				mainLayout.addView(text5Title);
				//第5行文字
				LetterSpacingTextView text5 = new LetterSpacingTextView(this.context);
				text5.setLetterSpacing(1.5F);
				text5.setId(1007);
				text5.setMaxLines(1);
				text5.setTextColor(Color.parseColor("#505050"));
				FrameLayout.LayoutParams t10Style = new FrameLayout.LayoutParams(this.valueWidth, getDip2Pix(20));
				t10Style.leftMargin = this.valueLeft;
				t10Style.topMargin = cell_top;
				t10Style.bottomMargin = getDip2Pix(12);
				text5.setLayoutParams(t10Style);
				text5.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
				mainLayout.addView(text5);
				//选择按钮
				int mark_w = getDip2Pix(40);
				// The check image sits 74dp from the right edge and 90dp below the top of the
				// card.
				int select_left = w - getDip2Pix(74);
				int selectPadding = getDip2Pix(8);
				ImageView lockImage = new ImageView(this.context);
				lockImage.setPadding(selectPadding, selectPadding, selectPadding, selectPadding);
				lockImage.setImageResource(R.drawable.uncheck);
				lockImage.setId(1008);

				FrameLayout.LayoutParams imgStyle = new FrameLayout.LayoutParams(mark_w, mark_w);
				imgStyle.leftMargin = select_left;
				imgStyle.topMargin = getDip2Pix(90);
				lockImage.setLayoutParams(imgStyle);
				mainLayout.addView(lockImage);
			} else {
				ly = (LinearLayout) convertView;
			}
			// The card is the first and only child of the row's outer layout, so the ids are
			// looked up inside it.
			FrameLayout mainLayout = (FrameLayout) ly.getChildAt(0);
			TextView title = (TextView) mainLayout.findViewById(1001);
			title.setText(item[3]);

			TextView stateView = (TextView) mainLayout.findViewById(1002);
			String zchGuid = item[0];
			// A leading "R" or "B" selects the state text color and is removed before display; for
			// example, "R001" shows "001" in dark red. Any other value is shown unchanged in gray.
			if (zchGuid.startsWith("R")) {
				stateView.setTextColor(Color.parseColor("#B00000"));
				zchGuid = zchGuid.substring(1);
			} else if (zchGuid.startsWith("B")){
				stateView.setTextColor(Color.parseColor("#0000B0"));
				zchGuid = zchGuid.substring(1);
			} else {
				stateView.setTextColor(Color.parseColor("#909090"));
			}
			stateView.setText(zchGuid);

			TextView text1 = (TextView) mainLayout.findViewById(1003);
			text1.setText(item[2]);

			TextView text2 = (TextView) mainLayout.findViewById(1004);
			text2.setText(item[4]);

			TextView text3 = (TextView) mainLayout.findViewById(1005);
			text3.setText(item[5]);

			TextView text4 = (TextView) mainLayout.findViewById(1006);
			text4.setText(item[6]);

			TextView text5 = (TextView) mainLayout.findViewById(1007);
			// Column 7 is read for every listed row, so each row needs at least 8 columns; a
			// shorter array throws ArrayIndexOutOfBoundsException here.
			text5.setText(item[7]);

			String zcguid = item[1];
			//匹配是否在资产选择列表中。
			ItemBean selitem = selectedItems.get(zcguid);
			ImageView lockImage = (ImageView) mainLayout.findViewById(1008);
			if (selitem != null && selitem.num > 0) {
				lockImage.setImageResource(R.drawable.check);
			} else {
				lockImage.setImageResource(R.drawable.uncheck);
			}
			return ly;
		}
	}
}
