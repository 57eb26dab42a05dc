/*
 * Serves a stored message and a live one from the same sender, and checks both go into one
 * conversation with an unread count of 1. It then opens that conversation through <imshow> to read
 * both messages and clear the count. Finally it answers through the reply form and checks the line
 * sent and the reply shown.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Private messages kept unread, opened from the conversations, read and answered. */
public class PrivateMessagesTest extends PhoneTest {
    @Test
    public void anUnreadMessageIsReadAndAnswered() throws Exception {
        phone = Phone.loggedIn();
        ChatManager im = MainCanvas.sceneController.imState;
        phone.serve("<imold(im:100\\u001d77\\u001dLily\\u001dnote1)>hello from Lily",
                "<msg(im:101\\u001d77\\u001dLily\\u001dnote1)>are you there");
        Vector conversations = (Vector) Phone.field(im, "entries");
        // Both lines carry the same 77 and Lily fields, so they share one SaveData whose rows grow
        // to two.
        phone.waitFor("the messages stored", () -> conversations.size() == 1 && ((SaveData) conversations.elementAt(0)).rows.size() == 2);
        assertEquals(1, im.unreadTotal);

        phone.serve("<imshow>");
        phone.waitFor("the conversations", () -> Phone.shows(phone.topPanel(), "3.{nb} Lily[note1](2)"));
        phone.key('3');
        phone.waitFor("what to do", () -> ((MenuView) phone.topPanel()).subMenu != null);
        phone.key(Phone.FIRE);
        phone.waitFor("Lily's messages", () -> Phone.shows(phone.topPanel(), "hello from Lily") && Phone.shows(phone.topPanel(), "are you there"));
        // Opening the conversation with FIRE brings the unread total to 0.
        assertEquals(0, im.unreadTotal);

        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("the reply form", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        ((TextField) form.get(0)).setString("fine thanks");
        // Form offers no public list of its commands, so reflection calls Displayable.getCommands.
        // The first added command is then fired through the display's commandAction, as a key
        // press would.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Phone.display().commandAction((Command) ((Vector) commands.invoke(form)).elementAt(0), form);
        // The sent line holds the conversation's 77 and the typed text.
        assertEquals("\u0016xxim 77 say fine thanks", phone.sent("\u0016xxim"));
        phone.waitFor("the reply in the conversation", () -> Phone.shows(phone.topPanel(), "你回复道：fine thanks"));
    }
}
