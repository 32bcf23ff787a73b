/*
 * Shows an AttendCategory list created with a fixed title and category number 4 and ends its task
 * when destroyed. It reloads the list when a child activity returns result code 2016, whatever the
 * request code.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.AttendCategory;

public class JbsqActivity extends Activity {
	private AttendCategory my = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		my = new AttendCategory("加班申请",4);
		setContentView(my.getView(this));
	}

	protected void onDestroy() {
		if (my != null) my.endTask();
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
           	if (my != null) my.refresh();
        }
    }
}
