/*
 * Form POST to a server-relative URL, run on its own thread, with the outcome passed to an
 * HttpPostAction along with a caller-chosen index. Callers build the request with the setters and
 * add methods, then call startTask. By default results go through a Handler on the main looper, so
 * the action runs on the UI thread; setNotUserHandler(true) calls the action directly on the
 * worker thread instead. Response header values are copied into ResponseHeader objects handed out
 * by addResponseHeader.
 */
package net.peltevel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

public class HttpDataPost {
	
	private String postUrl = null, body = null;
	private HttpPostAction action = null;
	private int actionIndex = -1;
	private String title = null;
	private boolean notUseHandler = false;
	private HttpPostThread thread = null;
	protected Handler handler = null;
	private List<String[]> params = null, headers = null;
	private ArrayList<ResponseHeader> responseHeaders = null;
	
	public HttpDataPost(String _postUrl, HttpPostAction _action, int _actionIndex) {
		action = _action;
		actionIndex = _actionIndex;
		
		// Only one leading slash is dropped, so "/fetch/a.jsp" and "fetch/a.jsp" both give
		// SERVER_URL + "fetch/a.jsp".
		if (_postUrl.startsWith("/"))
			_postUrl = _postUrl.substring(1);
		postUrl = Parameter.SERVER_URL + _postUrl;
	}
	
	/**
	 * Must be set before startTask, which reads the flag to decide whether to create the handler.
	 */
	public void setNotUserHandler(boolean _notUseHandler) {
		notUseHandler = _notUseHandler;
	}
	
	public void setBody(String _body) {
		body = _body;
	}
	
	public void setTitle(String _title) {
		title = _title;
	}
	
	protected void initHandler() {
		handler = new Handler(Looper.getMainLooper()) {
    		@Override
            public void handleMessage(Message msg) {
    			// msg.what carries SUCCESS, HTTP_FAILURE, 404 or 9, and msg.obj carries the body
    			// or the error text.
    			action.doPostAction(actionIndex, msg.what, (String)msg.obj);
    		}
    	};
	}
	
	/**
	 * Pairs keep insertion order, and duplicate names are sent as separate fields.
	 */
	public void addParamAndValue(String param, String value) {
		if (params == null) params = new ArrayList<String[]>();
		String[] pair = { param, value };
		params.add(pair);
	}
	
	public void clearParamAndValue() {
		if (params != null) params.clear();
	}
	
	public void startTask() {
		if (!notUseHandler) initHandler();
		
		thread = new HttpPostThread();
		thread.start();
	}
	
	public void addHeader(String param, String value) {
		if (headers == null) headers = new ArrayList<String[]>();
		String[] pair = { param, value };
		headers.add(pair);
	}
	
	/**
	 * The returned object is filled in place after a 200 response, so the caller keeps it and
	 * reads the value once the action has been called.
	 */
	public ResponseHeader addResponseHeader(String name) {
		ResponseHeader rh = new ResponseHeader(name);
		if (responseHeaders == null) responseHeaders = new ArrayList<ResponseHeader>();
		responseHeaders.add(rh);
		return rh;
	}
	
	public static class ResponseHeader {
		private String name = null, value = null;
		public ResponseHeader(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
	}
	
	class HttpPostThread extends Thread {
		protected void doPost() {
			int code = 0;
			InputStream input = null;
			try {
				String cookie = LoginAction.getInstance().getCookie();
				URL url = new URL(postUrl);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Accept-Charset", "utf-8");
				connection.setRequestProperty("contentType", "utf-8");
				connection.setRequestProperty("accept", "*/*");
				connection.setRequestProperty("connection", "Keep-Alive");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Custom headers are applied after the defaults, so the same name replaces a
				// default. The cookie is set afterwards and so takes precedence over a custom
				// Cookie header.
				if(headers != null) {
					for(int i = 0; i < headers.size(); i++) {
						String[] pair = headers.get(i);
						connection.setRequestProperty(pair[0], pair[1]);
					}
				}
				if (cookie != null)
					connection.setRequestProperty("Cookie", cookie);
				// Without params no body is written. Names are sent as given and only values are
				// URL-encoded, e.g. ("q","a b") and ("t","x&y") give "q=a+b&t=x%26y".
				if (params != null) {
					StringBuilder builder = new StringBuilder();
					for(int i = 0; i < params.size(); i++) {
						if (i > 0) builder.append("&");
						String[] pair = params.get(i);
						builder.append(pair[0]);
						builder.append("=");
						builder.append(URLEncoder.encode(pair[1], "utf-8"));
					}
					DataOutputStream output = new DataOutputStream(connection.getOutputStream());
					output.writeBytes(builder.toString());
					output.flush();
					output.close();
				}
				// The status is captured before the body is read because getInputStream throws for
				// error statuses, and the catch block uses it to tell 404 apart.
				code = connection.getResponseCode();
				input = connection.getInputStream();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int i;
				while((i = input.read(b)) != -1) {
					bout.write(b, 0, i);
				}
				String response = "";
				if(bout.size() > 0) {
					response = bout.toString("utf8");
				}
				// Only exactly 200 counts as success; any other status that does not throw, such
				// as 201, is reported as HTTP_FAILURE.
				if(code == 200) {
					if(responseHeaders != null) {
						for(int j = 0; j < responseHeaders.size(); j++) {
							String value = connection.getHeaderField(responseHeaders.get(j).name);
							if(value != null)
								responseHeaders.get(j).value = value;
						}
						// Cleared after copying, so a later run of this object leaves the objects
						// from this request untouched.
						responseHeaders.clear();
					}
					if (notUseHandler) {
						if (action != null)
							action.doPostAction(actionIndex, HttpPostAction.SUCCESS, response);
					} else {
						Message message = handler.obtainMessage();
						message.what = HttpPostAction.SUCCESS;
						message.obj = response;
						handler.sendMessage(message);
					}
				} else {
					if(notUseHandler) {
						if (action != null)
							action.doPostAction(actionIndex, HttpPostAction.HTTP_FAILURE, "http数据获取失败");
					} else {
						Message message = handler.obtainMessage();
						message.what = HttpPostAction.HTTP_FAILURE;
						message.obj = "http数据获取失败";
						handler.sendMessage(message);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A failure before any status was read leaves code at 0 and reports 9, while a 404
				// that makes getInputStream throw reports 404.
				int errorCode;
				if (code == 404) {
					errorCode = 404;
				} else {
					errorCode = 9;
				}
				if (notUseHandler) {
					if (action != null)
						action.doPostAction(actionIndex, errorCode, e.getMessage());
				} else {
					Message message = handler.obtainMessage();
					message.what = errorCode;
					message.obj = e.getMessage();
					handler.sendMessage(message);
				}
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void run() {
			doPost();
			
			// The end of the thread is logged only when a title was set.
			if (title != null) Log.i("test1", "数据操作线程[\""+title+"\"]已经结束");
		}
	} 
}
