/*
 * Drives the password change page against the stub server and checks the message each rejected
 * input gives and whether the server's stored password changes. The page is reached from the Me
 * tab through the profile page. passwdPage walks those pages in order, and change fills the old,
 * new and confirm fields before tapping 修改.
 */
package net.peltevel.my;

import net.peltevel.main.LogonActivity;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class PasswdTest extends MeTestBase {

    /**
     * Each next call picks up the activity that the preceding tap started, so the two taps must
     * stay in this order.
     */
    private PasswdActivity passwdPage() {
        MainPageActivity main = meTab();
        tap(main, "个人资料");
        MyInfoActivity info = next(main);
        tap(info, "密码修改");
        return next(info);
    }

    private static void change(PasswdActivity page, String old, String password, String confirm) {
        type(page, "请输入旧密码", old);
        type(page, "请输入新密码", password);
        type(page, "请输入确认新密码", confirm);
        tap(page, "修改");
    }

    @Test
    public void shortPasswordIsRefusedAndGoodOneIsNeededForNextLogin() {
        PasswdActivity page = passwdPage();
        // A three-character password is refused on the device, and the server still holds the old
        // password.
        change(page, "zs1234", "abc", "abc");
        assertEquals("新密码长度不能少于4个字符", ShadowToast.getTextOfLatestToast());
        assertEquals("zs1234", server.user("zhangsan").get("password"));

        change(page, "zs1234", "new2024", "new2024");
        // The page closes only after the server accepts, so the toast and the stored password are
        // read once the page is finishing.
        waitUntil("password changed", page::isFinishing);
        assertEquals("成功修改密码", ShadowToast.getTextOfLatestToast());
        assertEquals("new2024", server.user("zhangsan").get("password"));

        // the next login: the old password is refused, the new one opens the main page
        MainPageActivity.mainPage = null;
        LogonActivity logon = launch();
        waitUntil("login view", () -> find(root(logon), "登 录") != null);
        type(logon, "用户名", "zhangsan");
        type(logon, "密码", "zs1234");
        tap(logon, "登 录");
        waitUntil("refused", () -> "用户名或密码错误".equals(dialogTitle()));
        assertNotNull(login("zhangsan", "new2024"));
    }

    @Test
    public void clientRulesAndServerAnswersAreShown() {
        PasswdActivity page = passwdPage();
        // A mismatched confirmation, a space and a comma are each refused on the device, and none
        // of them reaches the server.
        change(page, "zs1234", "new2024", "new2025");
        assertEquals("新密码和确认新密码输入不一致", ShadowToast.getTextOfLatestToast());
        change(page, "zs1234", "new 2024", "new 2024");
        assertEquals("新密码不能包含空格、逗号、.等符号", ShadowToast.getTextOfLatestToast());
        change(page, "zs1234", "new,2024", "new,2024");
        assertEquals("新密码不能包含空格、逗号、.等符号", ShadowToast.getTextOfLatestToast());
        assertEquals("zs1234", server.user("zhangsan").get("password"));

        // A wrong old password passes the device checks and is refused by the server in a dialog,
        // which leaves the page open.
        change(page, "wrong1", "new2024", "new2024");
        waitUntil("server answer", () -> "原密码错误".equals(dialogTitle()));
        assertFalse(page.isFinishing());
        assertEquals("zs1234", server.user("zhangsan").get("password"));
    }
}
