/*
 * Holds the outcome of a scan until a screen runs it. Setters store an optional toast message and
 * an optional comma-separated web spec. executeAction shows the toast and, if a spec is set, opens
 * MainWebActivity with the parameters handed over through TempSaveObject.webParameter. The static
 * instance is cleared at the start of each executeAction.
 */
package net.peltevel.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import net.peltevel.R;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

public class QRExecutor {

    public static QRExecutor instance;

    private String message = null;
    private String webUrlParam = null;

    public void setMessage(String message) {
        this.message = message;
    }
    public void setWebUrlParam(String webUrlParam) {
        this.webUrlParam = webUrlParam;
    }

    public void executeAction(Activity activity){
        // The static slot is cleared first, so this object is no longer reachable through instance
        // even if the web launch fails.
        instance = null; //初始化一下，便于下次使用
        if (message!=null){
            //有提示文字
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
        if (webUrlParam==null){
            //没有webUrl
            return;
        }
        //打开Web页面
        String[] webParams = webUrlParam.split(",");
        WebParameter webParameter = new WebParameter();
        if (webParams.length>1){
            //webParams[1]，表示窗口标题，如果不填，不显示标题
            webParameter.setTitle(webParams[1]);
        }else{
            webParameter.setTitle("");
        }
        webParameter.setUrl(webParams[0]);
        webParameter.setRemainWebHead(false);
        webParameter.setNativeAlert(true);
        if (webParams.length>2){
            //webParams[2]，表示右上角按钮名称
            String remainButtonName = webParams[2];
            if (remainButtonName.startsWith("$")){
                //以$开头时，按钮调用sendNew()，并按流程处理
                webParameter.setRightButtonJs("sendNew()");
                webParameter.setWfProcess(true);
                remainButtonName = remainButtonName.substring(1);
            }else {
                webParameter.setRightButtonJs("pageCall()");
            }
            webParameter.setRightButtonName(remainButtonName);
        }
        Intent intent = new Intent();
        intent.setClass(activity, MainWebActivity.class);
        // The parameters travel through this static field, not through intent extras, so it is set
        // before the activity starts.
        TempSaveObject.webParameter = webParameter;
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

}
