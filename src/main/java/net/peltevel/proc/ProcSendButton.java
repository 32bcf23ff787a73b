/*
 * Supplies the right-hand header icon for the web page that ProcNewList.toWebpage opens. Tapping
 * it calls the page's sendProc('1') JavaScript, unless the activity reports no workflow router; in
 * that case it shows a long toast saying the user lacks send permission and cannot submit the
 * process.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.Serializable;

import net.peltevel.R;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

public class ProcSendButton implements Serializable, WebParameter.RightViewCreator {
	private Activity activity = null;
	@Override
	public View getRightView(Activity activity) {
		// The activity is stored so the click listener can reach it; the listener casts it to
		// MainWebActivity.
		this.activity = activity;
		ImageView sendView = new ImageView(activity);
		sendView.setImageResource(R.drawable.act);
		sendView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		sendView.setOnClickListener(sendClick);
		return sendView;
	}
	
	View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MainWebActivity webActivity = (MainWebActivity) activity;
			if (webActivity.isNoWorkflowRouter()) {
				Toast.makeText(webActivity, "您没有被授予的发送操作权限\n无法提交流程", Toast.LENGTH_LONG).show();
				return;
			}
			
			try {
				// Any exception from loading the script is silently ignored.
				webActivity.getWebView().loadUrl("javascript:sendProc('1')");
			} catch (Exception e) {
				
			}
		}
		
	};

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public String action(String title) {
		return null;
	}

}
