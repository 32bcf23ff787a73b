/*
 * Downloads a file into the app's external cache directory with FileDownload, then opens the
 * system installer for it on the main thread. download() records the activity and target path and
 * builds a callback. That callback closes the output stream, sets the "_delApk_" preference flag
 * and posts the result code to the main-looper handler. The handler hides progress, then launches
 * the install intent for code 0 or shows an error toast for any other code. delSetupPackage()
 * removes a cached oa.apk and clears that flag.
 */
package net.peltevel.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import net.peltevel.MyApplication;
import net.peltevel.common.FileDownload;

public class ApkUpdate {

    private Activity activity = null;

    private String downloadFile = null;

    private FileOutputStream tempFile = null;

    /**
     * Bound to the main looper, so installing and the toast run on the UI thread whichever thread
     * posts the message. A what of 0 means success; any other value, including the 1 sent from
     * download's catch block, is treated as failure.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The callback is still null when download failed before creating it, and in that case
            // there is no progress to hide.
            if (callback!=null) {
                callback.getMainObject().hideProgress();
            }
            if (msg.what==0) {
                installApk(downloadFile);
            } else {
               if (activity!=null) {
                   Toast.makeText(activity, "文件下载出错", Toast.LENGTH_SHORT).show();
               }
            }
        }
    };

    /**
     * Any exception, such as getExternalCacheDir returning null, is only printed, and the
     * preference is then left unchanged.
     */
    public static void delSetupPackage(Activity activity) {
        try {
            String serverFileDir = activity.getBaseContext().getExternalCacheDir().getAbsolutePath();

            if (!serverFileDir.endsWith(File.separator)) {
                serverFileDir = serverFileDir + File.separator ;
            }

            String localFile = serverFileDir + "oa.apk";

            File tempObj = new File(localFile);

            if(tempObj.exists()) {
                tempObj.delete();
            }

            SharedPreferences settings = activity.getSharedPreferences("peltevel", 0);
            SharedPreferences.Editor perferenceEditor = settings.edit();  //获取编辑器

            perferenceEditor.remove("_delApk_");

            perferenceEditor.commit();  //提交修改
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String[] checkVersion() {
        return null;
    }

    private FileDownload.Callback callback= null;

    /**
     * Must be called before the handler can install anything, because it sets both activity and
     * downloadFile.
     */
    public void download(final Activity activity, String url) {

        this.activity = activity;

       try {

           String serverFileDir = activity.getBaseContext().getExternalCacheDir().getAbsolutePath();
           if (!serverFileDir.endsWith(File.separator)) {
               serverFileDir = serverFileDir + File.separator ;
           }

           // The name after the last slash is used, so "a/b/app.apk" becomes "<cache>/app.apk"; a
           // URL with no slash is used whole, since lastIndexOf returns -1.
           this.downloadFile = serverFileDir + url.substring(url.lastIndexOf("/") + 1);

           File tempObj = new File(this.downloadFile);

           String baseDirPath = new File(serverFileDir).getCanonicalPath();
           if (!baseDirPath.endsWith(File.separator)) {
               baseDirPath = baseDirPath + File.separator;
           }
           // A name such as ".." resolves outside the cache directory; such targets make the
           // method return without starting a download or posting any message.
           if (!tempObj.getCanonicalPath().startsWith(baseDirPath)) {
               return;
           }

           if(tempObj.exists()) {
               tempObj.delete();
           }

           this.tempFile = new FileOutputStream(downloadFile);

           FileDownload fileDownload = new FileDownload(url , this.tempFile);

           // Callback is an inner class of FileDownload, so it is created from this instance. For
           // every retCode, the stream is closed and the flag set before the code is posted; an
           // exception during close or commit is swallowed and the message is still sent.
           this.callback = fileDownload.new Callback() {
               @Override
               public void action(int retCode) {
                   if (tempFile!=null) {
                        try {
                            tempFile.close();

                            SharedPreferences settings = MyApplication.getContext().getSharedPreferences("peltevel", 0);
                            SharedPreferences.Editor perferenceEditor = settings.edit();  //获取编辑器

                            perferenceEditor.putString("_delApk_", "1");
                            perferenceEditor.commit();  //提交修改

                        } catch (Exception e){

                        }

                   }
                   Message msg = handler.obtainMessage();
                   msg.what = retCode;
                   handler.sendMessage(msg);
               }
           };

           // The callback is attached and progress is shown before start, so completion can always
           // hide the progress.
           fileDownload.setCallback(this.callback);
           fileDownload.showProgress(activity);
           fileDownload.start();
       }catch (Exception e) {
           e.printStackTrace();
           // Reports failure through the handler, which then shows the toast.
           handler.sendEmptyMessage(1);
       }

    }

    private Uri createUri(File file) {
        // Android 7.0之后，必须通过content://URI的形式才能完成
        if (android.os.Build.VERSION.SDK_INT <= 23) {
            return Uri.parse("file://" + file.toString());
        } else {
            // 申明的 "包名.FileProvider"
            return FileProvider.getUriForFile(MyApplication.getContext(),
                    MyApplication.getContext().getPackageName() + ".FileProvider",
                    file);
        }
    }

    /**
     * 安装apk
     *
     * @param path
     */
    private void installApk(String path) {
        File apkFile = new File(path);
        // If the file is missing, the method returns without any message to the user.
        if (!apkFile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses the same threshold as createUri: content URIs from SDK 24 onward need read
        // permission granted to the installer.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(createUri(apkFile),"application/vnd.android.package-archive");
        // Uses the activity stored by download.
        this.activity.startActivity(intent);
    }
}
