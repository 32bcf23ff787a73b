/*
 * Builds one row per work shift inside dutyPart and tracks which sign-in or sign-out window the
 * current time falls in. Each createDutyInfo call parses a shift description and adds a frame with
 * the name, the time and two labelled value fields, followed by a divider. It appends the two
 * value labels to signList and their time windows to signRanges in the same order. setSignIndex
 * walks those windows, highlights the matching label in green and sets the submit button text;
 * setResult writes a new value into a label by index.
 */
package net.peltevel.attend.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.R;

/***
 * 多次签到页面
 */
public class MultiSignInOut {
    private Activity activity = null;
    /**
     * Display density read once in the constructor; getDip2Pix multiplies by it.
     */
    private float scale = 0;
    private int sWidth = 0;
    private LinearLayout dutyPart = null;
    private Button refSubmitBtn = null;
    /**
     * Value labels in creation order: the k-th createDutyInfo call adds its sign-in label at 2k
     * and its sign-out label at 2k+1.
     */
    private ArrayList<TextView> signList = new ArrayList<TextView>();
    /**
     * Index-aligned with signList; each entry is {start, end}, with null for a side whose text had
     * no ':'.
     */
    private ArrayList<String[]> signRanges = new ArrayList<>();

    /**
     * Index last highlighted by setSignIndex; it starts at -1, so an early result of -1 redraws
     * nothing.
     */
    private int currentIndex = -1;  //当前对应的index
    private int dutyCount = 0;

    public MultiSignInOut(Activity activity, LinearLayout dutyPart, Button refSubmitBtn) {
        this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        this.activity = activity;
        this.sWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.dutyPart = dutyPart;
        this.refSubmitBtn = refSubmitBtn;
    }

    /**
     * Expects "index#text"; for example "3#09:02" puts 09:02 into signList[3], the second shift's
     * sign-out label. Text without '#' is ignored, an out-of-range index is dropped, and a
     * non-numeric index throws NumberFormatException.
     */
    public void setResult(String result) {
        int index = result.indexOf("#");
        if (index == -1) return;
        int idx = Integer.parseInt(result.substring(0, index));
        if (idx >= 0 && signList.size() > idx) {
            TextView ts = signList.get(idx);
            ts.setText(result.substring(index + 1));
        }
    }

    /**
     * 根据时间，设置当前状态
     * @param curTime
     * @return 当前对应的签区序号，没有则为-1
     */
    public int setSignIndex(String curTime) {
        // Times are compared as strings, so curTime and every bound must share one zero-padded
        // format for the order to hold. Example: with ranges {08:00,09:00} and {17:30,null},
        // curTime 12:00 skips index 0 (past 09:00) and fails index 1, so the result is -1; at
        // 18:00 index 1 matches.
        int targetIndex = -1;
        for (int i = 0; i < signRanges.size(); i++) {
            String[] range = signRanges.get(i);
            String startTime = range[0];
            String endTime = range[1];
            // Even indexes (sign-in ranges) need a start time. If one of them has only an end, it
            // never matches and the search moves on.
            if (i % 2 == 0) {
                //签到区需要有开始时间
                if (startTime == null && endTime == null) return -1;
                if (startTime != null) {
                    if (curTime.compareTo(startTime) < 0) continue;  //还没到签入时间
                    if (endTime != null) {
                        //判断签入范围结束时间，如果当前时间已经超过签入结束时间，则计算下个
                        if (curTime.compareTo(endTime) > 0) continue;
                    }
                    targetIndex = i;
                    break;
                }
            } else {
                // In either branch a range with neither bound ends the search at once with -1,
                // leaving the highlight and currentIndex untouched.
                if (startTime == null && endTime == null) return -1;
                // A sign-out window that has a start matches from that start onward; with no end
                // it stays open.
                if (startTime != null && curTime.compareTo(startTime) >= 0) {
                    if (endTime == null || curTime.compareTo(endTime) <= 0) {
                        targetIndex = i;
                        break;
                    }
                }
                // A window that has only an end matches any time up to that end; for example
                // {null, 18:00} matches 12:00.
                if (endTime != null && (startTime == null || curTime.compareTo(startTime) >= 0)) {
                    if (curTime.compareTo(endTime) <= 0) {
                        //找到最合适的签区，退出循环
                        targetIndex = i;
                        break;
                    }
                }
            }
        }
        // Nothing is redrawn when the match has not changed since the last call.
        if (targetIndex == currentIndex) return targetIndex;

        // Only the target label turns green and all others are cleared; when the target is -1 the
        // button keeps its last text.
        for (int i = 0; i < signList.size(); i++) {
            TextView ts = signList.get(i);
            if (targetIndex == i) {
                ts.setBackgroundColor(Color.parseColor("#70E070"));
                // The button label follows the same even-index rule used for matching.
                if (i % 2 == 0) {
                    refSubmitBtn.setText("签 到");
                } else {
                    refSubmitBtn.setText("签 退");
                }
            } else {
                ts.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        currentIndex = targetIndex;
        return targetIndex;
    }

    /***
     *
     * @param count 一共几个签到区
     */
    public void setDutyCount(int count) {
        // Read by createDutyInfo, so it must be set first: with 3 or more shifts, rows are 52 dip
        // tall with 6 dip gaps instead of 57 and 10.
        dutyCount = count;
    }

    /***
     *
     * @return 获取一共几个签到区
     */
    public int getDutyCount() {
        return dutyCount;
    }

    /***
     * 生成签区
     * @param parts
     */
    public void createDutyInfo(String[] parts, int index) {
        // Frame width is the screen width minus 24 dip, matching the frame's 24 dip left margin.
        int width = sWidth - getDip2Pix(24);
        FrameLayout dutyInfoFrame = new FrameLayout(activity);
        int frameHeight = getDip2Pix(57);
        if (dutyCount >= 3) frameHeight = getDip2Pix(52);
        LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(width,
                frameHeight);
        if (dutyCount < 3) frameParam.topMargin = getDip2Pix(10);
        else
            frameParam.topMargin = getDip2Pix(6);
        frameParam.leftMargin = getDip2Pix(24);
        dutyInfoFrame.setLayoutParams(frameParam);
        dutyPart.addView(dutyInfoFrame);

        int iw = getDip2Pix(10);
        ImageView iconV = new ImageView(activity);
        FrameLayout.LayoutParams iconVParam = new FrameLayout.LayoutParams(iw,
                iw);
        iconVParam.topMargin = getDip2Pix(10);
        iconV.setLayoutParams(iconVParam);
        iconV.setImageResource(R.drawable.pdate);
        dutyInfoFrame.addView(iconV);

        // parts[0] is "name:time", split at the first colon; "Day:08:00-17:00" gives the name Day
        // and the time (08:00-17:00). Without a colon, substring(0, -1) throws.
        String nameTime = parts[0];
        index = nameTime.indexOf(":");
        String time = "(" + nameTime.substring(index + 1) + ")";
        nameTime = nameTime.substring(0, index);
        //班种名称
        TextView nameTV = new TextView(activity);
        nameTV.setTextColor(Color.parseColor("#303030"));
        FrameLayout.LayoutParams nameTVParam = new FrameLayout.LayoutParams(width / 3,
                getDip2Pix(20));
        nameTVParam.leftMargin = getDip2Pix(3) + iw;
        nameTVParam.topMargin = getDip2Pix(4);
        nameTV.setLayoutParams(nameTVParam);
        nameTV.setText(nameTime);
        nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        dutyInfoFrame.addView(nameTV);

        //班种时间
        TextView timeTV = new TextView(activity);
        timeTV.setTextColor(Color.parseColor("#909090"));
        FrameLayout.LayoutParams timeTVParam = new FrameLayout.LayoutParams(width / 3,
                getDip2Pix(20));
        timeTVParam.topMargin = getDip2Pix(29);
        timeTV.setLayoutParams(timeTVParam);
        timeTV.setText(time);
        timeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        dutyInfoFrame.addView(timeTV);

        //签到
        int semi = parts[1].indexOf(";");
        // parts[1] is "signIn,range;signOut,range", split at the first ';' and then at each half's
        // first ','. For example, "08:55,08:00-09:00;,17:30-" gives the sign-in value 08:55 and an
        // empty sign-out value.
        String signInfo = parts[1].substring(0, semi);
        String signOutInfo = parts[1].substring(semi + 1);

        int comma = signInfo.indexOf(",");
        String signIn = signInfo.substring(0, comma);
        String signInRange = signInfo.substring(comma+1);

        comma = signOutInfo.indexOf(",");
        String signOut = signOutInfo.substring(0, comma);
        String signOutRange = signOutInfo.substring(comma + 1);

        // Tag labels start a third of the way across the frame and the value labels sit 132 dip
        // further right, in two rows 3 and 32 dip from the top.
        int startSignIn = width / 3;
        int valWidth = getDip2Pix(132);

        TextView signInTag = new TextView(activity);
        signInTag.setTextColor(Color.parseColor("#909090"));
        FrameLayout.LayoutParams signInTagParam = new FrameLayout.LayoutParams(valWidth,
                getDip2Pix(20));
        signInTagParam.leftMargin = startSignIn;
        signInTagParam.topMargin = getDip2Pix(3);
        signInTag.setLayoutParams(signInTagParam);
        signInTag.setText("签到(" + signInRange + ")：");
        signInTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dutyInfoFrame.addView(signInTag);

        // A range is split at its first '-', so "17:30-" yields {17:30, null}. A range without '-'
        // makes substring throw. Adding the range just before its label keeps signRanges and
        // signList aligned.
        String[] signInRanges = new String[2];
        index = signInRange.indexOf("-");
        signInRanges[0] = signInRange.substring(0, index);
        signInRanges[1] = signInRange.substring(index + 1);
        if (!signInRanges[0].contains(":")) signInRanges[0] = null;
        if (!signInRanges[1].contains(":")) signInRanges[1] = null;
        this.signRanges.add(signInRanges);

        TextView signInTV = new TextView(activity);
        signInTV.setGravity(Gravity.CENTER_HORIZONTAL);
        signInTV.setTextColor(Color.parseColor("#505050"));
        FrameLayout.LayoutParams signInVParam = new FrameLayout.LayoutParams(getDip2Pix(46),
                getDip2Pix(20));
        signInVParam.leftMargin = startSignIn + valWidth;
        signInVParam.topMargin = getDip2Pix(3);
        signInTV.setLayoutParams(signInVParam);
        signInTV.setText(signIn);
        signInTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dutyInfoFrame.addView(signInTV);
        this.signList.add(signInTV);

        //签退
        TextView signOutTag = new TextView(activity);
        signOutTag.setTextColor(Color.parseColor("#909090"));
        FrameLayout.LayoutParams signOutTagParam = new FrameLayout.LayoutParams(valWidth,
                getDip2Pix(20));
        signOutTagParam.leftMargin = startSignIn;
        signOutTagParam.topMargin = getDip2Pix(32);
        signOutTag.setLayoutParams(signOutTagParam);
        signOutTag.setText("签退(" + signOutRange + ")：");
        signOutTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dutyInfoFrame.addView(signOutTag);

        String[] signOutRanges = new String[2];
        index = signOutRange.indexOf("-");
        signOutRanges[0] = signOutRange.substring(0, index);
        signOutRanges[1] = signOutRange.substring(index + 1);
        if (!signOutRanges[0].contains(":")) signOutRanges[0] = null;
        if (!signOutRanges[1].contains(":")) signOutRanges[1] = null;
        this.signRanges.add(signOutRanges);

        TextView signOutTV = new TextView(activity);
        signOutTV.setGravity(Gravity.CENTER_HORIZONTAL);
        signOutTV.setTextColor(Color.parseColor("#505050"));
        FrameLayout.LayoutParams signOutVParam = new FrameLayout.LayoutParams(getDip2Pix(46),
                getDip2Pix(20));
        signOutVParam.leftMargin = startSignIn + valWidth;
        signOutVParam.topMargin = getDip2Pix(32);
        signOutTV.setLayoutParams(signOutVParam);
        signOutTV.setText(signOut);
        signOutTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dutyInfoFrame.addView(signOutTV);
        this.signList.add(signOutTV);

        // Divider under each shift, added to dutyPart after the frame and 8 dip below it.
        int leftMargin = getDip2Pix(24);
        View line = new View(activity);
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(sWidth - leftMargin,
                getDip2Pix(0.5f));
        lineParam.topMargin = getDip2Pix(8);
        lineParam.leftMargin = leftMargin;
        line.setLayoutParams(lineParam);
        line.setBackgroundColor(Color.parseColor("#F0F0F0"));
        dutyPart.addView(line);
    }

    /**
     * Rounds dip times density half up; at density 3.0, 0.5 dip gives 2.
     */
    private int getDip2Pix(double dip) {
        // 获取像素比例
        return (int)(dip * scale + 0.5);
    }
}
