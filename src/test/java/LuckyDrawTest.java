import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The lucky draw rolls, stops on the next-to-last item, and a key sends "lucky over". */
public class LuckyDrawTest extends PhoneTest {
    @Test
    public void drawStopsOnTheNextToLastItemAndAKeyEndsIt() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<lucky(tou:5)>幸运抽奖\u001d铜币|银币|金币|宝石|钻石|神器|空");
        phone.waitFor("the draw", () -> phone.topPanel() instanceof LuckyPanel);
        LuckyPanel draw = (LuckyPanel) phone.topPanel();
        assertEquals("tou5", draw.touName);
        phone.waitFor("the roll to stop", () -> shown(draw) == 5);
        assertEquals("神器", ((MenuItem) draw.items.elementAt(5)).source);

        phone.key('5');
        assertEquals("lucky over", phone.sent("lucky"));
        assertNull(phone.topPanel());
    }

    /** The index of the item on the middle row. */
    private static int shown(LuckyPanel draw) {
        try {
            return (Integer) Phone.field(draw, "itemIndex");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
