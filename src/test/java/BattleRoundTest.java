import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** A round's `<r>act` script plays; code 9 ends it, sends `eft` and brings the menu back. */
public class BattleRoundTest extends PhoneTest {
    @Test
    public void actionsPlayAndTheRoundEnds() throws Exception {
        phone = Phone.loggedIn();
        BattleScreen battle = phone.openBattle();
        phone.serve("<r>act0,0,1,-25|0,Take this!|1,Slash,\n"             // the hero steps forward: damage, speech, banner
            + "<r>act2,5,1001,boom\\u0015$1_00AA$1_01AA,-12,Grr,\n"     // the wolf: a sprite script stored as "boom"
            + "<r>lm 1001,30,40\n<r>act9,30");
        Vector effects = (Vector) Phone.field(battle, "effects");
        phone.waitFor("the hero's damage and speech", () -> labels(effects).contains("-25") && labels(effects).contains("Take this!"));
        assertEquals(30, ((GameChannel) Phone.creatures().elementAt(1)).hpPercent);
        assertEquals("eft boom,", phone.sent("eft"));
        phone.waitFor("the command menu again", () -> (Byte) Phone.fieldOrFail(battle, "menuCursor") == 0);
    }

    private static String labels(Vector effects) {
        StringBuilder all = new StringBuilder();
        for (Object effect : effects.toArray()) {
            all.append(((Effect) effect).label).append('\n');
        }
        return all.toString();
    }
}
