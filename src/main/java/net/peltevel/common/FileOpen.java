/*
 * Downloads a file into the external cache dir and opens it for the user. showFile starts the
 * download, and when the download callback reports back, the main-thread handler calls
 * openTempFile. Images are shown in an in-app ImagePreview, wav and mp3 files are played through
 * VoicePlay, and Word, Excel, PowerPoint, PDF and text files go to another app through a VIEW
 * intent. The static preFileUrl and preFileDone are shared by all instances and remember the last
 * URL, so a repeat request for it reopens the cached copy instead of downloading again.
 */
package net.peltevel.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import net.peltevel.MyApplication;
import net.peltevel.main.MainWebActivity;
import net.peltevel.tools.VoicePlay;
import net.peltevel.view.ImagePreview;

//  调起系统 的 intend 打开文件
public class FileOpen {
    /**
     * Last URL whose download was started, shared by every instance; it is cleared after a failed
     * download so the next request downloads again.
     */
    private static String preFileUrl;
    /**
     * True once the download of preFileUrl has finished without error, and false while it is still
     * running.
     */
    private static boolean preFileDone = false;
    /**
     * Full cache path of the current file, built from the cache dir plus the caller's name;
     * openTempFile does nothing while it is null.
     */
    private String fileName = null;

    /**
     * Bound to the main looper, so the download result is handled and the UI is touched on the
     * main thread, whatever thread the callback runs on.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only a reply for the URL still remembered updates the shared state; a reply for an
            // older URL leaves it alone.
            if (msg.obj != null && msg.obj.equals(preFileUrl)) {
                // A positive code counts as failure and forgets the URL; zero or below marks the
                // download done, so a later showFile can reuse the cached copy.
                if (msg.what > 0) preFileUrl = null; else preFileDone = true;
            }
            if (msg.what > 0) {
                if (activity != null)
                    Toast.makeText(activity, "文件下载出错", Toast.LENGTH_SHORT).show();
                return;
            }

            openTempFile();
        }
    };

    private Activity activity = null;
    private VoicePlay voicePlay = null;

    private FileOutputStream tempFile = null;
    /**
     * Set while openTempFile runs, so a repeated showFile for the same URL doesn't open the file a
     * second time meanwhile.
     */
    private boolean isOpenFile = false;

    private ImageViewAction mImageViewAction = null;

    /**
     * Up to API level M this is a plain file URI; above it, a FileProvider content URI whose
     * authority (package name plus ".FileProvider") must match a provider the app declares.
     */
    public static Uri createUri(File file) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return Uri.fromFile(file);
        } else {
            // 项目包名+".FileProvider"
            return FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getPackageName() + ".FileProvider", file);
        }
    }

    /**
     * Each builder wraps the path in a VIEW intent with a fixed MIME type; NEW_TASK lets the
     * intent be started from a context that isn't an activity.
     */
    public static Intent getPptFileIntent(String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);
        Uri uri = createUri(file);
        intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        return intent;

    }

    public static Intent getExcelFileIntent(String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);
        Uri uri = createUri(file);
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        return intent;
    }

    public static Intent getWordFileIntent(String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);
        Uri uri = createUri(file);
        intent.setDataAndType(uri, "application/msword");
        return intent;
    }

    public static Intent getChmFileIntent(String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);
        Uri uri = createUri(file);
        intent.setDataAndType(uri, "application/x-chm");
        return intent;
    }

    /**
     * When paramBoolean is true, filePath is parsed as a URI string as it stands; otherwise it is
     * a local path turned into a file or FileProvider URI.
     */
    public static Intent getTextFileIntent(String filePath, boolean paramBoolean) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (paramBoolean) {
            Uri uri1 = Uri.parse(filePath);
            intent.setDataAndType(uri1, "text/plain");
        } else {
            File file = new File(filePath);
            Uri uri2 = createUri(file);
            intent.setDataAndType(uri2, "text/plain");
        }
        return intent;
    }

    public static Intent getPdfFileIntent(String filePath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(filePath);
        Uri uri = createUri(file);
        intent.setDataAndType(uri, "application/pdf");
        return intent;
    }

    private void openTempFile() {
        isOpenFile = true;
        if (fileName != null) {
            // Images stay in the app: an ImagePreview with id 5063 is created once and later
            // reused by swapping its image.
            if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".bmp")) {
                ImagePreview imagePreview = (ImagePreview) activity.findViewById(5063);

                // A MainWebActivity adds or shows the preview itself; any other activity needs an
                // ImageViewAction set beforehand, otherwise the image is not shown.
                if (activity instanceof MainWebActivity) {
                    MainWebActivity webActivity = (MainWebActivity)activity;
                    if (imagePreview == null) {
                        ImagePreview view = new ImagePreview(activity, fileName);
                        view.setId(5063);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        view.setLayoutParams(params);
                        webActivity.addViewByHandler(view);
                    } else {
                        imagePreview.changeImage(fileName);
                        webActivity.showViewByHandler(5063);
                    }
                } else {
                    if (mImageViewAction != null ) {
                        if (imagePreview == null) {
                            ImagePreview view = new ImagePreview(activity, fileName);
                            view.setId(5063);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            view.setLayoutParams(params);
                            mImageViewAction.addImagePreview(view);
                        } else {
                            imagePreview.changeImage(fileName);
                            mImageViewAction.showImage(5063);
                        }
                    }
                }

                // Cleared here because the early return skips the reset at the end.
                isOpenFile = false;
                return;
            }

            Intent intent = null;
            try {
                // Audio files get null here, after playback has already been started inside the
                // lookup.
                intent = getIntendByFileExt(fileName);

                if (intent != null) {
                    // Lets the receiving app read the content URI that FileProvider produces.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } else if (!fileName.toLowerCase().endsWith("wav") && !fileName.toLowerCase().endsWith("mp3")) {
                    Toast.makeText(activity.getApplicationContext(), "请安装打开此类型文件的应用", Toast.LENGTH_LONG).show();
                }

            } catch (ActivityNotFoundException e) {
                // Raised when no installed app handles the MIME type; the user gets the same
                // install hint.
                Toast.makeText(activity.getApplicationContext(), "请安装打开此类型文件的应用", Toast.LENGTH_LONG).show();
            } catch (Exception e) {}  //if ActivityNotFoundException not catched , then app will crash.
        }

        isOpenFile = false;
    }

    /**
     * Matches on the lowercase suffix, without a dot. For example, "Report.DOCX" becomes
     * "report.docx", which ends with "docx" and gets the Word intent; unmatched extensions return
     * null.
     */
    private Intent getIntendByFileExt(String fileName) {
        String name = fileName.toLowerCase();

        if (name.endsWith("doc") || name.endsWith("docx")) {
            return getWordFileIntent(fileName);
        } else if (name.endsWith("xls") || name.endsWith("xlsx")) {
            return getExcelFileIntent(fileName);
        } else if (name.endsWith("pdf")) {
            return getPdfFileIntent(fileName);
        } else if (name.endsWith("ppt") || name.endsWith("pptx")) {
            return getPptFileIntent(fileName);
        } else if (name.endsWith("txt")) {
            return getTextFileIntent(fileName, false);
        } else {
            // 音频文件自行播放
            if (name.endsWith("wav") || name.endsWith("mp3")) {
                // The player is fetched once per instance and given the activity and file each time.
                if (voicePlay == null) {
                    voicePlay = VoicePlay.getInstance();
                }
                voicePlay.setParameter(activity, fileName);

                // A MainWebActivity decides how playback runs; in any other activity the player
                // starts directly.
                if (activity instanceof MainWebActivity) {
                    MainWebActivity webActivity = (MainWebActivity) activity;
                    webActivity.playAudio(voicePlay);
                } else {
                    voicePlay.play();
                }
            }
        }

        return null;
    }

    /**
     * Any name whose canonical path falls outside the external cache dir, such as "../x", makes
     * the call return without doing anything.
     */
    public void showFile(String fileUrl, String name, Activity activity) {
        this.activity = activity;
        try {
            // Any exception here, including a missing external cache dir, is caught below and
            // printed, and the request is dropped.
            String dir = activity.getBaseContext().getExternalCacheDir().getAbsolutePath();
            if (!dir.endsWith(File.separator)) dir += File.separator;
            String baseDir = new File(dir).getCanonicalPath();
            // The trailing separator stops a sibling folder whose name merely begins with the
            // cache dir's name from passing the prefix check.
            if (!baseDir.endsWith(File.separator)) baseDir += File.separator;
            if (!new File(dir + name).getCanonicalPath().startsWith(baseDir)) return;
            fileName = dir + name;

            if (fileUrl.equals(preFileUrl)) { // 打开同一文件，直接打开缓存即可
                // If a download is still running or the file is already being opened, a repeat
                // request for this URL is ignored; if the cached file is gone, the code falls
                // through and downloads again.
                if (isOpenFile || !preFileDone) return;
                File file = new File(fileName);
                if (file.exists()) {
                    openTempFile();
                    return;
                }
            }

            // Opening the stream creates or truncates the target file before the download begins.
            final FileOutputStream stream = new FileOutputStream(fileName);
            final String url = fileUrl;
            tempFile = stream;
            preFileUrl = fileUrl;
            preFileDone = false;
            FileDownload httpUtil = new FileDownload(fileUrl, tempFile);

            httpUtil.setCallback(httpUtil.new Callback() {
                @Override
                public void action(int responseCode) {
                    // The stream is closed before the message is posted, so the written bytes are
                    // flushed when openTempFile hands the file on.
                    if (stream != null)  {
                        try {
                            stream.close();
                        }
                        catch (Exception e) {}
                    }
                    Message message = handler.obtainMessage();
                    // The response code becomes msg.what, which the handler reads as a failure
                    // when it is positive.
                    message.what = responseCode;
                    message.obj = url;
                    handler.sendMessage(message);
                }
            });
            httpUtil.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setImageViewAction(ImageViewAction action) {
        mImageViewAction = action;
    }

    /**
     * Hosts the image preview outside MainWebActivity: it adds the preview the first time, then
     * shows it again by its view id.
     */
    public interface ImageViewAction {
        void addImagePreview(ImagePreview preview);
        void showImage(int id);
    }
}
