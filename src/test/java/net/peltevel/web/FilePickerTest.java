/*
 * Opens the attachment panel with selectFiles on a work-report page and uses its two items. 文件
 * starts FieSelectActivity over the user's files on the server. 图片 starts PictureSelectActivity
 * over the DeviceImages pictures and uploads the one picked. tapItem finds a panel item by its
 * label and clicks the view just before it, the icon. Results reach the page as returnFiles or
 * returnImage calls, and the upload test then reopens the file list to find the uploaded picture
 * at its top.
 */
package net.peltevel.web;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.peltevel.activity.PictureSelectActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.sel.FieSelectActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The attachment panel of selectFiles: the user's files on the server (idx f01) or a
 * picture of the device uploaded (fetch/filepost.jsp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePickerTest extends WebTestBase {
    private static final int CHECK = 1005; // the pick box of a file row (FileSelectList)

    /** Taps the icon of the panel's item with that label: the view laid out just before it. */
    private static void tapItem(MainWebActivity web, String label) {
        View text = find(root(web), label);
        assertNotNull(label, text);
        ViewGroup panel = (ViewGroup) text.getParent();
        // This relies on the icon being the label's previous sibling in the same parent.
        click(panel.getChildAt(panel.indexOfChild(text) - 1));
    }

    @Test
    public void filesPickedReturnToThePage() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2040", "工作汇报");
        web.selectFiles("2040", "3");
        idle();
        tapItem(web, "文件");
        FieSelectActivity picker = picker(web);
        waitUntil("the files", () -> find(root(picker), "2024年工作计划.txt") != null);
        tapInRow(picker, "报价单模板.txt", CHECK);
        tapInRow(picker, "2024年工作计划.txt", CHECK);
        assertTrue(texts(root(picker)).contains("文件选择(2/5)"));
        tap(picker, "确定");
        returnTo(web, picker);
        // Files come back in the order they were ticked. Each file is name, id and a third field
        // joined by commas, and files are separated by ";".
        assertEquals("javascript:try{returnFiles('报价单模板.txt,ex02,1;2024年工作计划.txt,ex01,0')}catch(e){}", lastUrl(web));
        // The panel has closed after returning: its 拍照 item is no longer on the page.
        assertFalse(texts(root(web)).contains("拍照"));
    }

    @Test
    public void aFileOfTheListOpensFromTheServer() throws Exception {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2040", "工作汇报");
        web.selectFiles("2040", "1");
        idle();
        tapItem(web, "文件");
        FieSelectActivity picker = picker(web);
        waitUntil("the files", () -> find(root(picker), "销售合同模板.txt") != null);
        tapRow(picker, "销售合同模板.txt");
        // Tapping the row itself, not its pick box, downloads the file and starts a view intent
        // for it.
        waitUntil("the file opened", () -> Shadows.shadowOf(picker).peekNextStartedActivity() != null);
        Intent view = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download is written to the app's external cache directory under the file's own name,
        // with the server's content.
        File file = new File(picker.getExternalCacheDir(), "销售合同模板.txt");
        assertEquals("甲方：\n乙方：\n合同金额：", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPictureUploadedFromThePanelIsThenAmongTheFiles() throws Exception {
        // Pictures can be listed only with READ_MEDIA_IMAGES granted, so it is granted before the
        // panel opens.
        Shadows.shadowOf((Application) context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        DeviceImages.install();
        DeviceImages.add(context, context.getExternalFilesDir("DCIM"), "site.jpg", Color.GRAY, 1000);
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2040", "工作汇报");
        web.selectFiles("2040", "1");
        idle();
        tapItem(web, "图片");
        PictureSelectActivity pictures = picker(web);
        // The static tid carries the first argument of selectFiles into the picker; the upload
        // stores it on the server row, as checked below.
        assertEquals("2040", PictureSelectActivity.tid);
        // the panel has its own camera
        assertNotNull(pictures.getIntent().getStringExtra("notShowCamera"));
        waitUntil("the pictures", () -> PicturePickerTest.checkBoxes(pictures).length == 1);
        click(PicturePickerTest.checkBoxes(pictures)[0]);
        tap(pictures, "确定");
        waitUntil("the upload", pictures::isFinishing);
        returnTo(web, pictures);
        // The page gets the new upload's id, 1, the first row of an empty uploads table.
        assertEquals("javascript:try{returnImage('1')}catch(e){}", lastUrl(web));
        assertEquals("2040", server.data.t("web_uploads").first("id", "1").get("tid"));

        web.selectFiles("2040", "1");
        idle();
        tapItem(web, "文件");
        FieSelectActivity files = picker(web);
        waitUntil("the files", () -> find(root(files), "图片1.jpg") != null);
        // the newest first, just under the search bar
        View upload = row(files, "图片1.jpg");
        // The upload is at position 1 because position 0 holds the search bar.
        assertEquals(1, ((ListView) upload.getParent()).getPositionForView(upload));
    }
}
