package net.peltevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

/**
 * 音频波形视图。
 */
public class SimpleWaveform extends View {
	public interface ClearScreenListener {
		void clearScreen(Canvas canvas);
	}

	public interface ProgressTouch {
		void progressTouch(int progress, MotionEvent event);
	}

	public int firstPartNum, barGap, modeDirection, modeAmp, modeHeight, modeZero, modePeak;
	public boolean showBar, showPeak, showXAxis;
	public Paint xAxisPencil, barPencilFirst, barPencilSecond, peakPencilFirst, peakPencilSecond;
	public ClearScreenListener clearScreenListener;
	public ProgressTouch progressTouch;

	public SimpleWaveform(Context context) {
		super(context);
	}

	public void init() {
	}

	public void setDataList(LinkedList<Integer> dataList) {
	}

	public void refresh() {
	}
}
