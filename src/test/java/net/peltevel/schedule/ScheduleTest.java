/*
 * Checks the schedule calendar, its entry detail and the new-entry form against the server's
 * schedules table and its month handler "sc01". Dates are built relative to today: day() gives the
 * text the form's time fields show, and key() gives the day key of the calendar's dataList, whose
 * values are the day's entry counts. Most tests open the calendar with calendar(), open an entry
 * with detail(), then hand the finished child's result back with returnTo so that the calendar
 * reloads before its state text is read. Some tests add rows, remove rows or wrap the month
 * handler before or while the calendar loads, so the order of those steps matters.
 */
package net.peltevel.schedule;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.peltevel.activity.SelectUserActivity;
import net.peltevel.office.OfficeTestBase;

import oaserver.OaServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScheduleTest extends OfficeTestBase {

    /** "yyyy-MM-dd HH:mm" of today plus days. */
    private static String day(int days, String time) {
        // day(0, "09:00") is today's date as yyyy-MM-dd followed by " 09:00", and day(1, "18:00")
        // is tomorrow at 18:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + time;
    }

    /** The calendar's key of a day: "y-m-d" without zero padding. */
    private static String key(Calendar c) {
        // Calendar months are zero-based, so 1 is added. With no padding, month 3 day 5 ends in
        // "-3-5", not "-03-05", which must match the calendar's own keys.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    private MyScheduleActivity calendar() {
        MyScheduleActivity sch = open("zhangsan", "zs1234", "日程安排");
        // The calendar counts as ready only once an entry known to fall on today has shown.
        waitUntil("today's entries", () -> texts(root(sch)).contains("年度预算评审"));
        return sch;
    }

    private SchDetailActivity detail(MyScheduleActivity sch, String title) {
        touch(sch, find(root(sch), title));
        SchDetailActivity detail = next(sch);
        // The title alone would never show for an entry removed from the server, so the wait also
        // accepts the no-longer-exists text.
        waitUntil("detail", () -> texts(root(detail)).contains(title) || texts(root(detail)).contains("当前记录已经不存在"));
        return detail;
    }

    /** The state text shown beside an entry of the day's list. */
    private static String state(MyScheduleActivity sch, String title) {
        // An entry's state text is the third child, index 2, of the view group that holds its
        // title.
        ViewGroup entry = (ViewGroup) find(root(sch), title).getParent();
        return ((TextView) entry.getChildAt(2)).getText().toString();
    }

    private static void menu(SchDetailActivity detail, String item) {
        // After clicking view 2999, the menu is the latest popup window that the application
        // shadow recorded, and the item is clicked inside its content view.
        click(detail.findViewById(2999));
        PopupWindow menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(find(menu.getContentView(), item));
    }

    @Test
    public void calendarShowsTheUsersEntriesOfTheDayAndFiltersTheRemindedOnes() {
        MyScheduleActivity sch = calendar();
        List<String> shown = texts(root(sch));
        assertTrue(shown.toString(), shown.containsAll(asList("季度预算编制", "年度预算评审", "提醒中")));
        assertFalse("another user's entry", shown.contains("办公用品采购"));
        // two entries today, one being reminded: the day's dot count is negative
        assertEquals(Integer.valueOf(-2), sch.dataList.get(key(Calendar.getInstance())));

        // View 5009 is clicked twice: the first click shows only reminded entries, and the second
        // brings all entries back.
        click(sch.findViewById(5009));
        waitUntil("only reminded entries", () -> !texts(root(sch)).contains("季度预算编制"));
        assertTrue(texts(root(sch)).contains("年度预算评审"));
        click(sch.findViewById(5009));
        waitUntil("all entries again", () -> texts(root(sch)).contains("季度预算编制"));
    }

    @Test
    public void aTapOnAnEntryWithAFewPixelsOfJitterOpensIt() {
        MyScheduleActivity sch = calendar();
        Rect shown = new Rect();
        find(root(sch), "季度预算编制").getGlobalVisibleRect(shown);
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        long t = SystemClock.uptimeMillis();
        // A move of 2 pixels between down and up must still count as a tap that opens the entry.
        sch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sch.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + 2, y + 2, 0));
        sch.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 2, y + 2, 0));
        idle();
        SchDetailActivity detail = next(sch);
        waitUntil("detail", () -> texts(root(detail)).contains("编制下季度部门预算"));
    }

    @Test
    public void newScheduleIsSavedWithItsTrackerAndShownOnItsDay() {
        MyScheduleActivity sch = calendar();
        tap(sch, "新建");
        NewScheduleActivity form = next(sch);
        // The start field, view 3002, is prefilled with today at 09:00.
        assertEquals(day(0, "09:00"), ((TextView) form.findViewById(3002)).getText().toString());
        type(form, "请输入日程标题", "客户回访");
        ((TextView) form.findViewById(3003)).setText(day(1, "18:00"));
        tap(form, " 重要");
        tap(form, "提醒方式");
        tapRow(form, "1小时");
        assertTrue(texts(root(form)).contains("提前1小时"));

        click(form.findViewById(1003));
        SelectUserActivity picker = next(form);
        waitUntil("departments", () -> find(root(picker), "销售部(2)") != null);
        tapRow(picker, "销售部(2)");
        ViewGroup row = (ViewGroup) find(root(picker), "王五").getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Within 王五's row, only ImageViews tagged with an Integer are clicked, and the check
            // after returning shows 王五 chosen as tracker.
            if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).getTag() instanceof Integer) click(row.getChildAt(i));
        }
        tap(picker, "确定");
        // returnTo asserts that the picker is finishing, then passes its result code and intent to
        // the form.
        returnTo(form, picker);
        assertTrue(texts(root(form)).contains("王五"));

        tap(form, "保存");
        waitUntil("saved", form::isFinishing);
        returnTo(sch, form);
        // The entry has an alert set, so the reloaded day shows it as 提醒中.
        assertEquals("提醒中", state(sch, "客户回访"));
        assertEquals("成功创建日程安排", ShadowToast.getTextOfLatestToast());

        SchDetailActivity detail = detail(sch, "客户回访");
        assertTrue(texts(root(detail)).toString(), texts(root(detail)).containsAll(asList("重要", "提前1小时", "王五", "本人及跟踪人")));
    }

    @Test
    public void completingAnEntryMarksItDoneAndDeletingRemovesIt() {
        MyScheduleActivity sch = calendar();
        SchDetailActivity detail = detail(sch, "季度预算编制");
        assertTrue(texts(root(detail)).toString(), texts(root(detail)).containsAll(asList("编制下季度部门预算", "一般", "无", "李四")));
        menu(detail, "完成日程");
        tap(detail, "提交");
        waitUntil("closed", detail::isFinishing);
        returnTo(sch, detail);
        assertEquals("已完成", state(sch, "季度预算编制"));

        SchDetailActivity done = detail(sch, "季度预算编制");
        assertTrue(texts(root(done)).toString().contains("完成时间："));
        menu(done, "删除日程");
        // Deleting asks for confirmation, and the dialog's positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", done::isFinishing);
        returnTo(sch, done);
        assertFalse(texts(root(sch)).contains("季度预算编制"));
        assertNull(server.data.t("schedules").first("title", "季度预算编制"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void completingAnEntryTheNewFilterLeftOutKeepsTheCalendarWorking() throws Exception {
        MyScheduleActivity sch = calendar();
        // the reminded-only reply arrives only after the user has opened an entry it leaves out
        Field lists = OaServer.class.getDeclaredField("lists");
        lists.setAccessible(true);
        OaServer.Handler month = ((Map<String, OaServer.Handler>) lists.get(server)).get("sc01");
        CountDownLatch opened = new CountDownLatch(1);
        server.list("sc01", r -> {
            // await has a 60 second bound, so the handler goes on even if countDown is never
            // reached.
            opened.await(60, TimeUnit.SECONDS);
            return month.handle(r);
        });
        click(sch.findViewById(5009));
        SchDetailActivity detail = detail(sch, "季度预算编制");
        opened.countDown();
        waitUntil("only reminded entries", () -> !texts(root(sch)).contains("季度预算编制"));
        menu(detail, "完成日程");
        tap(detail, "提交");
        waitUntil("closed", detail::isFinishing);
        returnTo(sch, detail);
        // Completing an entry that is no longer in the filtered list must neither close the
        // calendar nor drop the reminded entry's state.
        assertFalse(sch.isFinishing());
        assertEquals("提醒中", state(sch, "年度预算评审"));
    }

    @Test
    public void entryAcrossTheMonthEndCountsOnItsDaysInBothMonths() {
        Calendar last = Calendar.getInstance();
        // last is the last day of this month, first is the next day in the following month, and
        // mid is the 15th of that following month.
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        Calendar first = (Calendar) last.clone();
        first.add(Calendar.DATE, 1);
        Calendar mid = (Calendar) first.clone();
        mid.set(Calendar.DAY_OF_MONTH, 15);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // S90 runs from last at 20:00 to first at 08:00, so it falls on a day in each month.
        server.data.t("schedules").add("id", "S90", "user", "zhangsan", "title", "跨月值班", "start", f.format(last.getTime()) + " 20:00",
                "end", f.format(first.getTime()) + " 08:00", "level", "0", "alert", "0", "status", "0");
        server.data.t("schedules").add("id", "S91", "user", "zhangsan", "title", "月中例会", "start", f.format(mid.getTime()) + " 09:00",
                "end", "", "level", "0", "alert", "0", "status", "0");
        MyScheduleActivity sch = calendar();
        // With alert "0" the count is a plain positive 1, and only this month is loaded at first.
        assertEquals(Integer.valueOf(1), sch.dataList.get(key(last)));
        assertNull("the next month is not loaded yet", sch.dataList.get(key(mid)));

        ViewGroup title = (ViewGroup) sch.findViewById(4000).getParent();
        // The third child of the title's parent moves to the next month, and the wait holds until
        // that month's keys appear.
        click(title.getChildAt(2));
        waitUntil("next month", () -> sch.dataList.get(key(mid)) != null);
        // The title text is stripped up to 年, leaving the month number followed by 月.
        assertEquals((first.get(Calendar.MONTH) + 1) + "月", ((TextView) sch.findViewById(4000)).getText().toString().replaceAll(".*年", ""));
        // The same S90 row also counts 1 on the first day of the next month.
        assertEquals(Integer.valueOf(1), sch.dataList.get(key(first)));
    }

    @Test
    public void aMonthLoadedBeforeAFilterChangeIsLoadedAgainWhenShownOnceMore() {
        // a15 and b15 are the 15th of this month and of the next one. S93 on b15 has status "9",
        // so it drops out under the filter that view 5001 selects.
        Calendar a15 = Calendar.getInstance();
        a15.set(Calendar.DAY_OF_MONTH, 15);
        Calendar b15 = (Calendar) a15.clone();
        b15.add(Calendar.MONTH, 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        server.data.t("schedules").add("id", "S92", "user", "zhangsan", "title", "本月例会", "start", f.format(a15.getTime()) + " 09:00",
                "end", "", "level", "0", "alert", "0", "status", "0");
        server.data.t("schedules").add("id", "S93", "user", "zhangsan", "title", "下月例会", "start", f.format(b15.getTime()) + " 09:00",
                "end", "", "level", "0", "alert", "0", "status", "9");
        MyScheduleActivity sch = calendar();
        ViewGroup title = (ViewGroup) sch.findViewById(4000).getParent();
        click(title.getChildAt(2));
        waitUntil("next month", () -> sch.dataList.get(key(b15)) != null);

        click(sch.findViewById(5001));
        // Once the filter is set, b15's key leaves the map, which shows that the shown month was
        // loaded again.
        waitUntil("only unfinished entries", () -> sch.dataList.get(key(b15)) == null);
        // The second child goes back one month. This month was loaded before the filter change,
        // yet its key must come back, so it is loaded again instead of reused.
        click(title.getChildAt(1));
        waitUntil("this month's entries again", () -> sch.dataList.get(key(a15)) != null);
    }

    @Test
    public void endTimeNotAfterTheStartIsRefusedAndNothingIsSaved() {
        MyScheduleActivity sch = calendar();
        tap(sch, "新建");
        NewScheduleActivity form = next(sch);
        type(form, "请输入日程标题", "同一时刻");
        tap(form, "请选择结束时间(可选)");
        DialogFragment picker = (DialogFragment) form.getFragmentManager().findFragmentByTag("calendar");
        // Confirming the fragment tagged "calendar" with no change sets the end time equal to the
        // start, today at 09:00.
        click(find(picker.getDialog().getWindow().getDecorView(), "确定"));
        assertEquals(day(0, "09:00"), ((TextView) form.findViewById(3003)).getText().toString());
        tap(form, "保存");
        // An end time equal to the start is refused with a toast, the form stays open and no row
        // is saved.
        assertEquals("日程结束时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(server.data.t("schedules").first("title", "同一时刻"));
    }

    @Test
    public void changingTheAlertPeriodRemindsTheEntryInTheCalendar() {
        MyScheduleActivity sch = calendar();
        SchDetailActivity detail = detail(sch, "季度预算编制");
        tap(detail, "提醒方式");
        tapRow(detail, "2小时");
        // Picking 2小时 posts alert "2" for S1, and the detail then sets result code 2002 for the
        // calendar.
        waitUntil("posted", () -> "2".equals(server.data.t("schedules").first("id", "S1").get("alert")));
        waitUntil("result", () -> org.robolectric.Shadows.shadowOf(detail).getResultCode() == 2002);
        assertTrue(texts(root(detail)).contains("提前2小时"));
        tap(detail, "返回");
        returnTo(sch, detail);
        assertEquals("提醒中", state(sch, "季度预算编制"));
    }

    @Test
    public void anEntryDeletedElsewhereShowsThatItNoLongerExists() {
        MyScheduleActivity sch = calendar();
        // S1 is removed from the server data after the calendar shows it, so opening it finds no
        // record.
        server.data.t("schedules").rows.remove(server.data.t("schedules").first("id", "S1"));
        SchDetailActivity detail = detail(sch, "季度预算编制");
        assertTrue(texts(root(detail)).contains("当前记录已经不存在"));
    }
}
