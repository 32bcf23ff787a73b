package net.peltevel.view.calendar;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The month grid of the date picker: which cell is which day at the month's boundaries.
 */
@RunWith(RobolectricTestRunner.class)
public class ChyCalendarTest {

    @Test
    public void tapsPickOnlyTheDaysOfTheMonth() {
        // September 2024 starts on a Sunday and ends on a Monday: six rows, one day in the first
        // and one in the last
        List<Integer> days = new ArrayList<>();
        ChyCalendar september = grid("2024年09月", days);
        tapDay(september, 20, 6, 1, 6);
        tapDay(september, 20, 6, 1, 7);
        tapDay(september, 20, 6, 2, 1);
        tapDay(september, 20, 6, 6, 1);
        tapDay(september, 20, 6, 6, 2);
        assertEquals(Arrays.asList(1, 2, 30), days);

        // February 2021 starts on a Monday and fills exactly four rows
        days.clear();
        ChyCalendar february = grid("2021年02月", days);
        tapDay(february, 20, 4, 4, 7);
        tapDay(february, 20, 4, 1, 1);
        assertEquals(Arrays.asList(28, 1), days);

        // the leap February 2024 starts on a Thursday: its 29th is the fourth cell of row five
        days.clear();
        ChyCalendar leap = grid("2024年02月", days);
        tapDay(leap, 20, 5, 1, 3);
        tapDay(leap, 20, 5, 5, 4);
        tapDay(leap, 20, 5, 5, 5);
        assertEquals(Collections.singletonList(29), days);
    }

    /** A month grid as the picker builds it (20 px month title, no week line), 700 px wide. */
    private static ChyCalendar grid(String month, List<Integer> days) {
        ChyCalendar calendar = new ChyCalendar(RuntimeEnvironment.getApplication());
        calendar.setTitleHeight(20);
        calendar.setNotShowWeek();
        calendar.initMonthData(month);
        calendar.setOnCalendarListener(new ChyCalendar.OnCalendarListener() {
            @Override
            public void onWeekClick(int week, String monthStr) {
            }

            @Override
            public void onDayClick(int year, int m, int day) {
                days.add(day);
            }
        });
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendar.layout(0, 0, 700, calendar.getMeasuredHeight());
        return calendar;
    }

    /**
     * Taps the middle of a cell (rows and columns from 1) of a month grid of that many rows under
     * a title of that height, as a finger would.
     */
    public static void tapDay(ChyCalendar calendar, int title, int rows, int row, int column) {
        float rowHeight = (calendar.getMeasuredHeight() - title) / (float) rows;
        float x = calendar.getMeasuredWidth() / 7f * (column - 0.5f);
        float y = title + rowHeight * (row - 0.5f);
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
