/*
 * Broadcast receiver for network state changes; it only writes an error-level log line on each
 * broadcast.
 */
package net.peltevel.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
    网络状态改变的广播是实时监听的，请切记在重写onReceive方法时不应该执行耗时的操作。
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("test1:", "网络状态改变了");
    }
}
