/*
 * Robolectric tests of the Me tab's profile and avatar. The profile must show server data, and a
 * picture from the gallery or the camera is cut to a 200×200 icon, uploaded, stored on the server
 * under a new icon id, saved locally and shown. The last test covers the paths that change
 * nothing. The picker and the camera never run: each test writes the picture file itself and feeds
 * the result back to IconSettingActivity.
 */
package net.peltevel.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.peltevel.Parameter;
import net.peltevel.main.LoginAction;

import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode so PNG files are really encoded and decoded, and the sizes checked below
 * are real pixel sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest extends MeTestBase {

    @Test
    public void meTabShowsUserAndProfileShowsServerData() {
        MainPageActivity main = meTab();
        List<String> shown = texts(root(main));
        // If the check fails, the message lists the texts that were shown.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("张三", "总经理办公室", "个人资料", "设置", "扫一扫", "退出登录", "意见\n反馈")));
        tap(main, "个人资料");
        MyInfoActivity info = next(main);
        // The profile loads from the server, so the test waits for one of its values.
        waitUntil("profile", () -> find(root(info), "13800000001") != null);
        assertTrue(texts(root(info)).containsAll(Arrays.asList("我的资料", "头像", "密码修改", "总经理", "总经理办公室", "男",
                "13800000001", "zhangsan@example.com", "021-5550001")));
    }

    @Test
    public void avatarPickedFromGalleryIsUploadedSavedAndShown() throws Exception {
        MainPageActivity main = meTab();
        tap(main, "个人资料");
        MyInfoActivity info = next(main);
        tapBeside(info, "头像");
        IconSettingActivity setting = next(info);
        // Granted before the tap so the gallery choice goes on to the picker.
        allow(Manifest.permission.READ_MEDIA_IMAGES);
        tap(setting, "从相册选择");
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(PictureSelectActivity.class.getName(), picker.intent.getComponent().getClassName());

        // the picker hands back the path of the picture chosen on the device
        File photo = picture(setting, 640, 480, "photo.png");
        // The picked path goes into PictureSelectActivity's static list, which the setting screen
        // reads when result code 2020 arrives.
        PictureSelectActivity.outerRefFiles.add(photo.getAbsolutePath());
        Shadows.shadowOf(setting).receiveResult(picker.intent, 2020, null);
        waitUntil("upload", setting::isFinishing);

        // The setting screen finishes with 1000 after a successful upload, and the profile is
        // later given that same code.
        assertEquals(1000, Shadows.shadowOf(setting).getResultCode());
        // The new icon id is the user id plus "_1", replacing the "1" the last test expects to
        // stay.
        assertEquals("zhangsan_1", server.user("zhangsan").get("icon"));
        assertEquals("zhangsan_1", LoginAction.getInstance().getUserIconId());
        File saved = new File(MyInfoActivity.getMyIconPath(setting));
        byte[] bytes = java.nio.file.Files.readAllBytes(saved.toPath());
        Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The 640×480 source is saved as a 200×200 icon.
        assertEquals(200, icon.getWidth());
        assertEquals(200, icon.getHeight());
        // The saved bytes equal what the server serves for the new id to a caller with no session.
        assertArrayEquals(bytes, pcBytes(Parameter.SERVER_URL + "fetch/icondownload.jsp?id=zhangsan_1"));
        // the profile shows it at once, the Me tab on its next resume
        Shadows.shadowOf(info).receiveResult(Shadows.shadowOf(info).getNextStartedActivityForResult().intent, 1000, null);
        // The profile's avatar now holds the 200-pixel-wide bitmap.
        assertEquals(200, ((BitmapDrawable) beside(info, "头像").getDrawable()).getBitmap().getWidth());
        assertTrue(MyPageView.isNewIcon);
    }

    @Test
    public void photoTakenWithCameraBecomesAvatar() throws Exception {
        MainPageActivity main = meTab();
        tap(main, "个人资料");
        MyInfoActivity info = next(main);
        tapBeside(info, "头像");
        IconSettingActivity setting = next(info);
        allow(Manifest.permission.CAMERA);
        tap(setting, "拍照");
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the photo where EXTRA_OUTPUT points
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.peltevel.FileProvider", output.getAuthority());
        // This FileProvider path maps to the external cache directory, so a file written there
        // under the same last segment is where the app reads the photo.
        assertEquals("/external_cache/" + output.getLastPathSegment(), output.getPath());
        picture(setting, 300, 500, output.getLastPathSegment());
        // The camera answers RESULT_OK, where the gallery path uses 2020.
        Shadows.shadowOf(setting).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitUntil("upload", setting::isFinishing);
        assertEquals("zhangsan_1", server.user("zhangsan").get("icon"));
        assertTrue(new File(MyInfoActivity.getMyIconPath(setting)).exists());
    }

    @Test
    public void avatarIsKeptWhenPictureIsUnreadableOrUploadRefused() throws Exception {
        MainPageActivity main = meTab();
        tap(main, "个人资料");
        MyInfoActivity info = next(main);
        tapBeside(info, "头像");
        IconSettingActivity setting = next(info);
        allow(Manifest.permission.READ_MEDIA_IMAGES);

        tap(setting, "从相册选择");
        File text = new File(setting.getExternalCacheDir(), "note.txt");
        java.nio.file.Files.write(text.toPath(), "不是图片".getBytes("UTF-8"));
        // A text file given as the picked picture cannot be decoded, so the test expects the
        // toast.
        PictureSelectActivity.outerRefFiles.add(text.getAbsolutePath());
        Shadows.shadowOf(setting).receiveResult(Shadows.shadowOf(setting).getNextStartedActivityForResult().intent, 2020, null);
        assertEquals("无法读取该图片", ShadowToast.getTextOfLatestToast());

        // the session ended on the server: the upload is refused
        HttpURLConnection logout = (HttpURLConnection) new URL(Parameter.SERVER_URL + "logout1.jsp").openConnection();
        logout.setRequestProperty("Cookie", LoginAction.getInstance().getCookie());
        // getResponseCode sends the logout request; the reply body is not needed.
        logout.getResponseCode();
        tap(setting, "从相册选择");
        PictureSelectActivity.outerRefFiles.add(picture(setting, 100, 100, "p.png").getAbsolutePath());
        Shadows.shadowOf(setting).receiveResult(Shadows.shadowOf(setting).getNextStartedActivityForResult().intent, 2020, null);
        waitUntil("reply", () -> find(root(setting), "登录认证异常，稍后重试") != null);

        // The screen stays open, no icon file is saved, the server keeps "1", and the flag that
        // resetApp sets to true ends false.
        assertFalse(setting.isFinishing());
        assertFalse(new File(MyInfoActivity.getMyIconPath(setting)).exists());
        assertEquals("1", server.user("zhangsan").get("icon"));
        assertFalse(MyPageView.isNewIcon);
    }

    private static ImageView beside(Activity activity, String text) {
        ViewGroup row = (ViewGroup) find(root(activity), text).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Returns the first ImageView in the label's row that has a click listener; the test
            // fails if the row has none.
            if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).hasOnClickListeners()) return (ImageView) row.getChildAt(i);
        }
        throw new AssertionError("no icon beside " + text);
    }

    private static File picture(Activity activity, int w, int h, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // One solid colour; PNG is lossless, so quality 100 changes nothing.
        new Canvas(bitmap).drawColor(Color.rgb(200, 40, 40));
        // Saved in the external cache dir, where the camera test's FileProvider URI also points.
        File file = new File(activity.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static byte[] pcBytes(String url) throws Exception {
        // Sends no Cookie header, so the server answers as it would a page with no app session.
        java.net.URLConnection c = new URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
