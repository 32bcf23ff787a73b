/*
 * Downloads one URL on its own thread into a caller-supplied stream and reports the outcome
 * through a callback. run sends the LoginAction cookie, copies the response in 4096-byte chunks,
 * and posts a progress message to a main-looper handler at most about once a second, which updates
 * an optional progress dialog. Cancelling from the dialog's button or cancel() sets a volatile
 * flag that the read loop checks after every read, and a cancelled download ends without invoking
 * the callback. Otherwise the callback runs on the download thread, not the main thread.
 */
package net.peltevel.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

public class FileDownload extends Thread {

	private OutputStream output = null;
	private String fileUrl = null;
	private Callback callback = null;
	private volatile boolean isCancel = false;

	/**
	 * Runs on the main thread so the dialog can be updated; for example 512000 of 2048000 bytes
	 * gives 25 percent.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				if(mProgressDialog != null && totalSize > 0) {
					int percent = (int) (downSize * 100 / totalSize);
					mProgressDialog.setProgress(percent);
				}
				break;
			}
		}
	};

	ProgressDialog mProgressDialog = null;

	private long downSize = 0;
	private long totalSize = -1;
	private long duration = 0;

	/**
	 * As an inner class it must be created through a FileDownload instance; setCallback fills its
	 * back-reference so getMainObject returns the download it is attached to.
	 */
	public abstract class Callback {
		private FileDownload fileDownload = null;

		public abstract void action(final int resultType);
		public FileDownload getMainObject(){return fileDownload;}
	}

	public FileDownload(final String fileUrl, final OutputStream output){
		this.fileUrl = fileUrl;
		this.output = output;
		// A URL that does not start with http is appended to the server address with that
		// address's last four characters dropped.
		if(!fileUrl.startsWith("http")){
			this.fileUrl = Parameter.SERVER_URL.substring(0, Parameter.SERVER_URL.length() - 4) + fileUrl;
		}
	}

	public void setCallback(final Callback callback){
		this.callback = callback;
		if(callback != null){
			callback.fileDownload = this;
		}
	}

	public void showProgress(final Activity act){
		mProgressDialog = new ProgressDialog(act);
		mProgressDialog.setTitle("正在下载文件...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mProgressDialog.cancel();
				isCancel = true;
			}
		});

		mProgressDialog.show();
	}

	public void hideProgress(){
		if(mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}

	public void cancel(){
		this.isCancel = true;
	}

	public long getDownsize(){
		return this.downSize;
	}

	public long getTotalSize(){
		return this.totalSize;
	}

	@Override
	public void run(){
		//结果：0 成功，-1 取消，1 地址错误，2 读写错误
		int resultType = 0;
		HttpURLConnection conn = null;
		InputStream input = null;
		try {
			conn = (HttpURLConnection)(new URL(fileUrl).openConnection());
			conn.setDoOutput(false);
			conn.setConnectTimeout(5000);

	    	String cookie = LoginAction.getInstance().getCookie();
	    	if(cookie != null){
	    		conn.setRequestProperty("Cookie", cookie);
	    	}

	    	// getContentLength gives -1 when the length is unknown, and the handler then shows no
	    	// percentage.
	    	totalSize = conn.getContentLength();
			input = conn.getInputStream();
			int length = -1;
			final int tempsize = 4096;
			byte[] data = new byte[tempsize];
			while((length = input.read(data)) != -1){
				// Checked after a read and before writing, so the chunk read when the flag is set
				// is discarded.
				if(isCancel){
					resultType = -1;
					break;
				}
				// The stream is written but never closed here; the caller owns it.
				if(output != null){
					output.write(data, 0, length);
				}
				downSize += length;
				//每秒最多刷新一次进度
				long curr = System.currentTimeMillis();
				// duration starts at 0, so the first chunk always triggers a progress update.
				if(curr - duration > 1000){
					Message msg = handler.obtainMessage();
					msg.what = 10;
					handler.sendMessage(msg);
					duration = curr;
				}
			}

		} catch (MalformedURLException e) {
			resultType = 1;
			e.printStackTrace();
		} catch (IOException e) {
			resultType = 2;
			e.printStackTrace();
		} finally {
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn != null){
				conn.disconnect();
			}
		}

		if(!isCancel){
			if(callback != null){
				callback.action(resultType);
			}
		}
	}

}
