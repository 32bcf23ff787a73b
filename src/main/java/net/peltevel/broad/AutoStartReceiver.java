/*
 * On a boot-completed broadcast, starts a background logon, but only when the app is exempt from
 * battery optimizations. The logon callback starts MessageService only if it reports code 1.
 * Devices below Android M never auto-start.
 */
package net.peltevel.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import net.peltevel.MyApplication;
import net.peltevel.main.I_LogonAction;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MessageService;

/**
 * 开机自启动广播
 *
 */
public class AutoStartReceiver extends BroadcastReceiver {
	/**
	 * Callback passed to logonFromBackground. Any code other than 1 leaves the service unstarted,
	 * and an exception from startService is swallowed.
	 */
	private final I_LogonAction action = new I_LogonAction() {
		
		@Override
		public void action(int code) {
			if (1 != code)
				return;
			Context context = MyApplication.getContext();
			Intent intent0 = new Intent(context, MessageService.class);
			try {
				context.startService(intent0);			
			} catch (Exception e) {
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every other broadcast action is ignored.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			return;
		if (!isCanAutoStartAfterBoot())
			return;
		Log.e("test1", "[进程ID：" + android.os.Process.myPid() + "]系统开机自启动运行。。。。");
		LoginAction login = LoginAction.getInstance();
		login.logonFromBackground(action);
	}
	
	/**
	 * 判断是否能够在系统启动后自启动（需忽略电池优化）
	 * 
	 * @return true是；false否
	 */
	private boolean isCanAutoStartAfterBoot() {
		// isIgnoringBatteryOptimizations exists only from API 23, so older devices answer false
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		
		MyApplication app = MyApplication.getInstance();
		PowerManager powerManager = (PowerManager)app.getSystemService(Context.POWER_SERVICE);
		String packageName = app.getPackageName();
		
		return powerManager.isIgnoringBatteryOptimizations(packageName);
	}
}
