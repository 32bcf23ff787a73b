/*
 * Shows an InfoList built from a two-element "param" string array and clears the shared web
 * parameters in TempSaveObject each time it resumes. It tells the list to change status on pause
 * and to end its task on destroy.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.InfoList;
import net.peltevel.tmp.TempSaveObject;

public class InfoListActivity extends Activity {

	private InfoList info = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		String[] listName = intent.getStringArrayExtra("param");
		// The extra must hold at least two strings; a missing extra or a shorter array throws
		// here.
		info = new InfoList(listName[0],listName[1]);
		setContentView(info.getView(this));
	}

	protected void onResume() {
		super.onResume();
		if(TempSaveObject.webParameter != null) {
           	TempSaveObject.webParameter = null;
        }
        if(TempSaveObject.previousWebParam != null) {
           	TempSaveObject.previousWebParam = null;
        }
	}
	protected void onPause() {
		if(info != null) {
			info.changeStatus();
		}
		super.onPause();
	}
	protected void onDestroy() {
		if(info != null) info.endTask();
		super.onDestroy();
	}
}
