/*
 * Opens this app's detail page in a vendor app store; the device check is taken from the push
 * code.
 */
package net.peltevel.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.peltevel.push.OppoPush;

/**
 * OPPO手机：到OPPO应用市场更新本应用。
 */
public class OppoUpdate {
	public static boolean isOppo() {
		return OppoPush.isOppo();
	}

	/**
	 * 打开应用市场中本应用的详情页。
	 */
	public static void jumpToAppStore(Activity activity) {
		// This store's scheme takes the package under packagename, not id.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("oppomarket://details?packagename=" + activity.getPackageName()));
		intent.setPackage("com.heytap.market");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
