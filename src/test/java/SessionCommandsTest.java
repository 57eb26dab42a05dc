/*
 * Takes a new player into the map scene, then has the server drop the link with <netstop>. It
 * checks that a key press is still sent and that <cnt> clears the loading bar. It then moves to
 * another gateway with <login> after <newproxy>, and ends on the cover with <cover>.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map scene after <log_suc>; <cid>, <netstop>, <login> to another gateway, <cover>. */
public class SessionCommandsTest extends PhoneTest {
    @Test
    public void theServerStopsResumesMovesAndEndsTheSession() throws Exception {
        phone = Phone.enteredAsNew();
        phone.serve("<log_suc>", "<cnt>");
        phone.waitFor("the map scene", () -> MainCanvas.currentScene instanceof MapScreen);
        phone.serve("<cid>s1\n<echo>cid set", "<netstop>");
        // Waiting for the echo makes sure the cid line was handled before <netstop> arrives.
        phone.sent("cid set");
        phone.waitFor("the link dropped", () -> MainCanvas.serverLink == null);
        phone.key('5');
        // The key press after the drop still reaches the server as "5".
        assertEquals("5", phone.sent("5"));
        phone.serve("<cnt>");
        phone.waitFor("the resumed session's answer", () -> MainCanvas.loadingTicks < 0);

        // The stored newproxy record keeps the #M_ entry, the <login> target becomes
        // gatewayAddress, and the client answers with "new".
        phone.serve("<newproxy>#L_h127.0.0.1:18081|s127.0.0.1:18080#M_h127.0.0.1:18081|s127.0.0.1:18080", "<login>town#M");
        assertEquals("new", phone.sent("new"));
        assertEquals("town#M", MainCanvas.gatewayAddress);
        assertTrue(MainCanvas.getRecord("newproxy").contains("#M_"));

        phone.serve("<cover>");
        phone.waitFor("the cover", () -> MainCanvas.currentScene instanceof ConnectionMenu);
        assertNull(MainCanvas.serverLink);
        phone.key(Phone.DOWN);
        // subState is static and read from the class; 1 after DOWN shows the cover took the key.
        assertEquals("the cover takes keys: no loading bar left from <login>", 1, Phone.field(ConnectionMenu.class, "subState"));
    }
}
