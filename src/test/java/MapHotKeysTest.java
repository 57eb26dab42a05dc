import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A number or soft key on the map opens its menu: asked for with "cache <d>", then the stored one. */
public class MapHotKeysTest extends PhoneTest {
    @Test
    public void hotKeyAsksForItsMenuOnceThenOpensTheStoredOne() throws Exception {
        phone = Phone.onMap();
        phone.key('1');
        phone.sent("cache 1");
        phone.serve("<cachX>1:<menu>Tools|[t1]Bag\n<menu>Tools|[t1]Bag");
        phone.waitFor("the tools menu", () -> phone.topPanel() instanceof MenuView);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the menu closed", () -> phone.topPanel() == null);
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("the tools menu again", () -> phone.topPanel() instanceof MenuView);
        assertNull(phone.server.awaitClientLine("cache 1", 0));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the menu closed", () -> phone.topPanel() == null);
        phone.key(Phone.RIGHT_SOFT);
        phone.sent("cache 0");
    }
}
