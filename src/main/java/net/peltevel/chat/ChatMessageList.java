package net.peltevel.chat;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * 消息标签：最近的会话列表。
 */
public class ChatMessageList {
	public static ChatMessageList instance = null;
	public boolean isInView = false;

	public View getView(FragmentActivity activity) {
		instance = this;
		return new FrameLayout(activity);
	}

	public static void clearUnReadCount(String userId) {
	}

	public static void setLastMessageTime(String time, boolean fromQuery) {
	}

	public static void removeMessageInbox() {
	}

	public static void doMsgRevocation(MessageBean message) {
	}

	public static void setAutoChatUser(String userId) {
	}

	public static void initShutMessage() {
	}

	public void newMessage(MessageBean message, boolean isNew) {
	}

	public void removeMessage(String userId) {
	}

	public void dealOfflineMsg(ArrayList<MessageBean> list) {
	}

	public void messageRevocation(MessageBean message) {
	}

	public void moveUserToFirst(String userId) {
	}

	public void refreshAndToTop() {
	}

	public void doRefresh() {
	}

	public void doPause() {
	}

	public void doResume() {
	}
}
