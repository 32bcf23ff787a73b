package net.peltevel.tools;

import android.app.Activity;

/**
 * 语音播放，同一时间只播放一个文件。
 */
public class VoicePlay {
	public interface Callback {
		void onStart();
		void onFinish();
		void onStop();
	}

	private static VoicePlay instance = null;

	public static VoicePlay getInstance() {
		if (instance == null) instance = new VoicePlay();
		return instance;
	}

	public static boolean isInVoicePlay() {
		return false;
	}

	public void setParameter(Activity activity, String file) {
	}

	public void setParameter(Callback callback, String file) {
	}

	public void play() {
	}

	public void stopPlay() {
	}

	public void release() {
	}
}
