/*
 * Checks the customer-management lists that the home tiles open, each reached through crm(), which
 * logs in the fixed test user and waits for the list to load. Every test follows one pattern:
 * check the rows, columns and shown texts, search with searchFinds, cancel the search, then use
 * opensPages to check the web pages that a row tap and the 新增 button start. Both helpers read the
 * page parameters through page(), so their checks only hold while each tap starts MainWebActivity.
 * The tests share the server data set up by the base class, and one of them adds a customer row to
 * it directly.
 */
package net.peltevel.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import net.peltevel.main.WebParameter;

import org.junit.Test;
import org.robolectric.Shadows;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CrmTest extends OfficeTestBase {

    /**
     * T is inferred from the caller, so the same helper serves any list screen. It always logs in
     * as the same user, so the 8 customers counted below are that user's own.
     */
    private <T extends Activity> T crm(String tile) {
        T list = open("zhangsan", "zs1234", tile);
        waitLoaded(list);
        return list;
    }

    /** A row opens its form read-only under the list's detail title; 新增 opens the new form with 保存. */
    private static void opensPages(Activity list, String row, String detailUrl, String detailTitle, String newUrl, String newTitle) {
        // tapRow climbs from the TextView showing the row text up to the list's child and performs
        // an item click at that child's position.
        tapRow(list, row);
        WebParameter detail = page(list);
        assertEquals(detailUrl, detail.getUrl());
        assertEquals(detailTitle, detail.getTitle());
        // A null right button marks the detail page as read-only.
        assertNull(detail.getRightButtonName());
        // Consumes the row's started intent, because page() only peeks. Without this, a 新增 tap
        // that started nothing would still find the row's intent and pass the started-activity
        // check.
        Shadows.shadowOf(list).getNextStartedActivity();
        tap(list, "新增");
        WebParameter add = page(list);
        assertEquals(newUrl, add.getUrl());
        assertEquals(newTitle, add.getTitle());
        assertEquals("保存", add.getRightButtonName());
        // The 保存 button of the new form runs pageCall() in the page.
        assertEquals("pageCall()", add.getRightButtonJs());
    }

    /** Searches the list for the key and waits until it holds the expected first column 1 values. */
    private static void searchFinds(Activity list, String key, String... names) {
        search(list, "请输入关键字", key);
        // Column 1 must equal the names exactly and in order. When no names are given, asList() is
        // empty, so the wait is for a list with no rows.
        waitUntil("found " + key, () -> column(list, 1).equals(asList(names)));
    }

    @Test
    public void myCustomersListsTheUsersCustomersWithTheirStageAndOpensTheirForms() {
        Activity list = crm("我的客户");
        assertEquals(8, rows(list).size());
        assertTrue(texts(root(list)).containsAll(asList("意", "绍兴锦绣纺织", "已报价", "张三", "0575-8300010", "目", "成")));
        // A customer of another user must not show among column 1 values.
        assertTrue("another user's customer", !column(list, 1).contains("宁波海天电子"));
        searchFinds(list, "科技", "杭州明达科技");
        // 取消 closes the search so that the full list is back before opensPages looks for its row.
        tap(list, "取消");
        opensPages(list, "绍兴锦绣纺织", "gettemplate.jsp?temp_Id=2065&guid=C10", "客户信息", "gettemplate.jsp?temp_Id=2092", "新增客户");
    }

    @Test
    public void customerStageFilterNarrowsTheListAndStaysForTheSearch() {
        Activity list = crm("我的客户");
        // Clicking the view with id 4999 offers the stage entries, and 意向客户 is tapped among them.
        click(list.findViewById(4999));
        tap(list, "意向客户");
        // Three rows remain, and column 5 shows "2" for each of them, as the next assertion
        // checks.
        waitUntil("stage 2", () -> rows(list).size() == 3);
        assertEquals(asList("2", "2", "2"), column(list, 5));
        assertTrue(texts(root(list)).contains("类型：意向客户"));
        searchFinds(list, "无锡", "无锡华光照明");
        // Given no names, this expects an empty result, because the stage filter still narrows the
        // search.
        searchFinds(list, "上海");
    }

    @Test
    public void aNewCustomerSavedOnItsPageShowsInTheReloadedList() {
        Activity list = crm("我的客户");
        tap(list, "新增");
        // The started form intent is kept so that the result can be handed back against it.
        Intent form = Shadows.shadowOf(list).getNextStartedActivity();
        // the page's form posts the new customer; the page closes with "refresh:", which comes back as 2016
        server.data.t("customers").add("id", "C11", "owner", "zhangsan", "name", "扬州新城建设", "tel", "", "remark", "新客户", "stage", "1");
        // The result is delivered with code 2016 and no data intent, and the list must reload on
        // it, which the wait checks by the added name.
        Shadows.shadowOf(list).receiveResult(form, 2016, null);
        waitUntil("reloaded", () -> column(list, 1).contains("扬州新城建设"));
    }

    @Test
    public void customerContactsListTheUsersContactsAndDialTheirNumbers() {
        Activity list = crm("客户联系人");
        assertEquals(asList("刘总", "陈经理"), column(list, 1));
        assertTrue(texts(root(list)).containsAll(asList("采购经理", "上海远航贸易有限公司", "13900000001", "021-6000001", "无")));
        tap(list, "13900000001");
        // Tapping a phone number starts an activity whose data is the tel: URI of that number.
        Intent dial = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Uri.parse("tel:13900000001"), dial.getData());
        // A row showing 无 has no number, so tapping it must start nothing.
        tap(list, "无");
        assertNull("no number, no call", Shadows.shadowOf(list).getNextStartedActivity());
        searchFinds(list, "明达", "刘总");
        tap(list, "取消");
        opensPages(list, "陈经理", "gettemplate.jsp?temp_Id=2075&guid=K1", "客户联系人", "gettemplate.jsp?temp_Id=2069", "新增联系人");
    }

    @Test
    public void salesLeadsShowTheirFollowState() {
        Activity list = crm("我的线索");
        assertEquals(asList("台州精工模具", "温州东方鞋业"), column(list, 1));
        assertTrue(texts(root(list)).containsAll(asList("未跟进", "已跟进", "有意向采购办公系统")));
        searchFinds(list, "模具", "台州精工模具");
        tap(list, "取消");
        opensPages(list, "温州东方鞋业", "gettemplate.jsp?temp_Id=2073&guid=L1", "我的线索", "gettemplate.jsp?temp_Id=2098", "新增线索");
    }

    @Test
    public void opportunitiesShowTheirAmountAndExpectedDate() {
        Activity list = crm("销售商机");
        assertEquals(asList("华光照明移动审批", "明达科技办公平台"), column(list, 1));
        // The shown texts are the failure message, so a miss prints everything that was on the
        // screen.
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("预计金额：80000", "预计成交：2024-08-15", "需求确认")));
        searchFinds(list, "华光", "华光照明移动审批");
        tap(list, "取消");
        opensPages(list, "华光照明移动审批", "gettemplate.jsp?temp_Id=2097&guid=B2", "销售商机", "gettemplate.jsp?temp_Id=2093", "新增商机");
    }

    @Test
    public void customerVisitsShowPlannedAndUnplannedVisits() {
        Activity list = crm("客户拜访");
        assertEquals(asList("杭州明达科技", "上海远航贸易有限公司"), column(list, 1));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("临时", "拜访时间：2024-05-22 15:00", "刘总", "联系方式：无")));
        searchFinds(list, "演示", "杭州明达科技");
        tap(list, "取消");
        opensPages(list, "杭州明达科技", "gettemplate.jsp?temp_Id=2100&guid=V2", "客户拜访", "gettemplate.jsp?temp_Id=2099", "新增客户拜访");
    }

    @Test
    public void quotationsShowTheirAmountAndKind() {
        Activity list = crm("报价单");
        assertEquals(asList("华光照明移动审批报价", "明达科技办公平台报价"), column(list, 1));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("最低", "报价金额：76000", "日期：2024-06-05")));
        searchFinds(list, "硬件", "华光照明移动审批报价");
        tap(list, "取消");
        opensPages(list, "华光照明移动审批报价", "gettemplate.jsp?temp_Id=2103&guid=O2", "报价单", "gettemplate.jsp?temp_Id=2101", "新增报价单");
    }
}
