package net.peltevel.main;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * 登录后的主页面。
 */
public class MainPageActivity extends FragmentActivity {
	public static MainPageActivity mainPage = null;
	public static int bottomNavigator = 0;
	public static int homeIndicator = 0;
	public static int serverRevision = 1;
	public static int unReadChatMsg = 0;
	public static int navHeightMinus = 0;
	public static int realHeight = 0;
	public static boolean isAuth = false;
	public static boolean isNewResivion = false;
	public static boolean hasCanNotUseNav = false;

	private MainPageV2 mainPageV2 = null;
	private String alertCount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainPage = this;
	}

	public void setDataDirty(boolean dirty) {
	}

	public String getAlertCount() {
		return alertCount;
	}

	public static void addUnReadChatMsg(int count) {
		unReadChatMsg += count;
	}

	public void doExit() {
	}

	public void permitSettingClick() {
	}

	public static void setTabView(int index) {
	}

	public void refreshData() {
	}

	public void setMainPageV2(MainPageV2 mpv) {
		this.mainPageV2 = mpv;
	}
}
