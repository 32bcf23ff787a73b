/*
 * Shows the customer selection list loaded from the loaddata endpoint with idx=40.2. It follows
 * the sensor orientation when auto landscape is on, and ends the list's task when the activity is
 * destroyed.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.list.CustomerSelect;

/**
 * 客户选择Activity.
 *
 */
public class SelectCustomerActivity extends Activity {
	private CustomerSelect my = null;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
    	if(MyApplication.isAutoLandScape) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
        super.onCreate(savedInstanceState);  
    	requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏

		// Built after requestWindowFeature, so the no-title feature is already in place when
		// setContentView runs.
		my = new CustomerSelect("客户选择","fetch/loaddata.jsp?idx=40.2");
    	this.setContentView(my.getView(this));
    	
	}		

	@Override
	protected void onDestroy() {
		if(my != null) my.endTask();
        super.onDestroy();
    } 	
	
}
