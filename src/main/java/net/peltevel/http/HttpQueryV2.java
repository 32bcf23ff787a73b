/*
 * Polls the server's getmessage.jsp on a background thread, hands the response headers to other
 * parts of the app, and turns the XML body into alerts. run() loops, calling createMessage().
 * createMessage() sends the session cookie and the mobile app id, handles a session-timeout header
 * by restoring the login, forwards the msgcount, mtime and tid headers, and passes a non-blank
 * body to showMessage(). The body's <v> entries become either a toast plus a sound, when the app
 * is in front and the screen is unlocked, or badges plus one notification per entry. Static flags
 * guarded by one shared lock ensure that only one request runs at a time across all instances.
 */
package net.peltevel.http;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.peltevel.MyApplication;
import net.peltevel.NotifyManage;
import net.peltevel.Parameter;
import net.peltevel.chat.ChatMessageList;
import net.peltevel.common.NotificationUtils;
import net.peltevel.main.AndroidWebSocket;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;
import net.peltevel.main.SessionObject;
import net.peltevel.proc.ProcMainList;
import net.peltevel.push.OppoPush;
import net.peltevel.push.VivoPushReceiver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HttpQueryV2 extends Thread{
	private final String baseUrl = Parameter.SERVER_URL;
	/**
	 * One-time wait before the first poll; 30 seconds in the constructor gives 30000 here, and the
	 * value is reset to 0 after the sleep.
	 */
	private long delayMilliSecond = 0;
	private Context context = null;
	/**
	 * When set, and the last poll did not return -1, the loop waits SLEEP_INTERVAL between polls
	 * instead of 15 seconds.
	 */
	private boolean isUseWebSocket = false;
	private boolean isLoopRun = true;
	/**
	 * Passed to restoreSession when the server reports a timeout, then cleared so it is used at
	 * most once.
	 */
	private String identifyKey = null;

	/**
	 * 480000 ms is eight minutes; it serves both as the long wait between polls and as the read
	 * timeout.
	 */
	private static final int SLEEP_INTERVAL = 480000;
	/**
	 * Every instance synchronizes on this same literal, so it guards the static flags
	 * process-wide.
	 */
	private static final String locked = "locked";

	private static boolean isPostAppId = false;
	private static boolean isBackground = false;
	/**
	 * Set while a request is in flight; each return path in createMessage clears it under the
	 * lock.
	 */
	private static boolean isRunning = false;
	private static boolean isLoadAppId = false;
	/**
	 * Sent as the aid header and set to null after a successful response, so later polls omit it
	 * until setMobileAppId sets it again.
	 */
	private static String MOBILE_APPID = "NONE";

	public HttpQueryV2(Context context, int waitSeconds){
		this.context = context;
		this.delayMilliSecond = waitSeconds * 1000;
	}
	public HttpQueryV2(Context context){
		this(context, 0);
	}

	/**
	 * 加载MobileAppId：：：从全局中加载
	 * @param context
	 */
	public static void loadMobileAppId(Context context){
		// Preferences are read only on the first call in the process; an empty stored value keeps
		// the current id.
		if (!isLoadAppId) {
			isLoadAppId = true;

			SharedPreferences sp = context.getSharedPreferences("peltevel", Context.MODE_PRIVATE);
			String mobile = sp.getString("_MOBILE_APPID_", "");
			if (mobile != null && !"".equals(mobile)) {
				MOBILE_APPID = mobile;
			}
		}
	}
	private static void saveMobileAppId(String appId){
		SharedPreferences sp = MyApplication.getContext().getSharedPreferences("peltevel", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("_MOBILE_APPID_", appId);
		// apply() writes the preference asynchronously.
		editor.apply();
	}
	public static void setMobileAppId(final String appId){
		MOBILE_APPID = appId;
		saveMobileAppId(appId);

		// Only while logged in: after 5 seconds, one poll is made if no polling thread has started
		// yet (isPostAppId is still false).
		if (MainPageActivity.mainPage != null && MainPageActivity.isAuth){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 延迟5秒，然后再发送
					try{ Thread.sleep(5000l);}catch (Exception ex){}
					if (MOBILE_APPID != null && !isPostAppId){
						if (MainPageActivity.mainPage != null && MainPageActivity.isAuth){//当已经在登录状态中的时候，才会发送信息
							new HttpQueryV2(MyApplication.getContext()).createMessage();
						}
					}
				}
			}).start();
		}
	}

	public void setUseWebSocket() {
		this.isUseWebSocket = true;
	}

	public void setLoopRun(boolean isLoopRun){
		this.isLoopRun = isLoopRun;
	}


	public static synchronized void setBackground(boolean isBack){
		isBackground = isBack;
	}

	public Context getContext(){
		return context;
	}

	public void run() {
		// Marks that a polling thread exists, which stops setMobileAppId's delayed one-off poll.
		if (!isPostAppId){
			synchronized (locked){
				isPostAppId = true;//设置是否发扬移动APPID到
			}
		}

		if (delayMilliSecond > 0){
			try {
				Thread.sleep(delayMilliSecond);
				delayMilliSecond = 0;
			}catch (Exception e){}
		}

		int ret = 0;
		// With a network, a poll is made only if the session is authenticated; otherwise ret keeps
		// its previous value. A single-pass thread (isLoopRun false) still waits in 15-second
		// steps until the network is up before exiting.
		while (true) {
			if(isNetworkConnected()){
				if(SessionObject.getInstance().isAuth()){

					ret = createMessage();

				}

				if (!isLoopRun){
					break;//不用循环执行
				}

				try {
					if (isUseWebSocket && ret != -1){
						Thread.sleep(SLEEP_INTERVAL);
					}else {
						Thread.sleep(15000);
					}
				} catch (Exception exp){}
			}else{
				try {
					Thread.sleep(15000);
				} catch (Exception exp){}
			}
		}
	}

	/**
	 * Returns false when there is no context or no active network.
	 */
	public boolean isNetworkConnected(){
		if (context != null){
			ConnectivityManager connectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null){
				return networkInfo.isAvailable();
			}
		}
		
		return false;
	}

	public void setIdentifyKey(String key){
		identifyKey = key;
	}

	/**
	 *
	 * @return -1：表示请求失败；
	 */
	public int createMessage(){
		synchronized (locked){
			if (isRunning) {
				return 1;
			}
			isRunning = true;
		}

		HttpURLConnection urlConn = null;
		int timeout = 3000;
		BufferedReader bufferedReader = null;

		String line, xmlString = "";
		String url;

		// This reads the static field set through setBackground, not the isBackground() method, to
		// choose the b=1 query.
		if (isBackground){
			url = baseUrl + "getmessage.jsp?b=1";
		}else{
			url = baseUrl + "getmessage.jsp";
		}

		try {
			URL sendurl = new URL(url);

			urlConn = (HttpURLConnection)sendurl.openConnection();
			urlConn.setConnectTimeout(timeout);
			urlConn.setReadTimeout(SLEEP_INTERVAL);
			urlConn.setRequestMethod("GET");
			urlConn.setDoOutput(true);

			String cookie = SessionObject.getInstance().getCookie();
			if (cookie != null){
				urlConn.setRequestProperty("Cookie", cookie);
			}
			urlConn.setRequestProperty("msg", "1");
			if (MOBILE_APPID != null){
				urlConn.setRequestProperty("aid", MOBILE_APPID);
			}

			// Reading a header sends the request, so all request properties must be set before
			// this line.
			String timeouts = urlConn.getHeaderField("timeout");
			if ("1".equals(timeouts)) {//超时时间到

				// 重新登录
				LoginAction loginAction = LoginAction.getInstance();
				int ret = loginAction.restoreSession(identifyKey);

				identifyKey = null;
				urlConn.disconnect();

				// Non-negative restore results become 10000; negative ones are returned unchanged.
				if (ret >= 0){
					ret = 10000;
				}
				synchronized (locked){
					isRunning = false;
				}
				return ret;
			}

			// The status value is ignored; for an error status getInputStream throws, which leads
			// to the -1 path.
			urlConn.getResponseCode();

			// The body is decoded as GBK, and lines are joined without separators.
			bufferedReader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), "gbk"));
			StringBuilder sb = new StringBuilder("");
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			bufferedReader.close();

			xmlString = sb.toString();

			// 待处理的信息
			String msgcount = urlConn.getHeaderField("msgcount");
			if (msgcount != null){
				MainPageV2 mainPage = MainPageV2.getInstance();
				if (mainPage != null) {
					mainPage.setDigitAlert(msgcount);
				}
			}

			// 表示已经发送过MobileAppid了
			MOBILE_APPID = null;

			String mtime = urlConn.getHeaderField("mtime");

			// With mtime, the last message time is updated. Without it, the inbox is cleared only
			// in the foreground.
			if (mtime != null) {
				ChatMessageList.setLastMessageTime(mtime, true);
			}else if (!isBackground){//只有前端才能删除，否则会造成业务消息移除，影响推送
				ChatMessageList.removeMessageInbox();
			}

			String taskInfo = urlConn.getHeaderField("tid");
			// A tid that is not a number is ignored.
			if (taskInfo != null) {//有新的待处理信息
				try {
					long tid = Long.parseLong(taskInfo);

					ProcMainList.newTaskInstance(tid);
				} catch (Exception ex){}
			}
		} catch (Exception ex) {
			// Any failure notifies the websocket and returns -1, which makes run() retry after 15
			// seconds.
			AndroidWebSocket.notifyValidConnect();

			synchronized (locked) {
				isRunning = false;
			}
			return -1;
		}finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
					bufferedReader = null;
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}

		// isRunning stays set while the alerts are shown, so no other poll starts until they
		// finish.
		if (xmlString != null && !xmlString.trim().equals("")){
			showMessage(xmlString);
		}
		
		synchronized(locked){
			isRunning = false;
		}
		
		return 1000;
	}
	
	/**
	 * Each <v> element under the root holds text split at its first comma; for example "A,hi,
	 * there" becomes ["A", "hi, there"]. The method returns null when there are no <v> elements or
	 * parsing fails. A <v> without a comma throws inside the loop, so the array is returned with
	 * its later rows left null.
	 */
	private String[][] getMessage(String strXml){
		
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明，防止外部实体注入（不支持该特性的解析器忽略）
		try {
			// Parsers that do not support this feature throw, and that exception is ignored.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch(Exception ex){}
		DocumentBuilder builder;
		String[][] ret = null;
		
		try {
			InputSource inputSource = new InputSource(new StringReader(strXml));
			builder = f.newDocumentBuilder();
			Document doc = builder.parse(inputSource);

			Element rootElement = doc.getDocumentElement();
			
			NodeList nodeList = rootElement.getElementsByTagName("v");
			if (nodeList.getLength() > 0)
				ret = new String[nodeList.getLength()][2];

			for (int i=0; i<nodeList.getLength(); i++)
			{
				Element element = (Element)nodeList.item(i);
				String value = element.getTextContent();
				
				int start = value.indexOf(",");
				
				ret[i][0] = value.substring(0, start);
				ret[i][1] = value.substring(start + 1);
			}
		}catch(Exception ex){}
		
		return ret;
	}
	
	/**
	 * Returns true when there is no main page or when the app's process is not at foreground
	 * importance.
	 */
	public static boolean isBackground(){
		MainPageV2 mainPage = MainPageV2.getInstance();
		if (mainPage == null){
			return true;
		}

		Context ctx = mainPage.getContext().getApplicationContext();
		
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (appProcess.processName.equals(ctx
						.getApplicationInfo().processName)) {
					return false;
				}
			}
		}
		return true;
	}

	public void showMessage(String strXml){
		String[][] datas = getMessage(strXml);
		
		androidAlert(datas);
	}

	/**
	 * 华为是否需要设置角标
	 * @return
	 */
	private static boolean isHuaweiBadge(){
		try{
			PackageInfo packageInfo = MyApplication.getContext().getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
			if (packageInfo.versionCode >= 63029) {
				return true;
			}else {
				return false;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * android提醒信息
	 * @param datas
	 */
	public void androidAlert(String[][] datas){
		if (datas == null) return;
		
		// A partial wake lock keeps the CPU running while alerting and is released in finally,
		// even after an exception.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakelock");
		wakeLock.acquire();
		try {
        
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inKeyguardRestrictedInputMode = km.inKeyguardRestrictedInputMode();
        boolean keyguardUnlocked = !inKeyguardRestrictedInputMode;
		
		// 是否在后台
		if (!isBackground()// 在前端运行
				&& keyguardUnlocked){// 且没有锁屏
			MainPageV2 mainPage = MainPageV2.getInstance();
			if (mainPage != null) {
				// Only the text of the last entry is toasted.
				mainPage.toast(datas[datas.length-1][1]);
			}
			
			Uri notification = RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(MyApplication.getContext(), notification);
			ringtone.play();
		}else{

			// 华为特殊处理：：设置角标
			showBadge();

			// vivo角标
			if (VivoPushReceiver.isVivo()){
				VivoPushReceiver.setBadge(MyApplication.getContext(), 1);
			}else if (OppoPush.isOppo()){
				OppoPush.setBadge(MyApplication.getContext(), 1);
			}
			
			// 点亮屏幕
			NotifyManage.wakeUpAndUnlock(context, 1);
			
			try{
				NotificationUtils notificationUtils =
						new NotificationUtils(context);

				// One notification is sent per entry; an exception stops the remaining ones and is
				// logged.
				for (int i = 0; i < datas.length; i++){
					String tag = null;
					if (datas[i].length > 2){
						tag = datas[i][2];
					}

					notificationUtils.sendNotification(datas[i][0], datas[i][1], tag);
				}

			}catch(Exception ex){
				Log.e("test1", ex.getMessage());
			}
		}
		} finally {
			wakeLock.release();
		}
	}

	/**
	 * Sets the launcher badge to 1 through its content provider and records it in
	 * MyApplication.isHaveBadge under MyApplication.lock; failures are ignored.
	 */
	public static void showBadge(){
		if (isHuaweiBadge()){
			try {
				Bundle bundle = new Bundle();
				bundle.putString("package", "net.peltevel");//你自己的包名
				bundle.putString("class", "net.peltevel.activity.StartActivity");//启动页
				bundle.putInt("badgenumber", 1);//要显示的数字
				MyApplication.getContext().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);

				synchronized(MyApplication.lock) {
					MyApplication.isHaveBadge = true;
				}
			}catch (Exception ex){}
		}
	}
}
