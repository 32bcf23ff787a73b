/*
 * Builds a chat display list with time-separator entries placed between messages. addMessage
 * compares each message's actionTime with the time of the last separator. It adds a new separator
 * when the day differs or when at least ten minutes have passed. getData returns the same Vector
 * that the calls append to, and getLastTime returns the time used for the comparison.
 */
package net.peltevel.chat;

import java.util.Vector;

import net.peltevel.common.DateTool;

public class MessageLoader implements I_MessageLoader {

	/**
	 * Time of the most recent separator; it stays null until the first message with a time
	 * arrives, and only addMessage moves it.
	 */
	private String _lastTime=null;
	
	private Vector<MessageBean> _dataList=null;

	@Override
	public Vector<MessageBean> getData() {
		return this._dataList;
	}

	public String getLastTime() {
		return _lastTime;
	}
	
	/**
	 * Sets message.msgContent from msgBean's time with the same date and ten-minute test as
	 * addMessage, but leaves the list and _lastTime untouched and returns false on every path;
	 * _lastTime must already be set, or substring throws.
	 */
	public boolean updateMessageTime(MessageBean msgBean, MessageBean message) {
		if (msgBean.actionTime==null) {
			return false;
		}
		
		String _lastTime=this._lastTime;
		String actionTime=msgBean.actionTime;
		
		String str1=_lastTime.substring(0, 10);
		String str2=actionTime.substring(0, 10);
		if (str1.equals(str2)) {
			//分钟相差判断
			int lastMinute=getMinute(_lastTime);
			if ((getMinute(actionTime)-lastMinute)>=10) {
				message.msgContent=msgBean.actionTime.substring(11);
			}
		} else {
			//不同日期
			message.msgContent=msgBean.actionTime;
		}		
		
		return false;
	}
	
	@Override
	public void addMessage(MessageBean msgBean) {
		String currTime=DateTool.getCurrentDate();
		if (_dataList==null) {
			_dataList=new Vector<MessageBean>();
		}
		// The first message with a time always gets a separator. _lastTime moves only when a separator is
		// added, so the gap is measured from the last separator, not the last message.
		if (_lastTime!=null) {
			// A separator already at the tail lets the message follow it with no second gap check.
			if (_dataList.get(_dataList.size()-1).messageType==MessageBean.MESSAGE_TYPE_TIME) {
				_dataList.add(msgBean);
				return;
			}
			if (msgBean.actionTime==null) {
				_dataList.add(msgBean);
				return;
			}
			String _lastTime=this._lastTime;
			String actionTime=msgBean.actionTime;
			String str1=_lastTime.substring(0, 10);
			String str2=actionTime.substring(0, 10);
			if (str1.equals(str2)) {
				//分钟相差判断
				int lastMinute=getMinute(_lastTime);
				// Within one day both times become minutes since midnight, so a separator at 09:05
				// (545) and a message at 09:15 (555) differ by 10 and get a new separator, while
				// 09:14 would not.
				if ((getMinute(actionTime)-lastMinute)>=10) {
					MessageBean message=new MessageBean(msgBean.getMessageFrom());
					message.messageType=MessageBean.MESSAGE_TYPE_TIME;
					// In this branch a current-day separator shows only the HH:mm part from index
					// 11, without the 今天 prefix the other branches add.
					if (currTime.equals(str2)) {
						//当天时间
						message.msgContent=msgBean.actionTime.substring(11);
					} else {
						message.msgContent=msgBean.actionTime;
					}
					_dataList.add(message);
					this._lastTime=msgBean.actionTime;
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
				_dataList.add(message);
				this._lastTime=msgBean.actionTime;
			}
		} else {
			if (msgBean.actionTime==null) {
				_dataList.add(msgBean);
				return;
			}
			MessageBean message=new MessageBean(msgBean.getMessageFrom());
			message.messageType=MessageBean.MESSAGE_TYPE_TIME;
			if (msgBean.actionTime.substring(0, 10).equals(currTime)) {
				message.msgContent="今天"+msgBean.actionTime.substring(11);
			} else {
				message.msgContent=msgBean.actionTime;
			}
			_dataList.add(message);
			this._lastTime=msgBean.actionTime;
		}
		_dataList.add(msgBean);
	}

	/**
	 * Reads the hour from characters 11-12 and the minute from 14-15, so a time ending in 14:30
	 * gives 870; a too-short or non-numeric string is caught and yields 0.
	 */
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
}
