/*
 * Turns the world channel off in the channel settings and checks the per-channel records. It then
 * checks that an off channel's lines skip the hint bar but stay in the channel log. Finally it
 * drops the in-memory records and reloads them, to show the setting comes back from the record
 * store. Served lines and key presses drive the phone, and waitFor polls until each state shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** A channel turned off in the channel settings stays off, in the record store and after a restart. */
public class ChannelSettingTest extends PhoneTest {
    /**
     * Three name,code pairs joined by '|': index 1, 世界 with code w, is the one switched off.
     */
    private static final String CHANNELS = "<channel>全部,a|世界,w|队伍,t";

    @Test
    public void aChannelTurnedOffIsSavedAndReadBackAfterARestart() throws Exception {
        phone = Phone.loggedIn();
        phone.serve(CHANNELS, "<cachX>channelSet");
        phone.waitFor("the channel settings", () -> Phone.shows(phone.topPanel(), "2.世界(开)"));
        phone.key('2');
        phone.waitFor("on / off", () -> ((MenuView) phone.topPanel()).subMenu != null);
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitFor("the settings again", () -> Phone.shows(phone.topPanel(), "2.世界(关)"));
        // The record suffix matches the channelOpen index: 1 is 世界, now "0", and 2 is 队伍, still
        // "1".
        assertEquals("0", MainCanvas.getRecord("channelopen1"));
        assertEquals("1", MainCanvas.getRecord("channelopen2"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the settings closed", () -> phone.topPanel() == null);

        phone.serve("<msg(chnl:w)>quiet world", "<msg(chnl:t)>team talk");
        MenuView hintBar = (MenuView) Phone.field(MainCanvas.sceneController, "hintPanel");
        phone.waitFor("the hint bar", () -> Phone.shows(hintBar, "team talk"));
        // The world line is kept out of the hint bar, yet the next line finds it in the channel
        // log.
        assertFalse(Phone.shows(hintBar, "quiet world"));
        assertTrue(Phone.shows((MenuView) Phone.field(MainCanvas.sceneController, "channelPanel"), "quiet world"));

        // A restart, as far as the records go: the program's copy is dropped and read back from its record store.
        java.lang.reflect.Field records = MainCanvas.class.getDeclaredField("prefRecords");
        records.setAccessible(true);
        // With the vector replaced and channelOpen nulled, nothing cached is left, so loadRecords
        // has to read the record store.
        records.set(null, new Vector());
        MainCanvas.channelOpen = null;
        MainCanvas.loadRecords();
        // Serving the channel list again rebuilds channelOpen from the reloaded records, and the
        // wait lasts until slot 1 reads false.
        phone.serve(CHANNELS);
        phone.waitFor("the channels read back", () -> MainCanvas.channelOpen != null && !MainCanvas.channelOpen[1]);
        assertTrue(MainCanvas.channelOpen[0] && MainCanvas.channelOpen[2]);
        assertTrue(MainCanvas.getSecondaryRecord("channelSet").contains("世界(关)"));
    }
}
