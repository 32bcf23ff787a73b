/*
 * Checks the calendar dialog that selectDateTime puts over a page. The dialog opens on the given
 * date and time, a tapped day or a chosen month changes the date, and 确定 or 清空 sends a
 * _calx.setDate call to the page. calendar idles and finds the dialog fragment tagged "calendar",
 * and shownMonth digs the first month grid out of its ListView. Taps on the grid go through
 * ChyCalendarTest.tapDay, so cells are hit by their position on screen.
 */
package net.peltevel.web;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.peltevel.main.MainWebActivity;
import net.peltevel.view.calendar.ChyCalendar;
import net.peltevel.view.calendar.ChyCalendarTest;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The date / time picker that pages open with selectDateTime.
 */
public class DatePickerTest extends WebTestBase {

    @Test
    public void dayTappedIsSetOnThePageWithItsTime() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2037", "出差申请");
        web.selectDateTime("2024-01-31 08:30", null);
        View dialog = calendar(web);
        assertTrue(texts(dialog).containsAll(java.util.Arrays.asList("2024年01月", "31", "08:30")));
        // January 2024 starts on a Monday: the 15th is the first cell of the third row
        ChyCalendar january = shownMonth(dialog);
        // The month title is 20 dp, converted to pixels with rounding: at density 1.5 this is 20 ×
        // 1.5 + 0.5 = 30.5, truncated to 30 px. tapDay needs that height to place the rows under
        // the title.
        ChyCalendarTest.tapDay(january, (int) (20 * january.getResources().getDisplayMetrics().density + 0.5), 5, 3, 1);
        assertTrue(texts(dialog).contains("15"));
        click(find(dialog, "确定"));
        // Only the day changes; the time 08:30 from the opening value is kept.
        assertEquals("javascript:try{_calx.setDate('2024-01-15 08:30');}catch(e){}", lastUrl(web));
    }

    @Test
    public void anotherMonthKeepsTheDayWithinItsLength() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2037", "出差申请");
        // The current year is used because the month picker opens on it.
        web.selectDateTime(year + "-01-31", null);
        View dialog = calendar(web);
        click(find(dialog, year + "年01月"));
        // the month picker opens on the current year
        click(find(dialog, "2月"));
        // February has no 31st, so the day is clamped to the month's last day: 29 in a leap year,
        // otherwise 28.
        String last = new GregorianCalendar().isLeapYear(year) ? "29" : "28";
        assertTrue(texts(dialog).containsAll(java.util.Arrays.asList(year + "年02月", last)));
        click(find(dialog, "确定"));
        // The opening value had no time, so none is sent back.
        assertEquals("javascript:try{_calx.setDate('" + year + "-02-" + last + "');}catch(e){}", lastUrl(web));
    }

    @Test
    public void aDateGivenCanBeCleared() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2037", "出差申请");
        web.selectDateTime("2024-03-07", "18:45");
        View dialog = calendar(web);
        assertTrue(texts(dialog).contains("18:45"));
        click(find(dialog, "清空"));
        // 清空 sends an empty date.
        assertEquals("javascript:try{_calx.setDate('');}catch(e){}", lastUrl(web));

        // a default time that is not hh:mm falls back to 09:00
        web.selectDateTime("", "8:30");
        dialog = calendar(web);
        assertTrue(texts(dialog).contains("09:00"));
        assertTrue(!texts(dialog).contains("清空"));
    }

    /** The calendar dialog over the page, laid out. */
    private static View calendar(MainWebActivity web) {
        idle();
        DialogFragment fragment = (DialogFragment) web.getFragmentManager().findFragmentByTag("calendar");
        assertNotNull("no calendar", fragment);
        // The dialog window's decor view is returned, so text searches cover everything shown in
        // it.
        return fragment.getDialog().getWindow().getDecorView();
    }

    /** The month grid shown first in the dialog's month list (the selected month). */
    private static ChyCalendar shownMonth(View dialog) {
        ListView months = listView(dialog);
        assertNotNull(months);
        // The first child is the first visible row of the month list; 3001 is the id of the month
        // grid inside it.
        return (ChyCalendar) months.getChildAt(0).findViewById(3001);
    }

    private static ListView listView(View view) {
        // Depth-first search returning the first ListView in child order, or null if there is
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
