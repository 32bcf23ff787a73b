/*
 * Handles a tapped notification. It forwards the "wfParam" or "chyImUid" extra to
 * NotificationAction, then either opens the logon screen or turns itself into an invisible window,
 * and finishes in both cases.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.peltevel.common.UITools;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.NotificationAction;

public class HwNoticeAction extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UITools.setStatusTransparent(this);
		getIntentData(getIntent());
		//主页未启动时先进入登录页，否则以透明窗口直接关闭。
		if (MainPageActivity.mainPage == null) {
			try {
				// The logon class is loaded by name. Any failure to load or start it is swallowed,
				// and the activity still finishes.
				startActivity(new Intent(this,Class.forName("net.peltevel.main.LogonActivity")));
			} catch (Exception e) {}
		} else {
			Window  window = getWindow();		
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			// Assigning flags replaces every existing window flag with keep-screen-on alone, and
			// zero alpha makes the window fully transparent before finish.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			layoutParams.alpha = 0.0f;
			window.setAttributes(layoutParams);	
		}		
		finish();
	}
	
	private boolean test() {
		Intent it = getIntent();
		getIntentData(it);
    	LinearLayout view = new LinearLayout(this);
    	view.setBackgroundColor(Color.GREEN);
    	setContentView(view); 
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}
	
	private void getIntentData(Intent it) {
		if (it == null) return;
		String wfParam = it.getStringExtra("wfParam");
		String imUid = it.getStringExtra("chyImUid");
		// When both extras are present, only wfParam is forwarded.
		if (wfParam != null) {
			NotificationAction.noticeClicked("wfParam", wfParam);
		} else if (imUid != null) {
			NotificationAction.noticeClicked("chyImUid", imUid);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}
}
