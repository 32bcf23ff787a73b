/*
 * Handles a tap on a push notification: the wfParam or chyImUid extra of the launching intent is
 * passed to NotificationAction.noticeClicked, then the activity finishes at once without showing
 * any content. When MainPageActivity.mainPage is null, the login activity is started. Otherwise
 * the window is made fully transparent so nothing flashes before finish(). The noticeClicked call
 * runs before that branch, so the click is recorded in either case.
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
 * OPPO点击消息通知栏处理类
 */
public class OppoNoticeAction extends Activity {
	
	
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
                Intent intent = new Intent(this, Class.forName("net.peltevel.main.LogonActivity"));
                startActivity(intent);
            }catch(Exception e){}
        }else {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // This is an assignment, not a bitwise OR, so it replaces every flag the window
            // already had with keep-screen-on alone. Alpha 0 then hides the window during the
            // brief time before finish() takes effect.
            params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.alpha = 0;
            window.setAttributes(params);
        }
        finish();
    }

    /**
     * Builds a diagnostic screen that lists each extra as "key: value" on its own line, or shows a
     * note when the intent or its extras are null. Tapping the yellow background closes the
     * activity. Extras that are not strings appear as null, because getString returns null for
     * them.
     */
    private boolean test() {
        getIntentData(getIntent());
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.YELLOW);
        setContentView(layout);
        StringBuilder builder = new StringBuilder();
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                for (String key : bundle.keySet()) {
                    String value = bundle.getString(key);
                    builder.append(key);
                    builder.append(": ");
                    builder.append(value);
                    builder.append("\n");
                }
            }else{
                builder.append("Oppo intent.getExtras()为空。。。:" + intent.getDataString());
            }
        }else{
            builder.append("Oppo intent为空。。。");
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
                OppoNoticeAction.this.finish();
            }
        });
        return true;
    }

    private void getIntentData(Intent intent) {
        if(intent == null) return;
        String wfParam = intent.getStringExtra("wfParam");
        String chyImUid = intent.getStringExtra("chyImUid");

        // wfParam takes priority: when both extras are present only wfParam is reported, and when
        // neither is present nothing is reported.
        if(wfParam != null) {
            NotificationAction.noticeClicked("wfParam", wfParam);
        }else if(chyImUid != null) {
            NotificationAction.noticeClicked("chyImUid", chyImUid);
        }
    }

    @Override  
    protected void onDestroy() {  
        super.onDestroy();
    } 
}
