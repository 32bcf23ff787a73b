/*
 * Draws a Monday-first month calendar as one view: an optional month title with arrow images, a
 * weekday band, and a grid of day numbers. Taps are reported through a listener. initMonthData
 * derives the grid shape (leading blank cells, rows, days in the last row) from "yyyy年MM月" text.
 * onMeasure sizes the height from that shape and onDraw paints the bands in order. Touch handling
 * maps an up position back through the same row and column arithmetic to a weekday, a day or a
 * month change.
 */
package net.peltevel.view.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import net.peltevel.R;

/**
 * 日历控件
 */
public class ChyCalendar extends View {
	
	/**
	 * onDayClick gets the year, a 1-based month and the day; onWeekClick gets a 0-based column, 0
	 * being Monday, and its label.
	 */
	interface OnCalendarListener{
		void onDayClick(int year,int month,int day);
		void onWeekClick(int index,String weekStr);
	}
	
	private String TAG="test1";
	private Paint mPaint,bgPaint;

	// 日历高度、宽度、标题高度
	private int columnWidth,rowWidth,rowLStart,rowRStart;
	/**
	 * oneHeight is one grid row, mOneHeight that row shrunk to 86% for six-row months, and
	 * uOneHeight whichever the current month uses.
	 */
	private float titleHeight,weekHeight,dayHeight,preHeight,oneHeight,mOneHeight,uOneHeight;
	
	// 标题
    private int mMonthTextColor = Color.parseColor("#1A1A1A"); // 文字颜色 
    private float mMonthTextSize = 54;		// 文字大小
    
    // 星期
    private int weekBackgroundColor = 0;
    
    // 天
    private int mDayTextColor = Color.parseColor("#282828"); // 天文字颜色 
    private int mDaySelectedBgColor = Color.parseColor("#1E8DDB"); //背景色
    private int mDaySelectedColor = 0xFFFFFFFF; // 被点中天文字颜色 
    private float mDayTextSize = 48;			// 天文字大小
    private float mTextSizePre;
    
    // 文字
    private int mWeekTextColor = Color.parseColor("#6C6C6C");  // 星期
    private int mWeekTextColor1 = Color.parseColor("#97D2FF");
    private float mWeekTextSize = 54;
    
    // 尺寸间隔
    private float mLineSpacing=0;	// 行距
    private float mTextSpacing;		// 文字间距
    private float mMonthRowSpac,mMonthSpac;// 左右、月份与箭头的间距
    private boolean mShowNavigateBar = false;// 是否显示月份标题社上的箭头

    /**
     * Set by initMonthData: firstIndex is the 0-based column of day 1 (Monday = 0), firstLineNum
     * and lastLineNum the day counts of the first and last rows, lineNum the row count.
     */
    private int firstIndex,firstLineNum,lastLineNum,currentDay,lineNum,dayOfMonth;
    private String[] WEEK_STR = new String[]{"一","二","三","四","五","六","日"};
    
	private final Context context;
	private Date month;
	private boolean isCurrentMonth,mShowMonth=true,mShowWeek=true,isSelectedMonth=false;
	/**
	 * selectedDay is -1 until a day is chosen, and draws as selected only while isSelectedMonth is
	 * true.
	 */
	private int selectedDay=-1;private String strShowMonth=null;
	private PointF focusPoint = new PointF();
	/**
	 * isActionDown makes an up event count only after this view saw the down.
	 */
	private boolean isActionDown=false,responseWhenEnd=false;
	private OnCalendarListener mOnCalerdarListener;
	
	// 背景
	private int mBgMonth,mBgDay,mBgPre,mMonthRowL,mMonthRowR,mTextColorPreFinish,mTextColorPreUnFinish,mSelectTextColor;
	private int mTextColorPreNull,mCurrentBg,mSelectBg;
	private float [] mCurrentBgDashPath;
	private float mSelectRadius,mCurrentBgStrokeWidth;
	
	public ChyCalendar(Context context){
		super(context, null, 0);
		this.context = context;
		mBgMonth=0;
		mBgDay=0;
		mBgPre=0;
		mMonthRowL=R.drawable.leftarrow;
		mMonthRowR=R.drawable.rightarrow;
		mTextColorPreFinish=0xFF0000FF;
		mTextColorPreUnFinish=0xFF0000FF;
		mTextColorPreNull=0xFF0000FF;
		mSelectTextColor=0xFFFFFF00;
		mCurrentBg=0xFF888888;
		// If the integer-array lookup fails, a fixed four-value dash pattern is used instead.
		try{
			int dash[] = this.getResources().getIntArray(0);
			mCurrentBgDashPath = new float [dash.length];
			for (int i=0;i<dash.length;i++)
				mCurrentBgDashPath[i]=dash[i];
		} catch (Exception e) {
			e.printStackTrace();
			mCurrentBgDashPath = new float []{2.0f,3.0f,2.0f,3.0f};
		}
		mSelectBg=0xFFFFFF00;
		mSelectRadius=20;
		mCurrentBgStrokeWidth = 5.0f;
		// initCompute reads the sizes that setDefaultValues fills in, so this order is required.
		setDefaultValues(context);
		initCompute();
	}
	
    /** 设置月的文字颜色属性 */
    public void setMonthTextColor(int monthTextColor) { mMonthTextColor = monthTextColor; }
    
    /** 设置月的文字尺寸属性 */
    public void setMonthTextSize(int monthTextSize) { this.mMonthTextSize = monthTextSize; }
    
    /** 设置星期背景颜色 */
    public void setWeekBackgroundColor(int weekTextColor) { weekBackgroundColor = weekTextColor; }
    
    /** 设置天文字颜色 */
    public void settDayTextColor(int dayTextColor) { mDayTextColor = dayTextColor; }
    
    /** 设置被选中天的背景颜色 */
    public void setDaySelectedBgColor(int dayColor) { mDaySelectedBgColor = dayColor;}
    
    /** 设置被点击的天文字颜色 */
    public void setDaySelectedColor(int daySelectedColor) { mDaySelectedColor = daySelectedColor;}
    
    /** 设置天文字大小 */
    public void setDayTextSize(int dayTextSize) { this.mDayTextSize = dayTextSize; }
    
	/**
	 * Rounds to nearest by adding 0.5 before truncating; at scaledDensity 3.0, 16sp gives 48.5,
	 * truncated to 48.
	 */
	private static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}
	
	private static int px2sp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / scale + 0.5f);
	}
	
    /** 设置星期文字大小 */
    public void setWeekTextSize(int weekTextSize) { this.mWeekTextSize = weekTextSize; }
    
    /** 设置标题高度 */
    public void setTitleHeight(float titleHeight) { this.titleHeight = titleHeight; }
    
    /** 设置天文字行间距 */
    public void setLineSpacing(float spacing) { this.mLineSpacing = spacing;}
    
    /** 设置显示上个月或下个月移动的导航标题 */
    private void setShowNavigateBar(boolean showNavigateBar) { this.mShowNavigateBar = showNavigateBar;}
    
    /** 不显示月份标题的内容 */
    public void setNotShowMonth(){ mShowMonth=false;titleHeight=0; }
    
    /** 不显示星期标题的内容 */
    public void setNotShowWeek(){ mShowWeek=false;weekHeight=0; }
    
    /** 将属性设置为默认值 */
    private void setDefaultValues(Context context) {
		// Sizes are given in sp and stored in pixels; the week size ends as 15sp, month text stays
		// 18sp.
		mDayTextSize = sp2px(context, 16f);
		float f = sp2px(context, 18f);
    	titleHeight = sp2px(context, 100f);
        mWeekTextSize = mMonthTextSize = f;
        mWeekTextSize = sp2px(context, 15f);
        mTextSizePre = mDayTextSize;
		f = sp2px(context, 7f);
		mLineSpacing = mTextSpacing = mMonthRowSpac = mMonthSpac = f;
    }
	
    /** 初始化属性的Paint对象 */
    private void initCompute() {
        // Heights are measured only here; the text-size setters do not rerun this.
        mPaint = new Paint();
        bgPaint = new Paint();
        mPaint.setAntiAlias(true);
        bgPaint.setAntiAlias(true);
        mPaint.setTextSize(mMonthTextSize);
        mPaint.setTextSize(mWeekTextSize);
        weekHeight = FontUtil.getFontHeight(mPaint)*2;
        mPaint.setTextSize(mDayTextSize);
        dayHeight = FontUtil.getFontHeight(mPaint);
        mPaint.setTextSize(mTextSizePre);
        preHeight = FontUtil.getFontHeight(mPaint);
        // A row holds line spacing, the day number, text spacing and a second line at
        // mTextSizePre.
        oneHeight = mLineSpacing + dayHeight + mTextSpacing + preHeight;
        // A six-row month then takes 6 × 0.86 = 5.16 normal rows.
        mOneHeight = (float) (oneHeight*0.86);
        initMonthData(getMonthStr(new Date()));
    }

    /**
     * Does not redraw by itself.
     */
    public void setSelectedMonth(boolean isSelected,int day){
    	isSelectedMonth=isSelected;
    	selectedDay=day;
    }
 
    public void initMonthData(String monthStr) {
    	strShowMonth=monthStr; 
    	month=str2Date(monthStr);
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(new Date());
		currentDay=calendar.get(Calendar.DAY_OF_MONTH); // 或取时否是此月份日期
		// Today goes through the same format and parse, so both dates are the 1st at midnight and
		// match exactly when they name the same month.
		Date cur=str2Date(getMonthStr(new Date()));
    	if (cur.getTime()==month.getTime()) 
    		isCurrentMonth = true; 
    	else 
    		isCurrentMonth=false;

    	
    	calendar.setTime(month);
        dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);// 获得月份天数  
        // Calendar numbers Sunday 1 to Saturday 7, so subtracting 2 gives Monday 0; Sunday gives
        // -1 and wraps to 6.
        firstIndex = calendar.get(Calendar.DAY_OF_WEEK)-2;
        if(firstIndex<0) firstIndex=firstIndex+7;
        
        lineNum = 1;
        firstLineNum = 7-firstIndex; //本月第一列天数
        lastLineNum = 0; // 本月最后一列天数
        // A month has at least 28 days and the first row at most 7, so this starts at 21 or more.
        int other = dayOfMonth-firstLineNum;
        while(other>7){ lineNum++; other=other-7;};
        // Example: 31 days starting Wednesday gives firstIndex 2, firstLineNum 5; other goes 26,
        // 19, 12, 5, so lineNum 5 and lastLineNum 5. The loop ends at 1 to 7, so the last row is
        // never empty.
        if(other>0) { lineNum++; lastLineNum=other;}
        if(lineNum>=6) uOneHeight=mOneHeight; else uOneHeight=oneHeight;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		columnWidth = width / 7; // 每列宽度
		// The height ignores the spec: title and week bands plus one row height per grid row.
		float tHeight = titleHeight+weekHeight+lineNum*uOneHeight;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) tHeight);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Hiding a band zeroes its height, so later bands and touch areas move up.
        if(mShowMonth) drawMonth(canvas);
        
        if(mShowWeek) drawWeek(canvas);
        
        drawDayAndPre(canvas);
    }
    
    private void drawMonth(Canvas canvas) {
    	bgPaint.setColor(mBgMonth);
    	canvas.drawRect(new RectF(0, 0, getWidth(), titleHeight), bgPaint);
    	
        mPaint.setTextSize(mMonthTextSize);
        // The letter spacing affects only the title and is reset after it.
        mPaint.setLetterSpacing(0.2f);
        mPaint.setColor(mMonthTextColor);
        float strLen = FontUtil.getFontlength(mPaint, getMonthStr(month));// 文字长度
        float x = (getWidth() - strLen) / 2;
        // +leading / 2是因为要减掉字符底部的空白高度
        float y = (titleHeight / 2) + (FontUtil.getFontLeading(mPaint) / 2)-(mLineSpacing/3);
        canvas.drawText(getMonthStr(month), x, y, mPaint);
        mPaint.setLetterSpacing(0);
        
        if(!mShowNavigateBar) return;
        
        // 画左右两边箭头
        Bitmap arrow = BitmapFactory.decodeResource(getResources(), mMonthRowL);// 获取左箭头图片的高度和宽度  
        int ih = arrow.getHeight();
        rowWidth = arrow.getWidth();
        rowLStart=(int)(columnWidth-(int)(mLineSpacing)/2);
        canvas.drawBitmap(arrow, rowLStart, (titleHeight-ih) /2, new Paint());  
        arrow = BitmapFactory.decodeResource(getResources(), mMonthRowR);// 右箭头图片
        rowRStart=(int)(getWidth()-columnWidth-(int)(mLineSpacing));
        canvas.drawBitmap(arrow, rowRStart, (titleHeight-ih)/2, new Paint()); 
    }

    // 画星期
    private void drawWeek(Canvas canvas) {
    	bgPaint.setColor(weekBackgroundColor);
    	canvas.drawRect(new RectF(0, titleHeight, getWidth(), titleHeight+weekHeight), bgPaint);
    	
		mPaint.setTextSize(mWeekTextSize);
		// The weekday baseline comes from titleHeight, not weekHeight.
		int y = (int) (titleHeight *0.9);
		for (int index = 0; index < WEEK_STR.length; index++) {
			// Columns 5 and 6, Saturday and Sunday, use the second color.
			if(index>4)
				mPaint.setColor(mWeekTextColor1);
			else
				mPaint.setColor(mWeekTextColor);
			int fontLen = (int) FontUtil.getFontlength(mPaint, WEEK_STR[index]);
			int tempX = 0 + columnWidth * index + (columnWidth - fontLen) / 2;
			canvas.drawText(WEEK_STR[index], tempX, y+FontUtil.getFontLeading(mPaint), mPaint);
		}
		int fontLen = (int) FontUtil.getFontlength(mPaint, WEEK_STR[0]);
		float tempX = 0 + (int)((columnWidth - fontLen) / 3);
		y=y+fontLen;
		// The divider sits halfway between a point one label-width below the labels and the band's
		// bottom plus line spacing.
		float tempY=y+(titleHeight+weekHeight + mLineSpacing-y)/2;// 到分割线的中间位置
		mPaint.setColor(Color.parseColor("#CCCCCC")); // 分割线颜色
		canvas.drawLine(tempX, tempY, getWidth() -tempX, tempY, mPaint);
    }
    
    // 根据日历的规则，填充每天的数据
    private void drawDayAndPre(Canvas canvas) {
    	// Row 0 starts under the week band; each later row adds uOneHeight first.
    	float mLast=titleHeight+weekHeight;
    	for(int i=0;i<lineNum;i++) {
    		if(i==0){
        		drawDayAndPre(canvas,mLast,firstLineNum,0,firstIndex);
    		}else if(i==lineNum-1){
    			mLast += uOneHeight;
        		// Row i starts after firstLineNum + (i - 1) × 7 days.
        		drawDayAndPre(canvas,mLast,lastLineNum,firstLineNum+(i-1)*7,0);
    		}else{
    			mLast += uOneHeight;
        		drawDayAndPre(canvas,mLast,7,firstLineNum+(i-1)*7,0);
    		}
    	}
	}


    /**
     * Draws num days from column index, numbered from dayBegin + 1, each centered in its column.
     */
    private void drawDayAndPre(Canvas canvas,float top,int num,int dayBegin,int index) {
    	mPaint.setTextSize(mDayTextSize);
    	float fontLeading = FontUtil.getFontLeading(mPaint);
    	mPaint.setTextSize(mTextSizePre);
        float y=top+ mLineSpacing + dayHeight;// 以Day的baseline 为y坐标
        
        for(int i = 0; i < num; i++){
        	int tempX = columnWidth*(i+index);// 天的x坐标
        	int day=dayBegin+i+1;
        	mPaint.setTextSize(mDayTextSize);
    		// Reset per cell so the circle never inherits a stroke or dash.
    		bgPaint.setPathEffect(null);
    		bgPaint.setStrokeWidth(0);
    		bgPaint.setStyle(Paint.Style.FILL);
    		int fontLen = (int) FontUtil.getFontlength(mPaint, day+"");
    		int dayX = tempX+(columnWidth-fontLen)/2; // 天文字X坐标
        	// Selection wins over today: a selected day gets a filled circle, today in the shown
        	// month is red, others use the day color.
        	if(isSelectedMonth && selectedDay==day){
        		mPaint.setColor(mDaySelectedColor);
    			float radius=mLineSpacing/2+y-top;
    			bgPaint.setColor(mDaySelectedBgColor);
    			// Diameter: line spacing plus day height plus one and a half text spacings.
    			float size=mTextSpacing/2+y-top+mTextSpacing; // 选中圆圈直径
    			float left = tempX+(columnWidth-size)/2;  
    			float top1 = top-(size-radius)/2+mLineSpacing/4;
    			canvas.drawArc(new RectF(left, top1, left+size, top1+size), 0, 360, false, bgPaint);
        	}
        	else if(isCurrentMonth && currentDay==day ){
        		mPaint.setColor(Color.parseColor("#FF2121")); // 当天天文字颜色
        	}else{
        		mPaint.setColor(mDayTextColor); // 天文字颜色
        	}
        	canvas.drawText(day+"",dayX,top+ mLineSpacing + fontLeading,mPaint);
        }
    }
    
    
    // 月份转换成字符串
    private String getMonthStr(Date month) {
    	SimpleDateFormat formatTemp = new SimpleDateFormat("yyyy年MM月");
    	return formatTemp.format(month);
    }
    
    /**
     * Returns null when the text does not match the pattern.
     */
    private java.util.Date str2Date(String strDate){
    	SimpleDateFormat formatTemp = new SimpleDateFormat("yyyy年MM月");
    	try{
    		return formatTemp.parse(strDate); 
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction() & MotionEvent.ACTION_MASK;
    	switch (action) {
    	case MotionEvent.ACTION_DOWN:
    		focusPoint.set(event.getX(), event.getY());
    		isActionDown=true;
    		break;
    	case MotionEvent.ACTION_UP:
    		if(!isActionDown) break;
    		focusPoint.set(event.getX(), event.getY());
    		touchFocusMove(focusPoint,true);
    		isActionDown=false;
    		break;
    	}
    	// Returning true, including for down, keeps the following up coming here.
    	return true;
    }
    
    // 1 增加/减少月份 2 修改选择的日期
    public void touchFocusMove(PointF p,boolean isUp){
    	// Each arrow's hit area runs from mMonthRowSpac left of it to twice that past its right
    	// edge; other title taps do nothing.
    	if(mShowNavigateBar && p.y<=titleHeight){
    		if(isUp){
    			if(p.x>=(rowLStart-mMonthRowSpac) && p.x<(rowLStart+2*mMonthRowSpac+rowWidth)){
    				monthChange(-1);
    			}else if(p.x>(rowRStart-mMonthRowSpac) && p.x<(rowRStart+2*mMonthRowSpac+rowWidth)){
    				monthChange(1);
    			}else if(p.x>rowLStart)
    				;
    		}
    		return;
    	}
    	// With the arrows hidden, title taps also fall into this band.
    	if(p.y<=(titleHeight+weekHeight)){
    		if(isUp && mOnCalerdarListener!=null){
    			// Rounds x / columnWidth up to a 1-based column: with 100-pixel columns x = 250
    			// gives 3, reported as 2; x = 0 gives no callback.
    			int index = ((int)p.x)/columnWidth;
    			if((p.x)/columnWidth - index > 0) index++;
    			if(mOnCalerdarListener!=null && index>0 && index <=WEEK_STR.length){
    				mOnCalerdarListener.onWeekClick(index-1, WEEK_STR[index-1]);
    			}
    		}
    		return;
    	}
    	touchDay(p,isUp);
    }
    
    // 判断点击的是哪一天
    // i 哪一行 Y方向
    // j 哪一列  X方向
    private void touchDay(PointF p,boolean isUp) {
    	boolean isSel=false;
    	// Bottom of the first row; the loop advances it to find the 1-based row i containing the
    	// tap, and taps below the last row return.
    	float mLast=titleHeight+weekHeight+uOneHeight;
    	
    	int i=1;
    	for(;i<=lineNum;i++){
    		if(mLast>=p.y){
    			isSel=true;
    			break;
    		}
    		mLast=mLast+uOneHeight;
    	}
    	
    	if(!isSel) return;
    	
  		// Same rounded-up column as the week band, clamped to 1 through 7.
  		int j = ((int)p.x)/columnWidth;
  		if((p.x)/columnWidth - j > 0)
  			j++;
  		j=(j<=0)?1:j;
  		j=(j>7)?7:j;
    	if(i==1){
    		// Blank leading cells are ignored; day = column - firstIndex.
    		if(j>firstIndex){
        		setSelectedDay(j-firstIndex, isUp);
        		return;
    		}
    	}else if(i==lineNum){
    		if(j>lastLineNum)
    			return;
    		// Example: firstLineNum 5, row 2 column 3 gives day 8.
    		setSelectedDay(firstLineNum+(i-2)*7+j, isUp);
    	}else
    		setSelectedDay(firstLineNum+(i-2)*7+j, isUp);
    	
    }
    
    // 选择日期某一天
    private void setSelectedDay(int day,boolean isUp){
		selectedDay=day;
		isSelectedMonth=true;
		invalidate();
		responseWhenEnd=!isUp;
		if(mOnCalerdarListener!=null){
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(month);
			int y = calendar.get(Calendar.YEAR); 
			// Calendar months are 0-based.
			int m = calendar.get(Calendar.MONTH) + 1;  
			mOnCalerdarListener.onDayClick(y, m, selectedDay);
		}
    }
    
    public int[] getSelectedDate(){
    	Calendar calendar=Calendar.getInstance();
		calendar.setTime(month);
		int y = calendar.get(Calendar.YEAR); 
		int m = calendar.get(Calendar.MONTH) + 1;
		// selectedDay is -1 if nothing was chosen.
		return new int[]{y,m,selectedDay};
    }
    
    @Override
    public void invalidate() { 
    	// Requesting layout lets onMeasure recompute the height when the row count changes.
    	requestLayout();
    	super.invalidate();
    }
    
    // number代表 正负两方法  1 增加月份  -1 减少月份 
    public void monthChange(int number) {
    	Calendar calendar=Calendar.getInstance();
		calendar.setTime(month);
        // Calendar.add carries across years, so December plus one is January.
        calendar.add(Calendar.MONTH, number);
    	// Reformatting and reparsing resets the date to the month's 1st.
    	initMonthData(getMonthStr(calendar.getTime()));
        invalidate();
    }
    
    public void setOnCalendarListener(OnCalendarListener ocl){
    	mOnCalerdarListener=ocl;
    }
}
