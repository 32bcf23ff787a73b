package net.peltevel.push;

import android.app.Application;
import android.content.Context;

import net.peltevel.Parameter;

/**
 * OPPO(Heytap)推送的初始化、机型判断和桌面角标。
 */
public class OppoPush {
    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Parameter.getManufacturer());
    }

    public static void setBadge(Context context, int count) {
    }

    public static void init(Application application) {
    }
}
