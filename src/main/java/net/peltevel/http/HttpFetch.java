/*
 * Polls a URL built from Parameter.SERVER_URL on a background thread and hands each result code
 * and body or error text to an HttpFetchAction. Callers set the URL, POST parameters, request
 * headers, wanted response headers, timeout, encoding and mode, then call startTask;
 * HttpFetchThread reads those fields again on every request. Results go through a main-looper
 * Handler unless setNotUserHandler(true), in which case the callback runs on the fetch thread. The
 * fetch mode decides whether the thread stops after a success, keeps polling every sleepSecond
 * milliseconds, or parks after each success until doResume or endTask wakes it.
 */
package net.peltevel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

/**
 * 数据提取类
 * 根据设置的链接地址定时提取数据，或者根据需要从服务器获取数据
 */
public class HttpFetch {
    
    //获取数据后，执行完操作后就结束线程
    public static final int END_AFTER_FETCH = 0;
    //获取数据后，继续提取下一组数据
    public static final int CONTINUE_AFTER_FETCH = 1;
    //获取数据后，不关闭线程，等待resume命令后继续提取数据
    public static final int WAIT_AFTER_FETCH = 2;

    /**
     * Default gap between fetches in milliseconds, and the minimum kept in CONTINUE_AFTER_FETCH
     * mode.
     */
    private static final int DEFAULT_SLEEP = 5000;
    
    private String fetchUrl = null;
    private HttpFetchAction action = null;
    /**
     * Passed back unchanged as the requestId of every doFetchAction call, so one action can serve
     * several fetchers.
     */
    private int actionIndex = -1;

    private String title = null; //给url取个名称

    private int sleepSecond = DEFAULT_SLEEP;
    /**
     * One of END_AFTER_FETCH, CONTINUE_AFTER_FETCH or WAIT_AFTER_FETCH; the thread reads it after
     * each successful response.
     */
    private int fetchMethod = 0;
    
    private HttpFetchThread thread = null;
    private boolean notUseHandler = false;  //是否不使用handler来通信

    //新线程的消息转发
    protected Handler handler = null;
  
    /**
     * Applied once by run before the first fetch.
     */
    private long startDealyMillis = 0;  //启动延迟多少毫秒
    private String encoding = "utf-8";
    private List<String[]> params = null;  //post的参数对
    private List<String[]> headers = null;  //http头
    private ArrayList<ResponseHeader> responseHeaders = null;  //返回的http头中的数据，
    private int connectionTimeout = 3000;  //连接超时设置

    public HttpFetch(String url, HttpFetchAction action, int contextDataType){
        this.action = action;
        this.actionIndex = contextDataType;
        String theUrl;
        // Drops one leading slash, so "/list" and "list" both become SERVER_URL + "list".
        if(url.startsWith("/")) theUrl = url.substring(1);
        else theUrl = url;
        fetchUrl = Parameter.SERVER_URL+theUrl;
    }
    
    /**
     * 更换提取数据的url地址
     * @param url
     */
    public void changeFetchUrl(String url){
    	// Unlike the constructor, no leading slash is stripped; the running thread uses the new
    	// URL on its next request.
    	fetchUrl = Parameter.SERVER_URL+url;
    }
    
    /**
     * 必须是大于1s,后台两次提取的间隔:以毫秒为单位
     */
    public void setSleepSecond(int seconds){
        // Values of 1000 or less are ignored. In CONTINUE_AFTER_FETCH mode anything under
        // DEFAULT_SLEEP is raised to it, so setSleepSecond(2000) there yields 5000.
        if(seconds>1000) sleepSecond = seconds;
        if(fetchMethod==HttpFetch.CONTINUE_AFTER_FETCH && sleepSecond<DEFAULT_SLEEP) sleepSecond = DEFAULT_SLEEP;
    }
    
    //设置获取方式
    public void setFetchMethod(int fetchMethod){
    	// Wait mode forces a 100 ms gap and overwrites any earlier setSleepSecond, so call
    	// setSleepSecond afterwards to change it; the wait for doResume is what paces this mode.
    	if(fetchMethod==HttpFetch.WAIT_AFTER_FETCH){
    		sleepSecond = 100;
    	}else if(fetchMethod==HttpFetch.CONTINUE_AFTER_FETCH){
    		if(sleepSecond<DEFAULT_SLEEP) sleepSecond = DEFAULT_SLEEP;
    	}else {
    		this.fetchMethod = HttpFetch.END_AFTER_FETCH;
    	}
    	this.fetchMethod = fetchMethod;
    }
    
    /**
     * 设置数据提取的说明
     * @param title
     */
    public void setTitle(String title){
    	this.title = title;
    }
    
    public void setNotUserHandler(boolean notUseHandler){
        this.notUseHandler = notUseHandler;
    }
    
    protected void initHandler(){
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread; msg.what carries the result code and msg.obj the body
                // or error text.
                action.doFetchAction(actionIndex,msg.what, (String) msg.obj);
            }
        };
    }
    
    /**
     * 在不终止线程时，等待下次继续数据获取
     */
    public void doResume(){
    	// Wakes only the current thread. If it has not yet reached wait(), it skips the next
    	// wait instead.
    	if(thread==null) return;
    	synchronized (thread) {
			while(true){
				try{
					// resumed is set under the thread's monitor, the same one the wait loop in
					// getXmlDataFromServer holds while checking it.
					thread.resumed = true;
					thread.notify();
					break;
				}catch(Exception e){
					
				}
			}
		}
    }
    
    public void startTask(){
        startTask(0);
    }

    /**
     * The handler must exist before the thread starts, because the thread posts through it. A
     * previous thread is flagged to end and woken from any wait, so a request already in progress
     * can still deliver one more result.
     */
    public void startTask(int startDealyMillis){
        this.startDealyMillis = startDealyMillis;
        if(!notUseHandler) initHandler();
        if(thread!=null){
            thread.isEnd = true;
            synchronized (thread) {
                thread.notify();
            }
        }
        // The new thread reads this object's fields at each request rather than a snapshot, so
        // later setter calls affect the next fetch.
        thread = new HttpFetchThread();
        thread.start();
    }
    
    //停止数据提取线程
    public void endTask(){
        // The flag is checked only before and after a fetch. A running request or sleep finishes
        // first, and a thread parked in wait() is woken and exits.
        if(thread!=null){
            thread.isEnd = true;
            synchronized (thread) {
                thread.notify();
            }
        }
    }
    
    /**
     * 添加post方式的参数，循环调用添加
     * @param key
     * @param value
     */
    public void addParamAndValue(String key,String value){
        if(params==null) params = new ArrayList<String[]>();
        params.add(new String[]{key,value});
    }

    /**
     * 移除指定的post参数
     * @param key
     */
    public void removeParam(String key){
        if(params==null) return;
        for(int i=0; i<params.size();i++){
            String[] kv = params.get(i);
            // Only the first pair with this key is removed; addParamAndValue accepts duplicate
            // keys.
            if(kv[0].equals(key)){
                params.remove(i);
                return;
            }
        }
    }
    
    /**
     * 清除post参数
     */
    public void clearParams(){
    	// The empty list still makes the next fetch a POST with an empty body; removeParams is
    	// what returns to GET.
    	if(this.params!=null) this.params.clear();
    }

    //移除url的参数
    public void removeParams(){
        if(this.params==null) return;
        this.params.clear();
        // Setting params to null is what switches getXmlDataFromServer back to GET.
        this.params = null;
    }
    
    /**
     * 设置url连接的编码格式
     * @param encoding
     */
    public void setEncoding(String encoding){
    	this.encoding = encoding;
    }
    
    /**
     * 客户端添加请求头
     * @param name
     * @param value
     */
    public void addHeader(String name,String value){
    	if(headers==null) headers = new ArrayList<String[]>();
    	headers.add(new String[]{name,value});
    }
    
    public void removeHeader(String name){
    	if(headers==null) return;
    	for(int i=0; i<headers.size();i++){
    		String[] kv = headers.get(i);
    		if(kv[0].equals(name)){
    			// Only the first header with this name is removed.
    			headers.remove(i);
    			break;
    		}
    	}
    }

    /**
     * 获取返回的http头
     */
    public static class ResponseHeader{
    	private String name = null;
    	private String value = null;
    	
    	/**
    	 * Only addResponseHeader creates entries; value stays null until a 200 response carries
    	 * the header.
    	 */
    	private ResponseHeader(String name){
    		this.name = name;
    	}
    	
    	public String getName(){
    		return name;
    	}
    	
    	public String getValue(){
    		return value;
    	}
    }
    
    /**
     * 添加希望获取的返回http头
     */
    public ResponseHeader addResponseHeader(String headerName){
    	// Keep the returned object to read the value, because the list itself is cleared after the
    	// next successful fetch.
    	ResponseHeader rh = new ResponseHeader(headerName);
    	if(responseHeaders==null) responseHeaders = new ArrayList<ResponseHeader>();
    	responseHeaders.add(rh);
    	return rh;
    }
    
    /**
     * 设置连接服务器的超时时间
     */
    public void setConnectionTimeout(int millis){
    	// Values under 1000 ms are ignored. This sets only the connect timeout; no read timeout is
    	// set on the connection.
    	if(millis<1000) return;
    	connectionTimeout = millis;
    }

    /**
     * 提取数据的线程
     */
    class HttpFetchThread extends Thread{
    	/**
    	 * volatile because endTask and startTask set it from another thread while run reads it
    	 * outside any lock.
    	 */
    	private volatile boolean isEnd = false;  //是否关闭线程
    	/**
    	 * Guarded by this thread's monitor; set by doResume and reset after each wait.
    	 */
    	private boolean resumed = false;

        /**
         * Performs one request and reports it to the action. Returns 0 after a 200, when already
         * ended, or when the request failed before any status arrived; otherwise returns the HTTP
         * status, which run uses to back off.
         */
        protected int getXmlDataFromServer(){
        	if(isEnd) return 0;
        	int responseCode = 0;
            InputStream is = null;
            try {
            	// The login cookie is read fresh for every request, so a new session applies
            	// without restarting the thread.
            	String cookie = LoginAction.getInstance().getCookie();
                URL url = new URL(fetchUrl);
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                huc.setConnectTimeout(connectionTimeout);
                // Custom headers go first; the POST branch then sets its fixed headers, which
                // overwrite a custom header with the same key.
                if(headers!=null){
                	for(int i=0; i<headers.size(); i++){
                		String[] header = headers.get(i);
                		huc.setRequestProperty(header[0],header[1]);
                	}
                }
        		// A null params list means GET; any non-null list, even an empty one, means POST.
        		if(params==null){
        			//get方式提取
            		huc.setRequestMethod("GET");
            		if(cookie!=null) huc.setRequestProperty("Cookie",cookie);
            	}else{
            		//post方式提取
            		huc.setRequestMethod("POST");
            		//setting the request cookie to post
            		if(cookie!=null) huc.setRequestProperty("Cookie", cookie);
            		huc.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");// post方式提交发送的数据类型
            		// Accept-Charset stays utf-8 even when the encoding field is changed.
            		huc.setRequestProperty("Accept-Charset", "utf-8");   //设置客户端能够支持的字符编码
            		huc.setRequestProperty("contentType", "utf-8");
            		huc.setRequestProperty( "accept","*/*");
            		huc.setRequestProperty("connection", "Keep-Alive");
                    huc.setDoOutput(true);
                    huc.setDoInput(true);

            		//读取post的参数
                    if(params!=null){
	                	StringBuilder sb = new StringBuilder();
	                	for(int i=0; i<params.size();i++){
	                		if(i>0) sb.append("&");
	                		String[] kv = params.get(i);
	                		sb.append(kv[0]);
	                		sb.append("=");
	                		// Only values are URL-encoded, using the encoding field; keys are
	                		// appended as given. Pairs [a,1] and [b,x y] produce a=1&b=x+y.
	                		sb.append(URLEncoder.encode(kv[1],encoding));
	                	}
	                	//写入post参数
	                	//Send request
	                    DataOutputStream wr = new DataOutputStream (huc.getOutputStream());
	                    wr.writeBytes(sb.toString());
	                    wr.flush();
	                    wr.close();
                    }
            	}
              
            	//写入post参数之后，获取网页返回的结果
            	responseCode = huc.getResponseCode();
                is =  huc.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count = 0;
                while ((count = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                String xmlData = "";
                if (baos.size() > 0) {
                    // The body is decoded with the same encoding used for the parameters; a body
                    // of zero bytes is delivered as an empty string.
                    xmlData = baos.toString(encoding);
                }
                if(responseCode==HttpURLConnection.HTTP_OK){  //返回操作是否成功
                	if(responseHeaders!=null){
                		for(int i=0; i<responseHeaders.size(); i++){
                			String value = huc.getHeaderField(responseHeaders.get(i).name);
                			if(value!=null) responseHeaders.get(i).value = value;
                		}
                		// Cleared after filling, so headers are captured from one successful
                		// response only; register them again to capture them on a later fetch.
                		responseHeaders.clear();
                	}
                	// In END_AFTER_FETCH mode a 200 sets isEnd; after a failure it stays false, so
                	// run retries.
                	if(fetchMethod==HttpFetch.END_AFTER_FETCH) isEnd = true;
                	if(notUseHandler){
                        // Without the handler the callback runs on this background thread.
                        if(action!=null) action.doFetchAction(actionIndex,HttpFetchAction.SUCCESS,xmlData);
                    }else{
                		Message message = handler.obtainMessage();
                        message.what = HttpFetchAction.SUCCESS;
                        message.obj = xmlData;
                        handler.sendMessage(message);
                	}
                }else{
                	// Reached for non-200 statuses that still return a stream, such as 204.
                	if(notUseHandler){
                        if(action!=null) action.doFetchAction(actionIndex,HttpFetchAction.HTTP_FAILURE,"http数据获取失败");
                    }else{
            			Message message = handler.obtainMessage();
                        message.what = HttpFetchAction.HTTP_FAILURE;
                        message.obj = "http数据获取失败";
                        handler.sendMessage(message);
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();
                int errorCode;
                // Timeouts take precedence; otherwise responseCode, still 0 if no status arrived,
                // decides between ERROR and NO_RESOURCE.
                if(e instanceof SocketTimeoutException){
                	errorCode = HttpFetchAction.CONNECTION_TIMEOUT;
                }else{
                	if(responseCode!=HttpURLConnection.HTTP_NOT_FOUND){
                    	errorCode = HttpFetchAction.ERROR;
                    }else{
                    	errorCode = HttpFetchAction.NO_RESOURCE;
                    }
                }
                if(notUseHandler){
                    if(action!=null) action.doFetchAction(actionIndex,errorCode,e.getMessage());
                }else{
            		Message message = handler.obtainMessage();
                    message.what = errorCode;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
            	}
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // Waits only after a 200 in wait mode. Interrupts are swallowed and the wait resumes,
            // so only doResume or ending the task releases it.
            if(responseCode==HttpURLConnection.HTTP_OK && fetchMethod==HttpFetch.WAIT_AFTER_FETCH){
            	//处理完毕之后要wait
            	synchronized (this) {
					// Loops until doResume sets resumed or endTask sets isEnd; a flag set before
					// this point skips the wait.
					while(!resumed && !isEnd){
						try{
							wait();
						}catch(Exception e){
							
						}
					}
					// Reset so the next successful fetch waits again.
					resumed = false;
				}
            	return 0;
            }else{
            	// Example: a 500 returns 500 and run sleeps 5000 ms; a connect timeout leaves
            	// responseCode 0 and returns 0, so run sleeps sleepSecond instead.
            	if(responseCode!=HttpURLConnection.HTTP_OK) return responseCode;
            	else return 0;
            }
        }

        @Override
        public void run() {
            // An interrupted delay just starts fetching early.
            if(startDealyMillis>0){
                try {
                    Thread.sleep(startDealyMillis);
                }catch (Exception e){
                    //中断时继续提取
                }
            }
        	while(true){
        		int response = getXmlDataFromServer();
                // Checked right after the fetch, so a success in END_AFTER_FETCH mode or an
                // endTask call exits without sleeping.
                if(isEnd) break;
        		try {
        			// A non-zero value is an HTTP status other than 200, which waits a fixed 5000
        			// ms whatever sleepSecond is.
        			if(response==0) Thread.sleep(sleepSecond);
        			else Thread.sleep(5000); //服务器出现异常，防止大量无效访问
				} catch (Exception e) {
					//中断时继续提取
				}
        	}
        }
    }

}
