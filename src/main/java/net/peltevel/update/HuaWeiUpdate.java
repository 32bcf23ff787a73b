/*
 * Checks whether the device is this vendor's through the application object, and opens this app's
 * detail page in that vendor's app store.
 */
package net.peltevel.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.peltevel.MyApplication;

/**
 * 华为手机：到华为应用市场更新本应用。
 */
public class HuaWeiUpdate {
	public static boolean isHuaWei() {
		return MyApplication.getInstance().isHuaWei();
	}

	/**
	 * 打开应用市场中本应用的详情页。
	 */
	public static void jumpToAppStore(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=" + activity.getPackageName()));
		// If no installed app has this package, startActivity throws ActivityNotFoundException.
		intent.setPackage("com.huawei.appmarket");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
