/*
 * Feeds text into the QR scanner screen through the scan view's deliverScan hook and checks where
 * each kind of text is routed. PC login codes are confirmed or cancelled at the stub server, and
 * "chy:" codes are resolved by the server into a card, a menu or a page. Local text and web
 * addresses are shown on the device, and a server address scanned in the login settings repoints
 * the app. scan opens the scanner from the Me tab and delivers the text, and pcState reads the PC
 * side's view of a login code so the tests can watch it change.
 */
package net.peltevel.my;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.huawei.hms.hmsscankit.RemoteView;

import net.peltevel.Parameter;
import net.peltevel.main.LogonActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.qrcode.QRExecutor;
import net.peltevel.qrcode.QrScanActivity;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import oaserver.OaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QrTest extends MeTestBase {

    /** Taps 扫一扫 on the Me tab and lets the camera read the text. */
    private QrScanActivity scan(MainPageActivity main, String text) {
        tap(main, "扫一扫");
        QrScanActivity scanner = next(main);
        assertTrue(viewOf(root(scanner), RemoteView.class).deliverScan(text));
        idle();
        return scanner;
    }

    @Test
    public void pcLoginCodeIsConfirmedAtServer() throws Exception {
        // The PC side first asks the server for a fresh code. The same URL with code= then reports
        // its state: "scanned" once the phone reads it, and "ok," plus the user after the phone
        // confirms.
        String code = pcGet("fetch/pclogin.jsp");
        MainPageActivity main = meTab();
        allow(Manifest.permission.CAMERA);
        QrScanActivity scanner = scan(main, code);
        waitUntil("confirm page", () -> find(root(scanner), "PC端WEB登录确认") != null);
        assertEquals("scanned", pcGet("fetch/pclogin.jsp?code=" + code));
        tap(scanner, "确认");
        assertTrue(scanner.isFinishing());
        waitUntil("PC logged in", () -> pcState(code).equals("ok,zhangsan"));
    }

    /**
     * Any request failure becomes an empty string, so the polled condition is simply false instead
     * of throwing.
     */
    private static String pcState(String code) {
        try {
            return pcGet("fetch/pclogin.jsp?code=" + code);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void pcLoginCanBeCancelledAndUnknownCodeIsRefused() throws Exception {
        String code = pcGet("fetch/pclogin.jsp");
        MainPageActivity main = meTab();
        allow(Manifest.permission.CAMERA);
        QrScanActivity scanner = scan(main, code);
        waitUntil("confirm page", () -> find(root(scanner), "取消登录") != null);
        tap(scanner, "取消登录");
        waitUntil("PC login cancelled", () -> pcState(code).equals("cancel"));

        // a code already used, as any code the server did not issue
        QrScanActivity again = scan(main, code);
        waitUntil("refused", () -> "无法识别，请返回重处理".equals(dialogTitle()));
        assertFalse(again.isFinishing());
        assertEquals("cancel", pcState(code));
    }

    @Test
    public void serverCodesShowCardRunSignInAndOpenPage() {
        MainPageActivity main = meTab();
        allow(Manifest.permission.CAMERA);

        // A "chy:" prefix hands the rest to the server. A U code shows a contact card, an M code
        // shows a menu with a sign-in item, and a P code opens a web page.
        QrScanActivity card = scan(main, "chy:U1001");
        waitUntil("card", () -> find(root(card), "二维码内容显示") != null);
        assertTrue(texts(root(card)).contains("王五\n销售部 销售经理\n手机：13800000003\n邮箱：wangwu@example.com"));

        QrScanActivity meeting = scan(main, "chy:M2001");
        waitUntil("menu", () -> find(root(meeting), "周例会（三楼会议室）") != null);
        assertTrue(texts(root(meeting)).containsAll(Arrays.asList("签到", "返回")));
        tap(meeting, "签到");
        assertEquals("确定签到吗？", dialogTitle());
        // Confirming the dialog posts the sign-in. The main page then shows the success toast, and
        // the server holds one sign-in row for the user.
        confirm();
        waitUntil("signed in", () -> QRExecutor.instance != null);
        returnTo(main);
        // the server signs in only for the action the tapped item posts (sign)
        assertEquals("签到成功：周例会（三楼会议室）", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.data.t("qrsigns").where("user", "zhangsan").size());

        QrScanActivity form = scan(main, "chy:P3001");
        // A page code finishes the scanner, and the main page starts MainWebActivity with the URL,
        // title, right button label and script taken from TempSaveObject.webParameter.
        waitUntil("page", () -> form.isFinishing());
        returnTo(main);
        Intent page = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("gettemplate.jsp?temp_Id=2033", TempSaveObject.webParameter.getUrl());
        assertEquals("意见提交", TempSaveObject.webParameter.getTitle());
        assertEquals("提交", TempSaveObject.webParameter.getRightButtonName());
        assertEquals("pageCall()", TempSaveObject.webParameter.getRightButtonJs());
    }

    /**
     * Clicks the positive button of the most recent alert dialog, so a dialog must be showing when
     * this is called.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void localTextWebAddressAndUnknownCodeAreDispatchedByPrefix() {
        MainPageActivity main = meTab();
        allow(Manifest.permission.CAMERA);

        // Text after "chy$:" is shown as it is, with no server involved.
        QrScanActivity local = scan(main, "chy$:会议室Wi-Fi密码 oa2024");
        assertTrue(texts(root(local)).containsAll(Arrays.asList("二维码内容显示", "会议室Wi-Fi密码 oa2024")));

        // A plain web address first gets a confirm page. Its continue button fires ACTION_VIEW
        // with the address and closes the scanner.
        QrScanActivity web = scan(main, "https://www.example.com/about");
        assertTrue(texts(root(web)).containsAll(Arrays.asList("即将访问以下地址", "https://www.example.com/about")));
        tap(web, "继续访问");
        Intent browser = Shadows.shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.example.com/about"), browser.getData());
        assertTrue(web.isFinishing());

        QrScanActivity unknown = scan(main, "chy:Z9999");
        waitUntil("refused", () -> "无法识别，请返回重处理".equals(dialogTitle()));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void serverAddressScannedInLoginSettingsPointsAppAtThatServer() throws Exception {
        OaServer first = server;
        // A second stub server on a free port (start(0)) serves the page a PC shows. The address
        // is cut out of its HTML with a regex and must equal the host, the new port and /app.jsp.
        server = OaServer.load("stubs/oa-data.txt").start(0);
        String host = Uri.parse(Parameter.SERVER_URL).getHost();
        // the page a PC shows for phones to scan
        String pageText = new String(new java.net.URL("http://" + host + ":" + server.getPort() + "/app.jsp").openStream().readAllBytes(), "UTF-8");
        String address = pageText.replaceAll("(?s).*(http://[^<]*/app\\.jsp).*", "$1");
        assertEquals("http://" + host + ":" + server.getPort() + "/app.jsp", address);

        LogonActivity logon = launch();
        // The agreement prompt is tapped only when it is present.
        if (find(root(logon), "同意") != null) tap(logon, "同意");
        waitUntil("login view", () -> find(root(logon), "登 录") != null);
        tap(logon, " 设置");
        allow(Manifest.permission.CAMERA);
        tapBeside(logon, "扫码设置");
        QrScanActivity scanner = next(logon);
        assertTrue(viewOf(root(scanner), RemoteView.class).deliverScan(address));
        idle();
        assertTrue(scanner.isFinishing());
        // receiveResult hands the scanner's result code and intent to the login activity, after
        // which the settings show the scanned host and port.
        Shadows.shadowOf(logon).receiveResult(scanner.getIntent(), Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        assertTrue(texts(root(logon)).containsAll(Arrays.asList(host, String.valueOf(server.getPort()), "点击[确定]保存当前设置")));
        tap(logon, "确定");

        // the first server is gone: the login reaches the scanned one
        first.stop();
        type(logon, "用户名", "lisi");
        type(logon, "密码", "ls1234");
        tap(logon, "登 录");
        waitUntil("main page", () -> Shadows.shadowOf(logon).peekNextStartedActivity() != null);
        assertEquals(MainPageActivity.class.getName(), Shadows.shadowOf(logon).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Parameter.SERVER_URL.contains(":" + server.getPort() + "/"));
    }
}
