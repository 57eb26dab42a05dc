/*
 * Exercises a list panel chosen by arrow keys, digits and taps, each choice sending the (x:)
 * prefix plus the item id and closing the panel. A twelve-item list then shows paging with RIGHT
 * and LEFT, and how a key past either end sends the (l:) or (r:) command instead. show() serves
 * the shop menu again before each case, since every choice closes the panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A list panel chosen by keys, digits and taps; the prefix; paging, and past the ends to the server. */
public class MenuPanelTest extends PhoneTest {
    private static final String SHOP = "<menu(x:buy )>商店\u001d欢迎光临|[apple]苹果|[pear]梨|[peach]桃";
    @Test
    public void choiceSendsThePrefixedCommand() throws Exception {
        phone = Phone.loggedIn();
        show();
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("buy pear", phone.sent("buy "));
        assertNull(phone.topPanel());

        show();
        phone.key('3');
        assertEquals("buy peach", phone.sent("buy "));

        MenuView menu = show();
        int top = (Integer) Phone.field(menu, "listTop");
        // listTop + 25 lands on the row at index 1, as asserted below; the first tap only selects
        // it and a second tap on the selected row sends it.
        phone.tap(60, top + 20 + 5);
        assertEquals(1, menu.selectedIndex);
        phone.tap(60, top + 20 + 5);
        assertEquals("buy pear", phone.sent("buy "));

        StringBuilder list = new StringBuilder("<menu(x:buy )(l:page 1)(r:page 3)>第2页\u001d货架");
        for (int i = 1; i <= 12; i++) {
            list.append("|[").append(i).append("]货物").append(i);
        }
        phone.serve(list.toString());
        phone.waitFor("the long list", () -> phone.topPanel() instanceof MenuView);
        menu = (MenuView) phone.topPanel();
        phone.key(Phone.RIGHT);
        // The expected id is worked out from topIndex after RIGHT has paged, because the same tap
        // position now covers different rows.
        int second = menu.topIndex + 1;
        top = (Integer) Phone.field(menu, "listTop");
        phone.tap(60, top + 20 + 5);
        phone.tap(60, top + 20 + 5);
        assertEquals("buy " + second, phone.sent("buy "));

        phone.serve(list.toString());
        phone.waitFor("the long list", () -> phone.topPanel() instanceof MenuView);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        // The first RIGHT pages within the list; the second, with no page left, sends the (r:)
        // command.
        assertEquals("page 3", phone.sent("page "));
        phone.serve(list.toString());
        phone.waitFor("the long list", () -> phone.topPanel() instanceof MenuView);
        phone.key(Phone.LEFT);
        // LEFT on the first page sends the (l:) command and, as the next line checks, closes the
        // panel.
        assertEquals("page 1", phone.sent("page "));
        assertNull(phone.topPanel());
    }

    private MenuView show() throws Exception {
        phone.serve(SHOP);
        phone.waitFor("the shop menu", () -> phone.topPanel() instanceof MenuView && ((MenuView) phone.topPanel()).mode == 3);
        // The extra 200 ms after mode 3 gives the run loop time with the panel before the first
        // key or tap.
        Thread.sleep(200);
        return (MenuView) phone.topPanel();
    }
}
