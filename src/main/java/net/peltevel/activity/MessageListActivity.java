/*
 * Shows a MessageList and forwards lifecycle events to it. Resume clears the shared TempSaveObject
 * web parameters and calls doResume, pause calls changeStatus then doPause, and destroy ends its
 * task.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.MessageList;
import net.peltevel.tmp.TempSaveObject;

public class MessageListActivity extends Activity {
	private MessageList list = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(list == null) {
			list = new MessageList();
		}
		setContentView(list.getView(this));
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
        	// Only request codes above 5000 count. A 2016 result from a launch with code 5002
        	// triggers actionAfterDone, while one with code 5000 or less is ignored.
        	if (requestCode > 5000) {
        		if (list != null) list.actionAfterDone();
        	}
        }
    }
	
	protected void onResume() {
		super.onResume();
		if(TempSaveObject.webParameter != null) {
           	TempSaveObject.webParameter = null;
        }
        if(TempSaveObject.previousWebParam != null) {
           	TempSaveObject.previousWebParam = null;
        }
        if(list != null) list.doResume();
	}
	
	protected void onPause() {
		if(list != null) {
			list.changeStatus();
			list.doPause();
		}
		super.onPause();
	}
	
	protected void onDestroy() {
		if(list != null) list.endTask();
		super.onDestroy();
	}
}
