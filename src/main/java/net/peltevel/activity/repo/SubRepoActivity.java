/*
 * Shows one level of the repository: the guid from the launching intent is added to the list fetch
 * URL, and a SubRepositoryList titled with the intent's subTitleName supplies the screen.
 */
package net.peltevel.activity.repo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import net.peltevel.list.SubRepositoryList;

public class SubRepoActivity extends Activity {
  private LinearLayout lay = null;
  private static final String fetch_Url = "fetch/loaddata.jsp?idx=f02";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏掉程序黑色的title
    String subTitleName = getIntent().getStringExtra("subTitleName");
    String guid = getIntent().getStringExtra("guid");
    
    // If the guid extra is missing, the text null is appended to the URL.
    String url = fetch_Url + "&guid=" + guid;
    SubRepositoryList md = new SubRepositoryList(subTitleName, url);
    setContentView(md.getView(this));
  }
  
  /**
   * 在结束View时触发
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
}
