/*
 * Picks one of three list layouts from an HRDefinition looked up by the integer "param" extra and
 * shows it. It ends the list's task on destroy and refreshes the list on a 2016 result.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.hr.HRDefinition;
import net.peltevel.list.hr.HRListStyle1;
import net.peltevel.list.hr.HRListStyle2;
import net.peltevel.list.hr.HRListStyle3;
import net.peltevel.list.hr.I_HRListStyle;

public class HRManageActivity extends Activity {
	
	private I_HRListStyle list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent it = getIntent();
		// A missing extra gives -1. When no definition is found, onCreate returns with no content
		// view set.
		int hrIdx = it.getIntExtra("param", -1);
		HRDefinition hr = HRDefinition.getHRDefinition(hrIdx);
		if (hr == null) return;
		// Style values other than 1, 2 or 3 leave list null, so the screen stays without content
		// and the later null checks skip it.
		if (hr.getListStyle() == 1) {
			list = new HRListStyle1(hr);
		} else if (hr.getListStyle() == 2) {
			list = new HRListStyle2(hr);
		} else if (hr.getListStyle() == 3) {
			list = new HRListStyle3(hr);
		}
		if (list == null) return;
		setContentView(list.getView(this));
	}
	protected void onDestroy() {
		if (null != list) list.endTask();
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
           	if (list != null) list.refresh();
        }
    }
}
