package net.peltevel.my;

import android.app.Activity;

/**
 * 设置头像。
 */
public class IconSettingActivity extends Activity {
}
