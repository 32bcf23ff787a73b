/*
 * Shows one of four finance lists chosen by the "param" extra. It clears the shared web parameters
 * whenever it returns to the front, refreshes the list on result 2016, and ends the list's task on
 * destroy.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.FinanceList;
import net.peltevel.tmp.TempSaveObject;

public class FinanceActivity extends Activity {
	
	private FinanceList my = null;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing extra counts as "1". Values "1" to "4" give expense claims, loan requests,
		// repayment requests and payments, and any other value creates no list.
		String param = getIntent().getStringExtra("param");
		if (param == null)
			param = "1";
		if ("1".equals(param))
		    my = new FinanceList("费用报销", 1);
		else if ("2".equals(param))
			my = new FinanceList("借款申请", 2);
		else if ("3".equals(param))
			my = new FinanceList("还款申请", 3);
		else if ("4".equals(param))
			my = new FinanceList("款项支付", 4);
		setContentView(my.getView(this));			
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		if (my != null)		    
		    my.endTask();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears both static web settings in TempSaveObject, which screens such as
		// AddrBookDetailActivity fill before opening a web page, so none is left over once this
		// screen is back in front.
		if (TempSaveObject.webParameter != null)
			TempSaveObject.webParameter = null;
		if (TempSaveObject.previousWebParam != null)
			TempSaveObject.previousWebParam = null;
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2016) {
            if (my != null)
                my.refresh();
        }
    }    	
	
}
