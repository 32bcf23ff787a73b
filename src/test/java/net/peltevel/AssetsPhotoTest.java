/*
 * Robolectric tests of an asset's detail screen and its photo grid, reached through openAsset from
 * the ledger, the web detail page and the asset list. Each test waits until the grid shows the
 * server's thumbnails, acts on its cells (the picker cell, removal, the full view or the code
 * editor) and then checks both the screen and the rows the test server keeps in asset_photos or
 * assets. The helpers picture, pickBox and shownPicture treat an image as loaded only by its
 * bitmap width: 150 for a grid thumbnail and 200 for a full picture. A placeholder or a stub
 * bitmap therefore counts as not loaded.
 */
package net.peltevel;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.assets.AssetsCommonListActivity;
import net.peltevel.assets.AssetsDetailActivity;
import net.peltevel.assets.AssetsImageDownload;
import net.peltevel.main.MainWebActivity;
import net.peltevel.web.DeviceImages;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The photos of an asset. Robolectric's bitmaps here keep a picture's size, not its
 * pixels: the pictures are told apart by the sizes the server stores and scales.
 */
public class AssetsPhotoTest extends AssetsTestBase {

    @Test
    public void uploadedPhotoShowsAsThumbnail() throws Exception {
        AssetsDetailActivity detail = openAsset();
        // Cells 0 and 1 hold the asset's two stored photos, and later steps index those cells, so
        // both must have their thumbnails first.
        waitUntil("thumbnails of the stored photos", () -> hasPicture(detail, 0) && hasPicture(detail, 1));
        // The count of 3 is the two stored photos plus the third cell, whose 1002 view starts the
        // picker.
        assertEquals(3, grid(detail).getCount());

        // "+" opens the picture picker; the picker returns the chosen file in its list
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(grid(detail).getChildAt(2).findViewById(1002));
        assertEquals(PictureSelectActivity.class.getName(), lastStarted(detail).getComponent().getClassName());
        // A real 800 x 600 JPEG is written with AWT, so the path handed back points at an actual
        // file, and the scaled height checked later follows from these dimensions.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "camera.jpg");
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(picture, "jpg", photo);
        // outerRefFiles is a static list on PictureSelectActivity. Clearing it first drops any
        // paths an earlier test in the same JVM left there, so only this photo is returned.
        @SuppressWarnings("unchecked") ArrayList<String> chosen = PictureSelectActivity.outerRefFiles;
        chosen.clear();
        chosen.add(photo.getPath());
        // Delivers the result to the detail directly, with 2020 as both request and result code
        // and no intent, instead of running the picker.
        Shadows.shadowOf(detail).callOnActivityResult(2020, 2020, null);

        // Four cells means three photos plus the trailing cell, and cell 2 is the new photo once
        // its server thumbnail has replaced the placeholder.
        waitUntil("the uploaded photo's thumbnail", () -> grid(detail).getCount() == 4 && hasPicture(detail, 2));
        List<Map<String, String>> stored = server.data.t("asset_photos").where("asset", "a01");
        assertEquals(3, stored.size());
        // The third row stored for asset a01 is taken as the upload, after p01.png and p02.png.
        String id = stored.get(2).get("id");
        // the server keeps the 800 x 600 photo as uploaded and scales its thumbnail to 150 x 112
        assertEquals(112, picture(detail, 2).getHeight());
        // the list that opened the detail learns the new photo ids
        assertEquals(4000, Shadows.shadowOf(detail).getResultCode());
        // The imgIds extra joins the photo ids with commas, with the new id last.
        assertEquals("p01.png,p02.png," + id, Shadows.shadowOf(detail).getResultIntent().getStringExtra("imgIds"));
    }

    @Test
    public void pictureConfirmedAfterAnEmptyConfirmIsUploadedAsThePhoto() throws Exception {
        AssetsDetailActivity detail = openAsset();
        waitUntil("thumbnails of the stored photos", () -> hasPicture(detail, 0) && hasPicture(detail, 1));
        // the device's gallery holds one 800 x 600 picture; the media store makes its grid thumbnail
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        DeviceImages.install();
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), "gallery.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        image.put(MediaStore.Images.Media.DATE_ADDED, 1000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // Every media store thumbnail becomes this 96 x 72 bitmap, so the picker grid has
        // something to show. Its width is not 150, so picture() can never mistake it for a detail
        // thumbnail.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888));

        click(grid(detail).getChildAt(2).findViewById(1002));
        // Unlike the first test, the picker really runs here: child() returns the activity that
        // the click started.
        PictureSelectActivity picker = child(detail);
        waitUntil("the gallery's picture", () -> pickBox(picker) != null);
        // Confirming with no picture checked shows the toast asking for a picture and leaves the
        // picker open.
        tap(picker, "确定");
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // Checking the first picture's box lets the second confirm go through and finish the
        // picker.
        click(pickBox(picker));
        tap(picker, "确定");
        waitUntil("the picker closed", picker::isFinishing);
        // back() hands the finished picker's result to the detail, which then uploads the chosen
        // gallery file.
        back(detail, picker);

        waitUntil("the uploaded photo's thumbnail", () -> grid(detail).getCount() == 4 && hasPicture(detail, 2));
        assertEquals(3, server.data.t("asset_photos").where("asset", "a01").size());
        // The sizing is the same as in the first test: 800 x 600 scaled to 150 wide gives 600 ×
        // 150 / 800 = 112.5, which is kept as 112.
        assertEquals(112, picture(detail, 2).getHeight());
    }

    @Test
    public void tappedThumbnailShowsTheFullPicture() {
        AssetsDetailActivity detail = openAsset();
        waitUntil("thumbnails", () -> hasPicture(detail, 1));
        GridView grid = grid(detail);
        // Clicking position 1 opens p02.png full size, and idle() runs the main-thread work that
        // the click queued.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        // The full picture is saved as a file named after its id, in AssetsImageDownload's image
        // folder.
        File full = new File(new AssetsImageDownload().getPathOfImage() + "p02.png");
        ViewPager pager = find(content(detail), ViewPager.class);
        // All three conditions must hold at once: the download is done, the pager is on its second
        // page, and one page holds a 200-wide bitmap.
        waitUntil("the full picture", () -> full.exists() && pager.getCurrentItem() == 1 && shownPicture(pager) != null);
        assertEquals(200, shownPicture(pager).getWidth());
    }

    @Test
    public void removedPhotoAndEditedCodeReachTheServer() {
        AssetsDetailActivity detail = openAsset();
        waitUntil("thumbnails", () -> hasPicture(detail, 1));
        // Clicking the 1001 view of cell 1 and accepting the dialog with confirm() removes
        // p02.png, which leaves p01.png and the trailing cell.
        click(grid(detail).getChildAt(1).findViewById(1001));
        confirm();
        waitUntil("the photo removed", () -> grid(detail).getCount() == 2);
        assertNull(server.data.t("asset_photos").first("id", "p02.png"));

        // The editx image opens the code editor, whose 7002 field starts with the current code.
        click(image(root(detail), R.drawable.editx));
        EditText code = (EditText) detail.findViewById(7002);
        assertEquals("ZC-2023-001", code.getText().toString());
        code.setText("ZC-2024-101");
        tap(detail, "确定");
        waitText(detail, "编号：ZC-2024-101");
        assertEquals("ZC-2024-101", server.data.t("assets").first("guid", "a01").get("code"));
        // The result for the list now carries only the remaining photo.
        assertEquals("p01.png", Shadows.shadowOf(detail).getResultIntent().getStringExtra("imgIds"));
    }

    @Test
    public void userWithoutRightsOnlyLooksAtThePhotos() {
        AssetsDetailActivity detail = openAsset("wangwu", "ww1234");
        waitUntil("thumbnails", () -> hasPicture(detail, 1));
        // This account has no edit rights: there is no trailing cell (count 2), no editx image,
        // and the 1001 view of cell 0 is hidden.
        assertEquals(2, grid(detail).getCount());
        assertNull(image(root(detail), R.drawable.editx));
        assertTrue(grid(detail).getChildAt(0).findViewById(1001).getVisibility() != View.VISIBLE);
    }

    private AssetsDetailActivity openAsset() {
        return openAsset("zhangsan", "zs1234");
    }

    /** 库存台账 → 联想台式电脑 → 相关信息 → 资产列表 → ZC-2023-001. */
    private AssetsDetailActivity openAsset(String user, String password) {
        AssetsCommonListActivity ledger = openTile(user, password, "库存台账");
        waitText(ledger, "联想台式电脑");
        tapRow(ledger, "联想台式电脑");
        MainWebActivity page = child(ledger);
        // The detail image makes the page evaluate a script, and the page's answer arrives through
        // the callback that the WebView shadow keeps.
        click(image(root(page), R.drawable.detail));
        @SuppressWarnings("unchecked") android.webkit.ValueCallback<String> menus = Shadows.shadowOf(page.getWebView()).getLastEvaluatedJavascriptCallback();
        // Answering the JSON value null means the page offers no menus of its own, so the popup
        // shows the fixed record lists, 资产列表 among them.
        menus.onReceiveValue("null");
        idle();
        tapPopup("资产列表");
        AssetsCommonListActivity assets = child(page);
        waitText(assets, "编号：ZC-2023-001");
        tapRow(assets, "编号：ZC-2023-001");
        AssetsDetailActivity detail = child(assets);
        // Checking the header texts makes a wrong row fail here rather than in the photo steps
        // that follow.
        assertTrue(texts(root(detail)).containsAll(List.of("资产详情", "编号：ZC-2023-001", "在用", "联想台式电脑", "张三", "总经理办公室")));
        return detail;
    }

    private static GridView grid(Activity detail) {
        return (GridView) detail.findViewById(8011);
    }

    /** The thumbnail a cell shows (150 px wide, as the server makes them), or null while it shows the grey placeholder. */
    private static Bitmap picture(Activity detail, int cell) {
        View v = grid(detail).getChildAt(cell);
        // A missing cell, or a drawable that isn't a BitmapDrawable (the grey placeholder), reads
        // as not loaded.
        if (v == null || !(((ImageView) v.findViewById(1000)).getDrawable() instanceof BitmapDrawable)) return null;
        Bitmap b = ((BitmapDrawable) ((ImageView) v.findViewById(1000)).getDrawable()).getBitmap();
        // A bitmap of any other width, such as the 96 x 72 media store stub, also returns null.
        return b.getWidth() == 150 ? b : null;
    }

    /** The pick box of the first picture the picker shows, or null while none is shown. */
    private static CheckBox pickBox(Activity picker) {
        GridView pictures = find(content(picker), GridView.class);
        // A missing grid, or one with no children, means the gallery query hasn't produced a
        // picture yet, so waitUntil keeps polling.
        if (pictures == null || pictures.getChildCount() == 0) return null;
        CheckBox box = pictures.getChildAt(0).findViewById(1001);
        // A box that exists but isn't visible counts as absent.
        return box != null && box.getVisibility() == View.VISIBLE ? box : null;
    }

    private static boolean hasPicture(Activity detail, int cell) {
        return picture(detail, cell) != null;
    }

    private static Bitmap shownPicture(ViewPager pager) {
        // The pager's children are only the pages it has created, so the page in view has to be
        // among them for the search to succeed.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView image = find(page, ImageView.class);
            // find returns the first ImageView in each page, and only a 200-wide bitmap, the full
            // picture, is returned.
            if (image != null && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private static <V extends View> V find(View root, Class<V> type) {
        // The search is depth-first in pre-order: the root itself is returned when it matches,
        // otherwise the first match among the children in index order, or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
