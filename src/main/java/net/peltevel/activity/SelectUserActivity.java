/*
 * Chooses between a department picker and a user picker based on the param extra, whose element 0
 * is the title and element 1 a flag. A flag starting with d selects departments, and d1 allows
 * several. Otherwise the user picker is configured from the flag, the web extra and any
 * preselected users from the users extra.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.tree.DepartmentSelector;
import net.peltevel.tree.UserDeptSelector;

/**
 * 用户选择页面Activity
 *
 */
public class SelectUserActivity extends Activity {
	
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
    	if(MyApplication.isAutoLandScape) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
        super.onCreate(savedInstanceState);  
    	requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏

    	String[] param = this.getIntent().getStringArrayExtra("param");
    	// param must be non-null with at least two elements, and flag must not be an empty string,
    	// or the lookups below throw.
    	String title = param[0];
    	String flag = param[1];
    	boolean isFromWeb = "1".equals(getIntent().getStringExtra("web"));
    	String[] users = this.getIntent().getStringArrayExtra("users");
    	// 以'd'开头的标志表示部门选择
    	if(flag != null && flag.charAt(0)=='d'){
    		DepartmentSelector selector = new DepartmentSelector("部门选择",title);
    		if("d1".equals(flag)){
    			selector.setMultiSelected();
    		}
    		this.setContentView(selector.getView(this));
    		return;
    	}
    	
    	UserDeptSelector selector = new UserDeptSelector("用户选择",title);
    	selector.setFromWebview(isFromWeb);
    	selector.addSelectedUsers(users);
    	if("1".equals(flag)){
    		selector.setMultiSelected();
    	}else if("p".equals(flag)){
    		// The p flag needs a third element. Because param then has length 3 or more, the
    		// more-info return below is also switched on.
    		selector.setProcess(true, param[2]);
    	}
    	if(param.length >= 3) {
    		selector.setReturnMoreInfo();
    	}
    	this.setContentView(selector.getView(this));
	}		
	
    
	@Override
	protected void onDestroy() {
        super.onDestroy();
    } 	
	
	
}
