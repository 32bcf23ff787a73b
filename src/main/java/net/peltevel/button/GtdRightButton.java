/*
 * Supplies the right side of a page title bar. A wide trace icon is visible at first; after action
 * is called, a narrower trace icon and an action icon replace it. getRightView must run first,
 * because it stores the activity and the three views that the handler, the listeners and
 * getDip2Pix use. The action icon opens a popup whose single item asks for confirmation and then
 * posts insId to POST_URL. doPostAction reads the reply, and on "ok," it returns the rest to the
 * caller with result code 3666 and finishes the activity.
 */
package net.peltevel.button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.Serializable;

import net.peltevel.R;
import net.peltevel.activity.TaskTraceActivity;
import net.peltevel.common.BottomPopup;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;

/**
 * GTD右侧按钮
 *
 */
public class GtdRightButton implements Serializable,
		WebParameter.RightViewCreator, HttpPostAction {
	private static String POST_URL = "fetch/mpost.jsp?idx=33";
	
	private Activity activity = null;
	private ImageView traceView = null; //查看流程
	private ImageView hiddenTraceView = null; //操作（隐藏的查看流程）
	private ImageView actView = null; //操作图标
	
	
	/**
	 * Bound to the main looper, so action may be called from any thread while the icon swap still
	 * runs on the UI thread. Every message triggers the same swap, whatever its content.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			traceView.setVisibility(View.GONE); //隐藏流程
			hiddenTraceView.setVisibility(View.VISIBLE); //显示隐藏的流程查看图标
			actView.setVisibility(View.VISIBLE); //显示操作图标
		}
	};
	
	/**
	 * 强制返回
	 */
	private final View.OnClickListener forcebackClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showActionMenu();
		}
	};
	
	private boolean isSubmit = false;
	/**
	 * 强制返回弹出框
	 */
	private BottomPopup bottomPopup = null;
	/**
	 * Id received through action and sent as the "id" parameter; while it is null, the post
	 * carries no id.
	 */
	private String insId = null;
	
	//查看流程点击事件
	private final View.OnClickListener traceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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
		
		FrameLayout relativeLayout = new FrameLayout(activity);
		
		//查看流程图标
		ImageView forwardView = new ImageView(activity);
		// The wide trace icon sits 25 dp in and is 70 dp wide, so it ends at the 95 dp reported by
		// getWidth.
		FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(getDip2Pix(70), FrameLayout.LayoutParams.MATCH_PARENT);
		relativeParams.leftMargin = getDip2Pix(25);
		forwardView.setLayoutParams(relativeParams);
		forwardView.setImageResource(R.drawable.plist);
		forwardView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		forwardView.setOnClickListener(traceClick);
		relativeLayout.addView(forwardView);
		traceView = forwardView;
		
		//隐藏的查看流程图标
		ImageView hiddenForwardView = new ImageView(activity);
		FrameLayout.LayoutParams hiddenRParams = new FrameLayout.LayoutParams(getDip2Pix(40), FrameLayout.LayoutParams.MATCH_PARENT);
		hiddenForwardView.setLayoutParams(hiddenRParams);
		hiddenForwardView.setImageResource(R.drawable.plist);
		hiddenForwardView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		hiddenForwardView.setOnClickListener(traceClick);
		hiddenForwardView.setVisibility(View.GONE);
		relativeLayout.addView(hiddenForwardView);
		hiddenTraceView = hiddenForwardView;
		
		//强制返回图标
		ImageView actView = new ImageView(activity);
		// Kept INVISIBLE rather than GONE until the handler shows it at its 44 dp offset beside
		// the 40 dp narrow trace icon.
		actView.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams rparam0 = new FrameLayout.LayoutParams(getDip2Pix(40), FrameLayout.LayoutParams.MATCH_PARENT);
		rparam0.bottomMargin = getDip2Pix(3);
		rparam0.leftMargin = getDip2Pix(44);
		actView.setLayoutParams(rparam0);
		actView.setImageResource(R.drawable.act);
		actView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		actView.setOnClickListener(forcebackClick);
		relativeLayout.addView(actView);
		this.actView = actView;
		
		return relativeLayout;
	}
	
	//将dp转换为px
	private int getDip2Pix(double value) {
		// Requires activity to be a MainWebActivity that getRightView has already stored.
		return ((MainWebActivity)activity).getDip2Pix(value);
	}

	@Override
	public String action(String id) {
		// The swap is queued before insId is stored, and the method always returns null.
		Message message = handler.obtainMessage();
		handler.sendMessage(message);
		
		insId = id;
		return null;
	}

	@Override
	public int getWidth() {
		return getDip2Pix(95);
	}
	
	private void showActionMenu() {
		// The popup is created once and reused. It has one item, so any item click leads to
		// doSubmit.
		if (bottomPopup == null) {
			bottomPopup = new BottomPopup(activity, "相关操作");
			
			bottomPopup.setItemText(new String[]{"强制返回"});
			bottomPopup.setItemClickListener(new BottomPopup.OnPopupItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					doSubmit();
				}
			});
		}
		bottomPopup.showPopupWindow();
	}
	
	private void doSubmit() {
		// The dialog cannot be dismissed by back or an outside tap; only the two buttons close it,
		// and the negative one does nothing else.
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("确认取消未完成任务并强制返回吗？");
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only one confirmation posts at a time. isSubmit is cleared when the reply
				// arrives, so a failed operation can be retried.
				if (isSubmit)
					return;
				
				// Request code 1 is passed on, and the reply comes back to this object's
				// doPostAction.
				HttpDataPost post = new HttpDataPost(POST_URL, GtdRightButton.this, 1);
				if (null != insId)
					post.addParamAndValue("id", insId);
				post.startTask();
				isSubmit = true;
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		dialog.create().show();
	}

	/*
	 *强制返回提交后的回调接口
	 */
	@Override
	public void doPostAction(int requestCode, int resultCode, String result) {
		isSubmit = false;
		// Checks run in this order: a nonzero result code shows a generic error, a reply
		// containing "未知" shows the unsupported message, and any other reply not starting with
		// "ok," is shown as is.
		if (resultCode != 0) {
			Toast.makeText(activity.getApplicationContext(), "\n操作异常，请稍后重试\n", Toast.LENGTH_LONG).show();
			return;
		}
		if (result.indexOf("未知") != -1) {
			Toast.makeText(activity.getApplicationContext(), "\n服务器不支持本操作\n", Toast.LENGTH_LONG).show();
			return;
		}
		if (!result.startsWith("ok,")) {
			Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		// Everything after "ok," is handed back; e.g. "ok,123" sets procIns to "123".
		intent.putExtra("procIns", result.substring(3));
		activity.setResult(3666, intent);
		activity.finish();
	}
}
