/*
 * Shows a ChatGroupList as its whole title-less content. onDestroy forwards to endTask so the
 * list's fetch task stops with the activity.
 */
package net.peltevel.chat.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ChatGroupListActivity extends Activity {

    private ChatGroupList list = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (list == null) {
            list = new ChatGroupList();
        }
        setContentView(list.getView(this));
    }

    @Override
    protected void onDestroy() {
        if (list != null) {
            list.endTask();
        }
        super.onDestroy();
    }
}
