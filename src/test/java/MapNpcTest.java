/*
 * Places an NPC below the player with a served event and a menu line, then walks into it; the
 * first time its menu shows and fire sends the chosen entry. Once its npc line holds only z, a
 * walk into it sends "o 1 1001" instead. A hotspot event then makes a step send "t l 2001" and
 * pause the game.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking into an NPC shows its <r>npc menu or sends "o 1 ID"; a hotspot sends "t l N". */
public class MapNpcTest extends PhoneTest {
    @Test
    public void touchingAnNpcOrAHotspotReachesTheServer() throws Exception {
        phone = Phone.onMap();
        phone.serve(Phone.event(4, "Bob", 20, 0, 1001, 3, 5) + "\n<r>npc 1001:a;[buy]Buy");
        phone.key(Phone.DOWN);
        // The move down is sent as #2.
        phone.sent("#2");
        phone.waitFor("a step down", () -> ((GameChannel) Phone.mapField("player")).y == 8);
        phone.key(Phone.DOWN);
        phone.waitFor("Bob's menu", () -> phone.topPanel() instanceof MenuView);
        phone.key(Phone.FIRE);
        phone.sent("npc 1001 a");

        // The <echo>z reply confirms that the new npc line was read before the next step.
        phone.serve("<r>npc 1001:z\n<echo>z");
        phone.sent("z");
        phone.key(Phone.DOWN);
        phone.sent("o 1 1001");

        phone.serve(Phone.event(29, 3, 4, 2001) + "\n<cnt>");
        phone.key(Phone.DOWN);
        phone.sent("t l 2001");
        assertTrue(MainCanvas.paused);
    }
}
