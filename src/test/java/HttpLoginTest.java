import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 5, job 5: the log-in in HTTP mode, chosen as 网络B in the cover's network menu. */
public class HttpLoginTest extends PhoneTest {
    @Test
    public void networkBLogsInOverHttp() throws Exception {
        phone = Phone.cover();
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitFor("the network menu", () -> phone.topPanel() instanceof MenuView);
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitFor("the network setting", () -> MainCanvas.settingLevel == 1);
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
    }
}
