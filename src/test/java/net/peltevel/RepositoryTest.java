/*
 * Walks 资料中心 from folder to document, opens attachments and checks the search box, changing the
 * server's tables and handlers inside single tests to cover a missing file and folders that arrive
 * late. openDocument goes from the centre to a named document, lastStarted tells whether the app
 * handed a file to an outside viewer, and picture reads the bitmap an ImagePreview shows. A text
 * attachment is saved in the external cache dir and opened by an ACTION_VIEW intent. A picture
 * opens in an ImagePreview with id 5063 inside the same activity.
 */
package net.peltevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.peltevel.activity.repo.RepoDetailActivity;
import net.peltevel.activity.repo.RepositoryActivity;
import net.peltevel.activity.repo.SubRepoActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.view.ImagePreview;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import oaserver.OaServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 资料中心 and opening attachments: folders, a document with its attachments,
 * a file downloaded and handed to the system, a picture shown in the app's own preview.
 */
public class RepositoryTest extends AssetsTestBase {

    @Test
    public void foldersLeadToADocumentWithItsAttachments() {
        RepositoryActivity centre = openTile("zhangsan", "zs1234", "资料中心");
        waitText(centre, "员工手册");
        assertTrue(texts(root(centre)).containsAll(List.of("资料中心", "规章制度", "员工手册", "考勤管理制度", "财务制度", "常用资料")));
        tap(centre, "财务制度");
        SubRepoActivity folder = child(centre);
        waitText(folder, "费用报销流程");
        assertTrue(texts(root(folder)).containsAll(List.of("财务制度", "差旅费标准")));
        tap(folder, "费用报销流程");
        RepoDetailActivity document = child(folder);
        waitText(document, "费用报销流程说明");
        // The detail view shows author, department, date, attachment count and each attachment's
        // name with its size.
        assertTrue(texts(root(document)).containsAll(List.of("资料信息详情", "王五", "销售部", "2024-03-20", "附件(1)", "报销流程.pdf", "708B")));
    }

    @Test
    public void attachmentIsDownloadedAndHandedToTheSystemViewer() throws Exception {
        RepoDetailActivity document = openDocument("员工手册");
        waitText(document, "员工手册.txt");
        tap(document, "员工手册.txt");
        // The download runs in the background, so the wait polls until an activity start is
        // recorded.
        waitUntil("the viewer started", () -> lastStarted(document) != null);
        Intent view = lastStarted(document);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        File file = new File(document.getExternalCacheDir(), "员工手册.txt");
        // The saved file must match the server's source file byte for byte, and the intent's URI
        // must name that same file, compared by canonical path.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/repo/handbook.txt").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getCanonicalPath(), new File(document.getExternalCacheDir(), view.getData().getLastPathSegment()).getCanonicalPath());
    }

    @Test
    public void pictureAttachmentShowsInThePreviewUntilTapped() {
        RepoDetailActivity document = openDocument("员工手册");
        waitText(document, "组织架构图.png");
        tap(document, "组织架构图.png");
        waitUntil("the preview", () -> document.findViewById(5063) != null);
        ImagePreview preview = (ImagePreview) document.findViewById(5063);
        assertTrue(preview.isInView());
        assertEquals(200, picture(preview).getWidth());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // A tap hides the preview as INVISIBLE, not GONE, and the same view object comes back on
        // the second tap.
        click(preview);
        assertFalse(preview.isInView());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        // the same picture again: the preview comes back without a download
        tap(document, "组织架构图.png");
        waitUntil("the preview again", preview::isInView);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // No activity was started during either opening, so neither went to an outside viewer.
        assertNull(lastStarted(document));
    }

    @Test
    public void pictureShownFromAPageClosesWithTheBackKey() {
        Activity list = openTile("zhangsan", "zs1234", "采购申请");
        tap(list, "新增");
        tapPopup("固定资产");
        MainWebActivity page = child(list);
        page.showFile("/repository/viewData.jsp?method=1&attGuid=t04", "办公室平面图.png");
        waitUntil("the preview", () -> page.findViewById(5063) != null);
        ImagePreview preview = (ImagePreview) page.findViewById(5063);
        // This picture is 240 pixels wide against 200 in the previous test, which tells the two
        // files apart.
        assertEquals(240, picture(preview).getWidth());
        // onKeyDown returning true means the back key was consumed: it closes the preview and
        // leaves the page open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(preview.isInView());
        assertFalse(page.isFinishing());
    }

    @Test
    public void attachmentMissingOnTheServerIsReported() {
        RepoDetailActivity document = openDocument("员工手册");
        waitText(document, "员工手册.txt");
        // Pointing row t01 at a file the server lacks makes the download fail, so a toast appears
        // and no viewer starts.
        server.data.t("repo_files").first("guid", "t01").put("file", "files/repo/gone.txt");
        tap(document, "员工手册.txt");
        waitUntil("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("文件下载出错", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(document));
    }

    @Test
    public void searchTextKeepsOnlyTheDocumentsThatMatch() {
        RepositoryActivity centre = openTile("zhangsan", "zs1234", "资料中心");
        waitText(centre, "员工手册");
        tap(centre, "请输入关键字");
        EditText input = views(root(centre), EditText.class).get(0);
        // Example: with 制度 typed, 考勤管理制度 stays and 员工手册 goes; the folder heading 规章制度 goes too,
        // even though its name contains 制度.
        input.setText("制度");
        idle();
        assertTrue(texts(root(centre)).contains("考勤管理制度"));
        assertNull(find(root(centre), "员工手册"));
        assertNull(find(root(centre), "规章制度"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchUsedBeforeTheFoldersArriveLeavesTheFullList() throws Exception {
        // the folders arrive only after the user has typed and cancelled the search
        java.lang.reflect.Field lists = OaServer.class.getDeclaredField("lists");
        lists.setAccessible(true);
        OaServer.Handler folders = ((Map<String, OaServer.Handler>) lists.get(server)).get("f02");
        CountDownLatch searched = new CountDownLatch(1);
        server.list("f02", r -> {
            // The handler holds back the folder reply until the search has been typed and
            // cancelled; await gives up after 60 seconds, so a failing test cannot block that
            // reply for good.
            searched.await(60, TimeUnit.SECONDS);
            return folders.handle(r);
        });
        RepositoryActivity centre = openTile("zhangsan", "zs1234", "资料中心");
        // If the folders were already shown, the order of events this test needs did not happen.
        assertNull("the folders had arrived before the search", find(root(centre), "员工手册"));
        tap(centre, "请输入关键字");
        EditText input = views(root(centre), EditText.class).get(0);
        input.setText("制度");
        idle();
        tap(centre, "取消");
        // Releasing the latch after 取消 lets the folders arrive, and the full list must then show
        // rather than a filtered one.
        searched.countDown();
        waitText(centre, "员工手册");
        assertTrue(texts(root(centre)).containsAll(List.of("规章制度", "员工手册", "考勤管理制度", "财务制度", "常用资料")));
    }

    /** 资料中心 → the document of that name. */
    private RepoDetailActivity openDocument(String name) {
        RepositoryActivity centre = openTile("zhangsan", "zs1234", "资料中心");
        waitText(centre, name);
        tap(centre, name);
        return child(centre);
    }

    private static android.graphics.Bitmap picture(ImagePreview preview) {
        // The bitmap comes from the first ImageView inside the preview, whose drawable must be a
        // BitmapDrawable.
        return ((BitmapDrawable) views(preview, ImageView.class).get(0).getDrawable()).getBitmap();
    }
}
