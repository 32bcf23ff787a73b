/*
 * Turns comma-separated commands from the page in MainWebActivity into native pickers and workflow
 * pages, each started for a result with a right-to-left slide. action dispatches on the first
 * field and passes later fields as arguments. The common selector loads list config asynchronously
 * and opens its list from the listener using guid and def saved beforehand. Only the asset catalog
 * picker, request 6011 with result 3011, has its result handled here; it is pushed back to the
 * page as a JavaScript call.
 */
package net.peltevel.main;

import android.content.Intent;

import net.peltevel.R;
import net.peltevel.assets.AssetsCatalogActivity;
import net.peltevel.assets.AssetsCommonListActivity;
import net.peltevel.assets.I_AssetsConstant;
import net.peltevel.common.def.CommonListActivity;
import net.peltevel.common.def.ListConfig;
import net.peltevel.tmp.TempSaveObject;

public class SelectFromWeb implements I_AssetsConstant {
  /**
   * guid and def are written by commonSelector before the config load and read by the listener, so
   * a second selector call before the load finishes replaces them.
   */
  private String guid = null;
  private String def = null;
  private MainWebActivity mainWeb = null;
  private final ListConfig.OnLoadConfigListener onLoadConfigListener = new ListConfig.OnLoadConfigListener() {
    @Override
    public void action(boolean success) {
      if (success) {
        toCommonListActivity();
      }
    }
  };
  /**
   * Reused across newWorkflow calls, so every setting is reassigned each time, including nulls, to
   * keep nothing from a previous call.
   */
  private WebParameter webParameter = null;

  public SelectFromWeb(MainWebActivity activity) {
    mainWeb = activity;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A picker closed without returning an intent is ignored.
    if (data == null) return;

    if (resultCode == 3011 && requestCode == 6011) {
      String code = data.getStringExtra("code");
      String name = data.getStringExtra("name");

      // For code A1 and name Desk this builds try{__selectAssetsCatalog("A1","Desk")}catch(e){};
      // the try block keeps a page lacking that function from raising an error.
      StringBuffer buffer = new StringBuffer();
      buffer.append("try{__selectAssetsCatalog(\"");
      buffer.append(escapeJs(code));
      buffer.append("\",\"");
      buffer.append(escapeJs(name));
      // A null code or name is appended by StringBuffer as the text null.
      buffer.append("\")}catch(e){}");
      mainWeb.execJavaScript(buffer.toString());
    }
  }

  // 转义后放入 JS 字符串字面量，null 原样返回
  private static String escapeJs(String value) {
    if (value == null) return null;
    // Backslashes are doubled first; otherwise the backslashes added for quotes would be doubled
    // again, for example a"b must become a\"b, not a\\"b.
    return value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }

  public void action(String str) {
    // String.split drops trailing empty fields, so "xsel,T," has only two fields and fails the
    // length check below.
    if (str == null || str.length() < 2) return;
    String[] paras = str.split(",");
    String act = paras[0];
    if ("newwf".equals(act)) {
      if (paras.length < 3) return;
      // For "newwf,Leave,/x.jsp" the second field is the title and the third the URL.
      newWorkflow(paras[1], paras[2]);
    } else if ("xsel".equals(act)) {
      if (paras.length < 3) return;
      // The field order is reversed here: the third field is the list definition guid and the
      // second its title.
      commonSelector(paras[2], paras[1]);
    } else if ("assets01".equals(act)) {
      if (paras.length < 3) return;
      assetsSelect(paras[2], paras[1]);
    } else if ("assets02".equals(act)) {
      if (paras.length < 3) return;
      receiveSelect(paras[2], paras[1]);
    } else if ("assets05".equals(act)) {
      if (paras.length < 3) return;
      // assets05, assets06 and assets07 map to selType 3, 4 and 5; the second field is unused.
      doAssetsPick(paras[2], "3");

    } else if ("assets06".equals(act)) {
      if (paras.length < 3) return;
      doAssetsPick(paras[2], "4");
    } else if ("assets07".equals(act)) {
      if (paras.length < 3) return;
      doAssetsPick(paras[2], "5");
    } else if ("assetsCatalog".equals(act)) {
      // Needs no arguments, so a bare "assetsCatalog" is enough.
      selectAssetsCatalog();
    }
  }

  private void toCommonListActivity() {
    Intent intent = new Intent();
    intent.putExtra("guid", guid);
    intent.putExtra("def", def);
    intent.setClass(mainWeb.getBaseContext(), CommonListActivity.class);
    mainWeb.startActivityForResult(intent, 1000);
    mainWeb.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  private void commonSelector(String defguid, String defTitle) {
    guid = defguid;
    def = defTitle;

    // The listener opens CommonListActivity only after this load succeeds.
    ListConfig.toListView(defTitle, mainWeb, onLoadConfigListener);
  }

  private void assetsSelect(String aid, String zclx) {
    Intent intent = new Intent();
    intent.putExtra("idx", "sel");
    intent.putExtra("guid", aid);
    intent.putExtra("zclx", zclx);
    intent.putExtra("selType", "1");
    intent.setClass(mainWeb.getBaseContext(), AssetsCommonListActivity.class);
    mainWeb.startActivityForResult(intent, 1000);
    mainWeb.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  private void receiveSelect(String aid, String zclx) {
    Intent intent = new Intent();
    intent.putExtra("idx", "sel");
    intent.putExtra("guid", aid);
    intent.putExtra("zclx", zclx);
    intent.putExtra("selType", "2");
    intent.setClass(mainWeb.getBaseContext(), AssetsCommonListActivity.class);
    mainWeb.startActivityForResult(intent, 1000);
    mainWeb.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  private void newWorkflow(String title, String url) {
    // The current page is finished first, so the new workflow page takes its place.
    mainWeb.finish();

    if (webParameter == null) webParameter = new WebParameter();
    webParameter.setTitle(title);
    webParameter.setRemainWebHead(false);
    webParameter.setRightButtonName("发送");
    webParameter.setNativeAlert(true);
    webParameter.setRightViewClass(null);
    webParameter.setTagData(null);
    webParameter.setRightButtonJs("try{sendNew();}catch(e){}");
    webParameter.setWfProcess(true);
    webParameter.setUrl(url);
    Intent intent = new Intent();
    intent.setClass(mainWeb.getBaseContext(), MainWebActivity.class);
    // The settings travel through this static holder rather than intent extras.
    TempSaveObject.webParameter = webParameter;

    mainWeb.startActivityForResult(intent, 1000);
    mainWeb.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  private void doAssetsPick(String uuid, String dslx) {
    Intent intent = new Intent();
    // The "dsel" mode always sends asset type "1", with selType carrying the pick kind.
    intent.putExtra("idx", "dsel");
    intent.putExtra("guid", uuid);
    intent.putExtra("zclx", "1");
    intent.putExtra("selType", dslx);
    intent.setClass(mainWeb.getBaseContext(), AssetsCommonListActivity.class);
    mainWeb.startActivityForResult(intent, 1000);
    mainWeb.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

  private void selectAssetsCatalog() {
    Intent intent = new Intent();
    intent.setClass(mainWeb, AssetsCatalogActivity.class);
    // Request code 6011 is the only one onActivityResult here acts on.
    mainWeb.startActivityForResult(intent, 6011);
    mainWeb.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  }

}
