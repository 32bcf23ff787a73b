/*
 * Long-click handler holding a ChatPopMenu; each long click writes a log line and returns false,
 * leaving the event unconsumed.
 */
package net.peltevel.chat.view;

import android.util.Log;
import android.view.View;

class ChatPopMenuLongClickListener implements View.OnLongClickListener{
    final ChatPopMenu menu;

    ChatPopMenuLongClickListener(ChatPopMenu menu) {
        this.menu = menu;
    }

    public boolean onLongClick(View view){
        Log.e("test1", "dddddddd");

        return false;
    }
}
