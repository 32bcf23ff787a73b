package net.peltevel.common.def;

import android.app.Activity;

/**
 * 显示由 ListConfig 定义的通用列表。
 */
public class CommonListActivity extends Activity {
}
