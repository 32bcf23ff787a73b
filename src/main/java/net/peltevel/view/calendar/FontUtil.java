/*
 * Static helpers that measure text with a Paint's font metrics for placing calendar text.
 */
package net.peltevel.view.calendar;

import android.graphics.Paint;

/**
 * 文字尺寸工具，用于日历的文字定位。
 */
public class FontUtil {
    /**
     * 文字宽度
     */
    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }

    /**
     * 文字行高
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so descent minus ascent gives the full line height.
        return fm.descent - fm.ascent;
    }

    /**
     * 从文字顶部到基线的距离，drawText的y取 顶部+此值 时文字顶端正好在顶部
     */
    public static float getFontLeading(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Leading is added to the baseline distance, so the result exceeds −ascent when the font
        // has leading.
        return fm.leading - fm.ascent;
    }
}
