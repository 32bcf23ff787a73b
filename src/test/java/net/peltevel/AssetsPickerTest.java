/*
 * Robolectric tests of the asset pickers that a web form opens. Each test opens the purchase form
 * with purchaseForm and calls the page's selector with a comma-separated argument: a picker name,
 * a second field and the FORM guid. It then drives the picker that starts. An entry is chosen in a
 * quantity panel (the PlusSubView buttons and the 7003 field) and confirmed with the last 确定, and
 * the count then shows in the 3000 view. The choice is posted with the first 确定 and a confirm
 * dialog. Results are checked in the test server's asset_form_items rows and in the script the
 * page last ran.
 */
package net.peltevel;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import net.peltevel.assets.AssetsCatalogActivity;
import net.peltevel.assets.AssetsCommonListActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.view.PlusSubView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The asset pickers of web forms: a page calls _chyObj.selector(name), the picker posts
 * the choice under the page's guid and hands the page back doRefresh(), or the catalog choice.
 */
public class AssetsPickerTest extends AssetsTestBase {
    /**
     * A fixed guid, so that posted rows can be found by their form column.
     */
    private static final String FORM = "5f0c9a2e7b7d4e1c9d3a8b6f1e2d4c70";

    @Test
    public void chosenAssetsArePostedUnderTheFormAndThePageRefreshes() {
        MainWebActivity page = purchaseForm();
        page.selector("assets01,1," + FORM);
        AssetsCommonListActivity picker = child(page);
        waitText(picker, "联想台式电脑");
        assertTrue(texts(root(picker)).containsAll(List.of("资产选择", "台", "台式电脑", "ThinkCentre M720")));
        // The first PlusSubView in an entry's row opens the quantity panel for that entry.
        plusSub(row(picker, "联想台式电脑")).get(0).performClick();
        // The panel's buttons are collected from the root of the 7003 field's window. The last two
        // are plus and minus, in that order.
        List<PlusSubView> buttons = plusSub(byId(picker, 7003).getRootView());
        // Two taps on plus from an empty field give 2.
        click(buttons.get(buttons.size() - 2));
        click(buttons.get(buttons.size() - 2));
        assertEquals("2", ((EditText) byId(picker, 7003)).getText().toString());
        ((EditText) byId(picker, 7004)).setText("替换旧电脑");
        // tapLast picks the panel's 确定 over the other one. Confirming puts 2 in the 3000 count and
        // +2 in the row.
        tapLast(picker, "确定");
        assertEquals("2", ((TextView) byId(picker, 3000)).getText().toString());
        assertTrue(texts(row(picker, "联想台式电脑")).contains("+2"));

        // The first 确定 posts the whole choice once the confirm dialog is accepted.
        tap(picker, "确定");
        confirm();
        waitUntil("the choice posted", picker::isFinishing);
        back(page, picker);
        // On success the page is refreshed with doRefresh() rather than handed a value.
        assertEquals("javascript:doRefresh()", lastScript(page));
        Map<String, String> chosen = server.data.t("asset_form_items").first("form", FORM);
        assertEquals("k01", chosen.get("item"));
        assertEquals("2", chosen.get("num"));
        assertEquals("替换旧电脑", chosen.get("memo"));
    }

    @Test
    public void choiceOfTheFormComesBackAndAnEmptiedOneIsDeleted() {
        // A row already posted under FORM: the picker loads it, so the printer starts with a
        // quantity of 1.
        server.data.t("asset_form_items").add("guid", "9a1b2c3d4e5f60718293a4b5c6d7e8f9", "form", FORM, "sel", "1",
                "item", "k03", "num", "1", "memo", "");
        MainWebActivity page = purchaseForm();
        page.selector("assets01,1," + FORM);
        AssetsCommonListActivity picker = child(page);
        waitText(picker, "激光打印机");
        assertEquals("1", ((TextView) byId(picker, 3000)).getText().toString());
        assertTrue(texts(row(picker, "激光打印机")).contains("+1"));

        // the chosen list: the printer set back to no quantity
        click(byId(picker, 3000));
        assertTrue(texts(root(picker)).contains("已选择列表"));
        click(image(root(picker), R.drawable.editx));
        List<PlusSubView> buttons = plusSub(byId(picker, 7003).getRootView());
        // Minus from 1 clears the field to an empty string rather than 0.
        click(buttons.get(buttons.size() - 1));
        assertEquals("", ((EditText) byId(picker, 7003)).getText().toString());
        tapLast(picker, "确定");
        // The back key closes the chosen list and returns to the picker, where the first 确定 posts.
        picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        tap(picker, "确定");
        confirm();
        waitUntil("the choice posted", picker::isFinishing);
        // Posting an entry with no quantity removes its existing row, which leaves FORM with no
        // rows.
        assertTrue(server.data.t("asset_form_items").where("form", FORM).isEmpty());
    }

    @Test
    public void quantitiesStayWithinStockAndAFixedAssetNeedsAReturnDate() {
        MainWebActivity page = purchaseForm();
        page.selector("assets02,2," + FORM);
        AssetsCommonListActivity picker = child(page);
        waitText(picker, "打印机硒鼓");
        assertTrue(texts(root(picker)).contains("消耗品选择"));
        // out of stock: the entry can't be chosen
        waitText(picker, "桌面清洁湿巾");
        // An entry without stock has its opening button disabled.
        assertFalse(plusSub(row(picker, "桌面清洁湿巾")).get(0).isEnabled());

        waitText(picker, "打印机硒鼓");
        plusSub(row(picker, "打印机硒鼓")).get(0).performClick();
        assertTrue(texts(root(picker)).contains("库存数：3"));
        List<PlusSubView> buttons = plusSub(byId(picker, 7003).getRootView());
        PlusSubView plus = buttons.get(buttons.size() - 2), minus = buttons.get(buttons.size() - 1);
        // Four taps on plus stop at 3, the stock the panel shows, and the extra tap raises the
        // toast saying the quantity can't exceed the stock.
        for (int i = 0; i < 4; i++) click(plus);
        assertEquals("3", ((EditText) byId(picker, 7003)).getText().toString());
        assertEquals("数量不能超越库存数", ShadowToast.getTextOfLatestToast());
        ((EditText) byId(picker, 7003)).setText("9");
        assertEquals("3", ((EditText) byId(picker, 7003)).getText().toString());
        // Minus from 3 gives 2, and confirming carries that 2 into the count view.
        click(minus);
        assertEquals("2", ((EditText) byId(picker, 7003)).getText().toString());
        tapLast(picker, "确定");
        assertEquals("2", ((TextView) byId(picker, 3000)).getText().toString());
    }

    @Test
    public void receivingAFixedAssetAsksForItsReturnDate() {
        MainWebActivity page = purchaseForm();
        page.selector("assets02,1," + FORM);
        AssetsCommonListActivity picker = child(page);
        waitText(picker, "会议室投影仪");
        plusSub(row(picker, "会议室投影仪")).get(0).performClick();
        List<PlusSubView> buttons = plusSub(byId(picker, 7003).getRootView());
        click(buttons.get(buttons.size() - 2));
        tapLast(picker, "确定");
        // With 1 as the second field, confirming a fixed asset without a return date shows the
        // toast asking for one, and the panel stays open.
        assertEquals("请选择归还时间", ShadowToast.getTextOfLatestToast());
        // the panel stays open, nothing is chosen yet
        assertTrue(texts(root(picker)).contains("库存数：1"));
        // The count view's parent stays GONE, so nothing was counted.
        assertEquals(android.view.View.GONE, ((android.view.View) byId(picker, 3000).getParent()).getVisibility());
    }

    @Test
    public void stockTakenMeanwhileMakesTheServerRefuseAndThePickerStays() {
        MainWebActivity page = purchaseForm();
        page.selector("assets02,2," + FORM);
        AssetsCommonListActivity picker = child(page);
        waitText(picker, "打印机硒鼓");
        plusSub(row(picker, "打印机硒鼓")).get(0).performClick();
        ((EditText) byId(picker, 7003)).setText("3");
        tapLast(picker, "确定");
        // The server's stock drops to 1 between choosing and posting, so the post of 3 is refused.
        server.data.t("asset_kinds").first("guid", "k08").put("stock", "1");
        tap(picker, "确定");
        confirm();
        // The wait ends only when the latest toast reads 数据提交失败 (data submission failed).
        waitUntil("the answer", () -> ShadowToast.getLatestToast() != null && "数据提交失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(picker.isFinishing());
        // A refused post writes no rows and leaves the picker open.
        assertTrue(server.data.t("asset_form_items").where("form", FORM).isEmpty());
    }

    @Test
    public void repairPickerPostsTheReasonOfEachChosenAsset() {
        MainWebActivity page = purchaseForm();
        page.selector("assets06,x," + FORM);
        AssetsCommonListActivity picker = child(page);
        assertTrue(texts(root(picker)).contains("资产维修选择"));
        waitText(picker, "ZC-2023-005");
        tapRow(picker, "ZC-2023-005");
        // Confirming a chosen row without a reason shows the toast asking for a repair reason. The
        // reason is typed into the 8100 field.
        tapLast(picker, "确定");
        assertEquals("请输入维修原因", ShadowToast.getTextOfLatestToast());
        ((EditText) byId(picker, 8100)).setText("键盘失灵");
        tapLast(picker, "确定");
        tap(picker, "确定");
        confirm();
        waitUntil("the choice posted", picker::isFinishing);
        back(page, picker);
        assertEquals("javascript:doRefresh()", lastScript(page));
        Map<String, String> chosen = server.data.t("asset_form_items").first("form", FORM);
        assertEquals("a05", chosen.get("item"));
        // The posted row keeps the reason in its field column and 4 in sel.
        assertEquals("4", chosen.get("sel"));
        assertEquals("键盘失灵", chosen.get("field"));
    }

    @Test
    public void catalogChoiceIsHandedToThePage() {
        MainWebActivity page = purchaseForm();
        page.selector("assetsCatalog");
        AssetsCatalogActivity catalog = child(page);
        waitText(catalog, "打印机");
        tapRow(catalog, "打印机");
        tap(catalog, "选择");
        back(page, catalog);
        // The catalog code and name are passed as string arguments inside try/catch, so a page
        // without __selectAssetsCatalog raises no script error.
        assertEquals("javascript:try{__selectAssetsCatalog(\"0103\",\"打印机\")}catch(e){}", lastScript(page));
    }

    @Test
    public void catalogPagesByTwentyAndFiltersThePicker() throws Exception {
        MainWebActivity page = purchaseForm();
        page.selector("assets02,2," + FORM);
        AssetsCommonListActivity picker = child(page);
        waitText(picker, "A4复印纸");
        // Opened from inside the picker, the catalog's choice filters the picker rather than going
        // to the page.
        click(byId(picker, 4999));
        AssetsCatalogActivity catalog = child(picker);
        // The first page gives the adapter 22 items. The all-loaded footer for 24 rows is absent
        // until the list is scrolled to its end and the rest loads.
        waitUntil("the first page", () -> listOf(catalog).getAdapter().getCount() == 22);
        assertTrue(find(root(catalog), "已经加载所有数据，共24条。") == null);
        scrollToEnd(listOf(catalog));
        waitText(catalog, "已经加载所有数据，共24条。");
        waitText(catalog, "复印纸");
        tapRow(catalog, "复印纸");
        tap(catalog, "选择");
        back(picker, catalog);
        // After a category is chosen, the picker shows it and reloads, and only one entry falls in
        // that category.
        waitText(picker, "分类：复印纸");
        waitText(picker, "已经加载所有数据，共1条。");
        assertTrue(texts(root(picker)).contains("A4复印纸"));
    }

    /** 采购申请 → 新增 → 固定资产: the purchase form, a page that offers the pickers. */
    private MainWebActivity purchaseForm() {
        Activity list = openTile("zhangsan", "zs1234", "采购申请");
        tap(list, "新增");
        tapPopup("固定资产");
        return child(list);
    }

    /**
     * Callers rely on the order views() returns, taking plus and minus from the end of this list.
     */
    private static List<PlusSubView> plusSub(android.view.View root) {
        return views(root, PlusSubView.class);
    }
}
