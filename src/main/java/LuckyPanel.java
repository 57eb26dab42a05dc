import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyPanel implements ChatHandler {

  MenuItem cursor;

  Vector items = new Vector();

  String title;

  private int pauseCounter = 0;

  private int pageCount = 1;

  private int itemIndex = 1;

  private String buttonText;

  private EmojiSprite button;

  private int idleTicks = 0;

  public final int handleKey(int col) {
    if (itemIndex >= items.size() - 2 && col != -1000) {
      MainCanvas.sceneController.screenStack.removeElement(this);
      MainCanvas.sendMessage("lucky over");
      return -1000;
    } else {
      return -1000;
    }
  }

  public final int[] handlePointer(int[] original) {
    return null;
  }

  public final byte handleEvents(Vector v) {
    return ((byte) 0x0);
  }

  public final void paint(Graphics g) {
    if (itemIndex >= items.size() - 2) {
      idleTicks++;
      if (idleTicks >= 100) {
        handleKey(100);
      }
    }

    if (title != null) {
      MainCanvas.instance.drawTiledBackground(g, title, 0, 0, MainCanvas.screenWidth,
          MainCanvas.screenHeight);
    }

    // frame 1
    int y = (MainCanvas.screenHeight - 150) / 2;
    MainCanvas.instance.drawFrame(g, 5, y, MainCanvas.screenWidth - (5 * 2), 29);
    cursor.maxWidth = MainCanvas.screenWidth - (5 * 2);
    cursor.draw(g, 0xffffff, MainCanvas.screenWidth / 2 - cursor.width / 2, y
        + (29 - cursor.height) / 2, true);

    // frame 2
    MainCanvas.instance.drawFrame(g, 5, y + 30, MainCanvas.screenWidth - (5 * 2), 100);
    g.setColor(0xa98ece);
    g.fillRect(10, y + 60, MainCanvas.screenWidth - (10 * 2) - 1, 30);
    MenuItem item;
    for (int i = 0; i < 3; i++) {
      item = (MenuItem) items.elementAt(itemIndex - 1 + i);
      item.draw(g, 0, MainCanvas.screenWidth / 2 - item.width / 2, y + 30 + (30 * i), false);
    }

    // scroll the list; once it stops, draw frame 3 with the continue prompt
    if (itemIndex < items.size() - 2) {
      if (itemIndex < items.size() - 6) {
        itemIndex++;
      } else {
        if (pauseCounter < pageCount) {
          pauseCounter++;
        } else {
          pageCount++;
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
      buttonText = MainCanvas.getRecord("button");
      if (buttonText == null || "".equals(buttonText)) {
        buttonText = "15";
      }
      if (button == null) {
        button = GameChannel.getImage(buttonText);
      } else {
        button.drawFrame(g, MainCanvas.screenWidth - 33, y + 150 + 3, 0, MainCanvas.frameCounter);
      }
    }
  }
}
