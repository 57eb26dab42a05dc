/*
 * Builds a 16x16 map file, loads it, and runs a short story with <a> lines whose end moves the
 * player and the camera. It then forces a new map image and compares its pixels with the image
 * left after the story. Equality shows the redraw at story end already drew the whole map.
 */
import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** When a story ends, the camera jumps back to the player on both axes; the map is redrawn whole. */
public class StoryEndRedrawTest extends PhoneTest {
    @Test
    public void mapAfterTheDiagonalJumpBackIsTheFullyDrawnOne() throws Exception {
        // Size: 20 header bytes, 4 bytes for each of the 256 tiles, and 3 trailing bytes, 1047 in
        // all.
        byte[] map = new byte[20 + 16 * 16 * 4 + 3];          // 16x16, every tile frame ref 0 = cell 9 of /d/00.dat
        map[6] = 1;
        // Stores the length without the 3 trailing bytes, low byte first: 1044 is 0x0414, so 0x14
        // goes here and 0x04 below.
        map[8] = (byte) (map.length - 3);
        map[9] = (byte) ((map.length - 3) >> 8);
        // Width and height are both 16.
        map[18] = map[19] = 16;
        for (int i = 20; i < map.length - 3; i += 4) {
            map[i] = 0x0F;
            map[i + 2] = (byte) 0xFF;
            map[i + 3] = 0x0F;
        }
        map[map.length - 2] = 9;
        File file = File.createTempFile("field03sj", null);
        file.deleteOnExit();
        Files.write(file.toPath(), map);
        phone = Phone.loggedIn();
        phone.serve("!map field03sj " + file + "\n" + Phone.event(1, "field03mp") + "\n"
                + Phone.event(4, "me", 10, 0, 1, 8, 6) + "\n<r>walk 1");
        // The client asks for the map by the key that !map served it under.
        phone.sent("#maps 60 field03sj");
        phone.serve("<a>p 22\n<a>w 10\n<a>z 4 2 0\n<a>w 10");
        phone.sent("storyend");
        GameChannel me = (GameChannel) Phone.mapField("player");
        int frame = MainCanvas.frameCounter;
        // Waits for the player to reach y 16 and for at least six more frames, so the camera has
        // stopped moving.
        phone.waitFor("the player and the camera at rest", () -> me.y == 16 && MainCanvas.frameCounter > frame + 5);
        int[] afterStory = pixels(Phone.mapField("mapImage"));
        Object before = Phone.mapField("mapImage");
        // The served event replaces mapImage; the wait below detects the new object by identity.
        phone.serve(Phone.event(7, 1, 8, 8, 0, 0, 0));
        phone.waitFor("the map drawn anew", () -> Phone.mapField("mapImage") != before);
        assertArrayEquals(pixels(Phone.mapField("mapImage")), afterStory);
    }

    /**
     * Unwraps the emulator's mutable image to its BufferedImage and reads every ARGB value row by
     * row.
     */
    private static int[] pixels(Object image) {
        BufferedImage b = (BufferedImage) ((J2SEMutableImage) (Image) image).getImage();
        return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
    }
}
