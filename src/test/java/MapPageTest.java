/*
 * Opens the map page from a served <mp> line with three places and moves its selection right to
 * place 1. '*' then opens the place list, and one down plus fire chooses 港口. The sent line is the
 * (x:) prefix plus the place's bracketed code, and the page is gone afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The map page: arrows move the mark, '*' opens the place list, whose choice ("map go N") is sent. */
public class MapPageTest extends PhoneTest {
    @Test
    public void placeChosenFromTheListIsSentWithThePrefix() throws Exception {
        phone = Phone.loggedIn();
        // Each place reads [code]name,x,y, and "goto " is the prefix of the sent choice.
        phone.serve("<pilot>menu:目的地", "<mp>(x:goto )世界地图|[town]新手村,40,60|[city]主城,120,100|[port]港口,80,150");
        phone.waitFor("the map page", () -> phone.topPanel() instanceof MapPage);
        MapPage page = (MapPage) phone.topPanel();
        phone.key(Phone.RIGHT);
        assertEquals(1, Phone.field(page, "selected"));

        phone.key('*');
        phone.waitFor("the place list", () -> page.subMenu && list(page) != null);
        phone.keys(Phone.DOWN, Phone.FIRE);                        // 港口
        assertEquals("goto port", phone.sent("goto"));
        assertNull(phone.topPanel());
        // The controller's mapPage reference is cleared along with the top panel.
        assertNull(MainCanvas.sceneController.mapPage);
    }

    private static Object list(MapPage page) {
        // Reflection failures are rethrown as AssertionError, so the helper can run inside
        // waitFor's lambda.
        try {
            return Phone.field(page, "list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
