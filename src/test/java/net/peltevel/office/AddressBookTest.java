/*
 * Tests the address book list and its department filter and search against stub data seeded with
 * four users. It also covers the contact card a row opens and the loaddata.jsp query behind that
 * card. book opens the list logged in and waits until the footer reports all four rows. fetch
 * sends a request through the app's own HttpFetch, as a screen would, and parses the XML reply
 * with XmlParser.
 */
package net.peltevel.office;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;

import net.peltevel.activity.AddrBookDetailActivity;
import net.peltevel.activity.AddressBookActivity;
import net.peltevel.activity.SelectUserActivity;
import net.peltevel.chat.ChatActivity;
import net.peltevel.chat.group.GroupManageActivity;
import net.peltevel.common.XmlParser;
import net.peltevel.http.HttpFetch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AddressBookTest extends OfficeTestBase {

    private AddressBookActivity book() {
        AddressBookActivity book = open("zhangsan", "zs1234", "通讯录");
        // The footer count marks the end of loading, so rows read before it appears could be
        // incomplete.
        waitUntil("everyone", () -> texts(root(book)).contains("已经加载所有数据，共4条。"));
        return book;
    }

    @Test
    public void addressBookListsEveryoneAndSearchFindsByName() {
        AddressBookActivity book = book();
        assertEquals(asList("张三", "李四", "王五", "赵六"), column(book, 0));
        assertTrue(texts(root(book)).contains("华东销售组 - 销售代表"));
        search(book, "请输入关键字", "王");
        waitUntil("found", () -> rows(book).size() == 1);
        assertEquals("王五", rows(book).get(0)[0]);
        tap(book, "取消");
        assertEquals(4, rows(book).size());
    }

    @Test
    public void departmentFilterShowsTheDepartmentWithItsSubDepartmentsAndKeepsForSearch() {
        AddressBookActivity book = book();
        click(book.findViewById(4999));
        SelectUserActivity picker = next(book);
        waitUntil("departments", () -> find(root(picker), "销售部") != null);
        // Ticks the check box in the same row as the department name, then confirms and goes back
        // to the book.
        ViewGroup row = (ViewGroup) find(root(picker), "销售部").getParent();
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i) instanceof CheckBox) click(row.getChildAt(i));
        tap(picker, "确定");
        returnTo(book, picker);
        // After the department is picked, the list reloads with only its two people and shows the
        // department name.
        waitUntil("department", () -> texts(root(book)).contains("已经加载所有数据，共2条。"));
        assertEquals(asList("王五", "赵六"), column(book, 0));
        assertTrue(texts(root(book)).contains("部门：销售部"));

        // Later searches stay inside the chosen department, so a name from another department
        // finds no rows.
        search(book, "请输入关键字", "赵");
        waitUntil("found in the department", () -> rows(book).size() == 1);
        assertEquals("赵六", rows(book).get(0)[0]);
        search(book, "请输入关键字", "李");
        waitUntil("nobody", () -> rows(book).isEmpty());
    }

    @Test
    public void contactCardDialsAndOpensTheChatWithTheContact() {
        AddressBookActivity book = book();
        tapRow(book, "李四");
        AddrBookDetailActivity card = next(book);
        assertTrue(texts(root(card)).toString(), texts(root(card)).containsAll(asList("李四", "行政主管", "行政部", "女",
                "13800000002", "lisi@example.com", "021-5550002")));

        // The phone number is found by its view tag. Tapping it starts ACTION_VIEW with a tel:
        // URI.
        click(root(card).findViewWithTag("13800000002"));
        Intent dial = Shadows.shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:13800000002"), dial.getData());

        tap(card, "发消息");
        // The chat is started through the application rather than the card, so its intent is read
        // from the application's shadow. The extras carry the contact's id, name, icon code and
        // sex code.
        Intent chat = Shadows.shadowOf(card.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lisi", chat.getStringExtra("chatUserId"));
        assertEquals("李四", chat.getStringExtra("chatUserName"));
        assertEquals("2", chat.getStringExtra("chatUserIcon"));
        assertEquals("2", chat.getStringExtra("chatUserSex"));
    }

    @Test
    public void ownCardOffersNoMessageButton() {
        AddressBookActivity book = book();
        tapRow(book, "张三");
        AddrBookDetailActivity own = next(book);
        assertTrue(texts(root(own)).contains("总经理办公室"));
        assertNull(find(root(own), "发消息"));
    }

    /** loaddata.jsp through the app's own fetch, as a screen asks for it. */
    private List<String[]> fetch(String url, String... params) throws Exception {
        // The one-element array receives the reply from the callback, which stores "" for any
        // nonzero status so that the wait also ends on failure.
        final String[] body = {null};
        HttpFetch fetch = new HttpFetch(url, (code, status, data) -> body[0] = status == 0 ? data : "", 1);
        fetch.setNotUserHandler(true);
        fetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
        // Params are read as name and value pairs, and an odd last element is skipped because the
        // loop needs i + 1 in range.
        for (int i = 0; i + 1 < params.length; i += 2) fetch.addParamAndValue(params[i], params[i + 1]);
        fetch.startTask();
        waitUntil("reply", () -> body[0] != null);
        return XmlParser.readXmlData(body[0]);
    }

    @Test
    public void idx42IsTheUserCardWithUidAndTheCustomerContactsWithout() throws Exception {
        main = login("zhangsan", "zs1234");
        // With uid the query returns one row of six fields for that user, and without it the list
        // of customer contacts.
        List<String[]> card = fetch("fetch/loaddata.jsp?idx=42", "uid", "wangwu");
        assertEquals(1, card.size());
        assertArrayEquals(new String[]{"销售经理", "销售部", "男", "13800000003", "wangwu@example.com", "无"}, card.get(0));
        List<String[]> contacts = fetch("fetch/loaddata.jsp?idx=42");
        assertEquals(asList("刘总", "陈经理"), asList(contacts.get(0)[1], contacts.get(1)[1]));

        // the chat's header opens the card with the name and icon it has and the six fields, 部门/性别 swapped
        String[] c = card.get(0);
        // The card gets eight strings: the name, then the fetched fields in the shown order, then
        // the icon code.
        Intent intent = new Intent(context, AddrBookDetailActivity.class).putExtra("isFromChat", "wangwu")
                .putExtra("param", new String[]{"王五", c[0], c[2], c[1], c[3], c[4], c[5], "3"});
        AddrBookDetailActivity fromChat = Robolectric.buildActivity(AddrBookDetailActivity.class, intent).setup().get();
        assertTrue(texts(root(fromChat)).containsAll(asList("销售部", "男", "13800000003")));
        // Opened from a chat, the card offers group creation. The group intent's "other" array
        // carries the contact id, name, icon code and "10".
        tap(fromChat, "创建群组");
        Intent group = Shadows.shadowOf(fromChat).getNextStartedActivity();
        assertEquals(GroupManageActivity.class.getName(), group.getComponent().getClassName());
        assertArrayEquals(new String[]{"wangwu", "王五", "3", "10"}, group.getStringArrayExtra("other"));
    }
}
