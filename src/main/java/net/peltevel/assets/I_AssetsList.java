/*
 * Contract for an asset list screen: build its view for an Activity, stop background work, handle
 * the back key and activity results.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface I_AssetsList {
    public View getView(Activity activity);
    public void endTask();
    public boolean doKeyBack();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
