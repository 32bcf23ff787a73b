/*
 * Shows the sales-opportunities list ("销售商机") loaded from a relative data URL. It refreshes the
 * list when a child screen returns result 2016 and ends the list's task on destroy.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.list.BusinessList;

public class BusinessActivity extends Activity {
	
	private BusinessList my = null;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation follows the sensor only when the app-wide auto-landscape flag is on, and
		// it is set before super.onCreate.
		if (MyApplication.isAutoLandScape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		my = new BusinessList("销售商机", "fetch/loaddata.jsp?idx=44");
		setContentView(my.getView(this));			
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
            if (my != null)
                my.refresh();
        }
    }    
	
	@Override
	protected void onDestroy() {	
		if (my != null)
		    my.endTask();
		
		super.onDestroy();
	   
	}
}
