import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A count left empty sells none of that item; the dialog goes on. */
public class SellEmptyCountTest extends PhoneTest {
    @Test
    public void emptyCountSellsNoneOfTheItem() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<sell(x:sell )>出售物品|[3]药水,5|[7]宝剑,1");
        phone.waitFor("the goods panel", () -> phone.topPanel() instanceof MenuView);
        MenuView goods = (MenuView) phone.topPanel();

        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);            // 药水: 输入数量, left empty
        phone.waitFor("the count form", () -> Phone.current() instanceof Form);
        phone.command("确定");
        // The confirmation is a new MenuView, told apart from the goods panel by identity.
        phone.waitFor("the confirmation", () -> phone.topPanel() instanceof MenuView && phone.topPanel() != goods);
        phone.key(Phone.LEFT_SOFT);                                // 出售
        // The empty count adds nothing, so only the prefix "sell " goes out.
        assertEquals("sell ", phone.sent("sell"));
    }
}
