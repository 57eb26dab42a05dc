import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Issue 8, job 6: a server input form with the emoticon picker; the answer goes back with its prefix. */
public class TextInputTest extends PhoneTest {
    @Test
    public void formAnswerCarriesThePickedEmoticonAndThePrefix() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<input(x:say )(@)>对他说\u001d你好");
        phone.waitFor("the input form", () -> Phone.current() instanceof Form);
        TextField field = (TextField) ((Form) Phone.current()).get(0);
        assertEquals("对他说", field.getLabel());
        assertEquals("你好", field.getString());

        phone.command("表情");
        phone.waitFor("the emoticon picker", () -> Phone.current() instanceof TextInputCanvas);
        phone.keys(Phone.RIGHT, '2');          // second page, cell 2: strings1[10]
        phone.waitFor("the form again", () -> Phone.current() instanceof Form);
        assertEquals("你好{love}", field.getString());

        field.setString(field.getString() + "{nosuch}");
        phone.command("确定");
        assertEquals("say 你好{love}{:-D}", phone.sent("say "));
        assertTrue(Phone.current() instanceof MainCanvas);
    }
}
