/*
 * Shows the address book list from AddressBookList as the whole screen, re-filters it by
 * department when a department picker returns, and stops the list's task when destroyed.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.AddressBookList;

public class AddressBookActivity extends Activity {
	
	private AddressBookList addr = null;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (addr == null) {		
			addr = new AddressBookList();
			
		}
		
		setContentView(addr.getView(this));		
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		 if (requestCode == 2018 && resultCode == 2028) {  //重新继续部门过滤通讯录列表
			 // The department id arrives in the "return" extra; if the extra is missing, the
			 // current list stays unchanged.
			 String deptId = data.getStringExtra("return");
			 if (deptId != null) {
				 addr.doDeptFilter(deptId);
			 }
		 }
	 }
	 
	@Override
	protected void onDestroy() {	
		if (addr != null)
		    addr.endTask();
		
		super.onDestroy();
	}
}
