/*
 * Before each test, three coloured JPEGs are added to DeviceImages with increasing dateAdded.
 * selectImages on an expense page then opens PictureSelectActivity with a pick limit. Tests tick
 * pictures through the visible pick boxes that checkBoxes collects from the grid and press 确定.
 * They then see either the upload finish the picker and return ids to the page, or the upload
 * refused with the picker left open. The refusal test ends the session on the server over plain
 * HTTP with the app's own cookie, so the next upload is rejected.
 */
package net.peltevel.web;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The image picker of selectImages over the device's pictures, uploading the pictures
 * picked to fetch/filepost.jsp and handing their ids to the page.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePickerTest extends WebTestBase {

    @Before
    public void deviceWithPictures() throws Exception {
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        DeviceImages.install();
        File dir = context.getExternalFilesDir("DCIM");
        // dateAdded grows with each picture, so blue is newest and shown first in the grid, and
        // red last.
        DeviceImages.add(context, dir, "red.jpg", Color.RED, 1000);
        DeviceImages.add(context, dir, "green.jpg", Color.GREEN, 2000);
        DeviceImages.add(context, dir, "blue.jpg", Color.BLUE, 3000);
    }

    @Test
    public void picturesPickedAreUploadedAndTheirIdsReturned() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2033", "费用报销");
        web.selectImages("2033", "2");
        PictureSelectActivity picker = picker(web);
        // newest first: blue, green, red
        waitUntil("the pictures", () -> checkBoxes(picker).length == 3);
        // The counter shows picked over limit, here 0 of 2.
        assertTrue(texts(root(picker)).contains("0/2"));
        click(checkBoxes(picker)[0]);
        // Indices 0 and 2 are blue and red, the newest and the oldest.
        click(checkBoxes(picker)[2]);
        assertTrue(texts(root(picker)).contains("2/2"));
        tap(picker, "确定");
        waitUntil("the upload", picker::isFinishing);
        returnTo(web, picker);
        // The uploaded ids come back joined by ";".
        assertEquals("javascript:try{returnImage('1;2')}catch(e){}", lastUrl(web));
        // the server keeps them as the user's files
        assertTrue(server.data.t("web_exhfiles").where("user", "zhangsan").stream().anyMatch(f -> f.get("name").equals("图片2.jpg")));
    }

    @Test
    public void noMoreThanTheLimitCanBePicked() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2033", "费用报销");
        web.selectImages("2033", "1");
        PictureSelectActivity picker = picker(web);
        waitUntil("the pictures", () -> checkBoxes(picker).length == 3);
        click(checkBoxes(picker)[1]);
        // A second pick past a limit of 1 is refused: the box stays unticked and the counter stays
        // at 1/1.
        click(checkBoxes(picker)[2]);
        assertFalse(checkBoxes(picker)[2].isChecked());
        assertTrue(texts(root(picker)).contains("1/1"));
        // taking back the pick frees it for another picture
        click(checkBoxes(picker)[1]);
        click(checkBoxes(picker)[2]);
        assertTrue(checkBoxes(picker)[2].isChecked());
    }

    @Test
    public void anUploadRefusedByTheServerKeepsThePickerOpen() throws Exception {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2033", "费用报销");
        web.selectImages("2033", "1");
        PictureSelectActivity picker = picker(web);
        waitUntil("the pictures", () -> checkBoxes(picker).length == 3);
        tap(picker, "确定");
        assertFalse(picker.isFinishing()); // nothing picked yet
        click(checkBoxes(picker)[0]);
        // the session ends on the server before the upload
        HttpURLConnection logout = (HttpURLConnection) new URL(net.peltevel.Parameter.SERVER_URL + "logout1.jsp").openConnection();
        // The app's own session cookie is sent, so it is this session that ends.
        logout.setRequestProperty("Cookie", LoginAction.getInstance().getCookie());
        assertEquals(200, logout.getResponseCode());
        tap(picker, "确定");
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("数据提交失败", Shadows.shadowOf(dialog).getTitle().toString());
        assertFalse(picker.isFinishing());
        // The refused upload stored nothing on the server.
        assertTrue(server.data.t("web_uploads").rows.isEmpty());
    }

    /** The pick boxes of the pictures shown, in grid order. */
    static CheckBox[] checkBoxes(android.app.Activity picker) {
        // While pictures load the grid may not exist yet; grid then returns null and the loop
        // yields an empty array, which waitUntil can keep polling.
        GridView grid = grid(root(picker));
        java.util.List<CheckBox> boxes = new java.util.ArrayList<>();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // 1001 is the id of the pick box in each grid cell; only boxes that are visible are
            // collected.
            CheckBox box = grid.getChildAt(i).findViewById(1001);
            if (box != null && box.getVisibility() == View.VISIBLE) boxes.add(box);
        }
        return boxes.toArray(new CheckBox[0]);
    }

    private static GridView grid(View view) {
        // Depth-first search returning the first GridView in child order, or null if there is
        // none.
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
