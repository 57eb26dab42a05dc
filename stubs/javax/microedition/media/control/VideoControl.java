/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl,
 * which the served MicroEmulator lacks: only the members the client calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
