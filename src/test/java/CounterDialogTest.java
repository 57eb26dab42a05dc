/*
 * Opens the add-points dialog from a served line. Up and down move among its counters, and right
 * and left change them. It checks that the points run out and what the left soft key sends, then
 * reopens the dialog to check that the right soft key sends cl. Every key is a short press, so no
 * held-key repeat adds extra steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The counter dialog spends its points with + and −, and sends the counts or cl. */
public class CounterDialogTest extends PhoneTest {
    /**
     * (p:2) gives two points to spend, and (x:addp) is the prefix of the sent line; the 敏捷 row
     * carries a part after $.
     */
    private static final String POINTS = "<addp(x:addp)(p:2)>加点\u001d你还有点数\u001e|[5]力量|[8]体质\u001f|[7]敏捷$闪避更高|[6]智力";
    @Test
    public void countsStayWithinThePointsAndAreSent() throws Exception {
        phone = Phone.loggedIn();
        MenuView dialog = show();
        press(Phone.RIGHT);
        press(Phone.DOWN);
        press(Phone.RIGHT);
        press(Phone.DOWN);
        // The third counter, counted past the fixedCount fixed rows, is the 敏捷 row, and its $ part
        // gives it a detail panel.
        assertNotNull(((MenuItem) dialog.items.elementAt(dialog.fixedCount + 2)).detailPanel);
        press(Phone.RIGHT);
        press(Phone.RIGHT);
        press(Phone.UP);
        press(Phone.UP);
        press(Phone.LEFT);
        press(Phone.DOWN);
        press(Phone.DOWN);
        press(Phone.RIGHT);
        // Both points are spent, and the sent counts below show they ended on the third counter.
        assertEquals(0, dialog.points);
        phone.key(Phone.LEFT_SOFT);
        // The counts are sent in row order after the prefix and a space, each followed by a comma.
        assertEquals("addp 0,0,2,0,", phone.sent("addp"));
        assertNull(phone.topPanel());

        show();
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("cl", phone.sent("cl"));
    }

    private MenuView show() throws Exception {
        phone.serve(POINTS);
        phone.waitFor("the counter dialog", () -> phone.topPanel() instanceof MenuView && ((MenuView) phone.topPanel()).mode == 8);
        return (MenuView) phone.topPanel();
    }

    /** A short press: a held arrow repeats in this dialog. */
    private void press(int code) throws InterruptedException {
        Phone.display().keyPressed(code);
        Phone.display().keyReleased(code);
        // The pause keeps the next press separate from this one.
        Thread.sleep(250);
    }
}
