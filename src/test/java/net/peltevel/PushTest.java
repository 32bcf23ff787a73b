/*
 * Checks the push side of the app against the test server that AppTestBase provides. Per device
 * maker, logging in and starting the message service must put a push id into the server's pushids
 * table. A pushed message must become a notification, the launcher badge must follow unread
 * alerts, and opening an approval must cancel only its own notification. An uncaught exception
 * must reach the errors table. resetApp clears static state in HttpQueryV2 and MyApplication
 * before each test, and tokenSentBy chains the maker override, login, service start and a wait on
 * the server.
 */
package net.peltevel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import net.peltevel.common.exception.GlobalException;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MessageService;
import net.peltevel.push.HUAWEIPushRevicer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Vendor push registration reaching the server, the live channel, notifications, crash reports. */
public class PushTest extends AppTestBase {

    @Override
    protected void resetApp() throws Exception {
        // The parent reset runs first; the statics below then go back to their unset values, since
        // a static field can outlive one test and would hand its app id, HTTP client or web socket
        // to the next.
        super.resetApp();
        ReflectionHelpers.setStaticField(HttpQueryV2.class, "MOBILE_APPID", "NONE");
        ReflectionHelpers.setStaticField(HttpQueryV2.class, "isLoadAppId", false);
        ReflectionHelpers.setStaticField(HttpQueryV2.class, "isPostAppId", false);
        ReflectionHelpers.setStaticField(MyApplication.class, "httpQuery", null);
        ReflectionHelpers.setStaticField(MyApplication.class, "webSocket", null);
    }

    /** Logs in on a device of that maker and lets the message service poll, as the system would start it. */
    private String tokenSentBy(String maker) {
        // MANUFACTURER is a static final field of Build, so it is set by reflection; the vendor
        // tests show the maker string alone decides the id's prefix, e.g. "vivo" gives an id
        // starting with "VI_".
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        MainPageActivity main = login("zhangsan", "zs1234");
        // Robolectric only records started services, so the queued MessageService intent is built
        // and created here for polling to happen at all.
        startMessageService();
        // The wait ends once any pushids row exists for the user; the aid of the first such row is
        // returned.
        waitUntil("push id at the server", () -> !server.data.t("pushids").where("user", "zhangsan").isEmpty());
        return server.data.t("pushids").where("user", "zhangsan").get(0).get("aid");
    }

    private void startMessageService() {
        Intent intent;
        // Each getNextStartedService call removes one queued intent, so other services' intents
        // are skipped until MessageService is found; create() runs only onCreate, not
        // onStartCommand.
        while ((intent = Shadows.shadowOf((Application) context).getNextStartedService()) != null) {
            if (MessageService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MessageService.class, intent).create();
                return;
            }
        }
        throw new AssertionError("the main page started no message service");
    }

    @Test
    public void xiaomiRegistersAndTheServerGetsItsId() {
        assertTrue(tokenSentBy("Xiaomi").startsWith("MI_"));
    }

    @Test
    public void vivoRegistersAndTheServerGetsItsId() {
        assertTrue(tokenSentBy("vivo").startsWith("VI_"));
    }

    @Test
    public void oppoRegistersAndTheServerGetsItsId() {
        assertTrue(tokenSentBy("OPPO").startsWith("OP_"));
    }

    @Test
    public void huaweiRegistersWithHmsCoreAndItsPushShowsANotification() {
        // The system property and the installed package are both in place before tokenSentBy,
        // because registration runs during the login and service start inside it.
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        Shadows.shadowOf(context.getPackageManager()).installPackage(hms);
        assertTrue(tokenSentBy("HUAWEI").startsWith("HW_"));

        // a push message handed to the receiver is shown as the system message notification
        new HUAWEIPushRevicer().onPushMsg(context, "新的审批待处理".getBytes(), null);
        // The last posted notification is taken as the one onPushMsg produced: fixed title, with
        // the pushed bytes as its text.
        List<Notification> shown = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification last = shown.get(shown.size() - 1);
        assertEquals("OA系统消息", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新的审批待处理", last.extras.getString(Notification.EXTRA_TEXT));
    }

    /** The launcher's badge provider on an OPPO device: keeps the last count the app set. */
    public static class LauncherBadges extends android.content.ContentProvider {
        /**
         * -1 means no call has arrived, so a badge that was never set fails both the check for 2
         * and the check for 0.
         */
        int count = -1;

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Only setAppBadgeCount is recorded, from the int extra app_badge_count; any other
            // method leaves count unchanged, and every call answers null.
            if ("setAppBadgeCount".equals(method)) count = extras.getInt("app_badge_count");
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void oppoBadgeCountsBackgroundAlertsAndClearsWhenTheAppReturns() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "OPPO");
        // Registered under authority com.android.badge, this instance receives the app's badge
        // calls, and the test reads its count field.
        LauncherBadges badges = Robolectric.setupContentProvider(LauncherBadges.class, "com.android.badge");
        MainPageActivity main = login("zhangsan", "zs1234");
        // With the page stopped, each alert is followed by a wait that calls createMessage until
        // it returns 1000, so both alerts are polled before the check: two alerts give 2, and
        // resuming the page resets it to 0.
        toBackground(main);
        for (String body : new String[]{"明天开会", "周五聚餐"}) {
            server.alert("zhangsan", null, "通知", body);
            // a poll of this app (the one the stop started may still be running)
            waitUntil("poll", () -> new HttpQueryV2(context).createMessage() == 1000);
        }
        assertEquals(2, badges.count);
        controllerOf(main).start().resume();
        assertEquals(0, badges.count);
    }

    @Test
    public void openingTheApprovalRemovesOnlyItsNotification() {
        MainPageActivity main = login("zhangsan", "zs1234");
        toBackground(main);
        server.alert("zhangsan", null, "审批提醒", "事假2天：2024-05-06至2024-05-07，家中有事需处理。");
        server.alert("zhangsan", null, "通知", "明天开会");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // polls of this app (the one the stop started may still be running)
        waitUntil("two notifications", () -> new HttpQueryV2(context).createMessage() == 1000 && nm.getActiveNotifications().length == 2);

        // The main page is started and resumed again before its 待审待签 tile can be tapped.
        controllerOf(main).start().resume();
        tap(main, "待审待签");
        android.app.Activity list = next(main);
        waitUntil("todo row", () -> find(root(list), "王五的请假申请") != null);
        tap(list, "王五的请假申请");
        // Only the approval's notification is gone; the one left still carries the plain notice's
        // text.
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals("明天开会", nm.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void crashReportReachesTheServer() throws Exception {
        login("lisi", "ls1234");
        // The handler is called on a new thread that passes itself as the crashed thread; the wait
        // scans every errors row for one holding the message and belonging to lisi.
        Thread crash = new Thread(() -> GlobalException.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom in list")));
        crash.start();
        waitUntil("report stored", () -> {
            for (Map<String, String> row : server.data.t("errors").rows) {
                if (row.get("report").contains("boom in list") && "lisi".equals(row.get("user"))) return true;
            }
            return false;
        });
    }
}
