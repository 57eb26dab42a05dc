import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The HTTP wire edges: lengths masked with the <cid>'s sum both ways, and the length 0xFFFF that ends the session. */
public class HttpSessionEdgesTest extends PhoneTest {
    @Test
    public void maskedTrafficFlowsUntilTheStopLength() throws Exception {
        phone = Phone.enteredAsNew();
        phone.serve("<setting1>");
        phone.waitFor("the network note", () -> phone.topPanel() instanceof MenuView);
        phone.key('5');
        phone.serve("<login>game#L");
        phone.sent("new");
        phone.serve("<cid>k9\n<echo>cid set");
        phone.sent("cid set");
        assertEquals('k' + '9', MainCanvas.lengthMask);
        // requests and answers are now masked with 164: these lines only pass if both sides agree
        phone.serve("<echo>one");
        phone.sent("one");
        phone.serve("<echo>two");
        phone.sent("two");

        phone.serve("!end");
        phone.waitFor("the connection-broken note", () -> phone.topPanel() instanceof MenuView
                && ((MenuView) phone.topPanel()).softKeys != null && "\u001b<quitgame".equals(((MenuView) phone.topPanel()).softKeys[0]));
        assertNull(MainCanvas.serverLink);
    }
}
