/*
 * Shows a file selection screen built by FileSelectList, titled with a 0/5 count and fed from a
 * fixed loader URL.
 */
package net.peltevel.main.sel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class FieSelectActivity extends Activity {
	private FileSelectList fileSelectList=null;
	private String url="fetch/loaddata.jsp?idx=f01";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The window feature request above must come before setContentView, which receives the
		// view built here.
		fileSelectList =new FileSelectList("文件选择(0/5)", url);
		setContentView(fileSelectList.getView(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
