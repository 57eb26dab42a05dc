/*
 * A box input with a length of 8 and no prefix: the title and maximum size come from the server
 * line, and confirming an empty box sends "?" and returns the display to MainCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** An empty answer in a TextBox input (no prefix) is sent as "?". */
public class TextInputEmptyTest extends PhoneTest {
    @Test
    public void emptyBoxAnswerSendsQuestionMark() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<input(box)(8)>昵称");
        phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        TextBox box = (TextBox) Phone.current();
        assertEquals("昵称", box.getTitle());
        assertEquals(8, box.getMaxSize());
        phone.command("确定");
        assertEquals("?", phone.sent("?"));
        // Once the answer is sent, MainCanvas is current again.
        assertTrue(Phone.current() instanceof MainCanvas);
    }
}
