/*
 * With monster set and a killcycle of 1 second, a step sends "kill". After killcycle is raised to
 * 600 seconds, the next step sends none.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** With <r>monster set, a step sends "kill", at most once per <r>killcycle seconds. */
public class RandomEncounterTest extends PhoneTest {
    @Test
    public void stepsSendKillAtTheKillcyclePace() throws Exception {
        phone = Phone.onMap();
        phone.serve("<r>monster 1\n<r>killcycle 1\n<echo>set");
        // Waiting for the echoed "set" makes sure both settings were handled before the key press.
        phone.sent("set");
        phone.key(Phone.DOWN);
        phone.sent("#2");
        phone.sent("kill");
        phone.waitFor("a step down", () -> ((GameChannel) Phone.mapField("player")).y == 8);
        phone.serve("<r>killcycle 600\n<echo>set");
        phone.sent("set");
        phone.key(Phone.DOWN);
        phone.sent("#2");
        // The echo is served after the step, so any kill the step caused is already among the
        // received lines. A timeout of 0 makes awaitClientLine look only at those and not wait.
        phone.serve("<echo>stepped");
        phone.sent("stepped");
        assertNull(phone.server.awaitClientLine("kill", 0));
    }
}
