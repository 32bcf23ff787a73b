/*
 * Builds the storage directories for each type under the app's external path, each ending in a
 * separator so a file name can be appended directly.
 */
package net.peltevel.chat;

import java.io.File;

import net.peltevel.MyApplication;
import net.peltevel.my.MyInfoActivity;

public class ImPathManage {
    public static String getPathOfImage() {
        String p = MyInfoActivity.getExternalPath(MyApplication.getContext());
        // Adds a separator only when missing, so "/sd/app" and "/sd/app/" both give
        // "/sd/app/im/images/".
        if(!p.endsWith(File.separator)) {
            p += File.separator;
        }
        p += "im"+File.separator+"images"+File.separator;
        return p;
    }

    public static String getPathOfAudio() {
        String p = MyInfoActivity.getExternalPath(MyApplication.getContext());
        if(!p.endsWith(File.separator)) {
            p += File.separator;
        }
        p += "im"+File.separator+"audio"+File.separator;
        return p;
    }

    public static String getPathOfThumbnail() {
        String p = MyInfoActivity.getExternalPath(MyApplication.getContext());
        if(!p.endsWith(File.separator)) {
            p += File.separator;
        }
        // Thumbnails sit directly under the external path, not under "im".
        p += "thumbnail"+File.separator;
        return p;
    }

}
