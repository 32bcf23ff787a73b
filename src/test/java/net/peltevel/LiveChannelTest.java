package net.peltevel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import net.peltevel.activity.StartActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.MessageService;
import net.peltevel.main.NotificationAction;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The WebSocket channel after login, badges from D frames, alerts as toasts or notifications and their taps. */
public class LiveChannelTest extends AppTestBase {

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        ReflectionHelpers.setStaticField(MyApplication.class, "httpQuery", null);
        ReflectionHelpers.setStaticField(MyApplication.class, "webSocket", null);
    }

    /** Logs in and starts the message service as the system would; returns once the WebSocket is authenticated. */
    private MainPageActivity loginWithChannel(String user, String password) {
        MainPageActivity main = login(user, password);
        Intent intent;
        while ((intent = Shadows.shadowOf((Application) context).getNextStartedService()) != null) {
            if (MessageService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MessageService.class, intent).create();
            }
        }
        waitUntil("WebSocket authenticated", () -> server.isOnline(user));
        return main;
    }

    @Test
    public void badgeFrameUpdatesTheHomeTiles() {
        java.util.concurrent.atomic.AtomicInteger polls = new java.util.concurrent.atomic.AtomicInteger();
        server.onPoll.add((request, user) -> polls.incrementAndGet());
        MainPageActivity main = loginWithChannel("zhangsan", "zs1234");
        // the app polls the counts once the channel lets it in and 5 s after its service starts;
        // the frame comes after those, as the server's counts change
        waitUntil("the first polls", () -> polls.get() > 0
                && ReflectionHelpers.<Long>getField(MyApplication.httpQuery, "delayMilliSecond") == 0
                && !ReflectionHelpers.<Boolean>getStaticField(net.peltevel.http.HttpQueryV2.class, "isRunning"));
        server.msgCount = user -> "3,2,,5";
        assertTrue(server.push("zhangsan", "D3,2,,5"));
        waitUntil("badges", () -> "3,2,,5".equals(main.getAlertCount()));
        idle();
        List<String> shown = texts(root(main));
        assertTrue(shown.toString(), shown.contains("3") && shown.contains("2") && shown.contains("5"));
    }

    @Test
    public void droppedChannelReconnectsThroughTheSessionCheck() {
        loginWithChannel("wangwu", "ww1234");
        server.disconnect("wangwu");
        waitUntil("channel dropped", () -> !server.isOnline("wangwu"));
        // the app reconnects with "$wangwu,...", answers the server's AD: key with fetch/validlogin.jsp and is let in
        waitUntil("reconnected", () -> server.isOnline("wangwu"));
        assertTrue(server.push("wangwu", "D1,,,"));
    }

    @Test
    public void theConnectionCheckComesBackEveryTwoMinutes() {
        loginWithChannel("wangwu", "ww1234");
        android.app.job.JobScheduler js = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(120000, js.getPendingJob(1).getMinLatencyMillis());
        // a run checks the channel and sets up the next check
        js.cancelAll();
        Robolectric.buildService(net.peltevel.main.MessageJobService.class).create().get().onStartJob(null);
        assertEquals(120000, js.getPendingJob(1).getMinLatencyMillis());
    }

    @Test
    public void alertIsToastedInForegroundAndNotifiedInBackgroundWhereItsTapOpensTheApproval() {
        NotificationAction.setEnableAutoJump(true);
        MainPageActivity main = loginWithChannel("lisi", "ls1234");
        server.alert("lisi", null, "通知", "明天开会");
        waitUntil("toast", () -> "明天开会".equals(ShadowToast.getTextOfLatestToast()));

        // the app goes to the background: the next alert becomes a notification
        toBackground(main);
        server.alert("lisi", "wfParam:101,202", "审批提醒", "张三提交了请假申请");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("张三提交了请假申请", n.extras.getString(Notification.EXTRA_TEXT));

        // the tap opens StartActivity, which brings the running main page back; it opens the approval
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(StartActivity.class, tap).setup();
        controllerOf(main).start().resume();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/fetch/wftodo.jsp?para=101,202", TempSaveObject.webParameter.getUrl());
    }
}
