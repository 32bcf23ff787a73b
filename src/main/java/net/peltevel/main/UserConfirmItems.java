/*
 * Builds a full-screen dimmed overlay that asks the user to accept the app's permission and
 * privacy terms before going on, for a LogonActivity to place over its content. getView builds the
 * whole view tree in one call and keeps the activity and root view in fields that the listeners
 * read later. Tapping the privacy-policy words opens that page in MainWebActivity through
 * toWebPage. "退出" ends the process, and "同意" detaches the overlay and then calls the activity's
 * userAcceptPrivacy.
 */
package net.peltevel.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.common.UITools;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.view.LetterSpacingTextView;

public class UserConfirmItems {
	/**
	 * Set by getView, and read by toWebPage and the agree listener, so getView must run before any
	 * tap.
	 */
	private LogonActivity activity=null;
	private FrameLayout mainView=null;
	/**
	 * Created on the first link tap and reused for later taps.
	 */
	private WebParameter webParameter=null;
	
	public View getView(LogonActivity activity) {
		this.activity=activity;
		
		mainView = new FrameLayout(this.activity);
		FrameLayout.LayoutParams mainLP=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(mainLP);
		mainView.setBackgroundColor(Color.parseColor("#000000"));
		// Alpha 80 out of 255 keeps the black backdrop translucent, so the screen behind stays
		// faintly visible.
		mainView.getBackground().setAlpha(80);
		//防止底层事件
		mainView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		//计算底部遮挡区域高度，并确定显示高度
		Point outPoint = new Point();
		// mh is the strip, in pixels, at the bottom of the physical screen that the visible window
		// frame does not cover.
		this.activity.getWindowManager().getDefaultDisplay().getRealSize(outPoint);
		int screenHeight=outPoint.y;
		Rect rect=new Rect();
		mainView.getWindowVisibleDisplayFrame(rect);
		int mh=screenHeight-rect.bottom;
        int bottom=24;
        // With no strip the card sits 24dp up, and a strip under 100px gets 26dp. A larger strip
        // is converted to dp minus 5: for example, 126px at density 3 gives 42-5=37dp.
        if (mh>0) {
        	if (mh<100) bottom=26;
        	else {
        		bottom=(int)(mh/this.activity.getResources().getDisplayMetrics().density)-5;	//减5 处理底部安全区域
        	}
        }
		
		LinearLayout androidView=new LinearLayout(this.activity);
		androidView.setOrientation(LinearLayout.VERTICAL);
		androidView.setBackground(UITools.createShape(MyApplication.getDip2Pix(20), "#FFFFFF"));
		FrameLayout.LayoutParams ALP=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ALP.leftMargin=MyApplication.getDip2Pix(10);
		ALP.rightMargin=MyApplication.getDip2Pix(10);
		// Bottom gravity with the computed bottomMargin pins the card above that strip, while its
		// height wraps its content.
		ALP.gravity=Gravity.BOTTOM;
		ALP.bottomMargin=MyApplication.getDip2Pix(bottom);
		androidView.setLayoutParams(ALP);
		mainView.addView(androidView);
		
		//---------------------------------------------------------------
		//标题
		TextView titleView=new TextView(this.activity);
		titleView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams LPA1=new LinearLayout.LayoutParams(MyApplication.getDip2Pix(100), MyApplication.getDip2Pix(20));
		LPA1.gravity=Gravity.CENTER_HORIZONTAL;
		LPA1.topMargin=MyApplication.getDip2Pix(22);
		titleView.setLayoutParams(LPA1);
		titleView.setText("示例OA");
		titleView.getPaint().setFakeBoldText(true);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.BLACK);
		androidView.addView(titleView);
		
		//介绍
		LetterSpacingTextView testView=new LetterSpacingTextView(this.activity);
		LinearLayout.LayoutParams LPA2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LPA2.gravity=Gravity.CENTER_HORIZONTAL;
		LPA2.topMargin=MyApplication.getDip2Pix(22);
		LPA2.leftMargin=MyApplication.getDip2Pix(20);
		LPA2.rightMargin=MyApplication.getDip2Pix(20);
		testView.setLetterSpacing(1.2f);
		testView.setLineSpacing(0.0f, 1.2f);
    	testView.setLayoutParams(LPA2);
        testView.setText("示例OA为用户提供日常的各项办公功能，用于提升内部的沟通、协同协作和办公效率，为保障相关功能的正常使用，需要获取存储、拍照、语音、定位（考勤模块使用）、联网权限。");
        testView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        testView.setTextColor(Color.parseColor("#303030"));
        androidView.addView(testView);

        //隐私
        TextView privacyView=new TextView(this.activity);
		LinearLayout.LayoutParams LPA3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LPA3.gravity=Gravity.CENTER_HORIZONTAL;
		LPA3.topMargin=MyApplication.getDip2Pix(15);
		LPA3.leftMargin=MyApplication.getDip2Pix(20);
		LPA3.rightMargin=MyApplication.getDip2Pix(20);
		LPA3.bottomMargin=MyApplication.getDip2Pix(14);
		privacyView.setLineSpacing(0.0f, 1.2f);
		privacyView.setLayoutParams(LPA3);
		// Offsets 26 to 34 (end exclusive) cover only "示例OA隐私政策", so only the privacy-policy
		// phrase is clickable. Changing this sentence means recounting the offsets.
		SpannableString ss=new SpannableString("点击“同意”，即视为同意上述内容及示例OA用户服务、示例OA隐私政策。");
		ss.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				toWebPage("inf/privacy_v1.html");
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				// Calling super first and then overriding the colour and underline replaces the
				// default link look for this span only.
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#0000D0"));
				ds.setUnderlineText(false);
			}
		}, 26,34, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
		privacyView.setText(ss);
		privacyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		privacyView.setTextColor(Color.parseColor("#909090"));
		androidView.addView(privacyView);
		
        //处理按钮
        int dialogWidth=activity.getResources().getDisplayMetrics().widthPixels-MyApplication.getDip2Pix(30);
		LinearLayout.LayoutParams LPB1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LPB1.gravity=Gravity.BOTTOM;
		LPB1.bottomMargin=MyApplication.getDip2Pix(20);
		int okW=MyApplication.getDip2Pix(60);
		int okH=MyApplication.getDip2Pix(40);
		
		FrameLayout buttonControl=new FrameLayout(activity);
		buttonControl.setLayoutParams(LPB1);
		androidView.addView(buttonControl);

        //按钮处理
        TextView okButton=new TextView(activity);
        okButton.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams LPB3=new FrameLayout.LayoutParams(okW, okH);
		LPB3.leftMargin=(dialogWidth/4)-okW/2;
        okButton.setLayoutParams(LPB3);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        okButton.setTextColor(Color.parseColor("#808080"));
        okButton.setText("退出");
        buttonControl.addView(okButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ends the whole process at once instead of finishing only this activity.
				System.exit(0);
			}
		});
        // The variable is reused for the second button; the first button keeps its own listener
        // and layout.
        okButton=new TextView(activity);
        okButton.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams LPB4=new FrameLayout.LayoutParams(okW, okH);
		LPB4.leftMargin=(dialogWidth/4)+(dialogWidth/2)-okW/2;
        okButton.setLayoutParams(LPB4);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        okButton.setTextColor(Parameter.titleColor);
        okButton.setText("同意");
        buttonControl.addView(okButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The cast expects the returned view to have been added to a ViewGroup. Removing
				// it before userAcceptPrivacy means the activity continues with the overlay
				// already gone.
				mainView.setVisibility(View.GONE);
        		((ViewGroup)mainView.getParent()).removeView(mainView);
        		UserConfirmItems.this.activity.userAcceptPrivacy();
			}
		});
		
		return mainView;
	}
	
	private void toWebPage(String url) {
		if (webParameter==null) {
			webParameter=new WebParameter();
		}
		// Each of these fields is set on every call, so the reused object carries none of its
		// earlier values for them.
		webParameter.setRemainWebHead(false);
		webParameter.setRightButtonName(null);
		webParameter.setRightButtonJs(null);
		webParameter.setTitle("隐私政策");
		webParameter.setUrl(url);

        Intent i=new Intent();
		i.setClass(activity.getBaseContext(), MainWebActivity.class);
		// The settings reach MainWebActivity through this static field rather than the Intent, so
		// it must be assigned before startActivity.
		TempSaveObject.webParameter=webParameter;
		activity.startActivity(i);
		activity.overridePendingTransition(-1, -1);
	}
}
