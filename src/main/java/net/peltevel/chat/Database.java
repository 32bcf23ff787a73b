/*
 * Keeps chat history, the recent-conversation list with unread counts, and message drafts in a
 * local SQLite database, with every row scoped to the logged-in account through owner(). Instance
 * methods work on a database handle the caller opens, while the static helpers open and close
 * their own. Messages are stored as their raw package text and re-parsed with
 * MessageBean.getReceiveMessage on reading; rows that fail to parse are skipped. Paging through
 * history goes through loadRecord, which returns the id to pass back in for the next older page.
 */
package net.peltevel.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.MyApplication;
import net.peltevel.main.SessionObject;

/**
 * 本地聊天数据库：聊天记录、最近会话(含未读数)、草稿。每行记下所属的登录用户(owner)。
 * 记录保存的是消息包(不含前面的I)，读出时重新解析成MessageBean。
 */
public class Database extends SQLiteOpenHelper {
	/** 每次读出的聊天记录条数 */
	private static final int PAGE_SIZE = 20;

	public Database(Context context) {
		// Schema version 1; onUpgrade is empty, so changing the tables also needs a new version
		// number and upgrade steps.
		super(context, "chat.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 聊天记录：user_id为会话(对方账号或$群组)，tag为消息序号(撤回时按它查找)
		db.execSQL("create table record(id integer primary key autoincrement, owner text, user_id text, msg_from integer,"
				+ " msg_type integer, tag text, sender_id text, sender_name text, package text, canceled integer default 0, hint text)");
		// 最近会话：每个会话一行，stamp为最后活动时间(排序用)
		db.execSQL("create table recent(owner text, user_id text, user_name text, icon_id text, msg_type integer,"
				+ " tag text, package text, unread integer default 0, canceled integer default 0, hint text, stamp integer)");
		db.execSQL("create table draft(owner text, user_id text, draft text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDataBase() {
		return getWritableDatabase();
	}

	private static String owner() {
		String id = SessionObject.getInstance().getLoginId();
		// A missing login id becomes "" so the queries always bind a non-null owner; rows written
		// then belong to owner "".
		return id == null ? "" : id;
	}

	/**
	 * 保存一条消息，data为消息包；新记录的id记入消息(tabRecId)，以后更新文件信息时用。
	 */
	public void addRecord(SQLiteDatabase db, MessageBean message, String data) {
		ContentValues values = new ContentValues();
		values.put("owner", owner());
		values.put("user_id", message.getUserId());
		values.put("msg_from", message.getMessageFrom());
		values.put("msg_type", message.getMessageType());
		values.put("tag", message.receiveIndex);
		values.put("sender_id", message.getSenderId());
		values.put("sender_name", message.getSenderName());
		values.put("package", data);
		values.put("canceled", message.isCanceled() ? 1 : 0);
		values.put("hint", message.isCanceled() ? getCancelHint(message) : null);
		// insert returns -1 on failure; updateFilePackage treats a negative tabRecId as having no
		// row to update.
		message.tabRecId = db.insert("record", null, values);
	}

	/**
	 * 更新会话的最后一条消息，未读数加上消息的未读数；群组图标等为空时保留原值。
	 */
	public void saveRecentMsg(SQLiteDatabase db, int type, MessageBean message, String data) {
		String owner = owner();
		String userId = message.getUserId();
		int unread = message.getUnReadCount();
		String iconId = message.getIconId();
		// Looks up the existing row first, so the unread count can be added to and a missing icon
		// carried over before choosing update or insert.
		Cursor cursor = db.rawQuery("select unread, icon_id from recent where owner=? and user_id=?", new String[]{owner, userId});
		boolean exists = cursor.moveToFirst();
		if (exists) {
			// Counts accumulate: 3 stored unread plus a message carrying 2 gives 5.
			unread += cursor.getInt(0);
			if (iconId == null) iconId = cursor.getString(1);
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("user_name", message.getUserName());
		values.put("icon_id", iconId);
		values.put("msg_type", type);
		values.put("tag", message.receiveIndex);
		values.put("package", data);
		values.put("unread", unread);
		values.put("canceled", message.isCanceled() ? 1 : 0);
		values.put("hint", message.isCanceled() ? getCancelHint(message) : null);
		// The stamp orders getRecentMessages, so the newest activity comes first.
		values.put("stamp", System.currentTimeMillis());
		if (exists) {
			db.update("recent", values, "owner=? and user_id=?", new String[]{owner, userId});
		} else {
			// owner and user_id are the match key of the update, so they are only written when a
			// new row is created.
			values.put("owner", owner);
			values.put("user_id", userId);
			db.insert("recent", null, values);
		}
	}

	private static String getCancelHint(MessageBean message) {
		// A hint already on the message wins; otherwise the text depends on whether the current
		// account sent the message.
		if (message.getHintMessage() != null) return message.getHintMessage();
		if (owner().equals(message.getSenderId())) return "你撤回了一条消息";
		return message.getSenderName() + "撤回了一条消息";
	}

	/**
	 * 撤回消息：按会话和消息序号标记记录，若它是会话的最后一条消息，会话也显示撤回提示。
	 */
	public void cancelMessage(SQLiteDatabase db, MessageBean message) {
		String[] args = new String[]{owner(), message.getUserId(), message.receiveIndex};
		ContentValues values = new ContentValues();
		values.put("canceled", 1);
		values.put("hint", getCancelHint(message));
		db.update("record", values, "owner=? and user_id=? and tag=?", args);
		// The recent row stores the tag of its last message, so this update only matches when the
		// withdrawn message is still the conversation's latest.
		db.update("recent", values, "owner=? and user_id=? and tag=?", args);
	}

	/**
	 * 最近会话，最后活动的在前。
	 */
	public ArrayList<MessageBean> getRecentMessages(SQLiteDatabase db) {
		ArrayList<MessageBean> list = new ArrayList<MessageBean>();
		Cursor cursor = db.rawQuery("select user_id, user_name, icon_id, package, unread, canceled, hint from recent where owner=? order by stamp desc",
				new String[]{owner()});
		while (cursor.moveToNext()) {
			MessageBean bean;
			try {
				bean = MessageBean.getReceiveMessage(cursor.getString(3));
			} catch (Exception e) {
				// Rows whose package cannot be parsed are left out of the list rather than failing
				// the whole load.
				continue;
			}
			// 自己发出的单聊消息包里是对方的账号，会话以表中的为准
			bean.userId = cursor.getString(0);
			bean.userName = cursor.getString(1);
			// A null stored icon keeps whatever icon the parsed package set.
			if (cursor.getString(2) != null) bean.iconId = cursor.getString(2);
			bean.setUnReadCount(cursor.getInt(4));
			bean.canceled = cursor.getInt(5) == 1;
			bean.hintMessage = cursor.getString(6);
			list.add(bean);
		}
		cursor.close();
		return list;
	}

	/**
	 * 会话的未读数清零，返回清零前的未读数。
	 */
	public int clearUnRead(SQLiteDatabase db, String userId) {
		int count = 0;
		Cursor cursor = db.rawQuery("select unread from recent where owner=? and user_id=?", new String[]{owner(), userId});
		// With no recent row the count stays 0 and the update below changes nothing.
		if (cursor.moveToFirst()) count = cursor.getInt(0);
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		db.update("recent", values, "owner=? and user_id=?", new String[]{owner(), userId});
		return count;
	}

	public void delRecentMessage(SQLiteDatabase db, String userId) {
		db.delete("recent", "owner=? and user_id=?", new String[]{owner(), userId});
	}

	/**
	 * 会话移到最前(草稿变化时)。
	 */
	public void touchRecent(SQLiteDatabase db, String userId) {
		ContentValues values = new ContentValues();
		values.put("stamp", System.currentTimeMillis());
		db.update("recent", values, "owner=? and user_id=?", new String[]{owner(), userId});
	}

	/**
	 * 消息的文件信息变化(下载完成)后，用新的内容替换记录中消息包的内容部分。
	 */
	public static void updateFilePackage(MessageBean message) {
		if (message.tabRecId < 0) return;
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			String[] args = new String[]{String.valueOf(message.tabRecId), owner()};
			Cursor cursor = db.rawQuery("select package from record where id=? and owner=?", args);
			if (cursor.moveToFirst()) {
				String data = cursor.getString(0);
				// Keeps everything up to and including the first ";;" and swaps in the new
				// content: "head;;old" becomes "head;;new"; a package without ";;" is left as it
				// is.
				int pos = data.indexOf(";;");
				if (pos != -1) {
					ContentValues values = new ContentValues();
					values.put("package", data.substring(0, pos + 2) + message.getMsgContent());
					db.update("record", values, "id=? and owner=?", args);
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
		}
	}

	public static void delGroupRecentMessage(String groupId) {
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			jcDB.delRecentMessage(db, groupId);
			db.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 往前翻页：取lastId之前的一页记录。返回再往前翻页用的id，没有更早的记录时为0。
	 */
	public static long getSavedRecord(MessageLoader loader, long lastId) {
		return loadRecord(loader, lastId);
	}

	/**
	 * 打开聊天时取当前会话最新的一页记录(lastId为-1)。返回往前翻页用的id，没有更早的记录时为0。
	 */
	public static long getSavedRecord(MessageSender sender, int lastId) {
		return loadRecord(sender, lastId);
	}

	/**
	 * Loads one page of the current chat user's history, oldest first, hands each message to the
	 * loader and returns the next paging id. With ids 1 to 45 and lastId -1 it reads 26 to 45 and
	 * returns 26; lastId 26 reads 6 to 25 and returns 6; lastId 6 reads 1 to 5, finds nothing
	 * older and returns 0.
	 */
	private static long loadRecord(I_MessageLoader loader, long lastId) {
		String userId = ChatList.currentChatUser;
		// With no open conversation nothing is loaded and 0 tells the caller there is nothing
		// more.
		if (userId == null) return 0;
		long nextId = 0;
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			String owner = owner();
			// A negative lastId means the newest page, so Long.MAX_VALUE lets every id pass the
			// id<? filter.
			String before = String.valueOf(lastId < 0 ? Long.MAX_VALUE : lastId);
			Cursor cursor = db.rawQuery("select id, msg_from, sender_id, sender_name, package, canceled, hint from record"
					+ " where owner=? and user_id=? and id<? order by id desc limit " + PAGE_SIZE, new String[]{owner, userId, before});
			ArrayList<MessageBean> list = new ArrayList<MessageBean>();
			while (cursor.moveToNext()) {
				MessageBean bean;
				try {
					bean = MessageBean.getReceiveMessage(cursor.getString(4));
				} catch (Exception e) {
					continue;
				}
				bean.tabRecId = cursor.getLong(0);
				bean.messageFrom = cursor.getInt(1);
				bean.userId = userId;
				// Only records that stored a sender override the sender parsed from the package.
				if (cursor.getString(2) != null) {
					bean.senderId = cursor.getString(2);
					bean.senderName = cursor.getString(3);
				}
				bean.canceled = cursor.getInt(5) == 1;
				bean.hintMessage = cursor.getString(6);
				// The query reads newest first; inserting at index 0 reverses the page so the
				// oldest message ends up first.
				list.add(0, bean);
			}
			cursor.close();
			if (list.size() > 0) {
				long firstId = list.get(0).tabRecId;
				cursor = db.rawQuery("select count(*) from record where owner=? and user_id=? and id<?",
						new String[]{owner, userId, String.valueOf(firstId)});
				// firstId is returned only when older rows remain; otherwise nextId stays 0 to
				// stop further paging.
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) nextId = firstId;
				cursor.close();
			}
			// The database is closed before the loader callbacks run, so the loader does its work
			// on already built beans.
			db.close();
			for (int i = 0; i < list.size(); i++) {
				loader.addMessage(list.get(i));
			}
		} catch (Exception e) {
		}
		return nextId;
	}

	public HashMap<String, String> getChatDraft(SQLiteDatabase db) {
		HashMap<String, String> drafts = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("select user_id, draft from draft where owner=?", new String[]{owner()});
		while (cursor.moveToNext()) {
			// saveChatDraft inserts without replacing, so when a user has several draft rows the
			// map keeps whichever row comes last.
			drafts.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return drafts;
	}

	public void deleteChatDraft(SQLiteDatabase db) {
		// Removes every draft of the current account at once, not a single conversation's draft.
		db.delete("draft", "owner=?", new String[]{owner()});
	}

	public void saveChatDraft(SQLiteDatabase db, String userId, String draft) {
		ContentValues values = new ContentValues();
		values.put("owner", owner());
		values.put("user_id", userId);
		values.put("draft", draft);
		db.insert("draft", null, values);
	}

	/**
	 * 所有会话的未读数之和。
	 */
	public static int getNotReadRecord() {
		int count = 0;
		try {
			Database jcDB = new Database(MyApplication.getContext());
			SQLiteDatabase db = jcDB.getDataBase();
			Cursor cursor = db.rawQuery("select sum(unread) from recent where owner=?", new String[]{owner()});
			if (cursor.moveToFirst()) count = cursor.getInt(0);
			cursor.close();
			db.close();
		} catch (Exception e) {
		}
		// Errors are swallowed and report 0 unread.
		return count;
	}
}
