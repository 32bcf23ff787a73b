/*
 * Turns a press-and-hold gesture into either speech recognition or a recorded voice clip, chosen
 * by the input type set before the press. The public touch listener starts the work on ACTION_DOWN
 * and ends it on ACTION_UP or ACTION_CANCEL. Which path it ends depends on whether the recorder or
 * the recognizer field is non-null. Recording polls the volume on a main-thread handler and
 * reports it through the status listener. Recognition shows a progress bar while it waits and is
 * torn down when results or an error arrive. play hands the last kept clip to the shared VoicePlay
 * instance.
 */
package net.peltevel.tools;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.peltevel.common.UITools;

/**
 * 按住说话的语音输入。输入类型0(语音输入)、1(语音转文字)：按住时识别语音，松开后识别出的文字
 * 交给VoiceCallBack；类型2(聊天语音)：按住时录音到setOuterSaveFile设定的文件，松开后把
 * "文件路径;秒数"交给OnDataReceiveListener。录音或识别的开始、音量、结束通知OnStatusChangeListener。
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

	/** 录音的最短时长(毫秒) */
	private static final long MIN_RECORD_TIME = 1000;

	private final Activity activity;
	private final FrameLayout parent;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int inputType = 0;
	private OnStatusChangeListener statusListener = null;
	private VoiceCallBack voiceCallBack = null;
	private OnDataReceiveListener dataReceiveListener = null;
	private String outerSaveFile = null;
	/** 最近一次录音的文件，play()播放它 */
	private String lastFile = null;

	private MediaRecorder recorder = null;
	private FileOutputStream recordStream = null;
	private String recordFile = null;
	private long startTime = 0;
	private SpeechRecognizer recognizer = null;
	private ProgressBar progressBar = null;

	public VoiceInput(Activity activity, FrameLayout parent) {
		this.activity = activity;
		this.parent = parent;
	}

	/**
	 * 按下开始，松开结束，移出后取消(事件被取消时)。
	 */
	public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Without voice permission nothing starts, so the later UP finds both the recorder
				// and the recognizer null and does nothing.
				if (!UITools.isGrantVoice(activity)) return true;
				if (inputType == 2) startRecord();
				else startRecognize();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture discards the recording or the recognition instead of
				// delivering it.
				boolean cancel = action == MotionEvent.ACTION_CANCEL;
				if (recorder != null) stopRecord(cancel);
				else if (recognizer != null) stopRecognize(cancel);
			}
			// Returning true on every event keeps the UP or CANCEL that ends the press coming to
			// this listener.
			return true;
		}
	};

	public void setOnVoiceStatusListener(OnStatusChangeListener listener) {
		this.statusListener = listener;
	}

	public void setInputType(int type) {
		this.inputType = type;
	}

	public void setVoiceCallBack(VoiceCallBack callBack) {
		this.voiceCallBack = callBack;
	}

	public void setOnDataReceiveListener(OnDataReceiveListener listener) {
		this.dataReceiveListener = listener;
	}

	public void setOuterSaveFile(String file) {
		this.outerSaveFile = file;
	}

	// ---------------------------------------------------------------- 录音(类型2)

	private void startRecord() {
		// 使用者可在onStart中设定保存的文件
		if (statusListener != null) statusListener.onStart();
		// onStart has already run, so an outerSaveFile set there is used; otherwise the clip goes
		// to the cache directory, named by the current time in milliseconds.
		recordFile = outerSaveFile != null ? outerSaveFile
				: activity.getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".wav";
		MediaRecorder mr = new MediaRecorder();
		try {
			File file = new File(recordFile);
			// Missing parent directories are created first so opening the stream does not fail for
			// a new folder.
			if (file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs();
			recordStream = new FileOutputStream(file);
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The recorder writes through the stream's descriptor, so the stream must stay open
			// until closeStream runs after the recorder is released.
			mr.setOutputFile(recordStream.getFD());
			mr.prepare();
			mr.start();
		} catch (Exception e) {
			Log.e("test1", "录音失败：" + e.getMessage());
			// Undoes every step so far and sends onFinish to pair with the onStart already sent.
			// The recorder stays null, so the coming UP ends nothing.
			mr.release();
			closeStream();
			new File(recordFile).delete();
			if (statusListener != null) statusListener.onFinish();
			Toast.makeText(activity, "无法录音，请检查录音权限", Toast.LENGTH_SHORT).show();
			return;
		}
		// Assigned only after start succeeds, because a non-null recorder is what marks a
		// recording as running for the touch listener.
		recorder = mr;
		startTime = SystemClock.uptimeMillis();
		handler.postDelayed(volumeTask, 100);
	}

	/** 录音时每100毫秒报告一次音量 */
	private final Runnable volumeTask = new Runnable() {
		@Override
		public void run() {
			if (recorder == null) return;
			int amplitude = 0;
			try {
				// getMaxAmplitude returns the peak since the previous call, so each poll covers
				// the last 100 ms.
				amplitude = recorder.getMaxAmplitude();
			} catch (Exception e) {
			}
			// 振幅换算为分贝(0到约90)，再缩小到波形视图使用的范围
			double db = amplitude > 1 ? 20 * Math.log10(amplitude) / 2.5 : 0;
			// Example: amplitude 1000 gives 20 × 3 / 2.5 = 24, and the largest value, 32767, gives
			// about 36. Values of 0 or 1 give 0, which avoids the log of zero.
			if (statusListener != null) statusListener.onProgress(db);
			// Reposts itself until stopRecord removes it or the recorder becomes null.
			handler.postDelayed(this, 100);
		}
	};

	private void stopRecord(boolean cancel) {
		// Polling stops first so it never touches a released recorder.
		handler.removeCallbacks(volumeTask);
		long time = SystemClock.uptimeMillis() - startTime;
		boolean ok = true;
		try {
			// stop throws when no usable audio was captured, as on a very quick release, and that
			// clip is then treated as failed.
			recorder.stop();
		} catch (Exception e) {
			ok = false;
		}
		recorder.release();
		recorder = null;
		// The stream is closed only after release, once the recorder no longer writes to it.
		closeStream();
		if (statusListener != null) statusListener.onFinish();
		// Example: a 700 ms hold that stopped cleanly shows the too-short message and is deleted,
		// while a cancelled hold is deleted without a message.
		if (!cancel && ok && time < MIN_RECORD_TIME) {
			Toast.makeText(activity, "说话时间太短", Toast.LENGTH_SHORT).show();
			ok = false;
		}
		if (cancel || !ok) {
			new File(recordFile).delete();
			return;
		}
		// Only a kept clip becomes the one that play uses.
		lastFile = recordFile;
		// 秒数向上取整
		long seconds = (time + 999) / 1000;
		// Holds under 1000 ms were rejected, so seconds are at least 1: 1000 ms gives 1, 1001 ms
		// gives 2, and the listener receives "path;2".
		if (dataReceiveListener != null) dataReceiveListener.onDataReceive(recordFile + ";" + seconds);
	}

	private void closeStream() {
		if (recordStream == null) return;
		try {
			recordStream.close();
		} catch (Exception e) {
		}
		recordStream = null;
	}

	// ---------------------------------------------------------------- 语音识别(类型0、1)

	private void startRecognize() {
		// A recognizer left over from an earlier press is destroyed before a new one is created.
		if (recognizer != null) recognizer.destroy();
		recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
		recognizer.setRecognitionListener(recognitionListener);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Asks for free-form Mandarin Chinese and only the single best match.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		// Set before onStart so finishStatus can send the matching onFinish exactly once.
		inRecognize = true;
		if (statusListener != null) statusListener.onStart();
		recognizer.startListening(intent);
	}

	/** 按住识别期间为true，结束时通知一次onFinish */
	private boolean inRecognize = false;

	private void finishStatus() {
		// stopRecognize calls this on release, and onResults or onError call it again, so the flag
		// stops a second onFinish.
		if (!inRecognize) return;
		inRecognize = false;
		if (statusListener != null) statusListener.onFinish();
	}

	private void stopRecognize(boolean cancel) {
		finishStatus();
		if (cancel) {
			// On cancel the recognizer is cancelled and destroyed at once, so no result or error
			// arrives later.
			recognizer.cancel();
			endRecognize();
			return;
		}
		// 松开后等待识别结果
		recognizer.stopListening();
		// After stopListening the recognizer is kept until onResults or onError, which call
		// endRecognize to hide this bar and destroy it.
		showProgressBar();
	}

	private void endRecognize() {
		hideProgressBar();
		if (recognizer != null) {
			recognizer.destroy();
			// With the field cleared, a later UP finds no recognizer to stop.
			recognizer = null;
		}
	}

	private final RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		// Negative levels are clamped to 0 and the rest scaled by 3, so 10 dB reports 30.
		@Override
		public void onRmsChanged(float rmsdB) {
			// 识别服务的音量约为-2到10分贝
			if (statusListener != null) statusListener.onProgress(Math.max(0, rmsdB) * 3);
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onError(int error) {
			finishStatus();
			endRecognize();
			// No-match and speech timeout get the ask-to-retry message, and every other error code
			// gets the general failure message.
			String message = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
					? "没有识别出语音，请重试" : "语音识别失败，请重试";
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResults(Bundle results) {
			finishStatus();
			endRecognize();
			ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// Only the first, best result is used; a missing list, an empty list or an empty first
			// text counts as nothing recognized.
			if (texts == null || texts.isEmpty() || "".equals(texts.get(0))) {
				Toast.makeText(activity, "没有识别出语音，请重试", Toast.LENGTH_SHORT).show();
				return;
			}
			// The id passed to the callback is the input type as text, "0" or "1" on this path.
			if (voiceCallBack != null) voiceCallBack.execute(String.valueOf(inputType), texts.get(0));
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	private void showProgressBar() {
		if (parent == null) return;
		if (progressBar == null) {
			// The bar is created once, centered over the parent, and afterwards only shown and
			// hidden; with no parent, no bar appears.
			progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleInverse);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			parent.addView(progressBar, lp);
		}
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏等待识别结果的进度条。
	 */
	public void hideProgressBar() {
		if (progressBar != null) progressBar.setVisibility(View.GONE);
	}

	/**
	 * 播放最近一次的录音。
	 */
	public void play() {
		// lastFile holds only a clip that stopRecord kept, and it must still exist on disk.
		if (lastFile == null || !new File(lastFile).exists()) {
			Toast.makeText(activity, "没有可播放的录音", Toast.LENGTH_SHORT).show();
			return;
		}
		// The activity form of setParameter makes a playback failure show a message, and play
		// first stops any other voice that is playing.
		VoicePlay voicePlay = VoicePlay.getInstance();
		voicePlay.setParameter(activity, lastFile);
		voicePlay.play();
	}
}
