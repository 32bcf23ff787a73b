/*
 * Exercises the settings page opened from the main page. The push switch reaches the server over
 * the app's WebSocket, while the auto-login and auto-jump switches are stored in the "peltevel"
 * shared preferences. The app store button appears only while MainPageActivity.isNewResivion is
 * set. switchOf locates a switch by the label in its row, prefs reads the stored keys directly,
 * and notice reads the server's stored push flag for a user.
 */
package net.peltevel.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Switch;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;
import net.peltevel.main.LogonActivity;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends MeTestBase {

    private MySettingActivity settings(MainPageActivity main) {
        tap(main, "设置");
        return next(main);
    }

    private static Switch switchOf(Activity activity, String label) {
        // Only the direct children of the label's parent are searched. The label and its switch
        // must therefore share one row layout, or the test fails with an AssertionError.
        ViewGroup row = (ViewGroup) find(root(activity), label).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Switch) return (Switch) row.getChildAt(i);
        }
        throw new AssertionError("no switch beside " + label);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("peltevel", Context.MODE_PRIVATE);
    }

    @Test
    public void pushOffIsSentOverWebSocketAndKeptForNextLogin() {
        MainPageActivity main = meTab();
        // Services are started and the WebSocket must be connected before the click. Without this,
        // the other test gets the network error toast, and the switch stays on.
        startServices();
        waitUntil("websocket", () -> MyApplication.webSocket != null && MyApplication.webSocket.isConnected());
        MySettingActivity page = settings(main);
        assertTrue(texts(root(page)).containsAll(Arrays.asList("自动登录", "消息推送", "允许跳转", "服务器地址：", Uri.parse(Parameter.SERVER_URL).getHost(),
                "服务器端口：", String.valueOf(server.getPort()), "版本信息(当前V2.1.7)")));
        Switch push = switchOf(page, "消息推送");
        assertTrue(push.isChecked());

        click(push);
        // Turning push off makes the server store "0" in the user's notices row and sets
        // LoginAction's enableNotice to 0.
        waitUntil("S2 at the server", () -> "0".equals(notice("zhangsan")));
        assertEquals(0, LoginAction.getInstance().getEnableNotice());

        // logged in again, the page shows push off
        page.finish();
        tap(main, "退出登录");
        LogonActivity logon = next(main);
        waitUntil("login view", () -> find(root(logon), "登 录") != null);
        type(logon, "密码", "zs1234");
        tap(logon, "登 录");
        waitUntil("main page", () -> Shadows.shadowOf(logon).peekNextStartedActivity() != null);
        MainPageActivity again = next(logon);
        tap(again, "我的");
        assertFalse(switchOf(settings(again), "消息推送").isChecked());
    }

    /**
     * Returns null when the server has no notices row for the user, which is how the offline test
     * shows that nothing was sent.
     */
    private String notice(String user) {
        java.util.Map<String, String> row = server.data.t("notices", "user", "notice").first("user", user);
        return row == null ? null : row.get("notice");
    }

    @Test
    public void pushSwitchNeedsConnectionAndAutoLoginNeedsSavedUser() {
        MySettingActivity page = settings(meTab());
        Switch push = switchOf(page, "消息推送");
        click(push);
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(push.isChecked());
        assertNull(notice("zhangsan"));

        Switch auto = switchOf(page, "自动登录");
        click(auto);
        // The switches are stored as strings: "true" for auto-login and "1" for auto-jump.
        assertEquals("true", prefs().getString("_AUTO_LOGIN", ""));
        assertTrue(LoginAction.getInstance().isAutoLoginAuth());
        Switch jump = switchOf(page, "允许跳转");
        click(jump);
        assertEquals("1", prefs().getString("_AUTO_JUMP", ""));
        page.finish();

        // without a saved user name auto login can't be turned on
        prefs().edit().putString("_USER_NAME", "").putString("_AUTO_LOGIN", "").commit();
        MySettingActivity other = settings(MainPageActivity.mainPage);
        assertTrue(switchOf(other, "允许跳转").isChecked());
        Switch auto2 = switchOf(other, "自动登录");
        click(auto2);
        assertEquals("登录时没有记住密码，无法设置自动登录", dialogTitle());
        assertFalse(auto2.isChecked());
        assertEquals("", prefs().getString("_AUTO_LOGIN", ""));
    }

    @Test
    public void newVersionButtonOpensMakersAppStore() {
        MainPageActivity main = meTab();
        // isNewResivion is static, so it is set per test. The second test clears it at the end,
        // after which the label reverts and the store button disappears.
        MainPageActivity.isNewResivion = true;
        ShadowBuild.setManufacturer("HUAWEI");
        MySettingActivity page = settings(main);
        assertTrue(texts(root(page)).contains("版本更新(当前V2.1.7)"));
        tap(page, "到应用商店");
        Intent store = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("appmarket://details?id=net.peltevel"), store.getData());
        assertEquals("com.huawei.appmarket", store.getPackage());
    }

    @Test
    public void eachMakerGetsItsOwnStoreAndOthersNone() {
        MainPageActivity main = meTab();
        MainPageActivity.isNewResivion = true;
        MySettingActivity page = settings(main);
        // Each row holds a manufacturer, the expected store package and the expected data URI. A
        // null package means the tap starts no intent for that maker.
        String[][] makers = {{"HONOR", "com.huawei.appmarket", "appmarket://details?id=net.peltevel"},
                {"Xiaomi", "com.xiaomi.market", "market://details?id=net.peltevel"},
                {"vivo", "com.bbk.appstore", "vivomarket://details?id=net.peltevel"},
                {"OPPO", "com.heytap.market", "oppomarket://details?packagename=net.peltevel"},
                {"samsung", null, null}};
        for (String[] maker : makers) {
            ShadowBuild.setManufacturer(maker[0]);
            tap(page, "到应用商店");
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own tap started.
            Intent store = Shadows.shadowOf(page).getNextStartedActivity();
            if (maker[1] == null) {
                assertNull(store);
            } else {
                assertEquals(maker[0], maker[1], store.getPackage());
                assertEquals(maker[2], store.getDataString());
            }
        }
        page.finish();
        MainPageActivity.isNewResivion = false;
        MySettingActivity current = settings(main);
        assertTrue(texts(root(current)).contains("版本信息(当前V2.1.7)"));
        assertNull(find(root(current), "到应用商店"));
    }
}
