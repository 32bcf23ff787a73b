/*
 * Builds and updates the home screen of icon cards. Built-in features come from static tables:
 * each item row holds an id, a label, a drawable id as text, a card id, a target (an Activity
 * class name, "attend:n" or "web:n") and an optional extra name and value. getView builds the view
 * once per instance; buildCards filters items through ItemManage.isShow and appends server-defined
 * web items and cards; createTile registers each badge by item id; setAlert later shows counts on
 * the badges listed in COUNT_ITEMS. One static instance is kept and is replaced when another
 * activity asks for it.
 */
package net.peltevel.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.main.eo.ItemClassDefine;
import net.peltevel.tmp.TempSaveObject;

/**
 * 首页：按卡片分组的功能图标，图标上显示待处理数。服务器定义的H5应用(ItemManage)加在对应卡片或
 * 新的卡片中，服务器隐藏的内置功能不显示。
 */
public class MainPageV2 {
	/**
	 * Null until getInstance(activity) first runs; the no-argument getInstance returns it as it
	 * is, so it can be null.
	 */
	private static MainPageV2 instance = null;

	// 卡片：编号、名称
	private static final String[][] CARDS = {
			{"1", "消息中心"}, {"2", "流程审批"}, {"3", "日常办公"}, {"4", "考勤管理"},
			{"5", "客户管理"}, {"6", "行政财务"}, {"7", "人事薪资"}, {"8", "资产管理"}
	};

	// 内置功能：编号、名称、图标、所在卡片、打开的Activity、参数名、参数值(参数名以[]结尾为以;分隔的数组，以#结尾为整数)
	private static final String[][] ITEMS = {
			{"11", "消息列表", "" + R.drawable.msgdefault, "1", "net.peltevel.activity.MessageListActivity"},
			{"12", "短消息", "" + R.drawable.dxx, "1", "net.peltevel.activity.ShutcutMsgActivity"},
			{"13", "通知公告", "" + R.drawable.tzgg, "1", "net.peltevel.activity.InfoListActivity", "param[]", "通知公告;fetch/loaddata.jsp?idx=3"},
			{"14", "信息资讯", "" + R.drawable.xxfb, "1", "net.peltevel.activity.InfoListActivity", "param[]", "信息资讯;fetch/loaddata.jsp?idx=4"},
			{"15", "群聊", "" + R.drawable.group, "1", "net.peltevel.chat.group.ChatGroupListActivity"},
			{"21", "待审待签", "" + R.drawable.dsdq, "2", "net.peltevel.activity.ProcessActivity", "param", "0"},
			{"22", "新建流程", "" + R.drawable.h_zzsp, "2", "net.peltevel.activity.ProcessActivity", "param", "1"},
			{"23", "我的申请", "" + R.drawable.msgproc, "2", "net.peltevel.activity.ProcessActivity", "param", "2"},
			{"24", "我的审批", "" + R.drawable.plist, "2", "net.peltevel.activity.ProcessActivity", "param", "3"},
			{"25", "工作沟通", "" + R.drawable.h_gzgtd, "2", "net.peltevel.activity.GtdActivity"},
			{"26", "任务管理", "" + R.drawable.h_task, "2", "net.peltevel.task.TaskManageActivity"},
			{"31", "日程安排", "" + R.drawable.rcap, "3", "net.peltevel.schedule.MyScheduleActivity"},
			{"32", "工作日记", "" + R.drawable.gzrj, "3", "net.peltevel.activity.NoteListActivity"},
			{"33", "通讯录", "" + R.drawable.txl, "3", "net.peltevel.activity.AddressBookActivity"},
			{"34", "资料中心", "" + R.drawable.h_repo, "3", "net.peltevel.activity.repo.RepositoryActivity"},
			{"35", "个人薪资", "" + R.drawable.salary1, "3", "net.peltevel.activity.SalaryActivity"},
			{"41", "日常签到", "" + R.drawable.grkq, "4", "attend:1"},
			{"42", "外勤签到", "" + R.drawable.location, "4", "attend:2"},
			{"43", "外勤管理", "" + R.drawable.mark1, "4", "net.peltevel.attend.OuterAttendListActivity"},
			{"44", "我的考勤", "" + R.drawable.pdate, "4", "net.peltevel.attend.MyAttendActivity"},
			{"45", "请假管理", "" + R.drawable.h_qjsq, "4", "net.peltevel.activity.QjglActivity"},
			{"46", "考勤补卡", "" + R.drawable.h_kqbk, "4", "net.peltevel.activity.KqbkActivity"},
			{"47", "出差申请", "" + R.drawable.h_ccsq, "4", "net.peltevel.activity.CcsqActivity"},
			{"48", "外出申请", "" + R.drawable.h_wcgg, "4", "net.peltevel.activity.WcggActivity"},
			{"49", "加班申请", "" + R.drawable.h_jbsq, "4", "net.peltevel.activity.JbsqActivity"},
			{"40", "外出登记", "" + R.drawable.clock, "4", "net.peltevel.activity.WcdjActivity"},
			{"51", "我的客户", "" + R.drawable.khgl, "5", "net.peltevel.activity.KhglActivity"},
			{"52", "客户联系人", "" + R.drawable.cuser, "5", "net.peltevel.activity.KhlxxActivity"},
			{"53", "我的线索", "" + R.drawable.info1, "5", "net.peltevel.activity.MySaleClueActivity"},
			{"54", "销售商机", "" + R.drawable.info2, "5", "net.peltevel.activity.BusinessActivity"},
			{"55", "客户拜访", "" + R.drawable.info3, "5", "net.peltevel.activity.SaleVisitActivity"},
			{"56", "报价单", "" + R.drawable.info4, "5", "net.peltevel.activity.SaleOfferActivity"},
			{"61", "用车申请", "" + R.drawable.h_ycsq, "6", "net.peltevel.activity.admin.YcsqActivity"},
			{"62", "证照申请", "" + R.drawable.h_zzsq, "6", "net.peltevel.activity.admin.ZzsqActivity"},
			{"63", "用章申请", "" + R.drawable.h_yzsq, "6", "net.peltevel.activity.admin.YzsqActivity"},
			{"64", "会议室申请", "" + R.drawable.h_hyssq, "6", "net.peltevel.activity.admin.HyssqActivity"},
			{"65", "名片申请", "" + R.drawable.h_mpsq, "6", "net.peltevel.activity.admin.MpsqActivity"},
			{"66", "合同管理", "" + R.drawable.h_htgl, "6", "net.peltevel.activity.admin.HtglActivity"},
			{"67", "费用报销", "" + R.drawable.h_fybx, "6", "net.peltevel.activity.FinanceActivity", "param", "1"},
			{"68", "借款申请", "" + R.drawable.h_jksq, "6", "net.peltevel.activity.FinanceActivity", "param", "2"},
			{"69", "还款申请", "" + R.drawable.h_hkgl, "6", "net.peltevel.activity.FinanceActivity", "param", "3"},
			{"60", "款项支付", "" + R.drawable.h_kxzf, "6", "net.peltevel.activity.FinanceActivity", "param", "4"},
			{"71", "用人申请", "" + R.drawable.h_yrsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "0"},
			{"72", "入职申请", "" + R.drawable.h_rzsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "1"},
			{"73", "转正申请", "" + R.drawable.h_zzsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "2"},
			{"74", "调动申请", "" + R.drawable.h_ddsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "3"},
			{"75", "调薪申请", "" + R.drawable.h_txsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "4"},
			{"76", "离职申请", "" + R.drawable.h_lzsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "5"},
			{"77", "辞退申请", "" + R.drawable.h_ctsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "6"},
			{"78", "培训申请", "" + R.drawable.h_pxsq, "7", "net.peltevel.activity.HRManageActivity", "param#", "7"},
			{"81", "采购申请", "" + R.drawable.zc, "8", "net.peltevel.assets.AssetsCommonListActivity", "idx", "apply"},
			{"82", "领用归还", "" + R.drawable.mark2, "8", "net.peltevel.assets.list.ReceiveReturnActivity"},
			{"83", "资产维修", "" + R.drawable.netload, "8", "net.peltevel.assets.list.MaintainViewActivity"},
			{"84", "资产调拨", "" + R.drawable.graypic, "8", "net.peltevel.assets.list.AssetsThreeActivity", "param", "1"},
			{"85", "资产报修", "" + R.drawable.detail, "8", "net.peltevel.assets.list.AssetsThreeActivity", "param", "2"},
			{"86", "资产报废", "" + R.drawable.del, "8", "net.peltevel.assets.list.AssetsThreeActivity", "param", "3"},
			{"87", "库存台账", "" + R.drawable.xhp, "8", "net.peltevel.assets.AssetsCommonListActivity", "idx", "store"},
	};

	// 显示计数的功能：计数 "n0,n1,n2,n3" 的第几项
	private static final String[] COUNT_ITEMS = {"11", "21", "13", "26"};

	/**
	 * Set only by getInstance(activity); every view, toast and launch in this class uses it.
	 */
	private FragmentActivity activity = null;
	/**
	 * Cached root view: once built, getView returns it unchanged, so later ItemManage changes only
	 * appear after a new instance is made.
	 */
	private ScrollView view = null;
	private LinearLayout cards = null;
	/**
	 * Item id to badge view, filled by createTile; if two tiles share an id, the later one
	 * replaces the earlier.
	 */
	private final HashMap<String, TextView> badges = new HashMap<>();
	/**
	 * While false, setAlert forces every count to empty, hiding all badges.
	 */
	private boolean isAuth = true;
	private boolean isReceiveMessage = true;
	/**
	 * Screen density; it stays 1 until getView runs, and getDip2Pix multiplies by it.
	 */
	private float scale = 1;

	public static MainPageV2 getInstance() {
		return instance;
	}

	public static MainPageV2 getInstance(FragmentActivity activity) {
		// A different activity gets a fresh instance, dropping the old cached view and badges.
		if (instance == null || instance.activity != activity) {
			instance = new MainPageV2();
			instance.activity = activity;
		}
		return instance;
	}

	public Context getContext() {
		return activity;
	}

	public View getView() {
		if (view != null) return view;
		// Set first because every size below goes through getDip2Pix.
		scale = activity.getResources().getDisplayMetrics().density;
		view = new ScrollView(activity);
		view.setBackgroundColor(Parameter.mainColor);
		LinearLayout main = new LinearLayout(activity);
		main.setOrientation(LinearLayout.VERTICAL);
		view.addView(main);

		TextView title = new TextView(activity);
		title.setText("移动办公");
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setGravity(Gravity.CENTER);
		title.setBackgroundColor(Parameter.titleColor);
		// The status bar height is added both as top padding and to the height, so the title text
		// sits in a 48 dp strip below the status bar.
		title.setPadding(0, UITools.getStatusHeight(activity), 0, 0);
		main.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				UITools.getStatusHeight(activity) + getDip2Pix(48)));

		cards = new LinearLayout(activity);
		cards.setOrientation(LinearLayout.VERTICAL);
		// Bottom padding is bottomNavigator plus 20, both treated as dp.
		cards.setPadding(0, 0, 0, getDip2Pix(MainPageActivity.bottomNavigator + 20));
		main.addView(cards);
		buildCards();
		return view;
	}

	/**
	 * 内置卡片(加上服务器为该卡片定义的H5应用)，然后是服务器定义的卡片。
	 */
	private void buildCards() {
		ItemManage im = ItemManage.getInstance();
		// Cards follow CARDS order; within a card, built-in items keep ITEMS order and server
		// additions for that card id come after them.
		for (String[] card : CARDS) {
			ArrayList<String[]> tiles = new ArrayList<>();
			for (String[] item : ITEMS) {
				// Items the server hides through isShow get no tile and so no badge.
				if (item[3].equals(card[0]) && im.isShow(item[0])) tiles.add(item);
			}
			ArrayList<String[]> added = im.getAddItems(card[0]);
			// Null from getAddItems means the card has no server additions.
			if (added != null) tiles.addAll(toWebItems(added));
			addCard(card[1], tiles);
		}
		// Server-defined cards come after all built-in cards; ones with no items are dropped by
		// addCard.
		ArrayList<ItemClassDefine> classes = im.getAddClass();
		if (classes != null) {
			for (ItemClassDefine define : classes) addCard(define.getClassName(), toWebItems(define.getItems()));
		}
	}

	/**
	 * ItemManage的定制项 {名称, 图标id, 编号} 转为功能项，打开时取 getWebParamter(编号)。
	 */
	private ArrayList<String[]> toWebItems(ArrayList<String[]> added) {
		ArrayList<String[]> result = new ArrayList<>();
		// Example: a row {"X", icon id, "7"} becomes {"h5:7", "X", icon id, "", "web:7"}. The h5
		// prefix keeps badge keys apart from the numeric built-in ids, and the card field is empty
		// because it is not read after buildCards.
		for (String[] a : added) result.add(new String[]{"h5:" + a[2], a[0], a[1], "", "web:" + a[2]});
		return result;
	}

	private void addCard(String name, ArrayList<String[]> tiles) {
		// An empty list makes no card, which also keeps row from being null in the loops below.
		if (tiles.isEmpty()) return;
		LinearLayout card = new LinearLayout(activity);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(UITools.createShape(getDip2Pix(8), "#FFFFFF"));
		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cp.setMargins(getDip2Pix(10), getDip2Pix(10), getDip2Pix(10), 0);
		cards.addView(card, cp);

		TextView title = new TextView(activity);
		title.setText(name);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		title.setTextColor(Color.parseColor("#333333"));
		title.setPadding(getDip2Pix(12), getDip2Pix(10), 0, getDip2Pix(4));
		card.addView(title);

		LinearLayout row = null;
		for (int i = 0; i < tiles.size(); i++) {
			// A new row starts every four tiles; width 0 with weight 1 shares the row width
			// equally, each tile 80 dp high.
			if (i % 4 == 0) {
				row = new LinearLayout(activity);
				card.addView(row);
			}
			row.addView(createTile(tiles.get(i)), new LinearLayout.LayoutParams(0, getDip2Pix(80), 1));
		}
		// Pads the last row with blank weighted views so its tiles keep the same width. Example: 6
		// tiles give 6 % 4 = 2, so fillers are added for i = 2 and 3. A full last row gives 0 and
		// adds nothing.
		for (int i = tiles.size() % 4; i > 0 && i < 4; i++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
	}

	private View createTile(final String[] item) {
		FrameLayout tile = new FrameLayout(activity);
		ImageView icon = new ImageView(activity);
		// item[2] must be integer text or parseInt throws; 0 leaves the icon empty.
		int iconId = Integer.parseInt(item[2]);
		if (iconId != 0) icon.setImageResource(iconId);
		FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(getDip2Pix(36), getDip2Pix(36), Gravity.CENTER_HORIZONTAL);
		ip.topMargin = getDip2Pix(10);
		tile.addView(icon, ip);

		TextView name = new TextView(activity);
		name.setText(item[1]);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		name.setTextColor(Color.parseColor("#505050"));
		name.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		np.topMargin = getDip2Pix(52);
		tile.addView(name, np);

		TextView badge = new TextView(activity);
		badge.setBackgroundResource(R.layout.digit);
		badge.setTextColor(Color.WHITE);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badge.setGravity(Gravity.CENTER);
		// Hidden until setAlert shows a count; INVISIBLE still reserves its space in the tile.
		badge.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18), Gravity.CENTER_HORIZONTAL);
		// Centered horizontally and then pushed 22 dp right and 4 dp down, so it sits near the
		// icon's upper right.
		bp.leftMargin = getDip2Pix(22);
		bp.topMargin = getDip2Pix(4);
		tile.addView(badge, bp);
		badges.put(item[0], badge);

		tile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(item);
			}
		});
		return tile;
	}

	/**
	 * 打开功能项对应的页面。
	 */
	private void open(String[] item) {
		String target = item[4];
		// "attend:1" gives substring(7) = "1", so toAttend runs with type 1 and no intent is built
		// here.
		if (target.startsWith("attend:")) {
			toAttend(Integer.parseInt(target.substring(7)), activity);
			return;
		}
		if (target.startsWith("web:")) {
			// "web:7" gives 7; the parameter list must hold the title at 0 and the URL at 1, and
			// null opens nothing. The parameters reach MainWebActivity through the static
			// TempSaveObject.webParameter.
			ArrayList<String> param = ItemManage.getInstance().getWebParamter(Integer.parseInt(target.substring(4)));
			if (param == null) return;
			WebParameter webParameter = new WebParameter();
			webParameter.setTitle(param.get(0));
			webParameter.setUrl(param.get(1));
			TempSaveObject.webParameter = webParameter;
			target = MainWebActivity.class.getName();
		}
		Intent intent = new Intent();
		// target must be a full class name inside this app's package.
		intent.setClassName(activity, target);
		// Extras are added only when both name and value exist. Example: "param[]" with "a;b"
		// gives extra "param" as String[]{"a","b"}; "param#" with "3" gives int extra "param" = 3;
		// any other name gives a string extra.
		if (item.length > 6) {
			if (item[5].endsWith("[]")) intent.putExtra(item[5].substring(0, item[5].length() - 2), item[6].split(";"));
			else if (item[5].endsWith("#")) intent.putExtra(item[5].substring(0, item[5].length() - 1), Integer.parseInt(item[6]));
			else intent.putExtra(item[5], item[6]);
		}
		// ProcessActivity items also pass their label as "title".
		if (item.length > 6 && "param".equals(item[5]) && target.endsWith("ProcessActivity")) intent.putExtra("title", item[1]);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 各项计数 "n0,n1,n2,n3"：0 系统消息，1 待审批，2 通知公告，3 任务；空项清除该计数。
	 */
	public void setDigitAlert(final String alert) {
		// The raw string goes to the main page when there is one, and the badges are updated on
		// the UI thread, so this may be called from any thread.
		if (MainPageActivity.mainPage != null) MainPageActivity.mainPage.setAlertCount(alert);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setAlert(alert);
			}
		});
	}

	public void setAlert(String alert) {
		// split with -1 keeps trailing empty fields. Example: "3,,5" shows 3 on item 11, hides 21,
		// shows 5 on 13, and clears 26 because index 3 is past the array. Null clears all four.
		String[] counts = alert == null ? new String[0] : alert.split(",", -1);
		for (int i = 0; i < COUNT_ITEMS.length; i++) {
			TextView badge = badges.get(COUNT_ITEMS[i]);
			// Items hidden by isShow have no badge and are skipped.
			if (badge == null) continue;
			String count = i < counts.length && isAuth ? counts[i].trim() : "";
			// Empty or "0" hides the badge, but its text is still replaced.
			boolean show = count.length() > 0 && !"0".equals(count);
			badge.setText(count);
			badge.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setAuth(boolean auth) {
		this.isAuth = auth;
		// Turning auth off clears every badge at once; turning it on leaves them as they are until
		// the next count update.
		if (!auth) setAlert("");
	}

	/**
	 * 1 日常签到，2 外勤签到；需开启定位服务。
	 */
	public void toAttend(int type, Activity activity) {
		// Needs the GPS or the network location provider enabled; otherwise only the toast shows
		// and nothing opens.
		LocationManager locManager = (LocationManager) MyApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			toast("考勤功能需要开启定位服务");
			return;
		}
		Intent intent = new Intent();
		// Type 1 opens daily check-in and any other value opens field check-in, launched from the
		// activity argument, not the field.
		intent.setClassName(activity, type == 1 ? "net.peltevel.attend.DialyAttendActivity" : "net.peltevel.attend.OuterAttendActivity");
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void setReceiveMessage(boolean receive) {
		this.isReceiveMessage = receive;
	}

	/**
	 * 进入首页时取一次各项计数，此后由轮询和WebSocket更新。
	 */
	public void startMessageThread() {
		// Does nothing when MainPageActivity.mainPage is null.
		if (MainPageActivity.mainPage != null) MainPageActivity.mainPage.refreshData();
	}

	public void toast(final String text) {
		// Posted through runOnUiThread so it can be called from a background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 新消息提示，显示在屏幕上方；关闭接收消息时不提示。
	 */
	public void toastOnTop(final String text) {
		// With receiving off the text is dropped entirely; otherwise it shows 60 dp below the top
		// edge.
		if (!isReceiveMessage) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, getDip2Pix(60));
				toast.show();
			}
		});
	}

	private int getDip2Pix(double dip) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 11 dp at density 1.5 is 16.5,
		// giving 17.
		return (int) (dip * scale + 0.5);
	}
}
