/*
 * Builds a profile screen entirely in code: an avatar row, a password-change row, and six
 * label/value rows whose values come from an HTTP fetch. onCreate reads the screen metrics, builds
 * the view tree into mainPanel, and only then starts the fetch; doFetchAction later fills rItems
 * in row order from the parsed response. Tapping the avatar or its mark opens IconSettingActivity,
 * and tapping the password row opens PasswdActivity, both with request code 1000; a result code of
 * 1000 reloads the avatar. The static helpers put the avatar at a per-login PNG under the app's
 * external files directory, and they take any Context.
 */
package net.peltevel.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.LoginAction;

public class MyInfoActivity extends Activity implements HttpFetchAction {
    /**
     * Relative address handed to HttpFetch; its response is parsed in doFetchAction.
     */
    private static final String FETCH_URL = "fetch/loaddata.jsp?idx=41";
    /**
     * Row labels in display order; value i of the fetched record is shown beside label i, so
     * reordering these breaks the pairing.
     */
    private static final String[] items = {"职位","部门","性别","手机","邮箱","座机"};
    private static final int txtColor = Color.parseColor("#454545");
    private static final int rTxtColor = Color.parseColor("#919191");

    /**
     * Assigned in onCreate before any add* method runs, because they all append to it.
     */
    private LinearLayout mainPanel;
    // 用于布局定位的变量
    private int w=0;
    private int h=0;
    /**
     * Shared horizontal inset of 15dp in pixels, set in onCreate.
     */
    private int leftMargin = 0;
    /**
     * Display density; it stays 0 until onCreate sets it, so getDip2Pix returns 0 before then.
     */
    private float scale = 0;

    /**
     * Value TextViews in the same order as items, created by addDetail and filled by
     * doFetchAction.
     */
    private ArrayList<TextView> rItems = new ArrayList<>();
    private HttpFetch httpFetch = null;

    /**
     * The order matters: requestWindowFeature must come before setContentView, and metrics must be
     * read before any layout uses w, h or getDip2Pix.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 这是去掉android自带的title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        w = displayMetrics.widthPixels;  
        h = displayMetrics.heightPixels;
        scale = displayMetrics.density;
        // For example, at density 2.0 this is (int)(15*2.0+0.5) = 30 pixels.
        leftMargin = getDip2Pix(15);

        // 做网络请求
        httpFetch = new HttpFetch(FETCH_URL, this, 1);
        httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
        httpFetch.setTitle("获取个人信息");

        // 主容器
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        // 头部导航栏
        TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
        topNavigator.setTitle("我的资料");
        mainLayout.addView(topNavigator.getView());
        topNavigator.setBackOnClickListener(backClick);

        // The status bar height is subtracted only when it is visible, so the scroll area fits
        // below the navigator.
        int statusHeight = 0;
        if (!TopNavigator.isHideStatusBar())
            statusHeight = UITools.getStatusHeight(this);
        // 滚动布局
        ScrollView scrollView = new ScrollView(this);
        // Example: h=1920, navigator 150 and status bar 60 leave a scroll height of 1710 pixels.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(w, h-topNavigator.getHeight()-statusHeight);
        scrollView.setLayoutParams(scrollParams);
        mainLayout.addView(scrollView);

        LinearLayout mainPanel = new LinearLayout(this);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        mainPanel.setLayoutParams(new LinearLayout.LayoutParams(w, h-topNavigator.getHeight()-statusHeight));
        this.mainPanel = mainPanel;
        scrollView.addView(mainPanel);

        // The rows appear top to bottom in the order they are added here: avatar, separator,
        // password row, details.
        addMainInfo();
        int lineColor = Color.parseColor("#E5E5E5");
        int borderColor = Color.parseColor("#D0D0D0");
        SepratorLine sepratorLine = new SepratorLine(this);
        sepratorLine.setBackgroundColor(lineColor);
        sepratorLine.setBorderColor(borderColor);
        sepratorLine.setLayoutParams(new LinearLayout.LayoutParams(w, getDip2Pix(10)));
        mainPanel.addView(sepratorLine);

        addModifyPasswordBtn();
        addDetail();
        // This starts after addDetail, so rItems already holds every value view when the response
        // is handled; with an empty list doFetchAction would set nothing.
        httpFetch.startTask();
        this.setContentView(mainLayout);
    }

    /**
     * Ends the fetch task when the screen is destroyed; the null check covers a destroy before
     * onCreate assigned it.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (httpFetch != null)
            httpFetch.endTask();
    }

    // 增加头像信息
    private void addMainInfo() {
        // nameSize is in sp, applied through COMPLEX_UNIT_SP below.
        int nameSize = 15;
        int topVMargin = getDip2Pix(12);
        // 头像
        myUserIcon = new ImageView(this);
        // Falls back to the bundled logo when no avatar file exists yet for the current login.
        boolean isSetIcon = setMyUserIcon(myUserIcon, this);
        if (!isSetIcon)
            myUserIcon.setImageResource(R.drawable.logo);
        // 布局
        FrameLayout frameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getDip2Pix(3);
        layoutParams.bottomMargin = getDip2Pix(3);
        frameLayout.setLayoutParams(layoutParams);

        // 文字1(头像)
        TextView txt = new TextView(this);
        txt.setText("头像");
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSize);
        txt.setTextColor(Color.parseColor("#4D4D4D"));
        FrameLayout.LayoutParams con1Params = new FrameLayout.LayoutParams(getDip2Pix(50),
                getDip2Pix(30));
        con1Params.leftMargin = leftMargin;
        con1Params.topMargin = topVMargin;
        txt.setLayoutParams(con1Params);
        frameLayout.addView(txt);

        // 头像图标
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(getDip2Pix(40), getDip2Pix(40));
        // The 40dp icon starts 80dp from the right edge. Example: w=1080 at density 3 gives a left
        // margin of 840 and a width of 120.
        ivParams.leftMargin = w - getDip2Pix(80);
        // 40% of the 12dp text margin, which lifts the taller icon so it lines up with the label.
        ivParams.topMargin = (int)(topVMargin*0.4);
        myUserIcon.setLayoutParams(ivParams);
        frameLayout.addView(myUserIcon);
        myUserIcon.setOnClickListener(mOnCLickListener);

        // 右侧小标志
        int iHeight = getDip2Pix(50);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.mark);
        mark.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(getDip2Pix(70), iHeight);
        markParams.gravity = Gravity.CENTER_VERTICAL;
        markParams.leftMargin = w - getDip2Pix(60);
        mark.setLayoutParams(markParams);
        frameLayout.addView(mark);
        // The mark shares the avatar's listener, so either tap opens icon settings.
        mark.setOnClickListener(mOnCLickListener);

        mainPanel.addView(frameLayout);
    }
    // 密码修改
    private void addModifyPasswordBtn() {
        int nameSize = 15;
        // This value is in dp and is converted only where it is used for the mark height.
        int topHeight = 40;
        int topVMargin = getDip2Pix(5);
        // 布局
        FrameLayout frameLayout = new FrameLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getDip2Pix(8);
        layoutParams.bottomMargin = getDip2Pix(8);
        frameLayout.setLayoutParams(layoutParams);

        // 文字1(密码修改)
        TextView txt = new TextView(this);
        txt.setText("密码修改");
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameSize);
        txt.setTextColor(Color.parseColor("#4D4D4D"));
        FrameLayout.LayoutParams con1Params = new FrameLayout.LayoutParams(getDip2Pix(100),
                getDip2Pix(30));
        con1Params.leftMargin = leftMargin;
        con1Params.topMargin = topVMargin;
        txt.setLayoutParams(con1Params);
        frameLayout.addView(txt);

        // 右侧小标志
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.mark);
        mark.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(getDip2Pix(70), getDip2Pix(topHeight));
        markParams.gravity = Gravity.CENTER_VERTICAL;
        markParams.leftMargin = w - getDip2Pix(60);
        mark.setLayoutParams(markParams);
        frameLayout.addView(mark);

        mainPanel.addView(frameLayout);
        // The listener sits on the whole row, so a tap anywhere in it opens the password screen.
        frameLayout.setOnClickListener(pwdOnCLickListener);

        // 线
        View lineView = new View(this);
        lineView.setBackgroundColor(Color.GRAY);
        // One-pixel full-width divider below the password row.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
        lineView.setLayoutParams(lineParams);
        mainPanel.addView(lineView);
    }


    /**
     * Opens icon settings with request code 1000 and replaces the default transition with a slide
     * from the right.
     */
    View.OnClickListener mOnCLickListener = new View.OnClickListener () {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), IconSettingActivity.class);
            MyInfoActivity.this.startActivityForResult(intent, 1000);
            MyInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };
    /**
     * Same launch and animation as the avatar listener, but for the password screen.
     */
    View.OnClickListener pwdOnCLickListener = new View.OnClickListener () {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), PasswdActivity.class);
            MyInfoActivity.this.startActivityForResult(intent, 1000);
            MyInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    // 修改头像后的刷新处理
    private ImageView myUserIcon = null;
    /**
     * Only resultCode is checked, not requestCode, so any child that returns 1000 reloads the
     * avatar. If the file is absent, the current image stays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1000)
            MyInfoActivity.setMyUserIcon(myUserIcon, MyInfoActivity.this);
    }
    /**
     * Returns true whenever the file exists, even if decoding then fails; exceptions are
     * swallowed, so the caller's fallback image is applied only when the file is missing.
     */
    public static boolean setMyUserIcon(ImageView icon, Context context) {
        boolean isSet = false;
        String dirPath = MyInfoActivity.getMyIconPath(context);
        File iconFile = new File(dirPath);
        if (iconFile.exists()) {
            isSet = true;
            try {
                InputStream in = new FileInputStream(dirPath);
                Bitmap original = BitmapFactory.decodeStream(in);
                in.close();
                icon.setImageBitmap(original);
            } catch (Exception e) {}
        }
        return isSet;
    }
    /**
     * Adds a trailing separator so callers can append relative names directly.
     */
    public static String getExternalPath(Context context) {
        String retStr = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        if (!retStr.endsWith(File.separator))
            retStr += File.separator;
        return retStr;
    }
    /**
     * Example: login "abc" gives <external files dir>/myIcon/abc.png. A null or empty login maps
     * to one fixed file name, which every such session shares.
     */
    public static String getMyIconPath(Context context) {
        String loginID = LoginAction.getInstance().getLoginId();
        if (loginID == null || "".equals(loginID))
            loginID = "XXXX_d";
        String dirPath = MyInfoActivity.getExternalPath(context) + "myIcon/"+loginID+".png";

        return dirPath;
    }

    // 详细信息的填充
    private void addDetail() {
        // Each label and value column is rWidth wide. Example: w=1080 at density 3 gives
        // leftMargin 45 and 4dp = 12, so rWidth = 540-45-12 = 483 and vWidth = 1035.
        int rHeight = getDip2Pix(50);
        int vWidth = w-leftMargin;
        int rWidth = w/2 - leftMargin - getDip2Pix(4);
        for (int i=0; i<items.length; i++) {
            LinearLayout itemPanel = new LinearLayout(this);
            itemPanel.setLayoutParams(new LinearLayout.LayoutParams(vWidth, LayoutParams.WRAP_CONTENT));

            // 左侧文字
            TextView lItem = new TextView(this);
            lItem.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            lItem.setTextColor(txtColor);
            lItem.setText(items[i]);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(rWidth, rHeight);
            lParams.leftMargin = leftMargin;
            lItem.setLayoutParams(lParams);
            itemPanel.addView(lItem);
            // The row is attached before its value view is added; the layout still measures both
            // children.
            mainPanel.addView(itemPanel);

            // 右侧内容(该内容部分需要在后面读取数据并处理)
            TextView rItem = new TextView(this);
            rItem.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
            rItem.setTextColor(rTxtColor);
            rItem.setLayoutParams(new LinearLayout.LayoutParams(rWidth, rHeight));
            itemPanel.addView(rItem);
            // Index in rItems equals index in items, and doFetchAction relies on that.
            rItems.add(rItem);

            // 线
            if (i<items.length-1) {
                View lineView = new View(this);
                lineView.setBackgroundColor(Color.GRAY);
                LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams(vWidth, 1);
                lLParams.leftMargin = leftMargin;
                lineView.setLayoutParams(lLParams);
                mainPanel.addView(lineView);
            }
        }
    }

    // 标题栏返回
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyInfoActivity.this.finish();
        }
    };


    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. Example: 15dp at density 2.75 is
     * 41.25, plus 0.5 gives 41.75, which truncates to 41.
     */
    private int getDip2Pix(double dipValue) {  
        //根据手机的分辨率从 dip的   单位   转  成   px  像素    
        return (int)(dipValue * scale + 0.5f);  
    }

    @Override
    public void doFetchAction(int requestType, int result, String info) {
        try {
            String[] item = (String[]) XmlParser.readXmlData(info).get(0);
            for (int i=0; i<rItems.size(); i++) {
                // A short record fills only the leading rows. For example, four values leave the
                // last two rows blank.
                if (item.length<i+1)
                    break;
                TextView valueView = rItems.get(i);
                valueView.setText(item[i]);
            }
        } catch (Exception e) {
            // A parse failure, an empty list or a wrong element type all land here; the rows keep
            // whatever text they had.
            Log.e("test1", String.valueOf(e.getMessage()));
        }
    }
}
