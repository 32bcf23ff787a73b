/*
 * Contract for a list panel hosted in an activity: building its view at a given height, showing or
 * hiding it, searching, resizing, refreshing after changes and stopping background work.
 */
package net.peltevel.assets.list;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

public interface I_AssetsDataView {
    public View getView(Activity activity, int height);
    public void show(boolean show);
    public void endTask();
    public void doSearch(String text);
    public void cancelSearch();
    public void notifyDataChange();
    public void onSearchTextChanged(CharSequence s, int start, int before, int count);
    public void resetHeight(int height);
    public ListView getListView();
    public void actionAfterDone();
}
