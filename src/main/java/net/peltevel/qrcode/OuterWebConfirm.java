/*
 * Builds, in code, a full-screen white page that asks for confirmation before a scanned URL is
 * opened. It has a close button at the top left, a bold title, the URL text below, and a "继续访问"
 * button near the bottom. getMainView returns null until initView has run. Continuing hands the
 * URL to the system through ACTION_VIEW and then closes the page through the activity.
 */
package net.peltevel.qrcode;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;

public class OuterWebConfirm {
    /**
     * Screen width and height in pixels, read once at construction, are used to centre controls
     * and to place the button near the bottom. Later size changes are not picked up.
     */
    private int w = 0; //屏幕宽度
    private int h = 0; //屏幕高度
    private FrameLayout mainView;
    private ArrayList<String[]> menuItems;
    /**
     * Top offset in pixels supplied by the caller. The close button sits at this offset, and the
     * text block starts 60dp below it.
     */
    private int statusHeight = -1;
    private String webUrl = null;

    private QrScanActivity qrScanActivity = null;

    public OuterWebConfirm(QrScanActivity qrScanActivity,int statusHeight) {
        this.qrScanActivity = qrScanActivity;
        w = qrScanActivity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = qrScanActivity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        this.statusHeight = statusHeight;
    }

    public FrameLayout getMainView() {
        return mainView;
    }

    //初始化界面
    public void initView(String webUrl) {
        this.webUrl = webUrl;
        this.mainView = new FrameLayout(qrScanActivity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.mainView.setLayoutParams(flp);
        this.mainView.setBackgroundColor(Color.WHITE);

        // 关闭按钮
        TextView closeBtn = new TextView(qrScanActivity);
        FrameLayout.LayoutParams leftFlp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(40),MyApplication.getDip2Pix(40));
        leftFlp.leftMargin = MyApplication.getDip2Pix(16);
        // The top margin is the raw status height, so the button starts right under the status
        // bar.
        leftFlp.topMargin = this.statusHeight;
        closeBtn.setLayoutParams(leftFlp);
        closeBtn.setText("关闭");
        closeBtn.setTextColor(Color.parseColor("#505050"));
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        this.mainView.addView(closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                qrScanActivity.closeView();
            }
        });

        //中间说明文字
        showText();
    }

    private void showText(){
        // Worked example at density 3 with statusHeight 72px: the title top is 72+180=252px, and
        // the description top is 252+165=417px.
        int top = statusHeight+ MyApplication.getDip2Pix(60);
        //标题
        TextView title = new TextView(qrScanActivity);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                MyApplication.getDip2Pix(200), MyApplication.getDip2Pix(30));
        flp.topMargin = top;
        // Centres the 200dp title. With w=1080 at density 3, the left margin is 540-300=240px, so
        // the title spans 240 to 840px.
        flp.leftMargin = w/2- MyApplication.getDip2Pix(100);
        title.setLayoutParams(flp);
        title.setText("即将访问以下地址");
        title.getPaint().setFakeBoldText(true);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
        title.setTextColor(Color.parseColor("#191919"));
        title.setGravity(Gravity.CENTER);
        mainView.addView(title);

        //描述
        top += MyApplication.getDip2Pix(55);
        TextView descText = new TextView(qrScanActivity);
        descText.setGravity(Gravity.CENTER);
        // A width of w minus 40dp with a 20dp left margin leaves 20dp on each side. WRAP_CONTENT
        // height lets long URLs wrap over several lines.
        flp = new FrameLayout.LayoutParams(w- MyApplication.getDip2Pix(40), FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.topMargin = top;
        flp.leftMargin= MyApplication.getDip2Pix(20);
        descText.setLayoutParams(flp);
        descText.setText(webUrl);
        descText.setLineSpacing(0,1.5f);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        descText.setTextColor(Color.parseColor("#515151"));
        mainView.addView(descText);

        //继续访问
        TextView visitBtn = new TextView(qrScanActivity);
        flp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(240), MyApplication.getDip2Pix(45));
        // The button top is 200dp above the bottom of the display height measured at construction.
        flp.topMargin = h - MyApplication.getDip2Pix(200);
        // Centres the 240dp button by subtracting half its width from the screen midpoint.
        flp.leftMargin = w/2 - MyApplication.getDip2Pix(120);
        visitBtn.setLayoutParams(flp);
        visitBtn.setText("继续访问");
        visitBtn.setBackgroundColor(Color.parseColor("#F5F5F5"));
        visitBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        visitBtn.setTextColor(Color.parseColor("#0088FF"));
        visitBtn.setGravity(Gravity.CENTER);
        mainView.addView(visitBtn);
        visitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If no installed app handles the URI, startActivity throws
                // ActivityNotFoundException, and closeView is then not reached.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                qrScanActivity.startActivity(intent);
                qrScanActivity.closeView();
            }
        });
    }
}
