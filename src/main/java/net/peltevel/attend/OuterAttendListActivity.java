/*
 * Hosts the OuterAttendList screen: onCreate builds it with a fixed title and data URL, onDestroy
 * ends its fetch task, and a return from the add screen with result 3355 reloads it. It also times
 * location permission outcomes: the list's add button stamps the click time, and a denial reported
 * within one second of that stamp opens a dialog leading to the system location settings.
 */
package net.peltevel.attend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import net.peltevel.common.UITools;

public class OuterAttendListActivity extends Activity {
    private OuterAttendList outerList = null;
    /**
     * Time of the last add-button click; -1 means none is pending, and every location permission
     * result resets it.
     */
    private long permitClickTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        outerList = new OuterAttendList("外勤管理" , "fetch/loaddata.jsp?idx=58");
        setContentView(outerList.getView(this));
    }

    protected void locationPermitClick() {
        permitClickTime = System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UITools.REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Only a denial that arrives within 1000 ms of the stamped click opens the
                // settings dialog; one arriving 1500 ms later is ignored.
                if (System.currentTimeMillis() - permitClickTime < 1000) {
                    showLocSettingConfirm();
                }
            }

            permitClickTime = -1;
        }
    }

    // 转到设置中
    private void showLocSettingConfirm() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(OuterAttendListActivity.this);
        dialog.setTitle("APP定位权限被禁用，请前往开启设置");

        dialog.setCancelable(false);

        dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location source settings screen.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                OuterAttendListActivity.this.startActivity(intent);
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the list's fetch task when the activity is destroyed.
        if (outerList != null) {
            outerList.endTask();
        }
    }

    // 考勤操作返回时，重新加载数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3354 is the request code the add button uses; only result code 3355 from that screen
        // reloads the list.
        if (requestCode == 3354 && resultCode == 3355 && outerList != null) {
            outerList.refresh();
        }
    }
}
