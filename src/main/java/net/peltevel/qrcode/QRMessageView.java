/*
 * Turns the decoded text of a scanned QR code into a full-screen white FrameLayout and runs the
 * menu actions the user picks there. The constructor stores the screen size and a top offset.
 * initView then builds mainView, so getMainView returns null until initView has run. Code 1 shows
 * the text as-is. Code 2 parses it into menu rows. Each row's view id maps back to an entry in
 * menuItems. A tap either opens a page through the activity or posts the action to the server,
 * whose reply is shown with showMessage.
 */
package net.peltevel.qrcode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;

/**
 * 二维码的执行动作，根据不同的情况显示不同的效果
 */
public class QRMessageView{
    /**
     * The screen width is used to centre fixed-width views, with the left margin set to half the
     * screen width minus half the view width.
     */
    private int screenWidth=0;
    private int screenHeight=0;
    /**
     * The top offset passed to the constructor is used as the close button's top margin and as the
     * base for all vertical positions.
     */
    private int statusHeight=-1;

    private int actionCode=-1;
    private String showText=null;
    /**
     * Stays null in text mode, so the click handler and doQrAction return early. Index i here
     * corresponds to the view whose id is 6000+i.
     */
    private ArrayList<String[]> menuItems;

    FrameLayout mainView;

    private QrScanActivity qrScanActivity=null;
    /**
     * One listener is shared by every menu row and finds the row from the clicked view's id.
     */
    private View.OnClickListener menuClick=new View.OnClickListener(){
        public void onClick(View view){
            int id=view.getId();
            if(menuItems==null) return;
            // Ids below 6000 do not belong to menu rows.
            if(id<6000) return;

            int pos=id-6000;
            if(pos>=menuItems.size()) return;

            String[] values=menuItems.get(pos);
            // The length check stops a row with only a label from reading values[1]. Only the
            // exact string "2" asks for confirmation.
            boolean isConfirm= values.length>1 && "2".equals(values[1]);
            if(isConfirm){
                //显示二次确认
                showMenuActionConfirm(values[0],pos);
            }else{
                //直接提交执行
                doQrAction(pos);
            }
        }
    };

    public QRMessageView(QrScanActivity activity,int topHeight){
        qrScanActivity=activity;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;


        statusHeight=topHeight;
    }

    public FrameLayout getMainView(){
        return mainView;
    }

    /**
     * 1文本；2子嵌菜单
     */
    public void initView(int code,String msg){
        // Each call builds a new mainView. Codes other than 1 and 2 produce only the close button.
        actionCode=code;
        showText=msg;

        mainView=new FrameLayout(qrScanActivity);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        mainView.setLayoutParams(lp);
        mainView.setBackgroundColor(Color.WHITE);


        //返回按钮
        TextView backBtnText = new TextView(qrScanActivity);
        FrameLayout.LayoutParams backtextlp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(40.0),MyApplication.getDip2Pix(40.0));
        backtextlp.leftMargin = MyApplication.getDip2Pix(16.0);
        backtextlp.topMargin = statusHeight;
        backBtnText.setLayoutParams(backtextlp);
        backBtnText .setText("关闭");
        backBtnText .setTextColor(Color.parseColor("#505050"));
        backBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mainView.addView(backBtnText);
        backBtnText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                qrScanActivity.closeView();
            }
        });

        if(actionCode==1){
            //文本
            showText();
        }else if(actionCode==2){
            //菜单
            createMenu();
        }
    }

    private void showText(){
        // The title sits 60 dp below the top offset, and the content sits another 50 dp lower.
        int ypos=statusHeight+ MyApplication.getDip2Pix(60.0);
        //标题
        TextView appIconText = new TextView(qrScanActivity);
        FrameLayout.LayoutParams applp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(200.0),MyApplication.getDip2Pix(30.0));
        applp.topMargin = ypos;
        applp.leftMargin=screenWidth/2-MyApplication.getDip2Pix(100.0);
        appIconText.setLayoutParams(applp);
        appIconText .setText("二维码内容显示");
        appIconText.getPaint().setFakeBoldText(true);
        appIconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        appIconText .setTextColor(Color.parseColor("#191919"));
        appIconText.setGravity(Gravity.CENTER);
        mainView.addView(appIconText);


        //内容显示
        ypos+= MyApplication.getDip2Pix(50.0);
        TextView contentText = new TextView(qrScanActivity);
        // The content spans the screen width minus 32 dp, which leaves 16 dp on each side to match
        // leftMargin.
        FrameLayout.LayoutParams contentlp = new FrameLayout.LayoutParams(screenWidth-MyApplication.getDip2Pix(32.0),FrameLayout.LayoutParams.WRAP_CONTENT);
        contentlp.topMargin = ypos;
        contentlp.leftMargin=MyApplication.getDip2Pix(16.0);
        contentText.setLayoutParams(contentlp);
        contentText .setText(showText);
        contentText.setLineSpacing(0,1.5f);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        contentText .setTextColor(Color.parseColor("#515151"));
        mainView.addView(contentText);
    }

    private void createMenu(){
        int ypos=statusHeight+ MyApplication.getDip2Pix(60.0);
        //标题
        String title="";
        String contentValue;
        // Only the first newline splits the text, so the title is the first line and the rest is
        // menu data. With no newline the title stays empty and the whole text becomes the menu.
        int pos=showText.indexOf("\n");
        if(pos!=-1){
            title=showText.substring(0,pos);
            contentValue=showText.substring(pos+1);
        }else{
            contentValue=showText;
        }
        TextView titleText = new TextView(qrScanActivity);
        FrameLayout.LayoutParams applp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(200.0),MyApplication.getDip2Pix(30.0));
        applp.topMargin = ypos;
        applp.leftMargin=screenWidth/2-MyApplication.getDip2Pix(100.0);
        titleText.setLayoutParams(applp);
        titleText .setText(title);
        titleText.getPaint().setFakeBoldText(true);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        titleText .setTextColor(Color.parseColor("#191919"));
        titleText.setGravity(Gravity.CENTER);
        mainView.addView(titleText);


        //内容显示
        ypos+= MyApplication.getDip2Pix(90.0);
        // For example, "Pay\nOpen,1,$home;;Delete,2,del" gives the rows ["Open","1","$home"] and
        // ["Delete","2","del"]. An empty string still yields one row with an empty label.
        String[] valuesList=contentValue.split(";;");
        for(int i=0;i<valuesList.length;i++){
            if(menuItems==null) menuItems=new ArrayList<String[]>();
            String[] menuValues=valuesList[i].split(",");
            menuItems.add(menuValues);

            TextView contentText = new TextView(qrScanActivity);
            FrameLayout.LayoutParams contentlp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(240.0),MyApplication.getDip2Pix(45.0));
            contentlp.topMargin = ypos;
            // The 240 dp button is centred by subtracting half its width from the screen centre.
            contentlp.leftMargin=screenWidth/2-MyApplication.getDip2Pix(240.0/2);
            contentText.setLayoutParams(contentlp);
            contentText .setText(menuValues[0]);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            contentText .setTextColor(Color.parseColor("#0088FF"));
            contentText.setGravity(Gravity.CENTER);
            mainView.addView(contentText);
            // The id encodes the row index that menuClick decodes. Tapping id 6001 in the example
            // gives pos 1, and values[1] is "2", so a confirmation dialog appears.
            contentText.setId(6000+i);
            contentText.setOnClickListener(menuClick);

            // Each row advances by 65 dp, which is the 45 dp row height plus a 20 dp gap.
            ypos+= MyApplication.getDip2Pix(65.0);
        }
    }


    //对于 isConfirm=2才需要显示
    private void showMenuActionConfirm(String title,final int pos){
        AlertDialog.Builder builder = new AlertDialog.Builder(qrScanActivity);
        // Tapping outside the dialog or pressing back cannot dismiss it, so the user must pick one
        // of the two buttons.
        builder.setCancelable(false);
        builder.setTitle("确定"+title+"吗？");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The activity is finished right after the action starts, even though a server
                // submission only completes later through submitAction.
                doQrAction(pos);
                qrScanActivity.finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    //执行菜单中的动作，不同的项目定义不一样
    private void doQrAction(int index){
        // Guards against stray indices here as well, because showMenuActionConfirm also calls this
        // method.
        if(menuItems==null) return;
        if(index>=menuItems.size()) return;

        String[] values=menuItems.get(index);
        // A row without an action field (fewer than three values) just closes the view.
        if(values.length<3){
            qrScanActivity.closeView();
            return;
        }

        String action=values[2];
        // A leading "$" means the action goes to toWebPage rather than the server. For example,
        // "$home" with values[3]="u" and values[4]="p" becomes "home,u,p".
        if(action.startsWith("$")){
            StringBuilder sbuff=new StringBuilder(action.substring(1));
            if(values.length>3){
                sbuff.append(",");
                sbuff.append(values[3]);//账户名称
            }
            if(values.length>4){
                sbuff.append(",");
                sbuff.append(values[4]);//密码
            }
            //跳转到系统中去
            qrScanActivity.toWebPage(sbuff.toString());
        }else{
            //提交到服务器中做动作
            submitToServer(action);
        }
    }

    //提交到服务器进行处理
    private void submitToServer(String action){
        // The request posts the single parameter "action", and its response is delivered to
        // submitAction.
        HttpDataPost xhs = new HttpDataPost("fetch/qractionx.jsp", submitAction, 100);
        xhs.addParamAndValue("action", action);
        xhs.startTask();
    }

    /**
     * Both type and resultCode are ignored, and the raw response string is passed to showMessage
     * unchanged.
     */
    private final HttpPostAction submitAction= new HttpPostAction() {
        public void doPostAction(int type, int resultCode, String resultJson) {
            qrScanActivity.showMessage(resultJson);
        }
    };

}
