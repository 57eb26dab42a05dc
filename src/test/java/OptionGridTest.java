import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Issue 8, job 4: the option grid moves between cells and sends the cell's action, or ? on back. */
public class OptionGridTest extends PhoneTest {
    private static final String GRID = "<table(cells:2*3)(x:pick )>选一个|[a]甲|[b]乙|[c]丙/|[d]丁||[f]己";
    @Test
    public void chosenCellSendsItsAction() throws Exception {
        phone = Phone.loggedIn();
        show();
        phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("pick f", phone.sent("pick "));
        assertNull(phone.topPanel());

        show();
        phone.keys('6', '5');
        assertEquals("pick b", phone.sent("pick "));

        show();
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("pick ?", phone.sent("pick "));
    }

    private void show() throws InterruptedException {
        phone.serve(GRID);
        phone.waitFor("the grid", () -> phone.topPanel() instanceof OptionGrid);
    }
}
