package net.peltevel.tools;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 按住说话的录音输入。
 */
public class VoiceInput {
	public interface OnStatusChangeListener {
		void onStart();
		void onProgress(double db);
		void onFinish();
	}

	public interface VoiceCallBack {
		void execute(String id, String text);
	}

	public interface OnDataReceiveListener {
		void onDataReceive(String data);
	}

	private final Activity activity;
	private final FrameLayout parent;

	public VoiceInput(Activity activity, FrameLayout parent) {
		this.activity = activity;
		this.parent = parent;
	}

	public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	public void setOnVoiceStatusListener(OnStatusChangeListener listener) {
	}

	public void setInputType(int type) {
	}

	public void setVoiceCallBack(VoiceCallBack callBack) {
	}

	public void setOnDataReceiveListener(OnDataReceiveListener listener) {
	}

	public void setOuterSaveFile(String file) {
	}

	public void hideProgressBar() {
	}

	public void play() {
	}
}
