/*
 * Drives the work communication screen against the test server and its fixed sheets. It covers the
 * list, opening a sheet in the web page host, the 强制返回 action through its pop-up and confirm
 * dialog, and the trace screen. It also covers the new-sheet form, the class filter menu and
 * keyword search. Each test opens the home tile afresh as a given user. It then moves from screen
 * to screen with inherited helpers that start the next activity and hand results back.
 */
package net.peltevel;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.peltevel.activity.GtdActivity;
import net.peltevel.activity.TaskTraceActivity;
import net.peltevel.main.MainWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 工作沟通 (work communication sheets): the list of the sheets the user sent or takes part
 * in, a new sheet, the sheet's page with trace and 强制返回, the class filter and search.
 */
public class GtdTest extends ProcTestBase {

    @Test
    public void theSendersSheetIsForcedBackAndOpensAsAnApproval() {
        GtdActivity gtd = open("zhangsan", "zs1234", "工作沟通");
        // Waiting for the footer with the count means rows() reads a fully loaded list; this user
        // has two sheets.
        waitFor(gtd, "已经加载所有数据，共2条。");
        List<String> shown = rows(gtd);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("关于五月销售例会安排", "张三", "工作安排", "2024-05-06 16:00", "审",
                "办公用品申领流程调整", "李四", "信息通报", "通")));

        tapRow(gtd, "关于五月销售例会安排");
        MainWebActivity web = web(gtd);
        // The sheet page is loaded from the template page with the tapped sheet's guid in its
        // query.
        assertTrue(loaded(web), loaded(web).endsWith("/gettemplate.jsp?temp_Id=2046&guid=G0107"));
        // the page offers the action while the sheet has open steps
        web.addActionBtn("107");
        idle();
        tapImage(web, R.drawable.act);
        tapPopup("强制返回");
        // The dialog asks for confirmation before unfinished tasks are cancelled; once the
        // positive button is pressed, the page host closes when the force-back goes through.
        assertEquals("确认取消未完成任务并强制返回吗？", dialogTitle());
        confirm();
        waitUntil("the sheet forced back", web::isFinishing);
        // Handing the closed page's result back to the list makes it open the same sheet again,
        // now as an approval page.
        returnResult(gtd, web);

        MainWebActivity approval = web(gtd);
        assertTrue(loaded(approval), loaded(approval).endsWith("/fetch/wftodo.jsp?para=107,1020"));
        tapImage(approval, R.drawable.plist);
        TaskTraceActivity trace = next(approval);
        waitFor(trace, "当前：提交申请");
        // After the force-back, the trace lists the force-back step, a read step and an unhandled
        // step, and the current step is back at submission.
        assertTrue(rows(trace).toString(), rows(trace).containsAll(Arrays.asList("沟通处理：强制返回", "沟通处理：已阅", "未处理")));
    }

    @Test
    public void aNewSheetOpensTheFormWithSend() {
        GtdActivity gtd = open("zhangsan", "zs1234", "工作沟通");
        tap(gtd, "新增");
        MainWebActivity web = web(gtd);
        assertTrue(loaded(web), loaded(web).endsWith("/gettemplate.jsp?temp_Id=2072"));
        assertTrue(texts(root(web)).contains("新建沟通单"));
        tap(web, "发送");
        // The send button runs a script in the page rather than posting anything itself, so the
        // last loaded URL is that javascript: call.
        assertEquals("javascript:try{sendNew();}catch(e){}", loaded(web));
    }

    @Test
    public void anotherUsersSheetOpensWithTheTraceOnly() {
        GtdActivity gtd = open("zhangsan", "zs1234", "工作沟通");
        waitFor(gtd, "办公用品申领流程调整");
        tapRow(gtd, "办公用品申领流程调整");
        MainWebActivity web = web(gtd);
        // Another user's sheet shows no act image, so this user cannot force it back and can only
        // open its trace.
        assertEquals(null, image(root(web), R.drawable.act));
        tapImage(web, R.drawable.plist);
        TaskTraceActivity trace = next(web);
        // The trace screen receives the sheet's numeric id as its id extra.
        assertEquals("108", trace.getIntent().getStringExtra("id"));
        waitFor(trace, "流程结束（已通过）");
    }

    @Test
    public void aSheetWithoutOpenStepsCannotBeForcedBack() {
        // The second user takes part in only one sheet, so the count is 1.
        GtdActivity gtd = open("lisi", "ls1234", "工作沟通");
        waitFor(gtd, "已经加载所有数据，共1条。");
        assertFalse("lisi takes no part in it", rows(gtd).contains("关于五月销售例会安排"));
        tapRow(gtd, "办公用品申领流程调整");
        MainWebActivity web = web(gtd);
        web.addActionBtn("108");
        idle();
        tapImage(web, R.drawable.act);
        tapPopup("强制返回");
        confirm();
        // The server's answer comes back as a toast, and the page stays open.
        waitUntil("the answer", () -> "没有未完成的任务".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(web.isFinishing());
    }

    @Test
    public void theClassFilterAsksTheServerForOneClass() {
        GtdActivity gtd = open("zhangsan", "zs1234", "工作沟通");
        waitFor(gtd, "已经加载所有数据，共2条。");
        tapImage(gtd, R.drawable.nofilter);
        ViewGroup content = gtd.findViewById(android.R.id.content);
        // The filter menu is added as the last child of the content view, so the test takes it
        // from there.
        View menu = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Arrays.asList("所有", "工作安排", "问题反馈", "信息通报"), texts(menu));
        click(find(menu, "信息通报"));
        waitFor(gtd, "已经加载所有数据，共1条。");
        assertTrue(rows(gtd).contains("办公用品申领流程调整"));
        assertFalse(rows(gtd).contains("关于五月销售例会安排"));
        // After the reload, only that class's sheet is listed, and the chosen class shows as a
        // label.
        assertTrue(texts(root(gtd)).contains("分类：信息通报"));
    }

    @Test
    public void searchFindsSheetsByTheirText() {
        GtdActivity gtd = open("zhangsan", "zs1234", "工作沟通");
        waitFor(gtd, "已经加载所有数据，共2条。");
        tap(gtd, "请输入关键字");
        EditText input = (EditText) find(root(gtd), "请输入关键字");
        input.setText("例会");
        // The search runs on an ENTER key-up, which is dispatched after the text is typed.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(gtd, "已经加载所有数据，共1条。");
        assertTrue(rows(gtd).contains("关于五月销售例会安排"));
        assertFalse(rows(gtd).contains("办公用品申领流程调整"));
    }
}
