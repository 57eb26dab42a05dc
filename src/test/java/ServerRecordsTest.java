import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Records from the server (kept and session), shown on request; setv, setStarKey, wg, echo; a 124 item is skipped. */
public class ServerRecordsTest extends PhoneTest {
    @Test
    public void recordsAreKeptOrHeldForTheSessionAndTheOtherLinesTakeEffect() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<cache>quitNote:下次再来", "<cachX>f1:<pmg>技能说明", "<setv>7", "<setStarKey>3", "<wg>5", "<echo>pong");
        // The echo comes last, so its answer means every line before it has been handled.
        assertEquals("pong", phone.sent("pong"));
        assertTrue(countdown() > 0);
        assertEquals("下次再来", MainCanvas.getRecord("quitNote"));
        assertEquals("<pmg>技能说明", MainCanvas.getSecondaryRecord("f1"));
        assertEquals("7", MainCanvas.getRecord("ver"));
        String saved = new String(RecordStore.openRecordStore("prefs01", false).getRecord(1), "UTF-8");
        // <cache> records are written to prefs01. The <cachX> one is held only for the session, so
        // f1 must not appear.
        assertTrue(saved.contains("quitNote:下次再来\n") && saved.contains("setStarKey:3\n") && !saved.contains("f1:"));

        phone.key('*');                                            // 3 name modes: 3 -> 0 -> 1 (with 2: 3 -> 0 -> 2)
        phone.waitFor("the first name mode", () -> MainCanvas.nameMode == 0);
        phone.key('*');
        phone.waitFor("the second name mode", () -> MainCanvas.nameMode == 1);
        // <cachX> with a key but no value shows the session record in a menu panel.
        phone.serve("<cachX>f1");
        phone.waitFor("the shown record", () -> phone.topPanel() instanceof MenuView);
        phone.waitFor("the countdown to end", () -> countdown() < 0);

        phone.serve("!event 00 00 7C\n<echo>after 124");         // one payload: a 124 item (3 bytes, skipped), then a line
        assertEquals("after 124", phone.sent("after 124"));
    }

    /** The <wg> countdown in tenths of a second, -1 when off. */
    private static int countdown() {
        try {
            return (Integer) Phone.field(MainCanvas.sceneController, "countdownSeconds");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
