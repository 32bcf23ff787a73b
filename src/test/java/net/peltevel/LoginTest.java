package net.peltevel;

import net.peltevel.main.MainPageActivity;

import org.junit.Test;

import static org.junit.Assert.assertSame;

public class LoginTest extends AppTestBase {

    @Test
    public void rightPasswordOpensMainPage() {
        MainPageActivity main = login("zhangsan", "zs1234");
        assertSame(main, MainPageActivity.mainPage);
    }
}
