/*
 * Robolectric tests of the asset lists opened from the main screen's tiles: the ledger and the
 * purchase, transfer, repair and scrap applications. Each test logs in through the base class and
 * waits for list texts from the test server. It then checks the shown texts, or taps a row or
 * button and checks the URL and button name the list puts in TempSaveObject.webParameter for
 * MainWebActivity. Record lists are reached from a detail page's popup, whose entries depend on
 * the page's answer to a script; answerPage supplies that answer.
 */
package net.peltevel;

import android.app.Activity;
import android.webkit.ValueCallback;

import net.peltevel.assets.AssetsCatalogActivity;
import net.peltevel.assets.AssetsCommonListActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AssetsTest extends AssetsTestBase {

    @Test
    public void ledgerListsEntriesAndFiltersByCatalog() {
        AssetsCommonListActivity ledger = openTile("zhangsan", "zs1234", "库存台账");
        waitText(ledger, "联想台式电脑");
        List<String> shown = texts(root(ledger));
        // Passing shown.toString() as the message prints every text on the screen when the check
        // fails.
        assertTrue(shown.toString(), shown.containsAll(List.of("库存台账", "新建", "联想台式电脑", "台式电脑", "ThinkCentre M720")));

        // 4999 opens the catalog. Choosing 打印机 (printer) and going back reloads the ledger for
        // that category only.
        click(byId(ledger, 4999));
        AssetsCatalogActivity catalog = child(ledger);
        waitText(catalog, "打印机");
        tapRow(catalog, "打印机");
        tap(catalog, "选择");
        back(ledger, catalog);
        // Waiting for the first entry to vanish shows that the reload replaced the unfiltered
        // rows.
        waitUntil("filtered ledger", () -> find(root(ledger), "联想台式电脑") == null);
        shown = texts(root(ledger));
        assertTrue(shown.toString(), shown.containsAll(List.of("分类：打印机", "激光打印机", "已经加载所有数据，共1条。")));
    }

    @Test
    public void editedLedgerEntryIsReloadedInItsPlace() {
        AssetsCommonListActivity ledger = openTile("zhangsan", "zs1234", "库存台账");
        waitText(ledger, "惠普笔记本电脑");
        click(image(row(ledger, "惠普笔记本电脑"), R.drawable.editx));
        MainWebActivity page = child(ledger);
        assertEquals("gettemplate.jsp?temp_Id=2135&edittype=1&guid=k02", TempSaveObject.webParameter.getUrl());
        assertEquals("保存", TempSaveObject.webParameter.getRightButtonName());
        // the page saved a new model and closes with "refresh": only that entry is asked for again
        server.data.t("asset_kinds").first("guid", "k02").put("model", "EliteBook 860");
        // k01 changes as well but isn't fetched again: its row keeps the old model, which shows
        // that only k02 was reloaded.
        server.data.t("asset_kinds").first("guid", "k01").put("model", "ThinkCentre M90");
        // The refresh: return value, delivered by back(), triggers that reload.
        page.setReturnValue("refresh:");
        back(ledger, page);
        waitText(ledger, "EliteBook 860");
        assertTrue(texts(root(ledger)).contains("ThinkCentre M720"));
    }

    @Test
    public void ledgerRowOpensDetailPageAndItsRecordLists() {
        AssetsCommonListActivity ledger = openTile("zhangsan", "zs1234", "库存台账");
        waitText(ledger, "联想台式电脑");
        tapRow(ledger, "联想台式电脑");
        MainWebActivity detail = child(ledger);
        assertEquals("gettemplate.jsp?temp_Id=2074&guid=k01", TempSaveObject.webParameter.getUrl());

        // the page answers getMenus() with no menu of its own: the fixed record lists are offered
        click(image(root(detail), R.drawable.detail));
        answerPage(detail, "null");
        tapPopup("资产列表");
        AssetsCommonListActivity assets = child(detail);
        waitText(assets, "编号：ZC-2023-002");
        List<String> shown = texts(root(assets));
        assertTrue(shown.toString(), shown.containsAll(List.of("联想台式电脑", "编号：ZC-2023-001", "在用", "张三", "总经理办公室", "闲置", "仓库A")));

        // A second popup choice opens another list from the same detail page.
        tapPopup("入库记录");
        AssetsCommonListActivity intake = child(detail);
        waitText(intake, "联想台式电脑入库");
        shown = texts(root(intake));
        // The intake row shows the unit price times the quantity and their total: 4800.00 × 3 =
        // 14400.00.
        assertTrue(shown.toString(), shown.containsAll(List.of("联想华东分销", "4800.00元 × 3", "14400.00元", "仓库A")));
    }

    @Test
    public void pageMenuOfDetailPageOpensTheRecordListItNames() {
        AssetsCommonListActivity ledger = openTile("zhangsan", "zs1234", "库存台账");
        waitText(ledger, "联想台式电脑");
        tapRow(ledger, "联想台式电脑");
        MainWebActivity detail = child(ledger);
        click(image(root(detail), R.drawable.detail));
        // The page's menu arrives JSON-encoded as one string of comma-separated number#label
        // pairs, and the popup offers the labels.
        answerPage(detail, "\"4#维修记录,3#调拨记录\"");
        tapPopup("维修记录");
        AssetsCommonListActivity repairs = child(detail);
        waitText(repairs, "ZC-2023-001");
        List<String> shown = texts(root(repairs));
        assertTrue(shown.toString(), shown.containsAll(List.of("台式电脑", "总经理办公室", "电脑无法开机", "2024-02-12", "260.00")));
        tapPopup("调拨记录");
        AssetsCommonListActivity transfers = child(detail);
        waitText(transfers, "仓库A");
        shown = texts(root(transfers));
        assertTrue(shown.toString(), shown.containsAll(List.of("李四", "已通过", "ZC-2023-001", "总经理办公室")));
    }

    @Test
    public void purchaseApplicationsListAndOpenTheirForms() {
        AssetsCommonListActivity list = openTile("zhangsan", "zs1234", "采购申请");
        waitText(list, "李四的采购申请");
        List<String> shown = texts(root(list));
        assertTrue(shown.toString(), shown.containsAll(List.of("资产采购", "李四的采购申请", "行政部", "通", "CG-2024-001", "固定资产",
                "办公电脑更新", "赵六的采购申请", "华东销售组", "审", "消耗品")));
        tapRow(list, "赵六的采购申请");
        // Opening a row passes the row's guid in the URL and wf202 as tag data.
        assertEquals("gettemplate.jsp?temp_Id=2050&guid=p02", TempSaveObject.webParameter.getUrl());
        assertEquals("wf202", TempSaveObject.webParameter.getTagData());

        tap(list, "新增");
        tapPopup("固定资产");
        assertEquals(MainWebActivity.class.getName(), lastStarted(list).getComponent().getClassName());
        assertEquals("gettemplate.jsp?temp_Id=2042", TempSaveObject.webParameter.getUrl());
        assertEquals("发送", TempSaveObject.webParameter.getRightButtonName());
    }

    @Test
    public void transferRepairAndScrapListsShowTheirApplications() {
        Activity main = login("zhangsan", "zs1234");
        // Each row gives the tile label, the list title, an application's title, its number, the
        // new-form template id, and that application's template id with its guid.
        String[][] tiles = {{"资产调拨", "资产调拨", "李四的调拨申请", "DB-2024-001", "2130", "2126&guid=t01"},
                {"资产报修", "资产维修", "张三的维修申请", "WX-2024-002", "2131", "2088&guid=m02"},
                {"资产报废", "资产报废", "李四的报废申请", "BF-2024-001", "2132", "2080&guid=s01"}};
        for (String[] t : tiles) {
            tap(main, t[0]);
            Activity list = child(main);
            waitText(list, t[2]);
            assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(List.of(t[1], t[3], "通")));
            tap(list, "新增");
            assertEquals("gettemplate.jsp?temp_Id=" + t[4], TempSaveObject.webParameter.getUrl());
            // Takes the new-form start off the shadow's queue of started activities before the row
            // is tapped.
            Shadows.shadowOf(list).getNextStartedActivity();
            tapRow(list, t[2]);
            assertEquals("gettemplate.jsp?temp_Id=" + t[5], TempSaveObject.webParameter.getUrl());
        }
    }

    @Test
    public void savedPageReloadsTheListAndTheListSurvivesReturning() {
        Activity list = openTile("zhangsan", "zs1234", "资产报修");
        waitText(list, "李四的维修申请");
        tap(list, "新增");
        MainWebActivity page = child(list);
        // the new application the page saved, then the page closes with "refresh"
        server.data.t("asset_apps").add("guid", "m09", "kind", "m", "number", "WX-2024-009", "user", "zhangsan",
                "time", "2024-06-01 10:00", "status", "0", "wf", "wf409", "cls", "1", "item", "k02", "asset", "a05", "qty", "1",
                "title", "张三的维修申请", "content", "屏幕闪烁");
        page.setReturnValue("refresh:");
        // The list is paused and stopped while the page is in front and restarted after back(), so
        // the refresh must outlive the list's own lifecycle calls.
        controllers.get(list).pause().stop();
        back(list, page);
        controllers.get(list).restart().start().resume();
        waitText(list, "屏幕闪烁");
        // The new m09 application shows with its number and status mark.
        assertTrue(texts(root(list)).containsAll(List.of("WX-2024-009", "审")));
    }

    @Test
    public void usersWithoutAssetRightsSeeTheirOwnApplicationsAndNoNewEntry() {
        Activity main = login("wangwu", "ww1234");
        tap(main, "库存台账");
        AssetsCommonListActivity ledger = child(main);
        waitText(ledger, "联想台式电脑");
        // Without asset rights the ledger still lists entries but has no 新建 (new) entry, and the
        // repair and purchase lists show 0 rows.
        assertNull(find(root(ledger), "新建"));
        tap(main, "资产报修");
        Activity repairs = child(main);
        waitText(repairs, "已经加载所有数据，共0条。");
        tap(main, "采购申请");
        Activity purchases = child(main);
        waitText(purchases, "已经加载所有数据，共0条。");
    }

    /** The page's answer to the script the host ran (evaluateJavascript), JSON-encoded. */
    private static void answerPage(MainWebActivity web, String value) {
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = Shadows.shadowOf(web.getWebView()).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(value);
        idle();
    }
}
