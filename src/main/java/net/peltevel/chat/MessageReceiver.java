package net.peltevel.chat;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.MyApplication;
import net.peltevel.common.NotificationUtils;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainPageV2;
import net.peltevel.main.SessionObject;

public class MessageReceiver {

	/**
	 * Only a packet whose receiveIndex equals the one just before it is dropped. Repeats that are
	 * not back to back get through.
	 */
	private static String lastRevMsgId="none";
	
	/**
	 * Both receive paths lock on this shared literal while they check ChatList's current user and
	 * append to its list.
	 */
	public static String singleLock="1";
	
	public static void receiveMessage(String data) {
		MessageBean message=null;
		try {
			message=MessageBean.getReceiveMessage(data);
		} catch (Exception e) {
			Log.e("test1","接收数据包解析错误。。。。");
		}
		if (message==null) {
			return;
		}
		if (lastRevMsgId.equals(message.receiveIndex)) {
			//丢弃重复的包
			return;
		}
		lastRevMsgId=message.receiveIndex;
		boolean inCurrentChatView=false;
		// Messages the logged-in user sent never count as unread and never trigger a notification
		// or sound.
		boolean myProduction=message.senderId.equals(SessionObject.getInstance().getLoginId());
		
		synchronized (singleLock) {
			if (message.getUserId().equals(ChatList.currentChatUser) && ChatList.currentChatList!=null) {
				ChatList.currentChatList.addReceiveMessage(message);	
				ChatList.currentChatList.refresh();
				inCurrentChatView=true;
			} else {
				if (!myProduction) {
					MainPageActivity.addUnReadChatMsg(1);
					ChatList.setDigitAlert(MainPageActivity.unReadChatMsg);
				}
			}
		}
		try {
			if (!myProduction) {
				// Incoming messages are stored with messageFrom 101. Own messages keep their value
				// (MessageSender uses 100).
				message.messageFrom=MessageBean.MESSAGE_FROM_OTHER;
			}
			Database jcDB=new Database(MyApplication.getContext());
			SQLiteDatabase db=jcDB.getDataBase();
			jcDB.addRecord(db, message, data);
			if (!inCurrentChatView && !myProduction) {
				// This is set after addRecord, so only the recent-session entry carries the unread
				// count.
				message.setUnReadCount(1);	
			}
			jcDB.saveRecentMsg(db, message.getMessageType(), message, data);
			db.close();
		} catch (Exception e) {
			Log.e("test1","操作数据库失败。。。。");
		}
		
		if (ChatMessageList.instance!=null) {
			//聊天界面内存操作
			ChatMessageList.instance.newMessage(message, true);
		}
		
		if (!inCurrentChatView && !myProduction) {
			ChatList.setDigitAlert(MainPageActivity.unReadChatMsg);
		}

		if (myProduction) {
			return;
		}
		
		//通知栏提醒
		if (ChatList.currentChatList==null || (!inCurrentChatView) || MyApplication.getInstance().isBackground()) {
			if (ChatMessageList.instance==null || (!ChatMessageList.instance.isInView)) {
				try {
					String toolSummary=null;
					if (message.messageType==MessageBean.MESSAGE_TYPE_TEXT) {
						toolSummary=EmojiManage.getPureContent(message.getMsgContent(), false);
						// Example: 25 characters of text become the first 20 plus "...".
						if (toolSummary.length()>20) {
							toolSummary=toolSummary.substring(0,20)+"...";
						}
					} else if (message.messageType==MessageBean.MESSAGE_TYPE_IMAGE) {
						toolSummary="[图片]";
					} else if (message.messageType==MessageBean.MESSAGE_TYPE_AUDIO) {
						toolSummary="[语音]";
					} else if (message.messageType==MessageBean.MESSAGE_TYPE_FILE) {
						toolSummary="[文件]";
					} else if (message.messageType==MessageBean.MESSAGE_TYPE_ADDRESS) {
						toolSummary="[位置]";
					}
					//通知
					KeyguardManager km = (KeyguardManager) MyApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE);
					boolean locked=km.inKeyguardRestrictedInputMode();
					String userName=message.userName;
					
					if (message.isFromGroup()) {
						// For a group, the title is cut at the last "(" and "/" is turned into
						// ",". The summary gets a "sender:" prefix.
						int position=userName.lastIndexOf("(");
						if (position!=-1) {
							userName=userName.substring(0,position);
						}
						userName=userName.replaceAll("\\/", ",");	
						toolSummary=message.senderName+":"+toolSummary;
					}
					boolean showNotification=false;
					// In the background or on a locked screen, send a system notification.
					// Otherwise play the default sound and show a toast.
					if (HttpQueryV2.isBackground() || locked) {
						showNotification=true;
					}
					if (showNotification) {	
						HttpQueryV2.showBadge();
						
						NotificationUtils notificationUtils = new NotificationUtils(MyApplication.getContext());
						String messageTag="chyImUid:"+message.userId;
						// Types other than 1-5 leave toolSummary null and send no notification.
						if (toolSummary!=null) {
							notificationUtils.sendNotification(userName, toolSummary,messageTag);
						}
					} else {				
						//正常通知声音
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				        Ringtone r = RingtoneManager.getRingtone(MyApplication.getContext(), notification);
				        r.play();
						// Short one-to-one text goes on the same line after a full-width colon.
						// Otherwise it goes on a new line.
						String toastString=userName+(((toolSummary.length()<10)&& (!message.isFromGroup()))?"：":"\n")+toolSummary;
						
						MainPageV2 mainPage=MainPageV2.getInstance();
						if (ChatList.currentChatList!=null) {
							ChatList.currentChatList.toastOnTop(toastString);
						}else if(mainPage!=null){
							mainPage.toastOnTop(toastString);
						}
					}
				} catch (Exception e) {
					Log.e("test1", "消息接收错误："+e.getMessage());
				}
			}
		}
	}
	
	
	//最新消息至前
	private static void addToQueue(MessageBean message, ArrayList<MessageBean> list) {
		for (int i=0;i<list.size();i++) {
			if (list.get(i).getUserId().equals(message.getUserId())) {
					message.setUnReadCount(list.get(i).getUnReadCount()+message.getUnReadCount());
					list.remove(i);
					break;
			}
		}
		list.add(0,message);
	}
	
	public static void offlineMessage(String msg) {
		ArrayList<MessageBean> list=new ArrayList<MessageBean>();
		HashMap<String, String> attributes=new HashMap<String, String>();
		ArrayList<String[]> xmlList=null;
		try {
			xmlList=XmlParser.readXmlData(msg, attributes);
		} catch (Exception e) {
			xmlList=null;
		}
		if (xmlList==null) {
			return;
		}
		boolean fromAndroid="1".equals(attributes.get("pc"));
		
		Database jcDB=new Database(MyApplication.getContext());
		SQLiteDatabase db=jcDB.getDataBase();
		String oneMessage;
		MessageBean messageBean;
		boolean inCurrentChatView=false;
		
		int newMsgCount=0;
		
		for (int i=0;i<xmlList.size();i++) {
			oneMessage=xmlList.get(i)[0];
			
			boolean onlineClient=false;
			// A leading 'R' or 'X' is stripped. 'R' means the message does not count as unread.
			// With no prefix, the "pc" attribute "1" decides and the first character is kept.
			if (oneMessage.charAt(0)=='R') {
				onlineClient=true;
				oneMessage=oneMessage.substring(1);
			} else if (oneMessage.charAt(0)=='X') {
				onlineClient=false;
				oneMessage=oneMessage.substring(1);
			} else if (fromAndroid) {
				onlineClient=true;
			}
			
			messageBean=null;
			try {
				messageBean=MessageBean.getReceiveMessage(oneMessage);
			} catch (Exception e) {
				messageBean=null;
			}
			if (messageBean==null) {
				continue;
			}
			
			boolean messageInView=false;
			synchronized (singleLock) {
				if (messageBean.getUserId().equals(ChatList.currentChatUser) && ChatList.currentChatList!=null) {
					ChatList.currentChatList.addReceiveMessage(messageBean);
					messageInView=true;
					inCurrentChatView=true;
				}
			}
			
			try {
				jcDB.addRecord(db,messageBean,oneMessage);
				// Counts up only for messages not shown in the open chat. The total is reported
				// once after the loop.
				if (!messageInView && !onlineClient) {
					newMsgCount++;
					messageBean.setUnReadCount(1);
				}
				jcDB.saveRecentMsg(db, messageBean.getMessageType(), messageBean, oneMessage);
			} catch (Exception e) {
				Log.e("test1","操作数据库失败。。。。");
			}
			
			if (ChatMessageList.instance!=null) {
				//聊天界面内存操作
				addToQueue(messageBean, list);
			}
		}
		db.close();
		
		if (ChatMessageList.instance!=null) {
			ChatMessageList.instance.dealOfflineMsg(list);
		}
		
		// The open chat is refreshed once for the whole batch, not once per message.
		if (inCurrentChatView) {
			ChatList.currentChatList.refresh();
		}
		
		if (newMsgCount>0) {
			MainPageActivity.addUnReadChatMsg(newMsgCount);
			ChatList.setDigitAlert(MainPageActivity.unReadChatMsg);
		}
	}

	/**
	 * 处理消息撤销推送接收。。。
	 * @param data
	 */
	public static void cancelMessage(String data) {
		String androidAttachData=null;
		int position=data.indexOf(";;");
		if (position!=-1) {
			androidAttachData=data.substring(position+2);
			data=data.substring(0,position);
		}
		
		// Expects "userId,sender,senderName,tag,time", optionally followed by ";;" and group data.
		// A field that contains a comma shifts the rest, and fewer than 5 fields are ignored.
		String[] lines=data.split(",");
		if (lines.length<5) {
			return;
		}
		String userId=lines[0];
		String sender=lines[1];
		String senderName=lines[2];
		String messageTag=lines[3];
		String actionTime=lines[4];
		if (ChatList.currentChatList!=null) {
			if (userId.equals(ChatList.currentChatUser) && messageTag!=null) {
				//用户在当前聊天窗口
				ChatList.currentChatList.cancelMessage(messageTag);
			}
		}
		//本地数据调整
		MessageBean messageBean=new MessageBean(MessageBean.MESSAGE_FROM_OTHER);
		messageBean.userId=userId;
		messageBean.senderId=sender;
		messageBean.senderName=senderName;
		messageBean.receiveIndex=messageTag;
		messageBean.messageFrom=MessageBean.MESSAGE_FROM_OTHER;
		messageBean.canceled=true;
		messageBean.msgContent=senderName+"撤回了一条消息";
		messageBean.actionTime=actionTime;
		messageBean.oriActionTime=actionTime;
		
		if (androidAttachData!=null) {
			// Group data is "name...),iconId". The name runs up to and including ")". Without
			// "),", nothing is stored locally, even though the open chat has already dropped the
			// message.
			int pos=androidAttachData.indexOf("),");
			if (pos==-1) {
				return;
			}
			
			//群消息
			messageBean.fromGroup=true;
			messageBean.userName=androidAttachData.substring(0,pos+1).replaceAll("\\,", "/");
			messageBean.iconId=androidAttachData.substring(pos+2);
		}
		
		// Only one path runs: the in-memory list if it exists, otherwise the database.
		if (ChatMessageList.instance!=null) {
			ChatMessageList.instance.messageRevocation(messageBean);
			ChatMessageList.instance.doRefresh();
		}else{
			//本地库存储
			try {
				Database jcDB=new Database(MyApplication.getContext());
				SQLiteDatabase db=jcDB.getDataBase();
				jcDB.cancelMessage(db, messageBean);
				db.close();
			} catch (Exception e) {
				Log.e("test1","MessageReceive消息撤销存储失败。。。");
			}
		}		
	}	
	
}
