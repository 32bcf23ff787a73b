package net.peltevel.attend;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import net.peltevel.main.MainPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that the nearby places and the records are laid out at once. */
@Config(qualifiers = "h1600dp")
public class FieldAttendTest extends AttendTestBase {

    /** The sheet of AddressList, laid over the map after 签到. */
    private static View sheet(Activity outer) {
        ViewGroup main = (ViewGroup) ((ViewGroup) outer.findViewById(android.R.id.content)).getChildAt(0);
        return main.getChildAt(main.getChildCount() - 1);
    }

    /** 签到 on the map screen, then the icon beside the address that shows the nearby places. */
    private static View openPlaces(Activity outer) {
        tap(outer, "签到");
        View field = find(sheet(outer), "请输入或选择地址");
        click(((ViewGroup) field.getParent()).getChildAt(1));
        return sheet(outer);
    }

    /** At a customer's site the nearby places are listed nearest first; the chosen one is signed with the position and remark. */
    @Test
    public void fieldSignAtNearbyPlace() {
        serverTime(10, 30);
        MainPageActivity main = login("zhangsan", "zs1234");
        grantLocation();
        deviceLocation(XUHUI_LAT, XUHUI_LNG);
        tap(main, "外勤签到");
        OuterAttendActivity outer = next(main);
        View sheet = openPlaces(outer);
        waitUntil("places", () -> find(sheet, "上海市徐汇区徐汇客户中心") != null);
        List<String> shown = texts(sheet);
        assertTrue(shown.toString(), shown.indexOf("上海市徐汇区徐汇客户中心") < shown.indexOf("上海市徐汇区徐家汇地铁站")
                && shown.indexOf("上海市徐汇区徐家汇地铁站") < shown.indexOf("上海市徐汇区美罗城"));
        assertFalse(shown.contains("上海市黄浦区总部大楼"));
        tapRow(outer, "上海市徐汇区徐汇客户中心");
        click(find(sheet, "选择"));
        assertEquals("上海市徐汇区徐汇客户中心", ((EditText) find(sheet, "请输入或选择地址")).getText().toString());
        ((EditText) find(sheet, "请填写相关说明")).setText("洽谈年度合同");
        click(find(sheet, "提交"));
        waitUntil("submitted", () -> "成功提交外勤签到".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sign = server.data.t("fieldsigns").first("user", "zhangsan");
        assertEquals(Arrays.asList(serverDay().toString(), "10:30", "上海市徐汇区徐汇客户中心", "洽谈年度合同"),
                Arrays.asList(sign.get("date"), sign.get("time"), sign.get("addr"), sign.get("txt")));
        assertEquals(XUHUI_LAT, Double.parseDouble(sign.get("lat")), 1e-9);
    }

    /** A keyword narrows the places to those holding it within the search radius. */
    @Test
    public void placeSearchByKeyword() {
        MainPageActivity main = login("zhangsan", "zs1234");
        grantLocation();
        deviceLocation(XUHUI_LAT, XUHUI_LNG);
        tap(main, "外勤签到");
        OuterAttendActivity outer = next(main);
        View sheet = openPlaces(outer);
        waitUntil("places", () -> find(sheet, "上海市徐汇区美罗城") != null);
        // the search icon between 返回 and 选择 on the places' bar
        click(((ViewGroup) find(sheet, "选择").getParent()).getChildAt(3));
        EditText keyword = (EditText) find(sheet, "请输入地址关键字");
        keyword.setText("地铁");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("searched", () -> find(sheet, "上海市徐汇区美罗城") == null);
        assertTrue(texts(sheet).contains("上海市徐汇区徐家汇地铁站"));
        assertNull(find(sheet, "上海市黄浦区人民广场地铁站"));
    }

    /** The field records of the user's department by person and day; a record shows its points. */
    @Test
    public void fieldRecordsAndDetail() {
        MainPageActivity main = login("wangwu", "ww1234");
        tap(main, "外勤管理");
        OuterAttendListActivity list = next(main);
        waitUntil("records", () -> find(root(list), "已经加载所有数据，共2条。") != null);
        assertTrue(texts(root(list)).containsAll(Arrays.asList("赵六", "外勤签到2次", "上海市徐汇区美罗城", "产品演示", "王五", "上海市浦东新区东方明珠")));
        tapRow(list, "赵六");
        Intent detail = Shadows.shadowOf(list).getNextStartedActivity();
        String day = deviceDay(-2);
        assertEquals("zhaoliu_" + day, detail.getStringExtra("guid"));
        assertEquals("31.193800", detail.getStringExtra("latitude"));
        OuterSiteActivity site = Robolectric.buildActivity(OuterSiteActivity.class, detail).setup().get();
        waitUntil("points", () -> find(root(site), "选择") != null);
        tap(site, "选择");
        assertTrue(texts(root(site)).containsAll(Arrays.asList("1、上海市徐汇区徐汇客户中心", "2、上海市徐汇区美罗城")));
    }

    /** Others' field records are not shown outside their department. */
    @Test
    public void recordsOfOtherDepartmentsAreHidden() {
        MainPageActivity main = login("zhangsan", "zs1234");
        tap(main, "外勤管理");
        OuterAttendListActivity list = next(main);
        waitUntil("records", () -> find(root(list), "已经加载所有数据，共0条。") != null);
        assertNull(find(root(list), "赵六"));
    }

    /** The date N days away as "yyyyMMdd"; here the server's clock is the device's. */
    private static String deviceDay(int days) {
        return java.time.LocalDate.now().plusDays(days).toString().replace("-", "");
    }
}
