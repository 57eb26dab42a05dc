/*
 * Checks the page form: FIRE opens the focused field in a TextBox, the 确定 command returns to the
 * game screen, and the left soft key sends every field value. The first field starts from its text
 * 无名 and the second from empty. The right soft key sends only the prefix and cancel. Each send
 * closes the form, so show() serves it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The page form edits its fields in a TextBox and sends their values, or cancel. */
public class PageFormTest extends PhoneTest {
    private static final String FORM = "<page(x:reg )>名字[(w:80)(n:8)(t:s)无名]\u001a年龄[(w:40)(n:3)(t:n)]岁";
    @Test
    public void editedFieldsAreSentInOrder() throws Exception {
        phone = Phone.loggedIn();
        show();
        // FIRE on the first field replaces the game canvas with a TextBox that holds the field's
        // current text.
        phone.key(Phone.FIRE);
        TextBox box = editing();
        assertEquals("无名", box.getString());
        box.setString("勇者");
        command(box, "确定");
        // DOWN moves the focus to the age field before FIRE edits it.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        box = editing();
        box.setString("18");
        command(box, "确定");
        phone.key(Phone.LEFT_SOFT);
        assertEquals("reg \u001d勇者\u001d18", phone.sent("reg "));
        assertNull(phone.topPanel());

        show();
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("reg cancel", phone.sent("reg "));
        assertNull(phone.topPanel());
    }

    private void show() throws InterruptedException {
        phone.serve(FORM);
        phone.waitFor("the form", () -> phone.topPanel() instanceof DialogController);
    }

    private TextBox editing() throws InterruptedException {
        phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        return (TextBox) Phone.current();
    }

    /** Chooses a command of the box the way the phone's soft-key menu does. */
    private void command(TextBox box, String label) throws Exception {
        // getCommands is not public on Displayable, so reflection reads the box's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            if (((Command) c).getLabel().equals(label)) {
                // Passing the command to the display's listener acts as picking it from the
                // soft-key menu.
                Phone.display().commandAction((Command) c, box);
            }
        }
        phone.waitFor("the game screen", () -> Phone.current() instanceof MainCanvas);
        // The game canvas must now be current again rather than the box.
        assertTrue(box != Phone.current());
    }
}
