package net.peltevel.common.def;

import android.app.Activity;
import android.view.View;

import org.w3c.dom.Element;

import net.peltevel.common.defpick.PickConfig;

/**
 * 由XML定义的通用列表。
 */
public class ListConfig extends ChyElement {
	public interface OnLoadConfigListener {
		void action(boolean success);
	}

	public int iconType = 0;

	public static void toListView(String key, Activity activity) {
	}

	public static void toListView(String key, Activity activity, OnLoadConfigListener listener) {
	}

	public void parseRootNode(Element root) {
	}

	public void addValueItem(ChyElement element) {
	}

	public String getId() { return null; }
	public int getListStyle() { return 0; }
	public int getGuidIndex() { return -1; }
	public int getInsIndex() { return -1; }
	public int getIconType() { return iconType; }
	public int getNameIndex() { return 0; }
	public int getSearchIndex() { return 1; }
	public int getCellHeight() { return 0; }
	public PickConfig getPickConfig() { return null; }
	public String getDataUrl() { return null; }
	public String getAddUrl() { return null; }
	public String getViewUrl() { return null; }
	public String getAddButtonName() { return null; }
	public String getTitleName() { return null; }
	public String getAddTitleName() { return null; }
	public String getViewTitleName() { return null; }

	public View builderView(ElementContext ec) {
		return null;
	}
}
