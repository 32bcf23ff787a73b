/*
 * Hosts a ReceiveReturnMain list full-screen without a title bar, ends its fetch task when
 * destroyed, and passes certain activity results back to it.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class ReceiveReturnActivity extends Activity {

    private ReceiveReturnMain mainList=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mainList=new ReceiveReturnMain();
        this.setContentView(mainList.getView(this));
    }

    @Override
    protected void onDestroy() {
        if (mainList!=null) mainList.endTask();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result codes 2016 and 2017 make the list act; other results are ignored.
        if (resultCode==2016 || resultCode==2017){
            if (mainList!=null){
                mainList.actionAfterDone();
            }
        }
    }
}
