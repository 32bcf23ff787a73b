/*
 * Builds the login screen in code, stores login data in the "peltevel" SharedPreferences file, and
 * signs the user in against logon.jsp. A single shared instance keeps the view, the typed fields
 * and the session state (cookie, key index, stored encrypted password, new-auth flag) in fields
 * that every method reads and writes. getLoginView calls readParams first, then the login button,
 * doAutoLogon and logonFromBackground all go through validLogin. validLogin runs a worker thread
 * that may call getPublicKey to encrypt a typed password, posts the request, and on an "ok" reply
 * calls saveCookies, then saveParams, then toMainPage, in that order. restoreSession does the same
 * exchange synchronously and returns a status code.
 */
package net.peltevel.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PublicKey;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.RSAUtils;
import net.peltevel.chat.ChatMessageList;
import net.peltevel.chat.Database;
import net.peltevel.common.DataUtil;
import net.peltevel.common.I_ChyActivity;
import net.peltevel.common.UITools;
import net.peltevel.my.MyInfoActivity;
import net.peltevel.tools.ApkUpdate;

/**
 * 登录时需要的相关操作
 */
public class LoginAction {
	/**
	 * Bit flags passed to validLogin and tested by masking, so they can be combined; for example
	 * LOGIN_RESTORE|LOGIN_AUTO is 0x06, which makes validLogin see both a restore and an auto
	 * login.
	 */
	private static final int LOGIN_NORMAL=0x01;
	private static final int LOGIN_AUTO=0x02;
	private static final int LOGIN_RESTORE=0x04;
	
	/**
	 * Created eagerly and reached only through getInstance, since the constructor is private; all
	 * screens share this one object's fields.
	 */
	private static LoginAction instance=new LoginAction();
	/**
	 * Set to true by saveCookies when the server's update mark differs from the stored one;
	 * nothing in this class sets it back to false.
	 */
	public static boolean isClearCache=false;
	
	private LinearLayout loginView=null;
	private float scale=0;
	private I_ChyActivity activity=null;
	private EditText userName=null;
	private EditText password=null;
	private boolean supportWebsocket=false;
	private AndroidWebSocket refWebSocket=null;     // 引用AndroidWebSocket对象
	
	/**
	 * Placeholder sizes until getLoginView replaces them with the display's pixel size; width is
	 * also sent in the "screen" request header.
	 */
	private int width=800,height=800;
	private boolean isAutoLogin=false;  // 是否自动登录
	private CheckBox rememberPassword=null,autoLogin=null;
	/**
	 * Spaces are stripped when this is loaded or saved. A null or empty value means no password is
	 * remembered, so validLogin encrypts the typed text with a freshly fetched public key instead.
	 */
	private String encPassword=null; // 经过加密后的密码
	/**
	 * True while the password box shows the asterisk placeholder for the stored password rather
	 * than real text; the first key press then empties it.
	 */
	private boolean isClearPass=false;
	private ImageView myIcon=null;    // 自己的头像
	private View line1=null,line2=null; // 输入框的两条线
	private FrameLayout progressPanel=null;
	private boolean _canBack=true;  // 登录页面是否允许返回（登录过程中禁止返回)
	
	private String loginId=null;
	private String attendType=null;  // 从考勤过来，需设置此值
	
	private boolean isNeedDelPackage=false; // 是否需要删除安装包
	/**
	 * Guard so that readParams loads the preferences only once for the life of this instance.
	 */
	private boolean isReadParams=false;      // 是否已经读取参数
	
	/**
	 * Caller notified with action(1) after a successful background logon; the worker thread in
	 * validLogin clears it on every exit.
	 */
	private I_LogonAction logonCallback=null;
	
	/**
	 * First line returned by getkey.jsp, sent as the "index" query parameter together with an
	 * encrypted password; set back to null after a failed or a saved login.
	 */
	private String keyIndex=null;
	/**
	 * Sent in the "appGuid" header and stored under "_GUID_"; it is taken from getkey.jsp only
	 * while it is still null or empty.
	 */
	private String appGuid=null;
	private int responseCode=-1;    // 服务返回的代码
	private boolean isNewIcon=false;
	
	// 启动程序，当所有参数配置完毕时才用
	private ItemManage.CallbackListener callbackListener=null;
	/**
	 * Taken from the Set-Cookie header by saveCookies and copied into SessionObject by saveParams
	 * when a new authentication happened.
	 */
	private String cookie=null;
	private String updateMarkString=null; // 服务端返回的更新标记
	private String versionmark=null;    // 版本更新标记
	private String sex=null;             // 性别
	private String userCnName=null;      // 用户中文名称
	private String organizeName=null;    // 用户所属组织机构名称
	private String strTitleName=null;    // 岗位名称
	private String userIconId=null;      // 个人头像存在服务器上的ID文件名
	/**
	 * Values: 1 or 0 after the "notice" header is "1" or "0", or after setEnableNotice. It stays
	 * -1 at the start and goes back to -1 when the header is "2".
	 */
	private int enableNotice=-1;         // 是否开通通知
	/**
	 * Set by saveCookies: true when the last login reply carried Set-Cookie. saveParams then
	 * pushes the new session into SessionObject instead of pulling the old one back.
	 */
	private boolean isNewAuth=false;     // 是否需要重新认证
	private String sessionKey=null;
	/**
	 * Last typed user name and plaintext password from validLogin, kept so restoreSession can log
	 * in again without the form.
	 */
	private String _restoreUName=null,_restorePassword=null;
	
	public static LoginAction getInstance() {
		return instance;
	}
	
	private LoginAction() {}
	
	public boolean isSupportWebsocket() {
		return supportWebsocket;
	}
	
	public void setRefWebSocket(AndroidWebSocket webSocket) {
		this.refWebSocket = webSocket;
	}
	public AndroidWebSocket getRefWebSocket() {
		return refWebSocket;
	}
	
	/**
	 * Only a LogonActivity has a settings panel; for any other activity the settings button does
	 * nothing.
	 */
	protected void showSetting() {
		if (activity instanceof LogonActivity) {
			((LogonActivity)activity).showSetting();
		}
	}
	/**
	 * 获取用户登录视图
	 */
	public View getLoginView(final I_ChyActivity activity,float scale) {		
		// Stores the activity and scale before any getDip2Pix call, since every size below depends
		// on scale.
		this.width=activity.getContext().getResources().getDisplayMetrics().widthPixels;
		this.height=activity.getContext().getResources().getDisplayMetrics().heightPixels;
		this.scale=scale;
		this.activity=activity;
		// Reset so that createInput assigns the new underlines again: the first call sets line1
		// and the second sets line2.
		line1=null;
		line2=null;
		
		// Must run before the fields are built so loginId, encPassword and isAutoLogin can fill
		// the form and the checkboxes.
		readParams();
		
		loginView=new LinearLayout(activity.getContext());
		loginView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams loginPar=new LinearLayout.LayoutParams(-1, -1);
		loginView.setLayoutParams(loginPar);
		loginView.setBackgroundColor(Color.WHITE);
		int topFill=UITools.setTopTranslucent(activity.getContext()); // 系统状态栏高度
		// When the status bar is drawn over the app, a transparent spacer of its height keeps the
		// content below it.
		if (topFill>0) {
			View v=new View(activity.getContext());
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setLayoutParams(new FrameLayout.LayoutParams(width,topFill));
			loginView.addView(v);
		}
		String s;
		
		// Side margin scaled from a 375-unit-wide design; for example, a 1080 px screen gives m=63
		// and a content width w=954.
		int m=(int)(width*22.0/375);         // 界面两边空白宽度
		int w=width-m*2;
		
		// 标题栏
		int h=getDip2Pix(30);
		FrameLayout top=new FrameLayout(activity.getContext());
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,h);
		if (topFill<=0)
			p.topMargin=getDip2Pix(26);
		else
			p.topMargin=getDip2Pix(16);
		p.leftMargin=m;
		top.setLayoutParams(p);
		loginView.addView(top);
		
		TextView title=new TextView(activity.getContext());
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setText("账号登录");
		title.setTextColor(Color.parseColor("#1C1C1C"));
		title.getPaint().setFakeBoldText(true); // 加粗
		FrameLayout.LayoutParams pl=new FrameLayout.LayoutParams(-2,h);
		title.setLayoutParams(pl);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		top.addView(title);
		
		LinearLayout settingLayout=new LinearLayout(activity.getContext());
		pl=new FrameLayout.LayoutParams(-2, h);
		// Pushes the settings button to the right end of the title bar, 61 dp in from the content
		// width.
		pl.leftMargin=w-getDip2Pix(61);   // 49+12
		settingLayout.setLayoutParams(pl);
		top.addView(settingLayout);
		
		settingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetting();
			}
		});
		ImageView im=new ImageView(activity.getContext());
		im.setImageResource(R.drawable.hsetting);
		p=new LinearLayout.LayoutParams(getDip2Pix(16),getDip2Pix(16));
		p.leftMargin=getDip2Pix(5);
		p.topMargin=getDip2Pix(7.3);
		im.setLayoutParams(p);
		settingLayout.addView(im);
		TextView txtv=new TextView(activity.getContext());
		txtv.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(getDip2Pix(42), h);
		p2.leftMargin=getDip2Pix(2);
		txtv.setLayoutParams(p2);
		s=" 设置";  // 设置按钮
		txtv.setText(s);
		txtv.setTextColor(Color.parseColor("#1C1C1C"));
		txtv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		settingLayout.addView(txtv);

		// w is reused here as the square size of the user icon, 92 dp.
		w=getDip2Pix(92);
		LinearLayout imageLayout=new LinearLayout(activity.getContext());
		imageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		imageLayout.setOrientation(LinearLayout.HORIZONTAL);
		p=new LinearLayout.LayoutParams(-1,w);
		// Top and bottom gaps are each 5% of the screen height, rounded; for example, 2340 px
		// gives 117 px.
		p.topMargin=(int)(0.05*height+0.5);
		p.bottomMargin=(int)(0.05*height+0.5);
		imageLayout.setLayoutParams(p);
		loginView.addView(imageLayout);

		LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(w,w);
		myIcon=new ImageView(activity.getContext());
		// Uses the app logo when no personal icon can be set.
		if (!MyInfoActivity.setMyUserIcon(myIcon, activity.getContext()))
			myIcon.setImageResource(R.drawable.logo);
		myIcon.setLayoutParams(imageParams);
		imageLayout.addView(myIcon);
		
		// From here w is the horizontal margin of the input boxes, 0.187*width/2; for example,
		// 1080 px gives 100 px.
		w=(int)(0.187*width/2);
		userName=createInput("用户名",R.drawable.uname,w);
		if (!"".equals(loginId)) 
			userName.setText(loginId);
		
		password=createInput("密码",R.drawable.key,w);
		// The stored encrypted password is never shown. Asterisks only signal that one exists, and
		// isClearPass marks that the box holds no real text.
		if (encPassword!=null && !"".equals(encPassword)) {
			password.setText("**********");
			isClearPass=true;
		}
		password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		
		// The first key pressed on the placeholder wipes the box and encPassword, so the next
		// login encrypts what the user types. The back key is let through without wiping, and
		// returning false lets the key still reach the EditText.
		password.setOnKeyListener(new OnKeyListener() { 
	            @Override 
	            public boolean onKey(View v, int keyCode, KeyEvent event) { 
	            	if (isClearPass && event.getAction()==KeyEvent.ACTION_DOWN) {
	            		if (keyCode==KeyEvent.KEYCODE_BACK) {
	            			return false;
	            		}
            			isClearPass=false;
            			password.setText("");
            			encPassword=null;
	            	}
	                return false; 
	            } 
	        }); 
		
		// Colours the underline that createInput made for each box; these depend on line1 and
		// line2 being set by the two createInput calls above.
		this.userName.setOnFocusChangeListener(new OnFocusChangeListener() {
		            @Override
		            public void onFocusChange(View v,boolean b) {
		                if (b) {
		                	line1.setBackgroundColor(Color.parseColor("#1E8DDB"));
		                } else {
		                	line1.setBackgroundColor(Color.parseColor("#E5E5E5"));
		                }
		            }
	        }); 
		password.setOnFocusChangeListener(new OnFocusChangeListener() {
		            @Override
		            public void onFocusChange(View v,boolean b) {
		                if (b) {
		                	line2.setBackgroundColor(Color.parseColor("#1E8DDB"));
		                } else {
		                	line2.setBackgroundColor(Color.parseColor("#E5E5E5"));
		                }
		            }
	        }); 

		// w becomes the total of both side margins. The button then matches the input boxes: with
		// w=100, it is width-200 wide and starts 100 px in.
		w+=w;
		LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(width-w,-2);
		Button button=new Button(activity.getContext());
		button.setTextColor(Color.parseColor("#FFFFFF"));
		buttonParams.height=getDip2Pix(40);
		button.setText("登 录");
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		button.setBackground(UITools.createShape(getDip2Pix(5), "#1E8DDC"));
		buttonParams.topMargin=getDip2Pix(38);
		buttonParams.leftMargin=w/2;
		buttonParams.bottomMargin=getDip2Pix(16);
		button.setLayoutParams(buttonParams);
		loginView.addView(button);
		button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				closeKeyboard(v);
				validLogin(LOGIN_NORMAL);	
			}
		});

		int nPadding=-getDip2Pix(1); // 不能为0
		RelativeLayout layout=new RelativeLayout(activity.getContext());
		loginView.addView(layout);
		p=new LinearLayout.LayoutParams(width-w,-2);
		p.leftMargin=w/2+getDip2Pix(5);
		p.topMargin=(int)(0.018*height);
		layout.setLayoutParams(p);
		
		// Pre-checked when a stored password exists, so saveParams keeps storing it.
		rememberPassword=new CheckBox(activity.getContext());
		rememberPassword.setPadding(0, nPadding,0,0);
		rememberPassword.setGravity(Gravity.CENTER_VERTICAL);
		rememberPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		rememberPassword.setButtonDrawable(R.layout.check);
		rememberPassword.setText("  记住密码");
		layout.addView(rememberPassword);
		rememberPassword.setTextColor(Color.parseColor("#616161"));
		if (encPassword!=null && !"".equals(encPassword)) {
			rememberPassword.setChecked(true);
		}

		RelativeLayout.LayoutParams pieParams=new RelativeLayout.LayoutParams(-2,-2);
		autoLogin=new CheckBox(activity.getContext());
		autoLogin.setGravity(Gravity.CENTER_VERTICAL);
		autoLogin.setPadding(0, 0, 0, -nPadding);
		autoLogin.setButtonDrawable(R.layout.check);
		autoLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		autoLogin.setLayoutParams(pieParams);
		pieParams.rightMargin=getDip2Pix(10);
		pieParams.alignWithParent=true;
		pieParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		autoLogin.setText("  自动登录");
		autoLogin.setTextColor(Color.parseColor("#616161"));
		if (isAutoLogin) 
			autoLogin.setChecked(true);
		layout.addView(autoLogin);
			
		// Unchecking "remember password" also unchecks auto login, and checking auto login checks
		// "remember password". Auto login needs a stored password to send.
		rememberPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ct=(CheckBox)v;
				if (!ct.isChecked()) 
					autoLogin.setChecked(false);
			}
		});
		autoLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean b=((CheckBox)v).isChecked();
				if (b)
					rememberPassword.setChecked(true);
			}
		});
				
		// loginView底部文字
		RelativeLayout foot=new RelativeLayout(activity.getContext());
		loginView.addView(foot);
		foot.setLayoutParams(new LinearLayout.LayoutParams(width,-1));
		TextView tgf=new TextView(activity.getContext());
		tgf.setGravity(Gravity.CENTER_HORIZONTAL);
		tgf.setTextColor(Color.parseColor("#919191"));
		tgf.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		s="@版权所有: 示例公司";
		tgf.setText(s);
		pieParams=new RelativeLayout.LayoutParams(-1,getDip2Pix(26));
		pieParams.bottomMargin=getDip2Pix(20);
		pieParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		tgf.setLayoutParams(pieParams);
		foot.addView(tgf);
		
		// The id lets the touch listener act only on touches that land on the root view itself.
		loginView.setId(801);
		// Tapping empty space moves focus to the root and hides the keyboard; returning false
		// leaves the touch to normal handling.
		loginView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getId()!=801) 
							return false;
						
						loginView.setFocusable(true);
						loginView.setFocusableInTouchMode(true);
						loginView.requestFocus();
						
						closeKeyboard(v);

						return false;
					}
				});
		userName.clearFocus();
		// The flag comes from the "_delApk_" preference, read in readParams.
		if (isNeedDelPackage==true) ApkUpdate.delSetupPackage(activity.getContext());
		
		return loginView;
	}
	
	/**
	 * Adds a rounded box to loginView holding an EditText and a thin underline, in call order, so
	 * the order of calls decides the on-screen order. m is the margin on each side; loginView must
	 * already exist.
	 */
	private EditText createInput(String value,int icon,int m) {
		int w;
		LinearLayout layout=new LinearLayout(activity.getContext());
		loginView.addView(layout);
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width-m*2,getDip2Pix(40));
		layout.setLayoutParams(p);
		p.leftMargin=m;
		p.topMargin=(int)(0.05*height);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackground(UITools.createShape(getDip2Pix(8), "#FFFFFF"));

		// The edit field is 57 dp narrower than its box.
		w=width-m*2-getDip2Pix(57); // 18+39
		LinearLayout.LayoutParams editParams=new LinearLayout.LayoutParams(w,getDip2Pix(39));
		EditText editText=new EditText(activity.getContext());
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		editText.setLayoutParams(editParams);
		editText.setHint(value);
		editText.setHintTextColor(Color.parseColor("#909090"));
		layout.addView(editText);
		editText.setSingleLine(true);
		editText.setBackground(null);
		
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		editText.setTextColor(Color.parseColor("#717171"));
	
		View line=new View(activity.getContext());
		line.setBackgroundColor(Color.parseColor("#E5E5E5")); 
		p=new LinearLayout.LayoutParams(width-m*2,getDip2Pix(0.5));
		line.setLayoutParams(p);
		layout.addView(line);

		if (line1==null)
			line1=line;
		else
			line2=line;
		
		return editText;
	}
	
	/**
	 * Converts dp to pixels with rounding; for example, 40 dp at scale 2.75 gives 110 px. It
	 * returns 0 until getLoginView has set scale.
	 */
	private int getDip2Pix(double dip) {
		return((int)(dip*scale+0.5f));
	}
	
	/**
	 * 显示进度条
	 */
	private void showProgress() {
		// The overlay is created once and added to loginView's parent, which must be a
		// FrameLayout; later calls only make it visible again. Either way, _canBack is cleared so
		// the login page cannot be left while a login runs.
		if (progressPanel==null) {
			progressPanel=new FrameLayout(activity.getContext());
			FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-1, -1);
			progressPanel.setLayoutParams(p);
			progressPanel.setBackgroundColor(Color.parseColor("#000000"));
			// Alpha 80 of 255 gives a translucent black over the form.
			progressPanel.getBackground().setAlpha(80);
			// An empty click handler takes the taps, so controls under the overlay cannot be
			// pressed.
			progressPanel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 什么都不处理
				}
			});
			
			((FrameLayout)loginView.getParent()).addView(progressPanel);
			
			LinearLayout layout=new LinearLayout(activity.getContext());
			int nWidth=(int)(width*0.75);
			FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(nWidth,getDip2Pix(90));
			lp.gravity=Gravity.CENTER_VERTICAL;
			lp.leftMargin=(width-nWidth)/2;
			layout.setLayoutParams(lp);
			layout.setBackground(UITools.createShape(getDip2Pix(5), "#FFFFFF"));
			progressPanel.addView(layout);
			// Lifts the message card above the dim background.
			layout.setTranslationZ(getDip2Pix(20));
			
			LinearLayout.LayoutParams pParams=new LinearLayout.LayoutParams(-2,-2);
	        ProgressBar progress = new ProgressBar(activity.getContext(), null, android.R.attr.progressBarStyleInverse);
	        pParams.leftMargin=getDip2Pix(22);
	        pParams.gravity=Gravity.CENTER_VERTICAL;
	        progress.setLayoutParams(pParams);
	        layout.addView(progress);
	        
	        TextView tv=new TextView(activity.getContext());
	        tv.setText("登录验证中，请稍候...");
	        tv.setTextColor(Color.BLACK);
	        pParams=new LinearLayout.LayoutParams(-2,-2);
	        pParams.leftMargin=getDip2Pix(11);
	        pParams.gravity=Gravity.CENTER_VERTICAL;
	        tv.setLayoutParams(pParams);
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
	        layout.addView(tv);
		} else
			progressPanel.setVisibility(View.VISIBLE);
		_canBack=false;
	}
	
	public boolean isCanBack() {
		return this._canBack;
	}
	
	/**
	 * Removes the overlay and drops the reference, so the next showProgress builds a new one;
	 * dismissDialog below only hides it.
	 */
	public void destroyDialog() {
		if (progressPanel!=null) {
			progressPanel.setVisibility(View.INVISIBLE);
			((FrameLayout)loginView.getParent()).removeView(progressPanel);
			progressPanel=null;
		}
		_canBack=true;
	}
	
	public void dismissDialog() {
		this._canBack=true;
		if (progressPanel!=null) this.progressPanel.setVisibility(View.INVISIBLE);
	}
	
	public String getLoginId() {
		return this.loginId;
	}
	
	/**
	 * 设置考勤类型
	 */
	public void setAttendType(String attendType) {
		this.attendType=attendType;
	}
	public String getAttendType() {
		return attendType;
	}
	
	/**
	 * 保存登录数据
	 */
	private void saveParams(String password) {
		SharedPreferences p;
		Editor e;
		
		// Later requests omit "index" until getPublicKey fetches a new key.
		keyIndex=null;
		
		String name=null;
		// Without a form (background logon), the loginId read from preferences is kept.
		if (this.activity!=null) name=this.userName.getText().toString();
		if (name!=null && !"".equals(name)) this.loginId=name;
		
		p=MyApplication.getContext().getSharedPreferences("peltevel",0);
		name=this.loginId;
		if (name==null) name="";
		e=p.edit();
		e.putString("_GUID_",this.appGuid);
		e.putString("_USER_NAME",name);
		if (this.versionmark!=null) e.putString("_VERSION_MARK",this.versionmark);
		if (this.activity==null || rememberPassword.isChecked()) {// 记住密码，或退出后重新登录
			if (password!=null) {
				e.putString("_PASSWORD",password);
				// Here password is the value sent or the server's replacement from the "password"
				// header; it becomes the stored credential for later automatic logins.
				this.encPassword=password.replaceAll(" ", "");
			}
			this.isClearPass=true;
		} else {
			e.putString("_PASSWORD","");
			this.encPassword=null;
		}

		if (this.activity!=null) {
			if (autoLogin.isChecked()) {
				e.putString("_AUTO_LOGIN","true");
				this.isAutoLogin=true;
			} else {
				e.putString("_AUTO_LOGIN","");
				this.isAutoLogin=false;
			}
		}
		// commit writes synchronously on the calling thread.
		e.commit();
		
		if (this.isNewAuth) {
			// 保存同步参数
			final boolean isBatteryMode=UITools.isIgnoringBatteryOptimizations();
			if (appGuid!=null && !"".equals(appGuid) && this.cookie!=null) {
				SessionObject session=SessionObject.getInstance();
				session.setLoginId(this.loginId);
				session.setCookie(this.cookie);
				session.setSessionKey(this.sessionKey);
				session.setUserCnName(this.userCnName);
				if (isBatteryMode)
					session.save(this.appGuid);
			}
		} else {
			this.loginId=SessionObject.getInstance().getLoginId();
			this.cookie=SessionObject.getInstance().getCookie();
			this.sessionKey=SessionObject.getInstance().getSessionKey();
		}
		SessionObject.getInstance().setAuth(true);
	}
	
	/**
	 * Replaces the stored password only when one was already remembered; otherwise commit writes
	 * an empty edit. It needs activity to be set.
	 */
	public void saveEncPassword(String password) {
		SharedPreferences p=activity.getContext().getSharedPreferences("peltevel",0);
		Editor e=p.edit();
		// 只有当原来记住密码后才记住密码
		if (!"".equals(p.getString("_PASSWORD","")))  {
			e.putString("_PASSWORD",password);
			this.encPassword=password.replaceAll(" ", "");
			this.isClearPass=true;
		}
		
		e.commit();
	}
	
	/**
	 * 读取参数
	 */
	private void readParams() {
		if (isReadParams) return;
		SharedPreferences p=MyApplication.getContext().getSharedPreferences("peltevel",0);
		this.appGuid=p.getString("_GUID_","");
		String name=p.getString("_USER_NAME","");
		String password=p.getString("_PASSWORD","");
		String autoLogon=p.getString("_AUTO_LOGIN","");
		String serverAddress=p.getString("_ServerAddress","");
		this.versionmark=p.getString("_VERSION_MARK","");
		isNeedDelPackage="1".equals(p.getString("_delApk_",""));
		
		// Stored passwords are compared and sent without spaces, the same as in saveParams.
		if (password!=null && password.contains(" ")) password=password.replaceAll(" ", "");
		
		if (name!=null && !name.equals("")) this.loginId=name;
		if (serverAddress==null || "".equals(serverAddress))	ServerAddress.saveLocalSetting();
		
		this.isAutoLogin="true".equals(autoLogon);
		this.encPassword=password;
		
		this.isReadParams=true;
	}
	
	/**
	 * Starts a form-less login only when both a user name and a stored password exist. Otherwise
	 * it returns quietly and never calls the callback.
	 */
	public void logonFromBackground(I_LogonAction logonCallback) {
		this.readParams();
		
		if (this.loginId==null || this.encPassword==null || "".equals(this.encPassword))
			return;
		
		this.logonCallback=logonCallback;
		this.validLogin(LOGIN_AUTO);
	}

	/**
	 * A session that can be restored comes first. With auto login off, the flags are 0x05, so
	 * validLogin sees restore plus normal and adds "&x=1" without showing the progress overlay.
	 * Otherwise a login happens only when auto login is on.
	 */
	public void doAutoLogon() {
		if (SessionObject.isRestoreSession() == true) {
			String loginId=SessionObject.getInstance().getLoginId();
			if (loginId!=null && !"".equals(loginId)) {
				this.validLogin(this.isAutoLogin ? (LOGIN_RESTORE|LOGIN_AUTO):(LOGIN_RESTORE|LOGIN_NORMAL));
				return ;
			}
		}
		
		if (isAutoLogin==false) return;
		
		this.validLogin(LOGIN_AUTO);
	}
	
	private void closeKeyboard(View v) {
		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		InputMethodManager imm=(InputMethodManager)activity.getContext().getSystemService("input_method");
		imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	}

	/**
	 * Also updates the checkbox when the login view has been built.
	 */
	public void setAutoLogon(boolean auto) {
		if (autoLogin!=null) 
			autoLogin.setChecked(auto);
		isAutoLogin=auto;
	}
	public boolean isAutoLoginAuth() {
		return this.isAutoLogin;
	}
	
	/**
	 * Blocking GET of getkey.jsp, so it must run off the UI thread. The reply lines are read in
	 * order: line one becomes keyIndex, line two a GUID, and all further lines are joined into the
	 * Base64 key. responseCode is saved before the body is read, so a 404 can still be reported
	 * when getInputStream throws.
	 */
	private PublicKey getPublicKey() throws Exception {
		StringBuilder sb=new StringBuilder(activity.getBaseUrl()).append("getkey.jsp");
		URL url;
		
		url=new URL(sb.toString());
		HttpURLConnection conn=(HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		if (this.cookie!=null)
			conn.setRequestProperty("Cookie",this.cookie);
		conn.setRequestProperty("MobileKey","getKey");
		
		responseCode=conn.getResponseCode();
		InputStream is=conn.getInputStream();
		BufferedReader in=new BufferedReader(new InputStreamReader(is,"gbk"));
		String line;
		String[] params={null,null};
		StringBuilder sbPublicKey=new StringBuilder();
		int j=0;
		try {
			while ((line=in.readLine())!=null) {  // index+GUID+公钥
				if (j<2)
					params[j++]=line;
				else
					sbPublicKey.append(line);
			}
		} finally {
			in.close();
		}
		
		// With fewer than two reply lines, the missing entries stay null.
		this.keyIndex=params[0];
		// 第一次获取AppGuid
		if (this.appGuid==null || this.appGuid.equals(""))
			this.appGuid=params[1];
		is.close();
		
		return RSAUtils.getPublicKey(Base64.decode(sbPublicKey.toString(), Base64.DEFAULT));
	}
	
	public void changeImageIcon() {
		isNewIcon=true;
	}
	
	/**
	 * 验证用户是否合法
	 */
	private void validLogin(final int loginType) {
		final boolean isAutoLogin=(loginType&LOGIN_AUTO)==LOGIN_AUTO;
		final boolean isRestore=(loginType&LOGIN_RESTORE)==LOGIN_RESTORE;
		final boolean isNormalLogin=(loginType&LOGIN_NORMAL)==LOGIN_NORMAL;
		
		if (!isRestore && this.activity!=null) {
			String name=userName.getText().toString();
			String pass=password.getText().toString();
			
			if (name.trim().equals("")) {
				Toast.makeText(activity.getContext(),"请输入用户名",Toast.LENGTH_SHORT).show();
				return ;
			}
			if (pass.trim().equals("")) {
				Toast.makeText(activity.getContext(),"请输入密码",Toast.LENGTH_SHORT).show();
				return ;
			}
		}
		
		if (isNormalLogin && !isRestore) 
			showProgress();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Auto and background logins wait 1.5 s before the request.
				if (!isNormalLogin) {
					try {
						Thread.sleep(1500);
					} catch (Exception e) {
					}
				}
				
				InputStream is=null;
				try {
					String name,password=null,body=null;
					StringBuilder sb=new StringBuilder(Parameter.SERVER_URL);
	
					// A restore without auto login sends only the session's user name, with no
					// password, and relies on the cookie.
					if (isRestore && !isAutoLogin) { // 如果是会话超时，以后台保存的用户登录
						name=SessionObject.getInstance().getLoginId();
					} else {
						if (activity!=null)
							_restoreUName=userName.getText().toString();
						
						PublicKey publicK=null;
						// With no stored password, the typed text is encoded as GBK, RSA-encrypted
						// with a fresh server key and Base64-encoded; otherwise the stored
						// encPassword is sent unchanged.
						if (activity!=null && ("".equals(encPassword) || encPassword==null)) {
							_restorePassword=LoginAction.this.password.getText().toString();	
							try {
								publicK = getPublicKey();
							} catch (Exception e) {
								Log.e("test1","获取公钥失败："+e.getMessage());
								throw e;
							}
							byte[] paramsByte=RSAUtils.encryptData((_restorePassword).getBytes("GBK"),publicK);
							password=Base64.encodeToString(paramsByte, Base64.DEFAULT);
						} else
							password=encPassword;
						name=activity!=null?userName.getText().toString():loginId;
					}
					
					// Returning here still runs the finally block, which clears logonCallback.
					if (name==null || name.equals("")) return ;
					
					sb.append("logon.jsp?userName=");
					sb.append(URLEncoder.encode(name,"GBK"));

					if (password!=null && !password.equals("")) {
						// the password goes in the request body, not in the logged URL
						body="password="+URLEncoder.encode(password,"GBK");
						
						if (keyIndex!=null) {
							sb.append("&index=");
							sb.append(keyIndex);
						}

						// && binds tighter than ||, so "&r=1" is added for any auto login, or when
						// a form exists and "remember password" is checked.
						if (isAutoLogin || activity!=null && rememberPassword.isChecked())
							sb.append("&r=1");
					}
					
					// This cookie comes from SessionObject, not from this object's cookie field,
					// which restoreSession uses instead.
					String cookie=SessionObject.getInstance().getCookie();
					if (isRestore && isNormalLogin) {
						// 检查会话是否有效
						sb.append("&x=1");
					}
					
					URL url=new URL(sb.toString());
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					// Only the connect timeout is set: 10 s for auto logins and 15 s otherwise.
					conn.setConnectTimeout(isAutoLogin?10000:15000);  // 连接超时参数
					if (appGuid!=null)
						conn.setRequestProperty("appGuid",appGuid);
					String release=Build.VERSION.RELEASE;
					// A release ending in "0.0" loses its last two characters; for example,
					// "10.0.0" becomes "10.0".
					if (release!=null && release.endsWith("0.0"))
						release=release.substring(0,release.length()-2);
					String model=Build.MODEL;
					String modelInfo;
					if (model!=null) {
						// A five-character "vivo " or "oppo " prefix, matched in any case, is
						// removed; for example, "vivo X9" becomes "X9" and the header ends with
						// ";MX9".
						if (model.toLowerCase().startsWith("vivo "))
							model=model.substring(5);
						else if (model.toLowerCase().startsWith("oppo "))
							model=model.substring(5);
						modelInfo=";M"+model;
					} else
						modelInfo="";
					conn.setRequestProperty("user-agent", "Android http client;"+Parameter.getBrand()+";V"+release+modelInfo);
					if (UITools.isIgnoringBatteryOptimizations())
						conn.setRequestProperty("battery","1");
					
					conn.setRequestProperty("use-version","2.1.7");
					conn.setRequestProperty("fromAppStore","1");
					if (activity!=null) {
						Point point=new Point();
						((Activity)activity).getWindowManager().getDefaultDisplay().getRealSize(point);
						int h=point.y;
						conn.setRequestProperty("screen",width + "," + h);		
					} 
					if (cookie!=null)
						conn.setRequestProperty("Cookie",cookie);
					// Writing to the output stream turns the request into a form POST; with no
					// password, it stays a plain request.
					if (body!=null) {
						conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
						OutputStream os=conn.getOutputStream();
						os.write(body.getBytes("GBK"));
						os.close();
					}
					// Read before getInputStream, so the catch block can tell a 404 apart from
					// other failures.
					responseCode=conn.getResponseCode();
					is=conn.getInputStream();
					
					BufferedReader in=new BufferedReader(new InputStreamReader(is,"gbk"));
					sb=new StringBuilder();
					String line=null;
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					in.close();
					line=sb.toString();
					// The joined reply must be exactly "ok". Any other text is shown as the error,
					// except on a restore, where null is passed and the saved session is removed.
					if (!line.equals("ok")) {
						keyIndex=null;
						if (isRestore) {
							line=null;
							Log.e("test1","用户初始化：会话恢复失败");
							SessionObject.remove();
						}
						if (activity!=null) activity.showException(line);
						return ;
					}

					// Must come before saveParams, which reads the cookie and isNewAuth set here.
					saveCookies(conn);
					
					String value=conn.getHeaderField("websocket");
					supportWebsocket="1".equals(value);
					
					// Only switches auto-landscape on; nothing here turns it off.
					if ("1".equals(conn.getHeaderField("screen_ori")))
						MyApplication.isAutoLandScape=true;
					
					String iversion=conn.getHeaderField("revision");
					String cn=null;
					// A missing or non-numeric "revision" header gives revision 1.
					if (iversion!=null && DataUtil.isInteger(iversion))
						MainPageActivity.serverRevision=Integer.parseInt(iversion);
					else 
						MainPageActivity.serverRevision=1; // 默认为1
					
					// A "password" header from the server replaces the value sent and becomes the
					// stored password.
					value=conn.getHeaderField("password");
					if (value!=null) password=value;
					saveParams(password);
					
					cn=conn.getHeaderField("item");
					// The presence of an "item" header chooses between the direct jump and loading
					// item definitions first.
					if (activity!=null) toMainPage(cn!=null,cn);

					if (logonCallback!=null) 
						logonCallback.action(1);
					
					// Runs after toMainPage on this worker thread, so unread counts load while the
					// next screen opens.
					MainPageActivity.unReadChatMsg=Database.getNotReadRecord();
					ChatMessageList.initShutMessage(); // 屏蔽消息加载					
					
					cn=conn.getHeaderField("mtime");
					if (cn!=null) ChatMessageList.setLastMessageTime(cn, false);
				} catch (Exception e) {
					// Errors are reported only for interactive, non-restore logins; a 404 from
					// getkey.jsp or logon.jsp gives the "not deployed" message.
					if (!isRestore && activity!=null) {
						if (responseCode==404)
							activity.showException("未部署移动服务端，无法认证");
						else
							activity.showException("连接服务器失败");
					}
					Log.e("test1","登录失败："+e.getMessage());
					e.printStackTrace();
				} finally {
					if (is!=null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The callback is single-use: it is cleared on success, failure and early
					// return.
					logonCallback=null;
				}	
			}
		}).start();
	}
	
	/**
	 * Without an item definition, it goes straight to the main page; with one, ItemManage loads it
	 * and the listener opens the main page or reports failure. The listener is registered once and
	 * reads the fields when it fires. The web socket restarts only after a new authentication.
	 */
	private void toMainPage(boolean isSet,String params) {
		if (!isSet) {
			if (refWebSocket!=null && this.isNewAuth)
				refWebSocket.restart(this.loginId);
			activity.toMainPage();
			return ;
		}

		ItemManage im=ItemManage.getInstance();
		if (callbackListener==null) {
			callbackListener=new ItemManage.CallbackListener() {
				@Override
				public void callback(boolean isSuccess) {
					if (isSuccess) {
						if (refWebSocket!=null && isNewAuth)
							refWebSocket.restart(loginId);
						activity.toMainPage();
					} else {
						keyIndex=null;
						activity.showException("获取栏目数据失败");
					}
				}
			};
			
			im.setCallbackListener(callbackListener);
		}
		
		im.getItemsFromDefinition(params);
	}
	
	public String getCookie() {
		return this.cookie;
	}
	
	/**
	 * Hides the form. With "remember password" on, only the asterisks stay; otherwise both boxes
	 * are cleared.
	 */
	public void dismiss() {
		this.loginView.setVisibility(View.GONE);
		if (rememberPassword.isChecked()) {
			password.setText("**********");
		} else {
			this.userName.setText(null);
			this.password.setText(null);
		}
	}
	
	public void show() {
		this.loginView.setVisibility(View.VISIBLE);
		// Reloads the icon once after changeImageIcon, using the logo when no personal icon can be
		// set.
		if (this.isNewIcon) {
			this.isNewIcon=false;
			if (MyInfoActivity.setMyUserIcon(this.myIcon, activity.getContext()))
				return ;
			
			myIcon.setImageResource(R.drawable.logo);
		}
		
		// From API 23, the status bar gets dark icons on the white page; navigation is hidden only
		// on devices without a navigation bar.
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M){
		    Window window = ((Activity)activity).getWindow();
		    if(MyApplication.isHasNavigationBar)
		    	window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);	    
		    else
		    	window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}		
	}
	
	public String getUserSex() {
		return sex;
	}
	public String getUserCnName() {
		return userCnName;
	}
	
	public String getOrganizeName() {
		return organizeName;
	}
	
	public String getTitleName() {
		return strTitleName;
	}
	
	public String getUserIconId() {
		return userIconId;
	}
	public void setUserIconId(String iconId) {
		this.userIconId=iconId;
	}
	
	public int getEnableNotice() {
		return this.enableNotice;
	}
	/**
	 * Maps true to 1 and false to 0; -1 comes only from the initial value or a "notice" header of
	 * "2".
	 */
	public void setEnableNotice(boolean isEnableNotice) {
		this.enableNotice=isEnableNotice?1:0;
	}
	
	/**
	 * Copies login reply headers into fields and must run before saveParams. A missing Set-Cookie
	 * keeps the old cookie but makes isNewAuth false. Absent headers leave most fields unchanged,
	 * except "title", which is cleared.
	 */
	public void saveCookies(HttpURLConnection conn) {
		String value;
		
		value=conn.getHeaderField("Set-Cookie");
		if (value!=null) {
			cookie=value;
			this.isNewAuth=true;   // 需要重新认证
		} else 
			this.isNewAuth=false;
		
		value=conn.getHeaderField("skey");
		if (value!=null) this.sessionKey=value;
		
		if (this.activity!=null) {
			value=conn.getHeaderField("msgcount");  // 获取待办签文和消息总数
			if (value!=null)this.activity.setAlertCount(value);
		} 

		value=conn.getHeaderField("sex");
		if (value!=null)this.sex=value;
		value=conn.getHeaderField("name");
		if (value!=null) {
			userCnName=value;
			try {
				// The header holds Base64 of GBK text; if decoding fails, the raw header value is
				// kept.
				userCnName=new String(Base64.decode(value.getBytes("gbk"),Base64.DEFAULT),"gbk");
			} catch (Exception ee) {
			}
		}
		value=conn.getHeaderField("orgName");
		if (value!=null) {
			organizeName=value;
			try {
				organizeName=new String(Base64.decode(value.getBytes("gbk"),Base64.DEFAULT),"gbk");
			} catch (Exception ee) {
			}
		}
		value=conn.getHeaderField("iconId");
		if (value!=null) this.userIconId=value;
		
		value=conn.getHeaderField("notice");
		if (value!=null) {
			if ("2".equals(value)) {
				this.enableNotice=-1;
			} else if ("1".equals(value)) {
				this.enableNotice=1;
			} else if ("0".equals(value)) {
				this.enableNotice=0;
			}
		}
		
		value=conn.getHeaderField("title");
		if (value!=null) {
			try {
				// If decoding fails, the previous title is kept; a missing header clears it.
				strTitleName=new String(Base64.decode(value.getBytes("gbk"),Base64.DEFAULT),"gbk");
			} catch (Exception ee) {
			}	
		} else
			strTitleName=null;
		
		value=conn.getHeaderField("update_id");
		if (value!=null) {
			this.updateMarkString=value;

			// 更新标记有变化且原来已有标记，则清除所有缓存
			if (!value.equals(this.versionmark)) {
				if (this.versionmark!=null && !this.versionmark.equals("")
					&& !this.updateMarkString.substring(this.updateMarkString.charAt(0)=='T'?1:0)
						.equals(this.versionmark.substring(versionmark.charAt(0)=='T'?1:0))) {
					isClearCache=true;
				}
				this.versionmark=this.updateMarkString;
			}
			
		}
	}
	
	public String getSessionKey() {
		return this.sessionKey;
	}
	
	public int restoreSession() {
		return restoreSession(null);
	}
	
	/**
	 * 当会话超时时，自动登录
	 */
	public int restoreSession(String sid) { 
		readParams();
		Log.e("test1","会话超时，自动登录连接......");
		// Prefers the name typed in this run over the one read from preferences.
		String name=this._restoreUName==null?loginId:this._restoreUName;
		if (name==null || "".equals(name)) 
			return -2;
		
		String password=null;
		
		StringBuilder sb=new StringBuilder(Parameter.SERVER_URL);
		InputStream is=null;
		String retId=null;
		try {
			password=encPassword;
			// Encrypts the remembered typed password only when encPassword is null; an empty
			// stored password ends with -1 below.
			if (password==null && activity!=null) {
				PublicKey publicK = getPublicKey();
				byte[] paramsByte=RSAUtils.encryptData((_restorePassword).getBytes("GBK"),publicK);
				password=Base64.encodeToString(paramsByte, Base64.DEFAULT);
			}
			if (password==null || "".equals(password))
				return -1;
			
			sb.append("logon.jsp?userName=");
			sb.append(URLEncoder.encode(name,"GBK"));
			
			// the password goes in the request body, not in the logged URL
			String body="password="+URLEncoder.encode(password,"GBK");
			if (keyIndex!=null) {
				sb.append("&index=");
				sb.append(keyIndex);
			}
			// Without a form, "&r=1" is always added.
			if (this.activity==null || this.rememberPassword.isChecked())
				sb.append("&r=1");
			String cookie=this.cookie;
			URL url=new URL(sb.toString());
			HttpURLConnection http=(HttpURLConnection)url.openConnection();
			http.setRequestProperty("use-version","2.1.7");
			if (activity!=null) {
				Point point=new Point();
				((Activity)activity).getWindowManager().getDefaultDisplay().getRealSize(point);
				int h=point.y;
				http.setRequestProperty("screen",width + "," + h);		
			}
		
			// Optional session id that the caller passes on to the server.
			if (sid!=null)
				http.setRequestProperty("sid",sid);
			
			if (appGuid!=null)
				http.setRequestProperty("appGuid",appGuid);
			String release=Build.VERSION.RELEASE;
			if (release!=null && release.endsWith("0.0"))
				release=release.substring(0,release.length()-2);
			String model=Build.MODEL;
			String modelInfo;
			if (model!=null) {
				if (model.toLowerCase().startsWith("vivo "))
					model=model.substring(5);
				else if (model.toLowerCase().startsWith("oppo "))
					model=model.substring(5);
				modelInfo=";M"+model;
			} else
				modelInfo="";
			http.setRequestProperty("user-agent", "Android http client;"+Parameter.getBrand()+";V"+release+modelInfo);
			if (UITools.isIgnoringBatteryOptimizations())
				http.setRequestProperty("battery","1");
			
			http.setRequestProperty("fromAppStore","1");
			
			if (cookie!=null) 
				http.setRequestProperty("Cookie", cookie);
			
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			OutputStream os=http.getOutputStream();
			os.write(body.getBytes("GBK"));
			os.close();
			// The status is not checked; an error status makes getInputStream throw, which returns
			// -1.
			http.getResponseCode();
			
			is=http.getInputStream();
			
			BufferedReader in=new BufferedReader(new InputStreamReader(is,"gbk"));
			sb=new StringBuilder("");
			String line=null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			line=sb.toString();
			if (!line.equals("ok")) {
				retId=http.getHeaderField("error");
				Log.e("test1","自动登录失败[code:"+retId+"]："+line);
				
				keyIndex=null;
				// After a failed relogin, the activity is sent back to the login flow.
				if (activity!=null)	activity.relogin();
				return retId!=null ? -2 : -1;
			}
			
			String value=http.getHeaderField("password");
			if (value!=null) password=value;
			saveCookies(http);
			// Called after saveCookies, so the activity sees the updated cookie and session key.
			if (activity!=null) activity.setCookie();
			saveParams(password);
			
			value=http.getHeaderField("mtime");
			if (value!=null) ChatMessageList.setLastMessageTime(value, false);
			return 0;
		} catch (Exception e) {
			Log.e("test1","自动登录异常："+e.getMessage());
			return -1;
		} finally {
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
