import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The log-in in HTTP mode, chosen as 网络B in the cover's network menu; a host that fails to open passes it to the next. */
public class HttpLoginTest extends PhoneTest {
    @Test
    public void networkBLogsInOverHttp() throws Exception {
        phone = Phone.cover();
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor("the network menu", () -> phone.topPanel() instanceof MenuView);
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitFor("the network setting", () -> MainCanvas.networkSetting == 1);
        assertEquals("1", MainCanvas.getRecord("setting"));
        phone.waitFor("the note", () -> phone.topPanel() instanceof MenuView);
        phone.key('5');
        phone.waitFor("the note closed", () -> phone.topPanel() == null);

        phone.serve("!page <ua>finish_0");
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.confirmConnection();
        assertEquals("new", phone.sent("new"));
        phone.serve("<log_suc>", "<cnt>");
        phone.waitFor("the map scene", () -> MainCanvas.currentScene instanceof MapScreen);

        // a host whose port holds a letter O makes Connector.open throw before the packet is built; the next host must
        // still get one. The first host is currentTimeMillis % 4, so a log-in starts on a broken one 3 times in 4: of
        // three log-ins, at least one does (all but 1 in 64 runs), and every log-in must reach the working host
        phone.serve("<newproxy>#L_h127.0.0.1:18O81|h127.0.0.1:18O81|h127.0.0.1:18O81|h127.0.0.1:18081|s127.0.0.1:18080");
        for (int i = 0; i < 3; i++) {
            phone.serve("<login>game#L");
            assertEquals("new", phone.sent("new"));
        }
    }
}
