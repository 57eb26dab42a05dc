import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Empty values: <setv> keeps the version, <wg> stops the countdown; an unknown record is asked for. */
public class ServerRecordsEmptyTest extends PhoneTest {
    @Test
    public void emptyLinesKeepOrStopAndAMissingRecordIsAskedFor() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<setv>7", "<wg>60", "<setv>", "<wg>", "<cachX>nosuch");
        // Lines are handled in order, so by the time this is sent the empty <setv> and <wg> are
        // done.
        assertEquals("cache nosuch", phone.sent("cache"));
        assertEquals("7", MainCanvas.getRecord("ver"));
        assertEquals(-1, Phone.field(MainCanvas.sceneController, "countdownSeconds"));
    }
}
