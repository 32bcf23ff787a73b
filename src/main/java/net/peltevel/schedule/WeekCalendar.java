/*
 * Draws a strip of 21 day numbers, covering the week before the selected week, the selected week
 * and the week after, each running Monday to Sunday, and turns taps and drags on it into date
 * changes. initDate fills the days table and the selection, onMeasure sets the column width, and
 * drawWeek paints from both. The view is three weeks wide. A horizontal drag shifts its left
 * margin and, on release, rebuilds the table a week earlier or later. A downward drag hands
 * control to the hosting MyScheduleActivity's month view.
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
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.peltevel.MyApplication;
import net.peltevel.view.calendar.FontUtil;

public class WeekCalendar extends View {
	private String TAG = "test1";
	private Paint mPaint;
	private Paint bgPaint;
	private int mDayTextColor = Color.parseColor("#282828");
	private int mDaySelectedBgColor = Color.parseColor("#1E8DDB");
	private int mDaySelectedColor = Color.WHITE;
	private float mDayTextSize = 48;
	/**
	 * Height of the strip: onMeasure uses it as the measured height, and drawWeek centres text and
	 * circles on half of it.
	 */
	protected float uOneHeight;
	private int columnWidth;
	private int currentYear = -1;
	private int currentMonth = -1;
	private int currentDay = -1;
	/**
	 * Used as both width and height of the selection circle's bounds; the data dot is also placed
	 * just below it.
	 */
	protected int selRadius = -1;// 选中显示的圆的直径
	private Context context = null;
	/**
	 * Same map object the activity holds; keys are year-month-day with no zero padding.
	 */
	private Map<String, Integer> dataList = null;// 数据列表

	public WeekCalendar(Context context) {
		super(context,null,0);
		this.context = context;
		setDefaultValues(context);
		initCompute();
		Calendar calendar = Calendar.getInstance();
		this.currentYear = calendar.get(Calendar.YEAR);
		this.currentMonth = calendar.get(Calendar.MONTH) + 1;
		this.currentDay = calendar.get(Calendar.DATE);
		// The context must be a MyScheduleActivity or this cast throws ClassCastException.
		dataList = ((MyScheduleActivity)(this.context)).dataList;
	}

	public void setDayTextSize(int textSize) {
		this.mDayTextSize = textSize;
		mPaint.setTextSize(mDayTextSize);
		invalidate();
	}

	// SP转为Pixel
	private int sp2px(float sp) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncation rounds to the nearest pixel.
		return (int) (sp * scale + 0.5f);
	}

	private void setDefaultValues(Context context) {
		mDayTextSize = sp2px(15);
	}

	private void initCompute() {
		mPaint = new Paint();
		bgPaint = new Paint();
		mPaint.setAntiAlias(true);
		bgPaint.setAntiAlias(true);
		mPaint.setTextSize(mDayTextSize);
		mPaint.setTextSize(mDayTextSize);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each of the 21 day columns gets an equal share of the width, so one week spans a third
        // of the view; integer division drops any remainder pixels.
        columnWidth = MeasureSpec.getSize(widthMeasureSpec)/21;
        /**设置宽高*/
        setMeasuredDimension(this .getDefaultSize( getSuggestedMinimumWidth(), widthMeasureSpec),
        		(int)uOneHeight
                );
  }
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWeek(canvas);
	}
	
	/**
	 * Each row holds year, 1-based month and day of month for the 21 days in order.
	 */
	private int[][] days = new int[21][3];
	private Date mDate = null;
	private int selectedYear = -1;// 被选择的行事历年
	private int selectedMonth = -1;// 被选择的行事历月
	private int selectedDay = -1;// 被选择的行事历日
	private int dayIndex = -1;//选中天的索引
	/**
	 * 外部调用用来初始化并显示指定日期
	 * @param day 指定日期的day
	 * @param date 指定日期时间
	 */
	protected void initDate(int day, Date date) {
		this.mDate = date;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, day);
		
		this.selectedYear = c.get(Calendar.YEAR);
		this.selectedMonth = c.get(Calendar.MONTH) + 1;
		this.selectedDay = day;
		this.mDate = c.getTime();

		// Calendar numbers Sunday 1 to Saturday 7; after this shift Monday is 0 and Sunday wraps
		// from -1 to 6, giving days since Monday.
		int week = c.get(Calendar.DAY_OF_WEEK);
		week -= 2;// 因为一周是从星期天开始的，而正常应该是从星期一开始。
		if (week < 0) {
			week = 7 + week;
		}
		week += 7;//向后延一周
		// For a Wednesday, 4 becomes 2, plus 7 is 9, and going back nine days lands on the Monday
		// of the previous week.
		c.add(Calendar.DAY_OF_MONTH, -week);// 向前移自然周前一周
		
		for (int i = 0; i < 21; i++) {
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH) + 1;
			int d = c.get(Calendar.DATE);
			days[i][0] = y;
			days[i][1] = m;
			days[i][2] = d;
			// Every month has at least 28 days, so 21 consecutive days never repeat a day-of-month
			// number and matching on the day alone finds the selected entry.
			if(d == selectedDay){
				dayIndex = i;
			}
			
			c.add(Calendar.DAY_OF_MONTH, 1);// 日期向后推一天
		}
	}
	
	private final int dotColor = Color.parseColor("#1E8DD2");
	private final int alertDotColor = Color.parseColor("#00E000");
	
	private void drawWeek(Canvas canvas) {
		
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		// Half the font's full height minus its bottom is the distance from the text's vertical
		// centre to its baseline; adding half of uOneHeight centres the numbers in the strip.
		int fontBaseY = (fm.bottom - fm.top) / 2 - fm.bottom;
		int baseline = (int) (fontBaseY + uOneHeight/2);

		int w = getWidth()/3;
		for (int i = 0; i < 21; i++) {
			int weekIndex = i / 7;
			int datex = weekIndex * w + (i % 7) * columnWidth;// 确定x坐标
			int y = days[i][0];
			int m = days[i][1];
			int day = days[i][2];
			String datestring = day + "";
			int length = (int) FontUtil.getFontlength(mPaint, datestring);
			int datex2 = datex + (columnWidth - length) / 2;// 日期文字居中的x坐标

			boolean isCurrentMonth = (y == currentYear && m == currentMonth);// 判断是不是当月
			boolean isSelectedMonth = (y == selectedYear && m == selectedMonth);// 判断是不是选中的月

			boolean isLastMonth = false, isNextMonth = false;// 是上一月的或者下一月的
			// No other day in the span shares selectedDay's number, so every day outside the
			// selected month gets one of these flags and is drawn grey unless it is today.
			if (!isSelectedMonth) {
				isLastMonth = day < selectedDay;
				isNextMonth = day > selectedDay;
			}

			// 选中日期的圆形背景
			if (isSelectedMonth && day == selectedDay) {
				mPaint.setColor(mDaySelectedColor);
				bgPaint.setColor(mDaySelectedBgColor);
				canvas.drawArc(
						new RectF(datex + (columnWidth - selRadius) / 2,
								uOneHeight/2 - selRadius / 2,
								datex + (columnWidth - selRadius) / 2
										+ selRadius, uOneHeight/2
										- selRadius / 2 + selRadius), 0, 360,
						false, bgPaint);
			} else if (isCurrentMonth && currentDay == day) {
				mPaint.setColor(Color.parseColor("#FF2121"));
			} else if (isLastMonth || isNextMonth) {
				mPaint.setColor(Color.parseColor("#C0C0C0"));
			} else {
				mPaint.setColor(mDayTextColor);
			}

			canvas.drawText(datestring, datex2, baseline, mPaint);

			// For month 3 and day 5 the key ends in -3-5, so map keys must use the same unpadded
			// form.
			String key = y + "-" + m + "-" + day;
			Integer obj = null;
			if(dataList != null){
				obj = dataList.get(key);
			}
			// A value above zero gives a dot in dotColor; zero or below gives alertDotColor.
			if(obj != null){
				if(obj>0){
					mPaint.setColor(dotColor);
				}else{
					mPaint.setColor(alertDotColor);
				}
				float ax2 = datex + (columnWidth - sp2px(3.5f)) / 2.0f;
				// The dot, sp2px(3.5f) across, is centred in the column and starts two thirds of
				// its diameter below the bottom of the selection circle.
				float t = uOneHeight/2 + selRadius / 2 + (sp2px(3.5f) * 2) / 3.0f;
				RectF rectArc = new RectF(ax2, t,
										ax2 + sp2px(3.5f), t + sp2px(3.5f));
				canvas.drawArc(rectArc, 0, 360, false, mPaint);
			}
		}
	}
	
	private PointF focusPoint = new PointF();
	private boolean isActionDown = false;
	private boolean isSwitchToMonthView = false;//是否已经切到月显示
	private boolean isMove = false;// 是否已经滚动
	/**
	 * Threshold of 8 dp a drag must pass before it counts as a vertical switch or a horizontal
	 * slide.
	 */
	private int mStep = MyApplication.getDip2Pix(8);
	private int minusX = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerId = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (pointerId) {
		case MotionEvent.ACTION_DOWN:{
			minusX = 0;
			focusPoint.set(event.getX(),event.getY());
			isActionDown = true;
			isMove = false;
			isSwitchToMonthView = false;
		}break;
		case MotionEvent.ACTION_MOVE:{
			// Offsets are measured from the down point, which stays fixed for the whole gesture.
			int moveX = (int)(event.getX()-focusPoint.x);
			int moveY = (int)(event.getY()-focusPoint.y);
			if(isActionDown){
				// Downward drags win only while no horizontal slide has begun; once switched, each
				// further move past the threshold repeats both activity calls.
				if(!isMove && moveY>mStep){
					((MyScheduleActivity)context).switchToMonthView();//切换到月显示
					((MyScheduleActivity)context).doResize(moveY);
					isSwitchToMonthView = true;
				}else if((!isSwitchToMonthView) && Math.abs(moveX)>mStep){
					isMove = true;
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
					layoutParams.leftMargin += moveX;
					// Keeps the total margin added in this gesture so ACTION_CANCEL can subtract
					// it again.
					minusX += moveX;
					this.setLayoutParams(layoutParams);//跟随手指横向移动
				}
			}
		}break;
		case MotionEvent.ACTION_UP:{
			if(isActionDown){
				// A month-view switch finishes in the activity, a gesture with no slide is a tap,
				// and anything else commits a week change.
				if(isSwitchToMonthView){
					((MyScheduleActivity)context).doTouchUp();
				}else if(!isMove){
					this.touchDay(event.getX());
				}else{
					moveAction(minusX);
				}
				isActionDown = false;
				isMove = false;
			}
		}break;
		case MotionEvent.ACTION_CANCEL:{
			if(isActionDown && isMove){
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
				layoutParams.leftMargin -= minusX;
				this.setLayoutParams(layoutParams);
			}
			minusX = 0;
			isActionDown = false;
			isMove = false;
		}break;
		}
		// Consuming every event keeps later MOVE and UP events coming to this view.
		return true;
	}
	
	/**
	 * 到下一周或回上一周
	 */
	private void moveAction(int moveOffset){
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		// Minus a third of the width pushes the first week off the left edge so the middle week
		// shows, discarding the drag offset.
		layoutParams.leftMargin = 0-getWidth()/3;//还原偏移以附加新的偏移
		this.setLayoutParams(layoutParams);
			
		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		// A positive total, a rightward drag, goes back a week; zero or negative goes forward, and
		// initDate rebuilds all 21 days around the new date.
		if(moveOffset>0){
			cal.add(Calendar.DATE, -7);
		}else{
			cal.add(Calendar.DATE, +7);
		}
		Date nDate = cal.getTime();
		int md = cal.get(Calendar.DATE);
		initDate(md, nDate);
		
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		if (mOnCalendarListener != null) {
			mOnCalendarListener.onDayClick(y, m, md);
		}
	}
	
	private void touchDay(float x){
		// x is relative to this view, so the column index maps straight into days; columnWidth
		// must be set by onMeasure first. With dayIndex 10 and a tap in column 12, c is 2 and the
		// date moves two days forward.
		int d = (int)x/columnWidth;
		if(d<days.length){
			int c = d-dayIndex;
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			cal.add(Calendar.DATE, +c);
			mDate = cal.getTime();
			selectedYear = cal.get(Calendar.YEAR);
			selectedMonth = cal.get(Calendar.MONTH) + 1;
			selectedDay = days[d][2];
			dayIndex = d;
			invalidate();
			
			int y = cal.get(Calendar.YEAR);
			int m = cal.get(Calendar.MONTH) + 1;
			int md = cal.get(Calendar.DATE);
			if (mOnCalendarListener != null) {
				mOnCalendarListener.onDayClick(y, m, md);
			}
		}
	}

	@Override
	public void invalidate() {
		// Remeasuring before redrawing lets a changed uOneHeight take effect, since onMeasure
		// reads it.
		requestLayout();
		super.invalidate();
	}

	private OnCalendarListener mOnCalendarListener = null;

	/**
	 * Receives year, 1-based month and day of month whenever a tap or a week slide changes the
	 * selection.
	 */
	public interface OnCalendarListener {
		public void onDayClick(int year, int month, int day);
	}

	public void setOnCalendarListener(OnCalendarListener l) {
		mOnCalendarListener = l;
	}
}
