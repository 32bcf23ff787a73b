/*
 * Callbacks an activity offers to shared code: showing environment errors, the unread alert count,
 * cookie reset, the base URL, opening the main page, and relogin.
 */
package net.peltevel.common;

import android.app.Activity;

public interface I_ChyActivity {
    void showException(String expMsg);  // 显示环境异常

    void setAlertCount(String result);  //填写未读预警数量

    void setCookie(); // 重置cookie

    String getBaseUrl(); // 获取baseUrl

    void toMainPage(); // 进入主页面

    void relogin();

    Activity getContext();
}
