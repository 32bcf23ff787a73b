package net.peltevel.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * 本地聊天数据库。
 */
public class Database extends SQLiteOpenHelper {
	public Database(Context context) {
		super(context, "chat.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDataBase() {
		return getWritableDatabase();
	}

	public static void updateFilePackage(MessageBean message) {
	}

	public void addRecord(SQLiteDatabase db, MessageBean message, String data) {
	}

	public void saveRecentMsg(SQLiteDatabase db, int type, MessageBean message, String data) {
	}

	public static void delGroupRecentMessage(String groupId) {
	}

	public static long getSavedRecord(MessageLoader loader, long lastId) {
		return 0;
	}

	public static long getSavedRecord(MessageSender sender, int lastId) {
		return 0;
	}

	public HashMap<String, String> getChatDraft(SQLiteDatabase db) {
		return new HashMap<>();
	}

	public void deleteChatDraft(SQLiteDatabase db) {
	}

	public void saveChatDraft(SQLiteDatabase db, String userId, String draft) {
	}

	public void cancelMessage(SQLiteDatabase db, MessageBean message) {
	}

	public static int getNotReadRecord() {
		return 0;
	}
}
