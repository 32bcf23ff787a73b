/*
 * Builds and shows an overlay dialog on the login screen for editing the server host and port. The
 * first showServerSetting call builds a dimmed full-screen backdrop holding a rounded panel with a
 * title, a scan icon, host and port fields and two bottom buttons, then adds it to the given
 * layout. Later calls only refill the fields and show the panel again. readSetting splits
 * Parameter.SERVER_URL into host and port and records them as the baseline that saveSetting and
 * parseScanUrl compare against. The right button saves to shared preferences and Parameter before
 * hiding, while the left one hides without saving.
 */
package net.peltevel.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.UITools;
import net.peltevel.qrcode.QrScanActivity;
import net.peltevel.view.ClearEditText;

/**
 * 显示登录页面的服务器设置。
 */
public class ServerAddress {
    /**
     * Set from the display density on the first showServerSetting call. getDip2Pix and the touch
     * listeners read it, so dp sizes use the 1.0 default until then.
     */
    private float scale = 1.0f;         //当前设备的屏幕密度因子,1.0 为160dpi

    /**
     * Created once, on the first showServerSetting call; a non-null value is what marks later
     * calls, which reuse the whole view tree.
     */
    private FrameLayout mainPanel = null;   //服务器地址设置面板
    private Activity activity = null;

    /**
     * Host and port inputs, filled by readSetting and parseScanUrl and read by saveSetting.
     */
    private EditText txtAddr = null;
    private EditText txtPort = null;

    /**
     * Baseline host and port last loaded by readSetting. saveSetting skips writing when the fields
     * still match them, and parseScanUrl ignores a scanned value equal to them.
     */
    private String oldServerAddress = null;
    private String oldServerPort = null;
    private final static String bgColor = "#FFFFFF";
    /**
     * Takes the activity whose input service and LogonActivity callback the listeners use, and the
     * layout the backdrop is added to; the layout is only used on the first call.
     */
    public void showServerSetting(Activity parent,FrameLayout layout){
        activity = parent;

        if(mainPanel!=null) {
            /* 二次调用 */

            readSetting(this);
            mainPanel.setVisibility(View.VISIBLE);
            return;
        }else{

            /* 首次调用 */
            int width = parent.getResources().getDisplayMetrics().widthPixels;
            int height = parent.getResources().getDisplayMetrics().heightPixels;

            scale = parent.getResources().getDisplayMetrics().density;
            int separation = 20;	//左右边距均为20dp
            int fontsize = 16;
            int left = getDip2Pix(separation);

            // The panel spans the screen width less 20dp on each side and 40% of the screen
            // height. For example, a 1080x1920 screen at density 3 gives a 60px margin, a 960x768
            // panel and a top margin of (1920-768)/2 = 576.
            int panelWidth = width - left*2;
            int panelHeight = (int) (height*0.40);

            /* 透明背景面板 */
            mainPanel = new FrameLayout(parent);
            FrameLayout.LayoutParams iparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
            mainPanel.setLayoutParams(iparams);
            // Black at alpha 80 of 255 dims the login screen behind the dialog.
            mainPanel.setBackgroundColor(Color.parseColor("#000000"));
            mainPanel.getBackground().setAlpha(80);
            // Taps on the backdrop only dismiss the soft keyboard; the dialog stays open.
            mainPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /* 若软键盘在显示,则隐藏之 */
                    InputMethodManager inputService = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputService.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });

            /*------*/
            int r = getDip2Pix(8);
            FrameLayout dpanelLayout = new FrameLayout(parent);
            // Id 7001 lets the button handlers and parseScanUrl find this panel again through
            // mainPanel.
            dpanelLayout.setId(7001);
            dpanelLayout.setBackground(UITools.createShape(r,bgColor));
            FrameLayout.LayoutParams dpanelParams = new FrameLayout.LayoutParams(panelWidth,panelHeight);
            dpanelParams.leftMargin = left;
            dpanelParams.topMargin = (height-panelHeight)/2;
            dpanelLayout.setLayoutParams(dpanelParams);
            mainPanel.addView(dpanelLayout);

            /*------*/

            float d1[] = {0,0,0,0,0,0,r,r};
            GradientDrawable gg1 = UITools.createShape(d1,bgColor);

            TextView okButton1 = new TextView(parent);
            okButton1.setBackground(gg1);
            okButton1.setGravity(Gravity.CENTER);

            /*------*/
            int btnWidth = panelWidth/2;
            // Both buttons are half the panel wide and 60dp tall, pinned to its bottom by a top
            // margin of panelHeight minus 60dp.
            FrameLayout.LayoutParams okParams1 = new FrameLayout.LayoutParams(btnWidth,getDip2Pix(60));
            okParams1.topMargin = panelHeight-getDip2Pix(60);
            okButton1.setLayoutParams(okParams1);

            okButton1.setTextColor(Color.parseColor("#238BFE"));
            okButton1.setText("取消");
            okButton1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            dpanelLayout.addView(okButton1);
            // Hides without saving, and the fields keep their text until the next
            // showServerSetting reloads them. The scan tip label 7002 is removed so that a later
            // scan creates it again.
            okButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainPanel != null) {
                        mainPanel.setVisibility(View.INVISIBLE);

                        /* 若软键盘在显示,则隐藏之 */
                        InputMethodManager inputService = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputService.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        FrameLayout pl = mainPanel.findViewById(7001);
                        TextView tiptv = null;
                        if(pl!=null) {
                            tiptv = pl.findViewById(7002);
                        }
                        if(tiptv!=null) {
                            pl.removeView(tiptv);
                        }
                    }
                }
            });
            okButton1.setOnTouchListener(onTouchListener1);

            // Two half-width 1dp lines at 61dp from the bottom together draw a rule just above
            // both buttons.
            SepratorLine sepView = new SepratorLine(parent);
            sepView.setBorderColor(Color.parseColor("#C3D5F9"));
            FrameLayout.LayoutParams sepParams = new FrameLayout.LayoutParams(btnWidth,getDip2Pix(1));
            sepParams.topMargin = panelHeight-getDip2Pix(61);
            sepView.setLayoutParams(sepParams);
            dpanelLayout.addView(sepView);

            sepView = new SepratorLine(parent);
            sepView.setBorderColor(Color.parseColor("#C3D5F9"));
            FrameLayout.LayoutParams sepParams1 = new FrameLayout.LayoutParams(btnWidth,getDip2Pix(1));
            sepParams1.leftMargin = btnWidth;
            sepParams1.topMargin = panelHeight-getDip2Pix(61);
            sepView.setLayoutParams(sepParams1);
            dpanelLayout.addView(sepView);

            /*------*/
            float d2[] = {0,0,0,0,r,r,0,0};
            GradientDrawable gg2 = UITools.createShape(d2,bgColor);
            TextView okButton = new TextView(parent);
            okButton.setGravity(Gravity.CENTER);


            /*------*/
            FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(btnWidth,getDip2Pix(60));
            okParams.leftMargin = btnWidth;
            okParams.topMargin = panelHeight-getDip2Pix(60);
            okButton.setLayoutParams(okParams);

            okButton.setTextColor(Color.parseColor("#238BFE"));
            okButton.setText("确定");
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            dpanelLayout.addView(okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving runs before hiding, and saveSetting returns early when nothing
                    // changed.
                    saveSetting();

                    if (mainPanel != null) {
                        mainPanel.setVisibility(View.INVISIBLE);
                    }

                    /* 若软键盘在显示,则隐藏之 */
                    InputMethodManager inputService = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputService.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    // Same tip-label removal as the left button, so the next differing scan adds a
                    // fresh label.
                    FrameLayout pl = mainPanel.findViewById(7001);
                    TextView tiptv = null;
                    if(pl!=null) {
                        tiptv = pl.findViewById(7002);
                    }
                    if(tiptv!=null) {
                        pl.removeView(tiptv);
                    }
                }
            });
            okButton.setOnTouchListener(onTouchListener2);

            // A vertical 1dp line at the boundary between the two buttons, as tall as they are.
            View vLine = new View(parent);
            vLine.setBackgroundColor(Color.parseColor("#C3D5F9"));
            FrameLayout.LayoutParams sepParams2 = new FrameLayout.LayoutParams(getDip2Pix(1),getDip2Pix(60));
            sepParams2.leftMargin = btnWidth;
            sepParams2.topMargin = panelHeight-getDip2Pix(60);
            vLine.setLayoutParams(sepParams2);
            dpanelLayout.addView(vLine);


            /*------*/
            /* 标题 */
            int sep1 = (int)(panelHeight*0.08);
            TextView lb = new TextView(parent);
            FrameLayout.LayoutParams labParams = new FrameLayout.LayoutParams(panelWidth, getDip2Pix(40));
            labParams.leftMargin = getDip2Pix(10);
            labParams.topMargin = sep1;
            lb.setLayoutParams(labParams);
            lb.setText("服务器设置");
            lb.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            lb.getPaint().setFakeBoldText(true);
            dpanelLayout.addView(lb);

            /*------*/
            int pad1 = getDip2Pix(19)/2;
            TextView scanText = new TextView(parent);
            scanText.setGravity(Gravity.CENTER);
            scanText.setTextColor(Color.parseColor("#7F7F7F"));
            scanText.setText("扫码设置");
            scanText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            FrameLayout.LayoutParams st = new FrameLayout.LayoutParams(getDip2Pix(40),getDip2Pix(20));
            // Caption and icon share a 40dp column 8dp from the panel's right edge, with the
            // caption 14dp below the title offset, under the icon.
            st.leftMargin = panelWidth-getDip2Pix(40+8);
            st.topMargin =  sep1+getDip2Pix(14);
            scanText.setLayoutParams(st);
            dpanelLayout.addView(scanText);

            ImageView scanView = new ImageView(parent);
            scanView.setPadding(pad1,pad1,pad1,pad1);
            scanView.setImageResource(R.drawable.qrcode1);
            FrameLayout.LayoutParams s = new FrameLayout.LayoutParams(getDip2Pix(40),getDip2Pix(40));
            s.leftMargin = panelWidth-getDip2Pix(40+8);
            s.topMargin = sep1-pad1-getDip2Pix(4);
            scanView.setLayoutParams(s);
            dpanelLayout.addView(scanView);

            // The cast requires the activity to be a LogonActivity; cameraPermitClick runs before
            // the scan screen is opened with the "_setting_" tag.
            scanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LogonActivity)activity).cameraPermitClick();

                    QrScanActivity.showQrCodeScan(activity,"_setting_");
                }
            });

            /*------*/
            sep1 = (int)(panelHeight*0.28);
            pad1 = getDip2Pix(3);
            GradientDrawable gg3 = UITools.createShape(getDip2Pix(2),"#FFFFFF","#F0F0F0",getDip2Pix(1));
            ClearEditText txt = new ClearEditText(parent);
            txt.setSingleLine();
            txt.setPadding(pad1*2,pad1,pad1,pad1);
            txt.setBackground(gg3);
            txt.setHintTextColor(Color.parseColor("#B0B0B0"));
            txt.setTextColor(Color.parseColor("#909090"));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
            txt.setHint("服务器地址");

            FrameLayout.LayoutParams txtAddrParams = new FrameLayout.LayoutParams(panelWidth-getDip2Pix(20),getDip2Pix(35));
            txtAddrParams.leftMargin = getDip2Pix(10);
            txtAddrParams.topMargin = sep1;
            txt.setLayoutParams(txtAddrParams);
            dpanelLayout.addView(txt);
            // The same local is reused for the port field, so the reference is stored here before
            // it is replaced.
            txtAddr = txt;

            gg3 = UITools.createShape(getDip2Pix(2),"#FFFFFF","#F0F0F0",getDip2Pix(1));
            txt = new ClearEditText(parent);
            // Numeric input only, so the keyboard offers digits.
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);   //数字型
            txt.setPadding(pad1*2,pad1,pad1,pad1);
            txt.setSingleLine();
            txt.setBackground(gg3);
            txt.setHintTextColor(Color.parseColor("#B0B0B0"));
            txt.setHint("端口");
            txt.setTextColor(Color.parseColor("#909090"));
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);

            FrameLayout.LayoutParams txtPortParams = new FrameLayout.LayoutParams(getDip2Pix(85),getDip2Pix(35));
            txtPortParams.leftMargin = getDip2Pix(10);
            txtPortParams.topMargin = (int)(panelHeight*0.48);
            txt.setLayoutParams(txtPortParams);
            dpanelLayout.addView(txt);
            txtPort = txt;

            // Fills the fields and the baseline before the panel is added to the layout.
            readSetting(this);
            layout.addView(mainPanel);
        }
    }

    /**
     * Swaps the left button's background to the pressed color on ACTION_DOWN and back to white on
     * ACTION_UP. Returning false lets the click listener still receive the event.
     */
    private final View.OnTouchListener onTouchListener1 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int r = getDip2Pix(8);
                float[] dd = {0, 0, 0, 0, 0, 0, r, r};
                GradientDrawable bb = UITools.createShape(dd, "#C3D5F9");
                view.setBackground(bb);
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int r = getDip2Pix(8);
                float[] dd = {0, 0, 0, 0, 0, 0, r, r};
                GradientDrawable bb = UITools.createShape(dd, "#FFFFFF");
                view.setBackground(bb);
            }
            return false;
        }
    };

    /**
     * Same press effect for the right button, using its own corner array.
     */
    private final View.OnTouchListener onTouchListener2 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int r = getDip2Pix(8);
                float[] dd = {0, 0, 0, 0, r, r, 0, 0};
                GradientDrawable bb = UITools.createShape(dd, "#C3D5F9");
                view.setBackground(bb);
            }else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                int r = getDip2Pix(8);
                float[] dd = {0, 0, 0, 0, r, r, 0, 0};
                GradientDrawable bb = UITools.createShape(dd, "#FFFFFF");
                view.setBackground(bb);
            }
            return false;
        }
    };

    /**
     * 仅读取服务器的设置,并无任何保存动作。
     */
    private static String[] readSetting(ServerAddress obj){
        String requestUrl = Parameter.SERVER_URL;

        String url = requestUrl.substring(requestUrl.indexOf("//")+2);
        String port = "80";
        int pos = url.indexOf(":");
        if(pos==-1){
            url = url.substring(0,url.indexOf("/"));
        }else{
            String sub = url.substring(pos+1);
            url = url.substring(0,pos);
            port = sub.substring(0,sub.indexOf("/"));
        }

        if(obj!=null){
            obj.txtAddr.setText(url);
            obj.txtPort.setText(port);

            /* 保存原来的旧的值, 如果更改后同原来的一样,则不保存 */
            obj.oldServerAddress = url;
            obj.oldServerPort = port;
        }

        return new String[]{url,port};
    }

    /**
     * Writes the host and port parsed from Parameter.SERVER_URL to the same preference keys
     * saveSetting uses, without the unchanged check and without touching any panel.
     */
    protected static void saveLocalSetting(){
        String[] setting = readSetting(null);
        SharedPreferences.Editor ed = MyApplication.getContext().getSharedPreferences("peltevel", Context.MODE_PRIVATE).edit();
        ed.putString("_ServerAddress",setting[0]);
        ed.putString("_ServerPort",setting[1]);
        ed.commit();
    }

    /**
     * 保存服务器地址和端口参数。
     */
    private void saveSetting(){
        String url = txtAddr.getText().toString();
        String port = txtPort.getText().toString();

        // Unchanged values skip both the preference write and Parameter.setServerUrl.
        if(url.equals(oldServerAddress) && port.equals(oldServerPort)){
            return;
        }

        SharedPreferences.Editor ed = MyApplication.getContext().getSharedPreferences("peltevel", Context.MODE_PRIVATE).edit();
        ed.putString("_ServerAddress",url);
        ed.putString("_ServerPort",port);
        // commit writes synchronously, so the values are stored before Parameter is updated.
        ed.commit();

        /* 设定参数 */
        Parameter.setServerUrl(url,port);
    }

    protected void parseScanUrl(String scanUrl){
        String url = null;
        String port = "80";

        if(scanUrl==null){
            return;
        }

        int pos = scanUrl.indexOf("://");
        if(pos==-1){
            return;
        }
        scanUrl = scanUrl.substring(pos+3);

        /* 检查 /app.jsp 是否存在,不存在则退出 */
        int posApp = scanUrl.indexOf("/app.jsp");
        if(posApp==-1){
            return;
        }
        scanUrl = scanUrl.substring(0,posApp);

        pos = scanUrl.indexOf(":");
        if(pos==-1){
            /* 不带端口 */
            url = scanUrl;
        }else{
            url = scanUrl.substring(0,pos);
            port = scanUrl.substring(pos+1);
        }

        /* 地址和端口同原来一样? 如果一样退出 */
        if(oldServerAddress.equals(url) && oldServerPort.equals(port)) {
            return;
        }

        FrameLayout panelLayout = mainPanel.findViewById(7001);
        TextView tipTextView = null;
        if(panelLayout!=null){
            tipTextView = panelLayout.findViewById(7002);
        }
        // Placement uses the panel's laid-out size: a 200dp label centred horizontally, 90dp above
        // the bottom, just over the buttons.
        if(tipTextView==null) {
            int panelWidth = panelLayout.getWidth();
            int panelHeight = panelLayout.getHeight();

            tipTextView = new TextView(activity);
            tipTextView.setId(7002);
            tipTextView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(20));
            messageParams.leftMargin = (panelWidth / 2) - getDip2Pix(200 / 2);
            messageParams.topMargin = panelHeight - getDip2Pix(90);
            tipTextView.setLayoutParams(messageParams);
            tipTextView.setTextColor(Color.parseColor("#D00000"));
            tipTextView.setText("点击[确定]保存当前设置");
            tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            panelLayout.addView(tipTextView);
        }else{
            // An existing label is only made visible again.
            tipTextView.setVisibility(View.VISIBLE);
        }

        txtAddr.setText(url);
        txtPort.setText(port);
    }

    //根据屏幕的Density,将其dip值换算到固定单位上
    //如160dpi的屏幕上dp的值等同于px值
    //如240dpi的屏幕上,1dp的值为1.5px,即dp的值要乘以1.5
    private int getDip2Pix(double val){
        // Adding 0.5 before truncation rounds to the nearest pixel; 19dp at density 1.5 gives 28.5
        // + 0.5 = 29.
        return (int)((val*scale)+0.5);
    }
}
