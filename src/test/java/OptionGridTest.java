import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The option grid moves between cells and sends the cell's action, or ? on back; a tall grid marks that it scrolls. */
public class OptionGridTest extends PhoneTest {
    /**
     * cells:2*3 with / ending a row: a b c, then d, an empty cell, and f. So DOWN, RIGHT, RIGHT
     * ends on f.
     */
    private static final String GRID = "<table(cells:2*3)(x:pick )>选一个|[a]甲|[b]乙|[c]丙/|[d]丁||[f]己";
    @Test
    public void chosenCellSendsItsAction() throws Exception {
        phone = Phone.loggedIn();
        show();
        phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("pick f", phone.sent("pick "));
        assertNull(phone.topPanel());

        show();
        // From the first cell, 6 moves to b and 5 chooses it.
        phone.keys('6', '5');
        assertEquals("pick b", phone.sent("pick "));

        show();
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("pick ?", phone.sent("pick "));

        StringBuilder tall = new StringBuilder("<table(cells:20*1)(x:pick )>"); // more rows than fit above the soft keys
        for (int i = 1; i <= 20; i++) {
            tall.append(i == 1 ? "|[" : "/|[").append(i).append(']').append(i);
        }
        phone.serve(tall.toString());
        // Twenty rows cannot all fit above the soft keys, so the marker must be drawn.
        phone.waitFor("the scroll-down marker", OptionGridTest::scrollDownMarker);
    }

    /** Whether the scroll-down marker (the white dot drawn at x 166, y 175..178) shows. */
    private static boolean scrollDownMarker() {
        java.awt.image.BufferedImage shot = Phone.screen();
        // Searches a 9 by 11 pixel box that starts at the marker, so a small shift in where it is
        // drawn still counts.
        for (int y = 175; y < 186; y++) {
            for (int x = 166; x < 175; x++) {
                if ((shot.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    private void show() throws InterruptedException {
        phone.serve(GRID);
        phone.waitFor("the grid", () -> phone.topPanel() instanceof OptionGrid);
    }
}
