import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An SMS exchange is billing; the served JSR-120 sends nothing, so the client reports it unpaid. */
public class SmsExchangeTest extends PhoneTest {
    @Test
    public void smsExchangeReportsNoTextSent() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<sms(x:gold )(2)>10661234:BUY100");
        // 0 of the 2 texts were sent, reported under the x: prefix.
        assertEquals("gold 0/2", phone.sent("gold "));
    }
}
