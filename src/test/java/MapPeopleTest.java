import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The server adds, renames, reclothes, places and removes people; a missing sprite is fetched; an NPC keeps one name, a top-bit id a colour. */
public class MapPeopleTest extends PhoneTest {
    @Test
    public void peopleComeChangeMoveAndGo() throws Exception {
        phone = Phone.onMap();
        phone.serve(Phone.event(4, "Bob", 990, 0, 2, 5, 3));
        phone.sent("#ch 60 99");
        phone.serve("!sprite 99 src/main/resources/2");
        phone.sent("#chs 99");
        phone.serve(Phone.event(13, 2, "Robert\u001fHello") + "\n" + Phone.event(19, 2, 20) + "\n"
                + Phone.event(7, 2, 12, 12, 0, 0, 2) + "\n<r>walk 2\n"
                + Phone.event(4, "Ann", 20, 0, 1001, 8, 8) + "\n" + Phone.event(13, 1001, "Annie\u001dAnn") + "\n"
                + Phone.event(4, "Eve", 10, 0, 0xA005, 4, 4) + "\n" + Phone.event(6, 1));
        phone.waitFor("the first person gone", () -> person(1) == null);
        GameChannel bob = person(2);
        assertEquals("Robert", bob.names[0]);
        assertEquals("2", bob.spriteName);
        assertEquals(12, bob.tileX);
        assertEquals(12, bob.tileY);
        assertEquals(80, Phone.mapField("cameraX"));
        assertEquals(48, Phone.mapField("cameraY"));
        assertArrayEquals(new String[] {"Annie"}, person(1001).names);        // an NPC holds one name
        assertEquals(0x00ffff, person(0xA005 & 0xfff).nameColors[0]);         // colour 2 of the table: (0xA005 >> 12) & 7
    }

    private static GameChannel person(int id) {
        for (Object p : (Vector) Phone.mapField("persons")) {
            if (((GameChannel) p).id == id) {
                return (GameChannel) p;
            }
        }
        return null;
    }
}
