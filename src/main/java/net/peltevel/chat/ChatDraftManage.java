/*
 * Keeps unsent chat drafts keyed by chat id in a map loaded once from the database when the
 * singleton is created. changeDraft and removeDraft edit the map and mark it dirty;
 * saveDraftToDisk rewrites the whole stored draft table only when something changed.
 */
package net.peltevel.chat;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import net.peltevel.MyApplication;

/**
 * 用于保存聊天中未发送的消息
 * 这里只保存内存中所需和最新的值，并不以实时的方式去存储。
 * 创建时会从数据库里取值，调用saveDraftToDisk时写回数据库。
 */
public class ChatDraftManage {
	//静态的单例
	private static ChatDraftManage instance = new ChatDraftManage();
	/**
	 * Null when loading failed or the database returned null; changeDraft creates it on demand.
	 */
	private HashMap<String,String> drafts;//存放用户ID和草稿用于内存中查找使用
	//是否需要保存草稿进硬件，此处用于判断是否要执行保存动作
	private boolean isNeedSaveDraft;
	/**
	 * Draft count on disk after the last load or save; it lets a save skip when disk and memory
	 * are both empty.
	 */
	private int savedCount = 0;

	private ChatDraftManage(){
		SQLiteDatabase db = null;
		try{
			Database dataBaseHelper = new Database(MyApplication.getContext()); //数据库帮助类
			db = dataBaseHelper.getDataBase();
			drafts = dataBaseHelper.getChatDraft(db);
			savedCount = drafts == null ? 0 : drafts.size();
		}catch (Exception e){
			Log.e("test1","ChatDraft初始化失败。。。。"+e.getMessage());
		}finally{
			if(db != null) db.close();
		}
	}

	public static ChatDraftManage getInstance(){
		return instance;
	}

	//先清空数据库中的草稿，再写入内存中的全部草稿
	public void saveDraftToDisk(){
		if(!isNeedSaveDraft){
			return;//没有改动则不重新操作硬盘
		}
		// Removing the only draft still writes: savedCount 1 and an empty map pass this check, so
		// the stored draft gets deleted.
		if(savedCount == 0 && (drafts == null || drafts.size() == 0)){//如果当前没有草稿了，之前也都删没了，则不用做其他
			return;
		}

		SQLiteDatabase db = null;
		try{
			Database dataBaseHelper = new Database(MyApplication.getContext()); //数据库帮助类
			db = dataBaseHelper.getDataBase();
			dataBaseHelper.deleteChatDraft(db);
			if(drafts != null && drafts.size() > 0){
				for(String key : drafts.keySet()){
					dataBaseHelper.saveChatDraft(db,key, drafts.get(key));
				}
			}
		}catch (Exception e){
			Log.e("test1","ChatDraft保存数据失败。。。。"+e.getMessage());
		}finally{
			if(db != null) db.close();
		}

		// Cleared even when the write failed, so a failed save is retried only after the next
		// change.
		isNeedSaveDraft = false;//无论是否保存成功
		savedCount = drafts != null ? drafts.size() : 0;
	}

	public void changeDraft(String name,String msg){
		isNeedSaveDraft = true;

		if(drafts == null){
			drafts = new HashMap<>();
		}

		// A null or empty message deletes the draft instead of storing an empty one.
		if(msg == null || "".equals(msg)){
			removeDraft(name);
		}else{
			drafts.put(name, msg);
		}
	}

	public String getDraft(String name){
		if(drafts == null) return null;

		return drafts.get(name);
	}

	public void removeDraft(String name){
		if(drafts == null) return;

		String msg = drafts.get(name);
		if(msg != null){
			isNeedSaveDraft = true;
			drafts.remove(name);
		}
	}
}
