/*
 * Builds a settings screen entirely in code: a vertical LinearLayout holds rows for auto-login,
 * message push, notification jump, the server host and port parsed from Parameter.SERVER_URL, and
 * a version row, plus a filing-number row and a privacy-policy row when the server URL contains
 * ".example.". onCreate first loads saved flags from the "peltevel" SharedPreferences through
 * readParams, and those flags set each switch's starting state before its listener is attached.
 * Each listener writes the new choice back to the same preferences, or to LoginAction,
 * NotificationAction, MainPageV2 and the web socket. All pixel sizes come from getDip2Pix, which
 * needs density to have been read in onCreate first.
 */
package net.peltevel.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.AndroidWebSocket;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.NotificationAction;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;
import net.peltevel.tools.ApkUpdate;
import net.peltevel.update.HuaWeiUpdate;
import net.peltevel.update.OppoUpdate;
import net.peltevel.update.VivoUpdate;
import net.peltevel.update.XiaoUpdate;

public class MySettingActivity extends Activity {
	/**
	 * Light gray page background. Each row paints Parameter.mainColor over it, so this color shows
	 * only in the hint lines and gaps between rows.
	 */
	private static final int bgColor = Color.parseColor("#E5E5E5");
	
	/**
	 * Display size cached in onCreate; the row helpers read these fields, so they must be called
	 * only after onCreate has filled them.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * 20dp converted to pixels; it is the horizontal inset of every row, and half of it is the
	 * hint-line indent and separator height.
	 */
	private int leftMargin = 0;
	private float density = 0;
	/**
	 * Shared by addUpdateCheck, which creates it, and httpFetchAction, which re-enables it when a
	 * fetch returns.
	 */
	private Button sButton = null;
	
	/**
	 * Released in onDestroy when set, and after a failed fetch in httpFetchAction.
	 */
	private HttpFetch http = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Must run before setContentView at the end of this method, because a window feature
		// cannot be requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		// Loads the saved flags first, because the switches built below read isAutoLogin and
		// isAutoJump for their starting state.
		this.readParams();
		
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		// density must be set before the first getDip2Pix call on the next line; with density
		// still 0 every size would come out as 0 pixels.
		density = this.getResources().getDisplayMetrics().density;

		leftMargin = this.getDip2Pix(20);
		// Half the row inset; at density 2, leftMargin is 40px and usingSpace is 20px.
		int usingSpace = leftMargin / 2;
		
		LinearLayout MySettingLayout = new LinearLayout(this);
		MySettingLayout.setBackgroundColor(bgColor);
		MySettingLayout.setOrientation(LinearLayout.VERTICAL);
		MySettingLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		
		TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
		topNavigator.setTitle("设置");
		MySettingLayout.addView(topNavigator.getView());
		topNavigator.setBackOnClickListener(backClick);
		
		SepratorLine sepratorLine = new SepratorLine(this);
		sepratorLine.setBackgroundColor(Parameter.mainColor);
		sepratorLine.setBorderColor(Parameter.mainColor);
		LinearLayout.LayoutParams slParam = new LinearLayout.LayoutParams(screenWidth, this.getDip2Pix(20));
		slParam.topMargin = this.getDip2Pix(10);
		sepratorLine.setLayoutParams(slParam);
		MySettingLayout.addView(sepratorLine);
		
		TextView ipText = new TextView(this);
		// Gray hint line, 40dp tall, indented by usingSpace and shortened by the same amount so it
		// stays inside the screen width.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth - usingSpace, this.getDip2Pix(40));
		param.leftMargin = usingSpace;
		ipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		ipText.setTextColor(Color.parseColor("#909090"));
		ipText.setGravity(Gravity.CENTER_VERTICAL);
		ipText.setLayoutParams(param);
		ipText.setText("需要在登录时设置记住密码，才能同时使用该功能");
		MySettingLayout.addView(ipText);
		
		/*
		 * 自动登录
		 */
		int h = this.getDip2Pix(40);
		// 从服务器地址中解析主机名和端口，无端口时默认为80
		String serverURL = Parameter.SERVER_URL;
		int slashIndex = serverURL.indexOf("//");
		String s = null;
		String p = null;
		if (slashIndex != -1) {
			int colonIndex = serverURL.indexOf(":", slashIndex + 1);
			if (colonIndex == -1) {
				s = serverURL.substring(slashIndex + 2, serverURL.indexOf("/", slashIndex + 3));
				p = "80";
			} else {
				s = serverURL.substring(slashIndex + 2, colonIndex);
				p = serverURL.substring(colonIndex + 1, serverURL.indexOf("/", colonIndex));
			}
		}
		
		// Auto-login row: a FrameLayout so the label can sit at the left and the switch at the
		// right edge in the same space.
		FrameLayout autoLoginLayout = new FrameLayout(this);
		autoLoginLayout.setBackgroundColor(Parameter.mainColor);
		MySettingLayout.addView(autoLoginLayout);
		
		TextView autoLoginText = new TextView(this);
		autoLoginText.setText("自动登录");
		autoLoginText.setGravity(Gravity.CENTER_VERTICAL);
		autoLoginText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		// Label is half the screen wide minus the inset, and 1.4 × 40dp = 56dp tall; this height
		// sets the row height, and the switch is centered vertically within it.
		FrameLayout.LayoutParams autoLoginTextParam = new FrameLayout.LayoutParams((int)((screenWidth / 2) - leftMargin), (int)(h*1.4));
		autoLoginTextParam.leftMargin=leftMargin;
		autoLoginText.setLayoutParams(autoLoginTextParam);
		autoLoginLayout.addView(autoLoginText);

		int switchHeight = this.getDip2Pix(30);
		Switch autoLoginSwitch = new Switch(this);
		// Zero minimum width and padding let the switch's size follow the custom thumb and track
		// drawables instead of the platform defaults.
		autoLoginSwitch.setSwitchMinWidth(0);
		autoLoginSwitch.setSwitchPadding(0);
		FrameLayout.LayoutParams autoLoginSwParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, switchHeight);
		autoLoginSwParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		autoLoginSwParam.rightMargin = getDip2Pix(15);
		autoLoginSwitch.setLayoutParams(autoLoginSwParam);
		autoLoginLayout.addView(autoLoginSwitch);
		
		StateListDrawable thumbStateList = new StateListDrawable();
		int thumbSize = getDip2Pix(28);
		// Thumb is a 28dp circle (corner radius half its size) with white fill and a 1.5dp border,
		// gray when off and green when on.
		GradientDrawable thumbOffDrawable = UITools.createShape(thumbSize/2, "#FFFFFF", "#EEEEEE", getDip2Pix(1.5));
		thumbOffDrawable.setSize(thumbSize, thumbSize);
		GradientDrawable thumbOnDrawable = UITools.createShape(thumbSize/2,  "#FFFFFF", "#00D000", getDip2Pix(1.5));
		thumbOnDrawable.setSize(thumbSize, thumbSize);

		// The state list picks the first entry whose states match; the unchecked and checked
		// entries exclude each other, so exactly one applies.
		thumbStateList.addState(new int[]{-android.R.attr.state_checked}, thumbOffDrawable);
		thumbStateList.addState(new int[]{android.R.attr.state_checked}, thumbOnDrawable);
		autoLoginSwitch.setThumbDrawable(thumbStateList);
		autoLoginSwitch.setTextOn("");

		// Track radius is half the 30dp switch height, which gives it fully rounded ends.
		GradientDrawable trackOffDrawable = UITools.createShape(switchHeight/2, "#EEEEEE");
		trackOffDrawable.setSize(thumbSize, thumbSize);
		GradientDrawable trackOnDrawable = UITools.createShape(switchHeight/2,  "#00D000");
		trackOnDrawable.setSize(thumbSize, thumbSize);
		StateListDrawable trackStateList = new StateListDrawable();
		trackStateList.addState(new int[]{-android.R.attr.state_checked}, trackOffDrawable);
		trackStateList.addState(new int[]{android.R.attr.state_checked}, trackOnDrawable);
		autoLoginSwitch.setTrackDrawable(trackStateList);
		autoLoginSwitch.setTextOff("");
		
		// The starting state is set before the listener is attached, so opening the screen does
		// not write the flag back or call LoginAction.
		if (this.isAutoLogin==true) {
			autoLoginSwitch.setChecked(true);
		}
		autoLoginSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		/*
		 * 通知设置
		 */
		this.addNoticeSetting(MySettingLayout);
		
		/*
		 * 自动跳转
		 */
		this.addAutoJumpSetting(MySettingLayout);
		
		/*
		 * 分隔线
		 */
		addSeprator(MySettingLayout);
		
		// Read-only block showing the host and port from SERVER_URL in two stacked rows placed by
		// top margin inside one FrameLayout.
		FrameLayout ipLayout = new FrameLayout(this);
		ipLayout.setBackgroundColor(Parameter.mainColor);
		MySettingLayout.addView(ipLayout);
		
		int serverTextWidth = this.getDip2Pix(107);
		TextView serverNameText = new TextView(this);
		serverNameText.setText("服务器地址：");
		serverNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		serverNameText.setGravity(Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams serverNameParam = new FrameLayout.LayoutParams(serverTextWidth, h);
		serverNameParam.topMargin = usingSpace;
		serverNameParam.leftMargin=leftMargin;
		serverNameText.setLayoutParams(serverNameParam);
		ipLayout.addView(serverNameText);
		
		TextView serverURLText = new TextView(this);
		serverURLText.setGravity(Gravity.CENTER_VERTICAL);
		serverURLText.setText(s);
		serverURLText.setTextColor(Color.GRAY);
		serverURLText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Value column starts at leftMargin + 107dp, just to the right of the fixed-width label
		// column.
		FrameLayout.LayoutParams serverURLTextParam = new FrameLayout.LayoutParams((int)(screenWidth - serverTextWidth), h);
		serverURLTextParam.topMargin = usingSpace;
		serverURLTextParam.leftMargin = leftMargin + serverTextWidth;
		serverURLText.setLayoutParams(serverURLTextParam);
		ipLayout.addView(serverURLText);
		
		TextView serverPortText = new TextView(this);
		serverPortText.setGravity(Gravity.CENTER_VERTICAL);
		serverPortText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		serverPortText.setText("服务器端口：");
		FrameLayout.LayoutParams serverPortTextParam = new FrameLayout.LayoutParams(serverTextWidth, h);
		// Second row is shifted down by one row height h; the port value's bottomMargin below
		// gives the block its bottom padding.
		serverPortTextParam.topMargin = usingSpace + h;
		serverNameParam.bottomMargin=usingSpace;
		serverPortTextParam.leftMargin=leftMargin;
		serverPortText.setLayoutParams(serverPortTextParam);
		ipLayout.addView(serverPortText);
		
		TextView serverPortValueText = new TextView(this);
		serverPortValueText.setGravity(Gravity.CENTER_VERTICAL);
		serverPortValueText.setTextColor(Color.GRAY);
		serverPortValueText.setText(p);
		serverPortValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		FrameLayout.LayoutParams serverPortValueTextParam = new FrameLayout.LayoutParams((int)(screenWidth - serverTextWidth), h);
		serverPortValueTextParam.topMargin = usingSpace + h;
		serverPortValueTextParam.bottomMargin = usingSpace;
		serverPortValueTextParam.leftMargin = leftMargin + serverTextWidth;
		serverPortValueText.setLayoutParams(serverPortValueTextParam);
		ipLayout.addView(serverPortValueText);
		
		this.addUpdateCheck(MySettingLayout);
		// Both extra rows appear only when SERVER_URL contains ".example.".
		if (Parameter.SERVER_URL.indexOf(".example.") != -1) {
			this.addBeian(MySettingLayout);
		}
		if (Parameter.SERVER_URL.indexOf(".example.") != -1) {
			this.addPrivacy(MySettingLayout);
		}
		setContentView(MySettingLayout);
	}
	
	/**
	 * Adds the message-push hint and switch. Its colors and enabled state depend on LoginAction's
	 * enableNotice value, and a change is sent through the web socket by noticeSettingListener.
	 */
	private void addNoticeSetting(LinearLayout MySettingLayout) {
		int usingSpace = leftMargin / 2;
		
		TextView noticeText = new TextView(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth - usingSpace, this.getDip2Pix(40));
		param.leftMargin = usingSpace;
		noticeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		noticeText.setTextColor(Color.parseColor("#909090"));
		noticeText.setGravity(Gravity.CENTER_VERTICAL);
		noticeText.setLayoutParams(param);
		noticeText.setText("推荐开启消息推送，实时获取重要信息的通知");
		MySettingLayout.addView(noticeText);
				
		int h = this.getDip2Pix(40);
		
		FrameLayout autoLoginLayout = new FrameLayout(this);
		autoLoginLayout.setBackgroundColor(Parameter.mainColor);
		MySettingLayout.addView(autoLoginLayout);
		
		TextView autoLoginText = new TextView(this);
		autoLoginText.setText("消息推送");
		autoLoginText.setGravity(Gravity.CENTER_VERTICAL);
		autoLoginText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		FrameLayout.LayoutParams autoLoginTextParam = new FrameLayout.LayoutParams((int)((screenWidth / 2) - leftMargin), (int)(h*1.4));
		autoLoginTextParam.leftMargin=leftMargin;
		autoLoginText.setLayoutParams(autoLoginTextParam);
		autoLoginLayout.addView(autoLoginText);

		int switchHeight = this.getDip2Pix(30);
		Switch noticeSwitch = new Switch(this);
		noticeSwitch.setSwitchMinWidth(0);
		noticeSwitch.setSwitchPadding(0);
		FrameLayout.LayoutParams noticeSwParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, switchHeight);
		noticeSwParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		noticeSwParam.rightMargin = getDip2Pix(15);
		noticeSwitch.setLayoutParams(noticeSwParam);
		autoLoginLayout.addView(noticeSwitch);
		
		StateListDrawable noticeList = new StateListDrawable();
		int thumbSize = getDip2Pix(28);
		GradientDrawable noticeOffDrawable = UITools.createShape(thumbSize/2, "#FFFFFF", "#EEEEEE", getDip2Pix(1.5));
		noticeOffDrawable.setSize(thumbSize, thumbSize);
		// When enableNotice is -1 the "on" colors are a paler green, marking the switch as fixed
		// on.
		GradientDrawable noticeOnDrawable = UITools.createShape(thumbSize/2, "#FFFFFF", (LoginAction.getInstance().getEnableNotice() == -1 ? "#90D090" : "#00D000"), getDip2Pix(1.5));
		noticeOnDrawable.setSize(thumbSize, thumbSize);
		noticeList.addState(new int[]{-android.R.attr.state_checked}, noticeOffDrawable);
		noticeList.addState(new int[]{android.R.attr.state_checked}, noticeOnDrawable);
		noticeSwitch.setThumbDrawable(noticeList);
		noticeSwitch.setTextOn("");
		
		GradientDrawable noticeTrackDrawable = UITools.createShape(switchHeight/2, "#EEEEEE");
		noticeTrackDrawable.setSize(thumbSize, thumbSize);
		GradientDrawable noticeOnTrackDrawable = UITools.createShape(switchHeight/2, (LoginAction.getInstance().getEnableNotice() == -1 ? "#90D090" : "#00D000"));
		noticeOnTrackDrawable.setSize(thumbSize, thumbSize);
		StateListDrawable tracStateList = new StateListDrawable();
		tracStateList.addState(new int[]{-android.R.attr.state_checked}, noticeTrackDrawable);
		tracStateList.addState(new int[]{android.R.attr.state_checked}, noticeOnTrackDrawable);
		noticeSwitch.setTrackDrawable(tracStateList);
		noticeSwitch.setTextOff("");
		
		// -1 shows the switch checked and disabled with no listener; otherwise only 1 counts as
		// on, any other value shows it off, and the listener is attached after the state is set.
		if (LoginAction.getInstance().getEnableNotice() == -1) {
			noticeSwitch.setChecked(true);
			noticeSwitch.setEnabled(false);
		} else {
			noticeSwitch.setChecked(LoginAction.getInstance().getEnableNotice() == 1 ? true : false);
			noticeSwitch.setOnCheckedChangeListener(noticeSettingListener);
		}
	}
	
	/**
	 * Adds the hint and switch that control whether tapping a notification opens the related
	 * approval or chat screen. The starting state comes from isAutoJump, and changes go through
	 * autoJumpListener.
	 */
	private void addAutoJumpSetting(LinearLayout MySettingLayout) {
		int usingSpace = leftMargin / 2;
		TextView noticeText = new TextView(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth - usingSpace, this.getDip2Pix(40));
		param.leftMargin = usingSpace;
		noticeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		noticeText.setTextColor(Color.parseColor("#909090"));
		noticeText.setGravity(Gravity.CENTER_VERTICAL);
		noticeText.setLayoutParams(param);
		noticeText.setText("点击通知栏信息，跳转到具体审批或聊天用户界面");
		MySettingLayout.addView(noticeText);

		int h = this.getDip2Pix(40);
			
		FrameLayout autoLoginLayout = new FrameLayout(this);
		autoLoginLayout.setBackgroundColor(Parameter.mainColor);
		MySettingLayout.addView(autoLoginLayout);
		
		TextView autoLoginText = new TextView(this);
		autoLoginText.setText("允许跳转");
		autoLoginText.setGravity(Gravity.CENTER_VERTICAL);
		autoLoginText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		FrameLayout.LayoutParams autoLoginTextParam = new FrameLayout.LayoutParams((int)((screenWidth / 2) - leftMargin), (int)(h*1.4));
		autoLoginTextParam.leftMargin=leftMargin;
		autoLoginText.setLayoutParams(autoLoginTextParam);
		autoLoginLayout.addView(autoLoginText);

		int switchHeight = this.getDip2Pix(30);
		Switch jumpSwitch = new Switch(this);
		jumpSwitch.setSwitchMinWidth(0);
		jumpSwitch.setSwitchPadding(0);
		FrameLayout.LayoutParams noticeSwParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, switchHeight);
		noticeSwParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		noticeSwParam.rightMargin = getDip2Pix(15);
		jumpSwitch.setLayoutParams(noticeSwParam);
		autoLoginLayout.addView(jumpSwitch);
			
		StateListDrawable jumpList = new StateListDrawable();
		int thumbSize = getDip2Pix(28);
		GradientDrawable jumpOffDrawable = UITools.createShape(thumbSize/2, "#FFFFFF", "#EEEEEE", getDip2Pix(1.5));
		jumpOffDrawable.setSize(thumbSize, thumbSize);
		GradientDrawable jumpOnDrawable = UITools.createShape(thumbSize/2, "#FFFFFF", "#00D000", getDip2Pix(1.5));
		jumpOnDrawable.setSize(thumbSize, thumbSize);
		jumpList.addState(new int[]{-android.R.attr.state_checked}, jumpOffDrawable);
		jumpList.addState(new int[]{android.R.attr.state_checked}, jumpOnDrawable);
		jumpSwitch.setThumbDrawable(jumpList);
		jumpSwitch.setTextOn("");
		
		GradientDrawable jumpTrackDrawable = UITools.createShape(switchHeight/2, "#EEEEEE");
		jumpTrackDrawable.setSize(thumbSize, thumbSize);
		GradientDrawable jumpOnTrackDrawable = UITools.createShape(switchHeight/2, "#00D000");
		jumpOnTrackDrawable.setSize(thumbSize, thumbSize);
		StateListDrawable tracStateList = new StateListDrawable();
		tracStateList.addState(new int[]{-android.R.attr.state_checked}, jumpTrackDrawable);
		tracStateList.addState(new int[]{android.R.attr.state_checked}, jumpOnTrackDrawable);
		jumpSwitch.setTrackDrawable(tracStateList);
		jumpSwitch.setTextOff("");
			
		if (this.isAutoJump==true) {
			jumpSwitch.setChecked(true);
		}
		jumpSwitch.setOnCheckedChangeListener(autoJumpListener);
	}
	
	/**
	 * The top navigator's back button just closes this screen.
	 */
	private final View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Draws a full-width strip half the row inset tall, with the colors set by SepratorLine, used
	 * between blocks of rows.
	 */
	private void addSeprator(LinearLayout MySettingLayout) {
		int borderColor = Color.parseColor("#F5F5F5");
		int fillColor = Color.parseColor("#E8E8E8");
		SepratorLine sepratorLine = new SepratorLine(this);
		sepratorLine.setBackgroundColor(borderColor);
		sepratorLine.setBorderColor(fillColor);
		LinearLayout.LayoutParams slParam = new LinearLayout.LayoutParams(screenWidth, leftMargin / 2);
		sepratorLine.setLayoutParams(slParam);
		MySettingLayout.addView(sepratorLine);
	}
	
	/**
	 * Adds the version row. The store button is placed in the row only when
	 * MainPageActivity.isNewResivion is set; otherwise the row shows the title and the current
	 * version text alone.
	 */
	private void addUpdateCheck(LinearLayout MySettingLayout) {
		// 分隔线
		addSeprator(MySettingLayout);
		
		int buttonWidth = this.getDip2Pix(60);
		String titleText = "版本信息";
		String buttonText = "下 载";
		// A newer release is flagged, so the row is retitled and the button is widened from 60dp
		// to 95dp to fit its longer label.
		if (MainPageActivity.isNewResivion) {
			titleText = "版本更新";
			buttonText = "到应用商店";
			buttonWidth = this.getDip2Pix(95);
		}
		
		int h = this.getDip2Pix(60);
		FrameLayout conUpdateLayout = new FrameLayout(this);
		conUpdateLayout.setBackgroundColor(Parameter.mainColor);
		
		TextView updateTextView = new TextView(this);
		updateTextView.setText(titleText+"(当前V2.1.7)");
		updateTextView.setGravity(Gravity.CENTER_VERTICAL);
		updateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		FrameLayout.LayoutParams updateParam = new FrameLayout.LayoutParams(screenWidth * 2/3, h);
		updateParam.leftMargin = leftMargin;
		updateTextView.setLayoutParams(updateParam);
		conUpdateLayout.addView(updateTextView);
		
		sButton = new Button(MySettingActivity.this);
		sButton.setGravity(Gravity.CENTER);
		// Rounded button with a 3px corner, light fill and a 1px gray border.
		sButton.setBackground(UITools.createShape(3, "#FAFAFA", "#D0D0D0", 1));
		sButton.setText(MainPageActivity.isNewResivion ? buttonText : "检 测");
		sButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		FrameLayout.LayoutParams cButtonParam = new FrameLayout.LayoutParams(buttonWidth, this.getDip2Pix(34));
		cButtonParam.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		cButtonParam.rightMargin = leftMargin;
		sButton.setLayoutParams(cButtonParam);
		if (MainPageActivity.isNewResivion) {
			conUpdateLayout.addView(sButton);
			sButton.setTextColor(Color.RED);
		}
		
		sButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Vendor checks are tried in this order and the first match opens that vendor's
				// store; on any other device the click does nothing.
				if (HuaWeiUpdate.isHuaWei()) {
					HuaWeiUpdate.jumpToAppStore(MySettingActivity.this);
				} else if (XiaoUpdate.isMIUI()) {
					XiaoUpdate.toAppStoreAndUpdate(MySettingActivity.this);
				} else if (VivoUpdate.isVivo()) {
					VivoUpdate.jumpToAppStore(MySettingActivity.this);
				} else if (OppoUpdate.isOppo()) {
					OppoUpdate.jumpToAppStore(MySettingActivity.this);
				}
			}
		});

		MySettingLayout.addView(conUpdateLayout);
	}
	
	/**
	 * Callback for a version-check request: re-enables the button, then compares the returned
	 * version string with the built-in one and either offers the download or shows a toast.
	 */
	private final HttpFetchAction httpFetchAction = new HttpFetchAction() {
		// Returns true only when the first version is strictly higher, comparing dot-separated
		// parts as integers from the left. "2.2.0" vs "2.1.7" stops at the second part (2 > 1) and
		// returns true; "2.1" vs "2.1.7" has equal parts and is shorter, so it returns false. A
		// non-numeric part throws NumberFormatException.
		private boolean checkVersion(String oldVersion, String newVersion) {
			String[] o = oldVersion.split("\\.");
			String[] n = newVersion.split("\\.");
			boolean morenew = false;
			for (int index=0; index < o.length; index++) {
				if (index >= n.length) {
					break;
				}
				int x = Integer.parseInt(o[index]);
				int y = Integer.parseInt(n[index]);
				if (x > y) {
					morenew = true;
					break;
				} else if (x < y) {
					return false;
				}
			}
			if (o.length > n.length) {
				morenew = true;
			}
			return morenew;
		}
		
		@Override
		public void doFetchAction(int requestId, int result, String responseString) {
			// Turns the button back on whatever the outcome, so the user can check again.
			sButton.setEnabled(true);
			// result 0 means success, and responseString is then the server's version string,
			// passed as the first argument so it must be higher than "2.1.7" to prompt.
			if (result == 0) {
				if (checkVersion(responseString, "2.1.7")) {
					confirmUpdate(responseString);
				} else {
					Toast.makeText(MySettingActivity.this, "没有发现新的更新", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MySettingActivity.this, "更新检测发生错误", Toast.LENGTH_SHORT).show();
				http.endTask();
			}
		}
	};
	
	/**
	 * Asks before downloading and cannot be dismissed by tapping outside. Confirming starts
	 * ApkUpdate.download with "/oa.apk"; cancelling only closes the dialog.
	 */
	private void confirmUpdate(String newVersion) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MySettingActivity.this);
		builder.setTitle("发现新的版本V" + newVersion + "，确认下载更新吗？");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApkUpdate apkUpdate = new ApkUpdate();
				apkUpdate.download(MySettingActivity.this, "/oa.apk");
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}
	
	/**
	 * Auto-login switch listener. Auto-login is allowed only when a user name was saved at login;
	 * in that case it stores "true" or "" under _AUTO_LOGIN, which matches the non-empty test in
	 * readParams, and tells LoginAction.
	 */
	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// No saved user name: explain why in a dialog and turn the switch back off instead of
			// saving anything.
			if (isSaveUserName == false) {
				showExceptionDialog();
				buttonView.setChecked(false);
				return;
			}
			
			SharedPreferences preferences;
			// Mode 0 is Context.MODE_PRIVATE; the same "peltevel" file is read by readParams.
			preferences = getSharedPreferences("peltevel", 0);
			SharedPreferences.Editor editor = preferences.edit();
			if (isChecked) {
				editor.putString("_AUTO_LOGIN", "true");
				isAutoLogin = true;
			} else {
				editor.putString("_AUTO_LOGIN", "");
				isAutoLogin = false;
			}
			// commit writes synchronously, so the flag is on disk before LoginAction is told.
			editor.commit();
			LoginAction.getInstance().setAutoLogon(isChecked);  // 更新自动登录结果。
		}
	};
	
	/**
	 * Notification-jump listener: stores "1" or "0" under _AUTO_JUMP, the values readParams
	 * compares against "1", and updates NotificationAction right away.
	 */
	private final CompoundButton.OnCheckedChangeListener autoJumpListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences preferences;
			preferences = getSharedPreferences("peltevel", 0);
			SharedPreferences.Editor editor = preferences.edit();
			if (isChecked) {
				editor.putString("_AUTO_JUMP", "1");
				isAutoJump = true;
			} else {
				editor.putString("_AUTO_JUMP", "0");
				isAutoJump = false;
			}
			editor.commit();
			
			NotificationAction.setEnableAutoJump(isAutoJump);
		}
	};
	
	/**
	 * Message-push listener. It needs a connected web socket; when there is none it shows a toast
	 * and sets the switch back to its previous state.
	 */
	private final CompoundButton.OnCheckedChangeListener noticeSettingListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AndroidWebSocket webSocket = MyApplication.webSocket;
			if (webSocket == null || !webSocket.isConnected()) {
				Toast.makeText(MySettingActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
				buttonView.setChecked(!isChecked);  // 恢复原状态。
				return;
			}
			
			// Sends "S3" when push is turned on and "S2" when it is turned off, then updates the
			// local copies in LoginAction and MainPageV2.
			webSocket.sendMessage("S" + (isChecked ? "3" : "2"));
			LoginAction.getInstance().setEnableNotice(isChecked);
			MainPageV2.getInstance().setReceiveMessage(isChecked);  // 变更消息接收开关。
		}
	};
	
	/**
	 * Flags loaded by readParams; the listeners update isAutoLogin and isAutoJump so they stay in
	 * step with what was last saved.
	 */
	private boolean isSaveUserName = false;
	private boolean isAutoLogin = false;
	private boolean isAutoJump = false;
	/**
	 * Missing keys read as "", so a fresh install gives all three flags false.
	 */
	private void readParams() {
		SharedPreferences preferences;
		preferences = getSharedPreferences("peltevel", 0);
		String userName = preferences.getString("_USER_NAME", "");
		String autoLogin = preferences.getString("_AUTO_LOGIN", "");
		String jump = preferences.getString("_AUTO_JUMP", "");

		this.isSaveUserName = "".equals(userName) ? false : true;
		// Auto-login is on only when a user name is saved and _AUTO_LOGIN is non-empty; a stored
		// "true" with an empty _USER_NAME still reads as false.
		this.isAutoLogin = this.isSaveUserName == true && "".equals(autoLogin) == false ? true : false;
		this.isAutoJump = "1".equals(jump) ? true : false;
	}
	
	/**
	 * Non-cancelable notice that auto-login needs the password to have been remembered at login;
	 * its only button closes it.
	 */
	private void showExceptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MySettingActivity.this);
		builder.setCancelable(false);
		builder.setTitle("登录时没有记住密码，无法设置自动登录");
		builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
	
	/**
	 * Adds a tappable link row that opens the relative page "inf/privacy_v1.html" in
	 * MainWebActivity through toWebPage.
	 */
	private void addPrivacy(LinearLayout MySettingLayout) {
		// 分隔线
		addSeprator(MySettingLayout);
				
		int h = this.getDip2Pix(60);
		FrameLayout aboutLayout = new FrameLayout(this);
		aboutLayout.setBackgroundColor(Parameter.mainColor);
		
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(screenWidth * 2/3, h);
		param.leftMargin = leftMargin;
		textView.setLayoutParams(param);
		textView.setTextColor(Color.parseColor("#0000A0"));
		textView.setText("示例OA隐私政策");
		aboutLayout.addView(textView);
		
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toWebPage("inf/privacy_v1.html", "隐私政策");
			}
		});

		MySettingLayout.addView(aboutLayout);
	}
	
	/**
	 * Adds the filing-number row, where only the number part of the text is a clickable span that
	 * opens the registry search page through toWebPage.
	 */
	private void addBeian(LinearLayout MySettingLayout) {
		// 分隔线
		addSeprator(MySettingLayout);
				
		int h = this.getDip2Pix(60);
		FrameLayout aboutLayout = new FrameLayout(this);
		aboutLayout.setBackgroundColor(Parameter.mainColor);
		
		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h);
		param.leftMargin = leftMargin;
		textView.setLayoutParams(param);
		String beianText = "App备案编号：粤ICP备11095012号-2A";
		SpannableString ss = new SpannableString(beianText);
		ClickableSpan clickSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				toWebPage("https://beian.miit.gov.cn/#/home", "APP备案查询");
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#0000D0"));
				ds.setUnderlineText(false);
			}
		};
		// The label before the number is 8 characters and the whole text is 25, so offsets 8 to 25
		// cover the number through to the end.
		ss.setSpan(clickSpan, 8, 25, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, and
		// the number would not respond.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(ss);
		aboutLayout.addView(textView);

		MySettingLayout.addView(aboutLayout);
	}

	private WebParameter webParameter=null;
	/**
	 * Opens MainWebActivity with a title and URL. One WebParameter is reused across calls, so
	 * every field is reset each time to keep no values from an earlier call.
	 */
	private void toWebPage(String url, String title) {
		if (webParameter==null) {
			webParameter=new WebParameter();
		}
		webParameter.setRemainWebHead(false);
		webParameter.setRightButtonName(null);
		webParameter.setRightButtonJs(null);
		webParameter.setTitle(title);
		webParameter.setUrl(url);
		Intent intent=new Intent();
		intent.setClass(this.getBaseContext(), MainWebActivity.class);
		
		// The parameters are handed over through the static TempSaveObject.webParameter field
		// rather than as intent extras, so it is set before startActivity.
		TempSaveObject.webParameter=webParameter;
		startActivity(intent);
		
		overridePendingTransition(-1, -1);
	}
	
	/**
	 * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating; at density 3,
	 * 1.5dp gives 4.5 + 0.5 = 5 pixels.
	 */
	private int getDip2Pix(double dip){
		return (int) (dip * density + 0.5);
	}
	
	/**
	 * Ends any HTTP task still held in http before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (http != null) {
			http.endTask();
		}
		super.onDestroy();
	}
}
