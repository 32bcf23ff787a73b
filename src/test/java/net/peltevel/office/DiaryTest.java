/*
 * Checks the work-diary list and its note detail screen, with the list opened by diary() as the
 * fixed test user or, in one test, by open() as the note's writer. The list holds string rows
 * whose column 0 is the writer and column 7 a comment mark. Tests cover paging, search by name,
 * and the 批示 comment flow on NoteDetailActivity, whose count heading the tests wait on. The
 * server's notereplies table backs the comments, and the list's comment mark is checked again
 * after the list is resumed.
 */
package net.peltevel.office;

import android.widget.EditText;

import net.peltevel.activity.NoteDetailActivity;
import net.peltevel.activity.NoteListActivity;
import net.peltevel.main.WebParameter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DiaryTest extends OfficeTestBase {

    /**
     * waitLoaded returns once the adapter counts more than 2 items or the end-of-data text shows.
     */
    private NoteListActivity diary() {
        NoteListActivity list = open("zhangsan", "zs1234", "工作日记");
        waitLoaded(list);
        return list;
    }

    @Test
    public void diaryListsTheNotesNewestFirstAndOpensTodaysNotePage() {
        NoteListActivity list = diary();
        // Column 0 is the writer of each note, and rows come newest first, so the same writer can
        // appear more than once.
        assertEquals(asList("王五", "李四", "张三", "赵六", "王五", "李四", "赵六", "李四"), column(list, 0));
        assertTrue(texts(root(list)).contains("拜访客户两家，跟进报价。"));
        tap(list, "录入");
        WebParameter page = page(list);
        assertEquals("fetch/editnote.jsp", page.getUrl());
        assertEquals("今日记事", page.getTitle());
        assertEquals("保存", page.getRightButtonName());
        assertEquals("submitForm();", page.getRightButtonJs());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAPageIsShort() {
        NoteListActivity list = diary();
        assertEquals(8, rows(list).size());
        // The first page holds 8 rows. Scrolling to the end asks for the next page, which holds
        // only one more row, so the footer then reports all 9 loaded.
        scrollToEnd(list);
        waitUntil("second page", () -> texts(root(list)).contains("已经加载所有数据，共9条。"));
        // Index 8 is the ninth row, and column 2 holds the note text.
        assertEquals("签订合同一份。", rows(list).get(8)[2]);
    }

    @Test
    public void searchByNameNarrowsTheListAndCancellingShowsAllAgain() {
        NoteListActivity list = diary();
        search(list, "请输入姓名", "王五");
        waitUntil("found", () -> rows(list).size() == 3);
        assertEquals(asList("王五", "王五", "王五"), column(list, 0));
        tap(list, "取消");
        // Cancelling restores all 8 rows at once, with no wait.
        assertEquals(8, rows(list).size());
    }

    @Test
    public void aCommentPostedShowsInTheDetailAndMarksTheNoteInTheList() {
        NoteListActivity list = diary();
        tapRow(list, "拜访客户两家，跟进报价。");
        NoteDetailActivity commented = next(list);
        // The detail heading carries the comment count with two leading spaces, and the test
        // matches it exactly as shown.
        waitUntil("detail", () -> texts(root(commented)).contains("  相关批示(1)"));
        assertTrue(texts(root(commented)).toString(), texts(root(commented)).containsAll(asList("工作内容:", "拜访客户两家，跟进报价。",
                "工作计划:", "准备合同草稿。", "报价要注意利润率。")));
        tap(commented, "返回");

        // Row 1 starts with mark "0" in column 7, before it has any comment.
        assertEquals("0", rows(list).get(1)[7]);
        tapRow(list, "整理行政制度文件，安排会议室。");
        NoteDetailActivity detail = next(list);
        waitUntil("detail", () -> texts(root(detail)).contains("  相关批示(0)"));
        tap(detail, "批示");
        first(root(detail), EditText.class).setText("请把制度文件发各部门。");
        tap(detail, "提交");
        waitUntil("comment shown", () -> texts(root(detail)).contains("  相关批示(1)"));
        assertTrue(texts(root(detail)).containsAll(asList("请把制度文件发各部门。", "张三", "总经理")));
        tap(detail, "返回");
        // Resumes the list by hand, as returning from the detail would, so that the list's resume
        // step can turn the row's mark to "1".
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        assertEquals("1", rows(list).get(1)[7]);
    }

    @Test
    public void theWriterOfANoteCannotCommentOnIt() {
        // Logs in as the writer of the note tapped below, instead of the reviewing user.
        NoteListActivity list = open("wangwu", "ww1234", "工作日记");
        waitLoaded(list);
        tapRow(list, "拜访客户两家，跟进报价。");
        NoteDetailActivity own = next(list);
        waitUntil("own note", () -> texts(root(own)).contains("  相关批示(1)"));
        // The writer's own note shows no 批示 button at all.
        assertNull(find(root(own), "批示"));
    }

    @Test
    public void anEmptyCommentIsRefused() {
        NoteListActivity list = diary();
        tapRow(list, "拜访客户两家，跟进报价。");
        NoteDetailActivity detail = next(list);
        waitUntil("detail", () -> find(root(detail), "批示") != null);
        tap(detail, "批示");
        tap(detail, "提交");
        assertEquals("请填写批示意见", ShadowToast.getTextOfLatestToast());
        // The refused submit posts nothing, so only the one reply already in the data stays in
        // notereplies.
        assertEquals(1, server.data.t("notereplies").rows.size());
    }
}
