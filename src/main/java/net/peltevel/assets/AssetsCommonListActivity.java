/*
 * Activity that shows one of several asset list screens, chosen by the "idx" intent extra, inside
 * a white vertical layout. getAssetsList maps idx to an I_AssetsList, building most of them with a
 * fetch URL made from idx and "guid". The activity passes destruction, activity results and the
 * back key on to the chosen list.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import net.peltevel.assets.list.AssetsApply;
import net.peltevel.assets.sel.AssetsDetailPick;
import net.peltevel.assets.sel.AssetsSelect;

/**
 * 资产通用列表Activity
 */
public class AssetsCommonListActivity extends Activity {
	private LinearLayout main = null;
	private I_AssetsList assetsList = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setBackgroundColor(Color.parseColor("#FFFFFF"));
		setContentView(main);
		// 获取不同的实例
		assetsList = getAssetsList(this.getIntent().getStringExtra("idx"), this
				.getIntent().getStringExtra("guid"));
		// An unknown idx, or a missing selType for "sel" or "dsel", leaves the screen as an empty
		// white page.
		if (assetsList == null) {
			return;
		}
		View view = assetsList.getView(this);
		main.addView(view);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (assetsList != null) {
			assetsList.endTask();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (assetsList != null) {
			assetsList.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * 获取列表实例
	 */
	private I_AssetsList getAssetsList(String idx, String guid) {
		// String concatenation turns a missing idx or guid into the text "null" inside the URL.
		String fetchUrl = "fetch/loaddata.jsp?idx=" + idx + "&guid=" + guid;
		I_AssetsList assetsList = null;
		if ("a02".equals(idx)) {// 资产列表
			String zcName = getIntent().getStringExtra("zcName");
			assetsList = new AssetsList(fetchUrl, guid,zcName);
		} else if ("a03".equals(idx)) {// 入库
			assetsList = new InStorageList(fetchUrl, guid);
		} else if ("a04".equals(idx)) {// 领用
			assetsList = new AssetsReceiveList(fetchUrl, guid);
		} else if ("a05".equals(idx)) {// 调拨
			assetsList = new AssetsTransferList(fetchUrl, guid);
		} else if ("a06".equals(idx)) {// 维保
			assetsList = new AssetsMaintainList(fetchUrl, guid);
		} else if ("apply".equals(idx)) {// 申请单
			assetsList = new AssetsApply();
		} else if ("store".equals(idx)) {// 库存台账
			// The stock ledger uses a fixed query and ignores guid.
			assetsList = new AssetsStoreList("fetch/loaddata.jsp?idx=a01");
		}
		else if ("sel".equals(idx)) {// 选择
			String selType = getIntent().getStringExtra("selType");
			if (selType != null) {
				// selType must be numeric text; Integer.parseInt throws NumberFormatException
				// otherwise, which ends onCreate.
				assetsList = new AssetsSelect(Integer.parseInt(selType));
			}
		} else if ("dsel".equals(idx)) {
			String selType = getIntent().getStringExtra("selType");
			if (selType != null) {
				assetsList = new AssetsDetailPick(Integer.parseInt(selType));
			}
		}
		return assetsList;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// The list gets first say on back: returning true lets the default handling close the
			// activity, and false consumes the key so the list can handle it itself.
			if(assetsList == null || assetsList.doKeyBack()){
				return super.onKeyDown(keyCode, event);
			}else{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
