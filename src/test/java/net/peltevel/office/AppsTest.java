/*
 * Checks the application lists opened from office tiles: which rows each shows, the state badges,
 * search, and which form a row or 新增 opens. A tap leaves a WebParameter that page(list) reads.
 * opensWithTrace expects a sent application: a read-only form whose right view comes from a
 * ProcTraceButton tagged with the workflow id. opensToSend expects a form whose 发送 button runs
 * sendNew. Both helpers take the started intent off the queue, so each later tap's intent is read
 * fresh.
 */
package net.peltevel.office;

import android.app.Activity;
import android.widget.ListView;

import net.peltevel.main.WebParameter;
import net.peltevel.proc.ProcTraceButton;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppsTest extends OfficeTestBase {

    /**
     * The generic type lets each test take the list as whatever activity the tile opens. The wait
     * for loading ends before any row is read.
     */
    private <T extends Activity> T apps(String tile) {
        T list = open("zhangsan", "zs1234", tile);
        waitLoaded(list);
        return list;
    }

    /** A sent application opens read-only with the trace button for its workflow. */
    private static void opensWithTrace(Activity list, String row, String url, String title, String workflow) {
        tapRow(list, row);
        WebParameter page = page(list);
        // Removes the started intent so that a later tap's intent is not confused with it.
        Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(url, page.getUrl());
        assertEquals(title, page.getTitle());
        assertNull(page.getRightButtonName());
        // The right view is built for the list first, and only then is its creator expected to be
        // the trace button carrying the workflow id.
        page.getRightView(list);
        assertTrue(page.getViewCreator() instanceof ProcTraceButton);
        assertEquals(workflow, page.getTagData());
    }

    /** 新增 (or an unsent row) opens the form that sends the application into its workflow. */
    private static void opensToSend(Activity list, String tapText, String url, String title) {
        // 新增 is a button found by its text, and any other text is matched inside a list row.
        if ("新增".equals(tapText)) tap(list, tapText); else tapRow(list, tapText);
        WebParameter page = page(list);
        Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(url, page.getUrl());
        assertEquals(title, page.getTitle());
        assertEquals("发送", page.getRightButtonName());
        assertEquals("try{sendNew();}catch(e){}", page.getRightButtonJs());
    }

    /** The texts of the row at data index i as the list's adapter draws it. */
    private static List<String> rowTexts(Activity a, int i) {
        // Header views sit before data rows in the ListView, so the data index is shifted by
        // getHeaderViewsCount. Passing no recycled view makes the adapter build the row fresh.
        ListView lv = list(a);
        return texts(lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv));
    }

    @Test
    public void vehicleApplicationsAreTheUsersOwnAndOpenTheirForms() {
        Activity list = apps("用车申请");
        assertEquals(asList("A3", "A2", "A1"), column(list, 0));
        assertTrue(rowTexts(list, 1).toString(), rowTexts(list, 1).containsAll(asList("张三", "总经理办公室", "2024-05-25", "审",
                "沪B67890", "2024-05-28 09:00 - 2024-05-28 17:00", "参加行业会议")));
        search(list, "请输入关键字", "行业会议");
        waitUntil("found", () -> column(list, 0).equals(asList("A2")));
        tap(list, "取消");
        // The sent row A2 opens read-only with workflow W102. The unsent A3 opens the send form
        // with its guid, and 新增 opens another template's form with no guid.
        opensWithTrace(list, "参加行业会议", "gettemplate.jsp?temp_Id=2049&guid=A2", "用车申请", "W102");
        opensToSend(list, "机场接客户", "gettemplate.jsp?temp_Id=2049&guid=A3", "用车申请");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2105", "用车申请");
    }

    @Test
    public void everyCheckStateShowsItsBadgeAndAnUnsentOneNone() {
        // Two rows with states 2 and 3 are added to the stub data before the list opens. They fall
        // between the seeded rows, giving five rows in the order the next assertion lists.
        server.data.t("applies").add("id", "A90", "idx", "81", "user", "zhangsan", "date", "2024-05-26", "state", "2", "sub", "总经理办公室", "wf", "W190");
        server.data.t("applies").add("id", "A91", "idx", "81", "user", "zhangsan", "date", "2024-05-24", "state", "3", "sub", "总经理办公室", "wf", "W191");
        Activity list = apps("用车申请");
        assertEquals(asList("A3", "A90", "A2", "A91", "A1"), column(list, 0));
        String[] badges = {"", "否", "审", "退", "通"};
        for (int i = 0; i < badges.length; i++) {
            List<String> shown = rowTexts(list, i);
            // Each row must show its badge exactly when one is expected, so an empty entry checks
            // nothing here. The unsent first row is then checked to show none of the four badges.
            assertEquals(shown.toString(), !badges[i].isEmpty(), shown.contains(badges[i]));
        }
        assertTrue(asList("审", "通", "否", "退").stream().noneMatch(rowTexts(list, 0)::contains));
    }

    @Test
    public void anEmptyListSaysSoAndOffersOnlyNew() {
        // The second user has no meeting room applications, so the footer reports zero and 新增
        // still opens the send form.
        Activity list = open("lisi", "ls1234", "会议室申请");
        waitUntil("empty", () -> texts(root(list)).contains("已经加载所有数据，共0条。"));
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2108", "会议室申请");
    }

    @Test
    public void licenceApplications() {
        Activity list = apps("证照申请");
        assertEquals(asList("A5"), column(list, 0));
        assertTrue(texts(root(list)).containsAll(asList("营业执照", "投标用营业执照副本", "通")));
        opensWithTrace(list, "营业执照", "gettemplate.jsp?temp_Id=2058&guid=A5", "证照申请", "W104");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2104", "证照申请");
    }

    @Test
    public void sealApplications() {
        Activity list = apps("用章申请");
        assertEquals(asList("A8", "A7"), column(list, 0));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("公章", "年度报告盖章", "审", "退")));
        search(list, "请输入关键字", "合同");
        waitUntil("found", () -> column(list, 0).equals(asList("A7")));
        opensWithTrace(list, "合同专用章", "gettemplate.jsp?temp_Id=2055&guid=A7", "用章申请", "W106");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2106", "用章申请");
    }

    @Test
    public void meetingRoomApplications() {
        Activity list = apps("会议室申请");
        assertEquals(asList("A9"), column(list, 0));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("一号会议室", "季度经营分析会")));
        opensWithTrace(list, "一号会议室", "gettemplate.jsp?temp_Id=2056&guid=A9", "会议室申请", "W108");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2108", "会议室申请");
    }

    @Test
    public void businessCardApplications() {
        Activity list = apps("名片申请");
        assertEquals(asList("A10"), column(list, 0));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("申请数量：", "2", "职务职称 - 总经理", "通")));
        opensWithTrace(list, "职务职称 - 总经理", "gettemplate.jsp?temp_Id=2057&guid=A10", "名片申请", "W109");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2107", "名片申请");
    }

    @Test
    public void contractsAreSearchedThroughTheSearchBar() {
        Activity list = apps("合同管理");
        assertEquals(asList("A12", "A11"), column(list, 0));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("HT2024-021", "照明设备维护合同", "无锡华光照明")));
        search(list, "请输入关键字", "明达");
        waitUntil("found", () -> column(list, 0).equals(asList("A11")));
        // Sent contracts open under the title 合同信息, while the new form opens under 合同申请.
        opensWithTrace(list, "办公平台采购合同", "gettemplate.jsp?temp_Id=2027&guid=A11", "合同信息", "W110");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2028", "合同申请");
    }

    @Test
    public void financeListsEachKindWithItsAmountLabel() {
        Activity list = apps("费用报销");
        assertEquals(asList("A13", "A14"), column(list, 0));
        assertTrue(texts(root(list)).toString(), texts(root(list)).containsAll(asList("差旅费", "报销金额：", "2360.00", "BX-2024-0521")));
        opensWithTrace(list, "差旅费", "gettemplate.jsp?temp_Id=2045&guid=A13", "费用报销", "W112");
        opensToSend(list, "新增", "gettemplate.jsp?temp_Id=2041", "费用报销");
    }

    @Test
    public void anUnsentPaymentOpensToBeSent() {
        Activity list = apps("款项支付");
        assertEquals(asList("A18"), column(list, 0));
        assertTrue(texts(root(list)).containsAll(asList("支付金额：", "30000.00")));
        // An unsent payment opens the send form, not the trace view.
        opensToSend(list, "设备款", "gettemplate.jsp?temp_Id=2053&guid=A18", "款项支付");
    }

    @Test
    public void hrListsShowTheColumnsOfTheirStyle() {
        Activity hire = apps("用人申请");
        assertTrue(texts(root(hire)).toString(), texts(root(hire)).containsAll(asList("职位名称：", "销售代表", "用人数量：", "3人", "本科以上", "审")));
        opensWithTrace(hire, "销售代表", "gettemplate.jsp?temp_Id=2087&guid=A19", "用人申请", "W117");
        opensToSend(hire, "新增", "gettemplate.jsp?temp_Id=2114", "用人申请");
    }

    @Test
    public void leavingListShowsItsLabelAndContent() {
        Activity leave = apps("离职申请");
        assertTrue(texts(root(leave)).toString(), texts(root(leave)).containsAll(asList("离职日期：", "2024-06-30", "个人原因离职", "退")));
        opensWithTrace(leave, "个人原因离职", "gettemplate.jsp?temp_Id=2082&guid=A24", "离职申请", "W122");
    }

    @Test
    public void entryListHasNoNewButton() {
        Activity entry = apps("入职申请");
        assertTrue(texts(root(entry)).toString(), texts(root(entry)).contains("新员工孙七入职，岗位销售代表"));
        // The entry list offers no 新增 button, so only existing rows can be opened.
        assertNull(find(root(entry), "新增"));
        opensWithTrace(entry, "新员工孙七入职，岗位销售代表", "gettemplate.jsp?temp_Id=2117&guid=A20", "入职申请", "W118");
    }

    @Test
    public void salaryOpensTheConfirmPageOrTheViewPageByState() {
        Activity list = apps("个人薪资");
        assertEquals(asList("G1", "G2", "G3", "G4"), column(list, 0));
        assertTrue(texts(root(list)).containsAll(asList("2024年5月工资", "总经理办公室", "实发 18500.00")));
        tapRow(list, "2024年6月工资");
        // Tapping an unpublished salary row starts nothing.
        assertNull("not yet published", Shadows.shadowOf(list).getNextStartedActivity());
        tapRow(list, "2024年5月工资");
        // A published row opens the confirm page with edittype=1. A later row opens another
        // template's view page, and unlike the other lists both URLs start with a slash.
        assertEquals("/gettemplate.jsp?temp_Id=2112&edittype=1&guid=G2", page(list).getUrl());
        // Removes the intent the previous tap started before the next row is tapped.
        Shadows.shadowOf(list).getNextStartedActivity();
        tapRow(list, "2024年4月工资");
        assertEquals("/gettemplate.jsp?temp_Id=2109&guid=G3", page(list).getUrl());
    }
}
