/*
 * Drives the user and department picker that a page opens through the selectUsers, selectDept and
 * getUsers bridge calls, from the tap on a row to the JavaScript call the page receives. Each test
 * opens a page with openPage and makes the bridge call. It takes the started SelectUserActivity
 * with picker(), waits for the tree loaded from the server, taps rows and confirms with "确定".
 * returnTo then hands the picker's result to the page, and lastUrl shows the call the page got.
 * picker() must come before returnTo, because it records the Intent that returnTo replays as the
 * request.
 */
package net.peltevel.web;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.peltevel.activity.SelectUserActivity;
import net.peltevel.main.MainWebActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user / department picker that pages open with selectUsers, getUsers and selectDept.
 */
public class UserPickerTest extends WebTestBase {
    /**
     * tapInRow looks these ids up with findViewById inside one row and fails if the row has no
     * such view.
     */
    private static final int SELECT = 92; // the select toggle of a user row (UserDeptSelector)
    private static final int DEPT_CHECK = 1102; // the check box of a department row (DepartmentSelector)

    @Test
    public void twoUsersPickedReturnToThePage() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2039", "会议通知");
        web.selectUsers("1");
        SelectUserActivity picker = picker(web);
        // The tree arrives from the server on the app's threads, so the test polls until the first
        // department row exists.
        waitUntil("the user tree", () -> find(root(picker), "行政部(1)") != null);
        // Tapping a department row is what makes the rows of its users findable for tapInRow.
        tapRow(picker, "行政部(1)");
        tapInRow(picker, "李四", SELECT);
        tapRow(picker, "销售部(2)");
        tapInRow(picker, "王五", SELECT);
        tap(picker, "确定");
        returnTo(web, picker);
        // With mode "1" both ticked users come back, each as id/name, joined by ";;".
        assertEquals("javascript:__selectObjects('lisi/李四;;wangwu/王五')", lastUrl(web));
    }

    @Test
    public void singleSelectKeepsTheLastUserAndXAddsDepartmentIconAndOnline() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2039", "会议通知");
        // The leading "0" keeps only the last ticked user, so 王五 replaces 李四 in the result.
        web.selectUsers("0X");
        SelectUserActivity picker = picker(web);
        waitUntil("the user tree", () -> find(root(picker), "行政部(1)") != null);
        tapRow(picker, "行政部(1)");
        tapInRow(picker, "李四", SELECT);
        tapRow(picker, "销售部(2)");
        tapInRow(picker, "王五", SELECT);
        tap(picker, "确定");
        returnTo(web, picker);
        // name/department/icon/online: a woman (2) or man (1), then 0 offline, 2 on the phone
        assertEquals("javascript:__selectObjects('wangwu/王五/销售部/3/10/d3')", lastUrl(web));
    }

    @Test
    public void departmentsPickedReturnToThePage() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2039", "会议通知");
        web.selectDept("1");
        SelectUserActivity picker = picker(web);
        waitUntil("the departments", () -> find(root(picker), "销售部") != null);
        // The same activity serves departments, shown by this title.
        assertTrue(texts(root(picker)).contains("部门选择"));
        tapInRow(picker, "行政部", DEPT_CHECK);
        // 销售部 is only expanded to reach its group, so it is absent from the result, unlike the two
        // checked rows.
        tapRow(picker, "销售部");
        tapInRow(picker, "华东销售组", DEPT_CHECK);
        tap(picker, "确定");
        returnTo(web, picker);
        assertEquals("javascript:__returnDepts('d2,0002/行政部;;d4,00030001/华东销售组')", lastUrl(web));
    }

    @Test
    public void usersOfATypeAreOfferedAndATypeWithoutUsersClosesThePicker() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2039", "会议通知");
        web.getUsers("p=mleader");
        SelectUserActivity picker = picker(web);
        waitUntil("the user tree", () -> find(root(picker), "销售部(1)") != null);
        // Only departments that hold a user of the type are listed, each with its own count.
        assertTrue(texts(root(picker)).containsAll(Arrays.asList("总经理办公室(1)", "行政部(1)", "销售部(1)")));
        tapRow(picker, "销售部(1)");
        assertTrue(texts(root(picker)).contains("王五"));
        // The expanded 销售部 offers 王五 directly and no 华东销售组 subgroup.
        assertFalse(texts(root(picker)).contains("华东销售组(1)"));

        web.getUsers("p=nobody");
        // A type with no users still starts the picker, which then shows a notice instead of a
        // tree.
        SelectUserActivity empty = picker(web);
        waitUntil("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前任务发送无可选择用户", Shadows.shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the button's work run before finishing is checked.
        idle();
        assertTrue(empty.isFinishing());
    }
}
