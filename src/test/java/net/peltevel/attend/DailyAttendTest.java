/*
 * Drives the daily sign screen from the home page against the in-process server. Each test fixes
 * the server clock with serverTime, logs in, opens the screen, waits until the screen has rendered
 * its place, time, Wi-Fi or IP check, then asserts on the texts shown and on the rows the server
 * stored in its attendsigns table. Location, Wi-Fi and permission state are set before the screen
 * opens, because the screen runs its checks while it loads. Between tests resetApp puts the server
 * clock back on the system clock, so each test sets its own time.
 */
package net.peltevel.attend;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;

import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DailyAttendTest extends AttendTestBase {

    /** Inside the allowed radius the sign-in is accepted and its time shows in the day's record. */
    @Test
    public void signInInsideRadiusShowsItsTime() {
        // The clock is fixed at 08:20 on serverDay, so the time strings the test waits for and the
        // stored time are exactly "08:20".
        serverTime(8, 20);
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "日常签到");
        // This first opening only answers the location permission prompt through allow(); it is
        // then finished, so the second opening starts with permission already granted and runs the
        // place check.
        DialyAttendActivity first = next(main);
        allow(first);
        first.finish();
        // 0.001 degree of latitude is about 111 m north of the head office, a position this test
        // expects to be within the user's allowed radius.
        deviceLocation(HQ_LAT + 0.001, HQ_LNG);
        tap(main, "日常签到");
        DialyAttendActivity attend = next(main);
        // The sign button is tapped only after the screen reports being within range.
        waitUntil("position checked", () -> find(root(attend), "当前已在签到地址范围") != null);
        tap(attend, "签 到");
        // The wait ends only when "08:20" shows exactly twice; with one or three matches it keeps
        // polling until it times out.
        waitUntil("signed", () -> count(texts(root(attend)), "08:20") == 2);
        assertEquals("成功签到签退", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(root(attend)).contains("签 退"));
        // The last stored row is taken, so rows the data set already holds for this user don't
        // matter; slot "0" is the day's first slot.
        List<Map<String, String>> signs = server.data.t("attendsigns").where("user", "zhangsan");
        Map<String, String> sign = signs.get(signs.size() - 1);
        assertEquals(serverDay().toString(), sign.get("date"));
        assertEquals("0", sign.get("slot"));
        assertEquals("08:20", sign.get("time"));
        attend.finish();
        tap(main, "我的考勤");
        MyAttendActivity my = next(main);
        // marks reads the calendar's per-day map; after the sign, the server day's mark must
        // become "班,O".
        waitUntil("calendar", () -> "班,O".equals(MyAttendTest.marks(my).get(serverDay().getDayOfMonth())));
    }

    /** A server page asks for the daily sign through the page bridge. */
    @Test
    public void pageBridgeOpensDailySign() {
        MainPageActivity main = login("zhangsan", "zs1234");
        WebParameter page = new WebParameter();
        page.setTitle("考勤");
        page.setUrl("attendance.jsp");
        // The page parameter goes into the static slot before the web activity is created.
        TempSaveObject.webParameter = page;
        MainWebActivity web = Robolectric.buildActivity(MainWebActivity.class).create().get();
        // With argument 1 the bridge must start DialyAttendActivity, as the assertion checks; idle
        // lets the start be queued.
        web.toAttend(1);
        idle();
        assertEquals(DialyAttendActivity.class, next(web).getClass());
    }

    /** Outside every allowed place the button stays off with the code's message. */
    @Test
    public void outsideTheRadiusIsRefused() {
        serverTime(8, 20);
        MainPageActivity main = login("zhangsan", "zs1234");
        grantLocation();
        // The customer site lies about 5 km from the head office, outside this user's allowed
        // place, so the out-of-range message is expected and the button stays off.
        deviceLocation(XUHUI_LAT, XUHUI_LNG);
        tap(main, "日常签到");
        DialyAttendActivity attend = next(main);
        waitUntil("position checked", () -> find(root(attend), "当前不在签到地址范围") != null);
        assertFalse(((Button) find(root(attend), "签 到")).isEnabled());
    }

    /** The server checks the place again: a rule changed since the screen loaded refuses the sign with its reason. */
    @Test
    public void serverRefusalIsShown() {
        serverTime(8, 20);
        MainPageActivity main = login("zhangsan", "zs1234");
        grantLocation();
        deviceLocation(HQ_LAT, HQ_LNG);
        tap(main, "日常签到");
        DialyAttendActivity attend = next(main);
        waitUntil("position checked", () -> find(root(attend), "当前已在签到地址范围") != null);
        // The place row is changed only after the screen has passed its own check, so the refusal
        // can come only from the server's check when the sign is submitted.
        server.data.t("attendplaces").first("user", "zhangsan").put("radius", "0");
        tap(attend, "签 到");
        waitUntil("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("签到失败，当前考勤点禁用移动考勤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A refused sign stores no row for the server day.
        assertTrue(server.data.t("attendsigns").where("date", serverDay().toString()).isEmpty());
    }

    /** Plain duty rows: the first sign fills the sign-in, the next one the sign-out, then the button offers a re-sign. */
    @Test
    public void signInThenSignOut() {
        serverTime(9, 10);
        MainPageActivity main = login("wangwu", "ww1234");
        tap(main, "日常签到");
        DialyAttendActivity morning = next(main);
        // This user has no place limit; the expected text ends with a space and must match
        // exactly.
        waitUntil("loaded", () -> find(root(morning), "不限制签到地址 ") != null);
        // Two "--" placeholders are the empty sign-in and sign-out cells; after the sign-in
        // exactly one is left.
        assertEquals(2, count(texts(root(morning)), "--"));
        tap(morning, "签 到");
        waitUntil("signed in", () -> count(texts(root(morning)), "--") == 1);
        assertTrue(texts(root(morning)).containsAll(Arrays.asList("09:10", "签 退")));
        morning.finish();

        // The clock moves to 17:50 on the same server day, and a fresh screen is opened so it
        // loads the morning sign from the server.
        serverTime(17, 50);
        tap(main, "日常签到");
        DialyAttendActivity evening = next(main);
        waitUntil("loaded", () -> find(root(evening), "签 退") != null);
        assertTrue(texts(root(evening)).containsAll(Arrays.asList("上班 09:00", "09:10", "下班 18:00", "--")));
        tap(evening, "签 退");
        waitUntil("signed out", () -> find(root(evening), "重 签") != null);
        assertTrue(texts(root(evening)).contains("17:50"));
        List<Map<String, String>> signs = server.data.t("attendsigns").where("user", "wangwu");
        // Rows come back in insertion order: slot 0 with the sign-in at 09:10, slot 1 with the
        // sign-out at 17:50.
        assertEquals(Arrays.asList("0:09:10", "1:17:50"), Arrays.asList(signs.get(0).get("slot") + ":" + signs.get(0).get("time"),
                signs.get(1).get("slot") + ":" + signs.get(1).get("time")));
    }

    /** Several duties: no sign outside the time windows; inside one the Wi-Fi and IP checks pass and the window's cell is filled. */
    @Test
    public void multiDutySignFollowsTimeWindows() {
        // A Wi-Fi connection with this BSSID is given to the system's WifiManager through
        // Robolectric shadows, so the screen's Wi-Fi check passes.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("1c:fa:68:0a:3b:21");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        grantLocation();
        deviceLocation(HQ_LAT, HQ_LNG);
        // At 10:00 the screen reports that no duty's time window is open, while the Wi-Fi check
        // still passes; the button stays off.
        serverTime(10, 0);
        MainPageActivity main = login("lisi", "ls1234");
        tap(main, "日常签到");
        DialyAttendActivity late = next(main);
        waitUntil("time checked", () -> find(root(late), "当前时间不在考勤时限内") != null);
        waitUntil("wifi checked", () -> find(root(late), "WiFi网络连接验证通过") != null);
        assertFalse(((Button) find(root(late), "签 到")).isEnabled());
        late.finish();

        // 08:00 falls inside the shown sign-in window 07:30-09:00 of the first duty.
        serverTime(8, 0);
        tap(main, "日常签到");
        DialyAttendActivity attend = next(main);
        waitUntil("wifi checked", () -> find(root(attend), "WiFi网络连接验证通过") != null);
        assertTrue(texts(root(attend)).containsAll(Arrays.asList("上午", "(08:30-12:00)", "签到(07:30-09:00)：", "下午")));
        tap(attend, "签 到");
        waitUntil("signed", () -> count(texts(root(attend)), "08:00") == 2);
        Map<String, String> sign = server.data.t("attendsigns").first("user", "lisi");
        assertEquals("0", sign.get("slot"));
        // The stored row records slot "0", the first window, and "1" for the Wi-Fi check.
        assertEquals("1", sign.get("wifi"));
    }

    /** A place with an IP rule: the phone's network outside the range keeps the button off with the server's message. */
    @Test
    public void ipCheckFailureBlocksSign() {
        grantLocation();
        // At the customer site this user's place has an IP rule; the server's message for a
        // network outside the range must show and keep the button off.
        deviceLocation(XUHUI_LAT, XUHUI_LNG);
        serverTime(8, 0);
        MainPageActivity main = login("lisi", "ls1234");
        tap(main, "日常签到");
        DialyAttendActivity attend = next(main);
        waitUntil("ip checked", () -> find(root(attend), "当前网络不在徐汇分部内网范围内，不能签到") != null);
        assertFalse(((Button) find(root(attend), "签 到")).isEnabled());
    }
}
