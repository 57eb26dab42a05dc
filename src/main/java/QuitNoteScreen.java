/*
 * Shows an exit note, then closes the application through the soft keys, optionally asking the
 * platform to open a download page first. The constructor splits the stored "quitNote" text, or a
 * built-in three-line text, into lines and pushes the screen onto the scene stack so it is drawn
 * over the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuitNoteScreen implements ChatHandler {
    private String[] noteLines;

    public QuitNoteScreen() {
        String noteText;
        if ((noteText = MainCanvas.getRecord("quitNote")) != null) {
            // The text is cut into 8-character lines. For example, 20 characters give (20+7)/8 = 3
            // lines: 0 to 8, 8 to 16 and 16 to 20. The last line takes the remainder and the loop
            // stops there.
            noteLines = new String[(noteText.length() + 7) / 8];
            for (int i = 0; i < noteLines.length; i++) {
                if ((i << 3) + 8 >= noteText.length()) {
                    noteLines[i] = noteText.substring(i << 3);
                    break;
                }
                noteLines[i] = noteText.substring(i << 3, (i << 3) + 8);
            }
        } else {
            noteLines = new String[3];
            noteLines[0] = "";
            noteLines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
            noteLines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
        }
        MainCanvas.sceneController.screenStack.addElement(this);
    }

    public final byte handleEvents(Vector messages) {
        return 0;
    }

    public final int handleKey(int keyCode) {
        if (keyCode == -6) {
            try {
                // If platformRequest throws, the exception is ignored and stopped is not set, so
                // the application keeps running.
                MainCanvas.midlet.platformRequest(
                        "http://dl.vendor.example/down.jsp?ver=" + MainCanvas.buildVersionString(null));
                MainCanvas.stopped = true;
            } catch (Exception ignored) {
            }
        } else if (keyCode == -7) {
            MainCanvas.stopped = true;
        }
        return -1000;
    }

    public final int[] handlePointer(int[] touchPoints) {
        return null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        // The lines are centred vertically. For example, with 3 lines, fontHeight 16 and height
        // 320, startY = 160 - 16 = 144, and the lines are drawn at 144, 160 and 176.
        int startY = MainCanvas.screenHeight / 2 - (noteLines.length / 2) * MainCanvas.fontHeight;
        for (int i = 0; i < noteLines.length; i++) {
            g.drawString(noteLines[i], MainCanvas.screenWidth / 2, startY, 17);
            startY += MainCanvas.fontHeight;
        }
        MainCanvas.leftIconId = 34;
        MainCanvas.rightIconId = 35;
        MainCanvas.instance.drawTitleBar(g, "", "", false);
    }
}
