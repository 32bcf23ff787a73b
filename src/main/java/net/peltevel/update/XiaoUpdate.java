/*
 * Opens this app's detail page through the generic market scheme, pinned to one store; XioaMi
 * supplies the device check.
 */
package net.peltevel.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.peltevel.push.XioaMi;

/**
 * 小米手机：到小米应用市场更新本应用。
 */
public class XiaoUpdate {
	public static boolean isMIUI() {
		return XioaMi.isMIUI();
	}

	/**
	 * 打开应用市场中本应用的详情页。
	 */
	public static void toAppStoreAndUpdate(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		// Without this package, any app that handles market links could answer.
		intent.setPackage("com.xiaomi.market");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
