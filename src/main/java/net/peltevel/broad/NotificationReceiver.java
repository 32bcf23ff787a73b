/*
 * Turns a scheduled broadcast into a local notification built from its "title" and "content"
 * extras by NotificationUtils. A missing extra reaches sendNotification as null.
 */
package net.peltevel.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.peltevel.common.NotificationUtils;

/**
 * 本地通知定时执行
 */
public class NotificationReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("test1", "本地定时通知执行了。。。");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		
		NotificationUtils notification = new NotificationUtils(context);
		notification.sendNotification(title, content, null);
	}
}
