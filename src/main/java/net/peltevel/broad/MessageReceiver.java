/*
 * Handles pushed-message broadcasts. The "chyParam" extra, of the form type:data, is passed to
 * NotificationAction.noticeClicked, and then StartActivity is launched as a new task to bring the
 * app forward.
 */
package net.peltevel.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.peltevel.MyApplication;
import net.peltevel.main.NotificationAction;

//服务器消息接收广播(广播出来就要处理接下来的逻辑)
public class MessageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("test1", "MessageReceiver接受通知的广播(线程："+Thread.currentThread().getId()+"):。。。。");
		String parm = intent.getStringExtra("chyParam");
		// Without the extra, the app is brought forward only when it reports being in the
		// background. With the extra, it is always brought forward.
		if (parm != null) {
			Log.e("test1", "socket的推送参数：" + parm);
			int index = parm.indexOf(":");
			// Split at the first ':', e.g. "task:42" gives type "task" and data "42". A value
			// without ':' skips the notice but still launches the activity.
			if (index != -1) {
				String type = parm.substring(0, index);
				String data = parm.substring(index + 1);
				NotificationAction.noticeClicked(type, data);
			}
		} else if (!MyApplication.getInstance().isBackground())
			return;
		
		//将app切换到前台
		try {
			// The activity class is looked up by name, and any failure here is only logged.
			Intent startIntent0 = new Intent(context, Class.forName("net.peltevel.activity.StartActivity"));
			startIntent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent0.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(startIntent0);
		} catch (Exception e) {
			Log.e("test1", e.getMessage());
		}
	}
}
