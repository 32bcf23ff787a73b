/*
 * Shows a drop-down menu with two sign-in entries over an attendance activity, built in code on
 * first use and added to the activity's content as a full-screen overlay. The overlay is a faint
 * black backdrop holding an upward triangle under the header and a white rounded panel with two
 * rows split by a line. A tap on the backdrop or on either row hides the overlay, and later calls
 * only show it again. When MainPageV2 has an instance, each row calls the activity's
 * locationPermitClick and then MainPageV2's toAttend with 1 or 2.
 */
package net.peltevel.attend.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.attend.MyAttendActivity;
import net.peltevel.common.TrigonView;
import net.peltevel.common.UITools;
import net.peltevel.main.MainPageV2;

public class DropMenu {
    private FrameLayout menuPanel=null;
    private MyAttendActivity activity=null;
    /**
     * Screen width in pixels, read once; the triangle and the panel are positioned from the left
     * edge against it.
     */
    private int w=-1;  //宽度
    private int headerHeight=-1;  //栏目高度

    /**
     * headerHeight is the pixel height below which the menu hangs.
     */
    public DropMenu(MyAttendActivity activity, int headerHeight) {
        this.activity=activity;
        w=activity.getResources().getDisplayMetrics().widthPixels;
        this.headerHeight=headerHeight;
    }

    public void showAddDropMenu(){
        // The overlay is built only once; later calls just make it visible again.
        if(menuPanel!=null){
            menuPanel.setVisibility(View.VISIBLE);
            return;
        }

        menuPanel=new FrameLayout(activity);
        FrameLayout.LayoutParams menuPanelLayoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        menuPanel.setLayoutParams(menuPanelLayoutParams);
        menuPanel.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 30 out of 255 leaves the screen behind it mostly visible.
        menuPanel.getBackground().setAlpha(30);
        // The overlay is hidden, not removed, so the next call can reuse it.
        menuPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPanel.setVisibility(View.INVISIBLE);
            }
        });

        int dropMenuPanelWidth=getDip2Pix(120);
        int dropMenuPanelHeight=getDip2Pix(150);
        int dropMenuPanelTopMargin=headerHeight;
        int dropMenuPanelRightMaring=getDip2Pix(6);
        TrigonView tv=new TrigonView(activity,0xFFFFFFFF);      //下拉按钮
        tv.setDirection(TrigonView.DIRECTION_UP);
        int drawMenuTrigonWidth=getDip2Pix(12);
        int drawMenuTrigonHeight=getDip2Pix(6);
        int dropMenuTrigonRightMargin=getDip2Pix(35);
        int dropMenuTextHeight=getDip2Pix(22);
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(drawMenuTrigonWidth,drawMenuTrigonHeight);
        // The triangle sits 3 dp below the header, with its centre 35 dp from the right screen
        // edge.
        layoutParams.topMargin=dropMenuPanelTopMargin+getDip2Pix(3);
        layoutParams.leftMargin=w-dropMenuTrigonRightMargin-drawMenuTrigonWidth/2;
        tv.setLayoutParams(layoutParams);
        menuPanel.addView(tv);

        LinearLayout listBar=new LinearLayout(activity);
        listBar.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams fParams=new FrameLayout.LayoutParams(dropMenuPanelWidth,dropMenuPanelHeight);
        // The panel is right-aligned 6 dp from the edge and its top matches the triangle's bottom
        // (header plus 3 dp plus 6 dp), so the triangle points up out of it.
        fParams.leftMargin=w-dropMenuPanelWidth-dropMenuPanelRightMaring;
        fParams.topMargin=dropMenuPanelTopMargin+drawMenuTrigonHeight+getDip2Pix(3);
        listBar.setLayoutParams(fParams);
        listBar.setBackground(UITools.createShape(getDip2Pix(5),"#FFFFFF"));
        menuPanel.addView(listBar);

        LinearLayout atr=new LinearLayout(activity);
        // Two 68 dp rows plus the 2 px line fit within the 150 dp panel.
        int oneHeight=getDip2Pix(68);
        atr.setLayoutParams(new LinearLayout.LayoutParams(-1,oneHeight));
        listBar.addView(atr);

        TextView tvAdd=new TextView(activity);
        tvAdd.setTextColor(Color.parseColor("#303030"));
        tvAdd.setGravity(Gravity.CENTER);
        tvAdd.setText("日常签到");
        LinearLayout.LayoutParams layoutParamsAdd=new LinearLayout.LayoutParams(-1,dropMenuTextHeight);
        layoutParamsAdd.gravity=Gravity.CENTER_VERTICAL;
        tvAdd.setLayoutParams(layoutParamsAdd);
        tvAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        atr.addView(tvAdd);
        // Hides the menu first; nothing else happens if MainPageV2 has no instance.
        atr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPanel.setVisibility(View.INVISIBLE);
                if(MainPageV2.getInstance()!=null){
                    activity.locationPermitClick();
                    MainPageV2.getInstance().toAttend(1,activity);
                }
            }
        });

        //加一个装饰线
        View v=new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1,2));
        v.setBackgroundColor(Color.parseColor("#A0A0A0"));
        listBar.addView(v);

        LinearLayout atr2=new LinearLayout(activity);
        atr2.setLayoutParams(new LinearLayout.LayoutParams(-1,oneHeight));
        listBar.addView(atr2);
        TextView tvAdd2=new TextView(activity);
        tvAdd2.setTextColor(Color.parseColor("#303030"));
        tvAdd2.setGravity(Gravity.CENTER);
        tvAdd2.setText("外勤签到");
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(-1,dropMenuTextHeight);
        lp2.gravity=Gravity.CENTER_VERTICAL;
        tvAdd2.setLayoutParams(lp2);
        tvAdd2.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        atr2.addView(tvAdd2);
        atr2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPanel.setVisibility(View.INVISIBLE);
                if(MainPageV2.getInstance()!=null){
                    activity.locationPermitClick();
                    MainPageV2.getInstance().toAttend(2,activity);
                }
            }
        });

        activity.addContentView(menuPanel,menuPanelLayoutParams);
    }

    /**
     * Uses the scaled font density, so 120 at a scaled density of 3.0 gives 360 px.
     */
    private int getDip2Pix(float dip){
        float density=activity.getResources().getDisplayMetrics().scaledDensity;
        return (int)(dip*density+0.5f);
    }
}
