/*
 * Runs the map scene. It loads a packed map block (tile sets, tile references, objects, hotspots
 * and a 4-byte-per-cell grid), keeps a list of people in half-tile coordinates, and draws tiles,
 * objects, people, names, bubbles and overlays each frame. handleEvents drains the shared message
 * queue, applying binary packets and tagged text commands. "<a>" lines are queued as a script that
 * handleKey plays one action at a time while user input is swallowed. handleKey also steps
 * walkers, keeps the camera on the player and turns keys and taps into moves or outgoing messages.
 * paintScene keeps a cached background that it scrolls and patches as the camera moves, and
 * renderScene rebuilds that background.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen implements ChatHandler
{
  /**
   * Shared by all instances. The constructor seeds these two values once, to -200 and a cycle of
   * 200, while lastKillTick is still 0. "<r>killcycle" replaces the cycle.
   */
  static int lastKillTick;
  static int killCycle;
  /**
   * Source x offsets of five pieces inside image frame3. renderScene cuts 40-pixel-wide cells at
   * the first four offsets and a 33-pixel cell at the last.
   */
  private int[] xOffsetsTable = {
    0, 40, 80, 120, 157
  };
  /**
   * Set by an "<r>anim" command and applied on every paint. It is never cleared here, so the
   * object keeps moving toward the target until it is less than 8 pixels away on each axis.
   */
  private int[] objectMove;    //物件移动 [编号][是否直接到位][x][y]
  /**
   * Alternating Integer key and caption string pairs taken from "<r>tns". paint looks up a
   * hotspot's id divided by 100 here.
   */
  private Vector textMap = new Vector();
  /**
   * Centered title text shown above the map. It is recomputed only while the player stands on a
   * whole tile.
   */
  private String caption;
  /**
   * Every person on the map. paint re-sorts this list by y each frame, so indices do not stay the
   * same from one frame to the next.
   */
  private Vector persons;
  /**
   * Visible map area in pixels: the map size, capped at the screen size.
   */
  private int viewWidth;
  private int viewHeight;
  /**
   * Non-null while a script runs. Key input is swallowed during that time. Each entry is a raw
   * "<a>" line whose fourth character picks the operation.
   */
  private Vector pendingScript; //待处理指令
  /**
   * Element 0 is the action kind: 1 shake, 2 camera pan, 3 dialogue, 4 wait, 5 waiting for a
   * requested map change. Element 1 is a tick count. A pan keeps its target in elements 2 and 3.
   */
  private int[] currentAction; //当前正在执行的指令
  /**
   * Pixel offset that centers a map smaller than the screen.
   */
  private int offsetX;
  private int offsetY;
  /**
   * Map size in tiles, read from the map block as signed bytes.
   */
  byte mapWidth;
  byte mapHeight;
  /**
   * Top-left of the view in map pixels, kept in range by clampCamera.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Camera position that mapImage was last drawn for. paintScene compares against it to find the
   * strip that needs redrawing.
   */
  private int lastCameraX;
  private int lastCameraY;
  /**
   * One autotile set for each low-nibble value a cell's first byte can select.
   */
  private ImageBlock[] tileSets;
  /**
   * Two-byte [col,row] entries for cells whose ground or overlay animates. These cells are redrawn
   * every frame on top of the cached background.
   */
  private Vector animatedTiles;
  /**
   * Three tile sheets shared across scenes. Each is reloaded only when its color swap or piece
   * selection changes.
   */
  private static Image[] tileImages;
  /**
   * Tile reference table. Values under 192 point into tileImages; values of 192 and above point
   * into bigTileImages.
   */
  private short[] tileFrameRefs;
  /**
   * For each reference, how many further consecutive tiles its animation cycles through.
   */
  private byte[] extraFrames;
  private Image[] bigTileImages;
  /**
   * Twelve bytes per map object: an image index in byte 0, x and y little-endian in bytes 4-7,
   * width and height in bytes 8 and 9, a visibility flag in byte 10 and the object id in byte 11.
   */
  private byte[] objectData;
  /**
   * Alternating Integer data offset and Image, so objects with the same data offset share one
   * decoded image.
   */
  private Vector objectImages;
  /**
   * Four bytes per hotspot: tile x, tile y and a 16-bit little-endian id.
   */
  private byte[] hotspots;
  /**
   * Screen-sized picture of the frame, the margins and the background tile layer, drawn for the
   * camera at lastCameraX/lastCameraY. It is null until renderScene runs.
   */
  private Image mapImage;
  private Image hintImage;
  /**
   * Name of a tiled image drawn over the whole screen, set by the script 't' operation.
   */
  private String tileOverlayTag;
  /**
   * Experience bar fraction. The denominator starts at 1 so the bar can be drawn before any
   * "<r>exp" arrives.
   */
  private int expNumerator;
  private int expDenominator = 1;
  /**
   * Frames left in the current margin flash, and the centre where it is drawn.
   */
  private int flashTimer;
  private int flashX;
  private int flashY;
  /**
   * Translation currently applied to the shared buffer by a screen shake. It is undone before each
   * new offset is applied.
   */
  private int shakeX;
  private int shakeY;
  /**
   * Cached person whose id is playerId. Several places look it up lazily when it is still null.
   */
  private GameChannel player;
  /**
   * Cursor into the packet being parsed, advanced by readValue and readString.
   */
  private int readPos;
  /**
   * Remaining ticks of an "<r>wait" countdown, or -1 when idle. paint decrements it once per
   * frame, and handleCommand defers all text messages while it is positive.
   */
  static int countdown = -1;
  private static int countdownTotal;
  /**
   * afterWaitMsg is sent when the countdown ends. waitMsg is shown meanwhile, with its '*'
   * replaced by the seconds left.
   */
  private String afterWaitMsg;
  private String waitMsg;
  /**
   * Text from the script 'n' operation, appended to the storyend message.
   */
  private String storyNote;
  /**
   * Four bytes per cell in row-major order. Byte 0 holds the autotile set in its low nibble and an
   * elevation in its high nibble. Byte 1 holds neighbour flags or a ground reference, byte 2 the
   * overlay reference, and byte 3 flags whose bit 0x80 draws the overlay above people.
   */
  byte[] tileData;
  /**
   * Set by "<r>monster" and reset to 0 on each scene load.
   */
  int encounterOdds;
  static int tileVariants[][] = {
    {
      1, 1, 1, 1, 1, 1, 1, 1
    }
    , {
      2, 2, 0, 2, 0, 0, 0, 0
    }
  };
  /**
   * 0 lets the player walk; "<r>follow" sets -3 and "<r>stop" sets -4. Only 0 allows moves, and -4
   * is kept when a new scene loads.
   */
  private byte state;
  /**
   * Frame of the last walk key press or pointer hold, or -1. A positive value keeps the player
   * walking while the key is held.
   */
  private volatile int lastMoveTick;
  short playerId;
  /**
   * Rows of colors parsed from /t/ch.dat by loadPalette, filled once.
   */
  static int[][] loadedPalette;
  static final int[][] palette =    //调色板
  {
    {
      14551265, 16561647, 8785534, 5833546, 16418521, 15028458
    }
    , {
      15245060, 16578566, 13592582, 10767108, 16766589, 16440400
    }, {
      558561, 11981308, 936839, 206426, 8890618, 5352682
    }
    , {
      14551265, 16561903, 8851071, 5899083, 16418777, 15028714
    }
    , {
      15289600, 16767923, 9387526, 6107136, 16765570, 16022855
    }
    , {
      974346, 11992002, 821523, 284946, 8911272, 5631055
    }
  };
  /**
   * Second screen-sized image, swapped with mapImage on each scroll so the old picture can be
   * copied while the new one is drawn.
   */
  private Image bufferImage;
  private Graphics bufferGraphics;
  private Graphics mapGraphics;
  /**
   * Scratch copy of a color block from a tile sheet, also set as a side effect of readBlob.
   */
  private static byte[] paletteChunk;
  /**
   * These four arrays hold one entry per tile sheet: the piece id that was applied, the piece id
   * requested by "<r>cdc", whether a color swap is pending, and the old/new hex color pairs from
   * "<r>cdcp".
   */
  private static int[] loadedVersions = new int[3];
  private static int[] doodadIds = new int[3];
  private static byte[] pendingChanges = new byte[3];
  private static Vector[] colorSwaps = new Vector[3];
  /**
   * Zero-based chapter taken from "<r>ctc", -1 until set.
   */
  static int chapterIndex = -1;
  /**
   * Cleared by the script 'h' operation and set again when a script ends.
   */
  private boolean showHint = true;
  /**
   * When set, people with ids under 1000 are drawn only if they are the local player.
   */
  static boolean hideOtherPlayers;
  /**
   * CRC-32 lookup table built on first use by appendCrc.
   */
  private static int[] crc32;

  /**
   * Only a construction that finds lastKillTick still at 0 seeds the shared kill values.
   */
  public MapScreen()
  {
    persons = new Vector();
    animatedTiles = new Vector();
    if(lastKillTick == 0)
    {
      killCycle = 200;
      lastKillTick = -200;
    }
  }

  /**
   * Parses the decoded resource as lines of comma-separated six-digit hex colors. Each comma takes
   * the six characters before it as one value. A newline adds the last value when no comma
   * precedes it, then closes the row. For "ff0000,00ff00\n" the row is {0xff0000, 0x00ff00}. Text
   * after the final newline is not stored, and any call after the first returns at once.
   */
  public static void loadPalette()
  {
    if(loadedPalette != null)
      return;
    byte data[] = MainCanvas.readResource("/t/ch.dat");
    MainCanvas.xorUnmixBytes(data, (byte)data.length);
    try
    {
      String text = new String(data, "UTF-8");
      Vector rows = new Vector();
      Vector row = new Vector();
      for(int i = 0; i < data.length; i++)
      {
        if(text.charAt(i) == ',')
          row.addElement(new Integer(Integer.parseInt(text.substring(i - 6, i), 16)));
        if(text.charAt(i) == '\n')
        {
          if(text.charAt(i - 1) != ',')
            row.addElement(new Integer(Integer.parseInt(text.substring(i - 6, i), 16)));
          rows.addElement(row);
          row = new Vector();
        }
      }
      loadedPalette = new int[rows.size()][];
      for(int j = 0; j < loadedPalette.length; j++)
      {
        Vector rowValues = (Vector)rows.elementAt(j);
        loadedPalette[j] = new int[rowValues.size()];
        for(int k = 0; k < rowValues.size(); k++)
        {
          Integer value = (Integer)rowValues.elementAt(k);
          loadedPalette[j][k] = value.intValue();
        }
      }
    }
    catch(UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
  }

  //复制数据并在其后追加 CRC32 校验
  static void appendCrc(byte data[], byte dest[], int length, int offset)
  {
    // Computes the standard reflected CRC-32 (polynomial 0xedb88320, start at all ones, final
    // inversion) over the first length source bytes. It writes the result big-endian right after
    // the copied bytes, so dest needs room for offset + length + 4 bytes.
    System.arraycopy(data, 0, dest, offset, length);
    int crc = -1;
    if(crc32 == null)
    {
      // The 256-entry table is built once and reused by later calls.
      crc32 = new int[256];
      for(int n = 0; n < 256; n++)
      {
        int c = n;
        for(int bit = 0; bit < 8; bit++)
          if((c & 1) == 1)
            c = 0xedb88320 ^ c >>> 1;
          else
            c >>>= 1;
        crc32[n] = c;
      }
    }
    for(int pos = 0; pos < length; pos++)
      crc = crc32[(crc ^ data[pos]) & 0xff] ^ crc >>> 8;
    crc = ~crc;
    dest[offset + length] = (byte)(crc >> 24);
    dest[offset + length + 1] = (byte)(crc >> 16 & 0xff);
    dest[offset + length + 2] = (byte)(crc >> 8 & 0xff);
    dest[offset + length + 3] = (byte)(crc & 0xff);
  }

  /**
   * Called each tick with the latest key code, or -1000 for none. While a script runs it advances
   * the current action or starts the next ones and swallows the key. It then steps walking people,
   * and finally turns the key into a message or a player move. Returns the key code left unused,
   * which is -1000 once consumed.
   */
  public final int handleKey(int keyCode)
  {
    if(pendingScript != null)
    {
      if(currentAction != null)
      {
        if(currentAction[0] == 1)    //震屏
        {
          currentAction[1]--;
          // The previous shake offset is undone before a new random one in -3..3 is applied, so
          // the buffer ends untranslated when the count reaches zero.
          MainCanvas.bufferGraphics.translate(-shakeX, -shakeY);
          shakeX = MainCanvas.random.nextInt() % 4;
          shakeY = MainCanvas.random.nextInt() % 4;
          if(currentAction[1] != 0)
            MainCanvas.bufferGraphics.translate(shakeX, shakeY);
          else
          {
            currentAction = null;
            shakeX = 0;
            shakeY = 0;
          }
        }
        else if(currentAction[0] == 2)    //移动镜头
        {
          if(currentAction[1] <= 0)
          {
            clampCamera(currentAction[2], currentAction[3]);
            currentAction = null;
          }
          else
          {
            // Each tick covers the remaining distance divided by the remaining ticks. With camera
            // 0, target 64 and 4 ticks, the camera moves to 16, then (64-16)/3 gives 32, then 48
            // and 64. The step at count zero snaps exactly to the target.
            clampCamera(cameraX + (currentAction[2] - cameraX) / currentAction[1], cameraY + (currentAction[3] - cameraY) / currentAction[1]);
            currentAction[1]--;
          }
        }
        else if(currentAction[0] == 3)
        {
          // A positive count closes all dialogue screens when it reaches zero. A count stored as
          // -1 never reaches zero, so that dialogue ends only when its screens have been
          // dismissed.
          currentAction[1]--;
          if(currentAction[1] == 0)
          {
            MainCanvas.sceneController.screenStack.removeAllElements();
            MainCanvas.sceneController.waiting = false;
            currentAction = null;
          }
          if(MainCanvas.sceneController.screenStack.size() == 0)
            currentAction = null;
        }
        else if(currentAction[0] == 4)
        {
          currentAction[1]--;
          if(currentAction[1] <= 0)
            currentAction = null;
        }
      }
      int result;
      // Kind 5 has no branch above, so it stays current until renderScene clears currentAction
      // after the new map is drawn.
      if(currentAction == null)    //更新待执行项目
      {
        // An empty queue ends the script. The end message is sent, the camera returns to the
        // player, and result -1 drops the queue below.
        if(pendingScript.size() <= 0)
        {
          showHint = true;
          if(storyNote == null)
            MainCanvas.sendMessage("storyend");
          else
          {
            MainCanvas.sendMessage("storyend " + storyNote);
            storyNote = null;
          }
          MainCanvas.scriptRunning = false;
          clampCamera((player.x << 3) - viewWidth / 2, (player.y << 3) - viewHeight / 2);
          result = -1;
        }
        else
        {
          // Instant operations run back to back in one tick. The loop stops once an operation sets
          // a timed action or the queue is empty.
          do
          {
            String command = (String)pendingScript.firstElement();
            // Lines look like "<a>X args": the operation letter is at index 3 and the arguments
            // start at index 5.
            char op = command.charAt(3);
            if(op == 's')    //显示说话内容
            {
              int ticksEnd = command.indexOf(" ", 5);
              int ticks = Integer.parseInt(command.substring(5, ticksEnd));
              currentAction = new int[2];
              currentAction[0] = 3;
              // A zero or negative duration becomes -1, which makes the dialogue wait for the
              // player instead of a timer.
              currentAction[1] = ticks > 0 ? ticks : -1;
              String text = command.substring(ticksEnd + 1);
              if(text.startsWith("<pmg"))
                MainCanvas.sceneController.parseInfoPanel(text);
              else
                MainCanvas.sceneController.handleCommand(text);
              MainCanvas.paused = false;
            }
            else if(op == 'k')    //震屏
            {
              currentAction = new int[4];
              currentAction[0] = 1;
              // Counts under 1 fall back to 4 ticks, as the pan below does.
              currentAction[1] = Integer.parseInt(command.substring(5));
              if(currentAction[1] < 1)
                currentAction[1] = 4;
              shakeX = 0;
              shakeY = 0;
              currentAction[2] = shakeX;
              MainCanvas.paused = true;
            }
            else if(op == 'f' || op == 'z')    //移动镜头
            {
              int ticksEnd = command.indexOf(" ", 5);
              currentAction = new int[4];
              currentAction[0] = 2;
              currentAction[1] = Integer.parseInt(command.substring(5, ticksEnd));
              if(currentAction[1] < 1)
                currentAction[1] = 4;
              int xEnd = command.indexOf(" ", ticksEnd + 1);
              currentAction[2] = Integer.parseInt(command.substring(ticksEnd + 1, xEnd));
              currentAction[3] = Integer.parseInt(command.substring(xEnd + 1));
              // Arguments are in tiles and shifted left by 4 to get pixels. 'z' adds them to the
              // current camera; 'f' centers the view on that tile. For example, 'f' with tile x 10
              // and a 160-pixel view aims the camera at 160 - 80 = 80.
              if(op == 'z')    //相对当前镜头
              {
                currentAction[2] = (currentAction[2] << 4) + cameraX;
                currentAction[3] = (currentAction[3] << 4) + cameraY;
              }
              else
              {
                currentAction[2] = (currentAction[2] << 4) - viewWidth / 2;
                currentAction[3] = (currentAction[3] << 4) - viewHeight / 2;
              }
              MainCanvas.paused = true;
            }
            else if(op == 'c')    //添加 NPC
            {
              // Arguments are name, figure, facing, number, then tile x and y, each separated by a
              // single space.
              int nameEnd = command.indexOf(" ", 5);
              String name = command.substring(5, nameEnd);
              int figureEnd = command.indexOf(" ", nameEnd + 1);
              int figure = Integer.parseInt(command.substring(nameEnd + 1, figureEnd));
              int facingEnd = command.indexOf(" ", figureEnd + 1);
              int facing = Integer.parseInt(command.substring(figureEnd + 1, facingEnd));
              int numberEnd = command.indexOf(" ", facingEnd + 1);
              int number = Integer.parseInt(command.substring(facingEnd + 1, numberEnd));
              int xEnd = command.indexOf(" ", numberEnd + 1);
              addPerson(name, figure, facing, number, Integer.parseInt(command.substring(numberEnd + 1, xEnd)), Integer.parseInt(command.substring(xEnd + 1)));
            }
            else if(op == 'n')
            {
              storyNote = command.substring(5);
            }
            else if(op == 'd')    //删除NPC
            {
              removePerson(Integer.parseInt(command.substring(5)));
            }
            else if(op == 'm')
            {
              // The last space splits the person id from the move string, which is appended to
              // that person's queued moves.
              int space = command.lastIndexOf(' ');
              GameChannel person;
              if((person = findPerson(Integer.parseInt(command.substring(5, space)))) != null)
              {
                if(person.pendingCommands == null)
                  person.pendingCommands = "";
                person.pendingCommands += command.substring(space + 1);
              }
              MainCanvas.paused = true;
            }
            else if(op == 'a')
            {
              // Requests the map change and holds the script as kind 5 until the new map is
              // rendered.
              MainCanvas.sendMessage("~t l " + command.substring(5));
              MainCanvas.paused = true;
              currentAction = new int[2];
              currentAction[0] = 5;
              MainCanvas.loadingTicks = 60;
            }
            else if(op == 'w')    //等待
            {
              currentAction = new int[2];
              currentAction[0] = 4;
              currentAction[1] = Integer.parseInt(command.substring(5));
              MainCanvas.paused = true;
            }
            else if(op == 'p')
            {
              // Moves for the player are queued the same way as moves for other people.
              if(player == null)
                player = findPerson(playerId);
              if(player != null)
              {
                if(player.pendingCommands == null)
                  player.pendingCommands = "";
                player.pendingCommands += command.substring(5);
              }
              MainCanvas.paused = true;
            }
            else if(op == 'l')
            {
              MainCanvas.paused = false;
            }
            else if(op == 't')    //顶层
            {
              // '0' removes the overlay and evicts its cached images. Any other character selects
              // the overlay named "tou" followed by that character.
              char overlayKey;
              if((overlayKey = command.charAt(5)) == '0')
              {
                tileOverlayTag = null;
                MainCanvas.imageCache.remove("tou3");
                MainCanvas.imageCache.remove("tou7");
                MainCanvas.imageCache.remove("toua");
              }
              else
                tileOverlayTag = "tou" + overlayKey;
            }
            else if(op == 'r')
            {
              MainCanvas.sendMessage(command.substring(5));
            }
            else if(op == 'h')    //提示框去除
            {
              showHint = false;
            }
            // removeElement drops the first equal entry, which is the line just handled, since it
            // was read from the front.
            pendingScript.removeElement(command);
          }
          while(currentAction == null && pendingScript.size() > 0);
          result = 0;
        }
      }
      else
        result = 0;
      if(result < 0)
      {
        pendingScript = null;
        hintImage = null;
      }
      // Any key pressed while a script is active is discarded.
      keyCode = -1000;
    }
    // People with ids under 1000 follow their queued moves. handleCommand returning 2 means take
    // one half-tile step toward destX/destY, x before y, facing 5, 7, 3 or 1 for left, right, up
    // and down.
    for(int i = 0; i < persons.size(); i++)
    {
      GameChannel person;
      // Ids of 1000 or more are not walked here. Those with turnsAround face a random even
      // direction (0, 2, 4 or 6) every 40 frames.
      if((person = (GameChannel)persons.elementAt(i)).id < 1000)
      {
        if(person.handleCommand(this) == 2)
        {
          GameChannel walker = person;
          if(walker.destX < walker.x)
          {
            if(walker.x > 0)
            {
              walker.x--;
              walker.tileX = walker.x / 2;
              walker.facing = 5;
            }
          }
          else if(walker.destX > walker.x)
          {
            // Steps stay inside the map: half-tile x runs from 0 to (mapWidth - 1) * 2.
            if(walker.x < mapWidth - 1 << 1)
            {
              walker.x++;
              walker.tileX = walker.x / 2;
              walker.facing = 7;
            }
          }
          else if(walker.destY < walker.y)
          {
            if(walker.y > 0)
            {
              walker.y--;
              walker.tileY = walker.y / 2;
              walker.facing = 3;
            }
          }
          else if(walker.destY > walker.y && walker.y < mapHeight - 1 << 1)
          {
            walker.y++;
            walker.tileY = walker.y / 2;
            walker.facing = 1;
          }
        }
        // Outside scripts the camera keeps the player centered, clamped to the map edges.
        if(person.id == playerId && pendingScript == null)
          clampCamera((person.x << 3) - viewWidth / 2, (person.y << 3) - viewHeight / 2);
      }
      else if(person.turnsAround && MainCanvas.frameCounter % 40 == 0)
        person.facing = (byte)(Math.abs(MainCanvas.random.nextInt() % 4) << 1);
    }

    if(keyCode != -1000)    //处理键
    {
      // getGameAction maps the raw key to a direction. Number keys are checked first by their raw
      // code, so they never become moves.
      int action = MainCanvas.instance.getGameAction(keyCode);
      // While paused, keys do nothing except queue a notice, and only when no screen is open.
      if(!MainCanvas.paused)
      {
        int digit = keyCode - Canvas.KEY_NUM0;
        // Keys 0, 1, 3, 7 and 9 are sent with a leading \034 control character and key 5 with '~'.
        // Key codes -6 and -7 send the same \034 prefix followed by 1 and 0.
        if(digit == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9)
        {
          MainCanvas.sendMessage("\034" + String.valueOf(digit));
        }
        else if(digit == 5)
        {
          MainCanvas.sendMessage("~" + digit);
        }
        else if(keyCode == -6)
        {
          MainCanvas.sendMessage("\0341");
        }
        else if(keyCode == -7)
        {
          MainCanvas.sendMessage("\0340");
        }
        else if(action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)
        {
          if(player == null)
            player = findPerson(playerId);
          // A new move starts only from rest. The player must be visible, the scene must be in
          // state 0, and the player must stand at its destination, so a held key cannot queue
          // extra steps mid-step.
          if(player != null && player.visible && state == 0 && player.x == player.destX && player.y == player.destY)
          {
            player.moveTo(action, this, true, MainCanvas.keyHeld, false);
            lastMoveTick = MainCanvas.frameCounter;
          }
        }
        keyCode = -1000;
      }
      else if(MainCanvas.sceneController.screenStack.size() == 0)
        MainCanvas.pendingEvents.addElement("<pmg>你现在还不能走动");
    }
    // After a release, lastMoveTick returns to -1 and the player's handleCommand runs once more.
    // The frame check skips the frame on which the key was pressed.
    if(!MainCanvas.keyHeld && lastMoveTick > 0 && MainCanvas.frameCounter > lastMoveTick) //处理放开键
    {
      lastMoveTick = -1;
      if(player != null)
      {
        player.handleCommand(this);
      }
      keyCode = -1000;
    }

    // Holding a key repeats the walk. From the second frame after the press, each time the player
    // lands on a whole tile (even half-tile coordinates) it steps again in its current direction.
    // Pausing cancels the hold.
    if(lastMoveTick > 0 && state == 0)    //持续行走
    {
      if(MainCanvas.paused)
      {
        lastMoveTick = -1;
        return keyCode;
      }
      if(MainCanvas.frameCounter > lastMoveTick + 1)
      {
        if(player == null)
          player = findPerson(playerId);
        if(player != null && player.x % 2 == 0 && player.y % 2 == 0)
          player.moveTo(player.direction, this, true, false, false);
      }
    }
    return keyCode;
  }

  /**
   * Interprets a tap at xy relative to where the player is drawn. A tap on the player's 16x32 box
   * acts as a key in its facing direction. Other taps try hotspots, then people, then take the
   * dominant axis toward the tap as a direction. Returns xy when no direction applies and null
   * otherwise, including when xy or the player is null.
   */
  public final int[] handlePointer(int xy[])
  {
    if(xy != null && player != null)
    {
      int transX = (player.x << 3) + offsetX - cameraX;
      int transY = (player.y << 3) + offsetY - cameraY;
      int keyCode = -1000;
      if(MainCanvas.handleMenuTap(this))    //开启菜单
        return null;
      int action;
      // The box spans 16 pixels above the player's cell top, matching the sprite's height.
      if(!MainCanvas.isInRect(xy, transX, transY - 16, 16, 32))
      {
        if(checkHotSpot(xy) != 0)
          return null;
        if(hitPerson(xy))
          return null;
        int x = xy[0];
        int y = xy[1];
        // Ties between the axes go to up or down, because the vertical tests use <=.
        if(y < transY && Math.abs(transX - x) <= Math.abs(transY - y))//up
        {
          action = Canvas.UP;
        }
        else if(y > transY && Math.abs(transX - x) <= Math.abs(transY - y))//down
        {
          action = Canvas.DOWN;
        }
        else if(x < transX && Math.abs(transX - x) > Math.abs(transY - y))//left
        {
          action = Canvas.LEFT;
        }
        else if(x > transX && Math.abs(transX - x) > Math.abs(transY - y))//right
        {
          action = Canvas.RIGHT;
        }
        else return xy;
      }
      else action = setDirectionFromFacing(player);
      if(action != -1000)
        keyCode = MainCanvas.instance.getKeyCode(action);
      if(keyCode != -1000)
      {
        handleKey(keyCode);
      }
      // A held pointer keeps the walk going the same way a held key does, through the repeat in
      // handleKey.
      if(MainCanvas.pointerHeldPos != null)
      {
        lastMoveTick = MainCanvas.frameCounter;
      }
    }
    return null;
  }

  /**
   * Returns 1 after requesting a map change when a double tap hits a hotspot within two tiles of
   * the player whose id is not a multiple of ten. The first hotspot whose 16x16 box contains the
   * tap decides the result; 0 is returned otherwise.
   */
  private int checkHotSpot(int xy[])
  {
    for(int j = 0; j < hotspots.length / 4; j++)
    {
      // Hotspot tiles are 16 pixels wide, while the player's coordinates are in half-tiles, hence
      // player.x / 2 below.
      int spotX = (hotspots[j << 2] << 4) + offsetX - cameraX;
      int spotY = (hotspots[(j << 2) + 1] << 4) + offsetY - cameraY;
      if(!MainCanvas.isInRect(xy, spotX, spotY, 16, 16))
        continue;
      if(Math.abs(player.x / 2 - hotspots[j << 2]) < 3 && Math.abs(player.y / 2 - hotspots[(j << 2) + 1]) < 3 && MainCanvas.isDoubleTap)
      {
        short target = (short)((hotspots[(j << 2) + 2] & 0xff) + ((hotspots[(j << 2) + 3] & 0xff) << 8));
        if(target % 10 != 0)
        {
          MainCanvas.paused = true;
          MainCanvas.sendMessage("t l " + target);//跳转地图
          MainCanvas.loadingTicks = 60;
          return 1;
        }
      }
      return 0;
    }
    return 0;
  }

  /**
   * Searches from the end of the list, which after paint's y-sort holds the front-most person, for
   * an id of 1000 or more under the tap and within three tiles. Its menu text is queued when no
   * screen is open. A person with no menu text gets an "o 1 <id>" request instead, and input
   * pauses. The pointer hold is dropped either way.
   */
  private boolean hitPerson(int xy[])
  {
    for(int i = persons.size() - 1; i >= 0; i--)
    {
      GameChannel person = (GameChannel)persons.elementAt(i);
      if(MainCanvas.isInRect(xy, (person.tileX << 4) + offsetX - cameraX, (person.tileY << 4) + offsetY - cameraY - 16, 16, 32) && person.id >= 1000 && Math.abs(player.x / 2 - person.tileX) < 4 && Math.abs(player.y / 2 - person.tileY) < 4)
      {
        String menuText = person.buildMenuText();
        MainCanvas.pointerHeldPos = null;
        lastMoveTick = -1;
        if(menuText != null)
        {
          if(MainCanvas.sceneController.screenStack.size() == 0)
            MainCanvas.pendingEvents.addElement(menuText);
        }
        else
        {
          MainCanvas.paused = true;
          MainCanvas.sendMessage("o 1 " + person.id);
          MainCanvas.loadingTicks = 60;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Clears the screen and draws the scene for the tiles the view covers plus one tile of margin on
   * each side. For example, cameraX 40 with a 160-pixel view covers columns 1 to 13.
   */
  public final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    int minX = cameraX / 16 - 1;
    int maxX = (cameraX + viewWidth) / 16 + 1;
    int minY = cameraY / 16 - 1;
    int maxY = (cameraY + viewHeight) / 16 + 1;
    paintScene(g, minX, maxX, minY, maxY);
  }

  /**
   * Draws in layers: the cached background, animated cells, map objects, people sorted by y,
   * overlays above people and names. The interface comes last: hint icon, full-screen overlay,
   * experience bar, caption, countdown and speech bubbles. The background is patched only where
   * the camera exposed new cells.
   */
  private void paintScene(Graphics g, int minX, int maxX, int minY, int maxY)
  {
    if(mapImage != null)
    {
      if(cameraX != lastCameraX || cameraY != lastCameraY)    //镜头移动时只补画新露出的部分
      {
        int fromX = minX;
        int toX = maxX;
        int fromY = minY;
        int toY = maxY;
        if(bufferImage == null)
        {
          bufferImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
          bufferGraphics = bufferImage.getGraphics();
          bufferGraphics.setFont(MainCanvas.font);
        }
        // The old picture is copied whole, keeping the frame and margins, then copied again inside
        // the view clip shifted by the camera movement. Only the newly exposed cells then need
        // drawing below.
        bufferGraphics.drawImage(mapImage, 0, 0, 20);
        bufferGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
        bufferGraphics.drawImage(mapImage, lastCameraX - cameraX, lastCameraY - cameraY, 20);
        // Setting both last values here leaves the from/to range at its full extent, so the whole
        // view is redrawn.
        if(cameraX != lastCameraX && cameraY != lastCameraY)    //斜向移动时整屏重画(只补画一角会留下错位条带)
        {
          lastCameraX = cameraX;
          lastCameraY = cameraY;
        }
        if(cameraX != lastCameraX)
        {
          // Moving left exposes cells on the left, so drawing stops at the old camera's first
          // column. Moving right starts at the old view's right edge: lastCameraX 0, cameraX 8 and
          // a 160-pixel view redraw from column 10 to maxX.
          if(lastCameraX - cameraX > 0)
            toX = lastCameraX / 16;
          else
            fromX = (lastCameraX + viewWidth) / 16;
          lastCameraX = cameraX;
        }
        if(cameraY != lastCameraY)
        {
          if(lastCameraY - cameraY > 0)
            toY = lastCameraY / 16;
          else
            fromY = (lastCameraY + viewHeight) / 16;
          lastCameraY = cameraY;
        }
        for(int row = fromY; row <= toY; row++)
        {
          if(row < 0 || row >= mapHeight)
            continue;
          int screenY = (row << 4) - cameraY;
          for(int col = fromX; col <= toX; col++)
          {
            int screenX;
            if(col >= 0 && col < mapWidth && (screenX = (col << 4) - cameraX) > -16 && screenX < viewWidth && screenY > -16 && screenY < viewHeight)
              drawTile(bufferGraphics, col, row, screenX + offsetX, screenY + offsetY);
          }
        }

        // The swap makes mapImage hold the new picture and reuses the old one as the next scroll
        // target. The Graphics objects are swapped with their images.
        Image swapImage;
        swapImage = mapImage;
        mapImage = bufferImage;
        bufferImage = swapImage;
        Graphics swapGraphics;
        swapGraphics = mapGraphics;
        mapGraphics = bufferGraphics;
        bufferGraphics = swapGraphics;
      }
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.drawImage(mapImage, 0, 0, 20);
      // Flashes appear only when the map is smaller than the screen in both directions, since they
      // are drawn in the margins.
      if(MainCanvas.screenHeight != viewHeight && MainCanvas.screenWidth != viewWidth)    //地图外的闪光
      {
        if(flashTimer > 0)
        {
          flashTimer--;
          if(flashTimer == 3 || flashTimer == 1)
            g.drawRegion(MainCanvas.loadImage("frame4"), 24, 0, 24, 24, 0, flashX - 12, flashY - 12, 20);
          else if(flashTimer == 2)
            g.drawRegion(MainCanvas.loadImage("frame4"), 0, 0, 24, 24, 0, flashX - 12, flashY - 12, 20);
        }
        else
        {
          // nextInt() % 20 lies in -19..19, so the next flash comes after 1 to 39 frames. Only the
          // frames with timer values 3, 2 and 1 draw anything.
          flashTimer = MainCanvas.random.nextInt() % 20 + 20;
          if(MainCanvas.random.nextInt() % 2 == 0)
          {
            int roll = MainCanvas.random.nextInt();
            // roll / |roll| is +1 or -1 and picks the right or left margin. roll % (margin width -
            // 6) spreads the flash along that side.
            flashX = roll / Math.abs(roll) * (viewWidth / 2 + 12) + MainCanvas.screenWidth / 2 + roll % (MainCanvas.screenWidth / 2 - viewWidth / 2 - 6);
            flashY = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenHeight;
          }
          else
          {
            flashX = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenWidth;
            int roll = MainCanvas.random.nextInt();
            flashY = roll / Math.abs(roll) * (viewHeight / 2 + 12) + MainCanvas.screenHeight / 2 + roll % (MainCanvas.screenHeight / 2 - viewHeight / 2 - 6);
          }
        }
      }
    }
    // Animated cells are drawn straight to the screen each frame, over the cached background,
    // whose copy of them is fixed at render time.
    int animCount = animatedTiles.size();
    for(int i = 0; i < animCount; i++)
    {
      byte animTile[] = (byte[])animatedTiles.elementAt(i);
      int screenY = (animTile[1] << 4) - cameraY;
      int screenX;
      if((screenX = (animTile[0] << 4) - cameraX) > -16 && screenX < viewWidth && screenY > -16 && screenY < viewHeight)
        drawTile(g, animTile[0], animTile[1], screenX + offsetX, screenY + offsetY);
    }

    if(objectData != null)
    {
      for(int i = 0; i < objectData.length / 12; i++)
      {
        int base = i * 12;
        // Byte 10 is the visibility flag changed by "<r>hide" and "<r>show". Byte 0 indexes the
        // Image entries of objectImages.
        if(objectData[base + 10] != 0)
        {
          int objX = (objectData[base + 4] & 0xff) + ((objectData[base + 5] & 0xff) << 8) - cameraX;
          int objY = (objectData[base + 6] & 0xff) + ((objectData[base + 7] & 0xff) << 8) - cameraY;
          if(objX > -(objectData[base + 8] & 0xff) && objX < viewWidth && objY > -(objectData[base + 9] & 0xff) && objY < viewHeight)
          {
            g.setClip(objX, objY, objectData[base + 8] & 0xff, objectData[base + 9] & 0xff);
            Image image = (Image)objectImages.elementAt(objectData[base]);
            g.drawImage(image, objX + offsetX, objY + offsetY, 20);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(image, objX + offsetX, objY + offsetY, 20);
          }
        }
      }
    }
    int count = persons.size();
    // Selection sort by half-tile y, so people lower on the map are drawn later and appear in
    // front. The resulting order also decides which person hitPerson finds first.
    for(int i = 0; i < count - 1; i++)    //按纵坐标排序
    {
      int minIndex = i;
      GameChannel minPerson = (GameChannel)persons.elementAt(i);
      for(int j = i + 1; j < count; j++)
      {
        GameChannel other;
        if(minPerson.y > (other = (GameChannel)persons.elementAt(j)).y)
        {
          minPerson = other;
          minIndex = j;
        }
      }

      if(i != minIndex)
      {
        GameChannel displaced = (GameChannel)persons.elementAt(i);
        persons.setElementAt(minPerson, i);
        persons.setElementAt(displaced, minIndex);
      }
    }

    for(int i = 0; i < persons.size(); i++)
    {
      GameChannel person;
      int relX = ((person = (GameChannel)persons.elementAt(i)).x << 3) - cameraX;
      int relY = (person.y << 3) - cameraY;
      // A person is skipped when outside the view or when hideOtherPlayers hides it. relY must be
      // at least 0, so anyone whose cell top is above the view's top edge is not drawn.
      if(relX >= -person.width && relX <= viewWidth && relY >= 0 && relY <= viewHeight && (!hideOtherPlayers || person.id >= 1000 || person.equals(player)))
      {
        int drawX = relX + offsetX;
        int drawY = relY + offsetY;
        try
        {
          if(person.visible && person.spriteName != null)
          {
            int elevation;
            // The cell's high nibble is an elevation in which 12..15 wrap to -3..0. Nibble 14
            // gives -1, so the feet sit 17 pixels below the cell top instead of 16.
            if((elevation = tileData[person.tileX + person.tileY * mapWidth << 2] >> 4 & 0xf) > 11)
              elevation -= 15;
            int footY = drawY + (16 - elevation);
            EmojiSprite sprite;
            if((sprite = GameChannel.getImage(person.spriteName)) != null)
              sprite.drawForState(g, person, drawX, footY, MainCanvas.frameCounter);
            EmojiSprite tagSprite;
            if(person.badgeSprite != null && (tagSprite = GameChannel.getImage(person.badgeSprite)) != null)
            {
              // Badge frame 127 means use the person's facing. While names are shown, the badge
              // sits above the name line.
              byte tagFacing = person.badgeFrame == 127 ? person.facing : person.badgeFrame;
              int tagX = drawX + person.badgeOffsetX;
              if(MainCanvas.nameMode < 2)
                tagSprite.drawFrame(g, tagX, footY - person.height - MainCanvas.fontHeight - 2, tagFacing, MainCanvas.frameCounter);
              else
                tagSprite.drawFrame(g, tagX, footY - person.height, tagFacing, MainCanvas.frameCounter);
            }
          }
        }
        catch(Exception e) { }
      }
    }

    // Overlays flagged with bit 0x80 are drawn after people so that they cover them. drawTile
    // skips those same overlays.
    drawTopOverlays(g, minX, maxX, minY, maxY);
    if(MainCanvas.nameMode < 2)    //绘制在顶层的名字
    {
      for(int i = 0; i < persons.size(); i++)
      {
        GameChannel person;
        int relX = ((person = (GameChannel)persons.elementAt(i)).x << 3) - cameraX;
        int relY = (person.y << 3) - cameraY;
        if(relX >= -person.width && relX <= viewWidth && relY >= 0 && relY <= viewHeight && person.visible && person.names != null)
        {
          drawName(g, person, relX + offsetX, relY + offsetY);
        }
      }
    }
    else if(player != null)
    {
      // With names hidden, only the player's own name is drawn.
      drawName(g, player, (player.x << 3) - cameraX + offsetX, (player.y << 3) - cameraY + offsetY);
    }
    // The object whose id is objectMove[0] either jumps to (objectMove[2], objectMove[3]) or moves
    // 8 pixels per frame on each axis that is still 8 or more away. For example, x 100 moving
    // toward 120 goes to 108, then 116, then stays there because it is 4 away.
    if(objectMove != null)
    {
      int objectIndex = -1;
      for(int i = 0; i < objectData.length / 12; i++)
      {
        if((objectData[i * 12 + 11] & 0xff) == objectMove[0])
        {
          objectIndex = i;
          break;
        }
      }

      if(objectIndex != -1)
      {
        int base = objectIndex * 12;
        int x = (objectData[base + 4] & 0xff) + ((objectData[base + 5] & 0xff) << 8);
        int y = (objectData[base + 6] & 0xff) + ((objectData[base + 7] & 0xff) << 8);
        if(objectMove[1] != 0)
        {
          x = objectMove[2];
          y = objectMove[3];
        }
        else
        {
          if(Math.abs(x - objectMove[2]) >= 8)
            x += x <= objectMove[2] ? 8 : -8;
          if(Math.abs(y - objectMove[3]) >= 8)
            y += y <= objectMove[3] ? 8 : -8;
        }
        // Coordinates are written back little-endian, so the draw loop reads the new position on
        // later frames.
        objectData[base + 4] = (byte)x;
        objectData[base + 5] = (byte)(x >> 8);
        objectData[base + 6] = (byte)y;
        objectData[base + 7] = (byte)(y >> 8);
      }
    }
    // frameCounter / 3 % 2 shows the icon for three frames and hides it for the next three.
    if(showHint && pendingScript != null && MainCanvas.frameCounter / 3 % 2 == 0)    //剧情提示图标
    {
      g.setClip(MainCanvas.screenWidth / 2 - 20, 5, 41, 20);
      g.drawImage(hintImage, MainCanvas.screenWidth / 2 - 20, 5, 20);
    }
    if(tileOverlayTag != null)
    {
      MainCanvas.instance.drawTiledBackground(g, tileOverlayTag, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setColor(0);
    g.fillRect(0, MainCanvas.screenHeight - 3, MainCanvas.screenWidth, 2);
    g.setColor(0xdff8a);
    // Bar width is the experience fraction of the screen width. 30 of 120 on a 240-pixel screen
    // fills 60 pixels.
    g.fillRect(0, MainCanvas.screenHeight - 3, expNumerator * MainCanvas.screenWidth / expDenominator, 2);
    // The caption is recomputed only while the player stands on a whole tile, so it stays
    // unchanged while the player steps between tiles.
    if(player != null && player.x % 2 == 0 && player.y % 2 == 0)
    {
      int posX = player.x;
      int posY = player.y;
      String text;
      label0:
      {
        if((posX % 2 != 1 && posY % 2 != 1) || posX <= 2 || posY <= 2)
        {
          int tileX = posX / 2;
          int tileY = posY / 2;
          if(textMap != null)
          {
            for(int i = 0; i < hotspots.length / 4; i++)
            {
              if(hotspots[i << 2] != tileX || hotspots[(i << 2) + 1] != tileY)
                continue;
              int spotId = (hotspots[(i << 2) + 2] & 0xff) + ((hotspots[(i << 2) + 3] & 0xff) << 8);
              // Facing pairs (down, 5xxx), (up, 6xxx), (left, 12xxx) and (right, 8xxx) each match
              // a hotspot band that hotspotAt triggers for the opposite direction. No caption
              // shows while the player faces away from such a hotspot.
              if((player.facing / 2 == 0 && spotId / 1000 == 5) || (player.facing / 2 == 1 && spotId / 1000 == 6) || (player.facing / 2 == 2 && spotId / 1000 == 12) || (player.facing / 2 == 3 && spotId / 1000 == 8))
              {
                text = null;
                break label0;
              }
              // Captions are keyed by spotId / 100; for example, id 1234 looks up key 12. A
              // hotspot with no entry clears the caption.
              for(int k = 0; k < textMap.size(); k += 2)
              {
                if(textMap.elementAt(k).equals(new Integer(spotId / 100)))
                {
                  text = (String)textMap.elementAt(k + 1);
                  break label0;
                }
              }
              text = null;
              break label0;
            }
          }
        }
        text = null;
      }
      caption = text;
    }
    if(caption != null)    //中心标题
    {
      int width = MainCanvas.font.stringWidth(caption);
      MainCanvas.instance.drawFrame(g, MainCanvas.screenWidth / 2 - width / 2 - 3, MainCanvas.screenHeight / 3 - MainCanvas.fontHeight - 3, width + 6, MainCanvas.fontHeight + 6);
      g.setColor(0xffffff);
      g.drawString(caption, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight / 3, 33);
    }
    if(countdown > 0)    //倒计时
    {
      // The '*' in the wait text becomes countdown / 10 + 1, so 25 remaining ticks read 3.
      StringBuffer message = new StringBuffer(waitMsg);
      int mark = waitMsg.indexOf("*");
      if(mark != -1)
      {
        message.deleteCharAt(mark);
        message.insert(mark, countdown / 10 + 1);
      }
      MainCanvas.instance.drawTiledBackground(g, "tou7", 0, MainCanvas.screenHeight * 3 / 4 - 20, MainCanvas.screenWidth, 25);
      g.setColor(0);
      g.drawString(message.toString(), MainCanvas.screenWidth / 2 + 1, (MainCanvas.screenHeight * 3) / 4 - 2, 33);
      g.setColor(0xffffff);
      g.drawString(message.toString(), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight * 3) / 4 - 3, 33);
      g.drawImage(MainCanvas.loadImage("jd0"), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight * 3) / 4, 33);
      // The filled bar is jd1 clipped to the elapsed share of 87 pixels. A total of 100 with 25
      // left shows 65 pixels.
      g.setClip(MainCanvas.screenWidth / 2 - 43, 0, (((countdownTotal - countdown) * 87) / countdownTotal), MainCanvas.screenHeight);
      g.drawImage(MainCanvas.loadImage("jd1"), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight * 3) / 4, 33);
      countdown--;
    }
    else if(afterWaitMsg != null)
    {
      // At zero the follow-up message is sent and input resumes. Both messages are then cleared,
      // so this branch runs once.
      countdown = -1;
      MainCanvas.sendMessage(afterWaitMsg);
      MainCanvas.paused = false;
      waitMsg = null;
      afterWaitMsg = null;
    }
    for(int i = 0; i < persons.size(); i++)    //泡泡内容
    {
      GameChannel person;
      int headY = ((person = (GameChannel)persons.elementAt(i)).y << 3) - cameraY + offsetY - person.height;
      int headX = (person.x << 3) - cameraX + offsetX;
      if(headX >= -person.width && headX <= viewWidth && headY >= 0 && headY <= viewHeight)
      {
        if(person.bubbleLines != null)
        {
          // The bubble is centered on the head and kept at least 5 pixels from the left edge and 9
          // from the right. A second line fixes the height at 40 pixels.
          int bubbleX = headX - person.bubbleLines[0].width / 2 + 8;
          if(bubbleX < 5)
            bubbleX = 5;
          if(bubbleX > MainCanvas.screenWidth - person.bubbleLines[0].width - 9)
            bubbleX = MainCanvas.screenWidth - person.bubbleLines[0].width - 9;
          int tagHeight = 0;
          if(person.badgeSprite != null)
            tagHeight += GameChannel.getImage(person.badgeSprite).height + 2;
          g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          int bubbleHeight;
          if(person.bubbleLines[1] == null)
            bubbleHeight = person.bubbleLines[0].height;
          else
            bubbleHeight = 40;
          g.setColor(0xffffff);
          g.fillRoundRect(bubbleX - 4, headY - tagHeight - bubbleHeight - 4, person.bubbleLines[0].width + 8, bubbleHeight + 4, 8, 8);
          g.setColor(0);
          g.drawRoundRect(bubbleX - 4, headY - tagHeight - bubbleHeight - 4, person.bubbleLines[0].width + 8, bubbleHeight + 4, 8, 8);
          int lineOffset = 0;
          for(int seg = 0; seg < 2 && person.bubbleLines[seg] != null; seg++)
          {
            person.bubbleLines[seg].draw(g, 0xffffff, bubbleX, headY - tagHeight - bubbleHeight + lineOffset, false);
            lineOffset += person.bubbleLines[seg].height;
          }

          // Anchor 17 (top with horizontal center) places the tail's top at the bubble's lower
          // edge, above the head and any badge.
          g.drawImage(MainCanvas.loadImage("sa"), (person.x << 3) - cameraX + 8 + offsetX, headY - tagHeight, 17);//绘制泡泡小尖
        }
        else
        {
          person.bubbleLines = null;
        }
      }
    }
  }

  /**
   * Processes queued messages in order. Returns 0 when every message is consumed or deferred, or
   * the first negative status. Byte arrays are packets: two length bytes, a type byte at index 2,
   * then fields read by readValue and readString from readPos 3. Strings go to handleCommand. A
   * non-zero status removes the message; 0 leaves it queued for a later call.
   */
  public final byte handleEvents(Vector messages)
  {
    // While a requested map is outstanding, nothing is processed. Once the map bytes are in the
    // cache they are loaded and the wait ends.
    if(MainCanvas.waitingForMap)
    {
      if(MainCanvas.cacheKey == null || MainCanvas.cacheValue == null)
      {
        return -1;
      }
      loadScene(MainCanvas.cacheValue);
      MainCanvas.saveCacheMaps();
      MainCanvas.waitingForMap = false;
    }
    int i = 0;
    while(i < messages.size())
    {
      Object message = messages.elementAt(i);
      byte status;
      if(message.getClass().isArray())
      {
        byte[] packet = (byte[])message;
        int result;
        // A packet is handled only when its length covers the declared body plus the two length
        // bytes. A shorter packet is dropped as consumed.
        if(packet.length >= 3 && packet.length >= (packet[0] << 8) + (packet[1] & 0xFF) + 2)
        {
          readPos = 3;
          if(packet[2] == 1)    //切换场景
          {
            if(packet[readPos] == 0 || packet.length < 7)
              result = 1;
            else
            {
              // The name length is the byte at index 3 minus 128. The map file is the name without
              // its last two characters plus "sj", so "town01" loads "townsj".
              String sceneName = new String(packet, 4, (packet[3] & 0xff) - 128).trim();
              if(!"".equals(sceneName))
              {
                textMap = new Vector();
                System.out.println("创建场景： " + sceneName);
                String mapFile = sceneName.substring(0, sceneName.length() - 2) + "sj";
                byte mapData[] = null;
                // A held map is used only when its key matches this file. With no held map, the
                // map store is asked. A miss sends a request and stops processing with -1 until
                // the reply arrives.
                if(MainCanvas.cacheKey != null && MainCanvas.cacheValue != null)
                {
                  if(mapFile.equals(MainCanvas.cacheKey))
                  {
                    mapData = MainCanvas.cacheValue;
                    MainCanvas.saveCacheMaps();
                  }
                }
                else
                {
                  mapData = MainCanvas.getCachedMap(mapFile);
                }
                if(mapData == null)
                {
                  MainCanvas.sendMessage("#map 60 " + mapFile);
                  MainCanvas.waitingForMap = true;
                  MainCanvas.loadingTicks = 60;
                  result = -1;
                }
                else
                {
                  loadScene(mapData);
                  result = 1;
                }
              }
              else
                result = 1;
            }
          }
          else
          {
            if(packet[2] == 4)    //添加人物
            {
              // Each record is a name, figure, facing, number and tile x and y. Figures under 10
              // are read, but no person is created for them.
              while(readPos < packet.length - 6)
              {
                String name = readString(packet, readPos);
                int figure = readValue(packet, readPos);
                byte facing = (byte)readValue(packet, readPos);
                short number = (short)readValue(packet, readPos);
                int x = readValue(packet, readPos);
                int y = readValue(packet, readPos);
                if(figure >= 10)
                {
                  addPerson(name, figure, facing, number, x, y);
                }
              }
            }
            else if(packet[2] == 5)
            {
              // The first value is read and skipped. The rest are id/move pairs, and each move
              // byte is appended as its decimal text, so move 3 adds "3".
              readValue(packet, readPos);
              while(readPos < packet.length)
              {
                short id = (short)readValue(packet, readPos);
                byte move = (byte)readValue(packet, readPos);
                GameChannel person;
                if((person = findPerson(id)) != null)
                {
                  if(person.pendingCommands == null)
                    person.pendingCommands = "";
                  person.pendingCommands += move;
                }
              }
            }
            else if(packet[2] == 6)    //删除人物
            {
              while(readPos < packet.length)
              {
                removePerson(readValue(packet, readPos));
              }
            }
            else if(packet[2] == 7)    //设置人物位置
            {
              // The two values after the tile position are read and ignored. The person snaps to
              // the tile; if it is the player, the camera re-centers and the background is
              // rebuilt.
              int id = readValue(packet, readPos);
              byte tileX = (byte)readValue(packet, readPos);
              byte tileY = (byte)readValue(packet, readPos);
              readValue(packet, readPos);
              readValue(packet, readPos);
              byte facing = (byte)readValue(packet, readPos);
              GameChannel person;
              if((person = findPerson(id)) != null)
              {
                setPosition(person, tileX, tileY);
                person.facing = facing;
                setDirectionFromFacing(person);
                if(person == player)
                {
                  centerOn(person);
                }
              }
            }
            else if(packet[2] == 13)
            {
              GameChannel person;
              if((person = findPerson(readValue(packet, readPos))) != null)
                person.setNames(readString(packet, readPos), person.id);
            }
            else if(packet[2] == 15)    //移到另一人物处
            {
              GameChannel mover = findPerson(readValue(packet, readPos));
              GameChannel target = findPerson(readValue(packet, readPos));
              readValue(packet, readPos);
              readValue(packet, readPos);
              byte facing = (byte)readValue(packet, readPos);
              if(mover != null && target != null)
              {
                setPosition(mover, target.tileX, target.tileY);
                mover.facing = facing;
                setDirectionFromFacing(mover);
              }
            }
            else if(packet[2] == 19)    //换装
            {
              GameChannel person = findPerson(readValue(packet, readPos));
              int figure = readValue(packet, readPos);
              System.out.println("换装 " + figure);
              if(person != null)
              {
                // Figure 250 gives sprite "25"; figure 253 gives "25c", with the last digit
                // picking a letter counted from 'a'.
                if(figure % 10 == 0)
                {
                  person.spriteName = "" + (figure / 10);
                }
                else
                  person.spriteName = "" + (figure / 10) + (char)(figure % 10 - 1 + 97);
              }
            }
            else if(packet[2] == 23)
            {
              while(readPos < packet.length)
              {
                byte tileX = (byte)readValue(packet, readPos);
                byte tileY = (byte)readValue(packet, readPos);
                byte ground = (byte)readValue(packet, readPos);
                byte groundTile = (byte)readValue(packet, readPos);
                // Cell bytes start at (y * mapWidth + x) * 4. Type 23 rewrites bytes 0 and 1, type
                // 25 bytes 2 and 3, and type 27 only byte 3.
                tileData[tileY * mapWidth + tileX << 2] = ground;
                tileData[(tileY * mapWidth + tileX << 2) + 1] = groundTile;
              }
            }
            else if(packet[2] == 25)
            {
              while(readPos < packet.length)
              {
                byte tileX = (byte)readValue(packet, readPos);
                byte tileY = (byte)readValue(packet, readPos);
                byte overlay = (byte)readValue(packet, readPos);
                byte flags = (byte)readValue(packet, readPos);
                tileData[(tileY * mapWidth + tileX << 2) + 2] = overlay;
                tileData[(tileY * mapWidth + tileX << 2) + 3] = flags;
              }
            }
            else if(packet[2] == 27)
            {
              while(readPos < packet.length)
              {
                byte tileX = (byte)readValue(packet, readPos);
                byte tileY = (byte)readValue(packet, readPos);
                byte flags = (byte)readValue(packet, readPos);
                tileData[(tileY * mapWidth + tileX << 2) + 3] = flags;
              }
            }
            else if(packet[2] == 29)    //更新热点
            {
              while(readPos < packet.length)
              {
                byte tileX = (byte)readValue(packet, readPos);
                byte tileY = (byte)readValue(packet, readPos);
                short spotId = (short)readValue(packet, readPos);
                boolean found = false;
                // An existing hotspot on the same tile gets the new id. Otherwise the array grows
                // by one 4-byte record.
                for(int n = 0; n < hotspots.length / 4; n++)
                {
                  if(hotspots[n << 2] != tileX || hotspots[(n << 2) + 1] != tileY)
                    continue;
                  hotspots[(n << 2) + 2] = (byte)spotId;
                  hotspots[(n << 2) + 3] = (byte)(spotId >> 8);
                  found = true;
                  break;
                }

                if(!found)
                {
                  byte grown[] = new byte[hotspots.length + 4];
                  System.arraycopy(hotspots, 0, grown, 0, hotspots.length);
                  grown[hotspots.length] = tileX;
                  grown[hotspots.length + 1] = tileY;
                  grown[hotspots.length + 2] = (byte)spotId;
                  grown[hotspots.length + 3] = (byte)(spotId >> 8);
                  hotspots = grown;
                }
              }
            }
            else
            {
              GameChannel person;
              if(packet[2] == 31 && (person = findPerson(readValue(packet, readPos))) != null)
              {
                // A packet that ends after the id clears the badge. Otherwise the sprite, frame
                // and x offset follow.
                if(readPos < packet.length)
                {
                  person.badgeSprite = "" + readValue(packet, readPos);
                  person.badgeFrame = (byte)readValue(packet, readPos);
                  person.badgeOffsetX = (byte)readValue(packet, readPos);
                }
                else
                  person.badgeSprite = null;
              }
            }
            result = 1;
          }
        }
        else
          result = 1;
        status = (byte)result;
      }
      else
      {
        status = handleCommand((String)message);
      }
      // A message is removed only after a non-zero status. A negative status also stops the loop,
      // leaving later messages for the next call.
      if(status != 0)
      {
        if(messages.size() > i)
          messages.removeElementAt(i);
        if(status < 0)
          return status;
        continue;
      }
      i++;
    }
    return 0;
  }

  /**
   * Applies one text message. Returns 1 when it is consumed, 0 to leave it queued, and -2 after
   * switching to a battle. While a countdown runs, every message is deferred. "<a>" lines are
   * collected into a script; "<r>" lines set scene options, and unknown "<r>" lines are consumed
   * with no effect.
   */
  private byte handleCommand(String command)
  {
    if(countdown > 0)
      return 0;
    if(command.startsWith("<a>"))
    {
      // The first script line starts the script, loads the hint icon and marks the script as
      // running.
      if(pendingScript == null)
      {
        MainCanvas.scriptRunning = true;
        pendingScript = new Vector();
        hintImage = MainCanvas.loadImage("dh");
        MainCanvas.loadingTicks = -1;
      }
      pendingScript.addElement(command);
      return 1;
    }
    // Tested before "<r>cdc" because that prefix also matches these lines. The list after index 8
    // is a sheet index followed by old|new hex color pairs, which loadScene applies on the next
    // map load.
    if(command.startsWith("<r>cdcp"))
    {
      MainCanvas.instance.setInput(command, 8, ",");
      int imageIndex = Integer.parseInt(MainCanvas.instance.readToken());
      colorSwaps[imageIndex] = new Vector();
      pendingChanges[imageIndex] = 1;
      String token;
      while((token = MainCanvas.instance.readToken()) != null)
      {
        int pos = token.indexOf("|");
        colorSwaps[imageIndex].addElement(token.substring(0, pos));    //旧颜色
        colorSwaps[imageIndex].addElement(token.substring(pos + 1));    //新颜色
      }
      return 1;
    }
    if(command.startsWith("<r>cdc"))
    {
      MainCanvas.instance.setInput(command, 7, ",");
      // Three comma-separated piece ids, one per tile sheet. loadScene applies each one that
      // differs from the loaded piece.
      for(int j = 0; j < 3; j++)
        doodadIds[j] = Integer.parseInt(MainCanvas.instance.readToken());

      return 1;
    }
    if(command.startsWith("<r>ctc"))
    {
      chapterIndex = Integer.parseInt(command.substring(7)) - 1;
      return 1;
    }
    if(command.startsWith("<cid"))
    {
      // lengthMask is the sum of the id's character codes: "ab" gives 97 + 98 = 195.
      MainCanvas.clientId = command.substring(5);
      MainCanvas.lengthMask = 0;
      for(int i = 0; i < MainCanvas.clientId.length(); i++)
        MainCanvas.lengthMask += MainCanvas.clientId.charAt(i);

      return 1;
    }
    if(command.startsWith("<r>bird"))
    {
      return 1;
    }
    if(command.startsWith("<r>tns"))//编号文字注释
    {
      // Replaces the caption table with key|text pairs, the keys parsed as integers.
      textMap = new Vector();
      MainCanvas.instance.setInput(command, 7, ",");
      String token;
      while((token = MainCanvas.instance.readToken()) != null)
      {
        int pos = token.indexOf("|");
        textMap.addElement(new Integer(Integer.parseInt(token.substring(0, pos))));
        textMap.addElement(token.substring(pos + 1));
      }
      return 1;
    }
    if(command.startsWith("<r>wait"))
    {
      MainCanvas.instance.setInput(command, 8, ",");
      // The first value is multiplied by 10 to get ticks. It is followed by the message to send at
      // the end and the text to show meanwhile. Input pauses until the countdown ends.
      countdownTotal = countdown = MainCanvas.instance.readInt() * 10;
      afterWaitMsg = MainCanvas.instance.readToken();
      waitMsg = MainCanvas.instance.readToken();
      MainCanvas.loadingTicks = -1;
      MainCanvas.paused = true;
      return 1;
    }
    if(command.equals("<r>stop"))
    {
      // -4 blocks walking and is kept across map loads. Only "<r>walk" sets 0 again.
      state = -4;
      return 1;
    }
    if(command.equals("<r>noenter"))
    {
      MainCanvas.paused = false;
      MainCanvas.loadingTicks = -1;
      return 1;
    }
    else if(command.equals("<r>cnt"))
    {
      MainCanvas.paused = false;
      MainCanvas.loadingTicks = -1;
      return 1;
    }
    else if(command.startsWith("<r>intros"))
    {
      GameChannel.setChatLines(command);
      return 1;
    }
    else if(command.startsWith("<r>npc"))
    {
      int colon = command.indexOf(":");
      GameChannel person;
      if((person = findPerson(Integer.parseInt(command.substring(7, colon)))) != null)
      {
        // A trailing colon clears the person's menu; otherwise the text after the colon becomes
        // the menu.
        if(colon == command.length() - 1)
          person.npcMenu = null;
        else
          person.npcMenu = command.substring(colon + 1);
      }
      return 1;
    }
    else if(command.startsWith("<r>auto"))
    {
      if(command.charAt(8) == '1')
        MainCanvas.autoFight = true;
      else
        MainCanvas.autoFight = false;
      return 1;
    }
    else if(command.startsWith("<r>turn"))
    {
      MainCanvas.instance.setInput(command, 8, ",");
      String token;
      while((token = MainCanvas.instance.readToken()) != null)
      {
        GameChannel person;
        if((person = findPerson(Integer.parseInt(token))) != null)
          person.turnsAround = true;
      }
      return 1;
    }
    else if(command.startsWith("<r>walk"))
    {
      // Makes the given id the controlled person, centers on it when present, and allows walking.
      playerId = (short)Integer.parseInt(command.substring(8));
      player = findPerson(playerId);
      if(player != null)
        centerOn(player);
      state = 0;
      return 1;
    }
    else if(command.startsWith("<r>follow"))
    {
      playerId = (short)Integer.parseInt(command.substring(10));
      player = findPerson(playerId);
      if(player != null)
        centerOn(player);
      state = -3;
      return 1;
    }
    else if(command.startsWith("<r>monster"))
    {
      encounterOdds = Integer.parseInt(command.substring(11));
      return 1;
    }
    else if(command.startsWith("<r>killcycle "))
    {
      // The value is scaled by 1000 / 150, so 3 gives 20.
      killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
      return 1;
    }
    else if(command.startsWith("<r>combat"))
    {
      // The battle background is the map rendered with the camera at its middle plus top overlays.
      // With no map shown, a blank screen-sized image is used instead. A panel and the tou5
      // overlay are drawn on it before the scene switches and all screens close.
      BattleScreen battle = new BattleScreen();
      MainCanvas.sceneController.activeItem = null;
      battle.ownId = (short)Integer.parseInt(command.substring(10));
      Graphics g;
      if(viewWidth > 0 && viewHeight > 0)
      {
        clampCamera((mapWidth / 2 << 4) - viewWidth / 2, (mapHeight / 2 << 4) - viewHeight / 2);
        renderScene(cameraX, cameraY);
        battle.background = mapImage;
        g = battle.background.getGraphics();
        drawTopOverlays(g, cameraX / 16 - 1, (cameraX + viewWidth) / 16 + 1, cameraY / 16 - 1, (cameraY + viewHeight) / 16 + 1);
      }
      else
      {
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        battle.background = Image.createImage(viewWidth, viewHeight);
        g = battle.background.getGraphics();
      }
      MainCanvas.instance.drawPanelBack(g, MainCanvas.screenWidth / 2 - 72, MainCanvas.screenHeight / 2 - 49);
      MainCanvas.instance.drawTiledBackground(g, "tou5", offsetX, offsetY, viewWidth, viewHeight);
      MainCanvas.currentScene = battle;
      MainCanvas.sceneController.screenStack.removeAllElements();
      return -2;
    }
    else if(command.startsWith("<r>hide"))
    {
      setVisibility(command, (byte)0);
      return 1;
    }
    else if(command.startsWith("<r>show"))
    {
      setVisibility(command, (byte)1);
      return 1;
    }
    else if(command.startsWith("<r>anim"))
    {
      setObjectMove(command);
      return 1;
    }
    else if(command.startsWith("<r>exp"))
    {
      MainCanvas.instance.setInput(command, 7, ",");
      try
      {
        expNumerator = Integer.parseInt(MainCanvas.instance.readToken());
        expDenominator = Integer.parseInt(MainCanvas.instance.readToken());
      }
      catch(NumberFormatException e)
      {
        e.printStackTrace();
      }
      return 1;
    }
    else
    {
      // Other "<r>" commands are consumed. Anything else returns 0 and stays queued.
      if(command.startsWith("<r>"))
        return 1;
    }
    return 0;
  }

  /**
   * Creates a visible person at tile (x, y), with its half-tile position and destination both set
   * to match, so it starts at rest. A figure of 0 or less leaves no sprite name, so the person is
   * not drawn.
   */
  private void addPerson(String name, int figure, int facing, int number, int x, int y)
  {
    GameChannel person = new GameChannel();
    person.visible = true;
    person.setNames(name, number);
    System.out.println("new person " + figure);
    if(figure > 0)
    {
      if(figure % 10 == 0)
        person.spriteName = "" + (figure / 10);
      else
        person.spriteName = "" + (figure / 10) + (char)(figure % 10 - 1 + 97);
    }
    person.facing = (byte)facing;
    person.id = (short)number;
    person.tileX = x;
    person.tileY = y;
    person.x = person.tileX << 1;
    person.y = person.tileY << 1;
    person.destX = person.x;
    person.destY = person.y;
    // Ids below 0 or above 4096 carry a name color in bits 12-14. Number 8197 (0x2005) picks color
    // index 2 and becomes id 5.
    if(person.id < 0 || person.id > 4096)    //高位为名字颜色
    {
      person.nameColors[0] = (new int[]{
                        0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 12632256, 0xff0000, 255
                      })[person.id >> 12 & 7];
      person.id &= 0xfff;
    }
    // Only ids under 999 get a walking direction from their facing here.
    if(person.id < 999)
      setDirectionFromFacing(person);
    persons.addElement(person);
  }

  /**
   * Facing 0-1 maps to DOWN, 2-3 to UP, 4-5 to LEFT and anything higher to RIGHT. The result is
   * stored in the person and also returned.
   */
  private static int setDirectionFromFacing(GameChannel person)
  {
    if(person.facing < 2)
      person.direction = Canvas.DOWN;
    else if(person.facing < 4)
      person.direction = Canvas.UP;
    else if(person.facing < 6)
      person.direction = Canvas.LEFT;
    else
      person.direction = Canvas.RIGHT;
    return person.direction;
  }

  /**
   * Reads comma-separated object ids after the 8-character prefix. Each id writes the flag into
   * byte 10 of the first object with that id; unknown ids are ignored.
   */
  private void setVisibility(String command, byte visible)
  {
    MainCanvas.instance.setInput(command, 8, ",");
    String token;
    while((token = MainCanvas.instance.readToken()) != null)
    {
      int id = Integer.parseInt(token);
      for(int i = 0; i < objectData.length / 12; i++)
      {
        if((objectData[i * 12 + 11] & 0xff) != id)
          continue;
        objectData[i * 12 + 10] = visible;
        break;
      }

    }
  }

  /**
   * Reads four values after the prefix: the object id, a non-zero jump flag, and the target x and
   * y in map pixels. paintScene applies them each frame.
   */
  private void setObjectMove(String command)
  {
    objectMove = new int[4];
    MainCanvas.instance.setInput(command, 8, ",");
    for(int i = 0; i < objectMove.length; i++)
      objectMove[i] = Integer.parseInt(MainCanvas.instance.readToken());

  }

  /**
   * Rebuilds mapImage for a camera at (xStart, yStart). It draws the screen background, five
   * decorative pieces scattered in the margins, the border around the view, then every background
   * cell in view with its non-top overlay. It also ends any loading wait and clears the current
   * script action.
   */
  private void renderScene(int xStart, int yStart)//绘制地图背景
  {
    mapImage = null;
    mapImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
    mapGraphics = mapImage.getGraphics();
    mapGraphics.setFont(MainCanvas.font);
    Image frames[] = new Image[4];
    for(int i = 0; i < 4; i++)
      frames[i] = MainCanvas.loadImage("frame" + (i + 1));

    for(int i = 0; i < MainCanvas.screenWidth / 16 + 1; i++)//背景
      mapGraphics.drawImage(frames[0], i << 4, 0, 20);

    // Each of the five pieces is drawn twice: once at a random spot in the left or right margin
    // and once in the top or bottom margin. The sign of the random number picks the side.
    for(int i = 0; i < 5; i++)
    {
      int rollX = MainCanvas.random.nextInt();
      if(i == 4)
        mapGraphics.drawRegion(frames[2], xOffsetsTable[i], 0, 33, 38, 0, rollX / Math.abs(rollX) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 + rollX % (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(rollX) % MainCanvas.screenHeight, 20);
      else
        mapGraphics.drawRegion(frames[2], xOffsetsTable[i], 0, 40, 38, 0, rollX / Math.abs(rollX) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 + rollX % (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(rollX) % MainCanvas.screenHeight, 20);

      int rollY = MainCanvas.random.nextInt();
      if(i == 4)
        mapGraphics.drawRegion(frames[2], xOffsetsTable[i], 0, 33, 38, 0, Math.abs(rollY) % MainCanvas.screenWidth, rollY / Math.abs(rollY) * viewHeight / 2 - 20 + MainCanvas.screenHeight / 2 + rollY % (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1), 20);
      else
        mapGraphics.drawRegion(frames[2], xOffsetsTable[i], 0, 40, 38, 0, Math.abs(rollY) % MainCanvas.screenWidth, rollY / Math.abs(rollY) * viewHeight / 2 - 20 + MainCanvas.screenHeight / 2 + rollY % (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1), 20);
    }

    mapGraphics.setClip(offsetX - 4, offsetY - 4, viewWidth + 8, viewHeight + 8);//镶边
    for(int i = 0; i < viewWidth / 30 + 1; i++)
    {
      mapGraphics.drawRegion(frames[1], 14, 0, 30, 4, 0, offsetX + i * 30 - 4, offsetY - 4, 20);
      mapGraphics.drawRegion(frames[1], 14, 61, 30, 4, 0, offsetX + i * 30 - 4, offsetY + viewHeight, 20);
    }

    for(int i = 0; i < viewHeight / 37 + 1; i++)
    {
      mapGraphics.drawRegion(frames[1], 0, 14, 4, 37, 0, offsetX - 4, offsetY + i * 37 - 4, 20);
      mapGraphics.drawRegion(frames[1], 54, 14, 4, 37, 0, offsetX + viewWidth, offsetY + i * 37 - 4, 20);
    }

    mapGraphics.drawRegion(frames[1], 0, 0, 14, 14, 0, offsetX - 4, offsetY - 4, 20);//边角
    mapGraphics.drawRegion(frames[1], 44, 0, 14, 14, 0, offsetX + viewWidth - 10, offsetY - 4, 20);
    mapGraphics.drawRegion(frames[1], 0, 51, 14, 14, 0, offsetX - 4, offsetY + viewHeight - 10, 20);
    mapGraphics.drawRegion(frames[1], 44, 51, 14, 14, 0, offsetX + viewWidth - 10, offsetY + viewHeight - 10, 20);
    int minX = xStart / 16 - 1;
    int maxX = (xStart + viewWidth) / 16 + 1;
    int minY = yStart / 16 - 1;
    int maxY = (yStart + viewHeight) / 16 + 1;
    for(int row = minY; row < maxY; row++)    //背景层绘制
    {
      if(row >= 0 && row < mapHeight)
      {
        int screenY = (row << 4) - yStart;
        for(int col = minX; col < maxX; col++)
        {
          int screenX;
          if(col >= 0 && col < mapWidth && (screenX = (col << 4) - xStart) >= -16 && screenX <= viewWidth && screenY >= -16 && screenY <= viewHeight)
            drawTile(mapGraphics, col, row, screenX + offsetX, screenY + offsetY);
        }
      }
    }

    if(MainCanvas.loadingTicks > 0)
      MainCanvas.loadingTicks = -1;
    // Clearing the action ends a waiting kind-5 script step once the new map is drawn.
    currentAction = null;
  }

  //绘制人物名字
  private void drawName(Graphics g, GameChannel person, int xCoordinate, int yCoordinate)
  {
    // Draws a shadowed name centered 8 pixels right of the person's x, above its sprite height,
    // adjusted for elevation as the sprite is. People with ids under 1000 use the name slot chosen
    // by nameMode (0 or 1); others always use slot 0.
    int elevation;
    if((elevation = tileData[person.tileX + person.tileY * mapWidth << 2] >> 4 & 0xf) > 11)
      elevation -= 15;
    byte nameIndex;
    if((nameIndex = person.id < 1000 ? MainCanvas.nameMode : (byte)0) < 0 || nameIndex >= 2)
      nameIndex = 0;
    int footY = yCoordinate + (12 - elevation);
    xCoordinate += 8;
    int textY = footY - person.height - MainCanvas.fontHeight;
    if(person.names[nameIndex] != null)
    {
      MainCanvas.drawText(g, xCoordinate + 1, textY + 1, person.names[nameIndex], 0, 17);
      MainCanvas.drawText(g, xCoordinate, textY, person.names[nameIndex], person.nameColors[nameIndex], 17);
    }
  }

  /**
   * Draws only overlays whose cell has bit 0x80 set in byte 3, which are the ones drawn above
   * people.
   */
  private void drawTopOverlays(Graphics graphics, int minX, int maxX, int minY, int maxY)
  {
    for(int row = minY; row < maxY + 1; row++)
    {
      if(row < 0 || row >= mapHeight)
        continue;
      int screenY = (row << 4) - cameraY;
      for(int col = minX; col < maxX + 1; col++)
      {
        if(col < 0 || col >= mapWidth)
          continue;
        int screenX = (col << 4) - cameraX;
        if(screenX > -16 && screenX < viewWidth && screenY > -16 && screenY < viewHeight)
        {
          if((tileData[(row * mapWidth + col << 2) + 3] & 0x80) > 0)
            drawOverlay(graphics, col, row, screenX + offsetX, screenY + offsetY, MainCanvas.frameCounter);
        }
      }

    }
  }

  /**
   * Draws one cell at screen (x, y). A low nibble under 15 in byte 0 selects an autotile set,
   * whose four 8x8 quarters are chosen from the neighbour bits in byte 1. A nibble of 15 means
   * byte 1 is a plain tile reference, with 255 meaning none. Overlays without the top flag are
   * drawn as well.
   */
  private void drawTile(Graphics g, int col, int row, int x, int y)
  {
    int index = row * mapWidth + col << 2;
    int set;
    if((set = tileData[index] & 0xf) < 15)    //自动拼接图块 按四个角分别绘制
    {
      ImageBlock block = tileSets[set];
      byte flags = tileData[index + 1];
      int tick;
      // Animation ticks advance every fourth frame, or every second frame for fast sets.
      if(!block.fastAnim)
        tick = MainCanvas.frameCounter >> 2;
      else
        tick = MainCanvas.frameCounter >> 1;
      block.joinTop = (flags & 1) > 0;
      block.joinLeft = (flags & 2) > 0;
      block.joinRight = (flags & 4) > 0;
      block.joinBottom = (flags & 8) > 0;
      block.joinTopLeft = (flags & 0x10) > 0;
      block.joinTopRight = (flags & 0x20) > 0;
      block.joinBottomLeft = (flags & 0x40) > 0;
      block.joinBottomRight = (flags & 0x80) > 0;
      // Each quarter uses index 0-3 when isolated, 4-7 when joined sideways, 8-11 when joined
      // vertically, 12-15 when joined both ways and 16-19 when joined only diagonally. For
      // example, the top-left quarter with left and top joined uses 12.
      if(block.joinLeft && block.joinTop)
        block.quarterFrames[0] = 12;
      else if(block.joinLeft && !block.joinTop)
        block.quarterFrames[0] = 4;
      else if(!block.joinLeft && block.joinTop)
        block.quarterFrames[0] = 8;
      else if(!block.joinLeft && !block.joinTop && block.joinTopLeft)
        block.quarterFrames[0] = 16;
      else
        block.quarterFrames[0] = 0;
      if(block.joinRight && block.joinTop)
        block.quarterFrames[1] = 13;
      else if(block.joinRight && !block.joinTop)
        block.quarterFrames[1] = 5;
      else if(!block.joinRight && block.joinTop)
        block.quarterFrames[1] = 9;
      else if(!block.joinRight && !block.joinTop && block.joinTopRight)
        block.quarterFrames[1] = 17;
      else
        block.quarterFrames[1] = 1;
      if(block.joinLeft && block.joinBottom)
        block.quarterFrames[2] = 14;
      else if(block.joinLeft && !block.joinBottom)
        block.quarterFrames[2] = 6;
      else if(!block.joinLeft && block.joinBottom)
        block.quarterFrames[2] = 10;
      else if(!block.joinLeft && !block.joinBottom && block.joinBottomLeft)
        block.quarterFrames[2] = 18;
      else
        block.quarterFrames[2] = 2;
      if(block.joinRight && block.joinBottom)
        block.quarterFrames[3] = 15;
      else if(block.joinRight && !block.joinBottom)
        block.quarterFrames[3] = 7;
      else if(!block.joinRight && block.joinBottom)
        block.quarterFrames[3] = 11;
      else if(!block.joinRight && !block.joinBottom && block.joinBottomRight)
        block.quarterFrames[3] = 19;
      else
        block.quarterFrames[3] = 3;
      block.frame = block.entryCount > 0 ? tick % block.entryCount : 0;
      g.setClip(x, y, 8, 8);
      // frameTable holds 20 entries per animation frame. An entry times 8 is the x offset inside
      // the block's image, and the 8x8 clip shows only that piece.
      g.drawImage(block.image, x - (block.frameTable[block.frame * 20 + block.quarterFrames[0]] << 3), y, 20);
      g.setClip(x + 8, y, 8, 8);
      g.drawImage(block.image, x + 8 - (block.frameTable[block.frame * 20 + block.quarterFrames[1]] << 3), y, 20);
      g.setClip(x, y + 8, 8, 8);
      g.drawImage(block.image, x - (block.frameTable[block.frame * 20 + block.quarterFrames[2]] << 3), y + 8, 20);
      g.setClip(x + 8, y + 8, 8, 8);
      g.drawImage(block.image, x + 8 - (block.frameTable[block.frame * 20 + block.quarterFrames[3]] << 3), y + 8, 20);
    }
    else
    {
      g.setClip(x, y, 16, 16);
      int ref;
      if((ref = tileData[index + 1] & 0xff) < 255)
      {
        short tid = tileFrameRefs[ref];
        // References of 192 and up index big images that hold 16 tiles in a row. Lower ones pick
        // tileImages[tid >> 6], laid out 8 tiles per row. For example, tid 75 is sheet 1, column
        // 3, row 1, drawn at (x - 48, y - 16).
        if(tid >= 192)
        {
          int big = tid - 192;
          g.drawImage(bigTileImages[big / 16], x - 16 * (big % 16), y, 20);
        }
        else
          g.drawImage(tileImages[tid >> 6], x - 16 * (tid & 0x3f & 7), y - 16 * ((tid & 0x3f) >> 3), 20);
      }
    }
    if((tileData[index + 3] & 0x80) == 0)
      drawOverlay(g, col, row, x, y, MainCanvas.frameCounter);
  }

  /**
   * Draws the overlay reference in byte 2, where 255 means none. With extraFrames n the tile
   * cycles through n + 1 consecutive tiles, changing every two ticks. For n = 2 at tick 10, 10 / 2
   * % 3 = 2, so base + 2 is drawn.
   */
  private void drawOverlay(Graphics graphics, int col, int row, int x, int y, int tick)
  {
    int ref;
    if((ref = tileData[(row * mapWidth + col << 2) + 2] & 0xff) == 255)
      return;
    graphics.setClip(x, y, 16, 16);
    if(tileFrameRefs[ref] >= 192)
    {
      if(extraFrames[ref] > 0)
      {
        int tile = tileFrameRefs[ref] - 192 + tick / 2 % (extraFrames[ref] + 1);
        graphics.drawImage(bigTileImages[tile / 16], x - 16 * (tile % 16), y, 20);
        return;
      }
      int tile = tileFrameRefs[ref] - 192;
      graphics.drawImage(bigTileImages[tile / 16], x - 16 * (tile % 16), y, 20);
      return;
    }
    if(extraFrames[ref] > 0)
    {
      int tile = tileFrameRefs[ref] + tick / 2 % (extraFrames[ref] + 1);
      graphics.drawImage(tileImages[tile >> 6], x - 16 * (tile & 0x3f & 7), y - 16 * ((tile & 0x3f) >> 3), 20);
      return;
    }
    short tile = tileFrameRefs[ref];
    graphics.drawImage(tileImages[tile >> 6], x - 16 * (tile & 0x3f & 7), y - 16 * ((tile & 0x3f) >> 3), 20);
  }

  /**
   * Replaces the scene with a packed map. It refreshes the tile sheets and clears people. It then
   * reads tile sets, tile references, big tile images, objects, hotspots and the cell grid from
   * offsets in the header. Finally it sizes and centers the view. The background stays unset until
   * renderScene runs.
   */
  private void loadScene(byte data[])    //地图加载
  {
    if(tileImages == null)
    {
      tileImages = new Image[3];
    }
    for(int i = 0; i < 3; i++)    //地图块图片 按需换色
    {
      // A sheet is reloaded when its requested piece id differs from the applied one, when it was
      // never loaded, or when a color swap is pending.
      if(doodadIds[i] == loadedVersions[i] && tileImages[i] != null && pendingChanges[i] == 0)
      {
        System.out.println("no need change " + i);
      }
      else
      {
        String path = "/d/0" + i + ".dat";
        byte png[] = MainCanvas.readResource(path);
        MainCanvas.xorUnmixBytes(png, (byte)png.length);
        // readBlob takes the four-byte length just before offset 37 and copies that many bytes
        // plus four, starting at 37. Colors start four bytes into the copy as RGB triples.
        int chunkLength = (paletteChunk = readBlob(png, 37)).length;
        if(pendingChanges[i] == 1)
        {
          System.out.println("start change p");
          // For each old/new pair, only the first matching triple changes. After all swaps, the
          // block and a fresh CRC-32 are written back in place.
          for(int j = 0; j < colorSwaps[i].size(); j += 2)
          {
            int oldColor = Integer.parseInt((String)colorSwaps[i].elementAt(j), 16);
            int pos = 4;
            while(pos < chunkLength)
            {
              if(oldColor != ((0xff & paletteChunk[pos]) << 16 | (0xff & paletteChunk[pos + 1]) << 8 | 0xff & paletteChunk[pos + 2]))
              {
                pos += 3;
                continue;
              }
              int newColor = Integer.parseInt((String)colorSwaps[i].elementAt(j + 1), 16);
              paletteChunk[pos] = (byte)(newColor >> 16 & 0xff);
              paletteChunk[pos + 1] = (byte)(newColor >> 8 & 0xff);
              paletteChunk[pos + 2] = (byte)newColor;
              break;
            }
          }

          appendCrc(paletteChunk, png, chunkLength, 37);
          loadedVersions[i] = doodadIds[i];
          System.out.println("change over p");
          colorSwaps[i] = null;
          pendingChanges[i] = 0;
        }
        else if(doodadIds[i] != loadedVersions[i])
        {
          System.out.println("start change doodad");
          // A piece id of 0 or a missing resource keeps the sheet's own block. Either way, the
          // requested id then counts as applied.
          if(doodadIds[i] != 0 && (paletteChunk = loadResource(path + doodadIds[i])) != null)
          {
            System.arraycopy(paletteChunk, 0, png, 41, paletteChunk.length);
          }
          loadedVersions[i] = doodadIds[i];
          System.out.println("change over doodad");
        }
        tileImages[i] = Image.createImage(png, 0, png.length);
        paletteChunk = null;
      }
    }
    persons.removeAllElements();
    animatedTiles.removeAllElements();
    objectData = new byte[0];
    objectImages = null;
    // Header layout: the low nibble of byte 2 is the tile-set count and bytes 4-5 locate the set
    // table. Each 4-byte entry is an offset and a length. Offset 0 means an external
    // /d/<length>.tij file, read from its third byte on.
    int setCount = data[2] & 0xf;
    int setTable = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
    tileSets = new ImageBlock[setCount];
    for(int i = 0; i < setCount; i++)
    {
      int offset = (data[setTable + i * 4] & 0xff) + ((data[setTable + i * 4 + 1] & 0xff) << 8);
      int length = (data[setTable + i * 4 + 2] & 0xff) + ((data[setTable + i * 4 + 3] & 0xff) << 8);
      if(offset == 0)    //外部图块文件
      {
        byte fileData[] = MainCanvas.readResource("/d/" + length + ".tij");
        tileSets[i] = new ImageBlock(fileData, 2, fileData.length - 2, length);
      }
      else
      {
        tileSets[i] = new ImageBlock(data, offset, length, -1);
      }
    }

    // Byte 6 counts the tile references, and bytes 8-9 locate their 3-byte entries: extra
    // animation frames, then a 16-bit tile number.
    int refCount = data[6] & 0xff;
    int refTable = (data[8] & 0xff) + ((data[9] & 0xff) << 8);
    extraFrames = new byte[refCount];
    tileFrameRefs = new short[refCount];
    short maxRef = 0;
    for(int i = 0; i < refCount; i++)
    {
      extraFrames[i] = data[refTable + i * 3];
      tileFrameRefs[i] = (short)(data[refTable + i * 3 + 1] & 0xff);
      tileFrameRefs[i] += (data[refTable + i * 3 + 2] & 0xff) << 8;
      if(tileFrameRefs[i] > maxRef)
      {
        maxRef = tileFrameRefs[i];
      }
    }

    if(maxRef >= 192)    //大图块
    {
      // Enough 16-tile big images are made to reach the highest reference. maxRef 200 covers 9
      // tiles past 192, so one image. Their 4-byte offset/length entries directly follow the
      // reference table.
      int bigCount = (maxRef - 192 + 1) / 16;
      if((maxRef - 192 + 1) % 16 != 0)
      {
        bigCount++;
      }
      bigTileImages = new Image[bigCount];
      int bigTable = refTable + refCount * 3;
      for(int i = 0; i < bigCount; i++)
      {
        int offset = (data[bigTable + i * 4] & 0xff) + ((data[bigTable + i * 4 + 1] & 0xff) << 8);
        int length = (data[bigTable + i * 4 + 2] & 0xff) + ((data[bigTable + i * 4 + 3] & 0xff) << 8);
        bigTileImages[i] = Image.createImage(data, offset, length);
      }
    }
    else
    {
      bigTileImages = null;
    }

    int objectCount;
    if((objectCount = data[10] & 0xff) > 0)    //地图物件
    {
      objectImages = new Vector();
      int objectTable = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
      objectData = new byte[objectCount * 12];
      System.arraycopy(data, objectTable, objectData, 0, objectData.length);
      for(int i = 0; i < objectCount; i++)
      {
        int offset = (data[objectTable + i * 12] & 0xff) + ((data[objectTable + i * 12 + 1] & 0xff) << 8);
        int length = (data[objectTable + i * 12 + 2] & 0xff) + ((data[objectTable + i * 12 + 3] & 0xff) << 8);
        boolean found = false;
        // Objects with the same data offset reuse the decoded image. Byte 0 of each record is
        // overwritten with the Vector index of its Image.
        for(int k = 0; k < objectImages.size(); k += 2)
        {
          if(offset == ((Integer)objectImages.elementAt(k)).intValue())
          {
            objectData[i * 12] = (byte)(k + 1);
            found = true;
            break;
          }
        }
        if(!found)
        {
          objectImages.addElement(new Integer(offset));
          objectImages.addElement(Image.createImage(data, offset, length));
          objectData[i * 12] = (byte)(objectImages.size() - 1);
        }
      }

    }
    int hotspotCount = data[14] & 0xff;
    int hotspotStart = (data[16] & 0xff) + ((data[17] & 0xff) << 8);
    hotspots = new byte[hotspotCount << 2];
    System.arraycopy(data, hotspotStart, hotspots, 0, hotspots.length);
    // Width and height come from bytes 18 and 19. The grid starts at byte 20, four bytes per cell.
    mapWidth = data[18];
    mapHeight = data[19];
    tileData = new byte[mapWidth * mapHeight << 2];
    System.arraycopy(data, 20, tileData, 0, tileData.length);
    for(int row = 0; row < mapHeight; row++)    //记录需要动画的图块
    {
      for(int col = 0; col < mapWidth; col++)
      {
        int cell = row * mapWidth + col << 2;
        int set;
        // A cell is listed at most once: for an animated autotile set, an animated plain ground
        // tile, or an animated overlay drawn with the background.
        if((set = tileData[cell] & 0xf) < 15)
        {
          if(tileSets[set].entryCount > 1)
          {
            byte animTile[] = new byte[2];
            animTile[0] = (byte)col;
            animTile[1] = (byte)row;
            animatedTiles.addElement(animTile);
            continue;
          }
        }
        else
        {
          int ref;
          if((ref = tileData[cell + 1] & 0xff) < 255 && (tileData[cell + 3] & 0x80) == 0 && extraFrames[ref] > 0)
          {
            byte animTile[] = new byte[2];
            animTile[0] = (byte)col;
            animTile[1] = (byte)row;
            animatedTiles.addElement(animTile);
            continue;
          }
        }
        int ref;
        if((ref = tileData[cell + 2] & 0xff) < 255 && (tileData[cell + 3] & 0x80) == 0 && extraFrames[ref] > 0)
        {
          byte animTile[] = new byte[2];
          animTile[0] = (byte)col;
          animTile[1] = (byte)row;
          animatedTiles.addElement(animTile);
        }
      }
    }

    // The view is the map size capped at the screen, and centered. A 10-tile-wide map on a
    // 240-pixel screen is 160 pixels wide, with offsetX 40.
    viewWidth = 16 * mapWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth : 16 * mapWidth;
    viewHeight = 16 * mapHeight > MainCanvas.screenHeight ? MainCanvas.screenHeight : 16 * mapHeight;
    offsetY = 16 * mapHeight < MainCanvas.screenHeight ? (MainCanvas.screenHeight - 16 * mapHeight) / 2 : 0;    //地图居中
    offsetX = 16 * mapWidth < MainCanvas.screenWidth ? (MainCanvas.screenWidth - 16 * mapWidth) / 2 : 0;
    MainCanvas.bufferGraphics.setFont(MainCanvas.font);
    MainCanvas.bufferGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    MainCanvas.bufferGraphics.setColor(0xffffff);
    MainCanvas.bufferGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // Dropping both images makes paintScene skip the background until renderScene builds a new
    // one.
    mapImage = null;
    bufferImage = null;
    if(state != -4)
    {
      state = 0;
    }
    lastMoveTick = -1;
    MainCanvas.sceneController.currentMessage = null;
    encounterOdds = 0;
    MainCanvas.paused = false;
  }

  /**
   * Snaps the person to a tile, with half-tile position and destination equal so it is at rest,
   * and drops any queued moves. Returns 1.
   */
  private static byte setPosition(GameChannel person, int tileX, int tileY)
  {
    person.tileX = tileX;
    person.tileY = tileY;
    person.destX = tileX << 1;
    person.destY = tileY << 1;
    person.x = person.destX;
    person.y = person.destY;
    if(person.pendingCommands != null)
      person.pendingCommands = "";
    return 1;
  }

  /**
   * Removes the first person with that id, if there is one.
   */
  private void removePerson(int id)
  {
    for(int j = 0; j < persons.size(); j++)
    {
      GameChannel person;
      if((person = (GameChannel)persons.elementAt(j)).id == id)
      {
        persons.removeElementAt(j);
        return;
      }
    }

  }

  /**
   * Keeps the camera between 0 and the map's pixel size minus the view. Since loadScene caps the
   * view at the map size, both bounds can hold at once.
   */
  private void clampCamera(int x, int y)
  {
    cameraX = x;
    cameraY = y;
    if(cameraX < 0)
      cameraX = 0;
    else if(cameraX > (mapWidth << 4) - viewWidth)
      cameraX = (mapWidth << 4) - viewWidth;
    if(cameraY < 0)
    {
      cameraY = 0;
      return;
    }
    if(cameraY > (mapHeight << 4) - viewHeight)
      cameraY = (mapHeight << 4) - viewHeight;
  }

  /**
   * Centers on the person's tile, redraws the whole background and records the camera position, so
   * the next paint does not treat it as a scroll.
   */
  private void centerOn(GameChannel person)
  {
    clampCamera((person.tileX << 4) - viewWidth / 2, (person.tileY << 4) - viewHeight / 2);
    renderScene(cameraX, cameraY);
    lastCameraX = cameraX;
    lastCameraY = cameraY;
  }

  /**
   * Searches from the end, so with duplicate ids the most recently added person is returned.
   * Returns null when the id is absent.
   */
  private GameChannel findPerson(int id)
  {
    int count = persons.size();
    for(int k = count - 1; k >= 0; k--)    //定位人物
    {
      GameChannel person;
      if((person = (GameChannel)persons.elementAt(k)).id == id)
        return person;
    }

    return null;
  }

  /**
   * Takes half-tile coordinates. Unless both are even, it acts only when x or y is 2 or less. A
   * person with id 1000 or more on that tile gets the same menu or "o 1" request as a tap in
   * hitPerson, and true is returned.
   */
  public final boolean checkInteract(int x, int y)
  {
    if((x % 2 != 1 && y % 2 != 1) || x <= 2 || y <= 2)
      for(int k = 0; k < persons.size(); k++)
      {
        GameChannel person;
        if((person = (GameChannel)persons.elementAt(k)).tileX != x / 2 || person.tileY != y / 2 || person.id < 1000)
          continue;
        String menuText = person.buildMenuText();
        MainCanvas.pointerHeldPos = null;
        lastMoveTick = -1;
        if(menuText != null)
        {
          if(MainCanvas.sceneController.screenStack.size() == 0)
            MainCanvas.pendingEvents.addElement(menuText);
        }
        else
        {
          MainCanvas.paused = true;
          MainCanvas.sendMessage("o 1 " + person.id);
          MainCanvas.loadingTicks = 60;
        }
        return true;
      }

    return false;
  }

  /**
   * Returns the id of a hotspot on the tile of half-tile (x, y) that applies to a move in
   * direction, or 0. Ids 1001-3999 apply in any direction. 5000-5999 apply only up, 6000-7999
   * down, 8000-11999 left and 12000-19999 right, so 4000-4999 never apply. Off whole tiles it
   * returns 0 unless x or y is 2 or less.
   */
  public final int hotspotAt(int x, int y, int direction)
  {
    if((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
    {
      return 0;
    }
    x /= 2;
    int tileY = y / 2;
    for(int i = 0; i < hotspots.length / 4; i++)
    {
      if(hotspots[i << 2] != x || hotspots[(i << 2) + 1] != tileY)
      {
        continue;
      }
      int target;
      if((target = (short)((hotspots[(i << 2) + 2] & 0xff) + ((hotspots[(i << 2) + 3] & 0xff) << 8))) > 1000 && target < 4000)
      {
        return target;
      }
      if(target >= 4000 && target < 20000)
      {
        if(direction == Canvas.RIGHT && target >= 12000)
        {
          return target;
        }
        if(direction == Canvas.LEFT && target >= 8000 && target < 12000)
        {
          return target;
        }
        if(direction == Canvas.DOWN && target >= 6000 && target < 8000)
        {
          return target;
        }
        if(direction == Canvas.UP && target >= 5000 && target < 6000)
        {
          return target;
        }
      }
    }

    return 0;
  }

  //读取变长数值: 127 后跟两字节小端, 否则为单字节
  private int readValue(byte data[], int pos)
  {
    // For example, bytes 127, 0x34, 0x12 give 0x1234 = 4660 and advance readPos by three. Any
    // other byte is returned as its signed value and advances readPos by one.
    if(data[pos] == 127)
    {
      readPos = pos + 3;
      return ((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff);
    }
    if(data[pos] < 127)
    {
      readPos = pos + 1;
      return data[pos];
    }
    else
      return -1;
  }

  /**
   * The first byte minus 128 is n. Then n - 1 UTF-8 bytes follow, and readPos moves n + 1 past the
   * start, so header 0x85 yields four bytes and a cursor six bytes further on. Any failure returns
   * "" and leaves readPos unchanged.
   */
  private String readString(byte data[], int pos)
  {
    try
    {
      int length = (data[pos] & 0xff) - 128;
      byte bytes[] = new byte[length - 1];
      System.arraycopy(data, pos + 1, bytes, 0, length - 1);
      readPos = pos + length + 1;
      return new String(bytes, "UTF-8");
    }
    catch(Exception e) { }
    return "";
  }

  /**
   * Reads a big-endian length from the four bytes before offset and copies length + 4 bytes
   * starting at offset. The copy is also kept in paletteChunk.
   */
  static byte[] readBlob(byte data[], int offset)
  {
    int length = ((data[offset - 4] & 0xff) << 24) | ((data[offset - 3] & 0xff) << 16) | ((data[offset - 2] & 0xff) << 8) | (data[offset - 1] & 0xff);
    paletteChunk = new byte[length + 4];
    System.arraycopy(data, offset, paletteChunk, 0, paletteChunk.length);
    return paletteChunk;
  }

  /**
   * The first four bytes give a big-endian total length that includes those four bytes, so length
   * - 4 bytes follow and are returned. If the stream cannot be opened or the header cannot be
   * read, null is returned.
   */
  static byte[] loadResource(String path)    //获得资源
  {
    byte data[] = null;
    try
    {
      DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream(path));
      byte header[] = new byte[4];
      for(int i = 0; i < 4; i++)
        header[i] = in.readByte();

      int length = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
      data = new byte[length - 4];
      in.readFully(data);
      in.close();
      System.out.println("getColor SUCCESS!");
    }
    catch(Exception e)
    {
      System.out.println("getColor ERROR! " + path);
    }
    return data;
  }
}
