/*
 * Hosts the process-handling view ProcMainList and drives it through the activity lifecycle. The
 * title, process ID and tab index come from intent extras at creation. On resume, the shared web
 * parameters are cleared and any pending notification action is replayed. The list is also told
 * about pause, destroy and matching activity results.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.main.NotificationAction;
import net.peltevel.proc.ProcMainList;
import net.peltevel.tmp.TempSaveObject;

/**
 * 流程办理入口Activity类.
 */
public class ProcessActivity extends Activity {
	private ProcMainList proc = null;
	private boolean inView = false;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏

		proc = new ProcMainList();
		String param = this.getIntent().getStringExtra("param");    //Tab页Index
		String title = this.getIntent().getStringExtra("title");    //标题
		String processId = this.getIntent().getStringExtra("processId");    //流程ID
		if(title != null) proc.setTitle(title);
		if(processId != null) proc.setProcessId(processId, false);
		// param must be a decimal integer string; anything else makes parseInt throw
		// NumberFormatException.
		if(param != null) proc.setTabIndex(Integer.parseInt(param));

    	this.setContentView(proc.getView(this));
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		this.inView = true;
		if(TempSaveObject.webParameter != null){
			TempSaveObject.webParameter = null;
		}
		if(TempSaveObject.previousWebParam != null){
			TempSaveObject.previousWebParam = null;
		}

		if (NotificationAction.isHasAction()) {
			String from = NotificationAction.execute(this);
			if(from != null){
				// Only a result that contains a comma is forwarded to the list; null or comma-free
				// results are dropped.
				if(from.contains(",")) {
					if(proc != null)
						proc.noticeClick(from);
				}
			}
		}

	}

	@Override  
    protected void onPause() {
		if(proc != null) proc.changeStatus();
		super.onPause();
    } 
	  
	@Override  
    protected void onDestroy() {
		if(proc != null) proc.endTask();
        super.onDestroy();
    } 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions must hold. For example, request code 5001 with result 2016 triggers
		// actionAfterDone, while request code 5000 does not.
		if(resultCode == 2016 && requestCode > 5000) {   
			if(proc != null) proc.actionAfterDone();
		}
	}	

}
