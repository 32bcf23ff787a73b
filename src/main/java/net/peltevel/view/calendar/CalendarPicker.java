/*
 * Builds a date picker, with an optional time-of-day picker, inside one FrameLayout that the host
 * places on screen. The constructor passes the initial value to setFullTime, which sets the
 * selected month and day and fills a 400-entry month list centred on that month. getView builds
 * the widgets once. The ListView then shows one ChyCalendar per month, and day clicks come back
 * through onCalendarListener to update the selection and the result string. Clicking the month
 * title opens a MonthPicker that is handed this object. The OK, cancel and clear buttons report to
 * the registered OnClickListener. setTime must be called before getView for the time row to be
 * built, and changeMonth needs getView to have run because it uses mainFrame and listAdapter.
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
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.peltevel.R;
import net.peltevel.common.TrigonView;
import net.peltevel.common.UITools;

/**
 * Holds the selection as selectedMonth, selectedDay, an optional "HH:mm" time in strTime, and the
 * formatted result in returnDateStr, and keeps the visible labels in sync with them.
 */
public class CalendarPicker {
    /**
     * Scrolling list with one month grid per row, created in getView.
     */
    private ListView listView = null;
    private ListAdapter listAdapter = null;
    private Activity activity = null;
    private int calHeight = 0; // 日历控件的高度
    /**
     * Index of the selected month in data. setFullTime sets it to 199, and getView and changeMonth
     * scroll the list back to it.
     */
    private int currentIndex = 0;
    /**
     * Held in "yyyy年MM月" form so it can be compared directly with entries of data and the strings
     * built in onDayClick.
     */
    private String selectedMonth = null;
    /**
     * Day of month, 1-based. It is clamped in changeMonth so it never exceeds the new month's
     * length.
     */
    private int selectedDay = 0;


    public CalendarPicker(String fullTime) {
        // True for any non-empty argument, even one parseDate cannot read. It decides whether the
        // clear button is built.
        isInitTime = fullTime != null && fullTime.length() > 0;
        setFullTime(fullTime);
    }

    /**
     * 切换月份
     *
     * @param strMonth 月份，格式为 yyyy-MM
     */
    protected void changeMonth(String strMonth) {
        // Turns "yyyy-MM" into "yyyy年MM月" by taking the year and the text after the dash, which
        // assumes a four-digit year and a two-digit month.
        String thisMonth = strMonth.substring(0, 4) + "年" + strMonth.substring(5) + "月";
        // If the month is already selected, nothing is rebuilt and the list only scrolls back to
        // the selected row.
        if (thisMonth.equals(selectedMonth)) {
            if (currentIndex > 0) {
                setSelection(currentIndex);
            }
            return;
        }
        // Saved because setFullTime may overwrite strTime, and the user's chosen time must survive
        // a month change.
        String oldTime = strTime;
        selectedMonth = thisMonth;
        Date theDate = str2Date(thisMonth);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(theDate);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Example: selectedDay 31 moved to a 30-day month becomes 30, so the result string is
        // still a valid date.
        if (days < selectedDay) {
            selectedDay = days;
        }
        TextView btnMonth = mainFrame.findViewById(3002);
        if (btnMonth != null) {
            btnMonth.setText(selectedMonth);
        }
        TextView btnDay = mainFrame.findViewById(3003);
        if (btnDay != null) {
            btnDay.setText("" + selectedDay);
        }
        // Zero-pads the day, so day 7 yields "yyyy-MM-07" and day 12 yields "yyyy-MM-12".
        if (selectedDay > 9) {
            returnDateStr = strMonth + "-" + selectedDay;
        } else {
            returnDateStr = strMonth + "-0" + selectedDay;
        }
        // Rebuilds data centred on the new month and resets currentIndex to 199.
        // notifyDataSetChanged must follow so the ListView redraws the new range.
        setFullTime(returnDateStr);
        listAdapter.notifyDataSetChanged();

        // Restores the time saved above.
        strTime = oldTime;
        if (currentIndex > 0) {
            setSelection(currentIndex);
        }
    }

    /**
     * Time-of-day part in "HH:mm" form. Null means date-only mode: no time row is built and OK
     * returns only the date.
     */
    private String strTime = null;
    /**
     * Created on the first title click and reused afterwards.
     */
    private MonthPicker monthPicker = null;
    /**
     * Set only in the constructor.
     */
    private boolean isInitTime = false;

    private final View.OnClickListener monthTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first click builds the month picker sized to mainFrame's current size and adds
            // it on top. Later clicks only call show() on the same instance.
            if (monthPicker == null) {
                monthPicker = new MonthPicker();
                monthPicker.calendarPicker = CalendarPicker.this;
                FrameLayout pickView = monthPicker.getView(activity, mainFrame.getWidth(), mainFrame.getHeight());
                mainFrame.addView(pickView);
            } else {
                monthPicker.show();
            }
        }
    };

    /**
     * Accepts "yyyy-MM-dd", optionally followed by a space and a time. Null or unparseable input
     * falls back to today's month and day.
     */
    public void setFullTime(String date) {
        Date theDate = null;
        Calendar calendar = null;
        String monthStr;
        int day;
        // parseDate reads only the leading "yyyy-MM-dd" part, so a trailing " HH:mm" does not make
        // it fail.
        if (date == null || (theDate = parseDate(date)) == null) {
            monthStr = null;
            day = 0;
        } else {
            calendar = Calendar.getInstance();
            calendar.setTime(theDate);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            selectedDay = day;

            // Everything after the first space becomes strTime. Input without a space leaves the
            // earlier strTime unchanged.
            int n_t = date.indexOf(" ");
            if (n_t != -1) {
                strTime = date.substring(n_t + 1);
            }

            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            monthStr = getMonthStr(theDate);
        }
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        // In the fallback branch, calendar holds the current moment. Otherwise calendar is reset
        // to the first day of the parsed month, and the year and month below are read from it.
        if (monthStr == null || monthStr.equals("")) {
            selectedMonth = getMonthStr(calendar.getTime());
            day = calendar.get(Calendar.DAY_OF_MONTH);
            selectedDay = day;
        } else {
            theDate = str2Date(monthStr);
            calendar.setTime(theDate);
            selectedMonth = monthStr;
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Builds "yyyy-MM-dd" with zero padding. For month 3 and day 5 this gives "yyyy-03-05".
        returnDateStr = year + "-" + (month > 9 ? "" : "0") + month + "-" + (day > 9 ? "" : "0") + day;
        // Clearing first keeps repeated calls, such as from changeMonth, from appending a second
        // block of months.
        if (data.size() > 0) {
            data.clear();
        }
        /* 先到前200个月，然后再一个个加，这样月份会向后排列 */
        currentIndex = 199;
        // After stepping back 200 months, each pass adds one month before recording it. Index 0 is
        // therefore the selected month minus 199, index 199 is the selected month itself, and
        // index 399 is 200 months ahead.
        calendar.add(Calendar.MONTH, -200);
        int i = 0;
        for (i=0; i<400; i++) {
            calendar.add(Calendar.MONTH, 1);
            String str = getMonthStr(calendar.getTime());
            data.add(str);
        }
    }
    /**
     * Month titles in "yyyy年MM月" form, one per list row. Every setFullTime call refills it with
     * exactly 400 entries.
     */
    private ArrayList<String> data = new ArrayList<>();
    /**
     * Result handed to onConfirm. Its date part is always "yyyy-MM-dd".
     */
    private String returnDateStr = null;

    /**
     * Root view, built once by getView and returned on every later call.
     */
    private FrameLayout mainFrame = null;
    /**
     * Position for the time picker, computed in addTimeSelector from the time box's position.
     */
    private int timePickerLeft = 0;
    private int timePickerTop = 0;

    /**
     * Only the first call uses the activity. Later calls ignore it, rescroll to the selected month
     * and return the same frame.
     */
    public FrameLayout getView(Activity activity) {
        if (mainFrame != null) {
            return mainFrame;
        } else {
            this.activity = activity;
            int screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

            mainFrame = new FrameLayout(activity);
            mainFrame.setBackgroundColor(Color.WHITE);

            // scale must be set before any getDip2Pix call below. Until then getDip2Pix returns 0.
            scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
            // Example: a 1080 px wide screen gives queryWidth 1026 and a side margin
            // (dialogHeight) of 61 px.
            int queryWidth = (int) (screenWidth * 0.95);
            int dialogHeight = (int) (queryWidth * 0.06);
            int btnHeight = 40;
            int btnWidth = 130;
            // 要显示的月
            TextView queryBox = new TextView(activity);
            queryBox.setTextColor(Color.BLACK);
            queryBox.setGravity(Gravity.CENTER);
            queryBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            queryBox.setText(selectedMonth);
            queryBox.setId(3002);

            queryBox.setLetterSpacing(0.2f);
            FrameLayout.LayoutParams qbLayoutParams = new FrameLayout.LayoutParams(getDip2Pix(btnWidth), getDip2Pix(btnHeight));
            // Centres the month title horizontally within queryWidth.
            qbLayoutParams.leftMargin = (queryWidth - getDip2Pix(btnWidth)) / 2;
            qbLayoutParams.topMargin = dialogHeight + getDip2Pix(5);
            queryBox.setLayoutParams(qbLayoutParams);

            mainFrame.addView(queryBox);
            queryBox.setOnClickListener(monthTitleClick);

            // 三角标记
            int triWidth = getDip2Pix(5);
            int triHeight = getDip2Pix(5);
            TrigonView triView = new TrigonView(activity, Color.parseColor("#E0E0E0"));
            triView.setDirection(TrigonView.DIRECTION_BOTTOM);
            FrameLayout.LayoutParams triLayoutParams = new FrameLayout.LayoutParams(triWidth, triHeight);
            // Puts the small down-pointing triangle just inside the right edge of the centred
            // title, about halfway down its height.
            triLayoutParams.leftMargin = (queryWidth / 2) + (getDip2Pix(btnWidth) / 2) - getDip2Pix(5);
            triLayoutParams.topMargin = dialogHeight + getDip2Pix(8) + getDip2Pix(btnHeight) / 2;
            triView.setLayoutParams(triLayoutParams);
            mainFrame.addView(triView);

            ImageView header = new ImageView(activity);
            header.setImageResource(R.drawable.calerdar);
            int iconSize = getDip2Pix(40);
            FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            imgLayoutParams.topMargin = dialogHeight;
            imgLayoutParams.leftMargin = queryWidth - getDip2Pix(40) - dialogHeight;
            header.setLayoutParams(imgLayoutParams);
            mainFrame.addView(header);

            // 日期
            TextView dateBox = new TextView(activity);
            dateBox.setTextColor(Color.BLACK);
            dateBox.setGravity(Gravity.CENTER);

            dateBox.setLetterSpacing(0.1f);
            dateBox.setBackgroundColor(Color.TRANSPARENT);
            dateBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            dateBox.setText("" + selectedDay);
            dateBox.setId(3003);
            FrameLayout.LayoutParams dateLayoutParams = new FrameLayout.LayoutParams(iconSize, getDip2Pix(20));
            dateLayoutParams.topMargin = getDip2Pix(15) + dialogHeight;
            dateLayoutParams.leftMargin = queryWidth - getDip2Pix(40) - dialogHeight;
            dateBox.setLayoutParams(dateLayoutParams);

            mainFrame.addView(dateBox);

            // Vertical cursor: each block below is placed at ofY, and ofY is then advanced past
            // that block's height plus a gap.
            int ofY = getDip2Pix(20) * 3 + dialogHeight;
            ChyWeekTitleView weekView = new ChyWeekTitleView(CalendarPicker.this.activity);
            weekView.setBackgroundColor(Color.WHITE);
            FrameLayout.LayoutParams weekLayoutParams = new FrameLayout.LayoutParams(queryWidth - (dialogHeight * 2), getDip2Pix(20));
            weekLayoutParams.topMargin = ofY;
            weekLayoutParams.leftMargin = dialogHeight;
            weekLayoutParams.rightMargin = dialogHeight;
            weekView.setLayoutParams(weekLayoutParams);
            mainFrame.addView(weekView);

            ofY += getDip2Pix(20) + getDip2Pix(5);
            // 增加一条线
            View lineView = new View(activity);
            lineView.setBackgroundColor(Color.parseColor("#A0A0A0"));
            int lineLeftMargin = (int) (queryWidth * 0.02) + dialogHeight;
            FrameLayout.LayoutParams lineLayoutParams = new FrameLayout.LayoutParams(queryWidth - (lineLeftMargin * 2), 1);
            lineLayoutParams.leftMargin = lineLeftMargin;
            lineLayoutParams.topMargin = ofY;
            lineView.setLayoutParams(lineLayoutParams);

            mainFrame.addView(lineView);
            ofY += getDip2Pix(5);

            listView = new ListView(activity);
            listView.setVerticalScrollBarEnabled(false); //设置无滚动条
            listView.setDivider(null);

            mainFrame.addView(listView);
            // Set before the adapter exists because ListAdapter.getView uses it as the row height.
            calHeight = getDip2Pix(280);
            FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(queryWidth - (dialogHeight * 2), calHeight);
            listLayoutParams.leftMargin = dialogHeight;
            listLayoutParams.topMargin = getDip2Pix(5) + ofY;
            listView.setLayoutParams(listLayoutParams);
            listAdapter = new ListAdapter(activity);
            listView.setAdapter(listAdapter);

            ofY += calHeight + getDip2Pix(20);

            // The time row exists only if strTime was known at build time, from the constructor or
            // from setTime.
            if (strTime != null) {
                addTimeSelector(ofY, dialogHeight);
            }

            // Buttons are laid out right to left from buttonRight: OK at buttonRight, cancel one
            // button width to its left, and clear two widths to its left.
            int buttonRight = queryWidth - getDip2Pix(40) - (dialogHeight * 2);
            int btnHeight1 = getDip2Pix(60);
            int buttonHeight = getDip2Pix(30);
            // The clear button is shown only when the picker was opened with an initial value. It
            // confirms an empty string.
            if (isInitTime) {
                int emptyBtnColor = Color.parseColor("#B00000");
                TextView emptyButton = new TextView(activity);
                emptyButton.setGravity(Gravity.CENTER);
                emptyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                emptyButton.setText("清空");
                emptyButton.setTextColor(emptyBtnColor);

                FrameLayout.LayoutParams emptyParam = new FrameLayout.LayoutParams(btnHeight1, buttonHeight);
                emptyParam.topMargin = ofY;
                emptyParam.bottomMargin = buttonHeight;
                emptyParam.leftMargin = buttonRight - btnHeight1 * 2 - buttonHeight / 2;

                emptyButton.setLayoutParams(emptyParam);
                mainFrame.addView(emptyButton);
                emptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onConfirm("");
                        }
                    }
                });
            }

            int cancelBtnColor = Color.parseColor("#909090");
            TextView cancelButton = new TextView(activity);
            cancelButton.setGravity(Gravity.CENTER);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            cancelButton.setText("取消");

            cancelButton.setTextColor(cancelBtnColor);

            FrameLayout.LayoutParams n_params = new FrameLayout.LayoutParams(btnHeight1, buttonHeight);
            n_params.topMargin = ofY;
            n_params.bottomMargin = buttonHeight;
            n_params.leftMargin = buttonRight - btnHeight1 - buttonHeight / 4;

            cancelButton.setLayoutParams(n_params);
            mainFrame.addView(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onCancel();
                    }
                }
            });

            int confirmBtnColor = Color.parseColor("#25A0F7");
            TextView okButton = new TextView(activity);
            okButton.setGravity(Gravity.CENTER);
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            okButton.setText("确定");
            okButton.setTextColor(confirmBtnColor);

            FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(btnHeight1, buttonHeight);
            okParams.topMargin = ofY;
            okParams.bottomMargin = buttonHeight;
            okParams.leftMargin = buttonRight;

            okButton.setLayoutParams(okParams);
            mainFrame.addView(okButton);

            // 确定按钮被点击
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        // Returns "yyyy-MM-dd" in date-only mode, or "yyyy-MM-dd HH:mm" when a
                        // time is set.
                        if (strTime == null) {
                            mOnClickListener.onConfirm(returnDateStr);
                        } else {
                            mOnClickListener.onConfirm(returnDateStr + " " + strTime);
                        }
                    }
                }
            });
        }
        // Runs on every call, including repeat calls, so the list reopens at the selected month.
        if (currentIndex > 0) {
            setSelection(currentIndex);
        }
        return mainFrame;
    }

    /**
     * y is the top of the time row and leftMargin is the panel's side margin. Besides adding the
     * clock icon and time box, it records where the time picker should appear.
     */
    private void addTimeSelector(int y, int leftMargin) {
        ImageView timeIcon = new ImageView(activity);
        timeIcon.setImageResource(R.drawable.clock);
        int imageWidth = getDip2Pix(16);
        FrameLayout.LayoutParams tfLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageWidth);
        tfLayoutParams.topMargin = getDip2Pix(7) + y;
        tfLayoutParams.leftMargin = getDip2Pix(70) + leftMargin;
        timeIcon.setLayoutParams(tfLayoutParams);
        mainFrame.addView(timeIcon);

        int timeWidth = getDip2Pix(90);
        int timeHeight = getDip2Pix(30);
        int simpleFrom = getDip2Pix(5);

        datePart = new TextView(activity);
        datePart.setTextColor(Color.GRAY);
        datePart.setGravity(Gravity.CENTER_VERTICAL);
        datePart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        datePart.setPadding(simpleFrom * 2, simpleFrom, simpleFrom, simpleFrom);
        datePart.setLetterSpacing(0.2f);
        datePart.setText(strTime);
        datePart.setBackground(UITools.createShape(getDip2Pix(3), "#00FFFFFF", "#EEEEEE", getDip2Pix(1)));
        FrameLayout.LayoutParams dtLayoutParams = new FrameLayout.LayoutParams(timeWidth, timeHeight);
        dtLayoutParams.leftMargin = leftMargin + getDip2Pix(5);
        dtLayoutParams.topMargin = y;
        datePart.setLayoutParams(dtLayoutParams);
        mainFrame.addView(datePart);

        // The picker is placed with its bottom edge at the bottom of the time box (top =
        // timePickerTop minus the picker height), so it opens upward over the calendar.
        timePickerLeft = timeHeight / 2;
        timePickerTop = y + timeHeight;
        datePart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimePicker();
            }
        });
    }

    /**
     * Translucent overlay holding the TimePicker. It is created on first use and then only shown
     * or hidden.
     */
    private FrameLayout timePanel = null;
    private TextView datePart = null;

    private void addTimePicker() {
        // After the first open, tapping the overlay only hides it. Reopening shows the same picker
        // with whatever time it last had.
        if (timePanel != null) {
            timePanel.setVisibility(View.VISIBLE);
            return;
        }
        timePanel = new FrameLayout(activity);
        timePanel.setBackgroundColor(Color.parseColor("#40000000"));
        // Uses mainFrame's measured size at click time, so the overlay covers the whole panel.
        FrameLayout.LayoutParams tpLayoutParams = new FrameLayout.LayoutParams(mainFrame.getWidth(), mainFrame.getHeight());
        timePanel.setLayoutParams(tpLayoutParams);
        mainFrame.addView(timePanel);
        timePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePanel.setVisibility(View.INVISIBLE);
            }
        });

        TimePicker pickView = new TimePicker(activity);
        pickView.setBackgroundColor(Color.parseColor("#FAFAFA"));
        pickView.setIs24HourView(true);

        String time = datePart.getText().toString();
        if (!time.equals("")) {
            try {
                // Reads "HH:mm" from the time box. Text without a colon or with non-numeric parts
                // throws, which is ignored, and the picker keeps its default time.
                int n_t = time.indexOf(":");
                int hour = Integer.parseInt(time.substring(0, n_t));
                int minute = Integer.parseInt(time.substring(n_t + 1));
                pickView.setCurrentHour(hour);
                pickView.setCurrentMinute(minute);
            } catch (Exception e) {
            }
        }

        int width = getDip2Pix(200);
        FrameLayout.LayoutParams pvLayoutParams = new FrameLayout.LayoutParams(width, width);
        pvLayoutParams.leftMargin = timePickerLeft;
        pvLayoutParams.topMargin = timePickerTop - width;
        pickView.setLayoutParams(pvLayoutParams);
        timePanel.addView(pickView);

        pickView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            // Reused across callbacks and cleared at the start of each one.
            StringBuilder buf = new StringBuilder();
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (buf.length() > 0) {
                    buf.delete(0, buf.length());
                }
                if (hourOfDay < 10) {
                    buf.append("0");
                }
                buf.append(hourOfDay);
                buf.append(":");
                if (minute < 10) {
                    buf.append("0");
                }
                buf.append(minute);
                datePart.setText(buf.toString());
                strTime = buf.toString();
            }
        });
    }
    /**
     * Receives clicks from each month grid. Week clicks are ignored.
     */
    private ChyCalendar.OnCalendarListener onCalendarListener = new ChyCalendar.OnCalendarListener() {
        @Override
        public void onWeekClick(int week, String monthStr) {
        }

        @Override
        public void onDayClick(int year, int month, int day) {
            // Rebuilds the "yyyy年MM月" form so it can be compared with selectedMonth. Month 4
            // becomes "04月".
            String theMonth = year + "年" + (month < 10 ? "0" : "") + month + "月";
            // Tapping a day in a different month moves the selection there and refreshes every row
            // so the highlight follows. currentIndex is left unchanged.
            if (!theMonth.equals(selectedMonth)) {
                TextView queryBox = mainFrame.findViewById(3002);
                if (queryBox != null) {
                    queryBox.setText(theMonth);
                }
                selectedMonth = theMonth;
                listAdapter.notifyDataSetChanged();
            }
            selectedDay = day;
            // Unlike changeMonth, this updates only returnDateStr and the labels. It does not
            // rebuild data.
            returnDateStr = year + "-" + (month > 9 ? "" : "0") + month + "-" + (day > 9 ? "" : "0") + day;
            TextView dayBox = mainFrame.findViewById(3003);
            if (dayBox != null) {
                dayBox.setText("" + selectedDay);
            }
        }
    };

    /**
     * A new SimpleDateFormat is made on each call and uses the default locale.
     */
    private String getMonthStr(Date time) {
        String month = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月");
        month = format.format(time);
        return month;
    }

    /**
     * Parses the "yyyy年MM月" form to the first day of that month. It returns null and prints the
     * stack trace on failure.
     */
    private Date str2Date(String str) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月");
            return format.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null, printing the stack trace, when the leading text does not match "yyyy-MM-dd".
     */
    private Date parseDate(String str) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return format.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scrolls the list so the row at index is at the top. It requires getView to have created
     * listView.
     */
    public void setSelection(int index) {
        listView.setSelection(index);
    }

    /**
     * One row per entry of data. Each row is a FrameLayout of height calHeight holding a
     * ChyCalendar with id 3001.
     */
    class ListAdapter extends BaseAdapter {
        private Context context = null;

        public ListAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // Equal to 400 once the constructor has run, because setFullTime always refills data
            // with 400 months.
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
            String monthStr = data.get(position);
            FrameLayout itemFrame = null;
            ChyCalendar calendarLayout = null;
            // A new row builds and styles its calendar. A recycled row finds it by id 3001 and
            // only resets the month and selection, so styling is applied once per row view.
            if (convertView == null) {
                itemFrame = new FrameLayout(context);
                itemFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, calHeight));
                itemFrame.setBackgroundColor(Color.WHITE);
                calendarLayout = new ChyCalendar(context);
                // Passes whether this row's month equals selectedMonth, together with selectedDay,
                // before loading the month's data.
                calendarLayout.setSelectedMonth(monthStr.equals(selectedMonth), selectedDay);
                calendarLayout.initMonthData(monthStr);
                calendarLayout.setOnCalendarListener(onCalendarListener);
                calendarLayout.setTitleHeight(getDip2Pix(20));
                calendarLayout.setMonthTextSize(getDip2Pix(12));
                calendarLayout.setMonthTextColor(Color.parseColor("#CCCCCC"));
                calendarLayout.setNotShowWeek();
                calendarLayout.setLineSpacing(getDip2Pix(8));
                calendarLayout.setBackgroundColor(Color.WHITE);
                calendarLayout.setId(3001);
                itemFrame.addView(calendarLayout);
            } else {
                itemFrame = (FrameLayout) convertView;
                calendarLayout = itemFrame.findViewById(3001);
                calendarLayout.setSelectedMonth(monthStr.equals(selectedMonth), selectedDay);
                calendarLayout.initMonthData(monthStr);
                calendarLayout.invalidate();
            }
            return itemFrame;
        }
    }

    /**
     * Display density, set in getView.
     */
    private float scale = 0;

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 5 dip at density 2.75
     * is 13.75 px and becomes 14.
     */
    public int getDip2Pix(double n) {
        return (int)(n * scale + 0.5); // dip转像素
    }

    /**
     * Receives the OK, cancel and clear results. It may stay null, in which case the buttons do
     * nothing.
     */
    private OnClickListener mOnClickListener = null;

    public void setOnClickListener(OnClickListener _listener) {
        mOnClickListener = _listener;
    }
    /**
     * onConfirm gets "yyyy-MM-dd", "yyyy-MM-dd HH:mm", or "" from the clear button.
     */
    interface OnClickListener {
        void onConfirm(String dateStr);
        void onCancel();
    }

    /**
     * Sets the "HH:mm" part. Calling it before getView also makes the time row appear. The value
     * is appended to the OK result as given.
     */
    public void setTime(String time) {
        strTime = time;
    }
}
