/*
 * Shows the business-trip request category list ("出差申请", type 2), refreshes it when a child screen
 * returns result 2016, and ends its task on destroy.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.AttendCategory;

public class CcsqActivity extends Activity {
	
	private AttendCategory my = null;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		my = new AttendCategory("出差申请", 2);
		setContentView(my.getView(this));			
	}
	
	@Override
	protected void onDestroy() {	
		if (my != null)
		    my.endTask();
		
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 2016 triggers a refresh; the request code is ignored.
        if (resultCode == 2016) {
            if (my != null)
                my.refresh();
        }
    }    	
	
}
