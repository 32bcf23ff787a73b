/*
 * Checks short messages, the message centre and notices against the test server's data for the
 * logged-in user. Each test opens a list from the main page, waits for its rows, then taps into a
 * detail screen; outcomes stored on the server are read back through a peer's own HTTP session,
 * and web pages through the parameters left in TempSaveObject.
 */
package net.peltevel.chat;

import android.view.View;
import android.widget.TextView;

import net.peltevel.activity.InfoListActivity;
import net.peltevel.activity.MessageListActivity;
import net.peltevel.activity.ReplayActivity;
import net.peltevel.activity.ShutcutMsgActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Short messages, the message centre and notices: lists of the stand-in's data for the user logged in. */
public class MessagesTest extends ChatTestBase {

    /** A reply to lisi's short message reaches lisi's list and alerts lisi. */
    @Test
    public void shortMessageReplyReachesTheSender() throws Exception {
        // The peer connects to receive the alert frame; the app side uses plain login, without the
        // message service.
        Peer lisi = peer("lisi", "ls1234", "李四").connect();
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "短消息");
        ShutcutMsgActivity list = next(main);
        waitUntil("short messages", () -> find(root(list), "明天上午十点在二楼会议室开会，请准时参加") != null);
        assertNotNull(find(root(list), "系统将于本周六22:00至24:00停机维护"));
        // Climbs from the text's view through its parents until one holds the view with id 1004,
        // the button whose click starts the reply screen.
        View row = (View) find(root(list), "明天上午十点在二楼会议室开会，请准时参加").getParent();
        while (row.findViewById(1004) == null) row = (View) row.getParent();
        click(row.findViewById(1004));
        ReplayActivity reply = next(list);
        // The hint is matched exactly, leading line breaks and spaces included.
        type(reply, "\n\n      请输入发送给[李四]的消息", "收到，准时参加");
        tap(reply, "发送");
        // Sending is asynchronous, so the latest toast is polled until it reads as the success
        // message.
        waitUntil("sent", () -> "成功发送短消息".equals(ShadowToast.getTextOfLatestToast()));

        String alert = lisi.next("M");
        assertEquals("M短消息,张三：收到，准时参加", alert);
        // The stored reply is read back from list idx 2 through the peer's session, as a row with
        // sender and text columns.
        String lisiMessages = lisi.post("fetch/loaddata.jsp?idx=2");
        assertTrue(lisiMessages, lisiMessages.contains("<r><c>张三</c><c>收到，准时参加</c>"));
    }

    /** The message centre lists the user's messages by category; a process message opens its approval. */
    @Test
    public void messageCentreOpensProcessMessage() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "消息列表");
        MessageListActivity list = next(main);
        waitUntil("messages", () -> find(root(list), "王五提交了请假申请，请审批") != null);
        List<String> shown = texts(root(list));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("系统消息", "流程审批", "李四")));
        assertFalse(shown.toString(), shown.contains("请把上月的费用报销单交给财务"));
        tapRow(list, "王五提交了请假申请，请审批");
        MainWebActivity page = page(list);
        // The page's URL and title are checked in TempSaveObject.webParameter, which the row tap
        // fills before the page starts.
        assertEquals("/fetch/wftodo.jsp?para=101,1001", TempSaveObject.webParameter.getUrl());
        assertEquals("审批处理", TempSaveObject.webParameter.getTitle());
    }

    /**
     * Reading the unread messages marks them read on the server; the next poll then has no mtime,
     * and the Messages tab drops its message-list row.
     */
    @Test
    public void readMessagesLeaveTheMessagesTab() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "消息");
        // While anything is unread, the Messages tab shows this message-list row, which opens the
        // centre.
        assertNotNull(find(root(main), "有未读的系统消息"));
        tapRow(main, "消息列表");
        MessageListActivity list = next(main);
        waitUntil("messages", () -> find(root(list), "明天上午十点在二楼会议室开会，请准时参加") != null);
        // Each unread row is opened, then the view with id 1007 in that row must stop being
        // visible once the server round trip ends.
        for (String unread : new String[]{"明天上午十点在二楼会议室开会，请准时参加", "系统将于本周六22:00至24:00停机维护"}) {
            tapRow(list, unread);
            View row = (View) find(root(list), unread).getParent();
            while (row.findViewById(1007) == null) row = (View) row.getParent();
            View dot = row.findViewById(1007);
            waitUntil("marked read", () -> dot.getVisibility() != View.VISIBLE);
        }
        // refreshData polls at once; with nothing unread the row drops and the empty text shows.
        main.refreshData();
        waitUntil("message-list row gone", () -> find(root(main), "有未读的系统消息") == null);
        assertNotNull(find(root(main), "暂无消息"));
    }

    /** A notice opens its page with 回复; the reply is stored with the notice. */
    @Test
    public void noticeReplyIsStored() throws Exception {
        Peer lisi = peer("lisi", "ls1234", "李四");
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "通知公告");
        InfoListActivity list = next(main);
        waitUntil("notices", () -> find(root(list), "关于五一劳动节放假的通知") != null);
        List<String> shown = texts(root(list));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("办公区域消防演练安排", "第二季度工作会议纪要")));
        // News items stay out of the notice list; newsListShowsNews checks the reverse.
        assertFalse(shown.toString(), shown.contains("新版移动办公上线"));
        tapRow(list, "关于五一劳动节放假的通知");
        MainWebActivity page = page(list);
        assertEquals("fetch/showinfo.jsp?guid=n1", TempSaveObject.webParameter.getUrl());
        tap(page, "回复");
        type(page, "\n    请输入回复内容", "已知悉");
        tap(page, "提交");
        waitUntil("reply stored", () -> "成功提交回复信息".equals(ShadowToast.getTextOfLatestToast()));
        // Reading the page through the peer's session shows the reply as stored; request returns
        // raw bytes, decoded as UTF-8.
        String notice = new String(lisi.request("fetch/showinfo.jsp?guid=n1", null, null), "UTF-8");
        assertTrue(notice, notice.contains("张三 ") && notice.contains("：已知悉"));
    }

    /** 信息资讯 lists the news (idx 4), not the notices. */
    @Test
    public void newsListShowsNews() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "信息资讯");
        InfoListActivity list = next(main);
        waitUntil("news", () -> find(root(list), "新版移动办公上线") != null);
        List<String> shown = texts(root(list));
        assertTrue(shown.toString(), shown.contains("公司荣获年度优秀企业称号"));
        assertFalse(shown.toString(), shown.contains("关于五一劳动节放假的通知"));
    }
}
