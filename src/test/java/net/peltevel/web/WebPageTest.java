/*
 * Checks a server page in MainWebActivity beyond the pickers. It covers opening a form from a list
 * after login, moving to further pages with native header buttons, and closing pages with a result
 * code that makes the parent page run a JavaScript function. It also checks how the page's
 * WebViewClient routes links and which screen, request code and extras each bridge method starts.
 * The tests use WebTestBase's helpers. started() and awaitStarted() each take their intent off
 * Robolectric's started queue, so later checks of that queue see only what came after.
 */
package net.peltevel.web;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebViewClient;

import net.peltevel.Parameter;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.activity.QjglActivity;
import net.peltevel.activity.SelectCustomerActivity;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.attend.DialyAttendActivity;
import net.peltevel.attend.OuterAttendActivity;
import net.peltevel.common.def.CommonListActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.qrcode.QrScanActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A server page in MainWebActivity with its native header and right button, the pages it
 * navigates to, the links it follows and the bridge methods it calls.
 */
public class WebPageTest extends WebTestBase {

    @Test
    public void newFormOpensNavigatesAndClosesWithRefresh() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "请假管理");
        QjglActivity list = next(main);
        tap(list, "新增");
        MainWebActivity form = next(list);
        // The list's "新增" loads the form's path joined to SERVER_URL.
        assertEquals(Parameter.SERVER_URL + "gettemplate.jsp?temp_Id=2034", lastUrl(form));
        assertTrue(texts(root(form)).containsAll(Arrays.asList("请假申请", "发送")));

        // the page opens a further page with a native send button
        form.navigate("task/newtask.jsp\n新建任务\n$发送");
        // picker() here returns whatever started next, a second MainWebActivity. The
        // newline-separated parts of the argument come back as its URL, its header title and,
        // after "$", its button text.
        MainWebActivity task = picker(form);
        assertEquals(Parameter.SERVER_URL + "task/newtask.jsp", lastUrl(task));
        assertTrue(texts(root(task)).containsAll(Arrays.asList("新建任务", "发送")));
        tap(task, "发送");
        // The native button only runs sendNew() in the page, by loading a javascript: URL.
        assertEquals("javascript:sendNew()", lastUrl(task));

        // the page reports that it saved: it closes, and the form is told to go on
        task.setReturnValue("refresh:ok:noalert");
        // The closed page's result code 2016 goes back through returnTo, and the form answers by
        // calling doAfterNew() in its own page.
        assertEquals(2016, Shadows.shadowOf(task).getResultCode());
        returnTo(form, task);
        assertEquals("javascript:doAfterNew()", lastUrl(form));

        // "refresh:1" closes the form too, with the same result code.
        form.setReturnValue("refresh:1");
        assertTrue(form.isFinishing());
        assertEquals(2016, Shadows.shadowOf(form).getResultCode());
    }

    @Test
    public void linksOfTheServerStayOthersGoToTheBrowserAndMainClosesThePage() {
        MainWebActivity web = openPage("/fetch/showinfo.jsp?guid=7", "通知公告");
        // The leading "/" of the path gives no doubled slash after SERVER_URL.
        assertEquals(Parameter.SERVER_URL + "fetch/showinfo.jsp?guid=7", lastUrl(web));
        WebViewClient client = Shadows.shadowOf(web.getWebView()).getWebViewClient();
        ShadowActivity shadow = Shadows.shadowOf(web);

        String own = Parameter.SERVER_URL + "notice.jsp?pid=44";
        // A link of the server returns true and is loaded in this same WebView, with no activity
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web.getWebView(), own));
        assertEquals(own, lastUrl(web));
        assertNull(shadow.getNextStartedActivity());

        // another port of the same host is not the server
        String otherPort = Parameter.SERVER_URL.replace(":" + server.getPort() + "/", ":1/") + "x.jsp";
        // Example: SERVER_URL with ":<port>/" turned into ":1/" is the same host on port 1. It
        // goes to an ACTION_VIEW intent, and the WebView keeps its last page.
        client.shouldOverrideUrlLoading(web.getWebView(), otherPort);
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(otherPort, browser.getDataString());
        assertEquals(own, lastUrl(web));

        // A tel: link is likewise handed on as the intent's data.
        client.shouldOverrideUrlLoading(web.getWebView(), "tel:13800000002");
        assertEquals("tel:13800000002", shadow.getNextStartedActivity().getDataString());

        assertFalse(web.isFinishing());
        // main.jsp is not loaded; it finishes the page.
        client.shouldOverrideUrlLoading(web.getWebView(), Parameter.SERVER_URL + "main.jsp");
        assertTrue(web.isFinishing());
    }

    @Test
    public void eachBridgeMethodReachesItsScreen() {
        Application app = (Application) context;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2039", "会议通知");
        ShadowActivity shadow = Shadows.shadowOf(web);

        web.selectUsers("1X");
        // The mode string is split into characters after the servlet path, so "1X" gives "1" and
        // "X".
        assertArrayEquals(new String[]{"fetch/getcsvuser.jsp", "1", "X"}, started(web, SelectUserActivity.class, 2018).getStringArrayExtra("param"));
        web.getUsers("p=mleader");
        // The argument is appended to the type query's path, and "1" always follows.
        assertArrayEquals(new String[]{"fetch/getuserbytype.jsp?p=mleader", "1"}, started(web, SelectUserActivity.class, 2018).getStringArrayExtra("param"));
        web.getUsers("leader");
        // An argument without "p=" starts nothing.
        assertNull(shadow.peekNextStartedActivity());
        web.selectDept("1");
        // selectDept("1") passes "d1".
        assertArrayEquals(new String[]{"fetch/getcsvdept.jsp", "d1"}, started(web, SelectUserActivity.class, 2018).getStringArrayExtra("param"));
        web.selectCustomer();
        started(web, SelectCustomerActivity.class, 2021);
        web.selectImages("2039", "3");
        started(web, PictureSelectActivity.class, 2020);
        // The limit and task id go into static fields of PictureSelectActivity, not into extras.
        assertEquals(3, PictureSelectActivity.limitCount);
        assertEquals("2039", PictureSelectActivity.tid);
        web.qrScan("请扫描会议签到码");
        // The prompt text travels as the "param" extra, with request code 4500.
        assertEquals("请扫描会议签到码", started(web, QrScanActivity.class, 4500).getStringExtra("param"));
        web.dail("13800000003");
        // The dial call starts a plain tel: intent, not one for a result.
        assertEquals("tel:13800000003", shadow.getNextStartedActivity().getDataString());
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        web.toAttend(1);
        idle();
        // With GPS on, toAttend(1) reaches daily attendance under request code 1000. idle is
        // needed before the check.
        started(web, DialyAttendActivity.class, 1000);

        // a file of the page is fetched from the server with the session and opened
        web.showFile("/dconsole/membermg/showfile.jsp?guid=ex01&index=0", "2024年工作计划.txt");
        // The download runs off the main thread, so the test waits for the viewer's intent. Its
        // text/plain type matches the .txt name.
        Intent file = awaitStarted(web);
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("text/plain", file.getType());

        // the attachment panel and the calendar open over the page
        web.selectFiles("2039", "2");
        idle();
        assertTrue(texts(root(web)).containsAll(Arrays.asList("图片", "拍照", "文件")));
        web.selectDateTime("2024-05-06", "");
        idle();
        // The calendar is a fragment found by the tag "calendar", not a started activity.
        assertNotNull(web.getFragmentManager().findFragmentByTag("calendar"));
        web.showProcSign("null,同意;;null,退回", "0");
        idle();
        // The sign panel is built from the ";;"-separated opinions and shows "审批意见".
        assertTrue(texts(root(web)).contains("审批意见"));

        // a page starts a workflow form in its own place
        web.selector("newwf,请假申请,gettemplate.jsp?temp_Id=2034");
        // A "newwf" selector finishes this page and opens the form in a new MainWebActivity with
        // its send button.
        assertTrue(web.isFinishing());
        MainWebActivity form = picker(web);
        assertEquals(Parameter.SERVER_URL + "gettemplate.jsp?temp_Id=2034", lastUrl(form));
        assertTrue(texts(root(form)).containsAll(Arrays.asList("请假申请", "发送")));

        // the configured list opens once its definition has come from the server
        web.selector("xsel,wp01,F100");
        // A "xsel" selector first loads the list definition from the server, so the start is
        // awaited. The two other parts become the "def" and "guid" extras.
        Intent list = awaitStarted(web);
        assertEquals(CommonListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("wp01", list.getStringExtra("def"));
        assertEquals("F100", list.getStringExtra("guid"));
    }

    /** The activity just started for a result: its type and request code. */
    @Test
    public void attendanceFromAPageNeedsTheLocationService() {
        MainWebActivity web = openPage("attendance.jsp", "个人考勤");
        ShadowLocationManager location = Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Both providers are switched off, so no location source is on.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        web.toAttend(2);
        idle();
        // No screen is started; a dialog titled "考勤功能需要开启定位服务" appears instead.
        assertNull(Shadows.shadowOf(web).peekNextStartedActivity());
        assertEquals("考勤功能需要开启定位服务", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The network provider alone is enough, and toAttend(2) leads to outer attendance.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        web.toAttend(2);
        idle();
        assertEquals(OuterAttendActivity.class.getName(), Shadows.shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Takes the next start-for-result, asserting its activity class and request code. It also pops
     * the same intent from the plain started queue. Without that pop, the peek after
     * getUsers("leader") would still find the earlier picker.
     */
    private static Intent started(Activity from, Class<?> type, int request) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", started);
        Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    /**
     * Polls while the app's threads work, then pops the started intent so later checks do not see
     * it again.
     */
    private static Intent awaitStarted(Activity from) {
        waitUntil("a started activity", () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return Shadows.shadowOf(from).getNextStartedActivity();
    }
}
