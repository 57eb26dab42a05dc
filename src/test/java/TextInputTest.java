/*
 * Three server inputs are tested. A form with a default value gets a {name} token from the
 * emoticon picker, and its answer goes out behind the x: prefix. A text box gets the picked
 * emoticon after the typed text. A two-field form takes its field lengths from the line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A server input form (or text box) with the emoticon picker; the answer goes back with its prefix. */
public class TextInputTest extends PhoneTest {
    @Test
    public void formAnswerCarriesThePickedEmoticonAndThePrefix() throws Exception {
        phone = Phone.loggedIn();
        // The text before the separator becomes the label and the text after it the default value.
        phone.serve("<input(x:say )(@)>对他说\u001d你好");
        phone.waitFor("the input form", () -> Phone.current() instanceof Form);
        TextField field = (TextField) ((Form) Phone.current()).get(0);
        assertEquals("对他说", field.getLabel());
        assertEquals("你好", field.getString());

        phone.command("表情");
        phone.waitFor("the emoticon picker", () -> Phone.current() instanceof TextInputCanvas);
        phone.keys(Phone.RIGHT, '2');          // second page, cell 2: iconNames[10]
        phone.waitFor("the form again", () -> Phone.current() instanceof Form);
        assertEquals("你好{love}", field.getString());

        // {nosuch} is not sent as typed: the assertion shows {:-D} in its place, while the listed
        // {love} passes through.
        field.setString(field.getString() + "{nosuch}");
        phone.command("确定");
        assertEquals("say 你好{love}{:-D}", phone.sent("say "));
        assertTrue(Phone.current() instanceof MainCanvas);

        phone.serve("<input(x:say )(box)(@)>对他说");           // a text box: the emoticon goes into it
        phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        phone.type("hi");
        phone.command("表情");
        phone.waitFor("the emoticon picker", () -> Phone.current() instanceof TextInputCanvas);
        phone.keys('2');                                      // first page, cell 2: iconNames[1]
        phone.waitFor("the text box again", () -> Phone.current() instanceof TextBox);
        phone.command("确定");
        // The expected name is read from MainCanvas.iconNames, so the test follows the table.
        assertEquals("say hi{" + MainCanvas.iconNames[1] + "}", phone.sent("say "));

        // The assertions below show a maximum size of 16 for the first field and 24 for the
        // second.
        phone.serve("<input2(x:two )(16)(24-1)>甲\u001e乙");   // a length without an index, then one with
        phone.waitFor("the two-field form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals(16, ((TextField) form.get(0)).getMaxSize());
        assertEquals(24, ((TextField) form.get(1)).getMaxSize());
    }
}
