import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Talking in the server's input box, and whisper / add friend / inspect from the channel log. */
public class ChatTalkTest extends PhoneTest {
    /** Types into the text box shown and presses its OK command. */
    private void type(String text) throws Exception {
        phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        Displayable box = Phone.current();
        ((TextBox) box).setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Phone.display().commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
        phone.waitFor("the game again", () -> Phone.current() instanceof MainCanvas);
    }

    /** With hints on in the log, OK on the chosen line opens its actions; one is picked by its number. */
    private void act(char action) throws Exception {
        phone.key(Phone.FIRE);
        phone.waitFor("the actions", () -> phone.topPanel() instanceof MenuView && ((MenuView) phone.topPanel()).mode == 3);
        phone.key(action);
    }

    @Test
    public void playersTalkWhisperBefriendAndInspect() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<input(box)(x:say )>说点什么");
        type("hello all");
        assertEquals("say hello all", phone.sent("say"));

        phone.serve("<channel>全部,a|世界,w", "<msg(chnl:w)(id:12)(name:Bob)>Bob: hi", "<msg(chnl:w)(id:13)(name:Ann)>Ann: yo");
        MenuView log = (MenuView) Phone.field(MainCanvas.sceneController, "channelPanel");
        phone.waitFor("the log", () -> log.items.size() > 0
                && "Ann: yo".equals(((MenuItem) log.items.lastElement()).source));
        phone.keys('#', '7', Phone.DOWN);
        phone.waitFor("Ann's line chosen", () -> MainCanvas.sceneController.channelSelection[0] == 1);
        act('1');
        type("psst");
        assertEquals("chatfb 1 Ann psst", phone.sent("chatfb"));
        act('2');
        assertEquals("chatfb 2 Ann", phone.sent("chatfb"));
        act('3');
        assertEquals("chatfb 3 13", phone.sent("chatfb"));
    }
}
