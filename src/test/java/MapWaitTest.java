import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** <r>wait counts down with the player held, then sends its message; a dialog waits for it. */
public class MapWaitTest extends PhoneTest {
    @Test
    public void countdownHoldsThePlayerThenSendsItsMessage() throws Exception {
        phone = Phone.onMap();
        phone.serve("<r>wait 2,waited,Wait * s\n<pmg>Time is up");
        // While the two-second <r>wait runs, the canvas stays paused with no panel; "waited" is
        // sent only afterwards, and the dialog opens only after that.
        phone.waitFor("the countdown", () -> MapScreen.countdown > 0);
        assertTrue(MainCanvas.paused);
        assertNull(phone.topPanel());
        phone.sent("waited");
        phone.waitFor("the dialog after the countdown", () -> phone.topPanel() instanceof MenuView);
    }
}
