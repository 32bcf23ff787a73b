/*
 * Background service that, once a user is logged in, sets up the app-wide HTTP query object and
 * websocket kept in MyApplication static fields. Each is created only if absent, so repeated
 * service creation reuses them. Without a login id the service stops itself, and onStartCommand
 * requests sticky restarts.
 */
package net.peltevel.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import net.peltevel.MyApplication;
import net.peltevel.http.HttpQueryV2;

public class MessageService extends Service {

    private Thread thread = null;

    public MessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("test1", "MessageService服务[进程ID：" + Process.myPid() + "]已经创建。。。");
        String loginId = SessionObject.getInstance().getLoginId();
        if (loginId == null) {
            Log.e("test1", "用户未登录，MessageService服务[进程ID：" + Process.myPid() + "]执行销毁。。。");
            stopSelf();
            // The return matters: stopSelf only asks for the stop, and without the return the
            // setup would still run for a user who is not logged in.
            return;
        }

        if (MyApplication.httpQuery == null) {
            MyApplication.httpQuery = new HttpQueryV2(getApplicationContext(), 5);
            MyApplication.httpQuery.start();
        }

        if (MyApplication.webSocket == null) {
            Log.e("test1", "MessageService 新建websocket。。。");
            // The HTTP query is switched to the websocket and LoginAction gets a reference to it
            // before initSocket runs.
            MyApplication.webSocket = new AndroidWebSocket(MyApplication.httpQuery, loginId);
            MyApplication.httpQuery.setUseWebSocket();
            LoginAction.getInstance().setRefWebSocket(MyApplication.webSocket);
            MyApplication.webSocket.initSocket();
        }
    }

    private void showMessage() {

    }

    /**
     * Each pass logs, sleeps 10 s and counts. runCount reaches 5 after five sleeps and the sixth
     * pass breaks, giving about a minute and six log pairs. userId is read once, when the thread
     * is built.
     */
    private void runThread() {
        thread = new Thread(new Runnable() {
            private int runCount = 0;
            private String userId = SessionObject.getInstance().getLoginId();

            @Override
            public void run() {
                do {
                    Log.e("test1", "[进程ID：" + Process.myPid() + "]服务的线程在运行。。。。。。");
                    Log.e("test1", "用户信息:" + userId);
                    try {
                        Thread.sleep(10000);
                        if (runCount >= 5) {
                            break;
                        }
                        runCount++;
                    } catch (Exception e) {
                    }
                } while (true);
            }
        });
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, Service.START_STICKY, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("test1", "MessageService服务[进程ID：" + Process.myPid() + "]已经销毁。。。");
    }
}
