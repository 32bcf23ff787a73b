/*
 * Shows the feedback list loaded from a relative data URL, refreshes it when a child screen
 * returns result 2016, and ends its task on destroy.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.FeedbackList;

public class FeedbackListActivity  extends Activity {
	
	private FeedbackList nlist = null;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		nlist = new FeedbackList("意见反馈", "fetch/loaddata.jsp?idx=oth01");  //意见反馈
		setContentView(nlist.getView(this));			
	}
	
	@Override
	protected void onDestroy() {	
		// The null check lets destroy proceed even if the list was never created.
		if (nlist != null)
		    nlist.endTask();
		
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
            if (nlist != null)
                nlist.refresh();
        }
    }        
}
