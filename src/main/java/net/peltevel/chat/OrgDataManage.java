/*
 * Loads the organization user tree once over HTTP and runs a single shared poller for online
 * users, keeping both results in static fields that the chat screens read. The constructor starts
 * the one-shot tree fetch only while no tree is loaded. Its callback builds nodes through
 * NodeTools, stores the expanded nodes and asks ChatMessageList and OnlineUserList to refresh.
 * runOnlineAction creates the poller once, and pause and resume only switch its fetch mode.
 * changeUserIcon updates cached nodes and sets icon-change bits, which callers test with hasStatus
 * and clear with clearStatus.
 */
package net.peltevel.chat;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.AndroidWebSocket;
import net.peltevel.tree.Node;
import net.peltevel.tree.NodeTools;

public class OrgDataManage implements HttpFetchAction{
	protected static ArrayList<Node> data;
	protected static NodeTools tools=new NodeTools();
	
	/**
	 * Bit flags: changeUserIcon sets bits 1 and 2 (value 3), and clearStatus removes them.
	 */
	private static int iconChangeStatus=0;
	
	protected static Hashtable<String,Node> user_cache=new Hashtable<String,Node>();
	
	private String url="fetch/getcsvuser.jsp";
	private HttpFetch httpFetch=null;
	private HttpFetch.ResponseHeader adminHeader=null;
	
	/**
	 * Subtracts only when every bit of status is set, so the subtraction acts as a bit clear. For
	 * example, 3 cleared by 1 gives 2, and clearing 1 again leaves 2 unchanged.
	 */
	public static void clearStatus(int status){
		if((iconChangeStatus & status) == status){
			iconChangeStatus-=status;
			if(iconChangeStatus<0)
				iconChangeStatus=0;
		}
	}
	
	public static boolean hasStatus(int status){
		return (iconChangeStatus & status) == status;
	}
	
	/**
	 * value holds entries separated by ';', each split at its first comma into a user id and an
	 * icon. Entries without a comma are skipped. An id missing from user_cache returns at once, so
	 * the earlier entries keep their new icons but no status bits are set and no screen is
	 * notified.
	 */
	public static void changeUserIcon(String value){
		Node node;
		String s[]=value.split(";");
		String chatUserId=null;
		String chatUserIcon=null;
		for(int i=0;i<s.length;i++){
			int p=s[i].indexOf(",");
			if(p==-1) continue;
			String userId=s[i].substring(0,p);
			String userIcon=s[i].substring(p+1);
			node=user_cache.get(userId);
			if(node==null) return;
			if(ChatList.currentChatList!=null && ChatList.currentChatUser.equals(userId)){
				chatUserIcon=userIcon;
				chatUserId=userId;
			}

			node.setIcon(userIcon);
		}
		iconChangeStatus=3;
		if(ChatList.currentChatList!=null && chatUserId!=null){
			ChatList.currentChatList.changeUserIcon(chatUserId, chatUserIcon);
		}
		if(ChatMessageList.instance!=null && ChatMessageList.instance.isInView)
			ChatMessageList.instance.doRefresh();
	}
	
	public static Node getUserNode(String userId){
		return user_cache.get(userId);
	}

	public OrgDataManage(){

		// Skips the fetch when a non-empty tree is already loaded.
		if(data!=null && data.size()>0) return;
		
		httpFetch=new HttpFetch(url,this,1);
		httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
		adminHeader=httpFetch.addResponseHeader("admin");
		httpFetch.setNotUserHandler(true);
		httpFetch.startTask(500);
	}
	
	@Override
	public void doFetchAction(int id,int result,String value) {
		try{
			if(result==0){
				if(value.length()==0) return;
				if(adminHeader!=null){
					String icon=adminHeader.getValue();
					if(icon!=null && !"".equals(icon)){
						tools.setAdminIcon(icon);
					}
				}
				// user_cache is handed to NodeTools as its reference map before the response is
				// parsed.
				tools.refrenceMap=user_cache;
				tools.createNodeTreeFromString(value);
				data=tools.getExpandNodes();
				if(ChatMessageList.instance!=null)
					ChatMessageList.instance.doRefresh();
				if(OnlineUserList.instance!=null)
					OnlineUserList.instance.doRefresh();
			}
		}catch(Exception e){
			Log.e("test1",String.valueOf(e.getMessage()),e);
		}
		httpFetch.endTask();
	}
	
	private static OnlineUserAction onlineUserAction=null;
	/**
	 * 自动获取用户在线中的辅助类
	 */
	public static Hashtable<String,String> onlineStatus=new Hashtable<String,String>();
	public static Vector<String[]> onlineUsers=new Vector<String[]>();
	/**
	 * Polling helper; init starts its task once, and doPause and doResume change what the task
	 * does after each fetch.
	 */
	private static class OnlineUserAction implements HttpFetchAction{
		private boolean isRun=false;
		private HttpFetch httpFetch=null;
		
		private void doResume(){
			if(httpFetch!=null){
				httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
				httpFetch.doResume();
			}
		}
		
		private void doPause(){
			if(httpFetch!=null){
				httpFetch.setFetchMethod(HttpFetch.WAIT_AFTER_FETCH);
			}
		}
		
		private void init(){
			// isRun keeps a second init call from creating another fetch task.
			if(isRun) return;
			synchronized(this){
				isRun=true;
				httpFetch=new HttpFetch("fetch/onlineuser.jsp",this,1);
				httpFetch.setEncoding("gbk");
				httpFetch.setSleepSecond(12000);
				httpFetch.setFetchMethod(HttpFetch.CONTINUE_AFTER_FETCH);
				httpFetch.startTask();
			}
		}
		
		@Override
		public void doFetchAction(int id,int result, String value) {
			try{
				if(result==0){
					// A blank response keeps the previous lists unchanged.
					if(value.trim().equals("")) return;
					// The lists are cleared and refilled in place, which is why OnlineUserList's
					// adapter works from a copy.
					onlineUsers.clear();
					onlineStatus.clear();
					String[] lines=value.split("\n");
					String[] line=null;
					for(int i=0;i<lines.length;i++){
						// Each line must have at least five comma fields. A shorter line throws,
						// and the catch ends the pass with only the earlier lines added and no
						// refresh sent.
						line=lines[i].split(",");
						onlineUsers.add(line);
						onlineStatus.put(line[4], line[3]);
					}
					if(ChatMessageList.instance!=null)
						ChatMessageList.instance.doRefresh();
					if(OnlineUserList.instance!=null)
						OnlineUserList.instance.doRefresh();
				}else if(result==2){
					AndroidWebSocket.notifyValidConnect();
				}
			}catch(Exception e){
				Log.e("test1",String.valueOf(e.getMessage()));
			}
		}
	}
	
	public static void runOnlineAction(){
		// Locking onlineStatus makes concurrent calls create only one poller.
		synchronized(onlineStatus){
			if(onlineUserAction==null){
				onlineUserAction=new OnlineUserAction();
				onlineUserAction.init();
			}
		}
	}
	
	public static void pauseOnlineAction(){
		if(onlineUserAction!=null)
			onlineUserAction.doPause();
	}
	
	public static void resumeOnlineAction(){
		if(onlineUserAction!=null)
			onlineUserAction.doResume();
	}
}
