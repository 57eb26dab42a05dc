import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A dropped socket is reconnected up to the client's count, then <autoConn> logs in again. */
public class DroppedSocketTest extends PhoneTest {
    @Test
    public void dropsAreReconnectedFiveTimesThenAutoConnLogsInAgain() throws Exception {
        phone = Phone.enteredAsNew();
        phone.serve("<log_suc>", "<cnt>");
        phone.waitFor("the map scene", () -> MainCanvas.currentScene instanceof MapScreen);
        phone.serve("<autoConn>\u001b<login>game#L,1,3");
        phone.waitFor("the auto-connect parameters", () -> MainCanvas.sceneController.autoConnParams != null);
        Object connection = null;
        for (int drop = 0; drop < 6; drop++) {
            connection = nextConnection(connection);
            phone.serve("!drop");
        }
        // five reconnects; the sixth drop exhausts the count, and <autoConn>'s command logs in again
        assertEquals(5, reconnects);
        assertEquals("new", phone.sent("new"));
        // the auto-connect dialog went with the log-in: the next session's dialogs show
        phone.serve("<pmg>\u6b22\u8fce\u56de\u6765");
        phone.waitFor("a dialog of the new session", () -> phone.topPanel() instanceof MenuView);
    }

    private int reconnects = -1;

    /** Waits for the stand-in's next client connection (the log-in's one first). */
    private Object nextConnection(Object previous) throws InterruptedException {
        Object[] next = new Object[1];
        phone.waitFor("a new connection", () -> {
            try {
                next[0] = Phone.field(phone.server, "current");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return next[0] != null && next[0] != previous;
        });
        reconnects++;
        return next[0];
    }
}
