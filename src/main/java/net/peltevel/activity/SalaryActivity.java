/*
 * Shows the personal salary list loaded from the loaddata endpoint with idx=14, and reloads it
 * when a child activity returns result code 2017.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.SalaryList;

/**
 * 个人工资页面Activity.
 *
 */
public class SalaryActivity extends Activity {
	private SalaryList list = null;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
		list = new SalaryList("个人薪资","fetch/loaddata.jsp?idx=14");
    	this.setContentView(list.getView(this));
	}		
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only 2017 triggers a refresh here; any other result code, including 2016, leaves the
		// list unchanged.
		if(resultCode == 2017) {  
			if(list != null) list.refresh();
		}
	}	
}
