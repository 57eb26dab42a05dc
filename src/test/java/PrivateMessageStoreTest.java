/*
 * Checks that the private messages the client stores outlast a restart and that deletions are
 * stored too. A restart is a fresh ChatManager that rebuilds its list from the record store. The
 * test serves two stored messages and deletes Tom's conversation from the menu, so Lily's is the
 * only one left. It then restarts, deletes everything, and restarts again to find no entries. The
 * helpers read private fields and gather the text of the shown and queued notes.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Private messages kept in the record store across a restart, deleted one by one or all. */
public class PrivateMessageStoreTest extends PhoneTest {
    /** A restart, as far as the messages go: as the ChatScreen constructor does, a new ChatManager reads its record store. */
    private static ChatManager restart() {
        ChatManager im = new ChatManager();
        im.buildMenuText();
        // The assignment installs the new manager where later key handling and <imshow> look for
        // it, and returns that same instance.
        return MainCanvas.sceneController.imState = im;
    }

    @Test
    public void messagesOutliveARestartUntilDeleted() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<imold(im:100\\u001d77\\u001dLily\\u001dnote1)>hello from Lily",
                "<imold(im:200\\u001d78\\u001dTom\\u001dnote2)>hi from Tom", "<imshow>");
        phone.waitFor("the conversations", () -> Phone.shows(phone.topPanel(), "4.{nb} Tom[note2](1)"));
        phone.key('4');
        phone.waitFor("what to do", () -> ((MenuView) phone.topPanel()).subMenu != null);
        // Four DOWN presses and FIRE pick the fifth action of Tom's submenu; the wait below shows
        // it deleted him, since the list shrinks to three items with Lily at 3.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("Tom's deleted", () -> Phone.shows(phone.topPanel(), "3.{nb} Lily[note1](1)") && ((MenuView) phone.topPanel()).items.size() == 3);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the conversations closed", () -> phone.topPanel() == null);

        ChatManager im = restart();
        // Only Lily's message is left, so the unread count read back from the store is 1.
        assertEquals(1, im.unreadTotal);
        phone.serve("<imshow>");
        phone.waitFor("Lily's message after the restart", () -> Phone.shows(phone.topPanel(), "3.{nb} Lily[note1](1)") && phone.topPanel() != null
                && ((MenuView) phone.topPanel()).items.size() == 3);
        phone.key('2');
        // Key '2' on the conversation list asks for confirmation, seen as mode 2; LEFT_SOFT
        // accepts it.
        phone.waitFor("are you sure", () -> phone.topPanel() instanceof MenuView && ((MenuView) phone.topPanel()).mode == 2);
        phone.key(Phone.LEFT_SOFT);
        // im is the manager that restart() installed, so its entries emptying shows the delete-all
        // reached the live instance.
        phone.waitFor("all deleted", () -> ((Vector) field(im, "entries")).isEmpty());

        phone.serve("<imshow>");
        phone.waitFor("the note", () -> note(MainCanvas.sceneController).contains("目前没有私聊消息"));
        // A second restart reads the store again, so an empty list here means the deletion was
        // written and not just cleared in memory.
        assertEquals(0, ((Vector) field(restart(), "entries")).size());
    }

    /**
     * Joins the source of the current message and of every queued MenuItem, so the expected text
     * is found whether it is on screen or still waiting; a null current message counts as empty.
     */
    private static String note(ChatScreen chat) {
        MenuItem shown = chat.currentMessage;
        StringBuilder text = new StringBuilder(shown == null ? "" : shown.source);
        for (Object queued : chat.messageQueue) {
            text.append(((MenuItem) queued).source);
        }
        return text.toString();
    }

    /**
     * Wraps the checked exception of Phone.field in an AssertionError so the helper can be called
     * inside waitFor lambdas.
     */
    private static Object field(Object target, String name) {
        try {
            return Phone.field(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
