/*
 * Loads cached images from disk and fetches missing ones in the background. getThumbnail and
 * getImage read the subclass-supplied directory plus fileId. When that file is absent, they return
 * null and queue a RunThread on a three-thread pool. Each task downloads from the subclass URL,
 * sending the id in a fileId header along with any login cookie, writes to a .tmp file, renames it
 * into place, and then reports through the single shared CallbackListener. A later call finds the
 * saved file; the first call only starts the download.
 */
package net.peltevel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.main.LoginAction;

/**
 * 缩略图下载
 */
public abstract class A_ImageDownload{
	public static final int IMAGE_TYPE_IMAGE=1;
	public static final int IMAGE_TYPE_THUMBNAIL=2;
	/**
	 * Up to three downloads run at once, and listener calls happen on these pool threads rather
	 * than on the caller's thread.
	 */
	private ExecutorService threadPool=Executors.newFixedThreadPool(3);
	private CallbackListener mCallback=null;

	protected abstract String getImageDownloadUrl();
	protected abstract String getThumbnailDownloadUrl();
	
	public abstract String getPathOfThumbnail();
	public abstract String getPathOfImage();
	/**
	 * 获取缩略图
	 * @param fileId
	 * @return
	 */
	public Bitmap getThumbnail(String fileId)
	{
		Bitmap b = null;
		try {
			String thumbPath=getPathOfThumbnail();
			// The id is appended without a separator, so the path getter must end with one.
			String filepath=thumbPath+ fileId;
			java.io.File file = new java.io.File(filepath);

			if (file.exists()) {
				java.io.FileInputStream ins = new java.io.FileInputStream(filepath);
				b = BitmapFactory.decodeStream(ins);
				ins.close();
				ins=null;
			}else{
				// This call returns null; the bitmap becomes available only after the task has
				// renamed the downloaded file into place.
				addDownload(fileId, IMAGE_TYPE_THUMBNAIL);
			}
		} catch (Exception e) {
		}
		return b;
	}
	/**
	 * 获取大图
	 * @param fileId
	 * @return
	 */
	public Bitmap getImage(String fileId)
	{
		Bitmap b = null;
		try {
			String thumbPath=getPathOfImage();
			String filepath=thumbPath+ fileId;
			java.io.File file = new java.io.File(filepath);

			if (file.exists()) {
				java.io.FileInputStream ins = new java.io.FileInputStream(filepath);
				b = BitmapFactory.decodeStream(ins);
				ins.close();
				ins=null;
			}else{
				addDownload(fileId, IMAGE_TYPE_IMAGE);
			}
		} catch (Exception e) {
		}
		return b;
	}

	public void addDownload(String fileId,int imageType)
	{
		RunThread r=new RunThread(fileId, imageType);
		threadPool.execute(r);
	}

	private class RunThread implements Runnable
	{
		private String fid=null;
		private int imageType=IMAGE_TYPE_THUMBNAIL;

		public RunThread(String fid,int imageType)
		{
			this.fid=fid;
			this.imageType=imageType;
		}

		@Override
		public void run() {
			//大于0时通知下载失败
			int success=1;

			try {
				String imageUrl=null;
				String imagePath=null;
				String name=null;

				if (imageType==IMAGE_TYPE_IMAGE) {
					imageUrl=getImageDownloadUrl();
					imagePath=getPathOfImage();

					name=imagePath+fid;
				}else if (imageType==IMAGE_TYPE_THUMBNAIL) {
					imageUrl=getThumbnailDownloadUrl();
					imagePath=getPathOfThumbnail();

					name=imagePath+fid;
				}

				URL u=new URL(imageUrl);

				HttpURLConnection connection=(HttpURLConnection) u.openConnection();
				// 120000 ms is a two-minute connect timeout, and the same limit applies to each read.
				connection.setConnectTimeout(120000);
				connection.setReadTimeout(120000);
				connection.setRequestProperty("fileId", fid);
				String cookie=LoginAction.getInstance().getCookie();
				if (cookie!=null) {
					connection.setRequestProperty("Cookie",cookie);
				}

				InputStream in=null;
				try {
				in=connection.getInputStream();

				if( connection.getResponseCode() == HttpURLConnection.HTTP_OK )
				{
					byte[]     buf   = new byte[4096];

					File dir=new File(imagePath);
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// Writing to name.tmp and then renaming keeps the final name absent until the
					// whole body is stored, so the getters never decode a partial file from this
					// download.
					File tmp=new File(name+".tmp");
					FileOutputStream fs=new FileOutputStream(tmp);
					boolean saved=false;
					try {
						int n=-1;
						while((n=in.read(buf))!=-1){
							fs.write(buf,0,n);
						}
						fs.close();
						// renameTo signals failure by returning false rather than throwing. The
						// finally block then deletes the temp file, as it also does when a read or
						// write throws.
						saved=tmp.renameTo(new File(name));
					} finally {
						if (!saved) {
							fs.close();
							tmp.delete();
						}
					}
				}

				in.close();
				in=null;
				} finally {
					if (in!=null) {
						in.close();
					}
					connection.disconnect();
				}
				
				// If the listener itself throws here, the catch below leaves success at 1, so the
				// listener is also told false.
				if (mCallback!=null) {
					mCallback.notifyFinishDownload(true);
				}
				// Success is marked only after the true notice, so the final check does not send a
				// second, false notice.
				success=-1;
			} catch (MalformedURLException e) {
				success=1;
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (success>0 && mCallback!=null) {
				mCallback.notifyFinishDownload(false);
			}
		}

	}

	/**
	 * 设置下载完成的监听器
	 * @param mCallback
	 */
	public void setCallbackListener(CallbackListener mCallback)
	{
		this.mCallback=mCallback;
	}
	
	public static interface CallbackListener{
		/**
		 * 通知下载任务完成的回调方法
		 * @param success
		 */
		public void notifyFinishDownload(boolean success);		
	}
}
