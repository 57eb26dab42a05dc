/*
 * Runs a full-screen MIDlet through one canvas whose constructor starts a background loop thread.
 * The thread shows a splash, unpacks the string tables and default settings from XOR-chained
 * resources, loads saved settings, and then repeats a frame about every 70 ms until stopped. Key
 * and pointer callbacks only record state in static volatile fields. Each frame hands that state
 * and the pendingEvents list to the scene controller and the current scene, which paint into an
 * off-screen buffer, adds a loading overlay, and repaints. Settings are kept as flat key/value
 * pairs stored in one RecordStore record, and sendMessage queues outgoing text and starts a
 * ServerLink when none exists. The drawing helpers show one cell of a strip image by setting a
 * clip and offsetting the image.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run() is the frame loop; most state is static so other classes reach it directly, and static
 * helpers that use instance work only after the constructor has run.
 */
public final class MainCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Set in the constructor; readResource, the draw helpers and mapKeyCode go through it.
   */
  static MainCanvas instance;
  static Displayable currentDisplayable;
  static Font font;
  static int fontHeight;
  private static Image buffer;
  static Graphics bufferGraphics;
  static int screenWidth;
  static int screenHeight;
  static int wideCharWidth;
  /**
   * Incremented once per loop pass; input callbacks ignore events while it is still 0, and the
   * loading spinner and sprites use it as their animation clock.
   */
  static volatile int frameCounter;
  static MIDlet midlet;
  static Display display;
  static String gatewayAddress;
  static int lengthMask;
  /**
   * Strings given to the scenes' handleEvents each frame; sendMessage adds local events here
   * instead of sending them.
   */
  static Vector pendingEvents = new Vector();
  /**
   * Outgoing text appended by sendMessage; startLogin empties it before queuing the login text.
   */
  static Vector messageQueue = new Vector();

  /**
   * -1000 means no key is pending; each frame the handlers receive it and their return value
   * replaces it.
   */
  private static volatile int lastKey;
  static volatile boolean keyHeld;
  static volatile int[] pointerPos;
  static volatile int[] pointerHeldPos;
  /**
   * Position of the last tap that was not a double tap, compared with the next press.
   */
  private static volatile int[] lastTapPos = new int[2];
  static volatile boolean isDoubleTap;
  /**
   * Frames since the reference tap, counted up to 21 by the loop; a press within 10 frames and 5
   * px counts as a double tap.
   */
  private static volatile int tapCooldown = 1000;
  /**
   * Frames the pointer has stayed down, reset to 0 on release or a new press.
   */
  static volatile int holdTicks = 1000;
  private static volatile int lastPointerX;
  private static volatile int lastPointerY;
  /**
   * Frame index of the touch flash; paint draws it only for values 0 to 2, so the starting 1000
   * means no flash.
   */
  private static int pressFlashTicks = 1000;
  /**
   * Alternating map name and byte[] entries, least recently used pair at the front.
   */
  private static Vector mapCache = new Vector(16);

  static ChatHandler currentScene;
  static ChatScreen sceneController;
  static String clientId = "";
  static ServerLink serverLink;
  static Random random;
  static volatile boolean paused;
  static Stack commandStack;
  /**
   * Alternating key and value strings; even indices are keys.
   */
  private static Vector prefRecords;
  private static Vector secondaryRecords;
  /**
   * Below 0 means idle and input is accepted; above 0 the loading overlay is drawn and advanced; 0
   * blocks input without drawing the overlay.
   */
  static int loadingTicks = -1;
  static Hashtable imageCache;
  static String[] iconNames;
  static String[] strings2;
  static String[] strings3;
  static String[] actionNames;
  /**
   * Overridden by the "setting" record at start-up; the countdown text is drawn only while this is
   * above 1.
   */
  static int networkSetting = 2;
  static boolean statusFlag;
  static byte nameMode;
  static boolean extraFlag;
  /**
   * cacheKey and cacheValue are consumed and set back to null by saveCacheMaps.
   */
  static String cacheKey;
  static byte[] cacheValue;
  private byte sceneResult;
  Vector mapTips;
  public static volatile long sequenceNumber = 1L;
  static String[] httpHosts;
  static String[] socketHosts;
  static boolean optionFlag;
  static Vector eventHistory = new Vector(20);
  static boolean stopped = false;

  public static int packetSeed = 0;
  public static Vector ackTokens = new Vector();
  /**
   * handleMenuTap maps a tapped cell to the key code at the same index.
   */
  private static int[] menuKeys = {};
  /**
   * Must be allocated before the channel state methods run, which loop over its length.
   */
  static boolean[] channelOpen;
  public static String lastLoginId;
  /**
   * Counted down once per frame while the loading overlay shows; -1 when no overlay is drawn.
   */
  public static int countdown;
  static boolean autoFight;
  static boolean scriptRunning;
  static boolean waitingForMap;
  static boolean alwaysTurnPlayer;
  static boolean sessionReady;
  static String pendingCommand = "";
  /**
   * shakeFrames counts remaining shake frames, shakeDelay postpones their start, and shakeX/shakeY
   * hold the current offset.
   */
  static int shakeFrames;
  static int shakeDelay;
  static int shakeX;
  static int shakeY;
  /**
   * -1 when idle; set to 1 when '*' goes down and raised each frame while held, so its value on
   * release tells a short press from a long one.
   */
  private static int menuHoldTicks = -1;
  /**
   * Key armed by a tap on menu cell 10, resolved in pointerReleased.
   */
  private static int menuPendingKey;
  static boolean leftHeld;
  static boolean rightHeld;
  static int leftIconId = -1;
  static int rightIconId = -1;
  /**
   * sourceText, readPosition and tokenDelimiter are the tokenizer state set by setInput and read
   * by readToken.
   */
  String sourceText;
  int readPosition;
  String tokenDelimiter;

  public MainCanvas(MIDlet midlet, Display display)
  {
    // These lists are recreated here, so loadRecords and the defaults loaded by run must come
    // after construction.
    prefRecords = new Vector();
    secondaryRecords = new Vector();

    MainCanvas.midlet = midlet;
    MainCanvas.display = display;

    instance = this; currentDisplayable = this;
    MainCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    // Layout uses this fixed size, not the real canvas size; the branches for widths above 176
    // apply only if it is changed.
    screenWidth = 176;
    screenHeight = 208;
    // Width of a single wide character, measured from the chosen font.
    wideCharWidth = font.stringWidth("\u4e2d");
    buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();
    bufferGraphics.setFont(font);
    imageCache = new Hashtable();
    messageQueue = new Vector();
    commandStack = new Stack();
    random = new Random();
    mapTips = new Vector();
    // Sentinel for no pending key.
    lastKey = -1000;
    nameMode = 3;

    // Started last so every field the loop reads is already set.
    new Thread(this).start();
  }

  protected final void paint(Graphics g) {
    // A pending delay runs out before any shake frame is spent.
    if (shakeDelay > 0) {
      shakeDelay--;
    }
    else if (shakeFrames > 0) {
      shakeFrames--;
      // The previous offset is removed before a new one is drawn; nextInt() % 4 gives -3 to 3 on
      // each axis.
      g.translate(-shakeX, -shakeY);
      shakeX = random.nextInt() % 4;
      shakeY = random.nextInt() % 4;
      // On the last frame the offsets are zeroed so the next shake starts from rest.
      if (shakeFrames != 0)
        g.translate(shakeX, shakeY);
      else {
        shakeX = 0;
        shakeY = 0;
      }
    }

    // Draws cell pressFlashTicks of the 12 px "touch" strip centred on the last press; for example
    // tick 1 offsets the image by 18 px so the second cell shows.
    if (pressFlashTicks < 3) {
      bufferGraphics.setClip(lastPointerX - 6, lastPointerY - 6, 12, 12);
      // Drawn into the buffer, not g, so it appears when the buffer is copied below.
      bufferGraphics.drawImage(loadImage("touch"), lastPointerX - 6 - 12 * pressFlashTicks, lastPointerY - 6, 20);

      pressFlashTicks += 1;
    }
    if (buffer != null)
      g.drawImage(buffer, 0, 0, 20);
  }

  public final void keyPressed(int keyCode)
  {
    // Keys are dropped while the overlay is loading, before the first frame, and while paused.
    if ((loadingTicks < 0) && (frameCounter > 0) && (!paused)) {
      // '*' is not delivered here; keyReleased or the loop decide between a short and a long
      // press.
      if (keyCode != Canvas.KEY_STAR) {
        lastKey = keyCode;
      }

      keyHeld = true;

      if (keyCode == Canvas.KEY_STAR) {
        menuHoldTicks = 1;
      }

      // Goes through mapKeyCode so the 4 and 6 keys also set the held flags, and those flags make
      // the loop call handleKey every frame.
      if (mapKeyCode(keyCode) == Canvas.LEFT)
        leftHeld = true;
      if (mapKeyCode(keyCode) == Canvas.RIGHT)
        rightHeld = true;
    }
  }

  public final void keyReleased(int keyCode)
  {
    // Any release clears every held flag, whichever key was released.
    keyHeld = false;
    leftHeld = false;
    rightHeld = false;
    if (keyCode == Canvas.KEY_STAR) {
      // Released within the first 9 counted frames counts as a short press and delivers '*'; a
      // long press was already handled by the loop, which set this to -1.
      if ((menuHoldTicks < 10) && (menuHoldTicks > 0)) {
        lastKey = Canvas.KEY_STAR;
      }
      menuHoldTicks = -1;
    }
  }

  public final void pointerPressed(int x, int y) {
    if ((loadingTicks < 0) && (frameCounter > 0) && (!paused)) {
      pointerPos = new int[2];
      pointerPos[0] = x;
      pointerPos[1] = y;
      lastPointerX = x;
      lastPointerY = y;
      // The same array backs both fields, so after a handler clears pointerPos the loop still sees
      // the pointer as held.
      pointerHeldPos = pointerPos;

      keyHeld = true;

      holdTicks = 0;

      // Example: a tap at (100,50) resets the cooldown; a tap at (103,52) within 10 frames is a
      // double tap. A double tap keeps the old reference, so further nearby taps within the window
      // count too.
      if ((Math.abs(pointerPos[0] - lastTapPos[0]) <= 5) && (Math.abs(pointerPos[1] - lastTapPos[1]) <= 5) && (tapCooldown <= 10)) {
        isDoubleTap = true;
      } else {
        lastTapPos[0] = pointerPos[0];
        lastTapPos[1] = pointerPos[1];
        isDoubleTap = false;
        tapCooldown = 0;
      }
      // Starts the three-frame touch flash drawn by paint.
      pressFlashTicks = 0;
    }
  }

  public final void pointerReleased(int x, int y) {
    keyHeld = false;
    pointerHeldPos = null;
    // Acts only when a tap on menu cell 10 armed '*'; the short-press test matches keyReleased,
    // and a battle scene receives the key directly instead of the controller.
    if (menuPendingKey == Canvas.KEY_STAR)
    {
      if ((menuHoldTicks < 10) && (menuHoldTicks > 0))
      {
        System.out.println(222);
        if ((currentScene instanceof BattleScreen))
          currentScene.handleKey(Canvas.KEY_STAR);
        else {
          sceneController.handleKey(Canvas.KEY_STAR);
        }
      }
      menuPendingKey = -1;
      menuHoldTicks = -1;
    }
  }

  /**
   * Bounds are inclusive on both ends, so the area is (w+1) by (h+1) pixels; for example x=0, w=50
   * accepts 0 through 50.
   */
  public static boolean isInRect(int[] point, int x, int y, int w, int h)
  {
    if ((point[0] >= x) && (point[0] <= x + w) && (point[1] >= y) && (point[1] <= y + h))
      return true;
    return false;
  }

  public static boolean isInLeftButton(int[] point) {
    return isInRect(point, 0, screenHeight - 20, 50, 30);
  }

  public static boolean isInRightButton(int[] point) {
    return isInRect(point, 190, screenHeight - 20, 50, 30);
  }

  /**
   * Cells are 40 by 30 px, six per row, starting at screenHeight; index 7 lies at x=40 one row
   * lower. pointerPos must be non-null, and it is cleared on a hit so the loop does not handle the
   * tap again.
   */
  public static boolean handleMenuTap(ChatHandler scene) {
    for (int i = 0; i < menuKeys.length; i++) {
      int y = i < 6 ? 0 : 30;
      if (isInRect(pointerPos, i % 6 * 40, screenHeight + y, 40, 30)) {
        int key = menuKeys[i];
        // Cell 10 arms a held '*' like the key, cell 11 goes to the scene controller, others to
        // the given scene.
        if (i == 10) {
          menuPendingKey = key;
          menuHoldTicks = 1;
        }
        else if (i == 11)
          sceneController.handleKey(key);
        else {
          scene.handleKey(key);
        }
        pointerPos = null;
        return true;
      }
    }
    return false;
  }

  public static void setDisplayable(Displayable screen)
  {
    display.setCurrent(screen);
    // Kept in step so currentDisplayable tracks what the display shows.
    currentDisplayable = screen;
  }

  /**
   * Writes every pair as a UTF-8 "key:value" line ending in byte 10 into record 1; keys must not
   * contain ':' and neither part may contain a newline, or loadRecords splits them differently.
   */
  public static boolean saveRecords()
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("prefs01", true);

      byte[] data = new byte[0];
      for (int i = 0; i < prefRecords.size(); i += 2) {
        String line = (String)prefRecords.elementAt(i) + ":" + (String)prefRecords.elementAt(i + 1);

        byte[] lineBytes = line.getBytes("UTF-8");
        byte[] newData = new byte[data.length + lineBytes.length + 1];

        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(lineBytes, 0, newData, data.length, lineBytes.length);

        newData[(newData.length - 1)] = 10;

        data = newData;
      }

      // An empty store gets its first record added; later saves overwrite record 1.
      if (rs.getNumRecords() == 0)
        rs.addRecord(data, 0, data.length);
      else
        rs.setRecord(1, data, 0, data.length);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      // Close errors are ignored; the result depends only on the write.
      try {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
    return true;
  }

  /**
   * Entries are merged through putRecord, so stored values replace the defaults that run loaded
   * earlier and defaults without a stored value remain.
   */
  public static void loadRecords() {
    RecordStore rs = null;
    if (prefRecords == null) {
      prefRecords = new Vector();
    }
    try {
      rs = RecordStore.openRecordStore("prefs01", true);

      if (rs.getNumRecords() > 0) {
        byte[] data = rs.getRecord(1);
        int start = 0;

        for (int i = 0; i < data.length; i++) {
          if (data[i] == 10) {
            // Empty lines are skipped; bytes after the last newline are ignored, which saveRecords
            // never produces.
            if (i > start) {
              byte[] recordBytes = new byte[i - start];
              System.arraycopy(data, start, recordBytes, 0, recordBytes.length);

              String line = new String(recordBytes, "UTF-8");
              // Splits at the first colon, so a value may contain colons; a line without one makes
              // substring throw, which ends loading of the remaining lines.
              int separatorIndex = line.indexOf(":");
              String key = line.substring(0, separatorIndex);
              String value = line.substring(separatorIndex + 1);
              putRecord(key, value);
            }
            start = i + 1;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Linear scan of the even indices; returns null when the key is absent. The key must not be
   * null.
   */
  public static String getRecord(String key) {
    for (int i = 0; i < prefRecords.size(); i += 2) {
      if (key.equals((String)prefRecords.elementAt(i))) {
        return (String)prefRecords.elementAt(i + 1);
      }
    }
    return null;
  }

  /**
   * Held only in memory and never saved; sendMessage checks it before the saved settings.
   */
  public static String getSecondaryRecord(String key) {
    for (int i = 0; i < secondaryRecords.size(); i += 2) {
      if (key.equals((String)secondaryRecords.elementAt(i))) {
        return (String)secondaryRecords.elementAt(i + 1);
      }
    }
    return null;
  }

  /**
   * An existing key is updated in place, a new one is appended; nothing reaches storage until
   * saveRecords.
   */
  public static void putRecord(String key, String value) {
    for (int i = 0; i < prefRecords.size(); i += 2) {
      if (key.equals((String)prefRecords.elementAt(i))) {
        prefRecords.setElementAt(value, i + 1);
        return;
      }
    }

    prefRecords.addElement(key);
    prefRecords.addElement(value);
  }

  public static void putSecondaryRecord(String key, String value) {
    for (int i = 0; i < secondaryRecords.size(); i += 2) {
      if (key.equals((String)secondaryRecords.elementAt(i))) {
        secondaryRecords.setElementAt(value, i + 1);
        return;
      }
    }
    secondaryRecords.addElement(key);
    secondaryRecords.addElement(value);
  }

  /**
   * Reads the resource in 128-byte chunks; any failure, including a missing resource whose stream
   * is null, returns null.
   */
  static byte[] readResource(String path)
  {
    InputStream is = null;
    try {
      byte[] buffer = new byte[128];

      is = instance.getClass().getResourceAsStream(path);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int length = 0;

      while ((length = is.read(buffer)) != -1)
        baos.write(buffer, 0, length);

      return baos.toByteArray();
    }
    catch (Exception e) {
      return null;
    }
    finally {
      try {
        if (is != null) is.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Resources sit under /csys/ and are unmixed with their own length as key before decoding; any
   * failure yields null.
   */
  public static Image loadImage(String name) {
    Image image = null;
    try {
      byte[] data = readResource("/csys/" + name + "");
      // Only the low byte of the length is used as the key.
      xorUnmixBytes(data, (byte)data.length);
      image = Image.createImage(data, 0, data.length);
    }
    catch (Exception e) {
    }
    return image;
  }

  /**
   * Each image is decoded at most once and then shared from imageCache.
   */
  public static Image getCachedImage(String key) {
    Image image = (Image)imageCache.get(key);
    if (image == null) {
      image = loadImage(key);
      imageCache.put(key, image);
    }
    return image;
  }

  /**
   * Searches from the newest pair backwards; a hit is moved to the end so eviction in
   * saveCacheMaps removes the least recently used pair.
   */
  public static byte[] getCachedMap(String key)
  {
    byte[] data = null;
    for (int i = mapCache.size() - 2; i >= 0; i -= 2) {
      if (key.equals((String)mapCache.elementAt(i))) {
        data = (byte[])mapCache.elementAt(i + 1);

        // Move the hit to the end so the oldest entry sits at the front
        String name = (String)mapCache.elementAt(i);
        mapCache.removeElementAt(i + 1);
        mapCache.removeElementAt(i);
        mapCache.addElement(name);
        mapCache.addElement(data);
        return data;
      }
    }
    return null;
  }

  /**
   * Drops the front pair when the list holds more than 16 elements, then stores cacheValue under
   * cacheKey and announces all names. Example: names a,b and new key c send "#maps 60 a,b,c" when
   * no "#maps" record exists.
   */
  public static void saveCacheMaps() {
    if (mapCache.size() > 16) {
      mapCache.removeElementAt(1);
      mapCache.removeElementAt(0);
    }
    StringBuffer keysBuffer = new StringBuffer();
    boolean found = false;
    for (int i = 0; i < mapCache.size(); i += 2) {
      String key = (String)mapCache.elementAt(i);

      if (key.equals(cacheKey)) {
        found = true;
        mapCache.setElementAt(cacheValue, i + 1);
      }
      // Every existing name is followed by a comma; an appended new name closes the list without
      // one.
      keysBuffer.append(key);
      keysBuffer.append(",");
    }
    if (!found) {
      mapCache.addElement(cacheKey);
      mapCache.addElement(cacheValue);
      keysBuffer.append(cacheKey);
    }

    String mapsValue = getRecord("#maps");
    if (mapsValue == null) {
      mapsValue = "60";
    }
    sendMessage("#maps " + mapsValue + " " + keysBuffer.toString());
    cacheKey = null;
    cacheValue = null;
  }

  /**
   * "ico" is a grid of 16 px cells, nine per row; index 11 shows column 2, row 1 by offsetting the
   * image 32 px left and 16 px up. A negative index draws nothing.
   */
  public final void drawIcon(Graphics g, int x, int y, int iconIndex) {
    if (iconIndex > -1) {
      g.setClip(x, y, 16, 16);
      g.drawImage(instance.getCachedImage("ico"), x - (iconIndex % 9 << 4), y - (iconIndex / 9 << 4), 20);

      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Cells are 9 px wide in one row; the clip is left set after drawing.
   */
  public final void drawDot(Graphics g, int x, int y, int dotIndex) {
    g.setClip(x, y, 9, 9);
    g.drawImage(instance.getCachedImage("dot"), x - dotIndex * 9, y, 20);
  }

  /**
   * Draws an 18 px cell clipped to the span clipX to clipX+clipWidth. Example: x=5 and clipX=10
   * give a 13 px slice starting at 10; x=100, clipX=0, clipWidth=110 give a 10 px slice.
   */
  public final void drawItemSlot(Graphics g, int x, int y, int itemIndex, int clipX, int clipWidth) {
    if (itemIndex == -1) {
      return;
    }
    int visibleWidth = 18;
    int clipStartX = x;
    if (x < clipX) {
      visibleWidth = x + 18 - clipX;
      if (visibleWidth < 0)
        visibleWidth = 0;
      clipStartX = clipX;
    }
    if (x > clipX + clipWidth - 18)
      visibleWidth = clipX + clipWidth - x;
    String asset;
    // Indices from 51 upward are taken from the second sheet, renumbered from 0.
    if (itemIndex >= 51) {
      asset = "item2";
      itemIndex -= 51;
    }
    else {
      asset = "item";
    }

    g.setClip(clipStartX, y, visibleWidth, 18);

    g.drawImage(instance.getCachedImage(asset), x - itemIndex * 18, y, 20);
  }

  /**
   * Arrow cells are 15 by 11 px in one row.
   */
  public final void drawArrow(Graphics g, int x, int y, int arrowIndex)
  {
    g.setClip(x, y, 15, 11);
    g.drawImage(instance.getCachedImage("arr"), x - arrowIndex * 15, y, 20);
  }

  /**
   * Cells are 7 by 11 px in one row; the clip is reset afterwards.
   */
  public final void drawTinyIcon(Graphics g, int x, int y, int iconIndex)
  {
    g.setClip(x, y, 7, 11);
    g.drawImage(instance.getCachedImage(""), x - iconIndex * 7, y, 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Softkey labels sit in the bottom 22 px; each label gets its own frame unless both are present
   * and fullBar is set, which draws one full-width frame.
   */
  public final void drawTitleBar(Graphics g, String leftText, String rightText, boolean fullBar)
  {
    int offsetX;
    int textWidth;
    if ((leftText == null) || (rightText == null) || (!fullBar))
    {
      if (leftText != null) {
        textWidth = font.stringWidth(leftText);
        // An icon widens the frame by 18 px and shifts the left text right by the same amount.
        if (leftIconId > -1) {
          instance.drawFrame(g, 3, screenHeight - 22, textWidth + 10 + 18, 22);
        }
        else instance.drawFrame(g, 3, screenHeight - 22, textWidth + 10, 22);

        offsetX = 0;
        if (leftIconId > -1) {
          drawIcon(g, 8, screenHeight - 19, leftIconId);
          offsetX = 18;
        }
        // Text is drawn in black one pixel down and right, then in white, giving a drop shadow.
        g.setColor(0);
        g.drawString(leftText, offsetX + 8 + 1, screenHeight - 19 + 1, 20);

        g.setColor(16777215);
        g.drawString(leftText, offsetX + 8, screenHeight - 19, 20);
      }

      if (rightText != null) {
        textWidth = font.stringWidth(rightText);
        if (rightIconId > -1) {
          instance.drawFrame(g, screenWidth - textWidth - 13 - 18, screenHeight - 22, textWidth + 10 + 18, 22);
        }
        else instance.drawFrame(g, screenWidth - textWidth - 13, screenHeight - 22, textWidth + 10, 22);

        if (rightIconId > -1) {
          drawIcon(g, screenWidth - 8 + 1 - textWidth - 18, screenHeight - 19, rightIconId);
        }

        g.setColor(0);
        g.drawString(rightText, screenWidth - textWidth - 8 + 1, screenHeight - 19 + 1, 20);

        g.setColor(16777215);
        g.drawString(rightText, screenWidth - textWidth - 8, screenHeight - 19, 20);
      }
    }
    else
    {
      instance.drawFrame(g, 0, screenHeight - 22, screenWidth, 22);

      offsetX = 0;
      if (leftIconId > -1) {
        drawIcon(g, 8, screenHeight - 19, leftIconId);
        offsetX = 18;
      }
      g.setColor(0);
      g.drawString(leftText, offsetX + 8 + 1, screenHeight - 19 + 1, 20);

      g.setColor(16777215);
      g.drawString(leftText, offsetX + 8, screenHeight - 19, 20);

      textWidth = font.stringWidth(rightText);
      if (rightIconId > -1) {
        drawIcon(g, screenWidth - 8 + 1 - textWidth - 18, screenHeight - 19, rightIconId);
      }

      g.setColor(0);
      // Anchor 24 is TOP|RIGHT, so the right label ends 8 px from the edge; 20 elsewhere is
      // TOP|LEFT.
      g.drawString(rightText, screenWidth - 8 + 1, screenHeight - 19 + 1, 24);

      g.setColor(16777215);
      g.drawString(rightText, screenWidth - 8, screenHeight - 19, 24);
    }
  }

  /**
   * Repeats the image in 32 px bands drawn 2 px higher; example height 70 draws two full bands and
   * one 6 px band. Screens wider than 176 get a second copy 176 px to the right.
   */
  public final void drawTiledBackground(Graphics g, String imageKey, int startX, int startY, int width, int height)
  {
    int tileCount = height / 32;
    for (int i = 0; i < tileCount; i++) {
      g.setClip(startX, startY, width, 32);
      g.drawImage(instance.getCachedImage(imageKey), startX, startY - 2, 20);

      if (screenWidth > 176) {
        g.drawImage(instance.getCachedImage(imageKey), startX + 176, startY - 2, 20);
      }

      startY += 32;
    }
    if (height % 32 != 0) {
      g.setClip(startX, startY, width, height % 32);
      g.drawImage(instance.getCachedImage(imageKey), startX, startY - 2, 20);

      if (screenWidth > 176)
        g.drawImage(instance.getCachedImage(imageKey), startX + 176, startY - 2, 20);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Fills the clip with "menu" images meeting at the screen centre, anchor 24 ending there and 20
   * starting there, in rows 80 px apart; three rows cover 240 px, more than the 208 px height.
   */
  public final void drawFrame(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);

    if (screenWidth > 176) {
      for (int i = 0; i < 4; i++) {
        g.drawImage(instance.getCachedImage("menu"), screenWidth / 2, y + i * 80, 24);
        g.drawImage(instance.getCachedImage("menu"), screenWidth / 2, y + i * 80, 20);

        g.drawImage(instance.getCachedImage("menu"), screenWidth / 2 - 88, y + i * 80, 24);
        g.drawImage(instance.getCachedImage("menu"), screenWidth / 2 + 88, y + i * 80, 20);
      }

    }
    else
    {
      for (int i = 0; i < 3; i++) {
        g.drawImage(instance.getCachedImage("menu"), screenWidth / 2, y + i * 80, 24);
        g.drawImage(instance.getCachedImage("menu"), screenWidth / 2, y + i * 80, 20);
      }
    }

    g.setColor(12958192);
    // The border sits inside the given area, hence width-1 and height-1.
    g.drawRect(x, y, width - 1, height - 1);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void drawPanelBack(Graphics g, int x, int y) {
    g.setClip(x, y, 144, 98);
    g.drawImage(instance.getCachedImage("fback"), x, y, 20);
  }

  /**
   * Buttons are 25 px cells of "fmenu", centred on x, whose row begins 20 px down the image. Index
   * 4 shows the cell at source x 75, and index 3 shows a 48 px slice starting at source x 99.
   */
  public final void drawMenuButton(Graphics g, int x, int y, int buttonIndex) {
    if (buttonIndex == 3) {
      g.setClip(x - 24, y, 48, 13);
      g.drawImage(instance.getCachedImage("fmenu"), x - 123, y - 20, 20);
    }
    else if (buttonIndex == 4) {
      g.setClip(x - 12, y, 25, 13);
      g.drawImage(instance.getCachedImage("fmenu"), x - buttonIndex * 25 - 12 + 25, y - 20, 20);
    }
    else {
      g.setClip(x - 12, y, 25, 13);
      g.drawImage(instance.getCachedImage("fmenu"), x - buttonIndex * 25 - 12, y - 20, 20);
    }
  }

  /**
   * Glyphs are 8 px cells of "num": digits at 0 to 72, '-' at 80, '+' and ':' both at 88; style
   * selects an 11 px row. A positive rightAlignWidth pads leading cells: "42" with width 5 starts
   * at x+24.
   */
  public final void drawNumber(Graphics g, int x, int y, String text, int style, int rightAlignWidth) {
    Image img = instance.getCachedImage("num");
    int startX;
    if (rightAlignWidth > 0) {
      startX = (rightAlignWidth - text.length()) * 8 + x; } else {
      startX = x;
    }for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      g.setClip(startX, y, 8, 11);
      if ((c >= '0') && (c <= '9'))
        g.drawImage(img, startX - 8 * (c - '0'), y - style * 11, 20);
      else if (c == '-')
        g.drawImage(img, startX - 80, y - style * 11, 20);
      else if (c == '+')
        g.drawImage(img, startX - 88, y - style * 11, 20);
      else if (c == ':')
        g.drawImage(img, startX - 88, y - style * 11, 20);
      // The 7 px advance overlaps glyphs by one pixel; characters without a glyph still advance.
      startX += 7;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  static void drawText(Graphics g, int x, int y, String text, int color, int anchor) {
    // Clipped to one text line spanning the screen width.
    g.setClip(0, y, screenWidth, fontHeight);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Returns the sprite width, or 0 when no sprite is found, so draw=false measures only. A
   * non-zero centerWidth centres it and pads sprites under 24 px tall: height 16 adds 4 px.
   */
  public static int drawSpriteText(Graphics g, int x, int y, String spriteName, int clipX, int clipWidth, boolean draw, int centerWidth) {
    EmojiSprite sprite = GameChannel.getImage(spriteName);
    if (sprite != null) {
      if (draw) {
        if (centerWidth != 0)
        {
          sprite.drawClipped(g, x + (centerWidth - sprite.width) / 2, y + sprite.height + (sprite.height > 24 ? 0 : (24 - sprite.height) / 2), 0, frameCounter, clipX, clipWidth);
        }
        else
        {
          sprite.drawClipped(g, x, y + sprite.height, 0, frameCounter, clipX, clipWidth);
        }
      }

      return sprite.width;
    }
    return 0;
  }

  /**
   * The tag gets a trailing underscore, and its section ends at the next '#'. Example "#x_sA|hB#"
   * gives socket host "A" and HTTP host "B"; a missing tag returns false and leaves both arrays
   * unchanged.
   */
  private boolean loadHosts(String proxyList, String gatewayTag)
  {
    if (!gatewayTag.endsWith("_")) gatewayTag = gatewayTag + "_";

    int startIndex = proxyList.indexOf(gatewayTag);
    if (startIndex < 0) return false;

    int endIndex = proxyList.indexOf("#", startIndex + 2);
    if (endIndex < 0) endIndex = proxyList.length();

    String hostSection = proxyList.substring(startIndex + gatewayTag.length(), endIndex);

    Vector socketHostList = new Vector();
    Vector httpHostList = new Vector();

    // Uses the shared tokenizer fields, replacing any input set earlier.
    setInput(hostSection, 0, "|");

    String token;
    while ((token = readToken()) != null) {
      char prefix = token.charAt(0);
      String host = token.substring(1);

      if (prefix == 's')
        socketHostList.addElement(host);
      else if (prefix == 'h') {
        httpHostList.addElement(host);
      }
    }

    httpHosts = new String[httpHostList.size()];
    httpHostList.copyInto(httpHosts);

    socketHosts = new String[socketHostList.size()];
    socketHostList.copyInto(socketHosts);

    return true;
  }

  /**
   * The first character selects handling and must exist: ESC posts a local event only; FS answers
   * from the settings or else requests "cache name"; '~' and '`' strip the prefix and start the
   * loading overlay at 60 or 201; anything else is queued unchanged.
   */
  public static void sendMessage(String data) {
    char prefix = data.charAt(0);
    if (prefix == '\033') {
      if (data.length() > 1) {
        pendingEvents.addElement(data.substring(1));
      }
      return;
    }if (prefix == '\034') {
      String cached = getSecondaryRecord(data.substring(1));
      if (cached == null)
        cached = getRecord(data.substring(1));
      if (cached != null) {
        pendingEvents.addElement(cached);
        return;
      }
      messageQueue.addElement("cache " + data.substring(1));
      loadingTicks = 60;
    }
    else if (prefix == '~') {
      messageQueue.addElement(data.substring(1));
      loadingTicks = 60;
    }
    else if (prefix == '`') {
      messageQueue.addElement(data.substring(1));
      loadingTicks = 201;
    } else {
      messageQueue.addElement(data);
    }if ((serverLink == null) && (messageQueue.size() > 0)) {
      String newProxy = getRecord("newproxy");
      int hashIndex;
      if ((gatewayAddress != null) && ((hashIndex = gatewayAddress.indexOf("#")) > 0)) {
        String suffix = gatewayAddress.substring(hashIndex);
        boolean loaded = instance.loadHosts(newProxy, suffix);
        if (loaded) {
          serverLink = new ServerLink();
          serverLink.start();
        }
        else {
          serverLink = new ServerLink();
          serverLink.start();
        }
      }
      else
      {
        serverLink = new ServerLink();
        serverLink.start();
      }
    }
  }

  /**
   * Builds a menu string with one entry per channel, tagged [chl i], with its name and an open or
   * closed marker chosen from channelOpen.
   */
  public static String dumpChannelStates() {
    String text = "<menu(x:\u001b)(c:[1]\u5f00|[2]\u5173)>\u9891\u9053";
    for (int i = 0; i < channelOpen.length; i++) {
      text = text + "|[chl" + i + "]" + sceneController.channelNames[i] + (channelOpen[i] ? "(\u5f00)" : "(\u5173)") + "\u0018z";
    }

    return text;
  }

  public static void loadChannelStates() {
    for (int i = 0; i < channelOpen.length; i++)
      if ("0".equals(getRecord("channelopen" + i)))
        channelOpen[i] = false;
      else
        channelOpen[i] = true;
  }

  public static void saveChannelStates()
  {
    // Stored as "1" or "0" per index and written to storage at once.
    for (int i = 0; i < channelOpen.length; i++) {
      putRecord("channelopen" + i, channelOpen[i] ? "1" : "0");
    }

    saveRecords();
  }

  public final void run()
  {
    try
    {
      // Splash image is shown for one second before loading starts.
      Image logoImage = loadImage("first");
      bufferGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
      repaint();
      serviceRepaints();
      Thread.sleep(1000L);

      // The strings file is divided into sections by empty lines; a final section without an empty
      // line after it is dropped.
      byte[] data = readResource("/t/strings.dat");
      xorUnmixBytes(data, (byte)data.length);

      int pos = 0;
      Vector stringList = new Vector();
      int sectionIndex = 0;
      // Sections of newline-separated strings, each ended by an empty line
      while (pos < data.length) {
        int lineEnd;
        for (lineEnd = pos; (lineEnd < data.length) && (data[lineEnd] != 10); lineEnd++);
        if (lineEnd == pos)
        {
          pos++;

          if (sectionIndex == 0)
          {
            iconNames = new String[stringList.size()];
            stringList.copyInto(iconNames);
          }
          else if (sectionIndex == 1)
          {
            strings2 = new String[stringList.size()];
            stringList.copyInto(strings2);
          }
          else if (sectionIndex == 2)
          {
            // 28 extra slots hold numbers counted from 51: with 51 loaded strings, entries 51 to
            // 78 read "0" to "27".
            strings3 = new String[stringList.size() + 28];
            stringList.copyInto(strings3);
            for (int j = stringList.size(); j < strings3.length; j++)
              strings3[j] = ("" + (j - 51));
          }
          else if (sectionIndex == 3)
          {
            actionNames = new String[stringList.size()];
            stringList.copyInto(actionNames);
          }
          else if (sectionIndex == 4)
          {
            // Section 4 holds default settings as alternating key and value lines; sections after
            // it are ignored.
            for (int j = 0; j < stringList.size(); j += 2)
              putRecord((String)stringList.elementAt(j), (String)stringList.elementAt(j + 1));
          }
          stringList.removeAllElements();
          sectionIndex++;
        } else {
          byte[] lineBytes = new byte[lineEnd - pos];
          System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
          stringList.addElement(new String(lineBytes, "UTF-8"));
          pos = lineEnd + 1;
        }
      }
      // Runs after the defaults so stored values win.
      loadRecords();
      String settingStr = getRecord("setting");
      if (settingStr != null)
        networkSetting = Integer.parseInt(settingStr);
      sceneController = new ChatScreen();
      String storedData = getRecord("");
      if (storedData == null) {
        pendingEvents.addElement("");
      }
      currentScene = new ConnectionMenu();

      // Each frame the controller sees pointer and key first; when the scene's handleEvents
      // returns non-zero, its own input and the controller's events are skipped for that frame.
      while (!stopped) {
        // Capped at 21 so the counter cannot overflow while idle.
        if (tapCooldown <= 20) {
          tapCooldown += 1;
        }
        if (pointerHeldPos != null)
          holdTicks += 1;
        else
          holdTicks = 0;

        // Holding the '*' key long enough toggles the mode of the current scene
        if (menuHoldTicks > 0) {
          // Counts only while a key is held; reaching 14 frames toggles the scene's mode once and
          // disarms the counter so release does nothing.
          if (keyHeld) {
            menuHoldTicks += 1;
          }
          if (menuHoldTicks >= 14) {
            if ((currentScene instanceof BattleScreen)) {
              BattleScreen.starMode = (!BattleScreen.starMode);
              pendingEvents.addElement(BattleScreen.starMode ? "" : "");
            }
            else {
              MapScreen.hideOtherPlayers = (!MapScreen.hideOtherPlayers);
              pendingEvents.addElement(MapScreen.hideOtherPlayers ? "" : "");
            }
            menuHoldTicks = -1;
          }
        }
        frameCounter += 1;
        long frameStart = System.currentTimeMillis();
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        sceneResult = 0;
        // The handler may receive a null pointerPos while the pointer is still held.
        if ((pointerPos != null) || (pointerHeldPos != null)) {
          pointerPos = sceneController.handlePointer(pointerPos);
        }
        if ((lastKey != -1000) || (leftHeld) || (rightHeld)) {
          lastKey = sceneController.handleKey(lastKey);
        }
        if (currentScene != null) {
          sceneResult = currentScene.handleEvents(pendingEvents);
          if (sceneResult == 0)
            pointerPos = currentScene.handlePointer(pointerPos);
          if (sceneResult == 0) {
            lastKey = currentScene.handleKey(lastKey);
          }
        }
        if (sceneResult == 0)
          sceneController.handleEvents(pendingEvents);
        if (currentScene != null) {
          currentScene.paint(bufferGraphics);
        }
        sceneController.paint(bufferGraphics);

        String countStr = "";
        if (loadingTicks > 0) {
          drawTiledBackground(bufferGraphics, "tou7", 0, 25, screenWidth, 32);

          // The animation slides left as loadingTicks grows by 5 per frame and wraps to 5 after
          // passing screenWidth+60; at 60 the image is at x=116 and the spinner, showing frame
          // frameCounter % 4, at 88.
          int x = screenWidth - loadingTicks;

          bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

          bufferGraphics.drawImage(instance.getCachedImage("loading1"), x, 35, 20);

          x -= 28;
          bufferGraphics.setClip(x, 15, 26, 42);

          bufferGraphics.drawImage(instance.getCachedImage("loading2"), x - frameCounter % 4 * 26, 15, 20);

          x += 69;
          // The bar widens with loadingTicks, four pixels per tick.
          bufferGraphics.setClip(x, 45, loadingTicks << 2, 4);

          bufferGraphics.drawImage(instance.getCachedImage("loading3"), x, 45, 20);

          loadingTicks += 5;
          if (loadingTicks > screenWidth + 60) {
            loadingTicks = 5;
          }

          if ((countdown >= 0) && (networkSetting > 1)) {
            if (countdown > 133)
              countStr = "";
            else if (countdown >= 0) {
              // Example: countdown 100 shows "15"; values above 133 show nothing.
              countStr = "" + countdown * 150 / 1000;
            }
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Four black copies offset by one pixel outline the white text; anchor 17 is
            // TOP|HCENTER.
            bufferGraphics.setColor(0);
            bufferGraphics.drawString(countStr, screenWidth / 2 - 1, screenHeight * 3 / 4 + 6, 17);

            bufferGraphics.drawString(countStr, screenWidth / 2 + 1, screenHeight * 3 / 4 + 6, 17);

            bufferGraphics.drawString(countStr, screenWidth / 2, screenHeight * 3 / 4 + 6 - 1, 17);

            bufferGraphics.drawString(countStr, screenWidth / 2, screenHeight * 3 / 4 + 6 + 1, 17);

            bufferGraphics.setColor(16777215);
            bufferGraphics.drawString(countStr, screenWidth / 2, screenHeight * 3 / 4 + 6, 17);

            if (countdown > 0)
              countdown -= 1;
          }
        }
        else {
          countdown = -1;
        }
        repaint();
        serviceRepaints();
        // Sleeps the rest of a 70 ms frame, or 7 ms after an overrun so other threads can run.
        long elapsed = System.currentTimeMillis() - frameStart;
        if (elapsed < 70L)
          Thread.sleep(70L - elapsed);
        else
          Thread.sleep(7L);
      }
    }
    catch (Exception e) {
      // Any exception ends the loop and shows an alert until it is dismissed or stopped is set.
      e.printStackTrace();
      Alert alert = new Alert("show");
      alert.setTimeout(Alert.FOREVER);

      String errMsg = null;

      alert.setString("  Core.run error: " + errMsg + "   " + e.toString());

      display.setCurrent(alert, this);
      try {
        do {
          Thread.sleep(200L);  // 等用户关闭提示后再退出
        } while (display.getCurrent() == alert && !stopped);
      } catch (InterruptedException ie) {
      }
    }
    // Reached after a normal stop or an error; settings are saved before the MIDlet ends.
    saveRecords();
    serverLink = null;
    midlet.notifyDestroyed();
  }

  /**
   * Resets the link, map cache and queue, then queues the login text "account, version, #maps
   * limit" on separate lines, which starts a new ServerLink.
   */
  public static void startLogin()
  {
    String lastID = lastLoginId;
    serverLink = null;
    sceneController.loggedIn = false;

    mapCache.removeAllElements();

    messageQueue.removeAllElements();

    String user = getRecord("usr");
    String pass = getRecord("pwd");
    String ver = buildVersionString(null) + "." + getRecord("ver") + "" + sceneController.imState.maxTime;

    String account = "new";
    if ((user != null) && (pass != null)) {
      // Without stored credentials the account is sent as "new".
      account = user + "\u001e" + pass + "";
    }

    ver = ver + "";
    // Appends 1 when a non-empty last ID differs from the stored one or the user differs from the
    // stored user, else 0.
    if ((lastID != null) && (!lastID.equals("")) && ((!lastID.equals(getRecord("lastID")) || (user != null && !user.equals(getRecord("lastUser")))))) {
      ver = ver + "1";
    }
    else {
      ver = ver + "0";
    }
    System.out.println("login ver : " + ver);

    if (lastID != null && !"".equals(lastID)) {
      putRecord("lastID", lastID);
      putRecord("lastUser", user);
      saveRecords();
      System.out.println("存上次登录信息");
    }
    if (lastID != null) {
      ver = ver + "|" + lastID;
    }
    String text = account + "\n" + ver;
    String maps = getRecord("#maps");
    if (maps == null) {
      maps = "60";
    }
    text = text + "\n#maps " + maps + "";

    clientId = "";
    lengthMask = 0;
    System.out.println("login send : " + text);
    // Sent without a prefix, so it is queued unchanged; serverLink was nulled above, so a new link
    // starts.
    sendMessage(text);

    loadingTicks = 60;
  }

  /**
   * Replaces the field between the fourth and fifth dots with the "uaver" setting: "1.2.3.4.5.6"
   * with uaver 9 becomes "1.2.3.4.9.6", and with only four dots the tail is replaced.
   */
  public static String buildVersionString(String newVer) {
    byte[] data = readResource("/t/version.dat");
    xorUnmixBytes(data, (byte)data.length);

    String fullVer = new String(data).trim();
    int firstDot = -1;
    int secondDot = -1;
    int dotCount = 0;
    for (int i = 0; i < fullVer.length(); i++) {
      if (fullVer.charAt(i) == '.') {
        dotCount++;
        if (dotCount == 4) {
          firstDot = i;
        }
        if (dotCount == 5) {
          secondDot = i;
          break;
        }
      }
    }

    if (newVer != null) {
      // A new value is stored in memory before it is read back, but not saved.
      putRecord("uaver", newVer);
    }
    String uaver = getRecord("uaver");
    String result;
    if ((firstDot > 0) && (secondDot > 0)) {
      result = fullVer.substring(0, firstDot) + "." + uaver + fullVer.substring(secondDot);
    }
    else if ((firstDot > 0) && (secondDot < 0))
      result = fullVer.substring(0, firstDot) + "." + uaver;
    else
      result = fullVer + "." + uaver;
    return result;
  }

  // Chained XOR: each byte is XORed with the previous encoded byte, the first with the length
  public static byte[] xorEncodeChain(byte[] data)
  {
    // Example: {1,2} has key 2, giving 1^2=3, then 2^3=1, so {3,1}.
    byte key = (byte)data.length;
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte)(data[i] ^ key);
      key = data[i];
    }
    return data;
  }

  // Reverses the chained XOR applied to resource data, in place
  public static void xorUnmixBytes(byte[] data, byte key)
  {
    // Runs from the end so each byte is XORed with its still-encoded predecessor; {3,1} with key 2
    // gives 1^3=2, then 3^2=1.
    for (int i = data.length - 1; i > 0; i--) {
      data[i] = (byte)(data[i] ^ data[(i - 1)]);
    }
    if (data.length > 0)
      data[0] = (byte)(data[0] ^ key);
  }

  /**
   * The level is the character after "(g:" in an entry, 'a' when absent. Level 'a' or an empty
   * stack resets it; otherwise higher entries are popped until a lower one (push) or an equal one
   * (replace). Example: levels [a,c] with new b give [a,b].
   */
  public static void updateCommandStack(String cmd, char level)
  {
    if (commandStack.empty()) {
      commandStack.addElement(cmd);
    }
    else if (level == 'a') {
      commandStack.removeAllElements();
      commandStack.addElement(cmd);
    }
    else {
      char topLevel;
      do {
        if (commandStack.empty()) {
          // Every entry was higher than the new level; the command is dropped.
          System.out.println("stack error");
          return;
        }
        String top = (String)commandStack.peek();
        topLevel = 'a';

        int levelIndex = top.indexOf("(g:");
        if (levelIndex != -1) {
          topLevel = top.charAt(levelIndex + 3);
        }

        if (level > topLevel) {
          commandStack.push(cmd);
          return;
        }if (level == topLevel) {
          commandStack.pop();
          commandStack.push(cmd);
          return;
        }
        commandStack.pop();
      }

      while (level < topLevel);
    }
  }

  static EmojiSprite loadSprite(String resourceName) {
    byte[] data = null;

    String realName = resourceName;

    // A final character from 'A' upward is removed from the resource name, while the sprite keeps
    // the full name.
    if (resourceName.charAt(resourceName.length() - 1) >= 'A') {
      realName = resourceName.substring(0, resourceName.length() - 1);
      System.out.println("" + realName);
    }
    if ((data = readResource("" + realName + "")) != null) {
      EmojiSprite sprite = new EmojiSprite(data, resourceName);
      System.out.println("");
      return sprite;
    }

    return null;
  }

  /**
   * Returns the next token, an empty string between adjacent delimiters, and null once past the
   * end: "a||b" gives "a", "", "b", then null. The position moves one character past a delimiter.
   */
  public final String readToken()
  {
    String result = null;
    int delimIndex = sourceText.indexOf(tokenDelimiter, readPosition);
    if (delimIndex == readPosition) {
      result = "";
      readPosition = (delimIndex + 1);
    }
    else if (delimIndex > readPosition) {
      result = sourceText.substring(readPosition, delimIndex);
      readPosition = (delimIndex + 1);
    } else if (readPosition < sourceText.length()) {
      result = sourceText.substring(readPosition);
      readPosition = (sourceText.length() + 1);
    }
    return result;
  }

  public final int readInt()
  {
    try
    {
      // A missing or non-numeric token yields 0.
      return Integer.parseInt(readToken()); } catch (Exception e) {
    }
    return 0;
  }

  public final void setInput(String text, int offset, String delimiter)
  {
    sourceText = text;
    readPosition = offset;
    tokenDelimiter = delimiter;
  }

  /**
   * Keys 2, 4, 6, 8 and 5 always map to directions and fire; other codes use the device mapping,
   * and a code it rejects returns -1.
   */
  public static int mapKeyCode(int keyCode) {
    int gameAction = -1;
    switch (keyCode)
    {
    case Canvas.KEY_NUM2:
      gameAction = Canvas.UP;
      break;
    case Canvas.KEY_NUM6:
      gameAction = Canvas.RIGHT;
      break;
    case Canvas.KEY_NUM4:
      gameAction = Canvas.LEFT;
      break;
    case Canvas.KEY_NUM8:
      gameAction = Canvas.DOWN;
      break;
    case Canvas.KEY_NUM5:
      gameAction = Canvas.FIRE;
      break;
    default:
      try {
        gameAction = instance.getGameAction(keyCode);
      } catch (Exception e) {
      }
    }
    return gameAction;
  }
}
