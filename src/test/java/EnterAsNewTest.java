/*
 * After a log-in, a served <newacc> line of name:password is split at the colon and stored as the
 * usr and pwd records.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Enter as new; the server's account is stored. */
public class EnterAsNewTest extends PhoneTest {
    @Test
    public void newPlayerLogsInAndKeepsTheAccountTheServerGives() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<newacc>hero:secret");
        phone.waitFor("the stored account", () -> "hero".equals(MainCanvas.getRecord("usr")));
        assertEquals("secret", MainCanvas.getRecord("pwd"));
    }
}
