/*
 * Makes sure a user's icon is on disk and copies it to the logged-in user's own icon file. action
 * checks for userIcon/<userId>.png under the external files directory. If the file is absent,
 * action queues the id on the shared IconDownloadThread, whose finish notice triggers the copy;
 * otherwise it copies at once. The copy reads the iconFilePath set by the latest action call, so
 * action must run before any notice arrives.
 */
package net.peltevel.image;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.peltevel.main.LoginAction;
import net.peltevel.my.MyInfoActivity;

public class IconDownload {
	private UserIconManage uim=new UserIconManage();
	private Context context=null;
	private UserIconManage.IconContext iContext=null;
	private String iconFilePath=null;
	/**
	 * The code and file list are ignored. If the icon file is still absent, opening it throws, and
	 * the catch only logs the error.
	 */
	private UserIconManage.OnDownloadListener  onDownloadListener=new UserIconManage.OnDownloadListener() {			
		@Override
		public void finishDownload(int code,String[] filelist) {
			saveAsMyIcon(true);
		}
	};

	public IconDownload(Context context,float size)
	{
		this.context=context;
		iContext=uim.newIconContext(context, size,UserIconManage.IconContext.ICON_TYPE_BIG);
		uim.setOnDownloadListener(onDownloadListener);
	}

	public void action(String userId)
	{
		String path=context.getExternalFilesDir(null).getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path=path+File.separator;
		}
		path=path+"userIcon/";
		iconFilePath=path+userId+".png";

		//是否已下载
		boolean downloaded=false;
		File file=new File(iconFilePath);
		if (file.exists()) {
			downloaded=true;
		}

		if (!downloaded) {            //未下载
			// Only the first rootDir passed to getInstance is kept, so later paths are ignored.
			IconDownloadThread iconDownloadThread = IconDownloadThread.getInstance(path);
			iconDownloadThread.addIcon(userId,uim);
		} else {
			saveAsMyIcon(false);
		}
	}

	/**
	 * 如果下载成功，将用户头像图片拷贝到我的头像保存的路径下
	 */
	private void saveAsMyIcon(boolean download) {
		try {
			String path=MyInfoActivity.getExternalPath(context);
			if (!path.equals(File.separator)) {
				path=path+File.separator;
			}
			path=path+"myIcon/";

			File dir=new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			path=path+LoginAction.getInstance().getLoginId()+".png";
			File f=new File(path);
			// An existing copy is overwritten after a download but kept when the icon was already
			// cached.
			if (download || !f.exists()) {
				FileInputStream fis=new FileInputStream(iconFilePath);
				try {
					FileOutputStream fos=new FileOutputStream(path);
					try {
						byte[] buf=new byte[4096];
						int l=0;
						while ((l=fis.read(buf))!=-1) {
							fos.write(buf, 0, l);
						}
					} finally {
						fos.close();
					}
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
