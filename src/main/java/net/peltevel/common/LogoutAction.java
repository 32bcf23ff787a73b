/*
 * Sends a logout request through HttpFetch while a separate thread closes the login websocket, if
 * there is one. Each response that isn't exactly "ok" counts as a failure, and after three
 * failures the fetch task is ended. Whatever the response, the main page, if present, is marked as
 * not authenticated.
 */
package net.peltevel.common;

import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageV2;

public class LogoutAction implements HttpFetchAction{
    private HttpFetch httpFetch = null;

    private int tryLimit = 3;
    private int failCount = 0;

    public void logout() {
        httpFetch = new HttpFetch("logout1.jsp", this, 1);
        httpFetch.setTitle("系统退出");
        httpFetch.startTask();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (LoginAction.getInstance().getRefWebSocket() != null) {
                    LoginAction.getInstance().getRefWebSocket().close();
                }
            }
        }).start();
    }

    @Override
    public void doFetchAction(int type, int responseCode, String res) {
        if (! "ok".equals(res)) {
            failCount++;
            if (failCount >= tryLimit) {
                httpFetch.endTask();
            }
        }

        MainPageV2 mainActivity = MainPageV2.getInstance();
        if (mainActivity != null) {
            mainActivity.setAuth(false);
        }
    }
}
