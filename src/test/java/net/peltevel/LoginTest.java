/*
 * Exercises the way into the app against the test server. It covers the launch trampoline with its
 * consent step, empty-field checks and a wrong password, and remember-me auto-login across a
 * restart. It also covers the server address setting, the boot broadcast that logs in in the
 * background and starts the message service, and session renewal by the poll. resetApp() clears
 * in-memory state between steps, while stored preferences stay, so the next launch behaves like a
 * new process. loginView() and loginOn() are chained: the first reaches the ready login view, the
 * second fills and submits it.
 */
package net.peltevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import net.peltevel.activity.StartActivity;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.LogonActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MessageService;
import net.peltevel.main.SessionObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Launch trampoline, login, auto-login, server setting, boot auto-start; and the session rules. */
public class LoginTest extends AppTestBase {

    /**
     * The consent prompt shows only on some launches, so it is accepted only when found; the view
     * counts as ready once its 登 录 button exists.
     */
    private LogonActivity loginView() {
        LogonActivity logon = launch();
        if (find(root(logon), "同意") != null) tap(logon, "同意");
        waitUntil("login view", () -> find(root(logon), "登 录") != null);
        return logon;
    }

    /** Types and taps 登 录 on the login view (ticking the given boxes first); returns the opened main page. */
    private MainPageActivity loginOn(LogonActivity logon, String user, String password, String... boxes) {
        // Fields are found by their hint text.
        type(logon, "用户名", user);
        type(logon, "密码", password);
        // The box labels start with two spaces, as the view shows them, and must be matched
        // exactly.
        for (String box : boxes) click(find(root(logon), box));
        tap(logon, "登 录");
        // Login runs off the main thread, so the test waits until the logon screen has started an
        // activity, and only then creates that activity with next().
        waitUntil("main page", () -> Shadows.shadowOf(logon).peekNextStartedActivity() != null);
        return next(logon);
    }

    @Test
    public void rightPasswordOpensMainPageAndLaunchResumesIt() {
        MainPageActivity main = login("zhangsan", "zs1234");
        // The static mainPage must point at the page just shown; a second launch then finishes
        // StartActivity without starting anything.
        assertSame(main, MainPageActivity.mainPage);
        // launching again while the main page runs opens no login page
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        assertNull(Shadows.shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        LogonActivity logon = loginView();
        // The checks run in order, empty user and then empty password, each answered only by a
        // toast.
        tap(logon, "登 录");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(logon, "用户名", "zhangsan");
        tap(logon, "登 录");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(logon, "密码", "wrong");
        tap(logon, "登 录");
        // The server's refusal comes back as a dialog with that title, and no activity is started.
        waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("用户名或密码错误", Shadows.shadowOf(dialog).getTitle().toString());
        assertNull(Shadows.shadowOf(logon).getNextStartedActivity());
    }

    @Test
    public void autoLoginAfterRestartNeedsNoTyping() throws Exception {
        LogonActivity logon = loginView();
        loginOn(logon, "lisi", "ls1234", "  记住密码", "  自动登录");

        // a new process: the stored remember-me token logs in without typing
        resetApp();
        // The remember-me data stored by the first login let the launched view log in with no
        // typing.
        LogonActivity again = launch();
        waitUntil("main page after auto-login", () -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        MainPageActivity main = next(again);
        assertEquals("lisi", SessionObject.getInstance().getLoginId());
        // validlogin.jsp answering "ok" to the restored cookie shows that the session is live on
        // the server.
        assertEquals("ok", serverGet("fetch/validlogin.jsp", SessionObject.getInstance().getCookie(), "UTF-8"));
    }

    @Test
    public void serverSettingIsSavedAndUsedForTheNextLogin() {
        // the app points at a port where nothing listens
        String port = String.valueOf(server.getPort());
        // Port 1 makes the first address fail, so the login below can only succeed through the
        // typed setting.
        Parameter.setServerUrl("127.0.0.1", "1");
        LogonActivity logon = loginView();
        tap(logon, " 设置");
        type(logon, "服务器地址", "127.0.0.1");
        type(logon, "端口", port);
        tap(logon, "确定");
        // The typed port is stored under _ServerPort in the "peltevel" preferences, which the next
        // login reads.
        assertEquals(port, context.getSharedPreferences("peltevel", Context.MODE_PRIVATE).getString("_ServerPort", ""));
        loginOn(logon, "wangwu", "ww1234");
        assertEquals("wangwu", SessionObject.getInstance().getLoginId());
    }

    @Test
    public void bootStartsBackgroundLoginAndMessageService() throws Exception {
        loginOn(loginView(), "zhaoliu", "zl1234", "  记住密码");

        resetApp();
        // The queue is drained so that the peek below sees only services started after the boot
        // broadcast.
        while (Shadows.shadowOf((android.app.Application) context).getNextStartedService() != null) {
            // the main page of the first login started one already
        }
        // The package is marked as exempt from battery optimisation before the boot broadcast is
        // sent.
        Shadows.shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil("message service", () -> {
            Intent service = Shadows.shadowOf((android.app.Application) context).peekNextStartedService();
            return service != null && MessageService.class.getName().equals(service.getComponent().getClassName());
        });
        // The background login restores the session of the remembered user.
        assertEquals("zhaoliu", SessionObject.getInstance().getLoginId());
    }

    @Test
    public void expiredSessionIsRenewedByThePoll() throws Exception {
        // the addresses of the logins, which servers and proxies log
        List<String> queries = new CopyOnWriteArrayList<>();
        // Records the raw query string of each login request the server receives.
        server.onLogin.add((r, user) -> queries.add(r.ex.getRequestURI().getRawQuery()));
        loginOn(loginView(), "zhangsan", "zs1234", "  记住密码");
        String cookie = SessionObject.getInstance().getCookie();
        // the server ends the session (as a logout elsewhere would)
        serverGet("logout1.jsp", cookie, "UTF-8");
        // Checks that the old cookie is really dead before the poll runs.
        assertNotEquals("ok", serverGet("fetch/validlogin.jsp", cookie, "UTF-8"));

        HttpQueryV2 poll = new HttpQueryV2(context);
        // The renewal happens inside this call, so the cookie read right after it is already the
        // new one.
        assertEquals(10000, poll.createMessage()); // timeout → logon again with the remembered password
        String renewed = SessionObject.getInstance().getCookie();
        assertNotEquals(cookie, renewed);
        assertEquals("ok", serverGet("fetch/validlogin.jsp", renewed, "UTF-8"));
        // Two logins are expected, the typed one and the renewal, and neither carries the password
        // in its address.
        assertEquals(2, queries.size());
        for (String query : queries) assertFalse("password in the address: " + query, query.contains("password"));
    }
}
