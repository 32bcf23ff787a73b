/*
 * Entry point for notification taps: every string extra of the launching intent is passed to
 * NotificationAction.noticeClicked as a key and value, then the activity finishes without showing
 * any content. If MainPageActivity.mainPage is null, the login activity is started; otherwise the
 * window is made transparent before finish().
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.common.UITools;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.NotificationAction;

/**
 * 通知启动Act
 */
public class StartActivity extends Activity {

	@Override  
    protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
        UITools.setStatusTransparent(this);

        getIntentData(getIntent());
		if(MainPageActivity.mainPage == null) {
			try {
				// The class is loaded by name at run time. If it cannot be found or started, the
				// exception is swallowed and the activity still finishes.
				Intent intent = new Intent(StartActivity.this, Class.forName("net.peltevel.main.LogonActivity"));
				startActivity(intent);
			}catch(Exception e){}
		}else {
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// This assignment replaces any existing window flags with keep-screen-on alone. Alpha
			// 0 then hides the window during the brief time before finish().
			params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			params.alpha = 0;
			window.setAttributes(params);
		}
		finish();
	}	
    
    /**
     * Builds a diagnostic screen listing each extra as "key: value", or showing a note when the
     * intent or its extras are null. Tapping the green background closes the activity.
     */
    private boolean test() {
		getIntentData(getIntent());
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.GREEN);
		setContentView(layout);
		StringBuilder builder = new StringBuilder();
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				for (String key: bundle.keySet()) {
					String value = bundle.getString(key);
					builder.append(key);
					builder.append(": ");
					builder.append(value);
					builder.append("\n");
				}
			}else{
				builder.append("intent.getExtras()为空。。。:" + intent.getDataString());
			}
		}else{
			builder.append("intent为空。。。");
		}
		
		TextView text = new TextView(this);
		text.setMaxLines(20);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		params.leftMargin = 100;
		params.rightMargin = 100;
		params.topMargin = 100;
		params.bottomMargin = 100;
		text.setLayoutParams(params);
		text.setText(builder.toString());
		layout.addView(text);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartActivity.this.finish();
			}
		});
		return true;
	}
 
	/**
	 * Each extra is reported separately, so several keys can each reach noticeClicked from one
	 * tap. getString returns null for missing or non-string values, so those keys are skipped.
	 */
	private void getIntentData(Intent intent) {
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				for (String key: bundle.keySet()) {
					String value = bundle.getString(key);
					if(value != null) {
						NotificationAction.noticeClicked(key, value);
					}
				}
			}
		}
	}

	@Override  
    protected void onDestroy() {  
        super.onDestroy();
    } 

}
