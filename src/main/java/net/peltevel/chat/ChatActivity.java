/*
 * Hosts one chat screen whose view and behaviour come from ChatList. onCreate sends the user back
 * to the start screen when no login id is held; otherwise it reads the partner's id, name, icon
 * and sex extras, publishes the ChatList and partner through ChatList's static fields, and shows
 * its view. Lifecycle, key and result callbacks forward to chatList. Creating a group chat spans
 * several calls: result 4001 stores the group in tempData, the confirm dialog sets
 * isCreateGroupChat and exits, and onDestroy then relaunches this activity for the new group.
 * Permission results pair with permitClick to decide whether to offer the settings screen.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import net.peltevel.MyApplication;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;

public class ChatActivity extends Activity {

	/**
	 * Stays null when onCreate redirects to login, so every later callback checks it before use.
	 */
	private ChatList chatList = null;
	/**
	 * Holds id, icon and name, in that order, from the group selection result; onDestroy reads it
	 * only when isCreateGroupChat is true, which is set only after tempData is filled.
	 */
	private String[] tempData = null;//存储用户IDicon和用户name
	protected boolean isCreateGroupChat = false;//当前界面退出。且需要马上创建群组聊天
	/**
	 * -1 means no recent click; it is reset to -1 after each storage, camera or location result is
	 * handled.
	 */
	private long permitClickTime = -1;//权限点击，这个时间设在权限点击后

	/**
	 * Loads the start screen by class name and clears the task so Back cannot return here; any
	 * exception, such as the class not being found, is swallowed and this activity stays open.
	 */
	private void forceToLogin(){
		try{
			Intent intent = new Intent(this, Class.forName("net.peltevel.activity.StartActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			this.overridePendingTransition(0, 0);

			this.finish();
		}catch (Exception e){}
	}

	//-----------------------------------------------------------------------------------------------------------------------

	/**
	 * 创建组件，是Activity第一次被执行到的时候被调用。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 未登录（登录信息不在当前进程中）时返回登录界面
		if(LoginAction.getInstance().getLoginId() == null){
			forceToLogin();
			return;
		}

		// Must run before setContentView below, since window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏

		Intent intent = this.getIntent();
		// 获取传进来的参数
		String chatUserId = intent.getStringExtra("chatUserId");
		String chatUserName = intent.getStringExtra("chatUserName");
		String chatUserIcon = intent.getStringExtra("chatUserIcon");
		String userOnline = intent.getStringExtra("chatUserSex");
		// With no partner id, every extra is replaced by a fixed default contact, so a name or
		// icon passed alone is ignored.
		if (chatUserId == null) {
			chatUserId = "oaadmin";
			chatUserName = "办公管理员";
			chatUserIcon = "d33";
			userOnline = "1";
		}

		String notShowDetail = intent.getStringExtra("notShowDetail");// 如果传了，则无需显示群组详情按钮

		// 标题中的"/"替换为英文逗号
		String title = chatUserName.indexOf("/") != -1 ? chatUserName.replaceAll("\\/", ",") : chatUserName;

		// 建立界面
		chatList = new ChatList(title);
		if (notShowDetail != null) {
			chatList.showDetailButton = false;
		}
		// These statics are shared with other screens, so the most recently created chat screen
		// replaces any earlier values.
		ChatList.currentChatList = chatList;
		ChatList.currentChatUser = chatUserId;
		ChatList.currentChatUserName = chatUserName;
		chatList.chatUserIconId = chatUserIcon;
		if (userOnline != null) {
			// Appends "0" to the passed value, e.g. "1" becomes "10"; it is left unset when the
			// extra is missing.
			chatList.chatUserOnline = userOnline + "0";
		}
		View listView = chatList.getView(this);// 获取第一个界面
		this.setContentView(listView);// 设置该界面为当前界面
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * 界面按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches the default handling; Back relies on
		// doExit to close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回按键
			chatList.doExit(1);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(chatList == null){
			return;
		}

		chatList.doExit(100);

		/**
		 * 当isCreateGroupChat为true，则当前界面退出即重新启动该界面，进入新创建的群聊中
		 */
		if(!isCreateGroupChat){
			return;
		}

		// The relaunch uses the application context because this activity is being destroyed, and
		// starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent();
		Context context = MyApplication.getContext();
		intent.setClass(context, ChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("chatUserId", tempData[0]);
		intent.putExtra("chatUserIcon", tempData[1]);
		intent.putExtra("chatUserName", tempData[2]);
		intent.putExtra("chatUserSex", "1");
		context.startActivity(intent);
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(chatList != null){
			chatList.reset();
		}
	}

	/**
	 * 接收其他界面传回的信息并处理
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches test resultCode, except the camera branch, which tests requestCode and is
		// reached only when resultCode matched none of the earlier values.
		if (resultCode == 2020) {
			if (chatList != null) {
				chatList.doSelect(1);
			}
		} else if (resultCode == 2021) {
			if (chatList != null) {
				chatList.doSelect(2);
			}
		} else if (resultCode == 2022) {// 位置信息
			String locationInfo = data.getStringExtra("locationInfo");
			if (chatList != null) {
				chatList.setLocationInfo(locationInfo);
			}
		} else if (resultCode == 2300) {// 点保存
			if (chatList != null) {
				String newTitle = data.getStringExtra("title");
				if (newTitle != null) {
					ChatList.currentChatUserName = newTitle.replaceAll("\\,", "/");// 获取当前聊天的用户或群组名称
					chatList.header.getTitleView().setText(newTitle);
				}
			}
		} else if (resultCode == 2301) {// 点解散
			// The group is removed from stored recent messages and from the live message list
			// before this screen closes.
			Database.delGroupRecentMessage(ChatList.currentChatUser);
			if (ChatMessageList.instance != null) {
				ChatMessageList.instance.removeMessage(ChatList.currentChatUser);
			}
			this.finish();
		} else if (requestCode == 3469) {// 如果是系统拍照，则需要给chatList提供一个动作
			if (chatList != null) {
				chatList.finishCamera();
			}
		} else if (resultCode == 4001) {
			//群聊选择完毕，准备新建群聊，先弹框给用户
			String groupDetail[] = data.getStringArrayExtra("group");
			// Only the first three elements are copied, so the returned array needs at least
			// three.
			tempData = new String[]{groupDetail[0], groupDetail[1], groupDetail[2]};//临时存储用户IDicon和用户name
			doExitConfirm();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------

	public void doExitConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("关闭当前窗口并进入新建群组聊天吗？");
		dialog.setCancelable(false);

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Set before doExit so that finish and onDestroy both see it and take the relaunch
				// path.
				isCreateGroupChat = true;
				chatList.doExit(0);
			}
		});

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		AlertDialog result = dialog.create();
		result.show();
	}

	@Override
	public void finish() {
		super.finish();
		// Suppresses the exit animation only when switching into a new group chat.
		if (isCreateGroupChat) {
			this.overridePendingTransition(0, 0);
		}
	}

	/**
	 * Record the click time just before requesting a permission: a denial arriving within 1000 ms
	 * shows the settings prompt, e.g. a result 300 ms after the click does, one after 2000 ms does
	 * not.
	 */
	public void permitClick(){
		permitClickTime = System.currentTimeMillis();
	}

	/**
	 * 权限申请结果的回调函数
	 * 权限被拒绝且距点击不足1秒时，提示前往设置开启
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == UITools.REQUEST_STORAGE){
			// Only the first grant result is checked, so a request is judged by its first
			// permission.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && System.currentTimeMillis() - permitClickTime < 1000){
				showSettingConfirm("照片访问权限被禁用，请前往开启设置");
			}
			permitClickTime = -1;
		}else if(requestCode == UITools.REQUEST_CAMERA){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && System.currentTimeMillis() - permitClickTime < 1000){
				showSettingConfirm("相机访问权限被禁用，请前往开启设置");
			}
			permitClickTime = -1;
		}else if(requestCode == UITools.REQUEST_LOCATION){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && System.currentTimeMillis() - permitClickTime < 1000){
				showLocSettingConfirm();
			}
			permitClickTime = -1;
		}
	}

	private void showSettingConfirm(String title) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setCancelable(false);

		dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Opens this app's own details page in system settings, where the permission can
				// be enabled.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", MyApplication.getContext().getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		AlertDialog result = dialog.create();
		result.show();
	}

	private void showLocSettingConfirm() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("APP定位权限被禁用，请前往开启设置");
		dialog.setCancelable(false);

		dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Opens the system location settings screen rather than the app details page used
				// for photo and camera access.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		AlertDialog result = dialog.create();
		result.show();
	}

}
