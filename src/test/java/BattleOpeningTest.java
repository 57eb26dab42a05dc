/*
 * Opens a battle on a logged-in phone and checks the two creatures it places: the hero on side 0
 * and the wolf on side 1, with their names, ids, hit and magic percentages, and their order across
 * the screen. It then checks that the command menu's cursor starts at 0. After a pause it counts
 * the pixels in one screen band that differ from a background sample, to show that a command label
 * is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** `<r>person` lines place both sides with their hit points; `<r>fight` shows the command menu. */
public class BattleOpeningTest extends PhoneTest {
    @Test
    public void personsTakeTheirSidesAndFightShowsTheCommandMenu() throws Exception {
        phone = Phone.loggedIn();
        BattleScreen battle = phone.openBattle();
        GameChannel hero = (GameChannel) Phone.creatures().elementAt(0);
        GameChannel wolf = (GameChannel) Phone.creatures().elementAt(1);
        assertEquals("Hero", hero.names[0]);
        assertEquals(0, hero.side);
        assertEquals(100, hero.hpPercent);
        assertEquals(80, hero.mpPercent);
        assertEquals(1001, wolf.id);
        assertEquals(1, wolf.side);
        assertEquals(60, wolf.hpPercent);
        assertTrue("the wolf stands right of the hero", wolf.x > hero.x);
        assertEquals((byte) 0, Phone.field(battle, "menuCursor"));
        // The pause lets the screen repaint before it is sampled.
        Thread.sleep(300);
        assertTrue("the label of the chosen command (普通攻击) is drawn", labelPixels(Phone.screen()) > 20);
    }

    /** Pixels other than the background's in the label's band (y 50..64, around the centre). */
    private static int labelPixels(BufferedImage screen) {
        int n = 0;
        for (int y = 50; y < 64; y++) {
            for (int x = 50; x < 126; x++) {
                // Pixel (5, 40) serves as the background colour, and each differing pixel in the
                // 76x14 band counts once, so n runs from 0 to 1064.
                n += screen.getRGB(x, y) != screen.getRGB(5, 40) ? 1 : 0;
            }
        }
        return n;
    }
}
