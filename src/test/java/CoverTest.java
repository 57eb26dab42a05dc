/*
 * Starts at the cover and checks that the arrow keys move the cover menu's focus, held in
 * ConnectionMenu's subState, and that a tap focuses an item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launch, the cover menu and its own items. */
public class CoverTest extends PhoneTest {
    @Test
    public void launchShowsTheCoverAndKeysAndTapsMoveTheFocus() throws Exception {
        phone = Phone.cover();
        assertTrue(Phone.current() instanceof MainCanvas);
        phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.field(ConnectionMenu.class, "subState"));
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        // From 2, three ups pass 1 and 0 and then wrap to 4, the last item.
        assertEquals(4, Phone.field(ConnectionMenu.class, "subState"));
        // The tap falls 10 pixels into the band that starts 21 below y 103, and that focuses item
        // 1.
        phone.tap(80, 103 + 21 + 10);
        assertEquals(1, Phone.field(ConnectionMenu.class, "subState"));
    }
}
