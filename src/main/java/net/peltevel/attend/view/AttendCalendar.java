/*
 * Draws a month grid of attendance as a custom View: a header row of weekday labels starting on
 * Monday, then one square cell per day with the day number and optional attendance marks. The
 * constructor converts sizes to pixels and derives font heights, then initMonthData works out
 * where the month starts and how many rows it needs. onMeasure turns the width into the cell size,
 * and onDraw paints the header and then the rows from that shared state. Touches are mapped back
 * to a row and column to select a day and notify an OnCalendarListener, and monthChange steps the
 * shown month and lays the view out again.
 */
package net.peltevel.attend.view;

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
import java.util.HashMap;

import net.peltevel.view.calendar.FontUtil;

public class AttendCalendar extends View {
    private String TAG="test1";

    //各项属性：---------------------------------------------------开始
    private Context context=null;
    private int weekBackgroundColor = Color.parseColor("#F5F5F5");
    private int mDayTextColor = Color.parseColor("#282828");
    private int mDaySelectedBgColor = Color.parseColor("#1E8DDB");   //选中日期的背景
    private int mDaySelectedColor = Color.WHITE;
    private float mDayTextSize = 48;
    private float mSignTextSize = 27;
    private int mWeekTextColor = Color.parseColor("#6C6C6C");
    private int mWeekTextColor1 = Color.parseColor("#97D2FF");   //星期六、日
    private float mWeekTextSize = 54;
    private float mLineSpacing = 0;
    /**
     * Labels run Monday to Sunday, so column 0 is Monday; drawing and hit testing both assume this
     * order.
     */
    private String[] WEEK_STR = new String[]{"一", "二", "三", "四", "五", "六", "日"};
    private Paint mPaint;
    private Paint bgPaint;

    private int columnWidth;                            //日历列宽
    private boolean isSelectedMonth=false;                     //是否选中是当月
    private int selectedDay=-1;                                //选中是当月的某一天
    private Date month;                                     //当前日历显示的月份
    private String strShowMonth=null;
    private int dayOfMonth;                                 //月份的天数
    private int currentDay;                                 //当前的天数
    private boolean isCurrentMonth;                    //当前是否当月
    private int firstLineNum;                               //第一行要显示的日期个数
    private int lastLineNum;                                //最后一行要显示的日期个数
    private int lineNum;                                    //一共要显示的行数
    /**
     * Column (0 = Monday) of the month's first day, which is also the number of empty cells before
     * it in the first row.
     */
    private int firstIndex;                                 //开始位置的下标
    private float weekHeight;                               //星期头高
    private float preHeight;                                //日期预期工时高
    private float dayHeight;                                //日期的绘制时的基本单位
    private float oneHeight;                                //日期的基本单位：
    private float mOneHeight;                               //日期的实际绘制单位
    /**
     * Set equal to columnWidth in onMeasure, so cells are square; rows are stepped by this value
     * when drawing and when hit testing.
     */
    private float uOneHeight;                               //单位绘制高

    private float mTextSpacing;                             //文字间距
    /**
     * Values have the form left,right: text before the first comma is drawn at the cell's top
     * left, and each character after it at the top right.
     */
    private HashMap<Integer,String> attendData=null;        //出勤数据,key:天,value:内容

    private int mBgMonth ;    //月背景
    private int mBgDay ;
    private int mBgPre;
    private int mTextColorPreFinish;
    private int mTextColorPreUnFinish;
    private int mTextColorPreNull;
    private int mSelectTextColor;
    private int mCurrentBg;
    private float[] mCurrentBgDashPath;
    private int mSelectBg;

    private float mSelectRadius;
    private float mCurrentBgStrokeWidth;
    //各项属性：---------------------------------------------------结束

    //初始化及绘制：-----------------------------------------------开始
    public AttendCalendar(Context context) {
        super(context, null, 0);
        this.context=context;
        mBgMonth = 0;
        mBgDay = 0;
        mBgPre = 0;
        mTextColorPreFinish = 0xFF0000FF;
        mTextColorPreUnFinish = 0xFF0000FF;
        mTextColorPreNull = 0xFF0000FF;
        mSelectTextColor = 0xFFFFFF00;
        mCurrentBg = 0xFF888888;
        // If reading the dash array throws, a four-entry default pattern is used instead.
        try {
            int[] intArray = getResources().getIntArray(0);
            mCurrentBgDashPath = new float[intArray.length];
            for (int i = 0; i < intArray.length; i++){
                mCurrentBgDashPath[i] = intArray[i];
            }
        }catch (Exception e){
            e.printStackTrace();
            mCurrentBgDashPath = new float[]{2,3,2,3};
        }

        mSelectBg = 0xFFFFFF00;
        mSelectRadius = 20;
        mCurrentBgStrokeWidth = 5;


        // Sizes must already be in pixels before initCompute measures font heights from them.
        setDefaultValues(context);
        initCompute();
    }
    public void setWeekBackgroundColor(int weekBackgroundColor){
        this.weekBackgroundColor=weekBackgroundColor;
    }
    public void settDayTextColor(int mDayTextColor){
        this.mDayTextColor=mDayTextColor;
    }
    public void setDaySelectedBgColor(int mDaySelectedBgColor){
        this.mDaySelectedBgColor=mDaySelectedBgColor;
    }
    public void setDaySelectedColor(int mDaySelectedColor){
        this.mDaySelectedColor=mDaySelectedColor;
    }

    public void setDayTextSize(int dayTextSize){
        this.mDayTextSize=dayTextSize;
    }
    private static int sp2px(Context context, float spValue) {
        // Scales by the font scale density and rounds to nearest: 14 sp at a scaled density of 3.0
        // gives 42.5, truncated to 42.
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);

    }
    private static int px2sp(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
    public void setWeekTextSize(int weekTextSize){
        this.mWeekTextSize=weekTextSize;
    }
    public void setLineSpacing(float lineSpacing){
        this.mLineSpacing=lineSpacing;
    }
    private void setDefaultValues(Context context) {
        mDayTextSize = sp2px(context, 14);
        mWeekTextSize =sp2px(context, 14);
        mSignTextSize = sp2px(context, 9);

        mLineSpacing = sp2px(context, 6);
        mTextSpacing = sp2px(context, 6);
    }

    /**
     * Builds both paints and the row height units from the current text sizes, then loads the
     * current month so lineNum is ready before the first measure.
     */
    private void initCompute() {
        mPaint = new Paint();
        bgPaint = new Paint();
        mPaint.setAntiAlias(true);
        bgPaint.setAntiAlias(true);

        mPaint.setTextSize(mWeekTextSize);
        // The header is twice the height of one line of week text.
        weekHeight = FontUtil.getFontHeight(mPaint) * 2;

        mPaint.setTextSize(mDayTextSize);
        dayHeight = FontUtil.getFontHeight(mPaint);

        mPaint.setTextSize(mDayTextSize);
        preHeight=FontUtil.getFontHeight(mPaint);

        oneHeight=mLineSpacing+dayHeight+mTextSpacing+preHeight;
        mOneHeight = (float) (oneHeight * 0.86);

        initMonthData(getMonthStr(new Date()));
    }

    public void setSelectedMonth(boolean isSelectedMonth,int selectedDay){
        this.isSelectedMonth=isSelectedMonth;
        this.selectedDay=selectedDay;
    }

    /**
     * strShowMonth must use the same yyyy年MM月 pattern that getMonthStr produces; parsing it gives
     * the first of that month at midnight.
     */
    public void initMonthData(String strShowMonth){
        this.strShowMonth=strShowMonth;
        month = str2Date(strShowMonth);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        currentDay = c.get(Calendar.DAY_OF_MONTH);
        // Both sides are parsed from month-only strings, so they are equal only when the shown
        // month is the present month.
        if(str2Date(getMonthStr(new Date())).getTime()==month.getTime()){
            isCurrentMonth=true;
        }else{
            isCurrentMonth=false;
        }


        c.setTime(month);
        dayOfMonth=c.getActualMaximum(Calendar.DAY_OF_MONTH);

        // DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so subtracting 2 gives a Monday-based
        // column; Sunday gives -1, which wraps to 6.
        firstIndex = c.get(Calendar.DAY_OF_WEEK)-2;
        if(firstIndex<0){                          //现在星期日是1，要变成7
            firstIndex+=7;
        }

        // Example: 31 days starting on a Wednesday give firstIndex 2 and firstLineNum 5; the
        // remaining 26 drop to 5 after three full rows, so lineNum is 5 and lastLineNum is 5
        // (5+7+7+7+5 = 31).
        int max=dayOfMonth;
        lineNum=1;
        firstLineNum=7-firstIndex;
        lastLineNum=0;
        max-=firstLineNum;
        // The loop stops once max is 7 or less, so a full final row is counted as the last row
        // with lastLineNum 7 rather than as a middle row.
        while(max>7){
            lineNum++;
            max-=7;
        }
        if(max>0){
            lineNum++;
            lastLineNum=max;
        }
    }
    /**
     * :控件宽高计算
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each column is one seventh of the width and each day row is as tall as a column, so the
        // height is the header plus lineNum square rows; a width of 1080 px gives 154 px cells.
        uOneHeight=columnWidth=MeasureSpec.getSize(widthMeasureSpec)/7;
        float height=weekHeight+lineNum*columnWidth;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int)height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWeek(canvas);
        drawDayAndPre(canvas);
    }

    private void drawWeek(Canvas canvas) {
        bgPaint.setColor(weekBackgroundColor);
        canvas.drawRect(new RectF(0, 0, getWidth(), weekHeight), bgPaint);

        mPaint.setTextSize(mWeekTextSize);
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // Centres the text vertically in the header: half the header height plus half the font's
        // full height, minus its descent below the baseline.
        int baseline = (int) (weekHeight / 2 + (fmi.bottom - fmi.top) / 2 - fmi.bottom);
        for (int i = 0; i < WEEK_STR.length; i++) {
            // Indices 5 and 6 are Saturday and Sunday and take the second week colour.
            if(i>4){
                mPaint.setColor(mWeekTextColor1);
            }else{
                mPaint.setColor(mWeekTextColor);
            }
            int len = (int) FontUtil.getFontlength(mPaint, WEEK_STR[i]);
            // Centres each label within its column.
            int x =( (columnWidth - len) / 2)+i*columnWidth;
            canvas.drawText(WEEK_STR[i], x, baseline, mPaint);
        }
    }

    /**
     * Row 0 starts at weekHeight and places firstLineNum days from column firstIndex; each later
     * row is one uOneHeight lower, starts at column 0 and is passed firstLineNum+(i-1)*7, so with
     * firstLineNum 5, row 2 is passed 12 and draws days 13 to 19.
     */
    private void drawDayAndPre(Canvas canvas) {
        float tH=weekHeight;
        for(int i=0;i<lineNum;i++){
            int count=7;
            if(i==0){
                count=firstLineNum;
                drawDayAndPre(canvas,tH,count,0,firstIndex);
            }else if(i==lineNum-1){
                count=lastLineNum;
                tH+=uOneHeight;
                drawDayAndPre(canvas,tH,count,firstLineNum+(i-1)*7,0);
            }else{
                tH+=uOneHeight;
                drawDayAndPre(canvas,tH,count,firstLineNum+(i-1)*7,0);
            }

            // A separator is drawn along the top edge of each row.
            mPaint.setColor(Color.parseColor("#F0F0F0"));
            mPaint.setStrokeWidth(0.8f);
            canvas.drawLine(0,tH,getWidth(),tH,mPaint);
        }
        // The closing line sits 2 px above the bottom of the last row, and the six column dividers
        // run from the header down to it.
        float temp=(tH+uOneHeight-2);
        mPaint.setColor(Color.parseColor("#F0F0F0"));
        mPaint.setStrokeWidth(0.8f);
        canvas.drawLine(0,temp,getWidth(),temp,mPaint);
        for(int i=1;i<7;i++){
            mPaint.setColor(Color.parseColor("#F0F0F0"));
            mPaint.setStrokeWidth(0.8f);
            canvas.drawLine(columnWidth*i,weekHeight,columnWidth*i,temp,mPaint);
        }
    }
    //天和预期工时的绘制
    private void drawDayAndPre(Canvas canvas,float tH,int count,int day,int countIndex){
        int tm=sp2px(context,3);
            mPaint.setTextSize(mSignTextSize);
            // The sign baseline sits one font ascent plus 3 sp below the row top, which places the
            // marks at the top of the cell.
            int y = Math.abs(mPaint.getFontMetricsInt().top);        //预期工时的绘制坐标
            y += ((int) tH) + tm; // 加上字母部分的高度以及当前基础高度

            // The width of N is used as a fixed advance for every mark character when
            // right-aligning the marks.
            int length = (int) FontUtil.getFontlength(mPaint, "N");  //预期工时单字长度


            mPaint.setTextSize(mDayTextSize);
            FontUtil.getFontLeading(mPaint);

            mPaint.setTextSize(mDayTextSize);
            Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();  //整个可绘制的域，
            // Centres the day number in the square cell the same way as the header labels; the
            // number and the selection circle are then both shifted down by dd.
            int baseline = (int) (uOneHeight / 2 + (fmi.bottom - fmi.top) / 2 - fmi.bottom+tH);

            int dd=sp2px(context,3);
            for (int i = 0; i < count; i++) {
                int offset = (countIndex + i) * columnWidth;
                int px = day + i + 1;  //当前日期
                mPaint.setTextSize(mDayTextSize);
                //去除多余
                bgPaint.setPathEffect(null);
                bgPaint.setStrokeWidth(0);
                bgPaint.setStyle(Paint.Style.FILL);
                int len = (int) FontUtil.getFontlength(mPaint, "" + px);  //获取显示当前日期字符的长度
                int x = offset + (columnWidth - len) / 2; // 获取当前日期的单边绘制起点
                // Selection takes precedence over the today highlight: a selected day gets a
                // filled circle 0.57 of the cell size, centred in the cell; 154 px cells give an
                // 87 px circle.
                if (isSelectedMonth && selectedDay == px) {  //当日的求出当日需要绘制的边界，并显示背景圆点
                    mPaint.setColor(mDaySelectedColor);
                    bgPaint.setColor(mDaySelectedBgColor);
                    int wh = (int) (uOneHeight * 0.57);    //响应域大小
                    float l = offset + (columnWidth - wh) / 2.0f;
                    float t1 = (float) (tH + uOneHeight / 2 - wh / 2.0f)+dd;
                    float d1 = l + wh, t2 = t1 + wh;
                    canvas.drawArc(new RectF(l, t1, d1, t2), 0, 360, false, bgPaint);
                } else if (isCurrentMonth && currentDay == px) {  //当前月，并且是今天
                    mPaint.setColor(0xFFFF2121);
                } else {
                    mPaint.setColor(mDayTextColor);
                }
                canvas.drawText("" + px, x, baseline+dd, mPaint);

                String data=null;
                if(attendData!=null){
                    data=attendData.get(px);
                    if(data!=null){
                        // Only the first comma splits the value; any later commas stay in the
                        // right part, which is empty when the comma ends the string.
                        int index=data.indexOf(",");
                        String leftData=null;
                        String rightData=null;
                        if(index!=-1){
                            leftData=data.substring(0,index);
                            if(index+1<=data.length())
                                rightData=data.substring(index+1);
                        }else{
                            leftData=data;
                        }
                        if(leftData!=null){
                            int leftDrawX=offset+tm;
                            mPaint.setTextSize(mSignTextSize);
                            mPaint.setColor(getDutyColor(leftData));
                            canvas.drawText(leftData,leftDrawX,y,mPaint);
                        }
                        if(rightData!=null){
                            int dt=rightData.length();
                            // The right part is right-aligned: it starts at the cell's right edge
                            // less 3 sp and one N width per character, and each character takes
                            // its colour from getSignColor.
                            int rightDrawX=offset+columnWidth-dt*length-tm;
                            for(int k=0;k<dt;k++){
                                String temp=rightData.substring(k,k+1);
                                mPaint.setColor(getSignColor(temp));
                                canvas.drawText(temp,rightDrawX+k*length,y,mPaint);
                            }
                        }
                    }
                }
            }
    }

    //清空数据
    public void clearData(){
        // Empties the existing map; neither this nor addData requests a redraw, so the change
        // shows on the next draw.
        if(attendData!=null){
            attendData.clear();
        }
    }
    //添加数据
    public void addData(int day,String temp){
        // The map is created on the first add, and adding a day again replaces its earlier value.
        if(attendData==null){
            attendData=new HashMap<Integer,String>();
        }
        attendData.put(day,temp);
    }


    private int getDutyColor(String temp){
        // The string 休 is drawn green; any other left part is grey.
        if("休".equals(temp)){
            return Color.parseColor("#A0D0A0");
        }else{
            return Color.parseColor("#C0C0D0");
        }
    }
    private int getSignColor(String temp){
        // N, L and E are red, O is dark grey, H, C and G are blue, and anything else gets the same
        // grey as other left parts.
        if("N".equals(temp)||"L".equals(temp)||"E".equals(temp)){
            return Color.parseColor("#F00000");
        }else if("O".equals(temp)){
            return Color.parseColor("#303030");
        }else if("H".equals(temp)||"C".equals(temp)||"G".equals(temp)){
            return Color.parseColor("#0000F0");
        }else{
            return Color.parseColor("#C0C0D0");
        }
    }
    //日期类型转换区域：---------------------------------------------------开始
    private String getMonthStr(Date d) {
        // Keeps month precision only, so every day of a month maps to the same string.
        String pattern = "yyyy年MM月"; // 时间格式
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(d);
    }

    /**
     * Returns null when the string does not match the pattern.
     */
    private Date str2Date(String strSign) {
        String pattern = "yyyy年MM月"; // 时间格式
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        try {
            Date d2 = df.parse(strSign);
            return  d2;
        } catch (Exception ee) {
            ee.printStackTrace();
            return null;
        }
    }
    //日期类型转换区域：---------------------------------------------------结束

    private PointF focusPoint=new PointF();

    /**
     * :响应的触摸事件
     *
     */
    private boolean isActionDown=false;
    /**
     * A tap selects only if a down was seen first, and the up position, not the down position,
     * decides the cell; returning true keeps the view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index bits, so pointer actions reduce to their base
        // action.
        int action=event.getAction()&MotionEvent.ACTION_MASK;
        switch(action){
            case MotionEvent.ACTION_DOWN:
                focusPoint.set(event.getX(),event.getY());
                isActionDown=true;
                break;
            case MotionEvent.ACTION_UP:
                if(isActionDown){
                    focusPoint.set(event.getX(),event.getY());
                    touchFocusMove(focusPoint,true);
                    isActionDown=false;
                }
                break;
        }
        return true;
    }

    public void touchFocusMove(PointF p,boolean isSelect){
        // Points on the header do no selection; every point below it goes to touchDay.
        if(p.y<=weekHeight){  //星期头，对应星期事件
            if(isSelect&&mOnCalerdarListener!=null){
                int temp=((int)p.x)/columnWidth;
                float d=p.x;
            }
        }else{
            touchDay(p,isSelect);
        }
    }
    private void touchDay(PointF p,boolean isSelect){
        int tIndex=0;
        boolean flag = false;
        // tH starts at the bottom of row 1; the first row whose bottom is at or below the touch y
        // gives tIndex, and touches below the last row are ignored.
        float tH=weekHeight+uOneHeight;
        for(int i = 1; i <= lineNum; i++) {
            if(tH>=p.y){
                tIndex=i;
                flag = true;
                break;
            }
            tH+=uOneHeight;
        }
        if(flag){
            // Converts x to a 1-based column by rounding up: with 154 px columns, x 200 gives 2, x
            // 308 on a border stays 2, and x 0 is clamped to 1.
            int column=((int)p.x)/columnWidth;
            float cn=p.x/columnWidth;

                    if((cn - column)>0){
                        column++;
                    }
            if(column<=0){
                column=1;
            }
            if(column>7){
                column=7;
            }
            // Row 1 skips the firstIndex blank cells, so firstIndex 2 and column 3 give day 1; the
            // last row ignores columns past lastLineNum; other rows add the days of earlier rows,
            // so firstLineNum 5, row 3 and column 4 give day 16.
            if(tIndex == 1){    //第一行
                if(column>firstIndex){
                    setSelectedDay(column-firstIndex,isSelect);
                }
            }else if(tIndex==lineNum){   //最后一行
                if(column<=lastLineNum){
                    setSelectedDay(firstLineNum+(tIndex-2)*7+column,isSelect);
                }
            }else{   //其他行
                setSelectedDay(firstLineNum+(tIndex-2)*7+column,isSelect);
            }
        }
    }

    private boolean responseWhenEnd=false;
    private void setSelectedDay(int selectedDay,boolean isSelect)
    {
        // Marks the shown month as holding the selection and redraws, then reports the year, the
        // 1-based month and the day to the listener if one is set.
        this.selectedDay=selectedDay;
        this.isSelectedMonth=true;
        invalidate();
        responseWhenEnd=!isSelect;

        if(mOnCalerdarListener!=null){
            Calendar ca=Calendar.getInstance( );
            ca.setTime(month);
            int y=ca.get(Calendar.YEAR);
            int m=ca.get(Calendar.MONTH)+1;
            mOnCalerdarListener.onDayClick(y,m,this.selectedDay);
        }
    }

    /**
     * selectedDay is -1 until a day is chosen or set; Calendar months are 0-based, hence the +1.
     */
    public int[] getSelectedDate(){
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(month);
        int x=calendar.get(Calendar.YEAR);
        int y=calendar.get(Calendar.MONTH)+1;
        return new int[]{x,y,selectedDay};
    }

    @Override
    public void invalidate() {
        // requestLayout reruns onMeasure, so the view height follows lineNum when a month change
        // adds or drops a row.
        requestLayout();
        super.invalidate();
    }

    /**
     * temp is added in whole months and is negative for earlier months; the month is rebuilt from
     * its formatted string, so it stays on the first day.
     */
    public void monthChange(int temp){  //正负表示前后月
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(month);
        calendar.add(Calendar.MONTH,temp);
        initMonthData(getMonthStr(calendar.getTime()));
        invalidate();
    }

    private OnCalendarListener mOnCalerdarListener=null;
    public void setOnCalendarListener(OnCalendarListener onCalendarListener){
        mOnCalerdarListener=onCalendarListener;
    }
    public interface OnCalendarListener{
        void onDayClick(int year,int month,int day);
    }
}
