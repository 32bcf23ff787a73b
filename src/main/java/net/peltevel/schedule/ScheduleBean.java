/*
 * Holds one schedule entry's id, date, start, end, title and status strings, plus a list of day
 * strings that keeps insertion order and skips duplicates.
 */
package net.peltevel.schedule;

import java.util.ArrayList;

public class ScheduleBean {
    protected String guid;
    protected String date;
    protected String startDate;
    protected String endDate;
    protected String title;
    protected String status;

    private ArrayList<String> days = new ArrayList<>();

    protected void addDay(String d) {
        boolean isExist = false;
        // A linear scan with equals drops repeated strings. d must not be null, because d.equals
        // is called on it.
        for (int i = 0; i < days.size(); i++) {
            if (d.equals(days.get(i))) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            days.add(d);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    protected ArrayList<String> getDays() {
        return days;
    }
}
