/*
 * Opens the customer picker from a visit page through selectCustomer and waits for the server's
 * customer list. It then checks three things: a search narrows the list; picking a row and
 * pressing 选择 closes the picker and hands the page a returnCustomer call; and 选择 with no row
 * picked does nothing.
 */
package net.peltevel.web;

import net.peltevel.activity.SelectCustomerActivity;
import net.peltevel.main.MainWebActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The customer picker of selectCustomer (idx 40.2).
 */
public class CustomerPickerTest extends WebTestBase {

    @Test
    public void customerFoundBySearchReturnsToThePage() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2100", "客户拜访");
        web.selectCustomer();
        SelectCustomerActivity picker = picker(web);
        waitUntil("the customers", () -> find(root(picker), "华东机电") != null);
        assertTrue(texts(root(picker)).containsAll(java.util.Arrays.asList("华东机电有限公司", "意向", "城市：上海")));

        search(picker, "恒信");
        waitUntil("the search result", () -> find(root(picker), "华东机电") == null && find(root(picker), "恒信贸易") != null);
        tapRow(picker, "恒信贸易");
        tap(picker, "选择");
        returnTo(web, picker);
        // The picked customer comes back as four fields joined by ";;" inside the single argument
        // of returnCustomer, wrapped in try/catch.
        assertEquals("javascript:try{returnCustomer('c03;;恒信贸易;;zhaoliu;;恒信贸易有限公司')}catch(e){}", lastUrl(web));
    }

    @Test
    public void nothingChosenKeepsThePickerOpen() {
        MainWebActivity web = openPage("gettemplate.jsp?temp_Id=2100", "客户拜访");
        web.selectCustomer();
        SelectCustomerActivity picker = picker(web);
        waitUntil("the customers", () -> find(root(picker), "华东机电") != null);
        tap(picker, "选择");
        assertFalse(picker.isFinishing());
        // No result intent is set, so nothing is returned to the page.
        assertNull(org.robolectric.Shadows.shadowOf(picker).getResultIntent());
    }
}
