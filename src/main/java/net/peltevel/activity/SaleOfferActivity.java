/*
 * Shows the quotation list loaded from the loaddata endpoint with idx=46. The list is reloaded on
 * result code 2016, and its task is ended when the activity is destroyed.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.list.SaleOfferList;

/**
 * 报价单页面Activity.
 *
 */
public class SaleOfferActivity extends Activity {
	private SaleOfferList my = null;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
    	// Set before super.onCreate so the window starts with sensor-driven orientation when auto
    	// landscape is on; otherwise the orientation is left as it is.
    	if(MyApplication.isAutoLandScape) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
		my = new SaleOfferList("报价单","fetch/loaddata.jsp?idx=46");
    	this.setContentView(my.getView(this));
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 2016) {  
			if(my != null) my.refresh();
		}
	}		
	
	@Override
	protected void onDestroy() {
		// Lets the list stop its work before the activity itself is torn down.
		if(my != null) my.endTask();
        super.onDestroy();
    } 	
	
	
}
