/*
 * Robolectric tests of the feedback list reached from the Me tab: paging on scroll, the new-entry
 * form, the reload after the form returns, opening a row, and searching on the server. The list is
 * read through its adapter. Each row is a String[] whose element 0 holds the author and element 2
 * the content, as the assertions use them. Pages the list opens are built from the recorded intent
 * instead of being started, and their results are fed back with receiveResult.
 */
package net.peltevel.my;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import net.peltevel.activity.FeedbackListActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends MeTestBase {

    private FeedbackListActivity feedback() {
        MainPageActivity main = meTab();
        tap(main, "意见\n反馈");
        FeedbackListActivity list = next(main);
        // The first page arrives from the server asynchronously.
        waitUntil("rows", () -> rows(list).size() > 0);
        return list;
    }

    private static ListView listView(Activity activity) {
        // The list is found by view id 9001, so a change of that id breaks every helper here.
        return (ListView) activity.findViewById(9001);
    }

    /** The rows the list holds (header and footer left out). */
    private static List<String[]> rows(Activity activity) {
        ListView list = listView(activity);
        List<String[]> rows = new ArrayList<>();
        // getCount includes header and footer views. With 1 header, 8 items and 1 footer it is 10,
        // and i runs from 1 to 8.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add((String[]) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** The finger leaves the list scrolled to its end. */
    private static void scrollToEnd(Activity activity) {
        ListView list = listView(activity);
        list.setSelection(list.getCount() - 1);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        // setSelection moves to the last position and layout applies it at the list's current
        // size. The idle scroll state then goes to the list's own scroll listener, which is what
        // asks for the next page in these tests.
        Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The page the list opened for result; created only (not laid out: under Robolectric
     * MainWebActivity's layout listener keeps asking for another layout of its WebView).
     */
    private static MainWebActivity webPage(Activity from) {
        // peek leaves the recorded intent in place; the first test later takes the same intent
        // with getNextStartedActivityForResult.
        Intent intent = Shadows.shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(MainWebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainWebActivity.class, intent).create().get();
    }

    @Test
    public void listPagesNewOpensFormAndSubmittedFeedbackShows() {
        FeedbackListActivity list = feedback();
        // The first page holds 8 rows, and the second page adds one more for 9 in all.
        assertEquals(8, rows(list).size());
        assertEquals("消息推送的提示音希望可以自定义。", rows(list).get(0)[2]);
        assertTrue(texts(root(list)).containsAll(java.util.Arrays.asList("意见反馈", "新增", "王五", "销售经理", "2024-05-15 13:10", "未处理")));
        scrollToEnd(list);
        waitUntil("second page", () -> rows(list).size() == 9);
        waitUntil("end", () -> find(root(list), "已经加载所有数据，共9条。") != null);

        tap(list, "新增");
        MainWebActivity form = webPage(list);
        WebParameter p = TempSaveObject.webParameter;
        assertEquals("gettemplate.jsp?temp_Id=2033", p.getUrl());
        assertEquals("意见提交", p.getTitle());
        assertEquals("提交", p.getRightButtonName());
        assertEquals("submitForm();", p.getRightButtonJs());

        // the form page saves the feedback at the server, then tells the app to refresh
        server.data.t("feedback").add("id", "10", "guid", "FB0010", "user", "zhangsan", "content", "希望增加夜间模式。",
                "time", "2024-06-01 09:00", "replied", "0");
        // The page reads "refresh:ok" and finishes with result code 2016, which the list answers
        // by reloading.
        form.setReturnValue("refresh:ok");
        assertEquals(2016, Shadows.shadowOf(form).getResultCode());
        Shadows.shadowOf(list).receiveResult(Shadows.shadowOf(list).getNextStartedActivityForResult().intent, 2016, null);
        waitUntil("reloaded", () -> "希望增加夜间模式。".equals(rows(list).get(0)[2]));
        // After the reload the new row comes first and the list is back to a single page of 8.
        assertEquals(8, rows(list).size());
        scrollToEnd(list);
        waitUntil("second page after the reload", () -> rows(list).size() == 10);
        waitUntil("end after the reload", () -> find(root(list), "已经加载所有数据，共10条。") != null);
    }

    @Test
    public void rowOpensItsDetailAndSearchAsksServerByName() {
        FeedbackListActivity list = feedback();
        TextView first = find(root(list), "消息推送的提示音希望可以自定义。");
        click(first);
        webPage(list);
        // The detail URL carries the guid of the row that was tapped.
        assertEquals("gettemplate.jsp?temp_Id=2035&guid=FB0009", TempSaveObject.webParameter.getUrl());
        assertEquals("留言反馈", TempSaveObject.webParameter.getTitle());
        assertNull(TempSaveObject.webParameter.getRightButtonName());

        tap(list, "请输入关键字");
        TextView input = find(root(list), "请输入关键字");
        input.setText("李四");
        // Pressing and releasing Enter on the input starts the search.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // the oldest row was not loaded yet: found by the server, not by the local filter
        waitUntil("search", () -> find(root(list), "考勤页面能否增加按月导出的功能？") != null);
        assertEquals(3, rows(list).size());
        // Every matching row has the same author.
        for (String[] row : rows(list)) assertEquals("李四", row[0]);
        assertTrue(texts(root(list)).containsAll(java.util.Arrays.asList("已回复", "未处理")));

        tap(list, "取消");
        // Cancelling restores the first page of 8 rows.
        assertEquals(8, rows(list).size());
    }
}
