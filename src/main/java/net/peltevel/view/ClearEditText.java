/*
 * An EditText that puts a clear button, drawn in code, in the right compound-drawable slot while
 * it is focused and non-empty. Releasing a touch over that slot empties the text. Focus changes
 * and text changes both call updateClearIcon, which adds or removes the button and keeps the other
 * three drawables. The button is sized to the text size, so it needs no image resource.
 */
package net.peltevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有文字且获得焦点时右边显示"×"，点击清空文字。
 * 左、上、下的图标由调用者设置，不受影响。
 */
public class ClearEditText extends EditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        super(context);
        clearDrawable = new ClearDrawable();
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only while the clear button occupies the right slot.
        if (event.getAction() == MotionEvent.ACTION_UP && clearDrawable != null
                && getCompoundDrawables()[2] == clearDrawable) {
            // 点在右边图标范围内
            float x = event.getX();
            // The band starts at the left edge of the whole right padding, which includes the
            // drawable and its gap, and ends at the plain right padding. With width 500, total
            // right padding 60 and right padding 10, x from 440 to 490 counts.
            if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
                setText("");
            }
        }
        // The event still goes to EditText, so cursor and focus handling work as usual.
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // 父类构造时也会调用，此时clearDrawable尚未创建
        if (clearDrawable == null) return;
        // Showing needs both focus and at least one character.
        boolean show = isFocused() && getText() != null && getText().length() > 0;
        Drawable[] d = getCompoundDrawables();
        Drawable right = show ? clearDrawable : null;
        // Leaving the slot alone when it already holds the wanted drawable avoids resetting the
        // drawables, and the layout that follows, on every keystroke.
        if (d[2] == right) return;
        if (show) {
            int size = (int) getTextSize();
            // setCompoundDrawables uses bounds as given, so they are set to a text-size square,
            // for example 42 by 42 for 42 px text.
            clearDrawable.setBounds(0, 0, size, size);
        }
        setCompoundDrawables(d[0], d[1], right, d[3]);
    }

    /**
     * 灰色圆圈加白色"×"
     */
    private static class ClearDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Example for 40 by 40 bounds: the radius is 20, the stroke is 4, and the cross arms
            // reach 8 pixels from the center each way.
            float r = Math.min(b.width(), b.height()) / 2f;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#C0C0C0"));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(r / 5);
            float h = r * 0.4f;
            canvas.drawLine(cx - h, cy - h, cx + h, cy + h, paint);
            canvas.drawLine(cx - h, cy + h, cx + h, cy - h, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
