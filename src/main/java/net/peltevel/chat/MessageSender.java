/*
 * Composes the outgoing messages of one conversation, records them locally and builds the text
 * packages sent over the web socket. dealSendMessage and its type wrappers build a MessageBean and
 * append it through addMessage to the Vector shared with the ChatList. It then saves the bean to
 * the database, notifies an open ChatMessageList and returns the package. cancelMessage builds and
 * sends a revocation for an earlier message, and getMsgPackage rebuilds a package from a stored
 * bean.
 */
package net.peltevel.chat;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import net.peltevel.MyApplication;
import net.peltevel.common.DateTool;
import net.peltevel.main.AndroidWebSocket;
import net.peltevel.main.LoginAction;
import net.peltevel.main.SessionObject;

class MessageSender implements I_MessageLoader {
	
	private ChatList currentChatList=null;

	/**
	 * Minute precision matters: addMessage and getMinute read the date from characters 0-10 and
	 * HH:mm from 11-16.
	 */
	private final SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm" );
	
	protected Vector<MessageBean> messages=new Vector<MessageBean>();
	
	protected String currentChatUser=null;//账号
	protected String currentChatUserName=null;
	protected String currentIconId=null;
	
	/**
	 * Copies the static current-chat values from ChatList and hands it this.messages, so messages
	 * added here appear in that list.
	 */
	protected MessageSender(ChatList chatList) {
		this.currentChatList=chatList;
		currentChatUser=ChatList.currentChatUser;
		currentChatUserName=ChatList.currentChatUserName;
		currentIconId=this.currentChatList.chatUserIconId;
		this.currentChatList.messages=this.messages;
	}

	protected String dealImageMessage(String msg, long fileSize) {
		return dealSendMessage(msg, MessageBean.MESSAGE_TYPE_IMAGE, fileSize);
	}	

	protected String dealAudioMessage(String msg, long fileSize) {
		return dealSendMessage(msg, MessageBean.MESSAGE_TYPE_AUDIO, fileSize);
	}
	
	protected String dealFileMessage(String message) {
		return dealSendMessage(message, MessageBean.MESSAGE_TYPE_FILE,-1);
	}

	protected String dealLocationMessage(String message) {
		return dealSendMessage(message, MessageBean.MESSAGE_TYPE_ADDRESS,-1);
	}

	/**
	 * Returns the package for the caller to send and does not send it itself; a fileSize above
	 * zero also makes the bean resolve its file path.
	 */
	protected String dealSendMessage(String message, int messageType, long fileSize) {
		String userId=SessionObject.getInstance().getLoginId();
		String userName=SessionObject.getInstance().getUserCnName();
		
		MessageBean messageBean=new MessageBean(MessageBean.MESSAGE_FROM_ME);
		messageBean.iconId=currentIconId;
		
		messageBean.senderId=userId;
		messageBean.senderName=userName;
		messageBean.messageType=messageType;
		messageBean.actionTime=sdf.format(Calendar.getInstance().getTime());
		messageBean.oriActionTime=messageBean.actionTime;
		messageBean.msgContent=message;
		// The "s"-prefixed millisecond tag is how cancelMessage later finds this message.
		messageBean.receiveIndex="s"+System.currentTimeMillis();
		messageBean.setMsgContent(message);			
		if (fileSize>0) {
			messageBean.dealFilePath();
		}

		this.addMessage(messageBean);
		currentChatList.refresh();	

		// Header is 0, the type digits, the content length, a comma and the tag, then peer id,
		// peer name, time, an empty field and the content, separated by ';'; a type of 3 and text
		// "hello" would begin "035,".
		StringBuilder sb=new StringBuilder("0");	//socket接收时判断
		sb.append(messageType).append(message.length())
		.append(",").append(messageBean.receiveIndex).append(";")
		.append(this.currentChatUser).append(";")
		.append(this.currentChatUserName).append(";")
		.append(messageBean.actionTime).append(";;")
		.append(message);
		try {		
			Database jcDB=new Database(MyApplication.getContext());	
			SQLiteDatabase db=jcDB.getDataBase();
			messageBean.userId=this.currentChatUser;
			messageBean.userName=this.currentChatUserName;
			String packageData=sb.toString();
			//空消息不存储
			if (!message.equals("")) {
				jcDB.addRecord(db,messageBean,packageData);
			}
			// An id starting with '$' marks a group, whose recent-message package packs peer id,
			// name and icon together and adds the local sender id and name; an empty id throws
			// here and, like any database failure, is only logged, so the notification and return
			// below still run.
			if (this.currentChatUser.charAt(0)=='$') {
				//群消息
				messageBean.fromGroup=true;
				StringBuilder groupSb=new StringBuilder("0");
				groupSb.append(messageType).append(message.length())
				.append(",").append(messageBean.receiveIndex).append(";")
				.append(this.currentChatUser).append(",")
				.append(this.currentChatUserName).append(",")
				.append(this.currentIconId).append(";")
				.append(userId).append(",")
				.append(userName).append(";")
				.append(messageBean.actionTime).append(";;")
				.append(message);
				packageData=groupSb.toString(); 
			}
			jcDB.saveRecentMsg(db, messageBean.getMessageType(), messageBean, packageData);
			db.close();
		} catch (Exception e) {
			Log.e("test1","操作数据库失败["+e.getMessage()+"]。。。。");
		}
		
		if (ChatMessageList.instance!=null) {	
			//聊天界面
			messageBean.userId=currentChatUser;
			messageBean.userName=currentChatUserName;
			ChatMessageList.instance.newMessage(messageBean,true);
		}

		// The "I" prefix is added only after the stored copy has used the bare package.
		sb.insert(0,"I");

		String sendPackage=sb.toString();
		
		// Image and audio send a package describing the file name and size instead of the text
		// package.
		if (messageType==MessageBean.MESSAGE_TYPE_IMAGE || messageType==MessageBean.MESSAGE_TYPE_AUDIO) {
			sendPackage=getFilePackage(messageBean, fileSize);
		}
		return sendPackage;
	}
	
	public void cancelMessage(String messageTag) {
		if (this.messages==null) {
			return;
		}
		MessageBean message;
		// Scans from newest to oldest and acts on the first match only; with no match nothing is
		// sent.
		for (int i=this.messages.size()-1;i>=0;i--) {
			message=this.messages.get(i);
			if (message.receiveIndex!=null && message.receiveIndex.equals(messageTag)) {
				// Built before actionTime is overwritten below, so the revocation carries the
				// message's original time; the header is fixed and the tag is preceded by '-'.
				StringBuilder sb=new StringBuilder("I011");
				sb.append(",-");
				sb.append(message.receiveIndex).append(";")
				.append(this.currentChatUser).append(";")
				.append(this.currentChatUserName).append(";")
				.append(message.actionTime).append(";;");
				
				//本地数据调整
				message.canceled=true;
				message.hintMessage="你撤回了一条消息";
				message.actionTime=sdf.format(Calendar.getInstance().getTime());
				message.senderId=SessionObject.getInstance().getLoginId();
				message.senderName=SessionObject.getInstance().getUserCnName();
				message.messageFrom=MessageBean.MESSAGE_FROM_ME;
				// Without an open chat screen the static handler applies the revocation instead.
				if (ChatMessageList.instance!=null) {
					ChatMessageList.instance.messageRevocation(message);
					ChatMessageList.instance.doRefresh();
				} else {					
					ChatMessageList.doMsgRevocation(message);
				}

				this.currentChatList.refresh();
				sentPackageBySocket(sb.toString());
				break;
			}
		}
	}

	/**
	 * With no socket the package is dropped without notice.
	 */
	public void sentPackageBySocket(String packageData) {
		AndroidWebSocket socket=LoginAction.getInstance().getRefWebSocket();
		if (socket!=null) {
			socket.sendMessage(packageData);
		}
	}
	
	//文件属性随同消息一同发送
	private String getFilePackage(MessageBean bean, long fileSize) {
		// For images only the name after the last '/' is sent, plus the suffix from its last '.',
		// so /x/pic.jpg of 2048 bytes gives pic.jpg{F}2048.jpg; without a '/' the whole path stays
		// and the suffix is empty, while audio keeps the full path and always ends in .wav.
		String filePath=bean.getMsgContent();
		int messageType=bean.getMessageType();
		String suffix="";
		if (messageType==MessageBean.MESSAGE_TYPE_IMAGE) {
			//图片文件
			int position=filePath.lastIndexOf("/");
			if (position!=-1) {
				filePath=filePath.substring(position+1);
				position=filePath.lastIndexOf(".");
				if (position!=-1) {
					suffix=filePath.substring(position);
				}
			}			
		} else if (messageType==MessageBean.MESSAGE_TYPE_AUDIO) {
			suffix=".wav";
		}
		String message=filePath+"{F}"+fileSize+suffix;
		
		StringBuilder sb=new StringBuilder("I0");
		// The length field counts the composed file text, not the bean's content.
		sb.append(messageType).append(message.length())
		.append(",").append(bean.receiveIndex).append(";")
		.append(this.currentChatUser).append(";")
		.append(this.currentChatUserName).append(";")
		.append(bean.actionTime).append(";;")
		.append(message);

		return sb.toString();
	}

	@Override
	public void addMessage(MessageBean msgBean) {
		String currTime=DateTool.getCurrentDate();
		if (this.lastTime!=null) {
			// When lastTime is set the list cannot be empty, because setting it always follows
			// adding a separator.
			if (this.messages.get(this.messages.size()-1).messageType==MessageBean.MESSAGE_TYPE_TIME) {
				this.messages.add(msgBean);
				return;
			}
			if (msgBean.actionTime==null) {
				this.messages.add(msgBean);
				return;
			}
			String _lastTime=this.lastTime;
			String actionTime=msgBean.actionTime;
			String str1=_lastTime.substring(0, 10);
			String str2=actionTime.substring(0, 10);
			if (str1.equals(str2)) {
				//分钟相差判断
				int lastMinute=getMinute(_lastTime);
				if ((getMinute(actionTime)-lastMinute)>=10) {
					MessageBean message=new MessageBean(msgBean.getMessageFrom());
					message.messageType=MessageBean.MESSAGE_TYPE_TIME;
					if (currTime.equals(str2)) {
						//当天时间
						message.msgContent=msgBean.actionTime.substring(11);
					} else {
						message.msgContent=msgBean.actionTime;
					}
					this.messages.add(message);
					this.lastTime=msgBean.actionTime;
				}
			} else {
				//不同日期
				MessageBean message=new MessageBean(msgBean.getMessageFrom());
				message.messageType=MessageBean.MESSAGE_TYPE_TIME;
				if (str2.equals(currTime)) {
					message.msgContent="今天"+msgBean.actionTime.substring(11);
				} else {
					message.msgContent=msgBean.actionTime;
				}
				this.messages.add(message);
				this.lastTime=msgBean.actionTime;
			}
		} else {
			// The first message needs a non-null actionTime since this branch has no null check;
			// dealSendMessage always sets one.
			MessageBean message=new MessageBean(msgBean.getMessageFrom());
			message.messageType=MessageBean.MESSAGE_TYPE_TIME;
			if (msgBean.actionTime.substring(0, 10).equals(currTime)) {
				message.msgContent="今天"+msgBean.actionTime.substring(11);
			} else {
				message.msgContent=msgBean.actionTime;
			}
			this.messages.add(message);
			this.lastTime=msgBean.actionTime;
		}
		this.messages.add(msgBean);	
	}

	@Override
	public Vector<MessageBean> getData() {
		return this.messages;
	}
	
	/**
	 * Time of the latest separator added by addMessage; null before the first.
	 */
	private String lastTime=null;	

	private int getMinute(String actionTime) {
		int hour=0;
		int minute=0;
		try {
			hour=Integer.parseInt(actionTime.substring(11, 13));
			minute=Integer.parseInt(actionTime.substring(14, 16));
		} catch (Exception e) {
			return 0;
		}
		return hour*60+minute;
	}

	/**
	 * Rebuilds a package from a stored bean without the "I" prefix: type -2 is written as "-2"
	 * instead of 0 plus the type, group beans carry peer id, name and icon plus sender id and
	 * name, others only sender id and name, and the time used is oriActionTime.
	 */
	public static String getMsgPackage(MessageBean messageBean) {
		StringBuilder sb=new StringBuilder();
		int messageType=messageBean.messageType;
		if (messageType==-2) {
			sb.append("-2");
		} else {
			sb.append("0").append(messageType);
		}
		sb.append(messageBean.msgContent.length())
		.append(",").append(messageBean.receiveIndex).append(";");
		if (messageBean.isFromGroup()) {
			sb.append(messageBean.userId).append(",")
			.append(messageBean.userName).append(",")
			.append(messageBean.iconId).append(";")
			.append(messageBean.senderId).append(",")
			.append(messageBean.senderName);
		} else {
			sb.append(messageBean.senderId).append(";")
			.append(messageBean.senderName);
		}
		sb.append(";").append(messageBean.oriActionTime).append(";;")
		.append(messageBean.msgContent);
		return sb.toString();
	}	 

}
