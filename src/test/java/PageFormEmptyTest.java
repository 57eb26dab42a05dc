import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A page form without (x:) whose field is left empty still sends the field's separator, and cancel alone. */
public class PageFormEmptyTest extends PhoneTest {
    @Test
    public void emptyFieldAndNoHeader() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<page>留言[(w:120)(n:20)]");
        phone.waitFor("the form", () -> phone.topPanel() instanceof DialogController);
        phone.key(Phone.LEFT_SOFT);
        assertEquals("\u001d", phone.sent("\u001d"));

        phone.serve("<page>留言[(w:120)(n:20)]");
        phone.waitFor("the form", () -> phone.topPanel() instanceof DialogController);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("cancel", phone.sent("cancel"));
    }
}
