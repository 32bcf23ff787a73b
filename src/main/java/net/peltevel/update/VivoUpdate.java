/*
 * Opens this app's detail page in a vendor app store; the device check is taken from the push
 * receiver.
 */
package net.peltevel.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.peltevel.push.VivoPushReceiver;

/**
 * VIVO手机：到VIVO应用市场更新本应用。
 */
public class VivoUpdate {
	public static boolean isVivo() {
		return VivoPushReceiver.isVivo();
	}

	/**
	 * 打开应用市场中本应用的详情页。
	 */
	public static void jumpToAppStore(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vivomarket://details?id=" + activity.getPackageName()));
		intent.setPackage("com.bbk.appstore");
		// The flag starts the store in its own task rather than on top of this app's screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
