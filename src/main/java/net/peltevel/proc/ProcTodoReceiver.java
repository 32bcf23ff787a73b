/*
 * Fetches one record from a fixed server path and passes the parsed rows to the shared static
 * ProcTodoList, if one is set. getLastMessage starts a fetch only while no fetch is held, and
 * doFetchAction ends and clears it so a later call can start another.
 */
package net.peltevel.proc;

import java.util.ArrayList;

import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;

public class ProcTodoReceiver implements HttpFetchAction {
	private static final String FETCH_URL = "fetch/loaddata.jsp?idx=1";

	public static ProcTodoList procTodoInstance = null;

	private HttpFetch httpFetch = null;

	public void getLastMessage() {
		if (this.httpFetch == null) {
			this.httpFetch = new HttpFetch(FETCH_URL, this, 1);
			this.httpFetch.setNotUserHandler(true);
			this.httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
			this.httpFetch.addHeader("pageSize", "1");
			this.httpFetch.setTitle("获取系统消息");
			this.httpFetch.startTask();
		}
	}
	@Override
	public void doFetchAction(int thisId, int callReturn, String fetchedData) {
		// A nonzero result returns before the task is ended and the field cleared, so httpFetch
		// stays set and later getLastMessage calls start nothing.
		if (callReturn != 0) {
			return;
		}
		try{
			ArrayList<String[]> data = XmlParser.readXmlData(fetchedData);
			if((data != null)&&(procTodoInstance != null)){
				procTodoInstance.insertData(data);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		this.httpFetch.endTask();
		this.httpFetch = null;
	}
	public void endTask(){
		if(httpFetch != null)
			httpFetch.endTask();
	}
}
