/*
 * Supplies a web page's right-hand header view: one icon that, when tapped, opens
 * TaskTraceActivity for the tag data of the hosting MainWebActivity. getRightView must run before
 * any click, since it stores the activity that the listener casts and uses; action and getWidth
 * return fixed null and 0.
 */
package net.peltevel.proc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.Serializable;

import net.peltevel.R;
import net.peltevel.activity.TaskTraceActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

public class ProcTraceButton implements Serializable, WebParameter.RightViewCreator {
	private Activity activity = null;

	private final View.OnClickListener traceClick = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			// Any failure, such as a host that is not a MainWebActivity, is swallowed, so the tap
			// does nothing.
			try{
				String tagData = ((MainWebActivity)activity).getTagData();
				if (tagData == null)
					return;
				Intent intent = new Intent();
				intent.setClass(activity, TaskTraceActivity.class);
				intent.putExtra("id", tagData);
				// The tag data goes unchanged as the "id" extra with request code 5002; the slide
				// animation is set right after the start call.
				activity.startActivityForResult(intent, 5002);
				activity.overridePendingTransition(R.anim.in_from_right,  R.anim.out_to_left); 
			}catch(Exception e){}
		}
	};


	@Override
	public View getRightView(Activity webActivity) {
		this.activity = webActivity;
		ImageView imageView = new ImageView(webActivity);
		imageView.setImageResource(R.drawable.plist);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(traceClick);
		return imageView;
	}

	@Override
	public String action(String data) {
		return null;
	}
	@Override
	public int getWidth() {
		return 0;
	}
}
