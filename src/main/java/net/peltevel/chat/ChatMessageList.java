package net.peltevel.chat;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.MessageListActivity;
import net.peltevel.common.DateTool;
import net.peltevel.common.TopNavigator;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tree.Node;

/**
 * 消息标签：最近的会话列表。每个会话显示最后一条消息(或草稿)、时间和未读数，最后活动的在前；
 * 服务器有未读的系统消息时(mtime)最上面是"消息列表"一行。会话保存在chat.Database中，
 * 收发消息时由MessageReceiver、MessageSender通知本列表(可能在非UI线程)。
 */
public class ChatMessageList {
	public static ChatMessageList instance = null;
	public boolean isInView = false;

	/** 点击聊天通知后要打开的聊天对象，列表显示时打开 */
	private static String autoChatUser = null;
	/** 最新的未读系统消息的时间(登录或轮询返回的mtime)，为null时不显示"消息列表"一行 */
	private static String inboxTime = null;

	private FragmentActivity activity = null;
	private FrameLayout main = null;
	private ListView listView = null;
	private ListAdapter adapter = null;
	private TextView emptyView = null;
	/** 只在UI线程中修改 */
	private final ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UserIconManage uim = new UserIconManage();
	private UserIconManage.IconContext iContext = null;
	private float scale = 1;
	private int w = 0;

	public View getView(FragmentActivity activity) {
		instance = this;
		if (main != null) return main;
		this.activity = activity;
		scale = activity.getResources().getDisplayMetrics().density;
		w = activity.getResources().getDisplayMetrics().widthPixels;

		main = new FrameLayout(activity);
		main.setBackgroundColor(Parameter.mainColor);
		TopNavigator header = TopNavigator.getTopNavigator(activity);
		header.setBackName(null);
		header.setTitle("消息");
		main.addView(header.getView());
		// 右上角：所有用户/在线用户，从中选人开始新的聊天
		ImageView users = new ImageView(activity);
		users.setImageResource(R.drawable.org);
		users.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		users.setPadding(getDip2Pix(20), getDip2Pix(12), getDip2Pix(20), getDip2Pix(12));
		header.addRightButton(users);
		users.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatMessageList.this.activity, OnlineUserListActivity.class);
				ChatMessageList.this.activity.startActivity(intent);
				ChatMessageList.this.activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		iContext = uim.newIconContext(activity, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
		uim.setOnDownloadListener(new UserIconManage.OnDownloadListener() {
			@Override
			public void finishDownload(int result, String[] ids) {
				doRefresh();
			}
		});
		listView = new ListView(activity);
		listView.setSelector(new ColorDrawable());
		listView.setBackgroundColor(Color.WHITE);
		listView.setDivider(new InsetDrawable(new ColorDrawable(Parameter.sepratorColor), getDip2Pix(72), 0, 0, 0));
		listView.setDividerHeight(1);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin = header.getHeight();
		listView.setLayoutParams(lp);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageBean mb = adapter.getItem(position);
				if (mb == null) {
					toMessageList();
				} else {
					toChatActivity(mb.getUserId(), mb.getUserName(), getIcon(mb), getSex(mb));
				}
			}
		});
		main.addView(listView);

		emptyView = new TextView(activity);
		emptyView.setText("暂无消息");
		emptyView.setTextColor(Color.parseColor("#A0A0A0"));
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ep.topMargin = header.getHeight() + getDip2Pix(80);
		emptyView.setLayoutParams(ep);
		main.addView(emptyView);

		loadRecent();
		// 组织结构(用户图标、性别)和在线状态
		new OrgDataManage();
		OrgDataManage.runOnlineAction();
		return main;
	}

	private void loadRecent() {
		messages.clear();
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			messages.addAll(jcDB.getRecentMessages(db));
			db.close();
		} catch (Exception e) {
		}
		refreshView();
	}

	private void refreshView() {
		if (adapter == null) return;
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private int indexOf(String userId) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getUserId().equals(userId)) return i;
		}
		return -1;
	}

	/**
	 * 新消息：会话移到最前并显示这条消息，未读数加上消息的未读数。
	 */
	public void newMessage(MessageBean message, boolean isNew) {
		final MessageBean mb = MessageBean.copyObject(message);
		mb.canceled = message.canceled;
		handler.post(new Runnable() {
			@Override
			public void run() {
				addToFirst(mb);
				refreshView();
			}
		});
	}

	private void addToFirst(MessageBean mb) {
		int index = indexOf(mb.getUserId());
		if (index != -1) {
			MessageBean old = messages.remove(index);
			mb.setUnReadCount(old.getUnReadCount() + mb.getUnReadCount());
			// 对方发来的单聊消息不带图标
			if (mb.getIconId() == null) mb.iconId = old.getIconId();
		}
		messages.add(0, mb);
	}

	/**
	 * 离线消息：list中每个会话一条(最新的在前)，未读数已合并。
	 */
	public void dealOfflineMsg(ArrayList<MessageBean> list) {
		final ArrayList<MessageBean> copy = new ArrayList<MessageBean>();
		for (MessageBean message : list) {
			MessageBean mb = MessageBean.copyObject(message);
			mb.canceled = message.canceled;
			copy.add(mb);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = copy.size() - 1; i >= 0; i--) {
					addToFirst(copy.get(i));
				}
				refreshView();
			}
		});
	}

	public static void clearUnReadCount(final String userId) {
		int count = 0;
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			count = jcDB.clearUnRead(db, userId);
			db.close();
		} catch (Exception e) {
		}
		if (count > 0) MainPageActivity.addUnReadChatMsg(-count);
		final ChatMessageList list = instance;
		if (list != null) {
			list.handler.post(new Runnable() {
				@Override
				public void run() {
					int index = list.indexOf(userId);
					if (index != -1) list.messages.get(index).setUnReadCount(0);
					list.refreshView();
				}
			});
		}
	}

	/**
	 * 撤回一条消息：保存到数据库，若是会话的最后一条消息，会话显示撤回提示。
	 */
	public static void doMsgRevocation(MessageBean message) {
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			jcDB.cancelMessage(db, message);
			db.close();
		} catch (Exception e) {
		}
	}

	public void messageRevocation(MessageBean message) {
		doMsgRevocation(message);
		final String userId = message.getUserId();
		final String tag = message.receiveIndex;
		final String hint = message.getHintMessage() != null ? message.getHintMessage() : message.getSenderName() + "撤回了一条消息";
		handler.post(new Runnable() {
			@Override
			public void run() {
				int index = indexOf(userId);
				if (index == -1) return;
				MessageBean mb = messages.get(index);
				if (tag != null && tag.equals(mb.receiveIndex)) {
					mb.canceled = true;
					mb.hintMessage = hint;
				}
			}
		});
	}

	public void removeMessage(final String userId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int index = indexOf(userId);
				if (index != -1) messages.remove(index);
				refreshView();
			}
		});
		Database.delGroupRecentMessage(userId);
	}

	/**
	 * 草稿变化后会话移到最前。
	 */
	public void moveUserToFirst(String userId) {
		int index = indexOf(userId);
		if (index == -1) return;
		messages.add(0, messages.remove(index));
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			jcDB.touchRecent(db, userId);
			db.close();
		} catch (Exception e) {
		}
	}

	public void refreshAndToTop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
				if (listView != null) listView.setSelection(0);
			}
		});
	}

	public void doRefresh() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}

	public void doPause() {
		isInView = false;
		OrgDataManage.pauseOnlineAction();
	}

	public void doResume() {
		isInView = true;
		OrgDataManage.resumeOnlineAction();
		refreshView();
		openAutoChat();
	}

	/**
	 * 点击聊天通知：列表显示着时马上打开，否则下次显示时打开。
	 */
	public static void setAutoChatUser(String userId) {
		autoChatUser = userId;
		final ChatMessageList list = instance;
		if (list != null && list.isInView) {
			list.handler.post(new Runnable() {
				@Override
				public void run() {
					list.openAutoChat();
				}
			});
		}
	}

	private void openAutoChat() {
		String userId = autoChatUser;
		if (userId == null || activity == null) return;
		autoChatUser = null;
		int index = indexOf(userId);
		if (index != -1) {
			MessageBean mb = messages.get(index);
			toChatActivity(userId, mb.getUserName(), getIcon(mb), getSex(mb));
			return;
		}
		Node node = OrgDataManage.getUserNode(userId);
		if (node != null) toChatActivity(userId, node.getName(), node.getIcon(), getSex(node));
	}

	private void toChatActivity(String userId, String userName, String iconId, String sex) {
		clearUnReadCount(userId);
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("chatUserId", userId);
		intent.putExtra("chatUserName", userName);
		intent.putExtra("chatUserIcon", iconId);
		intent.putExtra("chatUserSex", sex);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	private void toMessageList() {
		Intent intent = new Intent(activity, MessageListActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 登录或轮询返回的mtime：最新的未读系统消息的时间。
	 */
	public static void setLastMessageTime(String time, boolean fromQuery) {
		inboxTime = time;
		if (fromQuery && instance != null) instance.doRefresh();
	}

	/**
	 * 轮询没有返回mtime：已没有未读的系统消息。
	 */
	public static void removeMessageInbox() {
		if (inboxTime == null) return;
		inboxTime = null;
		if (instance != null) instance.doRefresh();
	}

	/**
	 * 登录时调用：清除上次登录留下的系统消息时间，本次登录的mtime随后设定。
	 */
	public static void initShutMessage() {
		inboxTime = null;
	}

	private String getIcon(MessageBean mb) {
		if (mb.getIconId() != null && !"".equals(mb.getIconId())) return mb.getIconId();
		Node node = OrgDataManage.getUserNode(mb.getUserId());
		return node == null ? "0" : node.getIcon();
	}

	private String getSex(MessageBean mb) {
		if (mb.isFromGroup()) return "1";
		return getSex(OrgDataManage.getUserNode(mb.getUserId()));
	}

	/**
	 * 节点的tag为性别加在线状态，如"21"。
	 */
	private static String getSex(Node node) {
		if (node == null || node.getTag() == null || node.getTag().length() < 2) return "1";
		return node.getTag().substring(0, 1);
	}

	/**
	 * 消息时间：当天只显示时分，否则显示月日。
	 */
	private static String getShowTime(String actionTime) {
		if (actionTime == null || actionTime.length() < 16) return actionTime == null ? "" : actionTime;
		if (actionTime.startsWith(DateTool.getCurrentDate())) return actionTime.substring(11, 16);
		return actionTime.substring(5, 10);
	}

	private static CharSequence getSummary(MessageBean mb) {
		SpannableString draft = mb.getDraftForList();
		if (draft != null) return draft;
		if (mb.isCanceled()) return mb.getHintMessage() != null ? mb.getHintMessage() : mb.getMsgContent();
		String text;
		switch (mb.getMessageType()) {
			case MessageBean.MESSAGE_TYPE_AUDIO:
				text = "[语音]";
				break;
			case MessageBean.MESSAGE_TYPE_IMAGE:
				text = "[图片]";
				break;
			case MessageBean.MESSAGE_TYPE_FILE:
				text = "[文件]";
				break;
			case MessageBean.MESSAGE_TYPE_ADDRESS:
				text = "[位置]";
				break;
			default:
				SpannableString ss = mb.getListSpannableString();
				if (ss != null) return ss;
				text = mb.getMsgContent();
				if (mb.isFromGroup()) text = mb.getSenderName() + ": " + text;
				return text;
		}
		return mb.isFromGroup() ? mb.getSenderName() + ": " + text : text;
	}

	private int getDip2Pix(double dip) {
		return (int) (dip * scale + 0.5);
	}

	class ListAdapter extends BaseAdapter {
		private final int iconId = 1001, nameId = 1002, timeId = 1003, textId = 1004, countId = 1005;

		@Override
		public int getCount() {
			return messages.size() + (inboxTime == null ? 0 : 1);
		}

		/** "消息列表"一行为null */
		@Override
		public MessageBean getItem(int position) {
			if (inboxTime != null) {
				if (position == 0) return null;
				position--;
			}
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout row = (FrameLayout) convertView;
			if (row == null) {
				row = new FrameLayout(activity);
				row.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getDip2Pix(68)));
				FrameLayout icon = new FrameLayout(activity);
				icon.setId(iconId);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = getDip2Pix(15);
				lp.gravity = Gravity.CENTER_VERTICAL;
				row.addView(icon, lp);

				TextView name = new TextView(activity);
				name.setId(nameId);
				name.setSingleLine();
				name.setEllipsize(TextUtils.TruncateAt.END);
				name.setTextColor(Color.parseColor("#303030"));
				name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				lp = new FrameLayout.LayoutParams(w - getDip2Pix(150), FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = getDip2Pix(72);
				lp.topMargin = getDip2Pix(12);
				row.addView(name, lp);

				TextView time = new TextView(activity);
				time.setId(timeId);
				time.setTextColor(Color.parseColor("#A0A0A0"));
				time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.END;
				lp.rightMargin = getDip2Pix(15);
				lp.topMargin = getDip2Pix(14);
				row.addView(time, lp);

				TextView text = new TextView(activity);
				text.setId(textId);
				text.setSingleLine();
				text.setEllipsize(TextUtils.TruncateAt.END);
				text.setTextColor(Color.parseColor("#909090"));
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				lp = new FrameLayout.LayoutParams(w - getDip2Pix(90), FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = getDip2Pix(72);
				lp.topMargin = getDip2Pix(38);
				row.addView(text, lp);

				TextView count = new TextView(activity);
				count.setId(countId);
				count.setBackgroundResource(R.layout.digit);
				count.setTextColor(Color.WHITE);
				count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				count.setGravity(Gravity.CENTER);
				lp = new FrameLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
				lp.leftMargin = getDip2Pix(50);
				lp.topMargin = getDip2Pix(6);
				row.addView(count, lp);
			}
			FrameLayout icon = (FrameLayout) row.findViewById(iconId);
			TextView name = (TextView) row.findViewById(nameId);
			TextView time = (TextView) row.findViewById(timeId);
			TextView text = (TextView) row.findViewById(textId);
			TextView count = (TextView) row.findViewById(countId);
			MessageBean mb = getItem(position);
			icon.removeAllViews();
			int unread;
			if (mb == null) {
				ImageView image = new ImageView(activity);
				image.setImageResource(R.drawable.msgdefault);
				icon.addView(image, new FrameLayout.LayoutParams(iContext.getRadius(), iContext.getRadius()));
				name.setText("消息列表");
				time.setText(getShowTime(inboxTime));
				text.setText("有未读的系统消息");
				unread = 0;
			} else {
				String online;
				if (mb.isFromGroup()) {
					online = "0";
				} else {
					online = OrgDataManage.onlineStatus.get(mb.getUserId());
					if (online == null) online = OrgDataManage.onlineStatus.isEmpty() ? "0" : "x";
				}
				icon.addView(uim.getIconViewById(iContext, null, getIcon(mb), online, getSex(mb)));
				name.setText(mb.getUserName());
				time.setText(getShowTime(mb.getActionTime()));
				text.setText(getSummary(mb));
				unread = mb.getUnReadCount();
			}
			count.setText(unread > 99 ? "99" : String.valueOf(unread));
			count.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
			return row;
		}
	}
}
