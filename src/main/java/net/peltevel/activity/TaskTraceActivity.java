/*
 * Shows the process trace list TaskTraceList full screen without a title bar. It calls endTask
 * when the activity is destroyed, before the superclass teardown.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.proc.TaskTraceList;

/**
 * 流程跟踪页面与处理
 *
 */
public class TaskTraceActivity extends Activity {
	private TaskTraceList trace = null;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
		trace = new TaskTraceList();
    	this.setContentView(trace.getView(this));
	}		
	
	
	@Override
	protected void onDestroy() {
		if(trace != null) trace.endTask();
        super.onDestroy();
    } 	
	
	
}
