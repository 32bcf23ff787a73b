/*
 * Gives the A_ImageDownload base its asset-specific locations: local folders for full images and
 * thumbnails under the app's external path, and server URLs for fetching each kind.
 */
package net.peltevel.assets;

import java.io.File;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.image.A_ImageDownload;
import net.peltevel.my.MyInfoActivity;

public class AssetsImageDownload extends A_ImageDownload {
    @Override
    public String getPathOfImage() {
        String externalPath = MyInfoActivity.getExternalPath(MyApplication.getContext());
        // Appends the separator only when it is missing, so "/x/app" and "/x/app/" both yield
        // "/x/app/assets/images/".
        if(!externalPath.endsWith(File.separator)) externalPath = externalPath+File.separator;
        externalPath += "assets"+File.separator+"images"+File.separator;
        return externalPath;
    }

    @Override
    public String getPathOfThumbnail() {
        String externalPath = MyInfoActivity.getExternalPath(MyApplication.getContext());
        if(!externalPath.endsWith(File.separator)) externalPath = externalPath+File.separator;
        externalPath += "assets"+File.separator+"thumbnail"+File.separator;
        return externalPath;
    }

    @Override
    protected String getImageDownloadUrl() {
        // Both endpoints are relative to Parameter.SERVER_URL.
        return Parameter.SERVER_URL+"assets/getimage.jsp";
    }

    @Override
    protected String getThumbnailDownloadUrl() {
        return Parameter.SERVER_URL+"assets/getthumbimg.jsp";
    }
}
