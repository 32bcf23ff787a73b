/*
 * Builds, inside the dutyPart container, one row per duty period with a title, a bracketed remark,
 * and sign-in and sign-out time cells, then fills the next blank cell when a swipe result arrives.
 * createDutyInfo adds a row and a divider line, and stores the row's two time cells in signList,
 * sign-in first. setResult walks that list to find the first blank cell and writes the result into
 * it. Both methods change the shared submit button to the sign-out text once a sign-in is known.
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

public class SignForSingle {
	private Activity activity = null;
	/**
	 * Display density used by getDip2Pix; sWidth below is the screen width in pixels.
	 */
	private float scale = 0.0f; // 分辨率
	private int sWidth = 0; //屏幕宽度

	private LinearLayout dutyPart = null;
	private Button refSubmitBtn = null;
	/**
	 * Time cells in creation order: for row n, index 2n is the sign-in cell and 2n+1 the sign-out
	 * cell, and setResult relies on this order.
	 */
	private ArrayList<TextView> signList = new ArrayList<TextView>();
	
	public SignForSingle(Activity activity, LinearLayout dutyPart, Button refSubmitBtn) {
		this.scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
		this.activity = activity;
		this.sWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
		this.dutyPart = dutyPart;
		this.refSubmitBtn = refSubmitBtn;
	}
	
	public void setResult(String result) {
		boolean isSign = false;
		TextView lastSignText = null;
		// Stops at the first cell whose text is empty or "--". If no cell is blank, the loop ends
		// with lastSignText on the final cell, and that cell is overwritten. Example: cells
		// "08:30", "--", "--" put the result into index 1, with no button change.
		for (int i = 0; i < signList.size(); i++) {
			lastSignText = signList.get(i);
			String text = lastSignText.getText().toString();
			if ("".equals(text) || "--".equals(text)) {
				// Only a blank first cell, the first row's sign-in, counts as the first sign-in
				// and triggers the button relabel.
				if (i == 0)
					isSign = true;
				break;
			}
		}
		// With an empty signList nothing is written and the button keeps its text.
		if (lastSignText != null)
			lastSignText.setText(result);
		//当第一次签到时，更换签退标签
		if (isSign)
			refSubmitBtn.setText("签 退");
	}
	
	//签到刷卡结果
	public void createDutyInfo(String[] params, int dutyCount) {
		boolean isSign = false;
		// The row is 24 dp narrower than the screen and is shifted right by the same 24 dp below,
		// so its right edge meets the screen edge.
		int areaWidth = sWidth - getDip2Pix(12 * 2);
		//签到信息区域
		FrameLayout rlView = new FrameLayout(activity);
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(areaWidth, getDip2Pix(57));
		lparam.topMargin = getDip2Pix(10);
		lparam.leftMargin = getDip2Pix(12 * 2);
		rlView.setLayoutParams(lparam);
		dutyPart.addView(rlView);
		
		//签到图标(签到地点等信息)
		int imgW = getDip2Pix(10);
		ImageView icon = new ImageView(activity);
		FrameLayout.LayoutParams rparam = new FrameLayout.LayoutParams(imgW, imgW);
		rparam.topMargin = getDip2Pix(10);
		icon.setLayoutParams(rparam);
		icon.setImageResource(R.drawable.pdate);
		rlView.addView(icon);
		
		// params[0] must contain ':'. It is split at the first one, e.g. "Morning:08:00-12:00"
		// gives title "Morning" and remark "(08:00-12:00)".
		String param = params[0];
		int index = param.indexOf(":");
		String remark = param.substring(index + 1);
		String title = param.substring(0, index);
		remark = "(" + remark + ")";

		TextView label = new TextView(activity);
		label.setTextColor(Color.parseColor("#303030"));
		FrameLayout.LayoutParams rparam0 = new FrameLayout.LayoutParams(areaWidth / 3, getDip2Pix(20));
		rparam0.leftMargin = getDip2Pix(12 * 0.25) + imgW;
		rparam0.topMargin = getDip2Pix(4);
		label.setLayoutParams(rparam0);
		label.setText(title);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		rlView.addView(label);
		
		TextView content0 = new TextView(activity);
		content0.setTextColor(Color.parseColor("#909090"));
		FrameLayout.LayoutParams rparam01 = new FrameLayout.LayoutParams(areaWidth / 3, getDip2Pix(20));
		rparam01.topMargin = getDip2Pix(29);
		content0.setLayoutParams(rparam01);
		content0.setText(remark);
		content0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		rlView.addView(content0);
		
		
		// params[1] is either "signIn,signOut" or a sign-in alone; e.g. "08:31,12:02" fills both
		// cells, while "08:31" leaves the sign-out cell at "--".
		index = params[1].indexOf(",");
		String signText = null;
		//签退内容
		String unsignText = "--";

		if (index != -1) {
			signText = params[1].substring(0, index);
			unsignText = params[1].substring(index + 1);
		} else
			signText = params[1];
		// Any sign-in text other than "--", including an empty one, marks the row as signed in.
		if (signText != null && !"--".equals(signText))
			isSign = true;
		
		//内容-签到时间label
		int contentWidth = 11 * 12;
		// Pixel offset of both time cells: one third of the row plus the 132 dp label width.
		int leftPadding = areaWidth / 3 + getDip2Pix(contentWidth);
		TextView signLabel = new TextView(activity);
		signLabel.setTextColor(Color.parseColor("#909090"));
		FrameLayout.LayoutParams rparam1 = new FrameLayout.LayoutParams(getDip2Pix(contentWidth), getDip2Pix(20));
		rparam1.leftMargin = areaWidth / 3;
		rparam1.topMargin = getDip2Pix(0.25 * 12);
		signLabel.setLayoutParams(rparam1);
		signLabel.setText("签到：");
		signLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rlView.addView(signLabel);
		
		//内容-签到时间
		TextView signTime = new TextView(activity);
		signTime.setGravity(Gravity.CENTER_HORIZONTAL);
		signTime.setTextColor(Color.parseColor("#505050"));
		FrameLayout.LayoutParams rparam2 = new FrameLayout.LayoutParams(getDip2Pix(46), getDip2Pix(20));
		rparam2.leftMargin = leftPadding;
		rparam2.topMargin = getDip2Pix(0.25 * 12);
		
		signTime.setLayoutParams(rparam2);
		signTime.setText(signText);
		signTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rlView.addView(signTime);
		signList.add(signTime);
		
		//内容0-签退时间label
		TextView signLabel0 = new TextView(activity);
		signLabel0.setTextColor(Color.parseColor("#909090"));
		FrameLayout.LayoutParams rparam3 = new FrameLayout.LayoutParams(getDip2Pix(contentWidth), getDip2Pix(20));
		rparam3.leftMargin = areaWidth / 3;
		rparam3.topMargin = getDip2Pix(32);
		signLabel0.setLayoutParams(rparam3);
		signLabel0.setText("签退：");
		signLabel0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rlView.addView(signLabel0);
		
		//更新内容0-签退时间信息
		TextView signTimeText = new TextView(activity);
		signTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
		signTimeText.setTextColor(Color.parseColor("#505050"));
		FrameLayout.LayoutParams rparam4 = new FrameLayout.LayoutParams(getDip2Pix(46), getDip2Pix(20));
		rparam4.leftMargin = leftPadding;
		rparam4.topMargin = getDip2Pix(32);
		signTimeText.setLayoutParams(rparam4);
		signTimeText.setText(unsignText);
		signTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rlView.addView(signTimeText);
		signList.add(signTimeText);
		
		//分割线
		contentWidth = getDip2Pix(12 * 2);
		View v = new View(activity);
		LinearLayout.LayoutParams partline = new LinearLayout.LayoutParams(sWidth - contentWidth, getDip2Pix(0.5));
		partline.topMargin = getDip2Pix(8);
		partline.leftMargin = contentWidth;
		v.setLayoutParams(partline);
		v.setBackgroundColor(Color.parseColor("#F0F0F0"));
		dutyPart.addView(v);
		
		//当第一次签到时，更换签退标签
		if (isSign)
			refSubmitBtn.setText("签 退");
	}
	
	//将dp转换为px
	private int getDip2Pix(double value) {
		// Rounds to the nearest pixel by adding 0.5 before truncating; e.g. 57 dp at density 2.75
		// gives 156.75 + 0.5, which becomes 157.
		return (int)(value * scale + 0.5f);
	}
}
