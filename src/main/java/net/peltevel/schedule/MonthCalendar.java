/*
 * Draws one month as a Monday-first grid. Overflow days from the neighbouring months are greyed,
 * the selected day gets a filled circle, today's number is red, and a dot appears under any cell
 * whose year-month-day key is found in the activity's dataList. initMonthData computes the layout
 * numbers (first column, first-row and last-row day counts, row count, row height) that drawing,
 * hit-testing and selection all read. Vertical drags beyond 8 dp go to the activity's doResize and
 * doTouchUp. A tap is mapped to a day and reported through OnCalendarListener, and getLineInfo
 * exposes the row count and the selected row.
 */
package net.peltevel.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.peltevel.MyApplication;
import net.peltevel.view.calendar.FontUtil;

public class MonthCalendar extends View {
    private String TAG = "test1";
    /**
     * 日期字体颜色
     */
    private int mDayTextColor = Color.parseColor("#282828");

    /**
     * 日期选中区域颜色
     */
    private int mDaySelectedBgColor = Color.parseColor("#1E8DDB");

    /**
     * 日期选中字体颜色
     */
    private int mDaySelectedColor = Color.WHITE;
    /**
     * 日期字体大小
     */
    private float mDayTextSize = 48;
    /**
     * 星期的大小
     */
    private float mSignTextSize = 27;

    /**
     * 行间距
     */
    private float mLineSpacing = 0;

    /**
     * 日期与星期间的间距
     */
    private float mTextSpacing;

    private Paint mPaint;
    private Paint bgPaint;
    private float dayHeight, preHeight;
    /**
     * oneHeight is the full row height, and mOneHeight is five sixths of it. uOneHeight is
     * whichever of the two the current month uses.
     */
    private float oneHeight, mOneHeight, uOneHeight;
    private int columnWidth;
    private MyScheduleActivity context = null;

    /**
     * The first day of the displayed month, parsed from a year-month string. It is null if that
     * parsing failed.
     */
    protected Date month;
    /**
     * 选中的天初始化为-1
     */
    private boolean isSelectedMonth = false;
    private int selectedYear = -1;
    private int selectedMonth = -1;
    protected int selectedDay = -1;
    protected int selRadius = -1;

    /**
     * currentDay is today's day of the month. dayOfMonth and preDayOfMonth are the lengths of the
     * displayed month and the month before it. firstIndex is the column of day 1 (0 is Monday).
     * firstLineNum and lastLineNum are the day counts in the first and last rows.
     */
    private int currentDay;
    private int preDayOfMonth;
    private int dayOfMonth;
    private int firstIndex;
    private int firstLineNum;
    private int lastLineNum;
    private int lineNum;


    private String strCurrentMonth = null;
    private String strPreviousMonth = null;
    private String strSelectedMonth = null;
    private String strNextMonth = null;

    private final int dotColor = Color.parseColor("#1E8DD2");
    private final int alertDotColor = Color.parseColor("#00E000");

    /**
     * The keys look like year-month-day with no zero padding, matching the prefixes built in
     * drawDayAndPre. The value chooses the dot colour.
     */
    private Map<String, Integer> dataList = null;

    public void settDayTextColor(int mDayTextColor) {
        this.mDayTextColor = mDayTextColor;
    }

    public void setDaySelectedBgColor(int mDaySelectedBgColor) {
        this.mDaySelectedBgColor = mDaySelectedBgColor;
    }

    public void setDaySelectedColor(int mDaySelectedColor) {
        this.mDaySelectedColor = mDaySelectedColor;
    }

    public void setDayTextSize(int mDayTextSize) {
        this.mDayTextSize = mDayTextSize;
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    private int sp2px(float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds to the nearest pixel: 15 sp at scaledDensity 3 gives
        // 45.5, which becomes 45.
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    private int px2sp(float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public void setLineSpacing(float mLineSpacing) {
        this.mLineSpacing = mLineSpacing;
    }

    public MonthCalendar(Context context) {
        super(context, null, 0);
        // The context has to be assigned before setDefaultValues and initCompute, because sp2px
        // reads it.
        this.context = (MyScheduleActivity) context;
        mBgMonth = Color.TRANSPARENT;
        mBgDay = Color.TRANSPARENT;
        mBgPre = Color.TRANSPARENT;
        mSelectTextColor = Color.YELLOW;
        mCurrentBg = Color.GRAY;
        try {
            // falls back to the default dash pattern when the array can't be loaded
            int[] arr = getResources().getIntArray(0);
            mCurrentBgDashPath = new float[arr.length];
            for (int i = 0; i < arr.length; i++) {
                mCurrentBgDashPath[i] = arr[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
            mCurrentBgDashPath = new float[]{2, 3, 2, 3};
        }

        mSelectBg = Color.YELLOW;
        mSelectRadius = 20f;
        mCurrentBgStrokeWidth = 5;
        setDefaultValues(context);
        initCompute();

        // Starts with today selected in the current month. setCalendarLine then recomputes the
        // selected row, since initMonthData ran with selectedDay still at -1.
        isSelectedMonth = true;
        selectedDay = currentDay;
        setCalendarLine();
        // Shares the activity's map, so entries the activity adds later show up on the next draw.
        dataList = this.context.dataList;
    }

    private int mBgMonth;
    private int mBgDay;
    private int mBgPre;
    private int mSelectTextColor;
    private int mCurrentBg;
    private float[] mCurrentBgDashPath;
    private int mSelectBg;
    private float mSelectRadius;
    private float mCurrentBgStrokeWidth;


    private void setDefaultValues(Context context) {
        // These sp-based values replace the pixel defaults given at the field declarations.
        mDayTextSize = sp2px(15f);
        mSignTextSize = sp2px(9f);
        mTextSpacing = mLineSpacing = sp2px(6f);

    }

    private void initCompute() {
        mPaint = new Paint();
        bgPaint = new Paint();
        mPaint.setAntiAlias(true);
        bgPaint.setAntiAlias(true);
        mPaint.setTextSize(mDayTextSize);
        dayHeight = FontUtil.getFontHeight(mPaint);
        mPaint.setTextSize(mDayTextSize);
        preHeight = FontUtil.getFontHeight(mPaint);
        oneHeight = dayHeight + mLineSpacing + mTextSpacing + preHeight;
        // The effective row height is fixed at 46 sp, whatever the font metrics computed above.
        oneHeight = sp2px(46);
        // Six rows at five sixths of the height fill the same space as five full rows, which
        // matches the fixed height reserved in onMeasure.
        mOneHeight = (int) (oneHeight * 5f / 6f);
        initMonthData(getMonthStr(new Date()));
    }

    /**
     * 初始化已选择年月
     */
    public void setSelectedMonth(boolean isSelected, int selectedDay) {
        isSelectedMonth = isSelected;
        this.selectedDay = selectedDay;
    }

    /**
     * 根据月份初始化年、月、日、周
     */
    public void initMonthData(String str) {
        month = str2Date(str);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Today's day and its year-month- prefix let the draw code decide which cell shows today.
        currentDay = cal.get(Calendar.DAY_OF_MONTH);
        strCurrentMonth = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-";
        cal.setTime(month);
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH) + 1;
        dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 2 and wrapping negatives maps Monday to 0
        // and Sunday to 6.
        firstIndex = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (firstIndex < 0) {
            firstIndex = firstIndex + 7;
        }
        lineNum = 1;
        // Worked case: a 31-day month that starts on a Wednesday has firstIndex 2 and firstLineNum
        // 5. That leaves 26 days, the loop adds three full rows with 5 left over, and the result
        // is lineNum 5 and lastLineNum 5.
        firstLineNum = 7 - firstIndex;
        lastLineNum = 0;
        int num = dayOfMonth - firstLineNum;
        while (num > 7) {
            lineNum++;
            num -= 7;
        }
        if (num > 0) {
            lineNum++;
            lastLineNum = num;
        }
        if (lineNum >= 6) {
            uOneHeight = (int) mOneHeight;
        } else {
            uOneHeight = (int) oneHeight;
        }
        // Used as the side of the square that bounds the selection circle, so the circle's
        // diameter is 70% of the reduced row height.
        selRadius = (int) (mOneHeight * 0.7);
        // lines[0] holds the total row count and lines[1] the 1-based row of the selected day.
        lines[0] = lineNum;
        setCalendarLine();
        cal.add(Calendar.MONTH, -1);
        // After moving back one month, the calendar gives the previous month's length, which the
        // overflow cells in the first row need.
        preDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public void setCalendarLine() {
        // row = ceil((selectedDay + firstIndex) / 7). With firstIndex 2, day 12 gives 14, which is
        // row 2, and day 13 gives 15, which is row 3.
        int num = selectedDay + firstIndex;
        int row = num / 7;
        row = (num % 7 > 0) ? row + 1 : row;
        lines[1] = row;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each of the 7 columns gets an equal integer width, and any remainder pixels are left
        // unused.
        columnWidth = width / 7;
        int offset = sp2px(2f);
        // The height is always five full rows plus 2 sp, whatever lineNum is. Six-row months fit
        // because they use the reduced row height.
        float height = oneHeight * 5 + offset;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec), (int) height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDayAndPre(canvas);
    }

    /**
     * 绘制日期
     */
    private void drawDayAndPre(Canvas canvas) {
        strSelectedMonth = selectedYear + "-" + selectedMonth + "-";
        // January wraps back to December of the previous year, and December wraps forward to
        // January of the next year. The key prefixes for overflow cells depend on this.
        int tempMonth = (selectedMonth - 1) == 0 ? 12 : (selectedMonth - 1);
        int year = (selectedMonth - 1) == 0 ? selectedYear - 1 : selectedYear;
        strPreviousMonth = year + "-" + tempMonth + "-";
        year = selectedMonth == 12 ? selectedYear + 1 : selectedYear;
        tempMonth = selectedMonth == 12 ? 1 : selectedMonth + 1;
        strNextMonth = year + "-" + tempMonth + "-";
        float top = 0;
        int idx = 0;
        for (int i = 0; i < lineNum; i++) {
            if (i == 0) {
                if (firstIndex > 0) {
                    idx = 0;
                    // The leading cells start at day offset -firstIndex, so they get days
                    // 1-firstIndex through 0, which map to the end of the previous month.
                    drawDayAndPre(canvas, top, firstIndex, -firstIndex, idx);
                }
                idx = firstIndex;
                drawDayAndPre(canvas, top, firstLineNum, 0, idx);
            } else if (i == lineNum - 1) {
                // Rows after the first start at day firstLineNum + (i-1)*7 + 1. The last row still
                // draws 7 cells, so days past dayOfMonth become next-month cells.
                idx = firstLineNum + (i - 1) * 7;
                top += uOneHeight;
                drawDayAndPre(canvas, top, 7, idx, 0);
            } else {
                idx = firstLineNum + (i - 1) * 7;
                top += uOneHeight;
                drawDayAndPre(canvas, top, 7, idx, 0);
            }
        }
    }

    /**
     * @param top      top of the row being drawn
     * @param num      number of cells to draw
     * @param indexDay day offset before the first cell
     * @param idx      column of the first cell
     */
    private void drawDayAndPre(Canvas canvas, float top, int num, int indexDay, int idx) {
        float textY = 0;
        mPaint.setTextSize(mSignTextSize);
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        int sigHeight = Math.abs(fmi.top);

        mPaint.setTextSize(mDayTextSize);
        fmi = mPaint.getFontMetricsInt();
        int offset = (fmi.bottom - fmi.top) / 2 - fmi.bottom;
        // offset moves the text baseline so the glyphs sit centred on the middle of the row.
        textY = (int) (top + uOneHeight / 2f + offset);

        for (int i = 0; i < num; i++) {
            int left = (idx + i) * columnWidth;
            boolean isLast = false;
            boolean isPre = false;
            // Days at or below 0 set both flags, so the isPre branch must be tested before isLast.
            int day = indexDay + i + 1;
            if (day <= 0) {
                isLast = true;
                isPre = true;
            } else if (day > dayOfMonth) {
                isLast = true;
            }
            mPaint.setTextSize(mDayTextSize);
            bgPaint.setPathEffect(null);
            bgPaint.setStrokeWidth(0f);
            bgPaint.setStyle(Paint.Style.FILL);
            String key = null;
            int clickY = day;
            boolean isCurrent = strSelectedMonth.equals(strCurrentMonth);
            if (isPre) {
                isCurrent = strPreviousMonth.equals(strCurrentMonth);
                // A previous-month cell shows preDayOfMonth + day: with a 30-day previous month,
                // day -1 shows 29.
                clickY = preDayOfMonth + day;
                key = strPreviousMonth + clickY;
            } else if (isLast) {
                isCurrent = strNextMonth.equals(strCurrentMonth);
                // A next-month cell shows day - dayOfMonth: in a 31-day month, day 33 shows 2.
                clickY = day - dayOfMonth;
                key = strNextMonth + clickY;
            } else {
                key = strSelectedMonth + day;
            }

            int textLength = (int) FontUtil.getFontlength(mPaint, clickY + "");
            int startX = left + (columnWidth - textLength) / 2;
            // Selection is compared with the cell's month-relative day, while the today check
            // below uses the displayed number and the month prefix of that cell.
            if (isSelectedMonth && selectedDay == day) {//选中日期
                mPaint.setColor(mDaySelectedColor);
                bgPaint.setColor(mDaySelectedBgColor);
                float start = (columnWidth - selRadius) / 2 + left;
                float sweep = top + uOneHeight / 2f - selRadius / 2;
                canvas.drawArc(new RectF(start, sweep, start + selRadius,
                        sweep + selRadius), 0, 360, false, bgPaint);
            } else if (isCurrent && currentDay == clickY) {//当天日期
                mPaint.setColor(Color.parseColor("#FF2121"));
            } else {
                if (isLast || isPre) {
                    mPaint.setColor(Color.parseColor("#C0C0C0"));
                } else {
                    mPaint.setColor(mDayTextColor);
                }
            }
            canvas.drawText(clickY + "", startX, textY, mPaint);

            //绘制预约和已有事情
            Integer count = null;
            if (dataList != null) {
                // No dot is drawn when the key is missing. A positive count gives a blue dot, and
                // zero or less gives a green dot.
                count = dataList.get(key);
            }
            if (count != null) {
                if (count > 0) {
                    mPaint.setColor(dotColor);
                } else {
                    mPaint.setColor(alertDotColor);
                }
                float radius = sp2px(3.5f);
                float start = left + (columnWidth - radius) / 2;
                // The dot sits below the selection circle, two thirds of its own size lower.
                // radius is used as the side of the dot's bounding square.
                float sweep = top + uOneHeight / 2f + selRadius / 2 + radius * 2 / 3f;
                canvas.drawArc(new RectF(start, sweep, start + radius,
                        sweep + radius), 0, 360, false, mPaint);
            }
        }

    }

    /**
     * 格式化日期成“yyyy年MM月”格式
     *
     * @param date
     * @return
     */
    private String getMonthStr(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月");
        return format.format(date);
    }

    /**
     * 日期格式为“yyyy年MM月”
     *
     * @param date
     * @return
     */
    private Date str2Date(String date) {
        // Parsing uses the same year-month pattern as getMonthStr. On failure it prints the stack
        // trace and returns null.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月");
            return format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isActionDown = false;
    private boolean isMove = false;
    private PointF focusPoint = new PointF();
    /**
     * 8 dp of vertical travel is the threshold that turns a press into a resize drag.
     */
    private int mStep = MyApplication.getDip2Pix(8.0);

    public interface OnCalendarListener {
        public void onDayClick(int year, int month, int day);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                focusPoint.set(event.getX(), event.getY());
                isActionDown = true;
                isMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) (event.getY() - focusPoint.y);
                // moveY is measured from the down point, so each doResize call gets the total
                // offset so far. direction is 1 for downward and 0 for upward.
                if (isActionDown && Math.abs(moveY) > mStep) {
                    isMove = true;
                    context.direction = moveY >= 0 ? 1 : 0;
                    context.doResize(moveY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isActionDown) {
                    // A drag ends with doTouchUp. A press without a drag is treated as a tap at
                    // the release point.
                    if (isMove) {
                        context.doTouchUp();
                    } else {
                        focusPoint.set(event.getX(), event.getY());
                        touchFocusMove(focusPoint, true);
                        isActionDown = false;
                    }
                }
                break;
        }
        // Returning true for every action keeps the whole gesture coming to this view.
        return true;
    }

    public void touchFocusMove(PointF tPfF, boolean isCallBack) {
        touchDay(tPfF, isCallBack);
    }

    /**
     * 触摸日期
     *
     * @param tPfF   点的焦点
     * @param isMove 是否移动
     */
    private void touchDay(PointF tPfF, boolean isMove) {
        float top = uOneHeight;
        boolean isYes = false;
        int row = 1;
        // Chooses the first row whose bottom edge, i*uOneHeight, is at or below the touch y. A
        // touch below the last row finds no row and is ignored.
        for (int i = 1; i <= lineNum; i++) {
            if (top >= tPfF.y) {
                isYes = true;
                row = i;
                break;
            }
            top += uOneHeight;
        }
        if (isYes) {
            // Rounds x / columnWidth up and clamps it to 1..7. With columnWidth 100, x 250 gives
            // column 3, and x 200 gives column 2.
            int column = (int) (tPfF.x) / columnWidth;
            if ((tPfF.x / columnWidth - column) > 0) {
                column += 1;
            }
            if (column <= 0) {
                column = 1;
            }
            if (column > 7) {
                column = 7;
            }
            if (row == 1) {
                lines[1] = row;
                // In the first row, day = column - firstIndex. With firstIndex 2, column 1 gives
                // -1, a previous-month day.
                setSelectedDay(column - firstIndex, isMove);
            } else if (row == lineNum) {
                lines[1] = row;
                // Later rows count on from the first row. With firstLineNum 5, row 3, column 4
                // gives 5 + 7 + 4 = 16.
                setSelectedDay(firstLineNum + (row - 2) * 7 + column, isMove);
            } else {
                lines[1] = row;
                setSelectedDay(firstLineNum + (row - 2) * 7 + column, isMove);
            }

        }
    }

    public int getUnitHeight() {
        return (int) uOneHeight;
    }

    public int getLineNum() {
        return lineNum;
    }

    private int[] lines = new int[2];

    /**
     * Returns the live array, so callers see later changes to the row count and the selected row.
     */
    public int[] getLineInfo() {
        return lines;
    }

    /**
     * Selects the day and notifies the listener; days outside this month
     * are mapped to the previous or next month.
     *
     * @param day day index relative to this month
     */
    private void setSelectedDay(int day, boolean isMove) {
        // With no listener set, a tap changes nothing, not even the selected day.
        if (mOnCalendarListener != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(month);
            cal.set(Calendar.DATE, 1);
            int yearTemp = cal.get(Calendar.YEAR);
            int monthTemp = cal.get(Calendar.MONTH) + 1;
            if (day <= 0) {
                int monthTemp2 = monthTemp - 1;
                monthTemp = monthTemp2 <= 0 ? 12 : monthTemp2;
                yearTemp = monthTemp2 <= 0 ? (yearTemp - 1) : yearTemp;
                // Previous-month example: day -1 with a 30-day previous month becomes 29, and
                // January moves back to December of the year before.
                day = day + preDayOfMonth;
            } else if (day > dayOfMonth) {
                // Next-month example: day 33 in a 31-day month becomes 2, and December moves on to
                // January of the next year.
                day = day - dayOfMonth;
                int temp = monthTemp + 1;
                monthTemp = temp >= 13 ? 1 : temp;
                yearTemp = temp >= 13 ? yearTemp + 1 : yearTemp;
            } else {
                invalidate();
            }
            // The stored day is the number after mapping, and the listener receives the year, the
            // 1-based month and that day.
            selectedDay = day;
            mOnCalendarListener.onDayClick(yearTemp, monthTemp, day);
        }
    }


    @Override
    public void invalidate() {
        // Every invalidate also asks for a new measure and layout pass, so onMeasure runs again
        // before the redraw.
        requestLayout();
        super.invalidate();
    }

    private OnCalendarListener mOnCalendarListener;

    public void setOnCalendarListener(OnCalendarListener listener) {
        mOnCalendarListener = listener;
    }

}
