/*
 * Converts the project's own spacing value into the platform's em-based letter spacing, so the
 * text itself is left unchanged.
 */
package net.peltevel.view;

import android.content.Context;
import android.widget.TextView;

/**
 * 可设置字间距的TextView。setLetterSpacing的参数是本项目自己的间距值(常用1.1~1.5)：
 * 每两个字之间加上 (间距值+1)/10 个空格宽。文字内容不变，getText()返回设置的原文。
 */
public class LetterSpacingTextView extends TextView {
    /**
     * 空格宽度约为字号的0.25倍
     */
    private static final float SPACE_EM = 0.25f;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    /**
     * Example: 1.1 becomes 0.25 × 2.1 / 10 = 0.0525 em, which is 0.21 of a space between letters.
     */
    @Override
    public void setLetterSpacing(float letterSpacing) {
        // 换算成系统以字号为单位(em)的字间距
        super.setLetterSpacing(SPACE_EM * (letterSpacing + 1) / 10);
    }
}
