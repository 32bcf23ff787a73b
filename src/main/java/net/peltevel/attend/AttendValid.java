package net.peltevel.attend;

import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;

/**
 * 手机IP地址验证
 */
public class AttendValid implements HttpPostAction {
    private static final String URL = "fetch/mpost.jsp?idx=20.1";
    private DailyAttend dailyAttend = null;

    public AttendValid(DailyAttend attend){
        dailyAttend = attend;
    }
    /**
     * Posts the local IP as parameter "n"; the answer arrives in doPostAction.
     */
    public void validIp(String localIp){
        HttpDataPost httpDataPost = new HttpDataPost(AttendValid.URL,this,-1);
        httpDataPost.setNotUserHandler(true);
        httpDataPost.addParamAndValue("n", localIp);
        httpDataPost.startTask();
    }
    @Override
    public void doPostAction(int requestId, int result, String data) {
        // result 0 passes the server data through; any other value replaces it with a fixed retry
        // message.
        if(result==0) {
            //成功
            dailyAttend.validAction(0,data);
        }else{//失败
            dailyAttend.validAction(0,"手机IP地址验证异常，请返回重试");
        }
    }
}
