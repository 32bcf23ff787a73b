package net.peltevel.attend;

import android.app.Activity;

import net.peltevel.activity.KqbkActivity;
import net.peltevel.activity.QjglActivity;
import net.peltevel.activity.WcdjActivity;
import net.peltevel.main.MainPageActivity;
import net.peltevel.main.MainWebActivity;
import net.peltevel.main.WebParameter;
import net.peltevel.tmp.TempSaveObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that every row of these short lists is laid out at once. */
@Config(qualifiers = "h1600dp")
public class ApplicationListsTest extends AttendTestBase {

    /** Opens the tile's list and waits until all its rows are in. */
    private Activity open(MainPageActivity main, String tile, int rows) {
        tap(main, tile);
        Activity list = next(main);
        waitUntil(tile, () -> find(root(list), "已经加载所有数据，共" + rows + "条。") != null);
        return list;
    }

    /** The filter's drop menu: the panel added last over the list. */
    private static android.view.View menu(Activity list) {
        android.view.ViewGroup content = list.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The page the tap opened: a MainWebActivity with its parameters. */
    private WebParameter opened(Activity list) {
        assertEquals(MainWebActivity.class.getName(), Shadows.shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        return TempSaveObject.webParameter;
    }

    /** The user's leaves with type, period and state; a row opens its form with the trace, 新增 a new one to send. */
    @Test
    public void leaveListOpensForms() {
        MainPageActivity main = login("zhangsan", "zs1234");
        Activity list = open(main, "请假管理", 5);
        assertEquals(QjglActivity.class, list.getClass());
        List<String> shown = texts(root(list));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("张三", "总经理办公室", "感冒就医", "病假", "审", "回老家探亲", "年假", "通", "否", "退")));
        assertFalse(shown.contains("结婚"));
        tapRow(list, "感冒就医");
        WebParameter page = opened(list);
        assertEquals("gettemplate.jsp?temp_Id=2044&guid=L2", page.getUrl());
        assertEquals("52002", page.getTagData());
        tap(list, "新增");
        page = opened(list);
        assertEquals("gettemplate.jsp?temp_Id=2034", page.getUrl());
        assertEquals("发送", page.getRightButtonName());
    }

    /** The filter offers the server's leave types and shows only the chosen one. */
    @Test
    public void leaveTypeFilter() {
        MainPageActivity main = login("zhangsan", "zs1234");
        Activity list = open(main, "请假管理", 5);
        click(root(list).findViewById(4999));
        assertTrue(texts(root(list)).containsAll(Arrays.asList("所有", "年假", "育儿假")));
        click(find(menu(list), "年假"));
        waitUntil("年假 only", () -> find(root(list), "已经加载所有数据，共1条。") != null);
        assertTrue(texts(root(list)).containsAll(Arrays.asList("类型：年假", "回老家探亲")));
        assertNull(find(root(list), "感冒就医"));
        click(root(list).findViewById(4999));
        click(find(menu(list), "育儿假"));
        waitUntil("育儿假 only", () -> find(root(list), "孩子入学") != null);
        assertNull(find(root(list), "回老家探亲"));
    }

    /** The user's clock-in corrections with the sign they fill. */
    @Test
    public void clockInCorrectionList() {
        MainPageActivity main = login("zhangsan", "zs1234");
        Activity list = open(main, "考勤补卡", 2);
        assertEquals(KqbkActivity.class, list.getClass());
        assertTrue(texts(root(list)).contains("补卡：" + java.time.LocalDate.now().minusDays(3) + " 下班签退 17:30"));
        tapRow(list, "忘记签退");
        WebParameter page = opened(list);
        assertEquals("gettemplate.jsp?temp_Id=2002&guid=B1", page.getUrl());
        assertEquals("57001", page.getTagData());
        tap(list, "新增");
        assertEquals("gettemplate.jsp?temp_Id=2076", opened(list).getUrl());
    }

    /** Trip, out and overtime applications each with their duration. */
    @Test
    public void tripOutOvertimeLists() {
        MainPageActivity main = login("zhangsan", "zs1234");
        Activity trips = open(main, "出差申请", 1);
        assertTrue(texts(root(trips)).containsAll(Arrays.asList("出差时长：", "3天", "北京参加行业展会", "CC2024007")));
        tapRow(trips, "北京参加行业展会");
        assertEquals("gettemplate.jsp?temp_Id=2054&guid=A4", opened(trips).getUrl());
        Activity outs = open(main, "外出申请", 1);
        assertTrue(texts(root(outs)).containsAll(Arrays.asList("外出时长：", "3小时", "拜访华东客户")));
        Activity overtime = open(main, "加班申请", 2);
        assertTrue(texts(root(overtime)).containsAll(Arrays.asList("加班时长：", "4小时", "3小时", "月末结账")));
        tap(overtime, "新增");
        assertEquals("gettemplate.jsp?temp_Id=2040", opened(overtime).getUrl());
    }

    /** Out registrations with route and time; a row opens the record, 新增 a form to save. */
    @Test
    public void outRegistrationList() {
        MainPageActivity main = login("zhangsan", "zs1234");
        Activity list = open(main, "外出登记", 2);
        assertEquals(WcdjActivity.class, list.getClass());
        assertTrue(texts(root(list)).containsAll(Arrays.asList("公务外出", "总部大楼 - 徐汇客户中心", "拜访华东客户", "商谈年度合同续签")));
        tapRow(list, "商谈年度合同续签");
        assertEquals("gettemplate.jsp?temp_Id=2070&guid=O1", opened(list).getUrl());
        tap(list, "新增");
        WebParameter page = opened(list);
        assertEquals("gettemplate.jsp?temp_Id=2071", page.getUrl());
        assertEquals("保存", page.getRightButtonName());
    }
}
