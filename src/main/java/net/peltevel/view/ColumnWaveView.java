/*
 * Draws a horizontally mirrored column waveform of recent sound levels. The first onDraw, or
 * clearData, runs initParameter, which sizes the sample buffer from the view's width and fills it
 * with a low baseline. addSoundMeterItem writes into that buffer, so it must run after one of
 * them. Each new level shifts older samples to higher indexes and goes in at index 0, which onDraw
 * places at the centre, with older samples spreading outward on both sides.
 */
package net.peltevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import net.peltevel.Parameter;

public class ColumnWaveView extends View {
    //波密度
    private static final int WAVE_STEP = 5;
    //波之间的间隔
    private int wave_setp = -1;
    //左边的空间
    private int leftMargin = 0;
    //右边的空间
    private int rightMargin = 0;
    //存储音频声音强度。
    private int[] soundMeters;
    //有效数据大小
    private int dataSize = -1;
    //最大波形值，为0表示尚未初始化
    private int maxValue = 0;
    //默认的左右间稿留白
    private static final int DEFAULT_MARGIN = 10;
    //波形颜色
    private int waveLineColor = -1;
    private Context context = null;
    //1dp对应的像素数
    private int onePoint = -1;

    public ColumnWaveView(Context context) {
        super(context);
        this.context = context;
        // scale must be set before getDip2Pix is used, because the conversion multiplies by it;
        // left at 0, onePoint would be 0.
        scale = this.context.getResources().getDisplayMetrics().density;
        onePoint = getDip2Pix(1);
    }

    public void setWaveLineColor(int color) {
        this.waveLineColor = color;
    }

    //每次刷新的时候都要重新绘制从最右边到最左边。
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // maxValue stays 0 until initParameter runs, so the first draw, after layout, is where
        // width and height are known and the buffer is built.
        if (maxValue == 0) {//进页或没有录音的时候的情形
            initParameter();
        }
        int centerVoice = getHeight();
        Paint paint = new Paint();
        paint.setColor(waveLineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getDip2Pix(2));

        Path path = new Path();
        int startX = leftMargin;  //初始X为左边已经被占有。
        //左半部分，倒序绘制
        for (int i = dataSize - 1; i >= 0; i--) {
            if (soundMeters[i] == 0) {
                continue;
            }
            path.moveTo(startX, soundMeters[i]);
            // The buffer holds a top offset, not a height: each column runs from that offset down
            // to height minus it, so a smaller value gives a taller column.
            path.lineTo(startX, centerVoice - soundMeters[i]);
            startX += wave_setp;
        }
        //右半部分，正序绘制，与左半部分对称
        for (int i = 0; i <= dataSize - 1; i++) {
            if (soundMeters[i] == 0) {
                continue;
            }
            path.moveTo(startX, soundMeters[i]);
            path.lineTo(startX, centerVoice - soundMeters[i]);
            startX += wave_setp;
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    //清除数据
    public void clearData() {
        initParameter();
    }

    /**
     * 初始化参数
     */
    private void initParameter() {
        if (leftMargin == 0) {
            leftMargin = getDip2Pix(DEFAULT_MARGIN);
        }
        if (rightMargin == 0) {
            rightMargin = getDip2Pix(DEFAULT_MARGIN);
        }
        wave_setp = getDip2Pix(WAVE_STEP);
        int width = this.getWidth();
        int height = this.getHeight();
        //计数其能容纳的数据大小
        dataSize = (((width - leftMargin - rightMargin) / wave_setp) / 2) + 1;
        int center = height / 2; //中心位置
        //最大波形值，上下各留出2dp
        maxValue = center - getDip2Pix(2);
        soundMeters = new int[Math.max(50, dataSize)];
        //init centerLine
        for (int i = 0; i < dataSize / 3 ; i++) {
            soundMeters[i] = center - getDip2Pix(8);
        }
        for (int i = dataSize / 3; i < 2*dataSize / 3 ; i++) {
            soundMeters[i] = center - getDip2Pix(9);
        }
        for (int i = 2*dataSize / 3; i < dataSize ; i++) {
            soundMeters[i] = center - getDip2Pix(8);
        }
        if (waveLineColor == -1) {
            waveLineColor = Parameter.navColor;
        }
    }

    /**
     * 添加声音强度
     *
     * @param soundSize 声音强度
     */
    public void addSoundMeterItem(double soundSize) {
        if (soundSize < 0) {
            soundSize = -soundSize;
        }
        shiftSoundMeterLeft();
        int value = getDip2Pix(soundSize);
        if (value > maxValue) {
            value = maxValue - onePoint;
        }
        //防止为0的时候没有直线
        if (value == 0) {
            // This makes maxValue - value equal to half the height minus 8dp, the same offset as
            // the outer thirds of the baseline.
            value = maxValue - ((getHeight() / 2) - getDip2Pix(8));
        }
        // Example at density 3 with height 300: maxValue is 144, and soundSize 10 gives value 30
        // and offset 114, a column from 114 to 186.
        soundMeters[0] = maxValue - value;
    }

    /**
     * 将原始数据左移一位
     */
    private void shiftSoundMeterLeft() {
        // Moves each sample one index higher, dropping the one at dataSize - 1 and freeing index
        // 0.
        for (int i = dataSize - 1; i > 0; i--) {
            soundMeters[i] = soundMeters[i - 1];
        }
    }

    protected float scale = 0;

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     *
     * @param dipValue dp值
     * @return 像素值
     */
    private int getDip2Pix(double dipValue) {
        return (int) (dipValue * scale + 0.5);
    }
}
