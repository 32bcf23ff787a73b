package net.peltevel.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voice-message bubble: a rounded rectangle over two-thirds of the width, plus up to three arcs.
 * One shared AudioWaveThread animates the arcs by cycling step.
 */
public class AudioView  extends View {
    private float[] radiusArray = {0, 0, 0, 0, 0, 0, 0, 0};     // 气泡角度
    private int _fillColor = 0;
    private String _text = "";          // 字符串内容
    private boolean isAlert = false;    // 是否需要提示（录音未听）
    public final static int RIGHT = 0, LEFT = 1;      // 气泡的方向
    protected Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            invalidate();
        }
    };
    private int _direction = RIGHT;     // 方向
    private int _arcColor = Color.GRAY;       // 声音小圆弧的颜色
    private float scale = 0.0f;

    private int step = 2;           // 波形动画播放的帧数（0--2）

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 说明： 设置气泡的角度
     * @param topLeftRadius             左上的角度
     * @param topRightRadius            右上的角度
     * @param bottomRightRadius         右下的角度
     * @param bottomLeftRadius          左下的角度
     */
    public void setRadius(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius)
    {
        // Path.addRoundRect takes an x,y radius pair per corner in the order top-left, top-right,
        // bottom-right, bottom-left. Equal x and y give circular corners.
        radiusArray[0] = topLeftRadius;
        radiusArray[1] = topLeftRadius;
        radiusArray[2] = topRightRadius;
        radiusArray[3] = topRightRadius;
        radiusArray[4] = bottomRightRadius;
        radiusArray[5] = bottomRightRadius;
        radiusArray[6] = bottomLeftRadius;
        radiusArray[7] = bottomLeftRadius;

        invalidate();
    }

    /**
     * 设置气泡背景颜色和屏幕显示比率
     * @param fillColor 填充矩形色彩
     * @param scaleDensity 屏幕显示比率
     */
    public void setFillColor(int fillColor, float scaleDensity) {
        // Until scale is set, getDip2Pix returns 0 for any dp, so the arcs, dot and text size
        // collapse. This setter does not invalidate, so call it before the first draw.
        this._fillColor = fillColor;
        scale = scaleDensity;
    }

    /**
     * 说明： 设置显示的字符串
     * @param text 显示的字符串
     */
    public void setText(String text)
    {
        _text = text;
    }

    /**
     * 说明：设置是否需要提示
     * @param isAlert 出现提示后，需要显示为提示
     */
    public void setAlert(boolean isAlert)
    {
        this.isAlert = isAlert;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (_fillColor != Color.TRANSPARENT && _fillColor != 0)
            p.setColor(_fillColor);
        else
            p.setColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        Path path = new Path();

        // 长圆角矩形
        int labelLen = getDip2Pix( 8);
        int ic;
        RectF rect;
        // For RIGHT the bubble spans [width/3, width] and ic is its left edge; for LEFT it spans
        // [0, 2*width/3] and ic is its right edge. The text and dot go outside the bubble, next to
        // ic. Example for RIGHT: width 300, text 40 px, labelLen 16 gives ic 100, text at 44 and
        // dot at 12.
        if (_direction == RIGHT) {
            ic = getWidth() / 3;
            rect = new RectF(getWidth() / 3, 0, getWidth(), getHeight());
        } else {
            ic = getWidth() * 2/3;
            rect = new RectF(0, 0, getWidth()*2/3, getHeight());
        }
        path.addRoundRect(rect, radiusArray, Path.Direction.CW);
        canvas.drawPath(path, p);

        float bigArcRadius = getHeight() * 0.32f;            // 外层圆弧半径
        // The outer arc's oval is 2*bigArcRadius wide: against the right edge for RIGHT, against
        // the left edge for LEFT.
        float margin = (_direction == RIGHT)? (getWidth() - 2 * bigArcRadius) : 0;
        // Shifting each inner oval by the same amount its radius shrinks keeps all three arcs
        // centred on (margin + bigArcRadius, height/2). step 0, 1, 2 shows one, two or three arcs.
        drawArc(canvas, bigArcRadius-getDip2Pix(10), getDip2Pix(10) + margin);    // 缩进10
        if (step >= 1)
            drawArc(canvas, bigArcRadius-getDip2Pix(5), getDip2Pix(5) + margin);    // 缩进5
        if (step == 2)
            drawArc(canvas, bigArcRadius, margin);       // 缩进0

        // 画文字
        int fontHeight = getDip2Pix(14);
        Paint rectP = new Paint();
        rectP.setColor(Color.GRAY);
        rectP.setStyle(Paint.Style.FILL);
        rectP.setStrokeWidth(1); // 设置画笔宽度
        rectP.setAntiAlias(true); // 设置画笔的锯齿效果
        rectP.setTextSize(fontHeight);
        Paint.FontMetrics fm = rectP.getFontMetrics();
        int textWidth = (int)rectP.measureText(_text);
        int textLeft;
        int alertTextX;
        if (_direction == LEFT) {
            textLeft = ic + labelLen;
            alertTextX = ic + textWidth + labelLen * 2;
        } else {
            textLeft = ic - textWidth - labelLen;
            alertTextX = textLeft - 2 * labelLen;
        }
        // ascent is negative, so descent - ascent is the full line height. The baseline goes half
        // of that below the vertical centre.
        int textTop = getHeight() / 2 + ((int) (fm.descent - fm.ascent))/2;
        canvas.drawText(_text, textLeft, textTop, rectP);

        if (isAlert) {
            drawAlert(canvas, alertTextX, labelLen);
        }
    }

    /**
     * 说明：设置气泡里图标的方向
     * @param direction RIGHT/LEFT 图标所在的方向
     */
    public void setDirection(int direction) {
        this._direction = direction;
    }

    /**
     * 说明：设置图标的颜色
     * @param arcColor 声音图标的颜色
     */
    public void setArcColor(int arcColor) {
        this._arcColor = arcColor;
    }

    /**
     * 说明：绘制圆弧
     * @param arcRadius      半径
     * @param margin         缩进
     */
    private void drawArc(Canvas canvas, float arcRadius, float margin)
    {
        Paint rectP = new Paint();
        rectP.setColor(_arcColor);
        rectP.setStyle(Paint.Style.STROKE);
        rectP.setStrokeWidth(getDip2Pix(2)); // 设置画笔宽度

        if (_direction == RIGHT) {
            // 画弧线
            float arcLeft = margin, arcRight = margin + 2 * arcRadius;
            float arcTop = getHeight() / 2 - arcRadius;
            float arcBottom = getHeight() / 2 + arcRadius;
            RectF oval = new RectF(arcLeft, arcTop, arcRight, arcBottom);
            // Angles run clockwise from 3 o'clock. 225 swept by -90 draws the left side of the
            // oval; -45 swept by 90 (LEFT) draws the right side.
            canvas.drawArc(oval, 180 + 45, -90, false, rectP);
        }
        else {
            // 画弧线
            float arcLeft = margin, arcRight = margin + 2 * arcRadius;
            float arcTop = getHeight() / 2 - arcRadius;
            float arcBottom = getHeight() / 2 + arcRadius;
            RectF oval = new RectF(arcLeft, arcTop, arcRight, arcBottom);
            canvas.drawArc(oval, -45, 90, false, rectP);
        }
    }

    /**
     * 说明：画提示图标
     * @param alertTextX 提示图标左边
     * @param labelLen   提示图标的直径
     */
    private void drawAlert(Canvas canvas, float alertTextX, int labelLen) {
        // Top of the red dot, whose diameter is labelLen, so that the dot is vertically centred.
        int radio = getHeight()/2 - labelLen/2;
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        RectF r = new RectF(alertTextX, radio, alertTextX + labelLen, radio + labelLen);
        canvas.drawArc(r,0,360,false,paint);
    }

    /**
     * 说明：把dp转为像素
     * @param dp dp尺寸
     * @return 返回转换后的像素对象
     */
    public  int getDip2Pix(double dp) {
        // Rounds to the nearest pixel. For example, 10 dp at scale 2.75 gives 27.5 + 0.5,
        // truncated to 28.
        return (int)((dp * scale) + 0.5);
    }

    /**
     * 说明：返回当前运行状态
     * @return int  录音（播放）/暂停   1/2
     */
    public int getRunStatus() {
        return runStatus;
    }

    // 状态值： 0-还没开始  1-处于运行状态    2-暂停状态
    private int runStatus = 0;
    /**
     * Returns early if already paused. runStatus 2 makes the worker wait on myLock. The redraw
     * goes through the main-looper handler, so stop() can be called from any thread.
     */
    public void stop() {
        if (runStatus == 2)
            return;

        runStatus = 2;
        step = 2;
        try {
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
        }
        catch (Exception ignore) {
        }
    }

    /**
     * Does not redraw or wake the worker; the next show() does.
     */
    public void reset() {
        runStatus = 0;
        step = 2;
    }

    /**
     * All views share one worker, so calling show() makes this view the only animated one.
     * runStatus must be 1 before toRun() so a woken thread does not pause again at once.
     */
    public void show() {
        AudioWaveThread waveThread = AudioWaveThread.getInstance();
        runStatus = 1;
        synchronized(AudioWaveThread.myLock) {
            waveThread.audioView = this;
        }
        waveThread.toRun();
    }

    /**
     *  播放声音波形图的线程
     */
    protected static class AudioWaveThread extends Thread {
        /**
         * 0 not started, 1 running, 2 waiting on myLock.
         */
        private int status = 0;
        private boolean isEnd = false;
        private AudioView audioView = null;

        private static String myLock = "1";
        private static AudioWaveThread instance = null;

        /**
         * run() clears instance on exit, so the next call builds a new thread. A Thread object can
         * be started only once.
         */
        public static AudioWaveThread getInstance() {
            if (instance == null) {
                synchronized(myLock) {
                    if (instance == null) {
                        instance = new AudioWaveThread();
                    }
                }
            }
            return instance;
        }

        /**
         * status 0 starts the thread; status 2 wakes it from myLock.wait(); status 1 needs
         * nothing.
         */
        public void toRun() {
            if (status == 0) {
                status = 1;
                start();
            }
            else if (status == 2) {
                synchronized(myLock) {
                    while (true) {
                        try {
                            status = 1;
                            myLock.notifyAll();
                            break;
                        }
                        catch (Exception ignore) {
                        }

                        try {
                            Thread.sleep(10);
                        }
                        catch (Exception ignore) {
                        }
                    }
                }
            }
        }

        /**
         * Sets isEnd before notifying, so a waiting thread wakes, sees isEnd and leaves the loop
         * after one more frame.
         */
        public static void end() {
            AudioWaveThread waveThread = instance;
            if (waveThread == null) return;
            waveThread.isEnd = true;

            while(true) {
                synchronized(myLock) {
                    try {
                        myLock.notifyAll();
                        break;
                    }
                    catch (Exception ignore) {
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                while (!isEnd) {
                    // 暂停
                    if (audioView.runStatus == 2) {
                        synchronized(myLock) {
                            status = 2;
                            myLock.wait();
                        }
                    }

                    // Cycles 0, 1, 2 every 700 ms, so the arcs grow one at a time over a 2.1 s
                    // cycle.
                    audioView.step++;
                    if (audioView.step >= 3)
                        audioView.step = 0;
                    // This runs off the main thread, so the redraw is posted to the handler
                    // instead of calling invalidate() here.
                    Message msg = audioView.handler.obtainMessage();
                    audioView.handler.sendMessage(msg);

                    if (isEnd)
                        break;
                    Thread.sleep(700);
                }
            }
            catch (Exception ignore) {
            }

            // Runs after end() or any exception: the view goes back to "not started" with all
            // three arcs, and instance is cleared.
            audioView.runStatus = 0;
            audioView.step = 2;
            Message msg = audioView.handler.obtainMessage();
            audioView.handler.sendMessage(msg);
            instance = null;
        }
    }
}
