/*
 * Title-bar button showing a single trace icon. Tapping it reads the process instance id from the
 * hosting MainWebActivity and opens TaskTraceActivity with request code 5002. getRightView stores
 * the activity that the listener uses, so it must run before any tap. action always returns null
 * and getWidth always returns 0.
 */
package net.peltevel.button;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.Serializable;

import net.peltevel.R;
import net.peltevel.activity.TaskTraceActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

/**
 * 查看流程
 *
 */
public class ProcTraceButton implements Serializable, WebParameter.RightViewCreator {
	private Activity activity = null;
	
	//查看流程点击事件
	private View.OnClickListener traceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null id leaves the tap without effect. Any exception, including a failed cast to
			// MainWebActivity, is swallowed.
			try {
				MainWebActivity webActivity = (MainWebActivity)activity;
				String procInsId = webActivity.getTagData();
				if (procInsId == null)
					return;
				
				Intent intent = new Intent();
				intent.setClass(activity, TaskTraceActivity.class);
				intent.putExtra("id", procInsId);
				activity.startActivityForResult(intent, 5002);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} catch (Exception e) {}
		}
	};
		
	@Override
	public View getRightView(Activity activity) {
		this.activity = activity;
		
		ImageView forwardView = new ImageView(activity);
		forwardView.setImageResource(R.drawable.plist);
		forwardView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		forwardView.setOnClickListener(traceClick);
		return forwardView;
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
