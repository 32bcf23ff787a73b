/*
 * Draws the four corner brackets of the scan frame over a translucent dark background, sized to
 * the bounds QrScanActivity gives the view.
 */
package net.peltevel.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import net.peltevel.Parameter;

public class ScanAreaView extends View {
	/**
	 * The constructor replaces this with the display density, so 2.0 is only the starting value.
	 */
	private float scale = 2.0f;

	public ScanAreaView(Context context) {
		super(context);
		this.scale = context.getResources().getDisplayMetrics().density;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.parseColor("#20000000"));
		this.setBackground(drawable);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = this.getHeight();
		int w = this.getWidth();

		Paint paint = new Paint();
		paint.setColor(Parameter.navColor);
		paint.setStyle(Paint.Style.STROKE);
		// Each bracket arm is 20 dp long and drawn with a 5 dp navColor stroke; every corner is
		// made of two separate segments starting from the corner point.
		int smallw = this.getDip2Pix(20);
		paint.setStrokeWidth(this.getDip2Pix(5));
		Path path = new Path();
		//绘制左上角
		path.moveTo(0, 0);
		path.lineTo(smallw, 0);
		path.moveTo(0, 0);
		path.lineTo(0, smallw);
		//绘制右上角
		path.moveTo(w, 0);
		path.lineTo(w-smallw, 0);
		path.moveTo(w, 0);
		path.lineTo(w, smallw);
		//绘制左下角
		path.moveTo(0, h);
		path.lineTo(0, h-smallw);
		path.moveTo(0, h);
		path.lineTo(smallw, h);
		//绘制右下角
		path.moveTo(w, h);
		path.lineTo(w, h-smallw);
		path.moveTo(w, h);
		path.lineTo(w-smallw, h);
		// Closes only the last contour, from (w-smallw, h) back to (w, h), which retraces the same
		// bottom-right segment.
		path.close();    //闭合当前轮廓
		canvas.drawPath(path, paint);
	}
	private int getDip2Pix(double d){
		return (int)(d*scale+0.5);
	}
}
