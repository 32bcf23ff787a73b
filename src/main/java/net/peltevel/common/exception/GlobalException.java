/*
 * Process-wide uncaught exception handler, reached as a singleton. It captures a crash's stack
 * trace and sends it with the login cookie to the server's errorpost.jsp. It also shows a toast,
 * then hands the crash on to the handler that was installed before it. That earlier handler is
 * read when the static instance is built, so it holds whatever handler was set at that point.
 */
package net.peltevel.common.exception;

import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

public class GlobalException implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();// 系统默认
	private static final GlobalException myCrashHandler = new GlobalException();// CrashHandler实例
	/**
	 * Set by uncaughtException before the upload thread starts; postToServer writes it as the
	 * request body.
	 */
	private byte[] errorData = null;// 异常数据

	private GlobalException() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static synchronized GlobalException getInstance() {
		return myCrashHandler;
	}

    public void uncaughtException(Thread thread, Throwable throwable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(baos);
        throwable.printStackTrace(printStream);
        try {
        	errorData = baos.toByteArray();
        	// Upload and toast run on a new thread. Looper.prepare is needed because a toast must
        	// be shown from a thread with a Looper, and loop keeps that thread running so the
        	// toast displays.
        	new Thread() {
            	public void run() {
            		postToServer();
            		Looper.prepare();
            		Toast.makeText(MyApplication.getContext(), "\n程序出现异常，即将退出\n", Toast.LENGTH_LONG).show();
            		Looper.loop();
            	}
        	}.start();
        } catch (Exception e) {}

        // The 5 second sleep gives the upload thread time to send the report and show the toast
        // before the earlier handler runs. With no earlier handler, neither the wait nor the
        // delegation happens.
        if (mDefaultHandler != null) {
        	try {
        		Thread.sleep(5000);
        	} catch (Exception e) {}
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
    
    private String postToServer() {
		String urlStr = Parameter.SERVER_URL+"fetch/errorpost.jsp";  
		HttpURLConnection con = null;    
	    OutputStream out = null;
		try {  
			URL url = new URL(urlStr);
	        con = (HttpURLConnection) url.openConnection(); 
			con.setConnectTimeout(10000);    
			String cookie = LoginAction.getInstance().getCookie();
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie); 
	        con.setRequestMethod("GET");     
			con.setDoOutput(true);    
	        out = con.getOutputStream();		
			out.write(errorData);
			//获取相应内容
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(con.getInputStream(),"utf8"));
			StringBuilder builder = new StringBuilder("");
			String str = null;
			while((str = reader.readLine()) != null) {
				builder.append(str);
			}
			reader.close();
			return builder.toString();
		} catch (Exception e) {    
			e.printStackTrace();    
			// Any failure returns "1" instead of a response body.
			return "1";
		}  finally {
			if (out != null) {
				try {out.close();} catch(Exception e){}
			}
		}	    	
	}

}
