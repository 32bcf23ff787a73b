/*
 * Opens an invisible window that keeps the screen on, waits 200ms once it comes to the front, and
 * then closes itself.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import net.peltevel.common.UITools;

public class BlankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.e("test1", "创建 BlankActivity。。。。。。");
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        UITools.setStatusTransparent(this);
        Window window = getWindow();
        WindowManager.LayoutParams pm = window.getAttributes();
        // Plain assignment, so keep-screen-on is the only flag left in these attributes; alpha 0
        // makes the window fully transparent.
        pm.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        pm.alpha = 0;
        window.setAttributes(pm);
    }  
    
    @Override
    protected void onResume() {
    	super.onResume();
    	try {
    		// Blocks the main thread for 200ms before finishing; an interruption only cuts the
    		// wait short.
    		Thread.sleep(200);    
    	}
    	catch (Exception ex) {}
    	finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }
}
