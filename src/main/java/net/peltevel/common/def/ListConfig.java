/*
 * Holds one list definition parsed from a List XML element and opens CommonListActivity for it.
 * toListView first checks the ItemManage cache; on a miss a ConfigLoader fetches the definition by
 * key, parses it with parseConfig, caches it and only then calls the listener, so the screen
 * started from the listener finds the definition under the same key. parseRootNode reads the root
 * attributes and turns known child elements into row layout children. builderView then creates one
 * row's views from those children, and setValue fills them through the value items.
 */
package net.peltevel.common.def;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.common.defpick.PickConfig;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.main.ItemManage;

/**
 * 由XML定义的通用列表。定义的根元素为List：
 * <pre>
 * &lt;List id="键值" title="标题" dataUrl="数据地址" viewUrl="查看地址(后接guid)" addUrl="新增地址"
 *       addButton="新增按钮名" addTitle="新增页标题" viewTitle="查看页标题" style="0普通行|1白色卡片"
 *       cellHeight="行高dp" guidIdx="guid列" insIdx="流程实例列" nameIdx="名称列" searchIdx="查询列"&gt;
 *   行布局: Label / Group / Image / HdIcon / Check (见ChyElement)
 *   &lt;Pick ...&gt;选择配置(见PickConfig)&lt;/Pick&gt;
 * &lt;/List&gt;
 * </pre>
 * 定义按键值从服务器(fetch/listdef.jsp)取得，取得后缓存在ItemManage中。
 */
public class ListConfig extends ChyElement {
	public interface OnLoadConfigListener {
		void action(boolean success);
	}

	/**
	 * Public and never assigned in this class; getIconType returns whatever a caller stored.
	 */
	public int iconType = 0;

	private String id = null;
	private String titleName = null;
	private String dataUrl = null;
	private String addUrl = null;
	private String viewUrl = null;
	private String addButtonName = null;
	private String addTitleName = null;
	private String viewTitleName = null;
	private int listStyle = 0;
	/**
	 * -1 stands for an index attribute that was missing or not a number, for all four index
	 * fields.
	 */
	private int guidIndex = -1;
	private int insIndex = -1;
	private int nameIndex = -1;
	private int searchIndex = -1;
	/**
	 * Stored in pixels, already converted from the dp value in the definition.
	 */
	private int cellHeight = 0;
	private PickConfig pickConfig = null;
	// 显示数据列的元素
	private final ArrayList<ChyElement> valueItems = new ArrayList<>();

	public ListConfig() {
		// 根元素：子元素由parseRootNode处理
		isRoot = true;
	}

	/**
	 * 按键值打开列表，定义取得失败时不打开
	 */
	public static void toListView(final String key, final Activity activity) {
		toListView(key, activity, new OnLoadConfigListener() {
			@Override
			public void action(boolean success) {
				// A failed load opens nothing and shows no message here.
				if (!success) {
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("def", key);
				intent.setClass(activity, CommonListActivity.class);
				// Only the key travels in the intent; CommonListActivity reads the definition back
				// from the ItemManage cache with it.
				activity.startActivityForResult(intent, 1000);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	/**
	 * 取得键值对应的列表定义后回调，已缓存的定义不再从服务器取
	 */
	public static void toListView(String key, Activity activity, OnLoadConfigListener listener) {
		// A cache hit calls the listener synchronously, before this method returns; only a miss
		// goes to the network.
		if (ItemManage.getInstance().getListConfig(key) != null) {
			listener.action(true);
			return;
		}
		new ConfigLoader(key, listener).start();
	}

	/**
	 * 从服务器取一个列表定义
	 */
	private static class ConfigLoader implements HttpFetchAction {
		private final String key;
		private final OnLoadConfigListener listener;
		private final HttpFetch httpFetch;

		ConfigLoader(String key, OnLoadConfigListener listener) {
			this.key = key;
			this.listener = listener;
			// The loader is its own fetch callback, so doFetchAction receives the reply for this
			// key.
			httpFetch = new HttpFetch("fetch/listdef.jsp", this, 1);
			httpFetch.addParamAndValue("key", key);
			httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
		}

		void start() {
			httpFetch.startTask();
		}

		@Override
		public void doFetchAction(int type, int status, String content) {
			// 失败时线程会重试，这里只取一次
			httpFetch.endTask();
			ListConfig config = null;
			// Only status 0 is parsed; any other status or a parse exception leaves config null
			// and reports false.
			if (status == 0) {
				try {
					config = parseConfig(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (config != null) {
				// The cache is filled before the callback because the listener may start
				// CommonListActivity, which looks the definition up by key.
				ItemManage.getInstance().cacheListConfig(key, config);
			}
			listener.action(config != null);
		}
	}

	/**
	 * 解析定义文字，根元素不是List时返回null
	 */
	static ListConfig parseConfig(String xml) throws Exception {
		// Blank text returns null, which ConfigLoader reports as a failed load.
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明，防止外部实体注入（不支持该特性的解析器忽略）
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ex) {}
		// Malformed XML throws here; ConfigLoader catches it and reports failure.
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		// The root name must be exactly List; any other root gives null instead of an exception.
		if (!"List".equals(root.getNodeName())) {
			return null;
		}
		ListConfig config = new ListConfig();
		config.parseRootNode(root);
		return config;
	}

	/**
	 * 解析List元素：列表属性、行布局元素和选择配置
	 */
	public void parseRootNode(Element root) {
		// ChyElement.parse runs on the root first, then the List attributes are read into this
		// object.
		parse(root, this);

		id = text(root, "id");
		titleName = text(root, "title");
		dataUrl = text(root, "dataUrl");
		addUrl = text(root, "addUrl");
		viewUrl = text(root, "viewUrl");
		addButtonName = text(root, "addButton");
		addTitleName = text(root, "addTitle");
		viewTitleName = text(root, "viewTitle");
		// Missing or non-numeric values fall back: no cellHeight gives 60 dp before conversion to
		// pixels, and guidIdx="abc" gives -1.
		listStyle = number(root, "style", 0);
		guidIndex = number(root, "guidIdx", -1);
		insIndex = number(root, "insIdx", -1);
		nameIndex = number(root, "nameIdx", -1);
		searchIndex = number(root, "searchIdx", -1);
		cellHeight = MyApplication.getDip2Pix(number(root, "cellHeight", 60));

		// Children are taken in document order: text and comments are skipped, a later Pick
		// replaces an earlier one, and element names other than the five layout names are ignored.
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			if ("Pick".equals(name)) {
				pickConfig = new PickConfig();
				pickConfig.parsePickConfig((Element) node);
			} else if ("Label".equals(name) || "Group".equals(name) || "Image".equals(name)
					|| "HdIcon".equals(name) || "Check".equals(name)) {
				ChyElement element = new ChyElement();
				element.parse(node, this);
				addChild(element);
			}
		}
	}

	// 属性值，没有或为空时为null
	private static String text(Element e, String name) {
		String v = e.getAttribute(name);
		// DOM getAttribute returns an empty string for a missing attribute, so missing and empty
		// both become null.
		return v.length() == 0 ? null : v;
	}

	private static int number(Element e, String name, int defValue) {
		try {
			// trim lets " 3 " parse as 3; a missing attribute gives an empty string, which fails
			// and returns defValue.
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (Exception ex) {
			return defValue;
		}
	}

	public void addValueItem(ChyElement element) {
		// valueItems grows only through this method, and setValue walks it in insertion order.
		valueItems.add(element);
	}

	public String getId() { return id; }
	public int getListStyle() { return listStyle; }
	public int getGuidIndex() { return guidIndex; }
	public int getInsIndex() { return insIndex; }
	public int getIconType() { return iconType; }
	public int getNameIndex() { return nameIndex; }
	public int getSearchIndex() { return searchIndex; }
	public int getCellHeight() { return cellHeight; }
	public PickConfig getPickConfig() { return pickConfig; }
	public String getDataUrl() { return dataUrl; }
	public String getAddUrl() { return addUrl; }
	public String getViewUrl() { return viewUrl; }
	public String getAddButtonName() { return addButtonName; }
	public String getTitleName() { return titleName; }
	public String getAddTitleName() { return addTitleName; }
	public String getViewTitleName() { return viewTitleName; }

	/**
	 * 在ec的容器中建立一行的视图，之后ec的视图序号为这一行的序号
	 */
	public View builderView(ElementContext ec) {
		// The container set in ec must be a ViewGroup, or this cast throws.
		ViewGroup parent = (ViewGroup) ec.getContentView();
		int width = ec.getWidth();
		int height = ec.getHeight();
		ArrayList<ChyElement> children = elements();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				// 子元素建立自己的子视图时会改写ec，每个子元素前复位
				ec.setWidth(width);
				ec.setHeight(height);
				ec.setContentView(parent);
				// Children that return null add nothing to the row.
				View view = children.get(i).createView(ec);
				if (view != null) {
					parent.addView(view);
				}
			}
		}
		// Restored after the loop so the caller sees the row container again, whatever the last
		// child left in ec.
		ec.setContentView(parent);
		return parent;
	}

	/**
	 * 用一行数据填充ec视图序号所指的那一行
	 */
	@Override
	public int setValue(ElementContext ec, String[] data) {
		// Every value item receives the whole data array and picks its own columns; the result is
		// 0 in every case.
		for (int i = 0; i < valueItems.size(); i++) {
			valueItems.get(i).setValue(ec, data);
		}
		return 0;
	}
}
