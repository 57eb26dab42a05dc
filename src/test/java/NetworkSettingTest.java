/*
 * Checks that the connection mode picked from cover item 3 is written to the file record store and
 * read back by a second JVM. The test clears the kept records, moves the selection from index 2 to
 * index 1 and waits until record "setting" holds "1". It then stops the phone and runs this
 * class's main in a child process, which prints the mode and the selected index after the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Cover item 3, the connection modes; the choice is saved and still chosen after a restart. */
public class NetworkSettingTest extends PhoneTest {
    @Test
    public void theChosenModeIsSavedAndStillChosenAfterARestart() throws Exception {
        // Clearing first makes index 2 the selection at the start, whatever an earlier run saved.
        Phone.clearKeptRecords();
        phone = coverWithNetworkMenu();
        assertEquals(2, ((MenuView) phone.topPanel()).selectedIndex);   // 高速1, the default
        phone.keys(Phone.UP, Phone.FIRE);                                // 网络B
        phone.waitFor("the saved choice", () -> "1".equals(MainCanvas.getRecord("setting")));
        phone.stop();
        phone = null;

        // The child gets the same class path and user.home, so the emulator's file record store
        // under user.home is the one this run wrote.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Duser.home=" + System.getProperty("user.home"), NetworkSettingTest.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(restart.getInputStream().readAllBytes(), "UTF-8");
        // Passing the child's output as the message makes it appear when the exit code or the
        // printed line is wrong.
        assertEquals(output, 0, restart.waitFor());
        assertTrue(output, output.contains("after restart: mode 1, selected 1"));
    }

    /** The restart: a new JVM starts Heart on the same record store and opens the network menu. */
    public static void main(String[] args) throws Exception {
        Phone phone = coverWithNetworkMenu();
        System.out.println("after restart: mode " + MainCanvas.networkSetting + ", selected " + ((MenuView) phone.topPanel()).selectedIndex);
        System.exit(0);
    }

    private static Phone coverWithNetworkMenu() throws Exception {
        Phone phone = Phone.startKeepingRecords("Heart");
        phone.waitFor("cover menu", () -> MainCanvas.currentScene instanceof ConnectionMenu && MainCanvas.frameCounter > 5);
        // Three DOWNs from the first cover item reach item 3.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the network menu", () -> phone.topPanel() instanceof MenuView);
        return phone;
    }
}
