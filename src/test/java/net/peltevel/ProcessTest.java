/*
 * Drives ProcessActivity through its tabs against the test server's process tables. Each test
 * opens a home tile with open(), waits for the footer 已经加载所有数据，共N条。, which reports how many rows
 * were loaded, then reads the rows or taps one. The adapter counts that footer as one more item.
 * Each data item is a String[] whose index 2 holds the sent time and whose index 5 holds the
 * instance and task ids joined by a comma. A tapped row opens MainWebActivity, which is checked by
 * the URL it loaded; its trace icon opens TaskTraceActivity.
 */
package net.peltevel;

import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import net.peltevel.activity.ProcessActivity;
import net.peltevel.activity.TaskTraceActivity;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.MainWebActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The four tabs of 流程审批 (待审待签, 新建流程, 我的申请, 我的审批) and the process
 * history, then the rules under them: paging, search, the empty reply, status codes, new tasks
 * announced by the poll.
 */
public class ProcessTest extends ProcTestBase {

    @Test
    public void todoListsTheHandlersTasksAndOpensTheApprovalWithSendAndTrace() {
        ProcessActivity proc = open("zhangsan", "zs1234", "待审待签");
        // The footer counts one row; 赵六的费用报销, which waits for lisi, is not listed.
        waitFor(proc, "已经加载所有数据，共1条。");
        List<String> shown = rows(proc);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("王五的请假申请", "总经理审批", "李四")));
        assertFalse(shown.toString(), shown.contains("赵六的费用报销"));

        tapRow(proc, "王五的请假申请");
        MainWebActivity web = web(proc);
        // The row's parameter 101,1003, instance then task, becomes the para of wftodo.jsp.
        assertTrue(loaded(web), loaded(web).endsWith("/fetch/wftodo.jsp?para=101,1003"));
        assertTrue(texts(root(web)).contains("审批处理"));
        tapImage(web, R.drawable.plist);
        TaskTraceActivity trace = next(web);
        // The trace receives the task id with a t in front.
        assertEquals("t1003", trace.getIntent().getStringExtra("id"));
        waitFor(trace, "部门审批：同意");
        assertTrue(texts(root(trace)).contains("历程信息"));
        shown = rows(trace);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("当前：总经理审批", "张三", "提交申请", "未处理")));
    }

    @Test
    public void aTappedApprovalNoticeTurnsTheOpenPageToTheTodoTab() {
        ProcessActivity proc = open("zhangsan", "zs1234", "我的申请");
        waitFor(proc, "张三的用车申请");
        // the tapped notice of the approval arrives while the page waits in the background
        net.peltevel.main.NotificationAction.setEnableAutoJump(true);
        toBackground(proc);
        net.peltevel.main.NotificationAction.noticeClicked(net.peltevel.main.NotificationAction.WF_PARAM, "101,1003");
        controllerOf(proc).start().resume();
        // The approval of task 1003 opens, and the 待审待签 tab is drawn in its selected colour.
        MainWebActivity web = web(proc);
        assertTrue(loaded(web), loaded(web).endsWith("/fetch/wftodo.jsp?para=101,1003"));
        assertEquals(android.graphics.Color.parseColor("#1E8DDB"), find(root(proc), "待审待签").getCurrentTextColor());
    }

    @Test
    public void newProcessOpensTheStartFormOfTheTappedProcessWithSend() {
        ProcessActivity proc = open("zhangsan", "zs1234", "新建流程");
        waitFor(proc, "费用报销");
        assertTrue(rows(proc).containsAll(Arrays.asList("行政办公", "请假申请", "财务管理", "协同办公", "工作沟通")));
        // The search icon is looked up by its drawable and must be missing on this tab.
        assertNull("the new-process tab has no search", image(root(proc), R.drawable.psearch));

        tap(proc, "费用报销");
        MainWebActivity web = web(proc);
        // The tapped process opens its start form by template id, here 3002.
        assertTrue(loaded(web), loaded(web).endsWith("/gettemplate.jsp?temp_Id=3002"));
        assertTrue(texts(root(web)).contains("费用报销"));
        tapImage(web, R.drawable.act);
        // The act icon asks the page to send by calling its sendProc('1') script.
        assertEquals("javascript:sendProc('1')", loaded(web));
    }

    @Test
    public void myApplicationsShowTheApplicantsProcessesAndTheirHistory() {
        ProcessActivity proc = open("wangwu", "ww1234", "我的申请");
        waitFor(proc, "已经加载所有数据，共1条。");
        assertTrue(rows(proc).toString(), rows(proc).containsAll(Arrays.asList("王五的请假申请", "审批中")));

        tapRow(proc, "王五的请假申请");
        MainWebActivity web = web(proc);
        assertTrue(loaded(web), loaded(web).endsWith("/fetch/wfview.jsp?insId=101"));
        assertTrue(texts(root(web)).contains("流程跟踪"));
        tapImage(web, R.drawable.plist);
        TaskTraceActivity trace = next(web);
        waitFor(trace, "当前：总经理审批");
        List<String> shown = rows(trace);
        // the steps in order, each with its sender and its handler
        assertEquals(Arrays.asList("提交申请", "发送人:", "王五", "2024-05-05 09:12", "处理人:", "王五", "2024-05-05 09:12"),
                shown.subList(4, 11));
        assertEquals(Arrays.asList("部门审批：同意", "发送人:", "王五", "2024-05-05 09:12", "处理人:", "李四", "2024-05-05 10:30"),
                shown.subList(11, 18));
    }

    @Test
    public void myApprovalsShowTheProcessesTheCheckerHandled() {
        ProcessActivity proc = open("lisi", "ls1234", "我的审批");
        waitFor(proc, "已经加载所有数据，共2条。");
        List<String> shown = rows(proc);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("王五的请假申请", "王五", "审批中", "张三的出差申请", "张三", "已通过")));
        assertFalse("waiting for lisi, not handled yet", shown.contains("赵六的费用报销"));

        tapRow(proc, "张三的出差申请");
        MainWebActivity web = web(proc);
        assertTrue(loaded(web), loaded(web).endsWith("/fetch/wfview.jsp?insId=103"));
        tapImage(web, R.drawable.plist);
        TaskTraceActivity trace = next(web);
        // A process that went through shows its end line in the trace.
        waitFor(trace, "流程结束（已通过）");
    }

    @Test
    public void theTodoListPagesByEightAndNewestFirst() {
        // Nine more tasks for zhangsan, sent from 01:00 to 09:00 on the same day, make ten with
        // the existing one.
        for (int i = 1; i <= 9; i++) {
            server.data.t("proctasks").add("id", String.valueOf(2000 + i), "ins", "102", "step", "2", "sender", "lisi",
                    "sent", "2024-05-09 0" + i + ":00", "handler", "zhangsan");
        }
        ProcessActivity proc = open("zhangsan", "zs1234", "待审待签");
        waitFor(proc, "赵六的费用报销");
        ListView list = list(root(proc));
        // The first page holds eight rows plus the footer item.
        assertEquals(8, list.getAdapter().getCount() - 1);
        // The newest task, sent at 09:00, is first.
        assertEquals("2024-05-09 09:00", ((String[]) list.getAdapter().getItem(0))[2]);

        // Robolectric does not scroll by itself: the list is moved to its last item, and the idle
        // scroll state is sent to its listener, which loads the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(proc, "已经加载所有数据，共10条。");
        // All ten are loaded, and the tenth is the oldest, the original task 1003.
        assertEquals("101,1003", ((String[]) list.getAdapter().getItem(9))[5]);
    }

    @Test
    public void searchAsksTheServerAndCancelRestoresTheList() {
        ProcessActivity proc = open("lisi", "ls1234", "待审待签");
        waitFor(proc, "已经加载所有数据，共2条。");
        tapImage(proc, R.drawable.psearch);
        EditText input = (EditText) find(root(proc), "请输入关键字");
        // a hardware keyboard types into the field
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("a", input.getText().toString());
        // typing filters the rows held by content and sender
        input.setText("赵六");
        idle();
        assertTrue(rows(proc).contains("赵六的费用报销"));
        assertFalse(rows(proc).contains("张三的用车申请"));
        // Enter searches the server by title or content
        input.setText("机场");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(proc, "已经加载所有数据，共1条。");
        assertTrue(rows(proc).contains("张三的用车申请"));
        assertFalse(rows(proc).contains("赵六的费用报销"));

        // Cancel shows both rows again.
        tap(proc, "取消");
        assertTrue(rows(proc).containsAll(Arrays.asList("张三的用车申请", "赵六的费用报销")));
    }

    @Test
    public void anEmptyReplyShowsNoRows() {
        ProcessActivity proc = open("zhaoliu", "zl1234", "待审待签");
        waitFor(proc, "已经加载所有数据，共0条。");
        // The one item left is the footer.
        assertEquals(1, list(root(proc)).getAdapter().getCount());
    }

    @Test
    public void statusCodesShowAsTheirNames() {
        ProcessActivity proc = open("zhaoliu", "zl1234", "我的申请");
        waitFor(proc, "已经加载所有数据，共2条。");
        List<String> shown = rows(proc);
        // Status codes show as 未通过 and 审批中. The second row starts at index 5, so the first row
        // gives five texts, and the fifth is not checked.
        assertEquals(Arrays.asList("赵六的加班申请", "2024-05-07 18:05", "审批状态：", "未通过"), shown.subList(0, 4));
        assertEquals(Arrays.asList("赵六的费用报销", "2024-05-06 14:20", "审批状态：", "审批中"), shown.subList(5, 9));
    }

    @Test
    public void aNewTaskAnnouncedByThePollIsPutOnTopOfTheTodoList() throws Exception {
        ProcessActivity proc = open("zhangsan", "zs1234", "待审待签");
        waitFor(proc, "已经加载所有数据，共1条。");
        server.data.t("proctasks").add("id", "3001", "ins", "102", "step", "2", "sender", "lisi",
                "sent", "2024-05-09 10:00", "handler", "zhangsan");
        // The poll runs on a thread of its own and is joined, so its request has finished before
        // the list is checked.
        Thread poll = new Thread(() -> new HttpQueryV2(context).createMessage());
        poll.start();
        poll.join();
        waitFor(proc, "赵六的费用报销");
        ListView list = list(root(proc));
        // The announced task 3001 is put first, above the earlier task 1003.
        assertEquals("102,3001", ((String[]) list.getAdapter().getItem(0))[5]);
        assertEquals("101,1003", ((String[]) list.getAdapter().getItem(1))[5]);
    }

    @Test
    public void aFinishedApprovalIsTakenOffTheTodoList() {
        ProcessActivity proc = open("lisi", "ls1234", "待审待签");
        waitFor(proc, "已经加载所有数据，共2条。");
        tapRow(proc, "张三的用车申请");
        MainWebActivity web = web(proc);
        // the approval page reports that it was sent
        web.setReturnValue("refresh:ok");
        // Handing the page host's result back to the list removes the sent approval and keeps the
        // other one.
        returnResult(proc, web);
        assertFalse(rows(proc).contains("张三的用车申请"));
        assertTrue(rows(proc).contains("赵六的费用报销"));
    }
}
