/*
 * From the cover, two downs and fire open the help panel. The joined source of its lines must hold
 * a known phrase. Then '5' closes it, and no server link may exist afterwards.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cover item 2 shows the help text, which closes. */
public class HelpTest extends PhoneTest {
    @Test
    public void helpShowsItsTextAndCloses() throws Exception {
        phone = Phone.cover();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the help panel", () -> phone.topPanel() instanceof MenuView);
        StringBuilder text = new StringBuilder();
        for (Object line : ((MenuView) phone.topPanel()).items) {
            text.append(((MenuItem) line).source);
        }
        // The joined text doubles as the assertion message, so a failure shows what the help held.
        assertTrue(text.toString(), text.toString().contains("\u65b9\u5411\u952e\u884c\u8d70"));
        phone.key('5');
        phone.waitFor("the help to close", () -> phone.topPanel() == null);
        assertNull("closing the help starts no server link", MainCanvas.serverLink);
    }
}
