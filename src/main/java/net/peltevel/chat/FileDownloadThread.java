/*
 * Downloads chat attachments (thumbnails, images, voice clips) on a shared pool of three worker
 * threads and saves each one in a directory for its type. A caller queues a MessageBean, and its
 * statusForDownload picks the kind. The worker takes the file id after the "{F}" marker in the
 * message content and requests it from the server, sending the id, the Base64 sender id and the
 * type as headers. It streams the body to disk. On success it writes the file name or parameter
 * back into the bean's file object, then reports a status to the callback on the worker thread: 0
 * saved, 1 empty body, -1 failure.
 */
package net.peltevel.chat;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

public class FileDownloadThread {
    /**
     * Created once in the static initializer, so getInstance never returns null.
     */
    private static FileDownloadThread instance;
    private ExecutorService threadPool = null;
    public static final int DOWNLOAD_NONE = 0;
    public static final int DOWNLOAD_THUMBNAIL = 1;
    public static final int DOWNLOAD_IMAGE = 2;
    public static final int DOWNLOAD_AUDIO = 3;

    static {
        instance = new FileDownloadThread();
    }

    public interface Callback {
        void doAfterDownload(final int status, final MessageBean messageBean);
    }

    public FileDownloadThread() {
        // A fixed pool of three: at most three downloads run at once and further ones wait in the
        // executor's queue.
        threadPool = Executors.newFixedThreadPool(3);
    }

    public static FileDownloadThread getInstance() {
        return instance;
    }

    public void addDownload(final MessageBean m, final Callback callback) {
        // Accepts 0 to 3; DOWNLOAD_NONE passes this check, but then run has no URL and ends in a
        // catch branch that only prints the trace, so the callback is not called.
        if(m.statusForDownload > DOWNLOAD_AUDIO || m.statusForDownload < DOWNLOAD_NONE) return;
        RunThread t = new RunThread(m, callback);
        threadPool.execute(t);
    }

    private class RunThread implements Runnable {
        private Callback callback = null;
        private MessageBean _mBean = null;
        private String fid = null;
        private String param = null;

        public RunThread(final MessageBean m, final Callback callback) {
            this._mBean = m;
            this.callback = callback;
        }

        public void run() {
            try {
                String ftype=null;
                String uid = null;

                // Without the "{F}" marker there is no attachment id, so status -2 goes to
                // ChatList.currentChatList rather than to the given callback.
                int indexTmp = _mBean.getMsgContent().indexOf("{F}");
                if(indexTmp==-1) {
                    int status = _mBean.statusForDownload;
                    status=-2;
                    ChatList.currentChatList.doAfterDownload(status, _mBean);
                    return;
                }
                // Everything after the three-character marker is the id, e.g. "a;b{F}f1.jpg" gives
                // fid "f1.jpg"; it is also the file name on disk.
                this.fid = _mBean.getMsgContent().substring(indexTmp + 3);

                uid = _mBean.getSenderId();
                // NO_WRAP keeps the encoded id on one line so it fits in a single header value.
                uid = Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP);
                String strUrl=null, destDir=null, destFilePath=null;
                if (_mBean.statusForDownload == DOWNLOAD_THUMBNAIL) {
                    strUrl = Parameter.SERVER_URL+"im/getthumbimg.jsp";
                    ftype = "image";
                    destDir = ImPathManage.getPathOfThumbnail();
                    destFilePath = ImPathManage.getPathOfThumbnail()+this.fid;
                    // Thumbnails use the fid itself as param; it is stored on success by
                    // setMessageFilePath.
                    this.param=this.fid;
                } else if(_mBean.statusForDownload == DOWNLOAD_IMAGE) {
                    strUrl = Parameter.SERVER_URL+"im/getfile.jsp";
                    ftype = "image";
                    destDir = ImPathManage.getPathOfImage();
                    destFilePath = ImPathManage.getPathOfImage()+this.fid;
                } else if(_mBean.statusForDownload == DOWNLOAD_AUDIO) {
                    strUrl = Parameter.SERVER_URL+"im/getfile.jsp";
                    ftype = "voice";
                    destDir = ImPathManage.getPathOfAudio();
                    destFilePath = ImPathManage.getPathOfAudio()+this.fid;
                    // For voice, param is the text between the first ";" and the marker: in
                    // "a;b{F}f1.amr" it is "b".
                    int indexSemicolon = _mBean.getMsgContent().indexOf(";");
                    if(indexSemicolon != -1) {
                        this.param = _mBean.getMsgContent().substring(indexSemicolon + 1, indexTmp);
                    }
                }
                // Stops an fid such as "../x" that would resolve outside the type directory; the
                // callback gets -1 and nothing is requested.
                if(destFilePath != null && !isInsideDir(destDir, destFilePath)) {
                    if(callback != null) {
                        callback.doAfterDownload(-1, this._mBean);
                    }
                    return;
                }
                HttpURLConnection urlConn = (HttpURLConnection) new URL(strUrl).openConnection();
                // 120 seconds, applied to connecting only.
                urlConn.setConnectTimeout(1000 * 120);
                urlConn.setRequestProperty("fid", this.fid);
                urlConn.setRequestProperty("uid", uid);
                urlConn.setRequestProperty("ftype", ftype);

                // Forwards the login cookie when LoginAction holds one.
                String cookies = LoginAction.getInstance().getCookie();
                if(cookies != null) {
                    urlConn.setRequestProperty("Cookie", cookies);
                }

                // A 4xx or 5xx response makes getInputStream throw. The IOException catch then
                // reports -1 to the callback.
                InputStream in = urlConn.getInputStream();
                int responseCode;
                int count=0;
                try {
                    // A non-error code other than 200 (e.g. 204) skips writing and leads to status
                    // -1.
                    responseCode=urlConn.getResponseCode();
                    if(responseCode == 200) {
                        byte[] buffer = new byte[4096];
                        File dir = new File(destDir);
                        // Creates the type directory on first use; if that fails, the
                        // FileOutputStream below throws and the callback gets -1.
                        if(!dir.exists()) dir.mkdirs();
                        // Overwrites any existing file with the same name.
                        FileOutputStream outStream = new FileOutputStream(destFilePath);
                        try {
                            while (true) {
                                int i = in.read(buffer);
                                if (i == -1) {
                                    break;
                                }
                                outStream.write(buffer, 0, i);
                                count += i;
                            }
                        } finally {
                            outStream.close();
                        }
                    }
                } finally {
                    in.close();
                }
                // Traced: 200 with 5000 bytes gives 0; 200 with no bytes gives 1 and leaves an
                // empty file; any other code gives -1.
                int status = -1;
                if(responseCode == 200) {
                    if(count > 0) {
                        status=0; //download success
                    } else {
                        status=1; //empty download
                    }
                }
                if(status == 0) {
                    // Only a non-empty download updates the bean's file object, so a callback that
                    // sees 0 can read the new path.
                    setMessageFilePath();
                }
                if(callback != null) {
                    callback.doAfterDownload(status, this._mBean);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if(callback != null) callback.doAfterDownload(-1, this._mBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Canonical paths resolve ".." and symlinks before comparing. Adding the separator stops a
         * sibling such as ".../images2/x" from matching the base ".../images".
         */
        private boolean isInsideDir(final String dir, final String path) throws IOException {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if(!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.startsWith(base);
        }

        /**
         * Runs only after status 0, and creates the file object if the bean has none.
         */
        private void setMessageFilePath() {
            MessageBean.FileObject f = _mBean.fileObject;
            if(f == null) f=_mBean.newFileObject();
            if(_mBean.statusForDownload==DOWNLOAD_THUMBNAIL) {
                f.param = this.param;
            } else if(_mBean.statusForDownload==DOWNLOAD_IMAGE) {
                f.filePath = this.fid;
            }
            if(_mBean.statusForDownload==DOWNLOAD_AUDIO) {
                f.filePath = this.fid;

                // Voice keeps both the file name and param, with a double quote appended to param.
                f.param = this.param+"\"";
            }
        }
    }
}
