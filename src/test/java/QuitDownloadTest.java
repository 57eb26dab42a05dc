import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The quit note's left soft key opens the download page, then the game ends. */
public class QuitDownloadTest extends PhoneTest {
    @Test
    public void theLeftSoftKeyOpensTheDownloadPage() throws Exception {
        phone = Phone.cover();
        // UP then FIRE picks the quit entry on the cover.
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitFor("the quit note", () -> phone.topPanel() instanceof QuitNoteScreen);
        phone.key(Phone.LEFT_SOFT);
        // Only the prefix is compared, since more follows the version.
        String url = Phone.platformRequest();
        assertTrue(url, url.startsWith("http://dl.vendor.example/down.jsp?ver=1.0.0.0."));
        phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Heart));
    }
}
