/*
 * Shows a white, titleless FrameLayout holding a single CopyLabel. A long press on the label
 * builds one ChatPopMenu over that layout the first time and reuses it on every later press.
 * selectUsers starts SelectUserActivity with a parameter array, and testService starts
 * MessageService.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.peltevel.R;
import net.peltevel.assets.I_AssetsList;
import net.peltevel.chat.view.ChatPopMenu;
import net.peltevel.common.UITools;
import net.peltevel.common.eo.CopyLabel;
import net.peltevel.main.MessageService;
import net.peltevel.main.sel.ResourceSelect;

public class TestActivity extends Activity {
    private I_AssetsList assets;
    ResourceSelect resourceSelect;
    /**
     * Root view, also handed to ChatPopMenu as its host, so it must already exist when the first
     * long press arrives.
     */
    FrameLayout main=null;
    private ChatPopMenu pop = null;

    protected void onCreate(Bundle paramBundle){
        super.onCreate(paramBundle);
        // Must run before setContentView, because requesting a window feature after content has
        // been added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        main = new FrameLayout(this);
        main.setBackgroundColor(Color.parseColor("#FFFFFF"));
        setContentView(main);

        CopyLabel label = new CopyLabel(this);
        label.setBackground(UITools.createShape(15, "#FFFFFF"));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(800, 120);
        params.topMargin = 200;
        label.setLayoutParams(params);

        label.setText("输入测试的字符");
        main.addView(label);

        label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (TestActivity.this.pop == null) {
                    TestActivity.this.pop = new ChatPopMenu(TestActivity.this, 120, TestActivity.this.main);
                }
                TestActivity.this.pop.showPopMenu(view);
                // Returning false leaves the long press unconsumed, so a normal click can still
                // follow it.
                return false;
            }
        });
    }

    public void selectUsers(String htmlcode) {
        Intent intent = new Intent();
        intent.setClass(this, SelectUserActivity.class);
        intent.putExtra("web", "1");

        // A trailing X is split into its own element: abcX becomes {1.txt, abc, X}, while a lone X
        // of length 1 is passed whole as {1.txt, X}. A null argument throws here.
        if (htmlcode.length()>1 && htmlcode.endsWith("X")) {
            intent.putExtra("param", new String[]{"1.txt", htmlcode.substring(0, htmlcode.length() - 1), "X"});
        } else {
            intent.putExtra("param", new String[]{"1.txt", htmlcode});
        }

        startActivityForResult(intent, 2018);
        // Called right after the start call so that the slide animations replace the default
        // transition.
        this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    protected void onDestroy(){
        super.onDestroy();

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a non-null result whose request code and result code are both 3011 is read.
        if ((data!=null) && (resultCode==3011) && (requestCode==3011)) {
            String requestId = data.getStringExtra("code");
            String requestName = data.getStringExtra("name");

        }

    }

    /**
     * 测试服务
     */
    private void testService(){
        Intent service = new Intent(this, MessageService.class);
        startService(service);
    }

}
