/*
 * Opens the quit note from the cover, checks the second line of its text, and checks that the
 * right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The quit note; its right soft key exits. */
public class QuitTest extends PhoneTest {
    @Test
    public void quitShowsTheNoteAndTheRightSoftKeyExits() throws Exception {
        phone = Phone.cover();
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitFor("the quit note", () -> phone.topPanel() instanceof QuitNoteScreen);
        // noteLines is private and read by reflection; index 1 is the second line.
        String[] note = (String[]) Phone.field(phone.topPanel(), "noteLines");
        assertEquals("\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39", note[1]);
        phone.key(Phone.RIGHT_SOFT);
        // The MIDlet has ended once the bridge's current MIDlet is no longer a Heart.
        phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Heart));
    }
}
