package net.peltevel.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

public class IconDownloadThread {
	private String fileUrl=null;
	//待下载列表
	private ArrayList<String> todoIcons=new ArrayList<String>();
	/**
	 * With a single thread, queued tasks run one after another, never in parallel.
	 */
	private ExecutorService eService = Executors.newSingleThreadExecutor();
	/**
	 * This is a shared singleton. The first non-null rootDir passed to getInstance sticks, and
	 * later paths are ignored.
	 */
	private static IconDownloadThread instance=new IconDownloadThread();
	protected String rootDir=null;
	//正在下载的列表，下载成功后移除
	private Hashtable<String, String> dones=new Hashtable<String, String>();
	// The manager that queued each id. The task that downloads the id tells it.
	private Hashtable<String, UserIconManage> owners=new Hashtable<String, UserIconManage>();
	
	public static IconDownloadThread getInstance(String rootDir){
		if (instance.rootDir==null) {
			instance.rootDir=rootDir;
		}
		return instance;
	}
	
	public IconDownloadThread() {
		// The icon id is appended to this URL without encoding.
		fileUrl=Parameter.SERVER_URL+"fetch/icondownload.jsp?id=";
	}

	public void addIcon(String iconId,UserIconManage uim){
		if (iconId==null) {
			return;
		}
		
		//防止重复通知下载
		if (dones.containsKey(iconId)) {
			return;
		}
		//避免重复添加
		synchronized (todoIcons) {
		if (todoIcons.size()>0) {
			for (int i = 0; i < todoIcons.size(); i++) {
				if (iconId.equals(todoIcons.get(i))) {
					return;
				}
			}
		}
		
			todoIcons.add(iconId);
			owners.put(iconId, uim);
		}
		
		// Every add queues a task, but each task drains the whole list. Later tasks can find it
		// empty, exit with dsb null, and send no notification; the task that downloads their ids
		// tells their managers instead.
		RunThread r=new RunThread(uim);
		eService.execute(r);
	}
	//新头像产生并换新文件名时，删除上一版的老文件
	private void deletePrevoisIcon(String iconId){
		if(iconId.indexOf("_")==-1){
			return;
		}
		
		// The part after the first "_" must be an integer. For example, "a_3" deletes "a_2.png"
		// and "a_1.png" under rootDir and keeps the new "a_3.png".
		int iconCount = Integer.parseInt(iconId.substring(iconId.indexOf("_")+1));
		String stiDomainMemberIndex = (iconId.substring(0,iconId.indexOf("_")+1));
		for(int i=iconCount-1;i>0;i--){
			File f = new File(rootDir+stiDomainMemberIndex+Integer.toString(i)+".png");
			if(f.exists()){
				f.delete();
			
			}
		}
	}
	
	private class RunThread implements Runnable{
		private UserIconManage userIconManage=null;
		
		public RunThread(UserIconManage uim)
		{
			this.userIconManage=uim;
		}
		
		@Override
		public void run() {
			//是否下载成功
			int success=-1;
			//下载成功的头像ID列表
			StringBuilder dsb=null;
			
			do {
				if (todoIcons.size()<=0) {
					break;
				}
				if (todoIcons.size()==0) 
					break;

				if (dsb==null) {
					dsb=new StringBuilder();
				}
				HttpURLConnection httpUrl=null;
				String iconId=null;
				try {
					synchronized (todoIcons) {
						if (todoIcons.size()>0) {
							iconId=todoIcons.get(0);
							todoIcons.remove(0);
							
							//加入已完成列表
							dones.put(iconId, iconId);
						}else{
							iconId=null;
						}
					}

					if (iconId==null) {
						success=-1;
						break;
					}
					
					URL url=new URL(fileUrl+iconId);
					httpUrl=(HttpURLConnection) url.openConnection();
					httpUrl.setConnectTimeout(5000);
					
					String cookie=LoginAction.getInstance().getCookie();
					if (cookie!=null) {
						httpUrl.setRequestProperty("Cookie",cookie);
					}

					InputStream in=httpUrl.getInputStream();

					byte buf[]=new byte[4096];

					int responseCode=httpUrl.getResponseCode();

					int size=0;

					if( responseCode == HttpURLConnection.HTTP_OK )
					{
						ByteArrayOutputStream fs=new ByteArrayOutputStream();
						int n=-1;
						while((n=in.read(buf))!=-1){
							fs.write(buf,0,n);
						}

						size=fs.size();
						
						// An empty body counts as "no such image" (success=1) and is not retried.
						// The id stays in dones, so addIcon ignores it until dones is cleared.
						if (size>0) {
							File dir=new File(rootDir);
							if (!dir.exists()) {
								dir.mkdirs();
							}

							// The new file is written before older versions are deleted.
							FileOutputStream os=new FileOutputStream(rootDir+iconId+".png");
							
							//成功列表
							if (dsb.length()>0) {
								dsb.append(",");
							}
							dsb.append(iconId);
							//移除下载已完成列表
							dones.remove(iconId);

							byte mbuf[]=fs.toByteArray();
							os.write(mbuf);
							os.close();
							
							//删除前一个文件
							deletePrevoisIcon(iconId);
						}
					}

					if (responseCode==HttpURLConnection.HTTP_OK) {
						if (size>0) {
							success=0;
						}else{
							success=1;//无此图片
						}
					}else{
						success=-1;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					success=-1;
				} catch (IOException e) {
					e.printStackTrace();
					success=-1;
				} catch (Exception e) {
					e.printStackTrace();
					success=-1;
				}finally{
					if (httpUrl!=null) {
						httpUrl.disconnect();
						httpUrl=null;
					}
					
					// The 2-second pause happens after a failure or when more ids wait. The re-add below comes
					// after this check.
					if (success==-1 || todoIcons.size()>0) {
						try {
							Thread.sleep(2000);
						} catch (Exception e2) {
						}
					}
				}
				
				//不成功再加入下载列表
				if (success==-1) {
					if (iconId!=null) {
						synchronized (todoIcons) {
							todoIcons.add(iconId);
						}
					}
				}
			} while (true);
		
			// dones is trimmed only at the end of a run, and only once it holds more than 20 ids.
			if (dones.size()>20) {
				dones.clear();
			}
			
			if (dsb!=null) {
				// success reflects only the last id handled. If nothing was saved, split yields a
				// single empty string. The managers of the downloaded ids are told too, once each,
				// with the same ids.
				String[] ids=dsb.toString().split(",");
				userIconManage.notifyEnd(success,ids);
				ArrayList<UserIconManage> told=new ArrayList<UserIconManage>();
				told.add(userIconManage);
				for (int i = 0; i < ids.length; i++) {
					UserIconManage owner=owners.remove(ids[i]);
					if (owner!=null && !told.contains(owner)) {
						told.add(owner);
						owner.notifyEnd(success,ids);
					}
				}
			}
		}
	}	
}
