/*
 * Shows a live bar-and-peak waveform of recording volume in a SimpleWaveform view. The constructor
 * registers a status listener on VoiceInput, so initWave must run before any recording starts,
 * because the listener uses the view that initWave creates. Volume updates are scaled into a
 * rolling list of at most 45 amplitudes. Each change posts message 91 to a main-looper handler
 * that hands the list to the view and redraws it, and a recording's start shows the view while its
 * finish hides it and empties the list.
 */
package net.peltevel.activity.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.LinkedList;
import java.util.Random;

import net.peltevel.tools.VoiceInput;
import net.peltevel.view.SimpleWaveform;

public class WaveformCaller {
    private SimpleWaveform simpleWaveform;
    private int width = -1;
    private int height = -1;
    private Activity activity = null;
    private VoiceInput voiceInput = null;
    private Paint barPencilFirst = new Paint();
    private Paint barPencilSecond = new Paint();
    private Paint peakPencilFirst = new Paint();
    private Paint peakPencilSecond = new Paint();
    private Paint xAxisPencil = new Paint();
    /**
     * Shared between the listener, which adds and trims values, and the handler, which passes this
     * same list to the view.
     */
    LinkedList<Integer> ampList = new LinkedList<Integer>();
    /**
     * Bound to the main looper, so view updates run on the UI thread no matter which thread sends
     * message 91.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message m) {
            if(m.what == 91) {
                simpleWaveform.setDataList(ampList);
                simpleWaveform.refresh();
            }
        }
    };
    private int randomInt(int min, int max) {
        Random random = new Random();
        return random.nextInt(max - min + 1) + min;
    }

    public WaveformCaller(Activity activity, VoiceInput voiceInput) {
        this.activity = activity;
        this.voiceInput = voiceInput;
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        this.voiceInput.setOnVoiceStatusListener(onStatusChangeListener);
        this.width = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.height = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The four paints are the same objects handed to the view in initWave, so a new color shows on
     * the next redraw. The x-axis paint keeps its own color.
     */
    public void setLineColor(int lineColor) {
        barPencilFirst.setColor(lineColor);
        barPencilSecond.setColor(lineColor);
        peakPencilFirst.setColor(lineColor);
        peakPencilSecond.setColor(lineColor);
    }

    public void refresh() {
        simpleWaveform.refresh();
    }

    /**
     * Only values arriving between onStart and onFinish are plotted.
     */
    private boolean isInRecord = false;
    private VoiceInput.OnStatusChangeListener onStatusChangeListener = new VoiceInput.OnStatusChangeListener() {
        @Override
        public void onStart() {
            isInRecord = true;
            simpleWaveform.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(double volumn) {
            if (!isInRecord) return;

            // Amplitudes are the volume times 1.2, truncated, and results over 40 are reset to 0.
            // For example, 30 gives 36 and is kept, while 35 gives 42 and becomes 0.
            int curVolumn = (int)(volumn * 1.2);
            if (curVolumn > 40) curVolumn = 0;
            ampList.add(Integer.valueOf(curVolumn));
            // Keeps the last 45 values by dropping the oldest, so the bars scroll.
            if(ampList.size() > 45){
                ampList.remove(0);
            }

            Message m = handler.obtainMessage();
            m.what = 91;
            handler.sendMessage(m);
        }

        @Override
        public void onFinish() {
            isInRecord = false;
            simpleWaveform.setVisibility(View.INVISIBLE);

            // Clearing the list and posting a refresh leaves the view empty for the next
            // recording.
            ampList.clear();
            Message m = handler.obtainMessage();
            m.what = 91;
            handler.sendMessage(m);
        }
    };
    /**
     * lParam places the view in root, and color sets all four bar and peak paints. The view starts
     * invisible with an empty list until a recording begins.
     */
    public void initWave(ViewGroup root,FrameLayout.LayoutParams lParam,int color) {
        simpleWaveform = new SimpleWaveform(this.activity);
        simpleWaveform.setLayoutParams(lParam);
        simpleWaveform.setBackgroundColor(Color.TRANSPARENT);
        root.addView(simpleWaveform);
        simpleWaveform.setVisibility(View.INVISIBLE);


        simpleWaveform.init();

        LinkedList<Integer> a =  new LinkedList<Integer>();
        simpleWaveform.setDataList(a);

        /******基础配置********/
        simpleWaveform.barGap = 40;
        simpleWaveform.modeDirection = 1;
        simpleWaveform.modeAmp = 2;
        simpleWaveform.modeHeight = 2;
        simpleWaveform.modeZero = 2;

        /******条状数据配置********/
        simpleWaveform.showBar = true;

        /******峰值数据配置********/
        simpleWaveform.modePeak = 3;
        simpleWaveform.showPeak = true;

        /******直线数据配置********/
        simpleWaveform.showXAxis = true;
        xAxisPencil.setStrokeWidth(1);
        // The axis uses a half-transparent gray with alpha 0x88, independent of the color
        // argument.
        xAxisPencil.setColor(0x88A0A0A0);
        simpleWaveform.xAxisPencil = xAxisPencil;

        /******图像填充颜色配置********/
        barPencilFirst.setStrokeWidth(2);
        barPencilFirst.setColor(color);
        simpleWaveform.barPencilFirst = barPencilFirst;

        barPencilSecond.setStrokeWidth(2);
        barPencilSecond.setColor(color);
        simpleWaveform.barPencilSecond = barPencilSecond;

        peakPencilFirst.setStrokeWidth(2);
        peakPencilFirst.setColor(color);
        simpleWaveform.peakPencilFirst = peakPencilFirst;

        peakPencilSecond.setStrokeWidth(2);
        peakPencilSecond.setColor(color);
        simpleWaveform.peakPencilSecond = peakPencilSecond;

        /******监听实例配置********/
        simpleWaveform.firstPartNum = 20;
        simpleWaveform.clearScreenListener = (new SimpleWaveform.ClearScreenListener() {
            @Override
            public void clearScreen(Canvas canvas) {
            }
        });
        // Touching the view moves firstPartNum, which starts at 20, to the reported progress and
        // redraws at once.
        simpleWaveform.progressTouch = (new SimpleWaveform.ProgressTouch() {
            @Override
            public void progressTouch(int progress, MotionEvent event) {
                simpleWaveform.firstPartNum = progress;
                simpleWaveform.refresh();
            }
        });
    }
    private float scale = 0;
    private int getDip2Pix(double d) {
        return (int)(d * scale + 0.5);
    }

}
