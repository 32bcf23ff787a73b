/*
 * Shows the top-level repository list: onCreate hides the title bar, builds a RepositoryList
 * titled 资料中心 over a fixed fetch URL and uses its view as the whole screen.
 */
package net.peltevel.activity.repo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import net.peltevel.list.RepositoryList;

public class RepositoryActivity extends Activity {
  private LinearLayout lay = null;
  private static final String fetch_Url = "fetch/loaddata.jsp?idx=f02";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏掉程序黑色的title
    RepositoryList md = new RepositoryList("资料中心", fetch_Url);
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
