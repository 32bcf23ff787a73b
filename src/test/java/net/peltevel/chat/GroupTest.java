/*
 * Drives group chat with peers acting as the other members: sending and receiving in a group,
 * creating one from a user card, quitting and dissolving. Screens are taken with next as each one
 * starts, and results are handed back with returnResult, after which the calling screen reacts.
 */
package net.peltevel.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.peltevel.R;
import net.peltevel.activity.AddrBookDetailActivity;
import net.peltevel.chat.group.ChatGroupListActivity;
import net.peltevel.chat.group.GroupManageActivity;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GroupTest extends ChatTestBase {

    /**
     * The group list loads asynchronously, so the row is awaited by its exact label before it is
     * tapped.
     */
    private ChatActivity openSalesGroup(MainPageActivity main) {
        tap(main, "群聊");
        ChatGroupListActivity groups = next(main);
        waitUntil("groups", () -> find(root(groups), "销售群(3)") != null);
        tapRow(groups, "销售群(3)");
        return next(groups);
    }

    /** The group list opens the group chat; a message there reaches every other member. */
    @Test
    public void groupMessageReachesTheMembers() throws Exception {
        // Members connect before the app user logs in, so each is listening when the group message
        // goes out.
        Peer wangwu = peer("wangwu", "ww1234", "王五").connect();
        Peer zhaoliu = peer("zhaoliu", "zl1234", "赵六").connect();
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        ChatActivity chat = openSalesGroup(main);
        // A group chat carries the group id, with its leading $, as chatUserId.
        assertEquals("$1", chat.getIntent().getStringExtra("chatUserId"));
        type(chat, "请输入文字", "大家好");
        tap(chat, "发送");
        for (Peer member : new Peer[]{wangwu, zhaoliu}) {
            String frame = member.next("I");
            assertNotNull(member.id + " gets the group message", frame);
            // The frame must hold the group's id and name and a further field, then the sender's
            // id and name, and end with two empty fields and the text.
            assertTrue(frame, frame.contains(";$1,销售群(3),g1;zhangsan,张三;") && frame.endsWith(";;大家好"));
        }

        wangwu.send(1, "$1", "销售群(3)", "欢迎");
        waitUntil("member's message shown", () -> find(root(chat), "欢迎") != null);
    }

    /** From a chat's user card a new group is created; its members see it. */
    @Test
    public void groupCreatedFromUserCardIsSeenByMembers() throws Exception {
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        tap(main, "消息");
        lisi.send(1, "zhangsan", "张三", "建个群吧");
        waitUntil("conversation", () -> find(root(main), "建个群吧") != null);
        tapRow(main, "建个群吧");
        ChatActivity chat = next(main);
        tapImage(chat, R.drawable.more);
        // The user card starts asynchronously, so the test waits for a recorded start before
        // taking it.
        waitUntil("user card", () -> org.robolectric.Shadows.shadowOf(chat).peekNextStartedActivity() != null);
        AddrBookDetailActivity card = next(chat);
        List<String> shown = texts(root(card));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("李四", "行政主管", "行政部", "女", "13800000002")));
        tap(card, "创建群组");
        GroupManageActivity create = next(card);
        type(create, "请输入群组名称", "项目组");
        tap(create, "保存");
        // The create screen finishes itself after saving, so isFinishing marks the save as done.
        waitUntil("group created", create::isFinishing);

        String groups = lisi.post("fetch/loaddata.jsp?idx=im01");
        assertTrue(groups, groups.contains("<c>项目组</c><c>2</c>"));
        // Results go back inner to outer, create screen to card and card to chat; the chat then
        // asks whether to switch to the new group.
        returnResult(card, create);
        returnResult(chat, card);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关闭当前窗口并进入新建群组聊天吗？", org.robolectric.Shadows.shadowOf(confirm).getTitle().toString());
    }

    /** A member who quits no longer has the group; the chat closes and leaves the list. */
    @Test
    public void memberQuitsGroup() throws Exception {
        MainPageActivity main = loginAndConnect("zhangsan", "zs1234");
        ChatActivity chat = openSalesGroup(main);
        tapImage(chat, R.drawable.more);
        GroupManageActivity manage = next(chat);
        waitUntil("members", () -> find(root(manage), "王五") != null && find(root(manage), "退出群组") != null);
        tap(manage, "退出群组");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("quit", manage::isFinishing);
        // The chat finishes only once the manage screen's result reaches it.
        returnResult(chat, manage);
        assertTrue(chat.isFinishing());

        tap(main, "群聊");
        ChatGroupListActivity groups = next(main);
        // The reloaded list's footer reports a total of zero.
        waitUntil("empty group list", () -> find(root(groups), "已经加载所有数据，共0条。") != null);
    }

    /** The owner dissolves the group; the other members lose it too. */
    @Test
    public void ownerDissolvesGroup() throws Exception {
        // This peer is never connected; its session only reads the group list after the dissolve.
        Peer zhaoliu = peer("zhaoliu", "zl1234", "赵六");
        MainPageActivity main = loginAndConnect("wangwu", "ww1234");
        ChatActivity chat = openSalesGroup(main);
        tapImage(chat, R.drawable.more);
        GroupManageActivity manage = next(chat);
        waitUntil("owner's button", () -> find(root(manage), "解散群组") != null);
        tap(manage, "解散群组");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("dissolved", manage::isFinishing);
        assertFalse(zhaoliu.post("fetch/loaddata.jsp?idx=im01").contains("销售群"));
    }
}
