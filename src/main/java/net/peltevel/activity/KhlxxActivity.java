/*
 * Shows a KhlxxList for a fixed title and data path and reloads it whenever a launched activity
 * returns result code 2016. It ends the list's task before the activity's own teardown.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.list.KhlxxList;

public class KhlxxActivity extends Activity {
private KhlxxList my = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the global auto-landscape flag is set, the screen follows the sensor; the request
		// is made before super.onCreate, ahead of any content being set.
		if (MyApplication.isAutoLandScape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);// 屏幕方向随传感器旋转.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		my = new KhlxxList("客户联系人","fetch/loaddata.jsp?idx=42");
		setContentView(my.getView(this));
	}

	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
           	if (my != null) my.refresh();
        }
    }

	@Override
	protected void onDestroy() {
		if (my != null) my.endTask();
		super.onDestroy();
	}
}
