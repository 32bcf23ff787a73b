/*
 * Activity that shows an AssetsCatalog picker as its whole content, without a title bar, and ends
 * the catalog's fetch task when destroyed.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * 资产分类选择页面实现
 */
public class AssetsCatalogActivity extends Activity {
	private AssetsCatalog catalog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		catalog = new AssetsCatalog();
		// getView also starts the catalog's first data request.
		setContentView(catalog.getView(this));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (catalog != null) {
			catalog.endTask();
		}
	}
}
