/*
 * Lets the user take or pick one photo, turns it into a 200-pixel square PNG and posts it to the
 * server. Each button records where the image will land, in takeFile or the shared files list, and
 * starts another activity; onActivityResult picks the path by request code, createIcon builds the
 * PNG, and PostThread uploads it off the main thread. PostThread reports to handler with what 20
 * and the PNG bytes, or 21 and a message; on success handler writes the file, stores the new icon
 * id and finishes. isSubmit blocks new attempts while an upload runs.
 */
package net.peltevel.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.main.LoginAction;

/**
 * 设置头像：从相册选择或拍照，裁成正方形后上传到服务器，成功后保存为我的头像文件，
 * 返回1000使调用页面重新读取头像。
 */
public class IconSettingActivity extends Activity {
    /**
     * Also the side of the PNG; the sampling loop in createIcon keeps the decoded short side at
     * least this large when the source is.
     */
    private static final int ICON_SIZE = 200;   // 头像边长(像素)

    private ImageView iconView = null;
    private TextView statusText = null;
    /**
     * Set in onCreate before any getDip2Pix call.
     */
    private float scale = 0;
    /**
     * True from the start of an upload until handler runs; both click listeners return early while
     * it is set.
     */
    private boolean isSubmit = false;
    /**
     * Written by PostThread before it sends the success message, and read by handler on the main
     * thread.
     */
    private String newIconId = null;

    // 相册选择的结果由PictureSelectActivity写入该列表
    private ArrayList<String> files = null;
    /**
     * Where the camera writes the photo; onActivityResult uses it only if the file exists.
     */
    private File takeFile = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scale = getResources().getDisplayMetrics().density;
        int w = getResources().getDisplayMetrics().widthPixels;

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);

        TopNavigator topNavigator = TopNavigator.getTopNavigator(this);
        topNavigator.setTitle("设置头像");
        mainLayout.addView(topNavigator.getView());
        topNavigator.setBackOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 当前头像
        iconView = new ImageView(this);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // When no saved icon can be shown, the app logo is shown instead.
        if (!MyInfoActivity.setMyUserIcon(iconView, this))
            iconView.setImageResource(R.drawable.logo);
        // A square half the screen width, centered by a quarter-width left margin.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(w / 2, w / 2);
        iconParams.leftMargin = w / 4;
        iconParams.topMargin = getDip2Pix(30);
        iconParams.bottomMargin = getDip2Pix(30);
        mainLayout.addView(iconView, iconParams);

        mainLayout.addView(createButton("拍照", cameraClick));
        mainLayout.addView(createButton("从相册选择", pickClick));

        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(Color.parseColor("#909090"));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(w, getDip2Pix(40));
        statusParams.topMargin = getDip2Pix(10);
        mainLayout.addView(statusText, statusParams);

        setContentView(mainLayout);
    }

    private TextView createButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor("#303030"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        button.setBackground(UITools.createShape(getDip2Pix(5), "#F5F5F5", "#D0D0D0", 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDip2Pix(46));
        params.leftMargin = getDip2Pix(30);
        params.rightMargin = getDip2Pix(30);
        params.topMargin = getDip2Pix(12);
        button.setLayoutParams(params);
        button.setOnClickListener(listener);
        return button;
    }

    // 拍照
    private View.OnClickListener cameraClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Nothing happens during an upload or when UITools reports no camera permission.
            if (isSubmit || !UITools.isGrantCamera(IconSettingActivity.this))
                return;
            File dir = getExternalCacheDir();
            if (!dir.exists())
                dir.mkdirs();
            // A fixed name, so each new photo overwrites the previous one.
            takeFile = new File(dir, "tmp_icon.jpg");
            Uri uri;
            // Android 7 and later need a content Uri from FileProvider, whose authority must match
            // the provider declared for the app; older versions take a file Uri.
            if (Build.VERSION.SDK_INT <= 23)
                uri = Uri.fromFile(takeFile);
            else
                uri = FileProvider.getUriForFile(IconSettingActivity.this, MyApplication.getContext().getPackageName() + ".FileProvider", takeFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The write grant lets the camera app save into the Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                // With no app able to take the photo, the exception is caught and a toast is
                // shown.
                startActivityForResult(intent, 3459);
            } catch (Exception e) {
                Toast.makeText(IconSettingActivity.this, "无法打开相机", Toast.LENGTH_SHORT).show();
            }
        }
    };

    // 从相册选择一张图片(只返回路径，不由选择页上传)
    private View.OnClickListener pickClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (isSubmit || !UITools.isGrantExternalRW(IconSettingActivity.this))
                return;
            // A new list each time, shared through the static outerRefFiles so the picker writes
            // the chosen path into it; limitCount 1 allows a single image.
            files = new ArrayList<String>();
            PictureSelectActivity.outerRefFiles = files;
            PictureSelectActivity.limitCount = 1;
            Intent intent = new Intent();
            intent.setClass(IconSettingActivity.this, PictureSelectActivity.class);
            intent.putExtra("notShowCamera", "1");
            startActivityForResult(intent, 2020);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = null;
        // A camera result counts only with RESULT_OK and an existing file; a picker result needs
        // result code 2020 and at least one path. Anything else returns with no message.
        if (requestCode == 3459 && resultCode == RESULT_OK && takeFile != null && takeFile.exists())
            path = takeFile.getAbsolutePath();
        else if (requestCode == 2020 && resultCode == 2020 && files != null && files.size() > 0)
            path = files.get(0);
        if (path == null)
            return;

        // Decoding and scaling run on the main thread before the upload starts.
        byte[] icon = createIcon(path);
        if (icon == null) {
            Toast.makeText(this, "无法读取该图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the thread starts so taps during the upload are ignored.
        isSubmit = true;
        statusText.setText("头像上传中...");
        new PostThread(icon).start();
    }

    /**
     * 按EXIF方向摆正，取中间的正方形并缩放为ICON_SIZE，返回PNG数据；图片无法读取时返回null。
     */
    private byte[] createIcon(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the size without allocating pixels; a file that is not an
        // image leaves the sizes at 0 or below.
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        // 大图先按2的倍数缩小读取
        int sample = 1;
        // Example: 4000x3000 tries 1500, 750, 375 (all at least 200) then 187, so sample ends at 8
        // and the decode is about 500x375.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= ICON_SIZE)
            sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        if (bitmap == null)
            return null;

        // Continuing the example: size 375, scale 200/375, crop left (500 - 375) / 2 = 62, top 0,
        // giving a 200x200 result.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale((float) ICON_SIZE / size, (float) ICON_SIZE / size);
        int rotation = PictureSelectActivity.getExifOrientation(path);
        // Only right angles rotate, after the scale in the same matrix; a square crop stays
        // square, and any other value leaves the image unrotated.
        if (rotation == 90 || rotation == 180 || rotation == 270)
            matrix.postRotate(rotation);
        Bitmap icon = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size, matrix, true);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        icon.compress(Bitmap.CompressFormat.PNG, 100, bs);
        return bs.toByteArray();
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            // In the bounds-only pass the returned bitmap is null and only the options fields
            // matter; any exception also returns null.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 上传成功后保存到我的头像文件，首页“我的”和资料页据此刷新头像。
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message m) {
            // Reset first, so success, a save failure and a server failure all allow a new
            // attempt.
            isSubmit = false;
            if (m.what == 20) {
                try {
                    File file = new File(MyInfoActivity.getMyIconPath(IconSettingActivity.this));
                    // Parent folders are created before writing; if the write fails, the message
                    // shows and the screen stays open without updating the icon id.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write((byte[]) m.obj);
                    }
                } catch (Exception e) {
                    statusText.setText("头像保存失败");
                    return;
                }
                // 新的头像编号，聊天中自己的头像按它显示
                LoginAction.getInstance().setUserIconId(newIconId);
                MyPageView.isNewIcon = true;
                Toast.makeText(IconSettingActivity.this, "头像已更新", Toast.LENGTH_SHORT).show();
                setResult(1000);
                finish();
            } else {
                // what 21 carries a message string for the status line.
                statusText.setText((String) m.obj);
            }
        }
    };

    // 上传头像(PNG数据)，服务器返回新的头像编号
    class PostThread extends Thread {
        private byte[] icon = null;

        public PostThread(byte[] icon) {
            this.icon = icon;
        }

        public void run() {
            // Obtained from handler, so the reply is handled on the main thread.
            Message m = handler.obtainMessage();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Parameter.SERVER_URL + "fetch/iconpost.jsp").openConnection();
                conn.setConnectTimeout(10000);
                String cookie = LoginAction.getInstance().getCookie();
                // Without a cookie the request goes out with no session header.
                if (cookie != null)
                    conn.setRequestProperty("Cookie", cookie);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    // The body is the raw PNG bytes, with no form encoding.
                    out.write(icon);
                }
                StringBuilder reply = new StringBuilder();
                // Reply lines are joined without separators and then trimmed.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf8"))) {
                    String line;
                    while ((line = in.readLine()) != null)
                        reply.append(line);
                }
                String id = reply.toString().trim();
                // "no-login" means a login problem; an empty reply or one containing 失败 means
                // failure; any other text is taken as the new icon id.
                if ("no-login".equals(id)) {
                    m.what = 21;
                    m.obj = "登录认证异常，稍后重试";
                } else if (id.length() == 0 || id.indexOf("失败") != -1) {
                    m.what = 21;
                    m.obj = "头像上传失败";
                } else {
                    // Stored before sendMessage, so handler reads the new id when it applies the
                    // success.
                    newIconId = id;
                    m.what = 20;
                    m.obj = icon;
                }
            } catch (Exception e) {
                // Any connection or IO error gives the same failure message, and the finally block
                // still disconnects.
                m.what = 21;
                m.obj = "头像上传失败";
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            // Exactly one message is sent per run, whichever branch was taken.
            handler.sendMessage(m);
        }
    }

    private int getDip2Pix(double dip) {
        // Adding 0.5 before truncation rounds to the nearest pixel, as in MainPageV2.
        return (int) (dip * scale + 0.5f);
    }
}
