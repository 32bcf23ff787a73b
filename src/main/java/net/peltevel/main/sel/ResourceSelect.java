/*
 * Builds a bottom-sheet overlay that offers picking pictures, taking a photo or picking files, and
 * uploads a captured photo to the server. getView must be called first, because it records the
 * activity and the display metrics and creates the views that show, hide and the tile layout rely
 * on. Each picker action launches another activity under a fixed request code. After a camera
 * capture, doPost decodes the saved JPEG and starts PostThread, which resizes and uploads each
 * bitmap. PostThread reports back through a main-looper Handler, which either hands the joined
 * server response to the page's returnImage script or shows an error dialog.
 */
package net.peltevel.main.sel;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.chat.ImPathManage;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainWebActivity;

/**
 * Most fields stay unset until getView runs, so no other public method may be called on an
 * instance before it.
 */
public class ResourceSelect {
    private Activity activity = null;
    private int screenWidth = -1;
    private int screenHeight = -1;
    /**
     * The white sheet at the bottom of the overlay; doUpAnimation overwrites its layout height
     * each time the overlay is shown.
     */
    private FrameLayout bottomFrame = null;
    private int bottomHeight = 0;
    private LinearLayout main;
    /**
     * Guards against repeated calls: show and hide only change visibility, and show only animates,
     * when this flag actually flips.
     */
    private boolean show = false;
    /**
     * Destination of the most recent camera capture; showCamera sets it and doPost reads it later.
     */
    private File takeJpgFile = null;
    private float scale = 0;
    private FrameLayout progressCover = null;
    /**
     * Set true by PostThread when it starts uploading and set false again when the handler
     * receives either result message.
     */
    private boolean isSubmit = false;
    /**
     * Bound to the main looper, so PostThread's results are applied on the UI thread; what 20
     * carries the joined server response, and what 21 carries an error title.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 20) {
                isSubmit = false;
                hideProgressBar();
                hide();
                if(activity instanceof MainWebActivity) {
                    String json = (String) msg.obj;
                    // 转义后放入单引号字符串，避免脚本注入
                    if(json != null) {
                        // Backslashes are doubled before quotes are escaped, because in the
                        // reverse order the backslash added before each quote would itself be
                        // doubled; for example, a'b becomes a\'b, and a single backslash becomes
                        // two.
                        json = json.replace("\\", "\\\\").replace("'", "\\'");
                    }
                    StringBuilder sb = new StringBuilder("javascript:try{returnImage('");
                    sb.append(json).append("')}catch(e){}");
                    ((MainWebActivity) activity).execJavaScript(sb.toString());
                }
            } else if(msg.what == 21) {
                isSubmit = false;
                hideProgressBar();
                String err = (String) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog cannot be cancelled, so it only closes through its button; that
                // button's listener does nothing beyond the default dismiss.
                builder.setCancelable(false);
                builder.setTitle(err);
                builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        }
    };
    /**
     * The maximum number of pictures the picker may return; it defaults to one and is handed over
     * in selectPicture.
     */
    private int limitCount = 1;

    public void hide() {
        if(!show) return;
        show = false;
        // Hiding takes effect at once; only show plays an animation.
        main.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return show;
    }

    public void show() {
        if(show) return;
        show = true;
        main.setVisibility(View.VISIBLE);
        // The sheet restarts at a third of its height on each show, so a height left by an earlier
        // animation does not carry over.
        doUpAnimation();
    }

    /**
     * Records the activity and the display density and size that getDip2Pix and ItemUnitManage
     * depend on. It then builds a hidden, faintly dimmed full-screen layer that dismisses the
     * overlay when tapped.
     */
    public View getView(final Activity activity) {
        this.activity = activity;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        screenWidth = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

        bottomHeight = getDip2Pix(200);

        main = new LinearLayout(activity);
        main.setBackgroundColor(Color.parseColor("#000000"));
        // An alpha of 20 out of 255 makes the backdrop only slightly dark.
        main.getBackground().setAlpha(20);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(params);
        main.setVisibility(View.GONE);
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        FrameLayout bottomFrame = new FrameLayout(activity);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomFrame.setLayoutParams(bottomParams);
        bottomFrame.setBackgroundColor(Color.WHITE);
        this.bottomFrame = bottomFrame;
        main.addView(bottomFrame);
        // The empty listener consumes taps on the sheet, so they do not reach the backdrop's hide
        // listener.
        bottomFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // This must be created only after scale, screenWidth and bottomHeight are set, because its
        // field initializers read them; createItem also needs this.bottomFrame to be assigned.
        ItemUnitManage itemUnitManage = new ItemUnitManage();
        FrameLayout itemUnit = itemUnitManage.createItem(R.drawable.chat_photo, "图片");
        itemUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicture();
            }
        });
        // Each nextItem call moves the next tile right by one tile width plus one gap.
        itemUnitManage.nextItem();
        itemUnit = itemUnitManage.createItem(R.drawable.chat_camera, "拍照");
        itemUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCamera();
            }
        });
        itemUnitManage.nextItem();
        itemUnit = itemUnitManage.createItem(R.drawable.chat_filex, "文件");
        itemUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFiles();
            }
        });

        return main;
    }

    /**
     * Lays three equal tiles across the sheet with equal gaps. For example, at density 3 and a
     * width of 1080, tiles are 192 px wide and each gap is (1080-576)/4=126, so the tiles start at
     * 126, 444 and 762, leaving 126 on the right. With a 600 px sheet, padY is 146, so tiles sit
     * at top 116 and labels at 323.
     */
    class ItemUnitManage {
        private int itemWidth = getDip2Pix(64);
        private int padX = (screenWidth-itemWidth*3)/4;
        private int padY = (int)(bottomHeight/2-itemWidth*0.8);
        private int imgWidth = getDip2Pix(30);
        private int imgMargin = (itemWidth - imgWidth)/2;
        private int left = padX;
        private int itemtop = padY - getDip2Pix(10);
        private int txtTop = padY + itemWidth - getDip2Pix(5);
        private int radius = getDip2Pix(10);

        /**
         * Adds a rounded white tile at the current left offset, with the icon centred inside it.
         * The label is placed directly in bottomFrame below the tile rather than inside it. The
         * tile is returned so the caller can attach its click action.
         */
        protected FrameLayout createItem(int imgRID, String text) {
            FrameLayout itemUnit = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, itemWidth);
            params.leftMargin = left;
            params.topMargin = itemtop;
            itemUnit.setLayoutParams(params);
            itemUnit.setBackground(UITools.createShape(radius, "#FFFFFF"));
            bottomFrame.addView(itemUnit);

            ImageView imgView = new ImageView(activity);
            imgView.setImageResource(imgRID);
            params = new FrameLayout.LayoutParams(imgWidth, imgWidth);
            params.leftMargin = imgMargin;
            params.topMargin = imgMargin;
            imgView.setLayoutParams(params);
            itemUnit.addView(imgView);

            TextView textView = new TextView(activity);
            textView.setTextColor(Color.parseColor("#909090"));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setText(text);
            params = new FrameLayout.LayoutParams(itemWidth, getDip2Pix(20));
            params.leftMargin = left;
            params.topMargin = txtTop;
            textView.setLayoutParams(params);
            bottomFrame.addView(textView);

            return itemUnit;
        }

        protected void nextItem() {
            left += itemWidth+padX;
        }
    }

    /**
     * Scales the bitmap uniformly so its width equals totalWidth, then writes it as JPEG into
     * baos, replacing any earlier contents. Quality is derived from the original bitmap's byte
     * count and clamped to 50..100. For example, a 1920x1080 bitmap at 4 bytes per pixel is
     * 8294400 bytes, which gives 3 and clamps to 50.
     */
    private void compress(Bitmap bm, ByteArrayOutputStream baos, float totalWidth) {
        float width = bm.getWidth();
        float rate = totalWidth/width;
        Matrix matrix = new Matrix();
        matrix.setScale(rate, rate);

        int quality = 30*1024*1000/bm.getByteCount();
        if(quality > 100) quality = 100;
        else if(quality < 50) quality = 50;

        Bitmap b = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        baos.reset();
        b.compress(Bitmap.CompressFormat.JPEG, quality, baos);
    }

    /**
     * First lets the web activity accept clicks again, then stops if storage access is not
     * granted. The picker is configured through its static fields rather than through the intent,
     * so those fields are set just before launch. The result returns to the hosting activity under
     * request code 2020.
     */
    private void selectPicture() {
        if(activity instanceof MainWebActivity) {
            ((MainWebActivity) activity).permitClick();
        }
        
        if(!UITools.isGrantExternalRW(activity)) return;

        Intent intent = new Intent();
        PictureSelectActivity.outerRefFiles = null;
        PictureSelectActivity.tid = tid;
        PictureSelectActivity.limitCount = limitCount;
        intent.setClass(activity, PictureSelectActivity.class);
        intent.putExtra("notShowCamera", "1");
        activity.startActivityForResult(intent, 2020);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Creates the image directory if needed and asks the camera app to write to a new timestamped
     * JPEG, which is remembered in takeJpgFile. Up to Android M a file Uri is passed; later
     * versions get a FileProvider Uri whose authority is the package name plus .FileProvider. If
     * no camera activity can be started, the exception is dropped and nothing happens.
     */
    private void showCamera() {
        if(activity instanceof MainWebActivity) {
            ((MainWebActivity) activity).permitClick();
        }
        
        if(!UITools.isGrantCamera(activity)) return;
        String cameraPath = ImPathManage.getPathOfImage();
        File cameraF = new File(cameraPath);
        if(!cameraF.exists())
            cameraF.mkdirs();
        Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  // "android.media.action.IMAGE_CAPTURE"
        String fileName = ImPathManage.getPathOfImage() + System.currentTimeMillis() + ".jpg";
        takeJpgFile = new File(fileName);
        Uri imageUri;
        if(android.os.Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
            imageUri = Uri.fromFile(takeJpgFile);
        } else {
            imageUri = FileProvider.getUriForFile(activity,
                    MyApplication.getContext().getPackageName() + ".FileProvider", takeJpgFile);
        }
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            activity.startActivityForResult(intent, 4469);
        } catch (Exception e){
        }
    }

    /**
     * Unlike the other two actions, this one skips permitClick and the permission checks; its
     * result returns under request code 4470.
     */
    private void selectFiles() {
        Intent intent = new Intent();
        intent.setClass(activity, FieSelectActivity.class);
        activity.startActivityForResult(intent, 4470);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 200 dp gives 600 at density 3
     * and 300 at density 1.5.
     */
    public int getDip2Pix(double dip) {
        int px = (int)(dip * scale + 0.5);
        return px;
    }
    
    private String tid = null;
    /**
     * The template id is passed both to the picture picker and, as the tid header, to each upload.
     */
    public void setTemplateId(String tid) {
        this.tid = tid;
    }

    public void doUpAnimation() {
        // 底部面板高度动画，单位为px
        ValueAnimator heightAnim = ValueAnimator.ofInt(bottomHeight/3, bottomHeight);
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animHeight = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = bottomFrame.getLayoutParams();
                params.height = animHeight;
                bottomFrame.requestLayout();
            }
        });
        heightAnim.setDuration(300);
        heightAnim.start();
    }

    /**
     * The dark cover is created and added to main on the first call; later calls only make it
     * visible again.
     */
    private void showProgressBar() {
        if(progressCover == null) {
            progressCover = new FrameLayout(activity);
            progressCover.setBackgroundColor(Color.parseColor("#A0000000"));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progressCover.setLayoutParams(params);
            main.addView(progressCover);

            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleInverse);
            progressBar.setLayoutParams(params);
            params.gravity = Gravity.CENTER;
            progressCover.addView(progressBar);
        } else {
            progressCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the cover in the layout, ready for the next showProgressBar call.
     */
    private void hideProgressBar() {
        if(progressCover != null) {
            progressCover.setVisibility(View.INVISIBLE);
        }
    }

    // 提交拍摄的照片
    public void doPost() {
        // Only meaningful after a camera capture: if takeJpgFile is still null, the exception is
        // swallowed and neither the spinner nor the upload starts. If the file cannot be decoded,
        // the thread skips the null bitmap and reports an empty result as success.
        try {
            Bitmap b = BitmapFactory.decodeFile(takeJpgFile.getAbsolutePath());
            showProgressBar();
            new PostThread(new Bitmap[]{b}).start();
        } catch (Exception e) {
        }
    }

    /**
     * The new limit takes effect on the next selectPicture call.
     */
    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    /**
     * Uploads each bitmap in its own request, in order, and joins the response bodies with
     * semicolons. The first failure posts an error message and abandons the remaining bitmaps. The
     * joined text is posted as a success only after every bitmap has been handled.
     */
    class PostThread extends Thread {
        private Bitmap[] bitMaps = null;

        public PostThread(Bitmap[] bitMaps) {
            this.bitMaps = bitMaps;
        }

        @Override
        public void run() {
            if(bitMaps == null) return;

            isSubmit = true;
            String urlPath = Parameter.SERVER_URL + "fetch/filepost.jsp";

            StringBuilder sb = new StringBuilder();

            for(int index=0;index<bitMaps.length;index++) {
                Bitmap b = bitMaps[index];
                if (b == null) continue;

                OutputStream output = null;
                BufferedReader reader = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(urlPath);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    // Adds the login cookie when one exists; type and the optional tid are sent as
                    // request headers.
                    String cookie = LoginAction.getInstance().getCookie();
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    connection.addRequestProperty("type", "jpg");
                    if(tid != null) connection.addRequestProperty("tid", tid);
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    output = connection.getOutputStream();

                    boolean needCompress = false;
                    int totalWidth = b.getWidth();
                    int totalHeight = b.getHeight();
                    // Fits the image inside 1920x1080 using the smaller of the two ratios, but
                    // passes only the resulting width on. For example, 4000x3000 gives ratios 0.48
                    // and 0.36, so 0.36 applies and the width becomes 1440; compress then scales
                    // both sides by 1440/4000, giving 1440x1080.
                    if(totalWidth > 1920 || totalHeight > 1080) {
                        needCompress = true;
                        double rate1 = 1920.0/totalWidth;
                        double rate2 = 1080.0/totalHeight;
                        if (rate1 < rate2) {
                            rate2 = rate1;
                        }
                        totalWidth = (int) (totalWidth * rate2);
                    }
                    ByteArrayOutputStream boas = new ByteArrayOutputStream();
                    if(needCompress) {
                        compress(b, boas, totalWidth);
                    } else {
                        // Images already within those bounds are sent at full JPEG quality.
                        b.compress(Bitmap.CompressFormat.JPEG, 100, boas);
                    }
                    byte[] dataByte = boas.toByteArray();
                    if (dataByte != null) {
                        output.write(dataByte);
                    }
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf8"));
                    // The separator is added only before a later response, so two uploads yield
                    // first;second with no trailing semicolon.
                    if(sb.length() > 0) sb.append(";");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    // Waits half a second after each upload, including the last one.
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = 21;
                    msg.obj = "数据提交失败";
                    handler.sendMessage(msg);
                    return;
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e) {
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            Message msg = handler.obtainMessage();
            msg.what = 20;
            msg.obj = sb.toString();
            handler.sendMessage(msg);
        }
    }
}
