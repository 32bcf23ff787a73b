/*
 * Draws one bar per integer sample from a caller-supplied list, with bars barGap pixels apart from
 * the left or right edge and each stretching from a zero line chosen by modeZero. The public
 * fields stay unset until init() fills defaults; the caller then edits fields, supplies data with
 * setDataList and calls refresh to redraw. onDraw shows only the newest samples that fit the
 * width, and onTouchEvent turns a touch position into a bar index for progressTouch.
 */
package net.peltevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

/**
 * 音频波形视图：每个数据一根竖条，条与条相距barGap像素。由公有字段配置：
 * modeDirection 1 数据从左往右画，2 从右往左；
 * modeAmp 1 数据原样，2 取绝对值；
 * modeHeight 1 数据为像素，2 数据为dp；
 * modeZero 1 零线在底部，2 在中间(竖条上下对称)，3 在顶部；
 * modePeak 1 每根竖条顶端画一短横，2 顶端连成折线，3 折线且中间零线时上下两侧都画。
 * 前firstPartNum根用First画笔，其余用Second画笔；触摸时把触到的竖条序号交给progressTouch。
 */
public class SimpleWaveform extends View {
	public interface ClearScreenListener {
		void clearScreen(Canvas canvas);
	}

	public interface ProgressTouch {
		void progressTouch(int progress, MotionEvent event);
	}

	/**
	 * firstPartNum counts drawn bars from the starting side after trimming to the newest samples,
	 * so it indexes the visible window, not the list.
	 */
	public int firstPartNum, barGap, modeDirection, modeAmp, modeHeight, modeZero, modePeak;
	public boolean showBar, showPeak, showXAxis;
	public Paint xAxisPencil, barPencilFirst, barPencilSecond, peakPencilFirst, peakPencilSecond;
	public ClearScreenListener clearScreenListener;
	public ProgressTouch progressTouch;

	private LinkedList<Integer> dataList = new LinkedList<Integer>();
	private final float density;

	public SimpleWaveform(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 默认配置，调用后再按需修改各字段。
	 */
	public void init() {
		barGap = 10;
		modeDirection = 1;
		modeAmp = 1;
		modeHeight = 1;
		modeZero = 1;
		modePeak = 1;
		showBar = true;
		xAxisPencil = new Paint();
		barPencilFirst = new Paint();
		barPencilSecond = new Paint();
		peakPencilFirst = new Paint();
		peakPencilSecond = new Paint();
	}

	public void setDataList(LinkedList<Integer> dataList) {
		// The list is stored by reference, so later changes to it appear on the next refresh.
		this.dataList = dataList;
	}

	public void refresh() {
		invalidate();
	}

	/** 第i根竖条的横坐标 */
	private float barX(int i) {
		// Example: with barGap 10, bar 0 sits at 5 and bar 3 at 35; in direction 2 these become
		// width−5 and width−35.
		float x = barGap / 2f + i * (float) barGap;
		return modeDirection == 2 ? getWidth() - x : x;
	}

	private float zeroY() {
		if (modeZero == 2) return getHeight() / 2f;
		if (modeZero == 3) return 0;
		return getHeight();
	}

	/** 竖条向上(负)的长度，零线在顶部时向下 */
	private float barLength(int value) {
		float v = modeAmp == 2 ? Math.abs(value) : value;
		if (modeHeight == 2) v *= density;
		// Screen y grows downward, so the value is negated to rise from a bottom or middle zero
		// line and kept positive to hang from a top one.
		return modeZero == 3 ? v : -v;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (clearScreenListener != null) clearScreenListener.clearScreen(canvas);
		float zero = zeroY();
		if (showXAxis && xAxisPencil != null) canvas.drawLine(0, zero, getWidth(), zero, xAxisPencil);
		// Returning when barGap is 0 or less avoids the division below; the axis has already been
		// drawn.
		if (dataList == null || barGap <= 0) return;
		// Example: 50 samples, a 300px width and barGap 10 give count 30 and start 20, so samples
		// 20 to 49 are drawn.
		int count = Math.min(dataList.size(), getWidth() / barGap);
		// 只画放得下的最新的数据，从modeDirection指定的一侧开始
		int start = dataList.size() - count;
		float lastX = 0, lastY = 0;
		for (int i = 0; i < count; i++) {
			float x = barX(i);
			float length = barLength(dataList.get(start + i));
			Paint bar = i < firstPartNum ? barPencilFirst : barPencilSecond;
			Paint peak = i < firstPartNum ? peakPencilFirst : peakPencilSecond;
			if (showBar && bar != null) {
				canvas.drawLine(x, zero, x, zero + length, bar);
				if (modeZero == 2) canvas.drawLine(x, zero, x, zero - length, bar);
			}
			if (showPeak && peak != null) {
				if (modePeak == 1) {
					canvas.drawLine(x - barGap / 4f, zero + length, x + barGap / 4f, zero + length, peak);
				} else if (i > 0) {
					canvas.drawLine(lastX, zero + lastY, x, zero + length, peak);
					if (modePeak == 3 && modeZero == 2) canvas.drawLine(lastX, zero - lastY, x, zero - length, peak);
				}
			}
			lastX = x;
			lastY = length;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (progressTouch == null || barGap <= 0) return super.onTouchEvent(event);
		// Example: x 37 with barGap 10 gives index 3, counted from the drawing side over visible
		// bars, not list positions.
		float x = modeDirection == 2 ? getWidth() - event.getX() : event.getX();
		progressTouch.progressTouch((int) (x / barGap), event);
		return true;
	}
}
