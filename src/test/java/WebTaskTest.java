/*
 * Stores an account with <newacc>, then triggers the recharge page and the client probe. Each GET
 * is checked in the printed output, and the page line queued with !page comes back as a server
 * line that the client echoes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The web tasks (recharge page, client probe) reach the stand-in and its reply lines become events. */
public class WebTaskTest extends PhoneTest {
    @Test
    public void rechargePageAndProbeRepliesBecomeEvents() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<newacc>hero:secret");
        phone.keepPrinted();
        phone.serve("!page <echo>cz done", "<wapcz>http://127.0.0.1:18081/cz?n=1");
        // The account name from <newacc> is added to the recharge address as tdusrname; the
        // password does not appear in the request.
        assertEquals("W> GET http://127.0.0.1:18081/cz?n=1&tdusrname=hero", phone.printed("W> "));
        // The page body line is an <echo> handled like a server line, so the client sends "cz
        // done".
        phone.sent("cz done");
        phone.waitFor("the loading bar cleared", () -> MainCanvas.loadingTicks < 0);

        phone.keepPrinted();
        phone.serve("!page <echo>ua done", "<getua>1 http://wap.portal.example/ua?x=2");
        // The leading 1 of <getua> is not part of the requested address.
        assertEquals("W> GET http://wap.portal.example/ua?x=2", phone.printed("W> "));
        phone.sent("ua done");
    }
}
