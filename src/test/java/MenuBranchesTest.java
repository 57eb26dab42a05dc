/*
 * Checks menu choices that lead to a further step before or besides sending: a label's sub-menu
 * spec, the (c:) sub-names and a (b) server list. Each case waits for the follow-up panel before
 * pressing more keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Choices that do more than send: sub-menus (from a label's sub-menu spec or the (c:) names) and a (b) server list. */
public class MenuBranchesTest extends PhoneTest {
    @Test
    public void subMenuChoiceSendsItemAndSubCommand() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<menu(x:npc )>村民|[7]老王\u0018ab;[gift]送礼|[8]小李");
        shown("npc ");
        phone.key(Phone.FIRE);
        // The sub-menu opened by FIRE has an empty prefix; UP then FIRE picks its entry, and the
        // line sent joins the item id and the entry after the (x:) prefix.
        shown("");
        phone.keys(Phone.UP, Phone.FIRE);
        assertEquals("npc 7 gift", phone.sent("npc "));

        phone.serve("<menu(x:bag )(c:[use]使用|[drop]丢弃|[look]查看)>背包|[3]药水\u0018z");
        shown("bag ");
        phone.key(Phone.FIRE);
        phone.waitFor("the sub-names", () -> ((MenuView) phone.topPanel()).subMenu != null);
        phone.keys(Phone.DOWN, Phone.FIRE);
        // Unlike the label spec above, the (c:) entry follows the item id with no space: "bag 3" +
        // "drop".
        assertEquals("bag 3drop", phone.sent("bag "));

        phone.serve("<menu(b)(x:7)>选择服务器|[1game2#L]一区|[1game3#L]二区");
        shown("7");
        phone.key('2');
        assertEquals("new", phone.sent("new"));
        // The chosen id "1game3#L" loses its leading "1" and becomes the gateway address.
        assertEquals("game3#L", MainCanvas.gatewayAddress);
        phone.sent("1.0.0.0.null.0.null01|7");
    }

    private void shown(String prefix) throws InterruptedException {
        phone.waitFor("the menu " + prefix, () -> phone.topPanel() instanceof MenuView && prefix.equals(((MenuView) phone.topPanel()).prefix));
    }
}
