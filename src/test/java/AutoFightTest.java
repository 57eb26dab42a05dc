/*
 * Checks that one auto-fight flag covers both map and battle. Turning it on with "<r>auto 1" on
 * the map hides the battle command menu. Pressing '9', or picking the fourth menu command, sends
 * "f9" and clears the flag. A long press of '*' turns star mode on without changing the display
 * mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Auto fight is one flag for the map and the battle; a long '*' toggles the battle's star mode. */
public class AutoFightTest extends PhoneTest {
    @Test
    public void autoFightAndStarMode() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<r>auto 1");                                      // on the map
        phone.waitFor("auto fight on", () -> MainCanvas.autoFight);
        BattleScreen battle = phone.openBattle();
        assertEquals("no menu in auto fight", (byte) -1, Phone.field(battle, "menuCursor"));
        phone.press('9');                                              // auto off
        assertEquals("f9", phone.sent("f9"));
        assertFalse(MainCanvas.autoFight);

        phone.serve("<r>fmenu");
        phone.waitFor("the command menu", () -> (Byte) Phone.fieldOrFail(battle, "menuCursor") == 0);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // the auto command
        assertEquals("f9", phone.sent("f9"));
        phone.serve("<r>auto 1\n<r>cnt");
        phone.waitFor("auto fight on, the menu gone", () -> MainCanvas.autoFight && (Byte) Phone.fieldOrFail(battle, "menuCursor") == -1);

        // 42 is the key code of '*'; the release comes only after star mode is seen, so the press
        // counts as long.
        Phone.display().keyPressed(42);                                // a long '*'
        phone.waitFor("star mode", () -> BattleScreen.starMode);
        Phone.display().keyReleased(42);
        // Gives the release time to be handled before the display mode is checked.
        Thread.sleep(300);
        assertEquals("a long press is no short one", (byte) 0, Phone.field(BattleScreen.class, "displayMode"));
        assertTrue(BattleScreen.starMode);
    }
}
