/*
 * A connected peer sends a chat message over its own WebSocket; the app's Messages tab then lists
 * it with an unread badge, and tapping the row starts the chat screen and clears the count.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.content.Intent;

import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConversationListTest extends ChatTestBase {

    /** A text from lisi shows in zhangsan's Messages tab with an unread count that clears when opened. */
    @Test
    public void receivedTextShowsWithUnreadCountUntilOpened() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        tap(main, "消息");
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        lisi.send(1, "zhangsan", "张三", "下午三点开会");
        waitUntil("conversation", () -> find(root(main), "下午三点开会") != null);
        List<String> shown = texts(root(main));
        assertTrue(shown.toString(), shown.contains("李四"));
        // The badge is found only as a view whose whole text is 1; the static counter below
        // confirms the count itself.
        assertTrue(shown.toString(), shown.contains("1"));
        assertEquals(1, MainPageActivity.unReadChatMsg);

        tapRow(main, "下午三点开会");
        // Robolectric records the started intent instead of launching the chat, so the extras are
        // checked rather than a ChatActivity.
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lisi", chat.getStringExtra("chatUserId"));
        assertEquals("李四", chat.getStringExtra("chatUserName"));
        waitUntil("unread cleared", () -> !texts(root(main)).contains("1"));
        assertEquals(0, MainPageActivity.unReadChatMsg);
    }
}
