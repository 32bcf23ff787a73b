/*
 * Shows a titleless screen whose content is a GtdList built from a fixed title and data path. A
 * result code of 2016 reloads that list. A result code of 3666 reads a "procIns" string and opens
 * MainWebActivity on a workflow page for it, passing the page settings through the static
 * TempSaveObject.webParameter.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.R;
import net.peltevel.list.GtdList;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

public class GtdActivity extends Activity {

	private GtdList gtd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		gtd = new GtdList("工作沟通单","fetch/loaddata.jsp?idx=17");
		setContentView(gtd.getView(this));
	}

	protected void onDestroy() {
		if (gtd != null) gtd.endTask();
		super.onDestroy();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked here; the request code is ignored.
		if (resultCode == 2016) {
			if (gtd != null) gtd.refresh();
    	} else if (resultCode == 3666) {
    		String procInsInfo = data.getStringExtra("procIns");
            // A 3666 result without a "procIns" extra does nothing.
            if(procInsInfo == null){
                 return;
            }
            toProcPage(procInsInfo);
    	}
	}
	
	/**
	 * The string is appended as-is to the page query and also stored as tag data. The parameter
	 * object reaches MainWebActivity only through the static TempSaveObject field, because the
	 * Intent itself carries no extras.
	 */
	private void toProcPage(String dataObject) {
        WebParameter p = new WebParameter();
        p.setTitle("审批处理");

        p.setWfProcess(true);
        p.setUrl("/fetch/wftodo.jsp?para="+dataObject);
        p.setTagData(dataObject);

        p.setRemainWebHead(false);
        p.setNativeAlert(true);
        p.setRightViewClass("net.peltevel.proc.SendAndTraceButton");

        Intent intent = new Intent();
        intent.setClass(this, MainWebActivity.class);
        TempSaveObject.webParameter = p;
        startActivityForResult(intent, 5002);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
