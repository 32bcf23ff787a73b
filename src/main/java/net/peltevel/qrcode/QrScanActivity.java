/*
 * Runs a full-screen QR scanner and routes each decoded value either to a local action or to a
 * server call. showQrCodeScan checks the camera permission and starts the activity. onCreate
 * builds the camera view with a centred scan frame, an animated sweep line and a close button. A
 * scan result pauses scanning and goes through qrAction, which returns a web URL to the caller,
 * shows a web confirmation or message page, or posts the code to fetch/qraction.jsp. qrFetchAction
 * reads the reply's prefix to pick the next screen, including a login confirmation page whose
 * buttons post an act code back to the same endpoint.
 */
package net.peltevel.qrcode;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;

public class QrScanActivity extends Activity {
	private FrameLayout mainView = null;
	/**
	 * Set before a confirm or cancel post and cleared by logonHttpAction, so a second tap while a
	 * post is running sends nothing.
	 */
	private boolean isSubmit = false;
	/**
	 * Screen size in pixels and display density, read in onCreate; w and h place the login page
	 * views, and scale drives getDip2Pix.
	 */
	private int w = 0, h = 0;
	private float scale = 0.0f;
	private int statusHeight=0;
	/**
	 * Extra passed in by showQrCodeScan. The value "_setting_" sends web URLs back to the caller,
	 * and any other non-empty value is appended to the p parameter of chy: lookups.
	 */
	private String qrParam = null;
	
	/**
	 * Side of the scan frame in dp, converted with the density in getQRScanView; for example, 240
	 * at density 3 gives 720 px.
	 */
	final int SCAN_FRAME_SIZE = 240;

	// 声明扫描控件
	private RemoteView remoteView = null;
	private ObjectAnimator objectAnimator = null;
	/**
	 * Reply to a login confirm or cancel post; it only re-enables doConfirmAction for another
	 * submit.
	 */
	private HttpPostAction logonHttpAction = new HttpPostAction(){
		@Override
		public void doPostAction(int requestId, int result, String text) {
			isSubmit=false;
		}		
	};
	/**
	 * Handles replies to the code lookups sent by qrAction and picks the next screen from the
	 * reply's prefix.
	 */
	private HttpPostAction qrFetchAction = new HttpPostAction(){
		@Override
		public void doPostAction(int requestId, int result, String text) {
			// 判断返回指是否正确，
			if (requestId == 200) {
				// An empty or null reply ends the scan with just the sound.
				if(text==null || "".equals(text)){
					playSound();
					closeView();
					return;
				}
				if ("error".equals(text)) {
					// Lets the back key work again so the user can leave after the error dialog.
					isCanBack = true;
					playSound();
					showExceptionDialog("无法识别，请返回重处理");
				} else if (text.startsWith("1,")) {
					playSound();
					// The substring length follows the prefix: "1," and "3," strip two characters
					// and "2.1," strips four; "3," maps to message type 2.
					showMessagePage(text.substring(2), 1);
				} else if (text.startsWith("3,")) {
					playSound();
					showMessagePage(text.substring(2), 2);
				} else if (text.startsWith("2.1,")) {
					playSound();
					toWebPage(text.substring(4));
				}
			} else {
				// Takes the first two characters only when the reply is longer than three, so "ok"
				// alone or a null reply counts as a failure; for example, "ok,abc" gives "ok" and
				// opens the login page.
				String tag = text!=null && text.length()>3 ? text.substring(0,2) : "";
				if(!"ok".equals(tag)){
					isCanBack = true;
					showExceptionDialog("无法识别，请返回重处理");
					return ;
				}
				// initLoginView builds the page only once; setContentView then replaces the camera
				// view with it.
				initLoginView();
				setContentView(mainView);
				playSound();
			}
		}
		
	};
	private MediaPlayer player = null;
	/**
	 * Gates onKeyDown: while this is false every key, including back, is swallowed, until an error
	 * reply sets it.
	 */
	private boolean isCanBack = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Intent qrIntent = getIntent();
    	// Null when the launcher passed no param or an empty one, because showQrCodeScan skips the
    	// extra in that case.
    	qrParam = qrIntent.getStringExtra("param");
    	
    	/* 获取屏幕的宽度和高度 */
		w = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		h = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		scale = getBaseContext().getResources().getDisplayMetrics().density;
		UITools.setStatusTransparent(this);
		statusHeight = UITools.getStatusHeight(this);
		// Density and status height must be set first, because getQRScanView and getDip2Pix use
		// them.
		setContentView(getQRScanView(savedInstanceState));
	}
	private FrameLayout getQRScanView(Bundle savedInstanceState){
		float density = getResources().getDisplayMetrics().density;
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		int heightPixels = getResources().getDisplayMetrics().heightPixels;

		//1.增加扫码区域，扫码框的宽高为240dp，位于屏幕中央
		int scanFrameSize = (int)(SCAN_FRAME_SIZE * density);
		Rect rect = new Rect();
		// Centres the square on the screen; at 1080x2340 px with a 720 px frame this gives left
		// 180, right 900, top 810 and bottom 1530.
		rect.left = widthPixels / 2 - scanFrameSize / 2;
		rect.right = widthPixels / 2 + scanFrameSize / 2;
		rect.top = heightPixels / 2 - scanFrameSize / 2;
		rect.bottom = heightPixels / 2 + scanFrameSize / 2;
		//2，创建RemoteView，包括配置参数
		remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(HmsScan.QRCODE_SCAN_TYPE).build();
		//3.加载RemoteView
		remoteView.setOnResultCallback(new OnResultCallback() {
			@Override
			public void onResult(HmsScan[] result) {
				showResult(result);
			}
		});
		// Passes the saved state to the scanner; the later lifecycle calls are forwarded from
		// onStart through onDestroy.
		remoteView.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.addView(remoteView, params);
		
		int iconDp = getDip2Pix(5);
		LinearLayout closeButton = new LinearLayout(this);
		FrameLayout.LayoutParams cbparams = new FrameLayout.LayoutParams(getDip2Pix(40),getDip2Pix(40));
		cbparams.leftMargin=iconDp;
		// Offsets the button from statusHeight, 5 dp higher, so it sits at the bottom edge of the
		// status bar.
		cbparams.topMargin=statusHeight-getDip2Pix(5);
		closeButton.setLayoutParams(cbparams);
		frameLayout.addView(closeButton);
		ImageView closeIcon = new ImageView(this);
		closeIcon.setPadding(iconDp,iconDp,iconDp,iconDp);
		closeIcon.setBackground(UITools.createShape(getDip2Pix(10), "#FFFFFF"));
		closeIcon.setImageResource(R.drawable.mark1);
		LinearLayout.LayoutParams iiparams = new LinearLayout.LayoutParams(getDip2Pix(20),getDip2Pix(20));
		iiparams.leftMargin=getDip2Pix(10);
		iiparams.topMargin=getDip2Pix(5);
		closeIcon.setLayoutParams(iiparams);
		closeButton.addView(closeIcon);
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				doCloseAction();
			}
		});

		// Uses the same left and top as rect so the corner marks line up with the recognition
		// area.
		ScanAreaView scanAreaView = new ScanAreaView(this);
		FrameLayout.LayoutParams scnParams = new FrameLayout.LayoutParams(scanFrameSize, scanFrameSize);
		scnParams.leftMargin=rect.left;
		scnParams.topMargin=rect.top;
		scanAreaView.setLayoutParams(scnParams);
		frameLayout.addView(scanAreaView);

		View view = new View(this);
		view.setBackgroundColor(Parameter.navColor);
		int c1 = Color.parseColor("#101E8DDB");
		int c2 = Color.parseColor("#201E8DDB");
		int c3 = Color.parseColor("#801E8DDB");
		int c4 = Color.parseColor("#301E8DDB");
		// Symmetric around c3, which has the highest alpha, so the 6 dp band is strongest in its
		// middle and fades toward both edges.
		int[] colors = {c1,c1,c2,c2,c2,c2,c4,c3,c4,c2,c2,c2,c2,c1,c1};
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// Replaces the navColor background set above.
		view.setBackground(gradientDrawable);
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(scanFrameSize, getDip2Pix(6));
		viewParams.leftMargin=rect.left;
		viewParams.topMargin=rect.top;
		view.setLayoutParams(viewParams);
		frameLayout.addView(view);
		// Sweeps the line from the frame top down by scanFrameSize minus 5 dp every 5 seconds,
		// repeating until doCloseAction or confirmWebVisit ends it.
		objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0, scanFrameSize-getDip2Pix(5));
		objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		objectAnimator.setDuration(5000);
		objectAnimator.start();

		// playSound restarts this player for each handled result, and onDestroy releases it.
		player = MediaPlayer.create(this, R.raw.qr); //载入音频文件

		return frameLayout;
	}

	/**
	 * Starts the scanner for a result with request code 4500. When the camera permission is
	 * missing, it only requests it with UITools.REQUEST_CAMERA and returns, so the caller has to
	 * call again after the grant.
	 */
	public static void showQrCodeScan(Activity activity, String param){
		/* 检查相机权限是否已获取 */
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED){
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, UITools.REQUEST_CAMERA);
			return;
		}
		Intent qrIntent = new Intent(activity, QrScanActivity.class);
		if(param!=null && !"".equals(param)){
			qrIntent.putExtra("param", param);
		}
		activity.startActivityForResult(qrIntent, 4500);
		activity.overridePendingTransition(0, 0);
	}
	
	/**
	 * Builds the PC web login confirmation page once; later calls keep the existing mainView.
	 */
	private void initLoginView() {
		if (mainView != null)
			return;
		
		mainView = new FrameLayout(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mainView.setLayoutParams(layoutParams);
		mainView.setBackgroundColor(Color.WHITE);
		int statusHeight = UITools.getStatusHeight(this);

		TextView closeView = new TextView(this);
		FrameLayout.LayoutParams cbparams = new FrameLayout.LayoutParams(getDip2Pix(40),getDip2Pix(40));
		cbparams.leftMargin=getDip2Pix(16);
		cbparams.topMargin=statusHeight;
		closeView.setLayoutParams(cbparams);
		closeView.setText("关闭");
		closeView.setTextColor(Color.parseColor("#505050"));
		closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
		mainView.addView(closeView);
		closeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Closing sends act 9, the same code as cancelling, before finishing.
				doConfirmAction("9");
				doCloseAction();
			}
		});

		ImageView computer = new ImageView(this);
		FrameLayout.LayoutParams cmparams = new FrameLayout.LayoutParams(w/3,w/3);
		// Centres the w/3 icon; at w 1080 it is 360 px wide with a left margin of 540-180 = 360.
		cmparams.leftMargin=(w/2)-(w/6);
		cmparams.topMargin=h/4;
		computer.setLayoutParams(cmparams);
		computer.setImageResource(R.drawable.computer1);
		mainView.addView(computer);

		TextView ctitle = new TextView(this);
		FrameLayout.LayoutParams cparams = new FrameLayout.LayoutParams(getDip2Pix(200),getDip2Pix(30));
		cparams.leftMargin=(w/2)-getDip2Pix(100);
		// Puts the title 8 dp below the icon, whose height is w/3.
		cparams.topMargin=(h/4)+(w/3)+getDip2Pix(8);
		ctitle.setLayoutParams(cparams);
		ctitle.setText("PC端WEB登录确认");
		ctitle.getPaint().setFakeBoldText(true);
		ctitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
		ctitle.setTextColor(Color.parseColor("#191919"));
		ctitle.setGravity(Gravity.CENTER);
		mainView.addView(ctitle);
		
		int confirmWidth=(int)(w*0.55);
		TextView confirmView = new TextView(this);
		FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(confirmWidth,getDip2Pix(40));
		confirmParams.leftMargin=(w/2)-confirmWidth/2;
		// Both buttons are anchored from the screen bottom: confirm 220 dp up and cancel 120 dp
		// up.
		confirmParams.topMargin=h-getDip2Pix(220);
		confirmView.setLayoutParams(confirmParams);
		confirmView.setId(5000);
		confirmView.setText("确认");
		confirmView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
		confirmView.setTextColor(Color.WHITE);
		confirmView.setGravity(Gravity.CENTER);
		confirmView.setBackground(UITools.createShape(getDip2Pix(5),"#1E8DDB"));
		mainView.addView(confirmView);		
		confirmView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Confirm posts act 2 and finishes at once without waiting for the reply.
				doConfirmAction("2");
				doCloseAction();
			}
		});


		TextView cancelView = new TextView(this);
		FrameLayout.LayoutParams mfParams = new FrameLayout.LayoutParams(getDip2Pix(160),getDip2Pix(40));
		mfParams.leftMargin=(w/2)-getDip2Pix(80);
		mfParams.topMargin=h-getDip2Pix(120);
		cancelView.setLayoutParams(mfParams);
		cancelView.setText("取消登录");
		cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
		cancelView.setTextColor(Color.parseColor("#909090"));
		cancelView.setGravity(Gravity.CENTER);
		cancelView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				doConfirmAction("9");
				doCloseAction();
			}
		});
		mainView.addView(cancelView);

		// 全面屏处理
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Draws the content behind a light status bar, and also lays out behind the navigation
		// area when the app reports no navigation bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int options = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			if(!MyApplication.isHasNavigationBar){
				options |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
			getWindow().getDecorView().setSystemUiVisibility(options);
		}
	}
	private void doConfirmAction(String action){
		// Drops repeated taps while a post is pending.
		if(isSubmit) return;
		isSubmit=true;
		HttpDataPost hdp = new HttpDataPost("fetch/qraction.jsp", logonHttpAction, 200);
		hdp.setNotUserHandler(true);
		hdp.addParamAndValue("act", action);
		hdp.startTask();
	}	
	protected void closeView() {
		this.finish();
		overridePendingTransition(0, 0);
	}
	private void doCloseAction() {
		// Stops further scan results and ends the sweep animation before finishing; closeView
		// skips both steps.
		remoteView.pauseContinuouslyScan();
		if(objectAnimator!=null){
			objectAnimator.end();
		}
		this.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Reads only the first decoded code: len is fixed at 1, so the loop runs once with obj[0].
	 */
	protected void showResult(HmsScan[] obj) {
		remoteView.pauseContinuouslyScan();
		String value = null;
		int len = 1;
		for (int i = 0; i < len; i++) {
			value = obj[i].originalValue;
		}
		qrAction(value);
	}
	private void qrAction(String qr){
		// Web URLs are handled locally, a chy$: code carries its message text in itself, and chy:
		// and all other codes go to the server.
		if(qr.startsWith("http://") || qr.startsWith("https://")){
			if("_setting_".equals(qrParam)){
				playSound();
				Intent resultIntent = new Intent();
				resultIntent.putExtra("param", qr);
				// Result code 4500 with the URL in "param" hands the URL back to the activity that
				// called showQrCodeScan.
				setResult(4500, resultIntent);
				doCloseAction();
			}else{
				confirmWebVisit(qr);
			}
		}else if(qr.startsWith("chy$:")){
			playSound();
			// Shows the text after the five-character prefix as a type 1 message, with no server
			// call.
			showMessagePage(qr.substring(5), 1);
		}else if(qr.startsWith("chy:")){
			HttpDataPost hdp = new HttpDataPost("fetch/qraction.jsp", qrFetchAction, 200);
			String p = qr.substring(4);
			// For example, code "chy:AB" with qrParam "X" posts p=ABX.
			if(qrParam!=null && !"".equals(qrParam)) p += qrParam;
			hdp.addParamAndValue("p", p);
			hdp.startTask();
		}else{
			// This is tagged 100 rather than the 200 used for "chy:" codes, and qrFetchAction
			// handles requestId == 200 and other values differently.
			HttpDataPost hdp = new HttpDataPost("fetch/qraction.jsp", qrFetchAction, 100);
			hdp.addParamAndValue("tkx",qr);
			hdp.startTask();
		}
	}
	private void showExceptionDialog(String message){
		// When the activity is already finishing, the message goes to a toast on the application
		// context instead of a dialog.
		if(isFinishing()){
			Toast.makeText(getApplicationContext(), "\n" + message + "\n", Toast.LENGTH_LONG).show();
			finish();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog can't be cancelled, so its button, which finishes the activity, is the
			// only way out.
			builder.setCancelable(false);
			builder.setTitle(message);
	
			builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.create().show();
		}
	}
	private void playSound(){
		// player is null after onDestroy or when MediaPlayer.create failed, and the sound is
		// skipped in either case.
		if(player!=null) player.start();    //开始或继续播放音频
	}
	
	private void confirmWebVisit(String url){
		playSound();
		remoteView.pauseContinuouslyScan();
		if(objectAnimator!=null){
			objectAnimator.end();
		}
		// Replaces the camera view with a page that shows the URL for confirmation; scanning stays
		// paused.
		OuterWebConfirm ocw = new OuterWebConfirm(this, statusHeight);
		ocw.initView(url);
		this.setContentView(ocw.getMainView());
	}
	private void showMessagePage(String msgText, int msgType){
		QRMessageView qm = new QRMessageView(this, statusHeight);
		qm.initView(msgType, msgText);
		this.setContentView(qm.getMainView());
	}
	public void toWebPage(String param){
		QRExecutor ex = new QRExecutor();
		ex.setWebUrlParam(param);
		// Hands the web parameter over through the static QRExecutor.instance and then closes;
		// this activity does not open the page itself.
		QRExecutor.instance = ex;
		closeView();
	}
	public void showMessage(String msg){
		// An empty message leaves QRExecutor.instance unchanged, but the activity still closes.
		if(msg!=null && !"".equals(msg)){
			QRExecutor ex = new QRExecutor();
			ex.setMessage(msg);
			QRExecutor.instance = ex;
		}
		closeView();
	}
    /**
     * Each lifecycle callback is forwarded to remoteView so the camera scanner starts, pauses and
     * stops with the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        remoteView.onDestroy();
        // Nulls the player so that playSound does nothing after release.
        if(player!=null){
            player.release();
            player = null;
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isCanBack){
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the key, so back does nothing while isCanBack is false.
		return true;
	}
	private int getDip2Pix(double d){
		// Rounds to the nearest pixel; for example, 5 dp at density 2.75 is 13.75+0.5, truncated
		// to 14.
		return (int)(d*scale+0.5);
	}
}
