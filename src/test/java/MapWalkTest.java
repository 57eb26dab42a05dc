import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The player walks by arrow keys and taps, the moves go to the server; packet 5 moves others. Keys and taps before the player is placed do nothing. */
public class MapWalkTest extends PhoneTest {
    @Test
    public void playerWalksByKeysAndTapsAndOthersByPacket5() throws Exception {
        phone = Phone.loggedIn();
        // There is no player before placeOnMap, so this key and this tap must neither move
        // anything nor stop the run loop.
        phone.key(Phone.DOWN);
        phone.tap(120, 72);
        assertTrue("still running with no player yet", Phone.current() instanceof MainCanvas && !MainCanvas.stopped);
        phone.placeOnMap();
        GameChannel me = person(1);
        phone.key(Phone.DOWN);
        phone.sent("#2");
        phone.waitFor("a step down", () -> me.y == 8);
        phone.tap(120, 72);
        phone.sent("#16");
        phone.tap(120, 72);
        phone.sent("#4");
        phone.waitFor("a step right", () -> me.x > 6);

        // Packet 4 adds Ann as id 2, laid out like the player's packet in placeOnMap; packet 5
        // then moves her, and her y is checked once her x arrives.
        phone.serve(Phone.event(4, "Ann", 40, 0, 2, 1, 6) + "\n" + Phone.event(5, 0, 2, 8, 2, 8));
        phone.waitFor("Ann two tiles on", () -> person(2) != null && person(2).x == 6);
        assertEquals(12, person(2).y);
    }

    /**
     * A linear search by id that returns null while that person is not yet in the map's persons
     * list.
     */
    private static GameChannel person(int id) {
        for (Object p : (Vector) Phone.mapField("persons")) {
            if (((GameChannel) p).id == id) {
                return (GameChannel) p;
            }
        }
        return null;
    }
}
