/*
 * Handles the photos of one asset: picking them through PictureSelectActivity, shrinking them,
 * writing thumbnails, uploading them and deleting them on the server. selectPicture hands its
 * files list to PictureSelectActivity through a static field and starts it with request 2020.
 * doPictureSelect is meant to run afterwards and processes whatever paths the list then holds.
 * Uploads and deletes run as tasks on one single-thread executor, so they execute one at a time in
 * the order queued. On an "OK" reply, each task calls back into AssetsDetailActivity from that
 * worker thread.
 */
package net.peltevel.assets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.chat.ImPathManage;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;

public class AssetsImageManage {
    private AssetsDetailActivity activity=null;
    private String guid=null;
    /**
     * Used here only for its local image folder path.
     */
    private AssetsImageDownload imageDownload=new AssetsImageDownload();
    private ArrayList<String> files=null;

    public AssetsImageManage(AssetsDetailActivity _activity, String _guid){
        activity = _activity;
        guid = _guid;
    }

    /**
     * 选择照片
     */
    protected void selectPicture(){
        // Without external storage read/write permission nothing is prepared or launched.
        if(!UITools.isGrantExternalRW(activity)) return;
        // The list is created once and cleared on each later call, so paths from an earlier
        // selection are not processed again.
        if(files==null) files = new ArrayList<String>();
        else files.clear();
        PictureSelectActivity.outerRefFiles = files;

        String path = imageDownload.getPathOfImage();
        File dir = new File(path);
        if(!dir.exists()) dir.mkdirs();
        // A path named by the current milliseconds, such as <images dir>/<millis>.jpg, is put in
        // the list before the picker starts.
        String fileName = imageDownload.getPathOfImage()+System.currentTimeMillis()+".jpg";
        files.add(fileName);
        Intent ii= new Intent();
        // The static limit of 10 is set before launch so the picker reads it.
        PictureSelectActivity.limitCount = 10;
        ii.setClass(activity,PictureSelectActivity.class);
        activity.startActivityForResult(ii,2020);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * 已拍摄图片
     */
    protected void doPictureSelect(){
        for(int i=0;i<files.size();i++){
            String fileName = files.get(i);

            // The upload id is the current milliseconds plus ".jpg".
            String fileId = System.currentTimeMillis()+".jpg";
            // The thumbnail name is the id stem plus the source extension: with id "123.jpg" and
            // source "/a/b.png" it becomes "123.png"; a source without a dot keeps just "123".
            String thumbFileName = fileId.substring(0, fileId.lastIndexOf("."));
            int lastIndex = fileName.lastIndexOf(".");
            if(lastIndex!=-1){
                thumbFileName = thumbFileName+fileName.substring(lastIndex);
            }

            // Decoded with its EXIF rotation already applied.
            Bitmap bm = getBitMap(fileName);

            // 降低分辨率
            if(bm.getWidth()>1200){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                compress(bm,baos,1200.f);
                byte[] bb = baos.toByteArray();
                try{
                    FileOutputStream fos = new FileOutputStream(fileName);
                    fos.write(bb);
                    fos.close();
                }catch (Exception e){}
            }

            // 生成缩略图
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The thumbnail is scaled to 150 px wide from the same decoded bitmap, which is
            // recycled right after and must not be used again.
            compress(bm,baos,150.f);
            bm.recycle();

            // 写到文件系统中
            String thumbnail = ImPathManage.getPathOfThumbnail();
            File d = new File(thumbnail);
            if(!d.exists()) d.mkdirs();

            // Thumbnails go under ImPathManage's folder, created above if missing.
            thumbFileName = thumbnail+thumbFileName;
            try{
                FileOutputStream fos = new FileOutputStream(thumbFileName);
                fos.write(baos.toByteArray());
                fos.close();
            }catch (Exception e){}

            // 传输照片
            FilePostThread thread = new FilePostThread(fileName,"image",fileId);
            eService.execute(thread);

        }
    }

    private Bitmap getBitMap(String fileName){
        // Only 90, 180 and 270 degrees trigger a rotation; any other reading decodes the file
        // unchanged.
        int degree = PictureSelectActivity.getExifOrientation(fileName);
        Bitmap bm;
        if(degree==90 || degree==180 || degree==270) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap tempBm = BitmapFactory.decodeFile(fileName);

            // 方向旋转
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bm = Bitmap.createBitmap(tempBm, 0, 0, tempBm.getWidth(), tempBm.getHeight(), matrix, true);

            tempBm.recycle();
        }else{
            bm = BitmapFactory.decodeFile(fileName);
        }

        return bm;
    }

    /**
     * One worker thread keeps uploads and deletes in submission order.
     */
    private ExecutorService eService = Executors.newSingleThreadExecutor();
    private class FilePostThread implements Runnable{
        private String filePath=null;
        private String fileName=null;
        private String fileId=null;

        public FilePostThread(String filePath,String fileName,String fileId){
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileId = fileId;
        }

        @Override
        public void run() {
            String urlImpPost = Parameter.SERVER_URL + "assets/filepost.jsp";
            HttpURLConnection con;

            int index = filePath.lastIndexOf("/");
            String fName = filePath.substring(index + 1);

            OutputStream ul = null;
            FileInputStream fin = null;
            InputStream inStr = null;
            byte ca[] = null;

            try {

                URL url = new URL(urlImpPost);
                con = (HttpURLConnection) url.openConnection();
                // 60 * 2000 ms gives a two-minute connect timeout.
                con.setConnectTimeout(60 * 2000);
                // 发送请求
                String cookie = LoginAction.getInstance().getCookie();
                if (cookie != null) {
                    con.setRequestProperty("Cookie", cookie);
                }

                // The asset guid, name and id travel as request headers; the body carries only the
                // raw file bytes.
                con.addRequestProperty("guid", guid);
                con.addRequestProperty("fileName", fileName);
                con.addRequestProperty("fileId", fileId);

                con.setRequestMethod("GET");

                con.setDoOutput(true);

                boolean isRotate = isImageRotate(filePath, null);
                if(!isRotate) {
                    // The 4 KB buffer is used for streaming the file and then reused for the
                    // reply.
                    ca = new byte[4 * 1024];
                    fin = new FileInputStream(filePath);

                    ul = con.getOutputStream();
                    int mlen = 0;
                    while ((mlen = fin.read(ca)) != -1) {
                        ul.write(ca, 0, mlen);
                    }

                    // The reply is read once, so only the first chunk (up to 4096 bytes) is
                    // examined.
                    inStr = con.getInputStream();
                    mlen = inStr.read(ca);

                    fin.close();

                    // 接收信息
                    String rs = new String(ca, 0, mlen);
                    // Only a reply that is exactly "OK" after trimming triggers the callback,
                    // which runs on the executor thread.
                    if ("OK".equals(rs.trim())) {
                        activity.imageUploadCallback(fileId);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                Log.e("test1","文件提交失败。。。");
            }finally{
                // Each stream is closed on its own, so a failure closing one still lets the others
                // close.
                if(ul!=null) try { ul.close(); }catch (Exception e){}
                if(fin!=null) try { fin.close(); }catch (Exception e){}
                if(inStr!=null) try { inStr.close(); }catch (Exception e){}
            }
        }
    }

    private boolean isImageRotate(String filePath, InputStream inpuStream) throws Exception{
        // 检查文件是否需要旋转
        int degree = PictureSelectActivity.getExifOrientation(filePath);
        // The EXIF degree is read the same way getBitMap does; only 90, 180 and 270 count as
        // rotated.
        boolean isRotate = (degree==90||degree==180||degree==270)?true:false;

        // 旋转图片
        if(isRotate){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bm = BitmapFactory.decodeFile(filePath);

            // 方向旋转
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap rateBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            bm.recycle();

            ByteBuffer buf = ByteBuffer.allocate(rateBm.getByteCount());
            byte bb[] = buf.array();
            baos.write(bb);

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        }

        return false;
    }

    /**
     * Scales the bitmap to the target width bits, keeping the aspect ratio, and writes it to baos
     * as JPEG.
     */
    private void compress(Bitmap bm,ByteArrayOutputStream baos,float bits){
        float rate = bits/bm.getWidth();

        Matrix matrix = new Matrix();
        matrix.setScale(rate,rate);

        // Quality comes from the source bitmap's byte count: 1200×900 at 4 bytes per pixel is
        // 4,320,000 bytes, giving sq 7 and quality 50; 400×300 gives 480,000 bytes, sq 64 and
        // quality 64; 200×150 gives sq 256 and quality 100.
        int sq = 30000*1024/bm.getByteCount();
        int quality=50;
        if(sq>100) quality = 100;
        else if(sq>=50) quality = sq;

        Bitmap rateBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        // Reset so the stream holds only this JPEG, even if the caller's stream already had data.
        baos.reset();
        rateBm.compress(Bitmap.CompressFormat.JPEG, quality, baos);

    }

    protected void removeImageFie(String fileName){
        // Queued behind any pending uploads on the same single worker.
        ImageDeleteThread thread = new ImageDeleteThread(fileName);
        eService.execute(thread);
    }

    private class ImageDeleteThread implements Runnable {
        private String fileName=null;

        public ImageDeleteThread(String fileName){
            this.fileName = fileName;
        }

        @Override
        public void run() {
            String urlImpPost = Parameter.SERVER_URL + "assets/removefile.jsp";
            HttpURLConnection con;

            try {

                URL url = new URL(urlImpPost);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(60 * 2000);
                // 发送请求
                String cookie = LoginAction.getInstance().getCookie();
                if (cookie != null) {
                    con.setRequestProperty("Cookie", cookie);
                }

                con.addRequestProperty("guid", guid);
                con.addRequestProperty("fileName", fileName);

                con.setRequestMethod("GET");
                con.setDoInput(true);
                // No body is sent; only the short reply is read.
                con.setDoOutput(false);

                // A single read into 256 bytes is enough for the expected "OK" reply.
                byte[] ca = new byte[256];
                InputStream inStr = con.getInputStream();
                int mlen = inStr.read(ca);
                inStr.close();

                // 接收信息
                String rs = new String(ca, 0, mlen);
                // On "OK", the activity is told which file was removed, from the executor thread.
                if ("OK".equals(rs.trim())) {
                    activity.imageDeleteCallback(fileName);
                }
            }catch (Exception e) {
                e.printStackTrace();
                Log.e("test1","图片删除失败。。。");
            }
        }
    }
}
