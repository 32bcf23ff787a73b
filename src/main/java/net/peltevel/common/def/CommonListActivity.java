/*
 * Screen for a list whose definition ListConfig.toListView has already loaded and cached under the
 * "def" key. It only looks the definition up and hands view building, refresh, the back key and
 * task cleanup to CommonList. If nothing is cached for the key, the screen closes at once and
 * commonList stays null, which every later callback checks.
 */
package net.peltevel.common.def;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.main.ItemManage;

/**
 * 显示由 ListConfig 定义的通用列表。extra "def" 为已取得的定义键值，"guid" 为选择明细所属记录。
 */
public class CommonListActivity extends Activity {
	private CommonList commonList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation request comes before super.onCreate, and requestWindowFeature must run
		// before setContentView or Android throws.
		if (MyApplication.isAutoLandScape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);// 屏幕方向随传感器旋转.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 定义由ListConfig.toListView取得并缓存，没有时关闭
		ListConfig listConfig = ItemManage.getInstance().getListConfig(getIntent().getStringExtra("def"));
		if (listConfig == null) {
			finish();
			return;
		}
		commonList = new CommonList(listConfig);
		setContentView(commonList.getView(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 新增或查看页面提交后刷新列表
		if (resultCode == 2016) {
			if (commonList != null) commonList.refresh();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 有未提交的选择时由选择对象处理返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && commonList != null && !commonList.doKeyBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped when onCreate finished early and no CommonList was made.
		if (commonList != null) commonList.endTask();
	}
}
