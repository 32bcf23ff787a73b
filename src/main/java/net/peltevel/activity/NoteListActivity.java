/*
 * Shows a NoteList created with a fixed title and the list request path, refreshes it on every
 * resume and ends its task before destruction.
 */
package net.peltevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.peltevel.list.NoteList;

public class NoteListActivity extends Activity {
    private NoteList nlist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.nlist = new NoteList("工作日记", "fetch/loaddata.jsp?idx=10");
        setContentView(this.nlist.getView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nlist != null) {
            // This also runs on the first resume, straight after onCreate.
            nlist.doDataChange();
        }
    }

    @Override
    protected void onDestroy() {
        if (nlist != null) {
            nlist.endTask();
        }
        super.onDestroy();
    }
}
