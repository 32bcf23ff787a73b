/*
 * Shows the full organisation user list and the online users in a screen with no title bar,
 * handing its content view and its resume and pause events to an OnlineUserList.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 所有用户(组织结构)和在线用户列表，点击用户开始聊天；由消息标签右上角打开。
 */
public class OnlineUserListActivity extends Activity {

	private OnlineUserList list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		list = new OnlineUserList();
		setContentView(list.getView(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		list.doResume();
	}

	@Override
	protected void onPause() {
		list.doPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the shared instance only when it is still this screen's list, so a newer screen's
		// list is not dropped.
		if (OnlineUserList.instance == list) OnlineUserList.instance = null;
		super.onDestroy();
	}
}
