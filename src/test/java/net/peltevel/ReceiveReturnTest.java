/*
 * Drives the asset receive and return screen and the repair screen through AssetsTestBase helpers,
 * and checks both the rows shown and the server tables behind them. A keeper's row button opens a
 * MainWebActivity whose URL TempSaveObject.webParameter holds. The form's post is replayed with
 * postAsPage, then a "refresh:" return value and back() make the list reload. The return is posted
 * by the screen itself after confirm(), so its outcome shows only as a toast and in the tables.
 */
package net.peltevel;

import android.app.Activity;
import android.view.View;

import net.peltevel.main.MainWebActivity;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 资产领用归还 and 资产维修: tabs fed by the stand-in, the receive and repair forms
 * the asset keeper fills in, and the return the screen posts itself.
 */
public class ReceiveReturnTest extends AssetsTestBase {

    @Test
    public void receivingMovesTheApplicationFromToReceiveToReceived() throws Exception {
        Activity screen = openTile("zhangsan", "zs1234", "领用归还");
        waitText(screen, "张三的领用申请");
        assertTrue(texts(root(screen)).containsAll(List.of("资产领用归还", "领用申请", "待领用", "已领用", "未归还", "已归还")));
        tap(screen, "待领用");
        waitText(screen, "王五的领用申请");
        // The button label is matched with its inner space, "领 用", as the row shows it.
        tapIn(screen, "王五的领用申请", "领 用");
        MainWebActivity form = child(screen);
        String url = TempSaveObject.webParameter.getUrl();
        // The whole URL is compared, so the order of its parameters matters; its guid r01 is what
        // the post below sends back.
        assertEquals("gettemplate.jsp?temp_Id=2128&edittype=1&zt=1&guid=r01&zclx=1&zcguid=k01", url);
        assertEquals("提交", TempSaveObject.webParameter.getRightButtonName());

        // the form saves and closes itself with "refresh"
        assertEquals("ok", postAsPage("assets/postdata.jsp", "temp_Id", "2128", "guid", param(url, "guid")));
        // The return value must be set before back() hands the form's result to the screen, which
        // then reloads the tab.
        form.setReturnValue("refresh:");
        back(screen, form);
        // Only the received row leaves 待领用; the other applicant's row staying shows that the
        // reload kept the rest.
        waitUntil("the received application left 待领用", () -> find(root(screen), "王五的领用申请") == null);
        assertTrue(texts(root(screen)).contains("赵六的领用申请"));

        tap(screen, "已领用");
        waitText(screen, "王五的领用申请");
        assertTrue(texts(root(screen)).containsAll(List.of("LY-2024-001", "联想台式电脑", "申请数量：1")));
        tap(screen, "未归还");
        waitText(screen, "王五领用的资产");
        assertTrue(texts(root(screen)).contains("ZC-2023-002"));
        // The server now records the applicant as the asset's owner.
        assertEquals("王五", server.data.t("assets").first("guid", "a02").get("owner"));
    }

    @Test
    public void returnedAssetMovesFromUnreturnedToReturned() {
        Activity screen = openTile("zhangsan", "zs1234", "领用归还");
        waitText(screen, "张三的领用申请");
        tap(screen, "未归还");
        waitText(screen, "李四领用的资产");
        tapIn(screen, "李四领用的资产", "归 还");
        // confirm() answers the dialog the 归 还 button opens; the screen then posts the return, and
        // asset a04 goes back to 闲置 on the server.
        confirm();
        waitUntil("the returned asset left 未归还", () -> find(root(screen), "李四领用的资产") == null);
        assertEquals("成功归还资产", ShadowToast.getTextOfLatestToast());
        assertEquals("闲置", server.data.t("assets").first("guid", "a04").get("status"));

        tap(screen, "已归还");
        waitText(screen, "李四领用的资产");
        // The second half of the period line is the day the test runs, since the return happens
        // now.
        assertTrue(texts(root(screen)).containsAll(List.of("笔记本电脑", "惠普笔记本电脑", "EliteBook 840", "2024-04-03 / " + java.time.LocalDate.now())));
    }

    @Test
    public void returnThatTheServerRefusesIsReportedAndTheAssetStays() {
        Activity screen = openTile("zhangsan", "zs1234", "领用归还");
        waitText(screen, "张三的领用申请");
        tap(screen, "未归还");
        waitText(screen, "李四领用的资产");
        // meanwhile the asset was given back at the store
        server.data.t("asset_receives").first("guid", "v01").put("returned", "2024-06-01");
        tapIn(screen, "李四领用的资产", "归 还");
        confirm();
        waitUntil("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("数据提交失败", ShadowToast.getTextOfLatestToast());
        // A refused return leaves the row where it was.
        assertTrue(texts(root(screen)).contains("李四领用的资产"));
    }

    @Test
    public void usersWithoutTheKeeperRightSeeTheirOwnRowsWithoutButtons() {
        Activity screen = openTile("wangwu", "ww1234", "领用归还");
        // A user without the keeper right sees one row of their own and none in 未归还, and no 领 用
        // button appears.
        waitText(screen, "已经加载所有数据，共1条。");
        assertTrue(texts(root(screen)).contains("王五的领用申请"));
        tap(screen, "待领用");
        waitText(screen, "LY-2024-001");
        assertNull(find(root(screen), "领 用"));
        tap(screen, "未归还");
        waitText(screen, "已经加载所有数据，共0条。");
    }

    @Test
    public void repairedAssetMovesFromToRepairToRepaired() throws Exception {
        Activity screen = openTile("zhangsan", "zs1234", "资产维修");
        waitText(screen, "张三的维修申请");
        assertTrue(texts(root(screen)).containsAll(List.of("资产维修", "维修申请", "待维修", "已维修")));
        tap(screen, "待维修");
        waitText(screen, "李四的维修申请");
        assertTrue(texts(root(screen)).toString(), texts(root(screen)).containsAll(List.of("WX-2024-001", "打印机", "激光打印机", "ZC-2023-006", "打印机卡纸")));
        // The model is read as the text right after its label, so the check holds wherever the
        // card places it.
        assertEquals("LaserJet M404", shownAfter(row(screen, "李四的维修申请"), "资产型号："));
        tapIn(screen, "李四的维修申请", "维 修");
        MainWebActivity form = child(screen);
        String url = TempSaveObject.webParameter.getUrl();
        assertEquals("gettemplate.jsp?temp_Id=2133&edittype=1&zt=4&guid=m01", url);

        // Besides the guid, the post carries the repair result and cost; afterwards a06 is 闲置
        // again and the 已维修 row shows the result.
        assertEquals("ok", postAsPage("assets/postdata.jsp", "temp_Id", "2133", "guid", param(url, "guid"), "result", "更换搓纸轮", "cost", "80.00"));
        form.setReturnValue("refresh:");
        back(screen, form);
        waitUntil("the repaired application left 待维修", () -> find(root(screen), "李四的维修申请") == null);
        tap(screen, "已维修");
        waitText(screen, "李四的维修申请");
        waitText(screen, "更换搓纸轮");
        assertEquals("LaserJet M404", shownAfter(row(screen, "李四的维修申请"), "资产型号："));
        Map<String, String> printer = server.data.t("assets").first("guid", "a06");
        assertEquals("闲置", printer.get("status"));
        tapIn(screen, "李四的维修申请", "结 果");
        // On a repaired row the button opens another template that carries no edit parameters.
        assertEquals("gettemplate.jsp?temp_Id=2134&guid=m01", TempSaveObject.webParameter.getUrl());
    }

    /** The text a card shows right after the label, e.g. the value of "资产型号：". */
    private static String shownAfter(View card, String label) {
        // texts lists the card's texts in order, and indexOf takes the first match; the assertion
        // also needs a text after it. Example: ["资产型号：", "LaserJet M404"] gives at 0 and returns
        // "LaserJet M404".
        List<String> shown = texts(card);
        int at = shown.indexOf(label);
        assertTrue("no " + label + " in " + shown, at >= 0 && at + 1 < shown.size());
        return shown.get(at + 1);
    }
}
