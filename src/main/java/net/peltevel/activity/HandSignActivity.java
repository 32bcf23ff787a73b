/*
 * Shows a titleless screen whose only content is a newly created HandSignView; the activity keeps
 * no reference to it and does no cleanup beyond the default.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.common.HandSignView;

public class HandSignActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		HandSignView view = new HandSignView();
		setContentView(view.getView(this));
	}
	protected void onDestroy() {
		super.onDestroy();
	}
}
