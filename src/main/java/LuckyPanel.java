/*
 * Animates a scrolling list. Each paint draws a title frame and a window of three consecutive
 * items starting at itemIndex - 1, then advances itemIndex until it stops at items.size() - 2.
 * Once stopped, paint adds a continue prompt and a button sprite. After that, any key other than
 * -1000, or 100 more frames, removes the panel from the scene stack and sends "lucky over".
 * titleLine and at least three items must be set before the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyPanel implements ChatHandler {

  MenuItem titleLine;

  Vector items = new Vector();

  String touName;

  private int pauseCounter = 0;

  private int pauseLength = 1;

  private int itemIndex = 1;

  private String buttonName;

  private EmojiSprite button;

  private int idleTicks = 0;

  public final int handleKey(int keyCode) {
    if (itemIndex >= items.size() - 2 && keyCode != -1000) {
      MainCanvas.sceneController.screenStack.removeElement(this);
      MainCanvas.sendMessage("lucky over");
      return -1000;
    } else {
      return -1000;
    }
  }

  public final int[] handlePointer(int[] touchPoints) {
    return null;
  }

  public final byte handleEvents(Vector messages) {
    return 0;
  }

  public final void paint(Graphics g) {
    if (itemIndex >= items.size() - 2) {
      idleTicks++;
      if (idleTicks >= 100) {
        handleKey(100);
      }
    }

    if (touName != null) {
      MainCanvas.instance.drawTiledBackground(g, touName, 0, 0, MainCanvas.screenWidth,
          MainCanvas.screenHeight);
    }

    // frame 1
    int y = (MainCanvas.screenHeight - 150) / 2;
    MainCanvas.instance.drawFrame(g, 5, y, MainCanvas.screenWidth - (5 * 2), 29);
    titleLine.maxWidth = MainCanvas.screenWidth - (5 * 2);
    titleLine.draw(g, 0xffffff, MainCanvas.screenWidth / 2 - titleLine.width / 2, y
        + (29 - titleLine.height) / 2, true);

    // frame 2
    MainCanvas.instance.drawFrame(g, 5, y + 30, MainCanvas.screenWidth - (5 * 2), 100);
    g.setColor(0xa98ece);
    // Highlight band behind the middle row, which is drawn at y + 60.
    g.fillRect(10, y + 60, MainCanvas.screenWidth - (10 * 2) - 1, 30);
    MenuItem item;
    for (int i = 0; i < 3; i++) {
      // Indices run from itemIndex - 1 to itemIndex + 1; since itemIndex stays between 1 and
      // items.size() - 2, the highest index read is items.size() - 1.
      item = (MenuItem) items.elementAt(itemIndex - 1 + i);
      item.draw(g, 0, MainCanvas.screenWidth / 2 - item.width / 2, y + 30 + (30 * i), false);
    }

    // scroll the list; once it stops, draw frame 3 with the continue prompt
    if (itemIndex < items.size() - 2) {
      // The last four steps slow down: pauseLength grows after each one, so moving from size - 6
      // to size - 2 takes 2, 3, 4 and then 5 frames.
      if (itemIndex < items.size() - 6) {
        itemIndex++;
      } else {
        if (pauseCounter < pauseLength) {
          pauseCounter++;
        } else {
          pauseLength++;
          pauseCounter = 0;
          itemIndex++;
        }
      }
    } else {
      MainCanvas.instance.drawFrame(g, 5, y + 130, MainCanvas.screenWidth - (5 * 2),
          MainCanvas.fontHeight + 6);
      g.setColor(0xd85f7e);
      g.fillRect(10, y + 130 + 3, MainCanvas.screenWidth - (10 * 2), MainCanvas.fontHeight);
      g.setColor(0xffffff);
      g.drawString("\u63095\u952e\u7ee7\u7eed", MainCanvas.screenWidth / 2, y + 130 + 3,
          Graphics.HCENTER | Graphics.TOP);
      buttonName = MainCanvas.getRecord("button");
      if (buttonName == null || "".equals(buttonName)) {
        buttonName = "15";
      }
      // The sprite is fetched on the first stopped frame and drawn from the next frame on.
      if (button == null) {
        button = GameChannel.getImage(buttonName);
      } else {
        button.drawFrame(g, MainCanvas.screenWidth - 33, y + 150 + 3, 0, MainCanvas.frameCounter);
      }
    }
  }
}
