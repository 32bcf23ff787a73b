package net.peltevel.attend;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.peltevel.AppTestBase;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;

import oaserver.AttendArea;

/**
 * Attendance tests: the stand-in server's clock is fixed to the second Thursday of the device's
 * month (so the three days before it are workdays of the same month) at the time a test needs.
 */
public abstract class AttendTestBase extends AppTestBase {
    /** The head office of the stand-in's data and a customer site 5 km from it. */
    static final double HQ_LAT = 31.230416, HQ_LNG = 121.473701;
    static final double XUHUI_LAT = 31.195934, XUHUI_LNG = 121.437390;

    @Override
    protected void resetApp() throws Exception {
        super.resetApp();
        AttendArea.clock = Clock.systemDefaultZone();
    }

    /** The server's today: the second Thursday of the device's month. */
    static LocalDate serverDay() {
        return LocalDate.now().with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.THURSDAY));
    }

    static void serverTime(int hour, int minute) {
        ZoneId zone = ZoneId.systemDefault();
        AttendArea.clock = Clock.fixed(LocalDateTime.of(serverDay(), java.time.LocalTime.of(hour, minute)).atZone(zone).toInstant(), zone);
    }

    /** Location permission granted, as after the user allowed it once. */
    static void grantLocation() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static int count(List<String> texts, String text) {
        return Collections.frequency(texts, text);
    }

    /** The first view of that class under the view, depth first. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row that shows the text, as a finger on that row would. */
    static void tapRow(Activity activity, String text) {
        View view = find(root(activity), text);
        org.junit.Assert.assertNotNull("no row shows " + text + " in " + texts(root(activity)), view);
        while (!(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    static TextView byId(Activity activity, int id) {
        return (TextView) root(activity).findViewById(id);
    }
}
