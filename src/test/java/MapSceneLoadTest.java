/*
 * Serves a scene whose map file the client lacks and checks that the client asks for it, takes it
 * and answers with #maps. Reloading the same scene then asks for nothing, and the player is still
 * the only person.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A scene whose map the client lacks is asked for, loaded, listed in #maps and kept. */
public class MapSceneLoadTest extends PhoneTest {
    /**
     * The map the scene needs is asked for as town01sj, not by the scene's own name.
     */
    private static final String SCENE = Phone.event(1, "town01mp");
    private static final String PLAYER = Phone.event(4, "me", 10, 0, 1, 3, 3) + "\n<r>walk 1";
    @Test
    public void missingMapIsAskedForThenTakenFromTheCache() throws Exception {
        phone = Phone.loggedIn();
        phone.serve(SCENE);
        phone.sent("#map 60 town01sj");
        phone.serve("!map town01sj src/test/resources/map/town01sj");
        phone.sent("#maps 60 town01sj");
        phone.serve(PLAYER);
        phone.waitFor("the map drawn around the player", () -> Phone.mapField("mapImage") != null);
        // The width read from the loaded map file is 16.
        assertEquals((byte) 16, ((MapScreen) MainCanvas.currentScene).mapWidth);

        phone.serve(SCENE + "\n" + PLAYER + "\n<echo>reloaded");
        phone.sent("reloaded");
        // A timeout of 0 checks that no "#map 60" line has been sent already.
        assertNull(phone.server.awaitClientLine("#map 60", 0));
        // Adding the same player id again leaves one person, not two.
        assertEquals(1, ((java.util.Vector) Phone.mapField("persons")).size());
    }
}
