import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Attack and a target; the skill, item and pet menus; escape; `r` brings every creature home. */
public class BattleCommandsTest extends PhoneTest {
    private BattleScreen battle;

    @Test
    public void commandsSendTheirLines() throws Exception {
        phone = Phone.loggedIn();
        battle = phone.openBattle();
        // cachX keeps the skill menu under "magic" for the session, and <r>skill magic opens it.
        phone.serve("<cachX>magic:<menu(x:\\u001b)>Skills|[<r>select1 magic 3]Fire",
            "<r>skill magic", "<r>item <menu>Bag|[use 7]Potion", "<r>pets <menu>Pet|[petskill 2]Bite");
        menuShown();
        // The first FIRE picks attack, the second the first enemy, 1001.
        phone.press(Phone.FIRE, Phone.FIRE);                          // attack, the first enemy
        assertEquals("attack 1001", phone.sent("attack"));
        menuShown();
        phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE); // skill (a session record), Fire, the enemy
        assertEquals("magic 3 1001", phone.sent("magic"));
        menuShown();
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE); // item: Potion
        assertEquals("use 7", phone.sent("use"));
        // Served before the menu, so after the player's command the pet gets its own turn.
        phone.serve("<r>ownpet1");
        menuShown();
        phone.press(Phone.LEFT, Phone.FIRE);                          // escape; then the pet's turn
        assertEquals("escape", phone.sent("escape"));
        assertEquals(true, Phone.field(battle, "petMode"));
        phone.press(Phone.RIGHT, Phone.FIRE);                         // the pet's skills
        assertTrue(phone.topPanel() instanceof MenuView);
        phone.press(Phone.FIRE);
        assertEquals("petskill 2", phone.sent("petskill"));

        // Two creatures move, then `r` with no ID sends all of them home.
        phone.serve("<r>actx,0,1,8,8,3,0\n<r>actx,0,1001,12,9,3,0\n<r>actr,10,,5"); // both move away, then `r` for all
        Vector actions = (Vector) Phone.field(battle, "actions");
        // Waits for the queue to fill first, or the empty check could pass before the lines
        // arrive.
        phone.waitFor("the script", () -> !actions.isEmpty());
        phone.waitFor("the script played", () -> actions.isEmpty());
        for (Object each : Phone.creatures()) {                       // every creature home, facing as at the start
            GameChannel creature = (GameChannel) each;
            // Compared as one string, so a failure shows all three values.
            assertEquals(creature.tileX + "," + creature.tileY + "," + creature.homeFacing,
                creature.x + "," + creature.y + "," + creature.facing);
        }
    }

    /** `<r>fmenu`: the command menu, no panel. */
    private void menuShown() throws Exception {
        phone.serve("<r>fmenu");
        // A null top panel means the previous menu panel has closed.
        phone.waitFor("the command menu", () -> (Byte) Phone.fieldOrFail(battle, "menuCursor") == 0 && phone.topPanel() == null);
    }
}
