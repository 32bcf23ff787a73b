/*
 * Drives the page's list selector end to end against the test server. web.selector opens a
 * CommonListActivity; rows are tapped, a number is typed into the 数量 dialog, and the picks are
 * confirmed and posted. The result is read back from the server's web_picks table, filtered by the
 * record guid, and each test uses its own guid. The pick helper repeats the whole open-pick-post
 * round so a test can start from a record that already holds picks. confirm, rows and markOf read
 * the confirmation dialog, the data-row count and a row's check mark.
 */
package net.peltevel.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.peltevel.R;
import net.peltevel.common.def.CommonListActivity;
import net.peltevel.main.MainWebActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A list defined on the server (common/def/ListConfig) opened by the page's selector
 * "xsel,key,guid", shown by CommonList, its picks posted with mpost nSel.
 */
public class ConfiguredListTest extends WebTestBase {
    private static final int CHECK = 8002; // the pick mark of a row (PickObject)
    private static final int TOTAL = 3000; // the number picked (PickObject)

    @Test
    public void aPickIsPostedAndThePageRefreshed() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2106", "办公用品领用");
        web.selector("xsel,wp01,F100");
        CommonListActivity list = awaitPicker(web);
        waitUntil("the rows", () -> find(root(list), "A4复印纸") != null);
        assertTrue(texts(root(list)).containsAll(java.util.Arrays.asList("办公用品选择", "取消", "A4复印纸", "70g 500张/包", "库存", "120")));
        // Six counts data rows only; rows subtracts the ListView's header and footer views.
        assertEquals(6, rows(list));

        tapRow(list, "A4复印纸");
        type(list, "数量", "5");
        // Two 确定 buttons are on screen here, the list's own and the quantity dialog's; tapLast
        // presses the later one to close the dialog without posting.
        tapLast(list, "确定");
        assertEquals(R.drawable.check, markOf(list, "A4复印纸"));
        // The total counts picked rows, not quantities: one row with quantity 5 shows 1.
        assertEquals("1", ((TextView) list.findViewById(TOTAL)).getText().toString());

        tap(list, "确定");
        confirm();
        // The list finishing marks a post the server accepted; a refused post leaves it open, as
        // the stock test shows.
        waitUntil("the post", list::isFinishing);
        assertEquals("明细成功选择", ShadowToast.getTextOfLatestToast());
        returnTo(web, list);
        // Once the list closes, the page is told to run doRefresh so it reloads with the new pick.
        assertEquals("javascript:doRefresh()", lastUrl(web));
        Map<String, String> pick = server.data.t("web_picks").first("guid", "F100");
        assertEquals("g01", pick.get("item"));
        assertEquals("5", pick.get("vals"));
    }

    @Test
    public void picksOfTheRecordComeBackAndCanBeChangedOrRemoved() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2106", "办公用品领用");
        pick(web, "F200", "签字笔", "10");
        pick(web, "F200", "文件夹", "2");
        // A second pick round on the same record adds a row instead of replacing the first, so the
        // record holds two.
        assertEquals(2, server.data.t("web_picks").where("guid", "F200").size());

        web.selector("xsel,wp01,F200");
        CommonListActivity list = awaitPicker(web);
        waitUntil("the rows", () -> find(root(list), "A4复印纸") != null);
        // the two picks are marked on their rows; no row is shown twice
        assertEquals(6, rows(list));
        assertEquals(R.drawable.check, markOf(list, "签字笔"));
        assertEquals(R.drawable.check, markOf(list, "文件夹"));
        assertEquals(R.drawable.uncheck, markOf(list, "A4复印纸"));
        assertEquals("2", ((TextView) list.findViewById(TOTAL)).getText().toString());

        tapRow(list, "签字笔");
        // Reopening a picked row shows its stored quantity, 10, in the dialog before it is
        // replaced.
        assertTrue(texts(root(list)).contains("10"));
        type(list, "数量", "12");
        tapLast(list, "确定");
        tapRow(list, "文件夹");
        // 移除 in the quantity dialog unpicks the row and clears its mark.
        tapLast(list, "移除");
        assertEquals(R.drawable.uncheck, markOf(list, "文件夹"));
        tap(list, "确定");
        confirm();
        waitUntil("the post", list::isFinishing);

        List<Map<String, String>> picks = server.data.t("web_picks").where("guid", "F200");
        // After the post, only the changed pick remains on the server: item g02 with the new
        // quantity, while the removed one is deleted too.
        assertEquals(1, picks.size());
        assertEquals("g02", picks.get(0).get("item"));
        assertEquals("12", picks.get(0).get("vals"));
    }

    @Test
    public void aTapOnTheSearchBarRowLeavesTheListWorking() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2106", "办公用品领用");
        web.selector("xsel,wp01,F500");
        CommonListActivity list = awaitPicker(web);
        waitUntil("the rows", () -> find(root(list), "A4复印纸") != null);
        // The search bar can be tapped like a row; the checks that follow show the list still
        // picks and counts rows afterwards.
        tapRow(list, "请输入关键字");

        tapRow(list, "文件夹");
        type(list, "数量", "3");
        tapLast(list, "确定");
        assertEquals(R.drawable.check, markOf(list, "文件夹"));
        assertEquals("1", ((TextView) list.findViewById(TOTAL)).getText().toString());
    }

    @Test
    public void moreThanTheStockIsRefusedAndTheListStaysOpen() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2106", "办公用品领用");
        web.selector("xsel,wp01,F300");
        CommonListActivity list = awaitPicker(web);
        waitUntil("the rows", () -> find(root(list), "订书机") != null);
        tapRow(list, "订书机");
        type(list, "数量", "16");
        tapLast(list, "确定");
        tap(list, "确定");
        confirm();
        waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message names the item and its limit of 15, since 16 was asked for.
        assertEquals("提交失败：订书机超出可选数量15", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        // A refused post stores nothing for the record.
        assertTrue(server.data.t("web_picks").where("guid", "F300").isEmpty());
        // the user may correct it and post again
        assertTrue(find(root(list), "确定").isEnabled());
    }

    @Test
    public void theDefinitionIsLoadedOnceAndAnUnknownOneOpensNothing() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2106", "办公用品领用");
        web.selector("xsel,wp01,F400");
        CommonListActivity first = awaitPicker(web);
        waitUntil("the rows", () -> find(root(first), "A4复印纸") != null);
        first.finish();

        // a later change on the server is not fetched again while the app runs
        Map<String, String> def = server.data.t("web_listdefs").first("key", "wp01");
        // The stored definition of wp01 is edited in place on the server. The second open still
        // shows the old title, so the app keeps the definition it fetched first.
        def.put("xml", def.get("xml").replace("办公用品选择", "其他"));
        web.selector("xsel,wp01,F400");
        CommonListActivity second = picker(web);
        assertTrue(texts(root(second)).contains("办公用品选择"));

        web.selector("xsel,xx99,F400");
        // Two seconds of idling with short sleeps gives any background fetch for the unknown key
        // time to finish before checking that no activity was started. An interrupt ends the test
        // without that final check.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertNull(Shadows.shadowOf(web).peekNextStartedActivity());
    }

    /** Picks one row with a number in the list of the record, and posts it. */
    private void pick(MainWebActivity web, String guid, String name, String number) {
        web.selector("xsel,wp01," + guid);
        CommonListActivity list = awaitPicker(web);
        waitUntil("the rows", () -> find(root(list), name) != null);
        tapRow(list, name);
        type(list, "数量", number);
        tapLast(list, "确定");
        tap(list, "确定");
        confirm();
        waitUntil("the post", list::isFinishing);
        returnTo(web, list);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认当前选择吗？", Shadows.shadowOf(dialog).getTitle().toString());
        // Pressing the positive button sends the post; idle then runs the main-thread work this
        // queues.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The number of data rows the list holds. */
    private static int rows(CommonListActivity list) {
        ListView view = list.findViewById(9001);
        // The adapter count includes the ListView's header and footer views, so both are
        // subtracted.
        return view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    private static int markOf(CommonListActivity list, String name) {
        ImageView mark = row(list, name).findViewById(CHECK);
        // The mark is identified by the resource id its drawable was created from, which callers
        // compare with R.drawable.check or R.drawable.uncheck.
        return Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId();
    }
}
