import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** <down>url asks the phone to open the URL (the emulator shows it), then the game exits. */
public class DownloadTest extends PhoneTest {
    @Test
    public void downOpensTheUrlAndExits() throws Exception {
        phone = Phone.loggedIn();
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> shown.add(text));
        phone.serve("<down>http://127.0.0.1:18081/heart.jad");
        phone.waitFor("the URL shown", () -> shown.contains(
                "MIDlet requests that the device handle the following URL: http://127.0.0.1:18081/heart.jad"));
        phone.waitFor("the game ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Heart));
    }
}
