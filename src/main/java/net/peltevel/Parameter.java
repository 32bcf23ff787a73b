/*
 * Holds app-wide settings: the server base URL, the interface colours and the device maker.
 * SERVER_URL is built once when the class loads, from the saved login-page settings or the
 * defaults, and setServerUrl rebuilds it after the user changes the server.
 */
package net.peltevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

/**
 * 应用的全局参数：服务器地址、界面配色、设备厂商。
 */
public class Parameter {
    /** 未设置服务器时使用的默认地址和端口(ServerAddress.saveLocalSetting 保存它们) */
    public static final String DEFAULT_ADDRESS = "oa.example.com";
    public static final String DEFAULT_PORT = "80";

    /**
     * 服务器地址, 形如 http://host[:port]/oa/ 。调用者在后面直接加 "fetch/xxx.jsp";
     * 末段固定两个字符, 去掉末尾4个字符即为站点根。
     */
    public static String SERVER_URL = readServerUrl();

    public static int mainColor = Color.parseColor("#F0EFF5");     // 列表、页面背景
    public static int titleColor = Color.parseColor("#238BFE");    // 标题栏
    public static int navColor = Color.parseColor("#238BFE");      // 按钮、强调色
    public static int sepratorColor = Color.parseColor("#E1E1E1"); // 分隔线
    public static int disableColor = Color.parseColor("#B0B0B0");  // 不可用的文字

    /**
     * 读取登录页面保存的服务器设置, 尚未保存时用默认地址。
     */
    private static String readServerUrl() {
        String address = DEFAULT_ADDRESS;
        String port = DEFAULT_PORT;
        Context context = MyApplication.getContext();
        if (context != null) {
            SharedPreferences p = context.getSharedPreferences("peltevel", Context.MODE_PRIVATE);
            // Preference keys "_ServerAddress" and "_ServerPort" in the "peltevel" file must match
            // what the login settings write.
            address = p.getString("_ServerAddress", address);
            port = p.getString("_ServerPort", port);
        }
        return buildUrl(address, port);
    }

    private static String buildUrl(String address, String port) {
        StringBuilder sb = new StringBuilder("http://").append(address.trim());
        if (port != null && port.trim().length() > 0 && !"80".equals(port.trim())) {
            sb.append(':').append(port.trim());
        }
        return sb.append("/oa/").toString();
    }

    /**
     * 服务器地址或端口改变后重新生成 SERVER_URL 。
     */
    public static void setServerUrl(String address, String port) {
        SERVER_URL = buildUrl(address, port);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
