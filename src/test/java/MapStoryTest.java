/*
 * Serves two story scripts of <a> lines and follows them through. A person is created and moved, a
 * text shows and is closed, and the camera moves to a tile. Then storyend with the script's word
 * is sent and the camera returns to the player. In the second script the text has wait 0, so it
 * stays until a key closes it, however many frames pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** A story script adds and moves a person, shows text (wait 0: until closed), moves the camera and ends with storyend. */
public class MapStoryTest extends PhoneTest {
    @Test
    public void storyRunsToItsEnd() throws Exception {
        phone = Phone.onMap();
        phone.serve("<a>c Ann 40 0 2 1 1\n<a>m 2 888\n<a>s 200 <pmg>Once upon a time\n<a>f 4 12 3\n<a>w 30\n<a>n over");
        phone.waitFor("the story's text", () -> phone.topPanel() instanceof MenuView);
        phone.key('5');
        // Tile 12 across gives cameraX 80 here and tile 8 gives 40 below, a difference of 10 per
        // tile.
        phone.waitFor("the camera on tile 12,3", () -> Integer.valueOf(80).equals(Phone.mapField("cameraX")));
        phone.sent("storyend over");
        phone.waitFor("the camera back on the player", () -> Integer.valueOf(0).equals(Phone.mapField("cameraX")));
        GameChannel ann = null;
        for (Object p : (Vector) Phone.mapField("persons")) {
            if (((GameChannel) p).id == 2) {
                ann = (GameChannel) p;
            }
        }
        // Ann, id 2, stands at x 8 once the script has moved her.
        assertEquals(8, ann.x);

        phone.serve("<a>s 0 <pmg>Until you close me\n<a>f 4 8 8\n<a>w 60\n<a>n again");
        phone.waitFor("the talk", () -> phone.topPanel() instanceof MenuView);
        // Takes a frame snapshot, so the check below runs only after ten more frames.
        int frame = MainCanvas.frameCounter;
        phone.waitFor("some frames", () -> MainCanvas.frameCounter > frame + 10);
        assertTrue("the talk of wait 0 is still shown", phone.topPanel() instanceof MenuView);
        phone.key('5');
        phone.waitFor("the camera over tile 8 across", () -> Integer.valueOf(40).equals(Phone.mapField("cameraX")));
        int moved = MainCanvas.frameCounter;
        // cameraY is checked one frame later than cameraX.
        phone.waitFor("a frame more", () -> MainCanvas.frameCounter > moved + 1);
        assertEquals("the camera over tile 8 down", 24, Phone.mapField("cameraY"));
        phone.sent("storyend again");
    }
}
