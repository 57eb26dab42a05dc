import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** The MIDlet in the headless emulator, with keys and the stand-in server, as the tests drive it. */
public final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final StandInServer server;

    private Phone(StandInServer server) {
        this.server = server;
    }

    /** Starts the stand-in server on the ports of the default records, then the MIDlet. */
    static Phone start(String midlet) throws Exception {
        StandInServer server = new StandInServer(18080, 18081);
        server.start();
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208", midlet});
        return new Phone(server);
    }

    /** Starts Heart and waits for the cover menu. */
    static Phone cover() throws Exception {
        Phone phone = start("Heart");
        phone.waitFor("cover menu", () -> MainCanvas.currentScene instanceof ConnectionMenu && MainCanvas.frameCounter > 5);
        return phone;
    }

    /** Starts Heart and enters as new (cover item 0) through the first-run probe and the connection dialog. */
    static Phone loggedIn() throws Exception {
        Phone phone = cover();
        phone.serve("!page <ua>finish_0");
        phone.key(FIRE);
        phone.waitFor("the probe's answer", () -> MainCanvas.getRecord("ua_finish") != null);
        phone.key('5');
        phone.key(LEFT_SOFT);
        phone.sent("new");
        phone.serve("<log_suc>", "<cnt>");
        phone.waitFor("the map scene", () -> MainCanvas.currentScene instanceof MapScreen);
        return phone;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases one key, then lets the run loop take it. */
    void key(int code) throws InterruptedException {
        waitFor("input accepted", () -> MainCanvas.loadingTicks < 0 && !MainCanvas.paused);
        display().keyPressed(code);
        Thread.sleep(60);
        display().keyReleased(code);
        Thread.sleep(160);
    }

    void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(60);
        display().pointerReleased(x, y);
        Thread.sleep(160);
    }

    /** Sends server lines (or stand-in directives) to the client. */
    void serve(String... lines) {
        for (String line : lines) {
            server.send(line);
        }
    }

    /** The next line the client sends that starts with prefix. */
    String sent(String prefix) {
        String line = server.awaitClientLine(prefix, 10000);
        if (line == null) {
            throw new AssertionError("the client sent no line starting with " + prefix);
        }
        return line;
    }

    void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The top panel on the chat layer, or null. */
    Object topPanel() {
        java.util.Vector stack = MainCanvas.sceneController.screenStack;
        return stack.isEmpty() ? null : stack.lastElement();
    }

    static BufferedImage screen() {
        NoUiDisplayComponent component = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) component.getDisplayImage()).getImage();
    }

    /** A field of the client that it keeps to itself (static when target is a Class). */
    static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    void stop() throws InterruptedException {
        Thread.sleep(150);
        MainCanvas.stopped = true;
        MainCanvas.updateThread = null;
        Common.dispose();
        server.stop();
    }

    /**
     * Logs in and serves the plainest map (16x16 free tiles, key town01sj, src/test/resources/map) by the 127 push,
     * the scene (type 1, town01mp), the player (type 4: "me", look 10 = sprite 1, facing 0, id 1, tile 3,3) and
     * <r>walk 1; waits until the map is drawn around the player and takes the client's #maps line.
     */
    static Phone onMap() throws Exception {
        Phone phone = loggedIn();
        phone.serve("!map town01sj src/test/resources/map/town01sj\n" + event(1, "town01mp") + "\n"
                + event(4, "me", 10, 0, 1, 3, 3) + "\n<r>walk 1");
        phone.sent("#maps 60 town01sj");
        phone.waitFor("the map drawn around the player", () -> mapField("player") != null && mapField("mapImage") != null);
        return phone;
    }

    /** The !event directive of a map event packet (protocol.md §3.6): a String field is a str, a number a val. */
    static String event(int type, Object... fields) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof String) {
                byte[] b = ((String) f).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                body.write(0x80 + b.length + 1);
                body.write(b, 0, b.length);
                body.write(0);
            } else {
                int v = (Integer) f;
                if (v >= 0 && v < 127) {
                    body.write(v);
                } else {
                    body.write(127);
                    body.write(v);
                    body.write(v >> 8);
                }
            }
        }
        int n = body.size() + 1;
        StringBuilder s = new StringBuilder(String.format("!event %02X %02X %02X", n >> 8, n & 0xFF, type));
        for (byte b : body.toByteArray()) {
            s.append(String.format(" %02X", b));
        }
        return s.toString();
    }

    /** A private field of the current MapScreen, or null. */
    static Object mapField(String name) {
        try {
            return field(MainCanvas.currentScene, name);
        } catch (Exception e) {
            return null;
        }
    }

    interface Condition {
        boolean holds();
    }
}
