/*
 * Shows the received short-message list and keeps it in step with the lifecycle. changeStatus is
 * called on pause and endTask on destroy, each before the superclass handler.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.ShutcutMessageList;

/**
 * 短消息页面，包括：接收短消息
 */
public class ShutcutMsgActivity extends Activity {
	private ShutcutMessageList list = null;
		
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
        
        // list starts as null for every new instance, so a new list is built on each creation.
        if(list==null){
        	list = new ShutcutMessageList();
        }
		
    	this.setContentView(list.getView(this));
	}	
	
	@Override  
    protected void onPause() {
		if(list != null) list.changeStatus();
		super.onPause();
    } 
	  
	@Override  
    protected void onDestroy() {
		if(list != null) list.endTask();
        super.onDestroy();
    } 

}
