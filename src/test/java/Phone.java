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
    /**
     * Key codes passed to the display for soft keys, FIRE and the arrows; digits are passed as
     * their char codes, such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final StandInServer server;

    private Phone(StandInServer server) {
        this.server = server;
    }

    /** Starts the stand-in server on the ports of the default records, then the MIDlet. */
    static Phone start(String midlet) throws Exception {
        // These ports must match the ones in the MIDlet's default records, or the client would not
        // connect here.
        StandInServer server = new StandInServer(18080, 18081);
        server.start();
        // A 176x208 device. Tap coordinates and pixel checks in the tests assume this size.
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
        Phone phone = enteredAsNew();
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
        // Waits until the canvas takes input (no loading ticks, not paused), so a key is not sent
        // into a screen that ignores it.
        waitFor("input accepted", () -> MainCanvas.loadingTicks < 0 && !MainCanvas.paused);
        display().keyPressed(code);
        // The fixed sleeps give the run loop time to see the key down and then up; press() waits
        // on the canvas state instead.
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
        // Waits up to ten seconds; null means no matching line came.
        String line = server.awaitClientLine(prefix, 10000);
        if (line == null) {
            throw new AssertionError("the client sent no line starting with " + prefix);
        }
        return line;
    }

    void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds, on the test thread, while the MIDlet keeps
        // running.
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
        // A Class target means a static field, which is read with a null instance.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    void stop() throws InterruptedException {
        // The client's run loop and link are stopped before the emulator is disposed and the
        // server closed.
        Thread.sleep(150);
        MainCanvas.stopped = true;
        MainCanvas.serverLink = null;
        Common.dispose();
        server.stop();
    }

    /** Like start, on the emulator's file record store (under user.home), which a later start reads again. */
    static Phone startKeepingRecords(String midlet) throws Exception {
        StandInServer server = new StandInServer(18080, 18081);
        server.start();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "176", "208", midlet});
        return new Phone(server);
    }

    /** Deletes the record stores the file store kept from earlier runs. */
    static void clearKeptRecords() {
        // The kept stores sit in suite-null under the emulator's config path. A missing folder
        // gives null, which the loop allows.
        java.io.File[] stores = new java.io.File(org.microemu.app.Config.getConfigPath(), "suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
    }

    private static final java.util.concurrent.BlockingQueue<String> requests = new java.util.concurrent.LinkedBlockingQueue<>();

    static {
        // Registered once per JVM. The emulator reports a platformRequest as a message, and the
        // text after this prefix is queued as the URL.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
            String prefix = "the following URL: ";
            if (text != null && text.contains(prefix)) {
                requests.add(text.substring(text.indexOf(prefix) + prefix.length()));
            }
        });
    }

    /** The next URL the MIDlet handed to the phone with platformRequest (the emulator reports it as a message). */
    static String platformRequest() throws InterruptedException {
        String url = requests.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        if (url == null) {
            throw new AssertionError("the MIDlet made no platformRequest");
        }
        return url;
    }

    private java.io.ByteArrayOutputStream printed;

    /** From now on keeps what the stand-in prints (W> web requests, P> photo uploads), for printed(). */
    void keepPrinted() {
        printed = new java.io.ByteArrayOutputStream();
        // Autoflush makes each line the server prints visible to printed() at once.
        server.out = new java.io.PrintStream(printed, true, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Waits for a line the stand-in printed since keepPrinted() that starts with prefix. */
    String printed(String prefix) throws InterruptedException {
        // A one-element array lets the lambda hand back its match. The first matching line is
        // kept; later ones are ignored.
        String[] line = new String[1];
        waitFor("the stand-in to print " + prefix, () -> {
            synchronized (server.out) {
                for (String l : new String(printed.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                    if (line[0] == null && l.startsWith(prefix)) line[0] = l;
                }
            }
            return line[0] != null;
        });
        return line[0];
    }

    /** From the map, in one payload: `<r>combat 1`, the player (id 1, team 0) and a wolf (id 1001, team 1), then `<r>fight`. */
    BattleScreen openBattle() throws InterruptedException {
        // All four lines go in one send; the method returns only once both creatures are listed.
        serve("<r>combat 1\n<r>person 0 0 ,Hero,10,1,100,80,0,5,13\n<r>person 1 1 ,Wolf,20,1001,60,40,0,16,13\n<r>fight");
        waitFor("both sides", () -> MainCanvas.currentScene instanceof BattleScreen && creatures().size() == 2);
        return (BattleScreen) MainCanvas.currentScene;
    }

    static java.util.Vector creatures() {
        return (java.util.Vector) fieldOrFail(BattleScreen.class, "creatures");
    }

    /** Presses and releases each key once the run loop has taken the one before (safe on a busy machine; not for '*'). */
    void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            waitFor("input accepted", () -> MainCanvas.loadingTicks < 0 && !MainCanvas.paused);
            display().keyPressed(code);
            // Releases the key only after the run loop has taken it (lastKey back at -1000). No
            // key is lost or merged, however slow the machine.
            waitFor("the key down", () -> MainCanvas.keyHeld);
            waitFor("the key taken", () -> -1000 == (Integer) fieldOrFail(MainCanvas.class, "lastKey"));
            display().keyReleased(code);
            waitFor("the key up", () -> !MainCanvas.keyHeld);
        }
    }

    static Object fieldOrFail(Object target, String name) {
        try {
            return field(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts Heart and enters as new (cover item 0): the probe, its note and the connection dialog; the client has sent "new". */
    static Phone enteredAsNew() throws Exception {
        Phone phone = cover();
        // Served before FIRE chooses cover item 0 and the probe starts.
        phone.serve("!page <ua>finish_0");
        phone.key(FIRE);
        phone.confirmConnection();
        phone.sent("new");
        return phone;
    }

    /** After cover item 0/1: passes the probe's note (if any) and confirms the connection dialog with the left soft key. */
    void confirmConnection() throws InterruptedException {
        for (MenuView panel; ; ) {
            waitFor("the connection dialog", () -> topPanel() instanceof MenuView);
            panel = (MenuView) topPanel();
            if (panel.softKeys != null && "\u001bsetted".equals(panel.softKeys[0])) {
                break;
            }
            key('5');
            MenuView note = panel;
            waitFor("the note closed", () -> topPanel() != note);
        }
        key(LEFT_SOFT);
    }

    /** The device button with this key code (soft keys -6/-7, arrows, FIRE -5, digits, '*', '#'). */
    static org.microemu.device.j2se.J2SEButton button(int keyCode) {
        for (Object b : org.microemu.device.DeviceFactory.getDevice().getButtons()) {
            if (((org.microemu.device.j2se.J2SEButton) b).getKeyCode() == keyCode) {
                return (org.microemu.device.j2se.J2SEButton) b;
            }
        }
        throw new AssertionError("no button with key code " + keyCode);
    }

    /** Presses a device button the way the phone's keypad does (also on a Form or TextBox), with a typed char or '\0'. */
    void pressButton(int keyCode, char typed) throws InterruptedException {
        org.microemu.device.j2se.J2SEInputMethod im = (org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(button(keyCode), typed);
        Thread.sleep(30);
        im.buttonReleased(button(keyCode), typed);
        Thread.sleep(60);
    }

    /** Types text into the focused text field of a form (or a text box), one typed key per char. */
    void type(String text) throws InterruptedException {
        for (char c : text.toCharArray()) {
            // Each char goes through the button with key code 48 ('0'), with the char as the typed
            // text.
            pressButton(48, c);
        }
    }

    /** Presses the soft key that shows the command with this label on the current Form or TextBox. */
    void command(String label) throws InterruptedException {
        // 0 means no soft key shows the label yet, so this waits until one does.
        waitFor("the command " + label, () -> softKey(label) != 0);
        pressButton(softKey(label), '\0');
    }

    private static int softKey(String label) {
        for (Object b : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
            javax.microedition.lcdui.Command c = ((org.microemu.device.impl.SoftButton) b).getCommand();
            if (c != null && label.equals(c.getLabel()) && b instanceof org.microemu.device.j2se.J2SEButton) {
                return ((org.microemu.device.j2se.J2SEButton) b).getKeyCode();
            }
        }
        return 0;
    }

    /**
     * Logs in and serves the plainest map (16x16 free tiles, key town01sj, src/test/resources/map) by the 127 push,
     * the scene (type 1, town01mp), the player (type 4: "me", look 10 = sprite 1, facing 0, id 1, tile 3,3) and
     * <r>walk 1; waits until the map is drawn around the player and takes the client's #maps line.
     */
    static Phone onMap() throws Exception {
        Phone phone = loggedIn();
        phone.placeOnMap();
        return phone;
    }

    /** The rest of onMap, on the map scene that <log_suc> opened. */
    void placeOnMap() throws InterruptedException {
        serve("!map town01sj src/test/resources/map/town01sj\n" + event(1, "town01mp") + "\n"
                + event(4, "me", 10, 0, 1, 3, 3) + "\n<r>walk 1");
        // The client asks for the map with #maps; this also confirms it read the !map line.
        sent("#maps 60 town01sj");
        // pendingEvents must be empty too: only then have the lines held back during loading been
        // taken.
        waitFor("the map drawn around the player, the lines held back while it loaded taken",
                () -> mapField("player") != null && mapField("mapImage") != null && MainCanvas.pendingEvents.isEmpty());
    }

    /** The !event directive of a map event packet: a String field is a str, a number a val. */
    static String event(int type, Object... fields) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof String) {
                byte[] b = ((String) f).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // A string is one length byte (0x80 + bytes + 1), its UTF-8 bytes and a 0. So "me"
                // gives 83 6D 65 00.
                body.write(0x80 + b.length + 1);
                body.write(b, 0, b.length);
                body.write(0);
            } else {
                int v = (Integer) f;
                // Values 0..126 take one byte. Others take 127, then the low and the high byte, so
                // 300 gives 7F 2C 01; bits above 16 are lost.
                if (v >= 0 && v < 127) {
                    body.write(v);
                } else {
                    body.write(127);
                    body.write(v);
                    body.write(v >> 8);
                }
            }
        }
        // The length counts the body plus the type byte and is written high byte first. event(1,
        // "town01mp") gives "!event 00 0B 01 89 ...".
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
            // Any failure, such as no current scene or a scene without that field, reads as null,
            // so waitFor conditions can keep polling.
            return field(MainCanvas.currentScene, name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether a panel holds the line, as its source reads without sub-menu marks and line breaks. */
    static boolean shows(Object panel, String line) {
        if (!(panel instanceof MenuView)) {
            return false;
        }
        for (Object item : ((MenuView) panel).items) {
            if (line.equals(((MenuItem) item).source.replace("\u0018z", "").replace("\u001a", ""))) {
                return true;
            }
        }
        return false;
    }

    interface Condition {
        boolean holds();
    }
}
