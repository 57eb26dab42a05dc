/*
 * Drives the stack of list panels from the main menu through a logged-in phone. A (g:b) shop goes
 * back silently to the main menu, a (g:c) quest menu sends its prefix with "?" and then shows the
 * main menu again, and a server <pop> line drops the shop. Each step waits for the top panel by
 * its prefix, because panels appear on the run loop after serve returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The back stack of list panels, (g:c) levels and the server's <pop>. */
public class MenuBackStackTest extends PhoneTest {
    private static final String MAIN = "<menu(g:a)(x:m )>主菜单|[1]商店|[2]任务";
    @Test
    public void backReshowsTheStackedMenuAndAsksOnEvenLevels() throws Exception {
        phone = Phone.loggedIn();
        phone.serve(MAIN);
        shown("m ");
        phone.key('1');
        assertEquals("m 1", phone.sent("m "));
        phone.serve("<menu(g:b)(x:s )>商店|[x]剑|[y]盾");
        shown("s ");
        phone.key(Phone.RIGHT_SOFT);
        shown("m ");

        phone.key('2');
        assertEquals("m 2", phone.sent("m "));
        phone.serve("<menu(g:c)(x:t )>任务|[q1]送信");
        shown("t ");
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("t ?", phone.sent("t "));
        shown("m ");

        phone.key('1');
        phone.serve("<menu(g:b)(x:s )>商店|[x]剑|[y]盾");
        shown("s ");
        phone.key('2');
        assertEquals("s y", phone.sent("s "));
        phone.serve("<pop>b");
        shown("m ");
        // Exactly one stacked panel shows that <pop> removed the shop and left the main menu,
        // rather than pushing another copy of it.
        assertEquals(1, MainCanvas.sceneController.screenStack.size());
    }

    private void shown(String prefix) throws InterruptedException {
        phone.waitFor("the menu " + prefix, () -> phone.topPanel() instanceof MenuView && prefix.equals(((MenuView) phone.topPanel()).prefix));
    }
}
