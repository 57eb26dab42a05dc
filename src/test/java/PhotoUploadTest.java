/*
 * Checks the <photo> flow from snapshot to upload, on a logged-in phone that has stored an account
 * by <newacc>. The camera form's 拍照 command leads to a name form, a name of three chars is
 * refused, and a longer one leads to a network form. Picking index 1 and 发送 upload the picture,
 * and the test server prints one W> line for the web request and one P> line for the fields. A
 * second run serves a photo URL with no path and expects the POST to go to "/". Each run ends with
 * a note whose text contains 照片发送成功.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** <photo> takes a camera snapshot, asks a name (4+ chars) and a network, and uploads it by network B, also to a photo URL without a path. */
public class PhotoUploadTest extends PhoneTest {
    @Test
    public void photoIsNamedAndUploadedDirectly() throws Exception {
        phone = Phone.loggedIn();
        // The P> lines below expect the user and password from this account, so the test waits for
        // the "pwd" record before taking a photo.
        phone.serve("<newacc>hero:secret");
        phone.waitFor("the account", () -> MainCanvas.getRecord("pwd") != null);
        // Capturing starts before the first snapshot so that its W> and P> lines are kept.
        phone.keepPrinted();
        snapshot();
        ((TextField) form().get(0)).setString("cat");
        command("\u786e\u5b9a");                                   // 确定
        // "cat" has three chars, so the form stays up with a first label that starts with the
        // refusal text.
        phone.waitFor("the name refused", () -> form() != null && form().get(0).getLabel().startsWith("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed"));
        sendByNetworkB("kitty");
        // The byte count changes with the picture, so "(123 bytes)" is cut down to "(" before
        // comparing.
        assertEquals("W> POST http://127.0.0.1:18081/photo (", phone.printed("W> ").replaceAll("\\(\\d+ bytes\\)", "("));
        // The trailing "N bytes 160x120" is removed; if the picture were any other size the regex
        // would not match and the assert would fail.
        assertEquals("P> user=hero password=secret name=kitty png=", phone.printed("P> ").replaceAll("\\d+ bytes 160x120$", ""));
        // Waiting for loadingTicks < 0 means the upload's loading state has ended before the note
        // is read.
        phone.waitFor("the game screen", () -> Phone.current() instanceof MainCanvas && MainCanvas.loadingTicks < 0);
        phone.waitFor("the success note", () -> phone.topPanel() instanceof MenuView);
        assertTrue(text((MenuView) phone.topPanel()).contains("\u7167\u7247\u53d1\u9001\u6210\u529f"));   // 照片发送成功

        // '5' closes the success note, so the next note found is the second upload's.
        phone.key('5');                                            // a photo URL with no path after the host
        phone.waitFor("the note closed", () -> phone.topPanel() == null);
        // A new buffer drops the first upload's lines, so printed() cannot return them again.
        phone.keepPrinted();
        // The photo URL now has only scheme, host and port; the expected POST path "/" is checked
        // two lines down.
        phone.serve("<cache>photo:http://127.0.0.1:18081");
        snapshot();
        sendByNetworkB("puppy");
        assertEquals("W> POST http://127.0.0.1:18081/ (", phone.printed("W> ").replaceAll("\\(\\d+ bytes\\)", "("));
        assertEquals("P> user=hero password=secret name=puppy png=", phone.printed("P> ").replaceAll("\\d+ bytes 160x120$", ""));
        phone.waitFor("the success note, loading ended", () -> phone.topPanel() instanceof MenuView && MainCanvas.loadingTicks < 0
                && text((MenuView) phone.topPanel()).contains("\u7167\u7247\u53d1\u9001\u6210\u529f"));
    }

    /** Serves <photo>, takes the camera's snapshot (拍照) and waits for the name form. */
    private void snapshot() throws InterruptedException {
        phone.serve("<photo>");
        // The camera form's first item is an ImageItem, which tells it apart from the name form
        // whose first item is a TextField.
        phone.waitFor("the camera form", () -> form() != null && form().get(0) instanceof ImageItem);
        command("\u62cd\u7167");
        phone.waitFor("the name form", () -> form() != null && form().get(0) instanceof TextField);
    }

    /** Names the photo (确定), picks 网络B and presses 发送. */
    private void sendByNetworkB(String name) throws InterruptedException {
        ((TextField) form().get(0)).setString(name);
        command("\u786e\u5b9a");
        phone.waitFor("the network form", () -> form() != null && form().get(0) instanceof ChoiceGroup);
        // DOWN then FIRE selects index 1 of the ChoiceGroup, as the next line asserts.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(1, ((ChoiceGroup) form().get(0)).getSelectedIndex());
        command("\u53d1\u9001");
    }

    /**
     * Returns null while a canvas or TextBox is current, so the waits above can poll it without
     * casting.
     */
    private static Form form() {
        return Phone.current() instanceof Form ? (Form) Phone.current() : null;
    }

    /** Presses the soft key the emulator gave the command of that label. */
    private static void command(String label) throws InterruptedException {
        // The press goes through the emulator's input method on the soft button that holds the
        // command, as a keypad press would.
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) b).getCommand();
            // Only the first soft button carrying the label is pressed; the method returns right
            // after it.
            if (c != null && label.equals(c.getLabel())) {
                im.buttonPressed((J2SEButton) b, '\0');
                im.buttonReleased((J2SEButton) b, '\0');
                // The pause gives the MIDlet time to handle the command before the caller polls
                // for the next form.
                Thread.sleep(200);
                return;
            }
        }
        // No soft button showing the label means the expected form or command is not up.
        throw new AssertionError("no soft key for " + label);
    }

    /**
     * Joins the raw sources of all items, so a contains check finds text in any item of the note.
     */
    private static String text(MenuView panel) {
        StringBuilder b = new StringBuilder();
        for (Object item : panel.items) {
            b.append(((MenuItem) item).source);
        }
        return b.toString();
    }
}
