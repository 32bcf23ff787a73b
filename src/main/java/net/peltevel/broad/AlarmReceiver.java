/*
 * Writes one error-level log line for each broadcast it receives and does nothing else.
 */
package net.peltevel.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("test1", "广播定时器在执行中。。。。");
	}
	
}
