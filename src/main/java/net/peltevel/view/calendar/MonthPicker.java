/*
 * Builds a full-size month picker overlay: a scrolling list of years around the current one, where
 * each row holds a year label over a four-by-three grid of month cells, plus a white top strip and
 * a close button. getView builds the view tree once and caches it, and show resets the highlighted
 * month to today and reveals the overlay, so getView must run before show. Tapping a month reads
 * the month from the cell's id and the year from its row's label tag, passes a "year-MM" string to
 * calendarPicker.changeMonth and hides the overlay, so calendarPicker must be set before any tap.
 */
package net.peltevel.view.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.peltevel.R;
import net.peltevel.common.UITools;

public class MonthPicker {
    private FrameLayout mainFrame = null;
    private ListView listView = null;
    private ListAdapter listAdapter = null;
    private int w = -1;
    private int h = -1;
    private int selectedYear = -1;
    private int selectedMonth = -1;
    private Activity activity = null;
    protected CalendarPicker calendarPicker = null;
    /**
     * Years backing the list, filled once by initData, so position 50 holds the year current when
     * getView first ran.
     */
    private ArrayList<Integer> data = new ArrayList<>();
    /**
     * Screen density, left at 0 until getView runs, so getDip2Pix returns 0 before then.
     */
    private float scale = 0;

    public FrameLayout getView(Activity activity, int w, int h) {
        // Later calls reuse the cached tree and ignore the new activity, w and h; they only scroll
        // back to the row at position 50.
        if (mainFrame != null) {
            listView.setSelection(50);
            return mainFrame;
        }
        this.activity = activity;
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        this.w = w;
        this.h = h;
        initData();
        mainFrame = new FrameLayout(activity);
        mainFrame.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w, h);
        mainFrame.setLayoutParams(flp);
        listView = new ListView(activity);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(null);
        flp = new FrameLayout.LayoutParams(w, h);
        listView.setLayoutParams(flp);
        mainFrame.addView(listView);
        listAdapter = new ListAdapter(activity);
        listView.setAdapter(listAdapter);
        // Added after the list, so it is drawn over the list's top 25dp.
        View top = new View(activity);
        flp = new FrameLayout.LayoutParams(w, getDip2Pix(25));
        top.setBackgroundColor(Color.WHITE);
        top.setLayoutParams(flp);
        mainFrame.addView(top);
        int delBtnW = getDip2Pix(35);
        ImageView delButton = new ImageView(activity);
        delButton.setBackground(UITools.createShape(delBtnW / 2, "#FFFFFF", "#FAFAFA", getDip2Pix(1)));
        delButton.setImageResource(R.drawable.del);
        int padding = getDip2Pix(7);
        delButton.setPadding(padding, padding, padding, padding);
        flp = new FrameLayout.LayoutParams(delBtnW, delBtnW);
        flp.topMargin = 0;
        // Places the square close button flush with the top-right corner.
        flp.leftMargin = this.w - delBtnW;
        delButton.setLayoutParams(flp);
        mainFrame.addView(delButton);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the overlay without changing the selection or notifying calendarPicker.
                mainFrame.setVisibility(View.INVISIBLE);
            }
        });
        listView.setSelection(50);
        return mainFrame;
    }

    public void show() {
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1..12, matching the month cell ids
        // 2001..2012.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        // Rebinds the visible rows so the highlight moves back to the current month.
        listAdapter.notifyDataSetChanged();
        listView.setSelection(50);
        mainFrame.setVisibility(View.VISIBLE);
    }

    private void initData() {
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        int start = selectedYear - 50;
        int end = selectedYear + 50;
        // The end is exclusive: for a current year Y the entries run from Y-50 to Y+49, 100 in
        // all, with Y at index 50.
        for (int i = start; i < end; ++i) {
            data.add(i);
        }
    }

    public int getDip2Pix(double dip) {
        // Adding 0.5 before the int cast rounds to nearest for positive values; 35dp at density
        // 2.75 gives 96.25 + 0.5 = 96.75, cast to 96.
        return (int) (dip * scale + 0.5);
    }

    class ListAdapter extends BaseAdapter {
        private Context context = null;
        /**
         * itemHeight is the height of one cell, while lineHeight is the vertical step between grid
         * rows, leaving 10dp between them.
         */
        private int itemHeight = getDip2Pix(40);
        private int lineHeight = getDip2Pix(50);
        /**
         * Centres a w/5-wide cell inside a w/4-wide column; with w = 1000 it is (250 - 200) / 2 =
         * 25 pixels.
         */
        private int leftPaddindg = (w / 4 - w / 5) / 2;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int year = data.get(position);
            FrameLayout frameLayout = null;
            // A row is built only when there is no view to reuse; the month cells and their
            // listeners do not depend on position, so a reused row only needs its year label
            // rewritten.
            if (convertView == null) {
                // The year label has id 2000; the month cells have ids 2001..2012.
                frameLayout = new FrameLayout(context);
                TextView yearText = new TextView(activity);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(w / 3, itemHeight);
                flp.leftMargin = w / 3;
                flp.topMargin = getDip2Pix(28);
                yearText.setLayoutParams(flp);
                yearText.setGravity(Gravity.CENTER);
                yearText.setText(year + "年");
                // The tag keeps the year as an int so the click handler can read which year a
                // reused row currently shows.
                yearText.setTag(year);
                yearText.setLetterSpacing((float) 0.2);
                yearText.setId(2000);
                yearText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                yearText.setTextColor(Color.parseColor("#909090"));
                frameLayout.addView(yearText);

                int lineTop = getDip2Pix(30);
                // j is the grid row (1..3) and i the column (1..4), giving month 4*(j-1)+i; for
                // j=2, i=3 that is month 7, id 2007, leftMargin 2*(w/4)+leftPaddindg and topMargin
                // 2*lineHeight+lineTop.
                for (int j = 1; j <= 3; ++j) {
                    for (int i = 1; i <= 4; ++i) {
                        TextView monthText = new TextView(activity);
                        flp = new FrameLayout.LayoutParams(w / 5, itemHeight);
                        flp.leftMargin = (w / 4) * (i - 1) + leftPaddindg;
                        flp.topMargin = lineHeight * j + lineTop;
                        int month = 4 * (j - 1);
                        monthText.setId(month + i + 2000);
                        monthText.setLayoutParams(flp);
                        monthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        monthText.setGravity(Gravity.CENTER);
                        monthText.setTextColor(Color.BLACK);
                        monthText.setText(month + i + "月");
                        frameLayout.addView(monthText);
                        monthText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView cliekMonthView = (TextView) v;
                                selectedMonth = cliekMonthView.getId() - 2000;
                                FrameLayout frameLayout1 = (FrameLayout) cliekMonthView.getParent();
                                TextView yearText = frameLayout1.findViewById(2000);
                                // Reads the year from the label in the same row, which stays
                                // current because the reuse branch updates its tag.
                                selectedYear = (int) yearText.getTag();
                                // Rebinds the visible rows so the highlight moves to the tapped
                                // cell.
                                listAdapter.notifyDataSetChanged();
                                String date = selectedYear + "-";
                                // Pads single-digit months to two digits, so month 3 gives "Y-03"
                                // and month 11 gives "Y-11".
                                if (selectedMonth > 9) {
                                    date += selectedMonth;
                                } else {
                                    date += "0" + selectedMonth;
                                }
                                calendarPicker.changeMonth(date);
                                mainFrame.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            } else {
                frameLayout = (FrameLayout) convertView;
                TextView yearText = frameLayout.findViewById(2000);
                yearText.setText(year + "年");
                yearText.setTag(year);
            }

            // Runs for new and reused rows alike, resetting every cell's colors so a reused row
            // never keeps a stale highlight; only the cell matching both selectedYear and
            // selectedMonth turns gray.
            for (int i = 1; i <= 12; ++i) {
                TextView monthText = frameLayout.findViewById(i + 2000);
                if (selectedYear == year && selectedMonth == i) {
                    monthText.setBackgroundColor(Color.GRAY);
                    monthText.setTextColor(Color.WHITE);
                } else {
                    monthText.setBackgroundColor(Color.WHITE);
                    monthText.setTextColor(Color.BLACK);
                }
            }
            return frameLayout;
        }
    }
}
