/*
 * Draws a standalone row of the same seven Monday-first weekday labels, one per equal column, with
 * the weekend in a lighter color.
 */
package net.peltevel.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 日历的星期标题控件
 */
public class ChyWeekTitleView extends View {
	private float mWeekTextSize = 54; // 文字大小
    private int mWeekTextColor = Color.parseColor("#6C6C6C"); // 文字颜色 
    private int mWeekTextColor1 = Color.parseColor("#97D2FF");
    private String[] WEEK_STR = new String[]{"一","二","三","四","五","六","日"};
    
	public ChyWeekTitleView(Context context){
		super(context, null, 0);
		mWeekTextSize = sp2px(context, 15f);
	}
	
    /** 设置星期文字大小 */
    public void setWeekTextSize(int weekTextSize) {
    	// Takes effect at the next draw; this setter does not request one.
    	this.mWeekTextSize = weekTextSize;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// Columns come from the current width on every draw; labels are centered in them on a
    	// baseline equal to the font leading.
    	int columnWidth = getWidth() / 7; // 每列宽度
    	Paint mPaint = new Paint();
    	mPaint.setAntiAlias(true);
        mPaint.setTextSize(mWeekTextSize);
        for (int index = 0; index < WEEK_STR.length; index++) {
        	if(index>4)
				mPaint.setColor(mWeekTextColor1);
			else
				mPaint.setColor(mWeekTextColor);
        	int fontLen = (int) FontUtil.getFontlength(mPaint, WEEK_STR[index]);
            int tempX = 0 + columnWidth * index + (columnWidth - fontLen) / 2;
            canvas.drawText(WEEK_STR[index], tempX, 0+FontUtil.getFontLeading(mPaint), mPaint);
        }
    }
    
	/**
	 * Same sp-to-pixel rounding as ChyCalendar.
	 */
	private static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}
}
