/*
 * Builds a two-icon right-hand header view for a MainWebActivity page. One icon opens
 * TaskTraceActivity for the part of the page's tag data after its first comma, and the other asks
 * the page's JavaScript to send the process. getRightView stores the hosting activity that both
 * listeners and getDip2Pix cast and use, so it must run before either click or getWidth.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.Serializable;

import net.peltevel.R;
import net.peltevel.activity.TaskTraceActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

public class SendAndTraceButton implements Serializable, WebParameter.RightViewCreator {
	private Activity activity = null;

	private final View.OnClickListener traceClick = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			try{
				String tagData = ((MainWebActivity)activity).getTagData();
				if (tagData == null)
					return;
				// Only the text after the first comma is used, prefixed with "t": "a,b,c" gives
				// "tb,c"; without a comma nothing opens.
				int index = tagData.indexOf(",");
				if(index == -1)
					return;
				String taskInstId = tagData.substring(index + 1);
				Intent intent = new Intent();
				intent.setClass(activity, TaskTraceActivity.class);
				intent.putExtra("id", "t" + taskInstId);
				activity.startActivityForResult(intent, 5002);
				activity.overridePendingTransition(R.anim.in_from_right,  R.anim.out_to_left); 
			}catch(Exception e){}
		}
	};

	private final View.OnClickListener sendClick = new View.OnClickListener(){
		@Override
		public void onClick(View arg0){
			MainWebActivity mainWebActivity = (MainWebActivity)activity;
			// Without send permission a long toast is shown and no script runs.
			if(mainWebActivity.isNoWorkflowRouter()){
				Toast.makeText(mainWebActivity, "您没有被授予的发送操作权限\n无法提交流程", Toast.LENGTH_LONG).show();
				return;
			}
			try{
				// Sending goes through the page's own sendProc function with the argument '0';
				// WebView errors are ignored.
				mainWebActivity.getWebView().loadUrl("javascript:sendProc('0')");
			}catch(Exception e){}
		}
	};

	@Override
	public View getRightView(Activity webActivity) {
		this.activity = webActivity;
		LinearLayout layout = new LinearLayout(webActivity);
		ImageView imageView = new ImageView(webActivity);
		// Each icon is 40dp wide and fills the layout's height; the second one adds a 4dp left and
		// 3dp bottom margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getDip2Pix(40), LinearLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		imageView.setImageResource(R.drawable.plist);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(traceClick);
		layout.addView(imageView);
		imageView = new ImageView(webActivity);
		params = new LinearLayout.LayoutParams(getDip2Pix(40), LinearLayout.LayoutParams.MATCH_PARENT);
		params.bottomMargin = getDip2Pix(3);
		params.leftMargin = getDip2Pix(4);
		imageView.setLayoutParams(params);
		imageView.setImageResource(R.drawable.act);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(sendClick);
		layout.addView(imageView);
		return layout;
	}

	@Override
	public String action(String data) {
		return null;
	}
	private int getDip2Pix(double dipValue){
		return ((MainWebActivity)activity).getDip2Pix(dipValue);
	}
	@Override
	public int getWidth() {
		// 95dp is converted with the activity's density: at 2.0 that is (int)(190 + 0.5) = 190
		// pixels.
		return getDip2Pix(95);
	}

}
