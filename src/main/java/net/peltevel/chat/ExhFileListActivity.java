/*
 * Hosts the file picker screen: it builds an ExhFileList titled with zero of five picked and a
 * fetch path, then shows its view as the content.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class ExhFileListActivity extends Activity {
    private ExhFileList exhFileList = null;
    private String url = "fetch/loaddata.jsp?idx=f01";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String title = "文件选择(0/5)";
        exhFileList = new ExhFileList(title,url);
        View main = exhFileList.getView(this);
        setContentView(main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
