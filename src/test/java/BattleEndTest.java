/*
 * Checks that "<r>endfight" sends "eft" and leaves no command menu once the round has played out.
 * Then "<r>walk 1" brings back a map scene whose player has id 1, after a minimal map file and two
 * events are served.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** `<r>endfight` ends the battle after the round; `<r>walk ID` returns to the map. */
public class BattleEndTest extends PhoneTest {
    @Test
    public void endfightThenWalkReturnsToTheMap() throws Exception {
        phone = Phone.loggedIn();
        BattleScreen battle = phone.openBattle();
        phone.serve("<r>endfight\n<r>act9,0");
        assertEquals("eft", phone.sent("eft").trim());
        // The frame is captured so the test waits until more than 15 frames have passed.
        int frame = MainCanvas.frameCounter;
        phone.waitFor("a while after the round", () -> MainCanvas.frameCounter > frame + 15);
        assertEquals("no menu after the last round", (byte) -1, Phone.field(battle, "menuCursor"));

        // the plainest map, its scene (type 1), the player (type 4), then <r>walk
        byte[] map = new byte[20 + 12 * 12 * 4];
        map[18] = 12;
        map[19] = 12;
        for (int i = 20; i < map.length; i += 4) {
            map[i] = 0x0F;
            map[i + 1] = map[i + 2] = (byte) 0xFF;
            map[i + 3] = 0x0F;
        }
        // The map is written to disk because "!map" is served a file path.
        File file = new File("target/battle-end-map.bin");
        Files.write(file.toPath(), map);
        phone.serve("!map town01sj " + file.getAbsolutePath(),
            "!event 00 0B 01 89 74 6F 77 6E 30 31 6D 70 00",
            "!event 00 0C 04 85 48 65 72 6F 00 0A 01 01 05 05",
            "<r>walk 1");
        phone.waitFor("the map scene with the player", () -> MainCanvas.currentScene instanceof MapScreen
            && Phone.fieldOrFail(MainCanvas.currentScene, "player") != null);
        GameChannel player = (GameChannel) Phone.field(MainCanvas.currentScene, "player");
        assertEquals(1, player.id);
    }
}
