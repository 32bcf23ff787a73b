/*
 * Shows a GroupDetail for the group id and name passed in the intent. Members picked on a contact
 * screen are fed back into it through onActivityResult.
 */
package net.peltevel.chat.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class GroupManageActivity extends Activity {

    private GroupDetail groupManage = null;

    protected boolean isNoExitAnimation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        String groupId = intent.getStringExtra("groupId");
        String groupName = intent.getStringExtra("groupName");

        groupManage = new GroupDetail();
        // Both fields are set before getView, which builds the screen from them.
        groupManage.groupId = groupId;
        groupManage.groupName = groupName;

        setContentView(groupManage.getView(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2018: result code of the contact choice screen
        if (resultCode == 2018) {
            if (data != null) {
                String back = data.getStringExtra("return");
                // A null or empty "return" extra is ignored. Any other value goes to addMembers
                // unchanged.
                if (back != null && !"".equals(back)) {
                    groupManage.addMembers(back);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // When isNoExitAnimation is set, the transition is overridden after super.finish with zero
        // animations, so the screen closes without an exit animation.
        if (isNoExitAnimation) {
            overridePendingTransition(0, 0);
        }
    }
}
