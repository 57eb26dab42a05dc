/*
 * Stand-in for the phone's camera (JSR-135 "capture://video"), which the served MicroEmulator lacks:
 * a Player with a VideoControl. The viewfinder is a MIDP ImageItem showing a fixed picture; a snapshot
 * is that picture as a real PNG of the width and height asked ("encoding=png&width=W&height=H",
 * default 160x120), written with java.util.zip. Reached through Manager.createPlayer.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

/**
 * A capture Player that is its own VideoControl: start runs prefetch, which runs realize, and once
 * close has been called realize, prefetch, start, stop, setMediaTime, getControl and getSnapshot
 * throw IllegalStateException.
 */
final class CapturePlayer implements Player, VideoControl {
    private static final int VIEW_WIDTH = 160, VIEW_HEIGHT = 120;

    private int state = UNREALIZED;
    private ImageItem view;

    // ---- Player ----

    public void realize() throws MediaException {
        check();
        if (state < REALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        check();
        if (state == STARTED) state = PREFETCHED;
    }

    public void deallocate() {
        if (state == STARTED || state == PREFETCHED) state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    /**
     * Only a closed player is refused and the time is always 0, whereas JSR-135 also throws
     * IllegalStateException while the player is unrealized.
     */
    public long setMediaTime(long now) throws MediaException {
        check();
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no PlayerListener event is ever sent, unlike JSR-135 players,
     * which report events such as started, stopped and closed.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return state == UNREALIZED || state == CLOSED ? new Control[0] : new Control[] {this};
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException();
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    private void check() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    // ---- VideoControl ----

    /** USE_GUI_PRIMITIVE (0): an Item a Form can show. */
    public Object initDisplayMode(int mode, Object arg) {
        // Only USE_GUI_PRIMITIVE works here, while JSR-135 also accepts USE_DIRECT_VIDEO (1) with
        // a Canvas.
        if (mode != 0) throw new IllegalArgumentException("only USE_GUI_PRIMITIVE");
        if (view == null) {
            view = new ImageItem(null, Image.createRGBImage(pixels(VIEW_WIDTH, VIEW_HEIGHT), VIEW_WIDTH, VIEW_HEIGHT, false),
                    Item.LAYOUT_CENTER, "camera");
        }
        return view;
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException();
        int w = VIEW_WIDTH, h = VIEW_HEIGHT;
        if (imageType != null) {
            for (String p : imageType.split("&")) {
                if (p.startsWith("encoding=") && !p.equals("encoding=png")) throw new MediaException("unsupported " + p);
                try {
                    if (p.startsWith("width=")) w = Integer.parseInt(p.substring(6));
                    if (p.startsWith("height=")) h = Integer.parseInt(p.substring(7));
                } catch (NumberFormatException e) {
                    throw new MediaException("bad " + p);
                }
            }
        }
        if (w < 1 || h < 1 || w > 2048 || h > 2048) throw new MediaException("bad size " + w + "x" + h);
        return png(pixels(w, h), w, h);
    }

    /** The scene in front of the camera: sky, sun and grass, scaled to w x h. */
    private static int[] pixels(int w, int h) {
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int fx = x * 160 / w, fy = y * 120 / h, dx = fx - 120, dy = fy - 30;
                int c;
                if (dx * dx + dy * dy < 15 * 15) c = 0xFFE040;
                else if (fy < 80) c = (0x60 + fy) << 16 | (0xA0 + fy) << 8 | 0xFF;
                else c = 0x20 << 16 | (0xA0 - (fy - 80)) << 8 | 0x30;
                rgb[y * w + x] = 0xFF000000 | c;
            }
        }
        return rgb;
    }

    /** An 8-bit RGB PNG: signature, IHDR, one IDAT (filter 0 rows, deflated), IEND. */
    static byte[] png(int[] rgb, int w, int h) throws MediaException {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int p = rgb[y * w + x];
                        z.write(p >> 16);
                        z.write(p >> 8);
                        z.write(p);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ihdrOut = new DataOutputStream(ihdr);
            ihdrOut.writeInt(w);
            ihdrOut.writeInt(h);
            ihdrOut.write(new byte[] {8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
