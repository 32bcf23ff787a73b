package net.peltevel.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.LogoutAction;
import net.peltevel.common.UITools;
import net.peltevel.frag.ChatMsgFragment;
import net.peltevel.frag.HomeFragment;
import net.peltevel.frag.MyPageFragment;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.push.HuaWei;

/**
 * 登录后的主页面：首页、消息、我的三个标签页和底部导航。
 */
public class MainPageActivity extends FragmentActivity {
	public static MainPageActivity mainPage = null;
	public static int bottomNavigator = 0;     // 底部导航栏高度(dp)，列表底部留出 bottomNavigator+70
	public static int homeIndicator = 0;       // 手势条高度，有手势条时为10
	public static int serverRevision = 1;      // 服务器版本，登录时取得
	public static int unReadChatMsg = 0;       // 未读聊天消息总数
	public static int navHeightMinus = 0;      // 测得的导航栏高度(px)
	public static int realHeight = 0;          // 屏幕高度(px)
	public static boolean isAuth = false;      // 已登录
	public static boolean isNewResivion = false;   // 有新版本
	public static boolean hasCanNotUseNav = false; // 视图比屏幕短且未测到导航栏

	private static final String[][] TABS = {{"首页", "" + R.drawable.home}, {"消息", "" + R.drawable.chatx}, {"我的", "" + R.drawable.me}};

	private final Fragment[] fragments = {new HomeFragment(), new ChatMsgFragment(), new MyPageFragment()};
	private final TextView[] tabTexts = new TextView[TABS.length];
	private TextView chatCount = null;
	private int currentTab = -1;
	private MainPageV2 mainPageV2 = null;
	private String alertCount = "";
	private boolean dataDirty = false;
	private float scale = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UITools.setStatusTransparent(this);
		mainPage = this;
		isAuth = true;
		scale = getResources().getDisplayMetrics().density;
		realHeight = getResources().getDisplayMetrics().heightPixels;
		String alert = getIntent().getStringExtra("alert");
		if (alert != null) alertCount = alert;

		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setBackgroundColor(Parameter.mainColor);
		FrameLayout content = new FrameLayout(this);
		content.setId(9001);
		main.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		main.addView(createNavigator());
		setContentView(main);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment f : fragments) {
			ft.add(9001, f);
			ft.hide(f);
			ft.setMaxLifecycle(f, Lifecycle.State.STARTED);
		}
		ft.commitNow();
		showTab(0);
		setChatCount();

		// 登录后启动消息服务(轮询与WebSocket)
		startService(new Intent(this, MessageService.class));
		HuaWei.addHMSCoreTask(this);
	}

	/**
	 * 底部导航：首页、消息、我的，消息上显示未读数。
	 */
	private View createNavigator() {
		FrameLayout nav = new FrameLayout(this);
		nav.setBackgroundColor(Color.WHITE);
		int navHeight = getDip2Pix(54);
		nav.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, navHeight + getDip2Pix(homeIndicator)));
		LinearLayout tabs = new LinearLayout(this);
		nav.addView(tabs, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, navHeight));
		for (int i = 0; i < TABS.length; i++) {
			final int index = i;
			LinearLayout tab = new LinearLayout(this);
			tab.setOrientation(LinearLayout.VERTICAL);
			tab.setGravity(Gravity.CENTER);
			ImageView icon = new ImageView(this);
			icon.setImageResource(Integer.parseInt(TABS[i][1]));
			tab.addView(icon, new LinearLayout.LayoutParams(getDip2Pix(24), getDip2Pix(24)));
			tabTexts[i] = new TextView(this);
			tabTexts[i].setText(TABS[i][0]);
			tabTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tabTexts[i].setGravity(Gravity.CENTER);
			tab.addView(tabTexts[i]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
			tabs.addView(tab, new LinearLayout.LayoutParams(0, navHeight, 1));
		}
		// 消息标签的未读数
		chatCount = new TextView(this);
		chatCount.setBackgroundResource(R.layout.digit);
		chatCount.setTextColor(Color.WHITE);
		chatCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		chatCount.setGravity(Gravity.CENTER);
		int width = getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
		lp.leftMargin = width / 2 + getDip2Pix(8);
		lp.topMargin = getDip2Pix(3);
		nav.addView(chatCount, lp);
		return nav;
	}

	private void showTab(int index) {
		if (index == currentTab) return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// 只有显示的标签页处于resumed状态
		if (currentTab >= 0) ft.hide(fragments[currentTab]).setMaxLifecycle(fragments[currentTab], Lifecycle.State.STARTED);
		ft.show(fragments[index]).setMaxLifecycle(fragments[index], Lifecycle.State.RESUMED);
		ft.commitNowAllowingStateLoss();
		for (int i = 0; i < tabTexts.length; i++) {
			tabTexts[i].setTextColor(i == index ? Parameter.navColor : Color.parseColor("#909090"));
		}
		currentTab = index;
	}

	private void setChatCount() {
		if (chatCount == null) return;
		chatCount.setText(unReadChatMsg > 99 ? "99" : String.valueOf(unReadChatMsg));
		chatCount.setVisibility(unReadChatMsg > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dataDirty) refreshData();
		setChatCount();
		// 通知点击的待处理动作(打开聊天或审批)
		if (NotificationAction.isHasAction()) NotificationAction.execute(this);
	}

	@Override
	protected void onDestroy() {
		if (mainPage == this) mainPage = null;
		super.onDestroy();
	}

	/**
	 * 首页数据已变化，回到主页面时重新取各项计数。
	 */
	public void setDataDirty(boolean dirty) {
		this.dataDirty = dirty;
	}

	/**
	 * 各项计数 "n0,n1,n2,n3"。
	 */
	public String getAlertCount() {
		return alertCount;
	}

	void setAlertCount(String count) {
		this.alertCount = count;
	}

	public static void addUnReadChatMsg(int count) {
		unReadChatMsg += count;
		if (unReadChatMsg < 0) unReadChatMsg = 0;
		if (mainPage != null) {
			mainPage.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mainPage != null) mainPage.setChatCount();
				}
			});
		}
	}

	/**
	 * 退出登录：通知服务器、关闭WebSocket和消息服务，回到登录页面。
	 */
	public void doExit() {
		new LogoutAction().logout();
		stopService(new Intent(this, MessageService.class));
		isAuth = false;
		LoginAction.getInstance().setAutoLogon(false);
		mainPage = null;
		Intent intent = new Intent(this, LogonActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * 扫一扫之前调用，扫描结果由我的标签页执行。
	 */
	public void permitSettingClick() {
		showTab(2);
	}

	public static void setTabView(int index) {
		if (mainPage != null) mainPage.showTab(index);
	}

	/**
	 * 重新取一次消息计数(WebSocket重连后、首页数据变化后)。
	 */
	public void refreshData() {
		dataDirty = false;
		HttpQueryV2 query = new HttpQueryV2(MyApplication.getContext());
		query.setLoopRun(false);
		query.start();
	}

	public void setMainPageV2(MainPageV2 mpv) {
		this.mainPageV2 = mpv;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键回到桌面，主页面保留
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private int getDip2Pix(double dip) {
		return (int) (dip * scale + 0.5);
	}
}
