package net.peltevel.proc;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import net.peltevel.R;

/**
 * Every approval list tab supplies its view and list, search handling, and height reset through
 * these calls (the process counterpart of task/I_TaskList).
 */
public interface I_ProcList {
	/**
	 * Icons of the process types, indexed by the icon number column ('1'..'7' gives 0..6).
	 */
	public static int[] PROC_IMAGES = {
			R.drawable.h_qjsq, R.drawable.h_fybx, R.drawable.h_ccsq, R.drawable.h_jbsq,
			R.drawable.h_ycsq, R.drawable.h_gzgtd, R.drawable.h_task
	};

	public View getView(Activity activity, int height);

	public ListView getListView();

	void show(boolean bshow);

	void doSearch(String text);

	void onSearchTextChanged(CharSequence s, int start, int before, int count);

	void actionAfterDone();

	void setProcessId(String processId);

	void endTask();

	void cancelSearch();

	void resetHeight(int height);
}
