/*
 * Hosts the daily-attendance screen, whose view comes from the DailyAttend instance obtained for
 * this activity. It forwards the location-settings result (request code 3000) back to DailyAttend
 * so network location can be retried, and calls doBack when destroyed. regNetworkNotice optionally
 * registers a connectivity receiver that reports to DailyAttend whether any Wi-Fi network is
 * connected.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class DialyAttendActivity extends Activity {
    private DailyAttend dailyAttend = null;
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dailyAttend = DailyAttend.getInstance(this);
        View view = dailyAttend.getView();
        setContentView(view);
    }

    /**
     * 注册网络状态侦听事件
     */
    protected void regNetworkNotice(){
        // The null check keeps the receiver from being registered twice; onDestroy unregisters it
        // only if it was created here.
        if(networkChangeReceiver==null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3000 is the request code used by AttendLocation.confirmSetting. The result code is not
        // checked, so network location is retried whether or not the user changed anything in
        // settings.
        if(requestCode==3000){
            if(dailyAttend!=null){
                dailyAttend.initNetLocation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(dailyAttend!=null){
            dailyAttend.doBack();
        }
        // Clearing the reference makes any later broadcast skip the notification in
        // NetworkChangeReceiver.
        dailyAttend = null;
        super.onDestroy();
        if(networkChangeReceiver!=null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Wi-Fi counts; a device connected through mobile data alone reports false.
            boolean isConnection = false;
            // Before API 21 networks are looked up by type, and the flag is set only when Wi-Fi
            // reports connected.
            if (Build.VERSION.SDK_INT < 21) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                    isConnection = true;
                }
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = connectivityManager.getAllNetworks();
                // Any one connected network whose type name is "WIFI" is enough to set the flag;
                // the loop does not stop early, but the flag never goes back to false.
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                    if(networkInfo!=null) {
                        if ("WIFI".equals(networkInfo.getTypeName())) {
                            if(networkInfo.isConnected()) {
                                isConnection = true;
                            }
                        }
                    }
                }
            }
            // Null once onDestroy has run.
            if(dailyAttend!=null){
                dailyAttend.notifyWifiStatus(isConnection);
            }
        }
    }
}
