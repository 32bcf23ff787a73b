/*
 * Shows the meeting-room application list as the whole titleless screen through an HysApplyList
 * loaded from the given fetch path, ending the list's task on destroy.
 */
package net.peltevel.activity.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.HysApplyList;

/**
 * 会议室申请
 */
public class HyssqActivity extends Activity {
    private HysApplyList my=null;
    protected void onCreate(Bundle paramBundle){
        super.onCreate(paramBundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.my = new HysApplyList("会议室申请", "fetch/loaddata.jsp?idx=84");
        setContentView(my.getView(this));
    }

    protected void onDestroy(){
        if (this.my!=null){
            // Ends the list's task before the activity finishes tearing down; skipped when my was
            // never created.
            this.my.endTask();
        }
        super.onDestroy();
    }

    /**
     * 如果有修改，通知列表进行一次刷新
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any child returning result code 2016 reloads the
        // list.
        if (resultCode==2016 && this.my!=null)
            this.my.refresh();

    }
}
