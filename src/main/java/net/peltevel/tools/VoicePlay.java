/*
 * Plays one audio file at a time through a single shared instance, and each play first stops the
 * current player. Callers set the file with one of two setParameter forms and then call play. The
 * activity form shows a message if the file cannot be played; the callback form reports start,
 * natural end and explicit stop. The callback captured at play time stays tied to that player, so
 * a later setParameter call does not redirect its events.
 */
package net.peltevel.tools;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

/**
 * 语音播放，同一时间只播放一个文件：开始新的播放时先停止正在播放的。
 */
public class VoicePlay {
	public interface Callback {
		void onStart();
		void onFinish();
		void onStop();
	}

	private static VoicePlay instance = null;

	private MediaPlayer mediaPlayer = null;
	private Activity activity = null;
	private Callback callback = null;
	private String fileName = null;
	/** 正在播放的文件的回调 */
	private Callback playingCallback = null;

	public static VoicePlay getInstance() {
		// Created on first use and shared afterwards.
		if (instance == null) instance = new VoicePlay();
		return instance;
	}

	public static boolean isInVoicePlay() {
		// True from a successful play until stop, completion or release clears the player.
		return instance != null && instance.mediaPlayer != null;
	}

	/**
	 * 要播放的文件(附件中的语音)，播放失败时提示。
	 */
	public void setParameter(Activity activity, String file) {
		this.activity = activity;
		this.callback = null;
		this.fileName = file;
	}

	/**
	 * 要播放的文件(聊天中的语音)，开始、放完、停止时回调。
	 */
	public void setParameter(Callback callback, String file) {
		this.activity = null;
		this.callback = callback;
		this.fileName = file;
	}

	public void play() {
		stopPlay();
		if (fileName == null) return;
		final Callback current = callback;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(fileName);
			player.prepare();
		} catch (Exception e) {
			Log.e("test1", "语音播放失败：" + e.getMessage());
			player.release();
			if (activity != null) Toast.makeText(activity, "语音文件无法播放", Toast.LENGTH_SHORT).show();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Ignores completion from a player that is no longer the current one.
				if (mediaPlayer != mp) return;
				release();
				if (current != null) current.onFinish();
			}
		});
		mediaPlayer = player;
		playingCallback = current;
		player.start();
		if (current != null) current.onStart();
	}

	/**
	 * 停止正在播放的语音。
	 */
	public void stopPlay() {
		if (mediaPlayer == null) return;
		// Read before release so the stopped clip's callback gets onStop; natural completion gets
		// onFinish instead.
		Callback current = playingCallback;
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
		}
		release();
		if (current != null) current.onStop();
	}

	public void release() {
		if (mediaPlayer == null) return;
		mediaPlayer.release();
		mediaPlayer = null;
	}
}
