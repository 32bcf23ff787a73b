/*
 * Title-bar button showing a "回复" text. Tapping it reads the process instance id from
 * MainWebActivity and shows a reply panel through ReplyButtonAction. getRightView casts the given
 * activity to MainWebActivity and stores it for the click listener and getDip2Pix, so it must run
 * first.
 */
package net.peltevel.button;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

/**
 * 回复意见
 *
 */
public class ReplyButton implements Serializable, WebParameter.RightViewCreator {
	private MainWebActivity activity = null;
	
	/**
	 * Created on the first tap that finds a non-null id. Later taps reuse it even if getTagData
	 * then returns a different id.
	 */
	private ReplyButtonAction replyButtonAction = null; //回复意见
	
	//回复意见点击事件
	private View.OnClickListener replyClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The panel is added before its upward animation starts, and any exception from either
			// step is swallowed.
			try {
				String procInsId = activity.getTagData();
				if (procInsId == null)
					return;
				
				if (replyButtonAction == null)
					replyButtonAction = new ReplyButtonAction(procInsId, activity);
				replyButtonAction.addSubmitView();
				replyButtonAction.doUpAnimation();
			} catch (Exception e) {}
		}
	};
		
	@Override
	public View getRightView(Activity activity) {
		// The cast requires a MainWebActivity host.
		this.activity = (MainWebActivity)activity;
		
		LinearLayout linearLayout = new LinearLayout(this.activity);
		
		//回复
		TextView replyView = new TextView(this.activity);
		replyView.setTextColor(Color.parseColor("#FFFFFF"));
		LinearLayout.LayoutParams replyPar = new LinearLayout.LayoutParams(getDip2Pix(70), LinearLayout.LayoutParams.WRAP_CONTENT);
		replyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		replyPar.gravity = Gravity.CENTER;
		replyView.setLayoutParams(replyPar);
		replyView.setText("回复");
		replyView.setGravity(Gravity.CENTER);
		linearLayout.addView(replyView);
		
		// The listener is set on the whole layout rather than the text view, so taps anywhere in
		// the button area open the reply panel.
		linearLayout.setOnClickListener(replyClick);
		
		return linearLayout;
	}
	
	//将dp转换为px
	private int getDip2Pix(double value) {
		return activity.getDip2Pix(value);
	}

	@Override
	public String action(String id) {
		return null;
	}

	@Override
	public int getWidth() {
		return 0;
	}
}
