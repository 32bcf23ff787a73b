/*
 * Screen for writing a short message to one user and posting it to the server. onCreate reads the
 * recipient's name and ID from the param extra, then builds a header with cancel and send buttons
 * above a multi-line text box. The send button starts an HttpDataPost. Its result arrives in
 * doPostAction, which closes the screen on success or shows a dialog otherwise. isSubmit stays set
 * while a post is pending, so repeated taps send only once.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;

/**
 * 发送回复短消息页面Act
 *
 */
public class ReplayActivity extends Activity implements HttpPostAction {
	private static final String SHUTMESSAGE_POST_URL = "fetch/postshutmsg.jsp?add=1";
	private TopNavigator header;
	private FrameLayout mainFrame = null;
	private int w=0, h=0;
	/**
	 * This placeholder is used when no param extra is passed. userId keeps the same value and is
	 * then sent as the receiver.
	 */
	private String userName = "无";
	private String userId = "无";
	private EditText desc = null;
	
	/**
	 * Hides the soft keyboard before finishing, so it does not stay up over the previous screen.
	 */
	private final View.OnClickListener backClick = new View.OnClickListener(){
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
			finish();
		}
	};	
	
	private float scale = 0;
	private boolean isSubmit = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //去掉这一行的竖向截屏界面无标题栏
    	
    	// Element 0 is the recipient's name and element 1 the recipient's ID; an array with fewer
    	// than two elements throws.
    	String[] param = this.getIntent().getStringArrayExtra("param");
		if(param != null){
			userName = param[0];
			userId = param[1];
		}
	    
		w = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = getBaseContext().getResources().getDisplayMetrics().density;
		
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(w, h);
		mainFrame.setLayoutParams(layout);

		header = TopNavigator.getTopNavigator(this);
		header.setBackName("取消",true);
		header.setTitle("短消息发送");
		header.setRightView(this.createRightButton());
		mainFrame.addView(header.getView());
		header.setBackOnClickListener(this.backClick);
	
		int padding = this.getDip2Pix(5);
		desc = new EditText(this);
		desc.setHintTextColor(Color.parseColor("#DADADA"));
		desc.setHint("\n\n      请输入发送给["+userName+"]的消息");
		desc.setPadding(padding, padding, padding, padding);
		desc.setGravity(Gravity.TOP);
		desc.setSingleLine(false);
		desc.setTextColor(Color.parseColor("#A0A0A0"));
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		desc.setBackground(UITools.createShape(0, "#FFFFFF", "#FFFFFF", 0));
		// The width leaves padding on both sides, and the height is 70% of the screen less the
		// header. For example, with h = 2000 and a header height of 150, the box is 1400 - 150 =
		// 1250 pixels tall.
		FrameLayout.LayoutParams descLayout = new FrameLayout.LayoutParams(w-padding*2,(int)(h*0.7)-header.getHeight());
		descLayout.topMargin = header.getHeight();
		descLayout.leftMargin = padding;
		desc.setLayoutParams(descLayout);
		mainFrame.addView(desc);

    	setContentView(mainFrame);
	}

	private View createRightButton(){
		LinearLayout left = new LinearLayout(this);
		
		TextView text = new TextView(this);
		text.setTextColor(Color.parseColor("#FFFFFF"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.getDip2Pix(70), LinearLayout.LayoutParams.WRAP_CONTENT);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		params.gravity = Gravity.CENTER;
		text.setLayoutParams(params);
		text.setText("发送");
		text.setGravity(Gravity.CENTER);
		left.addView(text);
		
		left.setOnClickListener(submitClick);
		return left;
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding positive values to the nearest
	 * integer. For example, 5 dip at density 2.75 gives 13.75 + 0.5 = 14.25, truncated to 14.
	 * scale must be set in onCreate first; before that, every result is 0.
	 */
	public int getDip2Pix(double dip){
		return (int)(dip*scale + 0.5);
	}
    
	View.OnClickListener submitClick = new View.OnClickListener() {
		public void onClick(View v) {
			if(desc.getText().toString().equals("")){
				Toast.makeText(ReplayActivity.this, "请填写短消息内容", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Blocks a second post while one is pending; doPostAction clears the flag again.
			if(isSubmit) return;
			
			closeKeyboard(v);
			showProgressBar();
			isSubmit = true;
			HttpDataPost task = new HttpDataPost(SHUTMESSAGE_POST_URL,ReplayActivity.this,3);
			task.addParamAndValue("receiver",userId);
			task.addParamAndValue("content",desc.getText().toString());
			task.startTask();
		}
	};
	
	private ProgressBar progressBar = null;
	
	/**
	 * Creates the spinner once and centres it over the frame; later calls only make the existing
	 * spinner visible again.
	 */
	private void showProgressBar() {
		if(progressBar == null){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleInverse);
			progressBar.setLayoutParams(params);
			// This still takes effect although it is set after setLayoutParams, because the view
			// holds this same params object.
			params.gravity = Gravity.CENTER;
			mainFrame.addView(progressBar);		
		}else{
			progressBar.setVisibility(View.VISIBLE);
		}		
	}
	
	private void hideProgressBar() {
		if(progressBar != null){
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private void closeKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
	}

	

	/**
	 * The flag is reset first, so any outcome, including a login error, lets the user send again.
	 * Success needs commitFlag 0 and a response that does not contain 失败. resultData must not be
	 * null, since equals is called on it.
	 */
	public void doPostAction(int flag, int commitFlag, String resultData) {
		isSubmit = false;
		hideProgressBar();
		if(resultData.equals("no-login")){
			this.showExceptionDialog("登录认证异常，稍后重试");
			return;
		}

		if(commitFlag == 0 && resultData.indexOf("失败") == -1){
			desc.setText("");
			Toast.makeText(this, "成功发送短消息", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			this.showExceptionDialog("数据提交失败，请稍后重试");
		}	
	}
	
	private void showExceptionDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(ReplayActivity.this);
		// Not cancelable, so only the button closes the dialog. The button does nothing else,
		// which leaves the typed text in place for a retry.
		builder.setCancelable(false);
		builder.setTitle(msg);
		builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}

}
