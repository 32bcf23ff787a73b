/*
 * Shows a KqbkList created with a fixed title and data path and calls its endTask before the
 * activity is destroyed. It reloads the list when any activity it launched returns result code
 * 2016.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.KqbkList;

public class KqbkActivity extends Activity {
	private KqbkList my = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		my = new KqbkList("考勤补卡","fetch/loaddata.jsp?idx=57");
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
