/*
 * Shows a title-less screen whose content comes from an AssetsThreeList built from the "param"
 * intent extra. The activity ends the list's task when it is destroyed and refreshes the list when
 * a returning activity reports result code 2016.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class AssetsThreeActivity extends Activity {
	
	private AssetsThreeList list = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing extra falls back to list variant 1.
		String param = this.getIntent().getStringExtra("param");
		if (param == null) {
			param = "1";
		}
		
		if ("1".equals(param)) {
			list = new AssetsThreeList(1);
		
		} else if ("2".equals(param)) {
			list = new AssetsThreeList(2);
		
		} else if ("3".equals(param)) {
			list = new AssetsThreeList(3);
		}
		
		this.setContentView(list.getView(this));
		
    }
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (list != null) {
			list.endTask();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 2016 is the result code that asks for the list to be reloaded
		if (resultCode == 2016) {
			if (list != null) {
				list.refresh();
			}
		}
	}
	
}
