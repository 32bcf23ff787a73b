/*
 * Drives the task centre through ProcTestBase helpers, reading its rows and the pages it opens in
 * MainWebActivity. The web pages' work is replayed by writing rows into the server's tasks and
 * taskexec tables. A "close:…" return value is then handed back with returnResult, after which the
 * centre reloads or opens the next page. The footer 已经加载所有数据，共N条。 is what the waits use to know
 * that a tab's list has loaded.
 */
package net.peltevel;

import net.peltevel.main.MainWebActivity;
import net.peltevel.task.TaskManageActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The task centre 任务管理 with its tabs 待接收, 我的任务 and 任务跟踪, publishing a task and
 * the task pages.
 */
public class TaskTest extends ProcTestBase {

    @Test
    public void aPublishedTaskShowsInTracking() {
        TaskManageActivity tasks = open("zhangsan", "zs1234", "任务管理");
        assertTrue(texts(root(tasks)).containsAll(Arrays.asList("任务管理", "待接收", "我的任务", "任务跟踪", "新建")));
        tap(tasks, "任务跟踪");
        // There are two tracked tasks before publishing and three after the new one is saved and
        // the page closes.
        waitFor(tasks, "已经加载所有数据，共2条。");

        tap(tasks, "新建");
        MainWebActivity web = web(tasks);
        assertTrue(loaded(web), loaded(web).endsWith("/task/newtask.jsp"));
        assertTrue(texts(root(web)).contains("任务发布"));
        // the page saves the task for wangwu and closes
        server.data.t("tasks").add("guid", "T05", "title", "拜访重点客户", "creator", "zhangsan", "created", "2024-05-09 08:00",
                "details", "本周内拜访三家重点客户。", "start", "2024-05-09", "end", "2024-05-12", "status", "2");
        // This row assigns the new task to wangwu, which is why the tracking row then names 王五.
        server.data.t("taskexec").add("task", "T05", "user", "wangwu", "state", "0", "read", "N");
        web.setReturnValue("close:T05");
        returnResult(tasks, web);
        waitFor(tasks, "已经加载所有数据，共3条。");
        assertTrue(rows(tasks).containsAll(Arrays.asList("拜访重点客户", "王五")));
    }

    @Test
    public void theHeaderSearchOpensTheSearchField() {
        TaskManageActivity tasks = open("zhangsan", "zs1234", "任务管理");
        tapImage(tasks, R.drawable.psearch);
        assertTrue(find(root(tasks), "请输入关键字").isShown());
    }

    @Test
    public void aTaskToReceiveIsConfirmedAndOpensAsMyTask() {
        TaskManageActivity tasks = open("wangwu", "ww1234", "任务管理");
        waitFor(tasks, "已经加载所有数据，共1条。");
        List<String> shown = rows(tasks);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("准备季度销售分析", "张三", "优先级：中", "2024-05-08 — 2024-05-20")));
        // The first tab shows a count of tasks to receive, here 1, which disappears once the task
        // is accepted.
        assertTrue("the count of tasks to receive", texts(root(tasks)).contains("1"));

        tapRow(tasks, "准备季度销售分析");
        MainWebActivity web = web(tasks);
        assertTrue(loaded(web), loaded(web).endsWith("/task/taskconfirm.jsp?guid=T02"));
        assertTrue(texts(root(web)).contains("任务确认"));
        // the page accepts the task and closes
        server.data.t("taskexec").where("task", "T02").stream().filter(e -> e.get("user").equals("wangwu")).findFirst().get().put("state", "1");
        // With ":1" after the guid, the centre drops the row and opens showmyexecutortask for T02;
        // with ":9" in the next test it drops the row and starts nothing.
        web.setReturnValue("close:T02:1");
        returnResult(tasks, web);
        assertFalse(rows(tasks).contains("准备季度销售分析"));
        assertFalse("no count left", texts(root(tasks)).contains("1"));
        // web(tasks) now returns the page started after the result, not the confirm page.
        MainWebActivity mine = web(tasks);
        assertTrue(loaded(mine), loaded(mine).endsWith("/task/showmyexecutortask.jsp?guid=T02"));

        tap(tasks, "我的任务");
        waitFor(tasks, "已经加载所有数据，共2条。");
        assertTrue(rows(tasks).containsAll(Arrays.asList("准备季度销售分析", "整理五月客户回访记录")));
    }

    @Test
    public void aRefusedTaskOpensNothingMore() {
        TaskManageActivity tasks = open("wangwu", "ww1234", "任务管理");
        waitFor(tasks, "准备季度销售分析");
        tapRow(tasks, "准备季度销售分析");
        MainWebActivity web = web(tasks);
        web.setReturnValue("close:T02:9");
        returnResult(tasks, web);
        assertFalse(rows(tasks).contains("准备季度销售分析"));
        assertNull(org.robolectric.Shadows.shadowOf(tasks).getNextStartedActivity());
    }

    @Test
    public void myTasksShowTheirStateAndOpenTheTaskPage() {
        TaskManageActivity tasks = open("wangwu", "ww1234", "任务管理");
        tap(tasks, "我的任务");
        waitFor(tasks, "已经加载所有数据，共1条。");
        List<String> shown = rows(tasks);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("整理五月客户回访记录", "发布人：张三", "进行中", "客户回访", "资料整理")));
        tapRow(tasks, "整理五月客户回访记录");
        MainWebActivity web = web(tasks);
        assertTrue(loaded(web), loaded(web).endsWith("/task/showmyexecutortask.jsp?guid=T01"));
        assertTrue(texts(root(web)).contains("我的任务"));
    }

    @Test
    public void trackedTasksOfferTheirStateWhileOpen() {
        TaskManageActivity tasks = open("zhangsan", "zs1234", "任务管理");
        tap(tasks, "任务跟踪");
        waitFor(tasks, "已经加载所有数据，共2条。");
        List<String> shown = rows(tasks);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("准备季度销售分析", "新创建", "整理五月客户回访记录", "进行中", "王五、赵六")));
        tapRow(tasks, "准备季度销售分析");
        MainWebActivity web = web(tasks);
        // Tracked tasks open with t=1, and on a task still open the 状态 button loads
        // javascript:pageCall() into the page.
        assertTrue(loaded(web), loaded(web).endsWith("/task/taskdetails.jsp?guid=T02&t=1"));
        tap(web, "状态");
        assertEquals("javascript:pageCall()", loaded(web));
    }

    @Test
    public void aFinishedTaskHasNoStateButton() {
        TaskManageActivity tasks = open("lisi", "ls1234", "任务管理");
        tap(tasks, "任务跟踪");
        waitFor(tasks, "已经加载所有数据，共2条。");
        assertTrue(rows(tasks).containsAll(Arrays.asList("更新办公用品台账", "已完成", "核对四月差旅报销单", "已超时")));
        tapRow(tasks, "更新办公用品台账");
        MainWebActivity web = web(tasks);
        // A task shown as 已完成 opens without a 状态 button.
        assertFalse(texts(root(web)).contains("状态"));
    }

    @Test
    public void noTasksToReceiveShowsAnEmptyListWithoutCount() {
        TaskManageActivity tasks = open("zhangsan", "zs1234", "任务管理");
        waitFor(tasks, "已经加载所有数据，共0条。");
        // With no tasks, the list adapter still holds one item, not zero.
        assertEquals(1, list(root(tasks)).getAdapter().getCount());
    }
}
