/*
 * Shows the leave-management list loaded from the loaddata endpoint with idx=52. The list is
 * reloaded when a child activity returns result code 2016, and its task is ended when the activity
 * is destroyed.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.QjglList;
import net.peltevel.tmp.TempSaveObject;

/**
 * 请假页面
 */
public class QjglActivity extends Activity {
	private QjglList my = null;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
		my = new QjglList("请假管理", "fetch/loaddata.jsp?idx=52");
    	this.setContentView(my.getView(this));
	}		
		
	@Override  
    protected void onResume() {
		super.onResume();

		// Clears the shared web parameters held in TempSaveObject each time this screen returns to
		// the foreground, so values left by another page are not reused here.
		if(TempSaveObject.webParameter != null){
			TempSaveObject.webParameter = null;
		}
		if(TempSaveObject.previousWebParam != null){
			TempSaveObject.previousWebParam = null;
		}
	}
	
	@Override  
    protected void onDestroy() {
		if(my != null) my.endTask();
        super.onDestroy();
    } 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 2016) {   
			if(my != null) my.refresh();
		}
	}		
}
