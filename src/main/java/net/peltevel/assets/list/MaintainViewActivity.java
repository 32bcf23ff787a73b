/*
 * Full-screen activity without a title bar that shows a MaintainViewList as its content, ends its
 * task when destroyed and asks it to refresh when a launched screen returns result code 2016 or
 * 2017.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class MaintainViewActivity extends Activity {
    private MaintainViewList mainList = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainList = new MaintainViewList();
        setContentView(mainList.getView(this));
    }

    @Override
    protected void onDestroy() {
        if (mainList!=null)
            mainList.endTask();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves the list as it is.
        if (resultCode==2016 || resultCode==2017) {
            // 触发刷新
            if (mainList!=null)
                mainList.actionAfterDone();
        }
    }
}
