/*
 * Stand-in for the JSR-135 (MMAPI) class javax.microedition.media.Manager. The served MicroEmulator's
 * Manager.createPlayer(String) returns null for every locator, so the phone has no camera; this class,
 * earlier on the classpath, shadows it (--appclassloader system). Only the members the client calls
 * (createPlayer("capture://video"), ChatScreen <photo>) and the one the served jar's own classes call
 * (playTone, from PCTonePlayer) are here.
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static PCTone pcTone;

    private Manager() {
    }

    /** "capture://video" gives the stand-in camera; no other locator is served. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CapturePlayer();
        }
        throw new MediaException("no player for " + locator);
    }

    /** As the served Manager: a tone through the PC's sound output. */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }
}
