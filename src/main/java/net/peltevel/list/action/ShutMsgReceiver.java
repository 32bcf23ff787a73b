/*
 * Fetches the latest system message over HTTP and inserts the parsed rows into a shared static
 * message list. getLastMessage starts one fetch at a time; on a zero result code the callback
 * parses the XML, passes it to msgListInstance if set, then ends the task and clears the field.
 */
package net.peltevel.list.action;

import java.util.ArrayList;

import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.list.MessageList;

public class ShutMsgReceiver implements HttpFetchAction {
	/**
	 * Must be assigned before results arrive; while it is null, parsed rows are discarded.
	 */
	public static MessageList msgListInstance;
	private HttpFetch httpFetch = null;
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=2";
	public void getLastMessage() {
		// A fetch still held here blocks a second request.
		if(httpFetch != null) return;
		httpFetch = new HttpFetch(FETCH_URL, this, 1);
		httpFetch.setNotUserHandler(true);
		httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
		// Requests a page of a single row, so only the newest message comes back.
		httpFetch.addHeader("pageSize","1");
		httpFetch.setTitle("获取系统消息");
		httpFetch.startTask();
	}
	
	@Override
	public void doFetchAction(int requestId, int resultCode, String result) {
		if(resultCode != 0) return;
		try{
			ArrayList arr = XmlParser.readXmlData(result);
			if(arr != null && msgListInstance != null) {
				msgListInstance.insertData(arr);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		httpFetch.endTask();
		httpFetch = null;
	}
	
	public void endTask(){
		if(httpFetch != null) httpFetch.endTask();
	}
}
