/*
 * Drives the main page as a user would: each test logs in, reads the texts under the window's root
 * view or taps one, then checks the started screen, the page's state or the test server's session.
 * Server data is changed before login where the home grid must reflect it, and after login where a
 * poll must bring it. The started screen is read from Robolectric's record of the next started
 * activity, so each such check comes right after the tap that starts it.
 */
package net.peltevel;

import android.content.Intent;

import net.peltevel.activity.QjglActivity;
import net.peltevel.main.LogonActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.SessionObject;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main page with its tabs, the home grid with server-defined items, logout. */
public class MainPageTest extends AppTestBase {

    @Test
    public void loginOpensTabsAndTileOpensScreen() {
        MainPageActivity main = login("zhangsan", "zs1234");
        List<String> shown = texts(root(main));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("首页", "消息", "我的", "请假管理", "通讯录")));
        tap(main, "请假管理");
        // Takes the intent the tap queued; if the tile started nothing this is null and the next
        // line fails.
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(QjglActivity.class.getName(), opened.getComponent().getClassName());
        tap(main, "我的");
        // Once the 我的 tab is shown, the home tile is no longer found under the root.
        assertNull(find(root(main), "请假管理"));
        assertTrue(texts(root(main)).containsAll(Arrays.asList("个人资料", "设置", "扫一扫", "退出登录")));
    }

    @Test
    public void serverItemsAddTilesAndCardsAndHideBuiltIns() {
        // Stored before login, so the main page built at login already sees it; the check below
        // that 通讯录 is gone depends on it.
        server.data.t("hiddenitems").add("id", "33");
        MainPageActivity main = login("zhangsan", "zs1234");
        List<String> shown = texts(root(main));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("会议纪要", "外部应用", "差旅平台")));
        assertFalse(shown.contains("通讯录"));
        tap(main, "差旅平台");
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MainWebActivity.class.getName(), opened.getComponent().getClassName());
        // The web tile passes its title and address through the static
        // TempSaveObject.webParameter, so they are read there and not from the intent.
        assertEquals("差旅平台", TempSaveObject.webParameter.getTitle());
        assertEquals("h5/travel.jsp", TempSaveObject.webParameter.getUrl());
    }

    @Test
    public void badgesShowTheServersCountsAndThePollBringsNewOnes() {
        MainPageActivity main = login("zhangsan", "zs1234");
        // zhangsan has 2 unread system messages, 1 approval waiting, 2 unread notices, no task to receive
        waitUntil("counts from login", () -> "2,1,2,0".equals(main.getAlertCount()));
        idle();
        assertTrue(texts(root(main)).containsAll(Arrays.asList("1", "2")));
        // another approval step reaches zhangsan; the next poll brings the new count to the tile
        server.data.t("proctasks").add("id", "9001", "ins", "102", "step", "2", "sender", "lisi", "sent", "2024-05-08 09:00", "handler", "zhangsan");
        // Runs the poll request on the test thread; with the added task, the approval count goes
        // from 1 to 2.
        new net.peltevel.http.HttpQueryV2(context).createMessage();
        waitUntil("new count", () -> "2,2,2,0".equals(main.getAlertCount()));
        idle();
        assertTrue(texts(root(main)).contains("2"));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        MainPageActivity main = login("lisi", "ls1234");
        // The cookie is kept so that the same server session can be asked about after logout.
        String cookie = SessionObject.getInstance().getCookie();
        assertEquals("ok", serverGet("fetch/validlogin.jsp", cookie, "UTF-8"));
        tap(main, "我的");
        tap(main, "退出登录");
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(MainPageActivity.isAuth);
        // Logout reaches the server asynchronously; a failed request counts as not yet ended, so
        // it is retried instead of failing the test.
        waitUntil("server session ended", () -> {
            try {
                return !"ok".equals(serverGet("fetch/validlogin.jsp", cookie, "UTF-8"));
            } catch (Exception e) {
                return false;
            }
        });
        // After logout the app holds a different cookie from the ended one.
        assertNotEquals(cookie, SessionObject.getInstance().getCookie());
    }
}
