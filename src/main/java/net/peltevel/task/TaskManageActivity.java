/*
 * Shows a TaskMainList opened on the 待接收 tab as the whole content of an activity without a title
 * bar, and passes lifecycle events and web page results to it.
 */
package net.peltevel.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * 任务管理页面
 */
public class TaskManageActivity extends Activity {
	private LinearLayout lay = null;
	private TaskMainList mainList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	// Must run before setContentView adds the content.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainList = new TaskMainList();
        mainList.setTabIndex(0);
        setContentView(mainList.getView(this));
    }
    
    @Override
    protected void onDestroy() {
    	// Lets each created list end its own work before the activity goes away.
    	if (mainList != null) mainList.endTask();
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	if (mainList != null)
    		mainList.changeStatus();    // 检查是否需要刷新主页上的数据
    	super.onPause();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2017 signals a change; request 2018 is the new-task page, other requests
		// carry closeRet.
		if (resultCode == 2017){
			if (requestCode == 2018){
				// 指派任务后，重置任务跟踪列表
				mainList.refreshAfterAssignTask();
			}else{
				// 任务状态发生变化，关闭返回任务的状态
				String closeRet = data.getStringExtra("closeRet");
				mainList.actionAfterDone(closeRet);
			}
		}
	}
}
