/*
 * Builds, once, a lightly dimmed full-screen overlay with a white card centred on it. The card
 * shows a sign-in time row, an address row and a multi-line remark. getView must run first,
 * because setData looks up the value views by id inside the card and show needs the overlay. show
 * makes the overlay visible and zooms the card in; tapping the dimmed area hides it.
 */
package net.peltevel.attend.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.MyApplication;
import net.peltevel.view.LetterSpacingTextView;

/***
 * 外勤考勤签到详细
 */
public class OuterDetail {
    private LinearLayout main = null;
    private LinearLayout viewLay = null;
    private Activity activity = null;
    /**
     * 15 dip; it serves as the card's side inset and as the vertical spacing unit, so the time row
     * sits 30 dip down and the address row 15 dip below it.
     */
    private int leftMargin = 0;
    private ScaleAnimation scaleAnimation = null;

    public OuterDetail(Activity activity) {
        this.activity = activity;
    }

    public View getView() {
        // Later calls return the cached overlay, so the layout is built only once.
        if (main != null) return main;
        leftMargin = MyApplication.getDip2Pix(15);
        main = new LinearLayout(activity);
        main.setBackgroundColor(Color.parseColor("#000000"));
        // Alpha 40 out of 255 gives a lighter dim than a full black layer.
        main.getBackground().setAlpha(40);

        //获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int sWidth = dm.widthPixels;
        int height = dm.heightPixels;

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // The card is 80% of the screen width wide and 85% of it tall, centred by margins. On a
        // 1080x1920 screen it is 864x918, with a 108 px left margin and a 501 px top margin.
        int width = (int)(sWidth * 0.8); // 内容区域宽度
        int viewHeight = (int)(sWidth * 0.85);  //内容区域高度
        viewLay = new LinearLayout(activity);
        viewLay.setOrientation(LinearLayout.VERTICAL);
        viewLay.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, viewHeight);
        params.topMargin = (height - viewHeight) / 2;
        params.leftMargin = (sWidth - width) / 2;
        viewLay.setLayoutParams(params);
        main.addView(viewLay);

        // setElevation exists only from API 21, so older devices show the card without a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewLay.setElevation(MyApplication.getDip2Pix(8));
        }

        //签到时间
        LinearLayout timeLine = new LinearLayout(activity);
        LinearLayout.LayoutParams timeLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        timeLineParams.topMargin = leftMargin*2;
        timeLine.setLayoutParams(timeLineParams);
        viewLay.addView(timeLine);

        TextView timeTV = new TextView(activity);
        LinearLayout.LayoutParams timeTVParam = new LinearLayout.LayoutParams(MyApplication.getDip2Pix(75), MyApplication.getDip2Pix(20));
        timeTVParam.leftMargin = leftMargin;
        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        timeTV.setTextColor(Color.parseColor("#909090"));
        timeTV.setLayoutParams(timeTVParam);
        timeLine.addView(timeTV);
        timeTV.setText("签到时间：");

        TextView timeVTV = new TextView(activity);
        // Ids 1004, 1005 and 1006 let setData find the time, address and remark views.
        timeVTV.setId(1004);
        timeVTV.setTextColor(Color.parseColor("#505050"));
        timeVTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams tvtvParam = new LinearLayout.LayoutParams(MyApplication.getDip2Pix(200), MyApplication.getDip2Pix(20));
        timeVTV.setLayoutParams(tvtvParam);
        timeLine.addView(timeVTV);

        //签到地址
        LinearLayout addrLine = new LinearLayout(activity);
        LinearLayout.LayoutParams addrLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        addrLineParams.topMargin = leftMargin;
        addrLine.setLayoutParams(addrLineParams);
        viewLay.addView(addrLine);
        TextView addrTV = new TextView(activity);
        LinearLayout.LayoutParams addrTVParam = new LinearLayout.LayoutParams(MyApplication.getDip2Pix(75), MyApplication.getDip2Pix(20));
        addrTVParam.leftMargin = leftMargin;
        addrTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addrTV.setTextColor(Color.parseColor("#909090"));
        addrTV.setLayoutParams(addrTVParam);
        addrLine.addView(addrTV);
        addrTV.setText("签到地址：");

        LetterSpacingTextView addrText = new LetterSpacingTextView(activity);
        addrText.setMaxLines(2);
        addrText.setLetterSpacing(1.1f);
        addrText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addrText.setId(1005);
        // The address takes the card width left after both insets and the 75 dip label, wrapping
        // to at most two lines.
        addrText.setLayoutParams(new LinearLayout.LayoutParams(width - leftMargin*2 - MyApplication.getDip2Pix(75),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addrText.setTextColor(Color.parseColor("#505050"));

        addrLine.addView(addrText);

        //签到备注
        LetterSpacingTextView remark = new LetterSpacingTextView(activity);
        remark.setLetterSpacing(1.5f);
        remark.setId(1006);
        // The remark is capped at three lines and ends in an ellipsis when cut.
        remark.setMaxLines(3);
        remark.setEllipsize(TextUtils.TruncateAt.END);
        remark.setTextColor(Color.parseColor("#505050"));
        remark.setLineSpacing(0, 1.2f);
        int lineHeight = MyApplication.getDip2Pix(115);
        LinearLayout.LayoutParams remarkParams = new LinearLayout.LayoutParams(width - leftMargin * 2,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        remarkParams.leftMargin = leftMargin;
        remarkParams.topMargin = MyApplication.getDip2Pix(10);
        remarkParams.bottomMargin = MyApplication.getDip2Pix(12);
        remark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        remark.setLayoutParams(remarkParams);
        viewLay.addView(remark);

        return main;
    }

    /***
     *
     * @param data
     *  2:时间
     *  3:地址
     *  4:备注
     */
    public void setData(String[] data) {
        // viewLay exists only after getView has run; the array needs at least five elements or the
        // indexing throws.
        TextView timeV = (TextView) viewLay.findViewById(1004);
        if (timeV != null)
            timeV.setText(data[2]);
        LetterSpacingTextView letterTV = (LetterSpacingTextView) viewLay.findViewById(1005);
        if (letterTV != null)
            letterTV.setText(data[3]);
        letterTV = (LetterSpacingTextView) viewLay.findViewById(1006);
        if (letterTV != null)
            letterTV.setText(data[4]);
    }

    /**
     * Needs getView first; the zoom-in animation replays on every call.
     */
    public void show() {
        main.setVisibility(View.VISIBLE);
        doScaleAnimation();
    }

    private void doScaleAnimation() {
        if (scaleAnimation == null) {
            // Grows the card from 90% to full size around its centre over 200 ms; the animation is
            // built once and reused.
            scaleAnimation = new ScaleAnimation(.9f, 1f, .9f, 1f
                    , Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
        }
        viewLay.startAnimation(scaleAnimation);
    }
}
