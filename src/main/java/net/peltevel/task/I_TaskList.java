/*
 * Declares a task list panel's operations: building its view at a height, showing or hiding it,
 * searching, resizing, and receiving a JSON string after an action.
 */
package net.peltevel.task;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

public interface I_TaskList {
	public View getView(Activity activity,int height);
	
	public ListView getListView();
	
	void show(boolean bshow);
	
	void doSearch(String text);
	
	void onSearchTextChanged(CharSequence s, int start, int before, int count);
	
	void actionAfterDone(String json);
	
	void endTask();
	
	void cancelSeach();
	
	void resetHeight(int height);	
}
