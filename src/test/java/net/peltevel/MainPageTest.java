package net.peltevel;

import android.content.Intent;

import net.peltevel.activity.QjglActivity;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainPageTest extends AppTestBase {

    @Test
    public void loginOpensTabsAndTileOpensScreen() {
        MainPageActivity main = login("zhangsan", "zs1234");
        List<String> shown = texts(root(main));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("首页", "消息", "我的", "请假管理", "通讯录")));
        tap(main, "请假管理");
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(QjglActivity.class.getName(), opened.getComponent().getClassName());
    }
}
