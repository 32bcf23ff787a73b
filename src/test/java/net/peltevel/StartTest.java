package net.peltevel;

import android.content.Context;

import net.peltevel.main.LogonActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginViewAfterConsent() {
        LogonActivity logon = launch();
        // first start: the privacy consent is shown above the splash; 同意 stores it and runs the deferred init
        tap(logon, "同意");
        assertEquals("3", context.getSharedPreferences("peltevel", Context.MODE_PRIVATE).getString("_Privacy_", ""));
        assertTrue(MyApplication.getInstance().isInit());
        waitUntil("login view", () -> find(root(logon), "登 录") != null);
        assertNotNull(find(root(logon), "用户名"));
        assertNotNull(find(root(logon), "密码"));
        assertTrue(texts(root(logon)).contains("账号登录"));
    }
}
