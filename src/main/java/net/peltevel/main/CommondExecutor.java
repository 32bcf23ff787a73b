/*
 * Runs a background command "code:content" pushed over the socket, passing the content to the
 * message or organisation handler that its numeric code selects.
 */
package net.peltevel.main;

import net.peltevel.chat.MessageReceiver;
import net.peltevel.chat.OrgDataManage;

/*
后台服务命令执行器
 */
public class CommondExecutor {

    /*
    命令格式为 "编号:内容"
    0：离线消息，1、2：人员头像变更，4：撤回消息
     */
    public static void arrive(String cmd){
        int plug=cmd.indexOf(":");
        if(plug==-1) return;
        // A non-numeric code throws NumberFormatException; codes 1 and 2 share one handler, and
        // any code other than 0, 1, 2 or 4 is ignored.
        int action= Integer.parseInt(cmd.substring(0,plug));
        if(action==0){
            MessageReceiver.offlineMessage(cmd.substring(plug+1));
        }else if(action==1){
            OrgDataManage.changeUserIcon(cmd.substring(plug+1));
        }else if(action==2){
            OrgDataManage.changeUserIcon(cmd.substring(plug+1));
        }else if(action==4){
            MessageReceiver.cancelMessage(cmd.substring(plug+1));
        }

    }
}
