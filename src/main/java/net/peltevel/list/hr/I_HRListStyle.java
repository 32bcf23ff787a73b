/*
 * Contract for list screens: build the view once, reload data, stop fetching.
 */
package net.peltevel.list.hr;

import android.app.Activity;
import android.view.View;

public interface I_HRListStyle {

	public View getView(Activity activity);

	public void refresh();
	
	public void endTask();
	
}
