package net.peltevel.chat;

import android.content.Intent;

import net.peltevel.R;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;

import oaserver.OaServer;

import org.junit.Test;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OnlineUsersTest extends ChatTestBase {

    /** The Messages tab's user list shows the organisation and who is online; a user opens a chat. */
    @Test
    @SuppressWarnings("unchecked")
    public void onlineUserOpensChat() throws Exception {
        peer("lisi", "ls1234", "李四").connect();
        // the tree the Messages tab starts loading (the main page may build that tab at login)
        // arrives only after the user has opened the list
        Field handlers = OaServer.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        OaServer.Handler tree = ((Map<String, OaServer.Handler>) handlers.get(server)).get(OaServer.BASE + "fetch/getcsvuser.jsp");
        CountDownLatch opened = new CountDownLatch(1);
        server.on("fetch/getcsvuser.jsp", r -> {
            opened.await(60, TimeUnit.SECONDS);
            return tree.handle(r);
        });
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        tap(main, "消息");
        tapImage(main, R.drawable.org);
        OnlineUserListActivity users = next(main);
        assertNull("the tree had loaded before the list opened", OrgDataManage.getUserNode("lisi"));
        opened.countDown();
        waitUntil("organisation", () -> find(root(users), "总经理办公室(1)") != null);
        waitUntil("online users", () -> find(root(users), "在线用户(2)") != null);
        List<String> shown = texts(root(users));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("所有用户", "行政部(1)", "销售部(2)")));
        tap(users, "在线用户(2)");
        android.view.ViewGroup row = (android.view.ViewGroup) find(root(users), "李四").getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).hasOnClickListeners()) click(row.getChildAt(i));
        }
        // started from the base context, as the list does
        Intent chat = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lisi", chat.getStringExtra("chatUserId"));
        assertEquals("李四", chat.getStringExtra("chatUserName"));
    }

    /**
     * Two user lists (each with its own icon manager, as the screens have) ask for two new icons
     * while the first is still coming, so one download task fetches both: each list hears of it.
     */
    @Test
    public void eachIconListHearsOfItsDownload() throws Exception {
        // the shared downloader takes the server's address when it is made
        org.robolectric.util.ReflectionHelpers.setStaticField(net.peltevel.image.IconDownloadThread.class, "instance", new net.peltevel.image.IconDownloadThread());
        List<String> asked = new CopyOnWriteArrayList<>();
        CountDownLatch second = new CountDownLatch(1);
        server.on("fetch/icondownload.jsp", r -> {
            asked.add(r.ps("id"));
            if ("lisi_1".equals(r.ps("id"))) second.await(60, TimeUnit.SECONDS);
            return new byte[]{1, 2, 3};
        });
        List<String> heardByOne = new CopyOnWriteArrayList<>();
        List<String> heardByTwo = new CopyOnWriteArrayList<>();
        UserIconManage one = new UserIconManage();
        UserIconManage two = new UserIconManage();
        one.setOnDownloadListener((result, ids) -> heardByOne.addAll(Arrays.asList(ids)));
        two.setOnDownloadListener((result, ids) -> heardByTwo.addAll(Arrays.asList(ids)));
        one.getIconViewById(one.newIconContext(context, 1f), null, "lisi_1", "1", "2");
        waitUntil("the first icon is asked for", () -> asked.contains("lisi_1"));
        two.getIconViewById(two.newIconContext(context, 1f), null, "wangwu_1", "1", "1");
        second.countDown();
        waitUntil("the first list hears of its icon", () -> heardByOne.contains("lisi_1"));
        assertEquals("one task fetched both icons", Arrays.asList("lisi_1", "wangwu_1"), asked);
        waitUntil("the second list hears of its icon", () -> heardByTwo.contains("wangwu_1"));
    }
}
