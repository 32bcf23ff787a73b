/*
 * Checks the personal attendance month view. The marks of each day are read by reflection from the
 * private attendData map of the AttendCalendar view, and days are tapped by working out touch
 * coordinates in the month grid from the view's size. Header and detail texts are read through
 * view ids with byId. All expected days are counted back from serverDay, so the data set's signs
 * land on fixed offsets from it.
 */
package net.peltevel.attend;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.peltevel.attend.view.AttendCalendar;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyAttendTest extends AttendTestBase {

    /** The month calendar marks each day's state from the signs, a tapped day shows its signs, the header the leave balances. */
    @Test
    public void calendarShowsTheDaysAndBalances() throws Exception {
        // Fixing the server clock on serverDay puts the data set's signs at known offsets from the
        // server's today.
        serverTime(9, 0);
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "我的考勤");
        MyAttendActivity my = next(main);
        // The wait ends once the first balance text ends with "/16.0", which shows the header has
        // loaded.
        waitUntil("loaded", () -> byId(my, 3100).getText().toString().endsWith("/16.0"));
        assertTrue(byId(my, 3101).getText().toString().endsWith("/40.0"));
        assertEquals("调休", byId(my, 3202).getText().toString());
        assertEquals("日考勤(标准班  08:30-17:30)", byId(my, 3002).getText().toString());
        LocalDate today = serverDay();
        Map<Integer, String> marks = marks(my);
        assertEquals("班,LO", marks.get(today.minusDays(1).getDayOfMonth()));
        // the approved clock-in correction fills the missing sign-out
        assertEquals("班,OO", marks.get(today.minusDays(3).getDayOfMonth()));
        assertEquals("班", marks.get(today.getDayOfMonth()));

        // If the device's day of month equals the day before the server day, two days back is
        // tapped, else one. Example: server day the 12th and device on the 11th taps the 10th; on
        // any other device day it taps the 11th.
        LocalDate day = today.minusDays(LocalDate.now().getDayOfMonth() == today.minusDays(1).getDayOfMonth() ? 2 : 1);
        tapDay(my, day);
        // The expected sign-in and sign-out times depend on which of the two days was tapped.
        String expected = day.equals(today.minusDays(1)) ? "08:41  17:36" : "08:22  17:31";
        waitUntil("day shown", () -> (byId(my, 3403).getText() + "  " + byId(my, 3406).getText()).equals(expected));
        if (day.equals(today.minusDays(1))) assertEquals("迟到", byId(my, 3501).getText().toString());
    }

    /** The previous month comes with its own marks: an approved leave marks its workday H. */
    @Test
    public void previousMonthShowsLeave() throws Exception {
        serverTime(9, 0);
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "我的考勤");
        MyAttendActivity my = next(main);
        waitUntil("loaded", () -> marks(my).size() > 0);
        View title = byId(my, 4000);
        // The first child beside the month title is the control that goes back one month.
        click(((ViewGroup) title.getParent()).getChildAt(0));
        // The second Thursday is always between the 8th and the 14th, so 20 days back always lands
        // in the previous month.
        LocalDate leaveDay = serverDay().minusDays(20);
        waitUntil("previous month", () -> byId(my, 4000).getText().toString().equals(leaveDay.getYear() + "年" + leaveDay.getMonthValue() + "月"));
        assertEquals("班,H", marks(my).get(leaveDay.getDayOfMonth()));
    }

    /** The drop menu's 外勤签到 opens the field sign-in through the home page. */
    @Test
    public void dropMenuOpensFieldSignIn() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "我的考勤");
        MyAttendActivity my = next(main);
        tap(my, "+");
        tap(my, "外勤签到");
        assertEquals(OuterAttendActivity.class, next(my).getClass());
    }

    /**
     * Returns an empty map when the calendar has no data yet, so waits on size() or get() poll
     * instead of failing. A reflection failure becomes an AssertionError, which fails the test.
     */
    @SuppressWarnings("unchecked")
    static Map<Integer, String> marks(MyAttendActivity my) {
        try {
            Field field = AttendCalendar.class.getDeclaredField("attendData");
            field.setAccessible(true);
            Map<Integer, String> data = (Map<Integer, String>) field.get(root(my).findViewById(4001));
            return data == null ? new java.util.HashMap<>() : data;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger on the day's cell of the month grid (Monday first, square cells under the week header). */
    static void tapDay(MyAttendActivity my, LocalDate day) {
        View calendar = root(my).findViewById(4001);
        // Cells are square with a width of one seventh of the view; the space above the day rows
        // is the week header.
        int cell = calendar.getWidth() / 7;
        LocalDate first = day.withDayOfMonth(1);
        int firstIndex = first.getDayOfWeek().getValue() - 1;
        // The row count is rounded up. Example: a month that starts on a Wednesday (index 2) with
        // 31 days needs (2 + 31 + 6) / 7 = 5 rows, and its 12th has index 13, which is column 6 of
        // row 1.
        int rows = (firstIndex + first.lengthOfMonth() + 6) / 7;
        float weekHeight = calendar.getHeight() - rows * cell;
        int index = firstIndex + day.getDayOfMonth() - 1;
        float x = (index % 7) * cell + cell / 2f, y = weekHeight + (index / 7) * cell + cell / 2f;
        // A down and an up at the same point, 10 ms apart, make one tap; idle then runs what the
        // tap posted.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
