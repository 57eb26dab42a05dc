import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen implements ChatHandler
{
  static int killCycleMin;
  static int killCycle;
  private int[] xOffsetsTable = {
    0, 40, 80, 120, 157
  };
  private int[] followTarget;    //物件移动 [编号][是否直接到位][x][y]
  private Vector textMap = new Vector();
  private String caption;
  private Vector persons;
  private int viewWidth;
  private int viewHeight;
  private Vector pendingScript; //待处理指令
  private int[] currentAction; //当前正在执行的指令
  private int offsetX;
  private int offsetY;
  byte mapWidth;
  byte mapHeight;
  private int cameraX;
  private int cameraY;
  private int lastCameraX;
  private int lastCameraY;
  private ImageBlock[] tileSets;
  private Vector animatedTiles;
  private static Image[] tileImages;
  private short[] tileFrameRefs;
  private byte[] frameDelays;
  private Image[] bigTileImages;
  private byte[] objectData;
  private Vector objectImages;
  private byte[] hotspots;
  private Image mapImage;
  private Image overlayImage;
  private String tileOverlayTag;
  private int expNumerator;
  private int expDenominator = 1;
  private int flashTimer;
  private int flashX;
  private int flashY;
  private int shakeX;
  private int shakeY;
  private GameChannel player;
  private int readPos;
  static int countdown = -1;
  private static int countdownTotal;
  private String afterWaitMsg;
  private String waitMsg;
  private String storyNote;
  byte[] tileData;
  int monsterId;
  static int animSteps[][] = {
    {
      1, 1, 1, 1, 1, 1, 1, 1
    }
    , {
      2, 2, 0, 2, 0, 0, 0, 0
    }
  };
  private byte state;
  private volatile int lastMoveTick;
  short playerId;
  static int[][] chapterData;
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
  private Image bufferImage;
  private Graphics bufferGraphics;
  private Graphics mapGraphics;
  private static byte[] databuf_doodad;
  private static int[] loadedVersions = new int[3];
  private static int[] doodadIds = new int[3];
  private static byte[] pendingChanges = new byte[3];
  private static Vector[] pendingDoodads = new Vector[3];
  static int chapterIndex = -1;
  private boolean showHint = true;
  static boolean busy;
  private static int[] crc32;

  public MapScreen()
  {
    persons = new Vector();
    animatedTiles = new Vector();
    if(killCycleMin == 0)
    {
      killCycle = 200;
      killCycleMin = -200;
    }
  }

  public static void loadChapters()
  {
    if(chapterData != null)
      return;
    byte ac[] = MainCanvas.readResource("/t/ch.dat");
    MainCanvas.xorUnmixBytes(ac, (byte)ac.length);
    try
    {
      String s = new String(ac, "UTF-8");
      Vector vector = new Vector();
      Vector vector1 = new Vector();
      for(int i = 0; i < ac.length; i++)
      {
        if(s.charAt(i) == ',')
          vector1.addElement(new Integer(Integer.parseInt(s.substring(i - 6, i), 16)));
        if(s.charAt(i) == '\n')
        {
          if(s.charAt(i - 1) != ',')
            vector1.addElement(new Integer(Integer.parseInt(s.substring(i - 6, i), 16)));
          vector.addElement(vector1);
          vector1 = new Vector();
        }
      }
      chapterData = new int[vector.size()][];
      for(int j = 0; j < chapterData.length; j++)
      {
        Vector vector2 = (Vector)vector.elementAt(j);
        chapterData[j] = new int[vector2.size()];
        for(int k = 0; k < vector2.size(); k++)
        {
          Integer integer = (Integer)vector2.elementAt(k);
          chapterData[j][k] = integer.intValue();
        }
      }
    }
    catch(UnsupportedEncodingException unsupportedencodingexception)
    {
      unsupportedencodingexception.printStackTrace();
    }
  }

  //复制数据并在其后追加 CRC32 校验
  static void appendCrc(byte ac[], byte ac1[], int i, int j)
  {
    System.arraycopy(ac, 0, ac1, j, i);
    byte ac2[] = ac;
    int k = i;
    int l = 0;
    int i1 = l + k;
    int j1 = -1;
    if(crc32 == null)
    {
      crc32 = new int[256];
      for(int j2 = 0; j2 < 256; j2++)
      {
        int l2 = j2;
        for(int i3 = 0; i3 < 8; i3++)
          if((l2 & 1) == 1)
            l2 = 0xedb88320 ^ l2 >>> 1;
          else
            l2 >>>= 1;
        crc32[j2] = l2;
      }
    }
    for(int k1 = l; k1 < i1; k1++)
      j1 = crc32[(j1 ^ ac2[k1]) & 0xff] ^ j1 >>> 8;
    j1 = ~j1;
    ac1[j + i] = (byte)(j1 >> 24);
    ac1[j + i + 1] = (byte)(j1 >> 16 & 0xff);
    ac1[j + i + 2] = (byte)(j1 >> 8 & 0xff);
    ac1[j + i + 3] = (byte)(j1 & 0xff);
  }

  public final int handleKey(int flag)
  {
    if(pendingScript != null)
    {
      if(currentAction != null)
      {
        if(currentAction[0] == 1)    //震屏
        {
          currentAction[1]--;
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
            clampCamera(cameraX + (currentAction[2] - cameraX) / currentAction[1], cameraY + (currentAction[3] - cameraY) / currentAction[1]);
            currentAction[1]--;
          }
        }
        else if(currentAction[0] == 3)
        {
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
      if(currentAction == null)    //更新待执行项目
      {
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
          clampCamera((player.lastX << 3) - viewWidth / 2, (player.lastY << 3) - viewHeight / 2);
          result = -1;
        }
        else
        {
          do
          {
            String s1 = (String)pendingScript.firstElement();
            char c = s1.charAt(3);
            if(c == 's')    //显示说话内容
            {
              int i = s1.indexOf(" ", 5);
              int k = Integer.parseInt(s1.substring(5, i));
              currentAction = new int[2];
              currentAction[0] = 3;
              currentAction[1] = k > 0 ? k : -1;
              String s2 = s1.substring(i + 1);
              if(s2.startsWith("<pmg"))
                MainCanvas.sceneController.parseInfoPanel(s2);
              else
                MainCanvas.sceneController.handleCommand(s2);
              MainCanvas.paused = false;
            }
            else if(c == 'k')    //震屏
            {
              currentAction = new int[4];
              currentAction[0] = 1;
              currentAction[1] = Integer.parseInt(s1.substring(5));
              if(currentAction[1] < 1)
                currentAction[1] = 4;
              shakeX = 0;
              shakeY = 0;
              currentAction[2] = shakeX;
              MainCanvas.paused = true;
            }
            else if(c == 'f' || c == 'z')    //移动镜头
            {
              int j = s1.indexOf(" ", 5);
              currentAction = new int[4];
              currentAction[0] = 2;
              currentAction[1] = Integer.parseInt(s1.substring(5, j));
              if(currentAction[1] < 1)
                currentAction[1] = 4;
              int l = s1.indexOf(" ", j + 1);
              currentAction[2] = Integer.parseInt(s1.substring(j + 1, l));
              currentAction[3] = Integer.parseInt(s1.substring(l + 1));
              if(c == 'z')    //相对当前镜头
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
            else if(c == 'c')    //添加 NPC
            {
              int i1 = s1.indexOf(" ", 5);
              String s3 = s1.substring(5, i1);
              int i2 = s1.indexOf(" ", i1 + 1);
              int figure = Integer.parseInt(s1.substring(i1 + 1, i2));
              int i3 = s1.indexOf(" ", i2 + 1);
              int facing = Integer.parseInt(s1.substring(i2 + 1, i3));
              int i4 = s1.indexOf(" ", i3 + 1);
              int number = Integer.parseInt(s1.substring(i3 + 1, i4));
              int i5 = s1.indexOf(" ", i4 + 1);
              addPerson(s3, figure, facing, number, Integer.parseInt(s1.substring(i4 + 1, i5)), Integer.parseInt(s1.substring(i5 + 1)));
            }
            else if(c == 'n')
            {
              storyNote = s1.substring(5);
            }
            else if(c == 'd')    //删除NPC
            {
              removePerson(Integer.parseInt(s1.substring(5)));
            }
            else if(c == 'm')
            {
              int i1 = s1.lastIndexOf(' ');
              GameChannel gamechannel;
              if((gamechannel = findPerson(Integer.parseInt(s1.substring(5, i1)))) != null)
              {
                if(gamechannel.pendingCommands == null)
                  gamechannel.pendingCommands = "";
                gamechannel.pendingCommands += s1.substring(i1 + 1);
              }
              MainCanvas.paused = true;
            }
            else if(c == 'a')
            {
              MainCanvas.sendMessage("~t l " + s1.substring(5));
              MainCanvas.paused = true;
              currentAction = new int[2];
              currentAction[0] = 5;
              MainCanvas.loadingTicks = 60;
            }
            else if(c == 'w')    //等待
            {
              currentAction = new int[2];
              currentAction[0] = 4;
              currentAction[1] = Integer.parseInt(s1.substring(5));
              MainCanvas.paused = true;
            }
            else if(c == 'p')
            {
              if(player == null)
                player = findPerson(playerId);
              if(player != null)
              {
                if(player.pendingCommands == null)
                  player.pendingCommands = "";
                player.pendingCommands += s1.substring(5);
              }
              MainCanvas.paused = true;
            }
            else if(c == 'l')
            {
              MainCanvas.paused = false;
            }
            else if(c == 't')    //顶层
            {
              char c1;
              if((c1 = s1.charAt(5)) == '0')
              {
                tileOverlayTag = null;
                MainCanvas.imageCache.remove("tou3");
                MainCanvas.imageCache.remove("tou7");
                MainCanvas.imageCache.remove("toua");
              }
              else
                tileOverlayTag = "tou" + c1;
            }
            else if(c == 'r')
            {
              MainCanvas.sendMessage(s1.substring(5));
            }
            else if(c == 'h')    //提示框去除
            {
              showHint = false;
            }
            pendingScript.removeElement(s1);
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
        overlayImage = null;
      }
      flag = -1000;
    }
    for(int l1 = 0; l1 < persons.size(); l1++)
    {
      GameChannel gamechannel1;
      if((gamechannel1 = (GameChannel)persons.elementAt(l1)).npcNumber < 1000)
      {
        if(gamechannel1.handleCommand(this) == 2)
        {
          GameChannel gamechannel = gamechannel1;
          if(gamechannel.destX < gamechannel.lastX)
          {
            if(gamechannel.lastX > 0)
            {
              gamechannel.lastX--;
              gamechannel.startTile = gamechannel.lastX / 2;
              gamechannel.facing = 5;
            }
          }
          else if(gamechannel.destX > gamechannel.lastX)
          {
            if(gamechannel.lastX < mapWidth - 1 << 1)
            {
              gamechannel.lastX++;
              gamechannel.startTile = gamechannel.lastX / 2;
              gamechannel.facing = 7;
            }
          }
          else if(gamechannel.destY < gamechannel.lastY)
          {
            if(gamechannel.lastY > 0)
            {
              gamechannel.lastY--;
              gamechannel.finishTile = gamechannel.lastY / 2;
              gamechannel.facing = 3;
            }
          }
          else if(gamechannel.destY > gamechannel.lastY && gamechannel.lastY < mapHeight - 1 << 1)
          {
            gamechannel.lastY++;
            gamechannel.finishTile = gamechannel.lastY / 2;
            gamechannel.facing = 1;
          }
        }
        if(gamechannel1.npcNumber == playerId && pendingScript == null)
          clampCamera((gamechannel1.lastX << 3) - viewWidth / 2, (gamechannel1.lastY << 3) - viewHeight / 2);
      }
      else if(gamechannel1.active && MainCanvas.frameCounter % 40 == 0)
        gamechannel1.facing = (byte)(Math.abs(MainCanvas.random.nextInt() % 4) << 1);
    }

    if(flag != -1000)    //处理键
    {
      int ka = MainCanvas.instance.getGameAction(flag);
      if(!MainCanvas.paused)
      {
        int j1 = flag - 48;
        if(j1 == 0 || j1 == 1 || j1 == 3 || j1 == 7 || j1 == 9)
        {
          MainCanvas.sendMessage("\034" + String.valueOf(j1));
        }
        else if(j1 == 5)
        {
          MainCanvas.sendMessage("~" + j1);
        }
        else if(flag == -6)
        {
          MainCanvas.sendMessage("\0341");
        }
        else if(flag == -7)
        {
          MainCanvas.sendMessage("\0340");
        }
        else if(ka == 1 || ka == 6 || ka == 2 || ka == 5)
        {
          if(player == null)
            player = findPerson(playerId);
          if(player != null && player.moving && state == 0 && player.lastX == player.destX && player.lastY == player.destY)
          {
            player.moveTo(ka, this, true, MainCanvas.keyHeld, false);
            lastMoveTick = MainCanvas.frameCounter;
          }
        }
        flag = -1000;
      }
      else if(MainCanvas.sceneController.screenStack.size() == 0)
        MainCanvas.pendingEvents.addElement("<pmg>你现在还不能走动");
    }
    if(!MainCanvas.keyHeld && lastMoveTick > 0 && MainCanvas.frameCounter > lastMoveTick) //处理放开键
    {
      lastMoveTick = -1;
      if(player != null)
      {
        player.handleCommand(this);
      }
      flag = -1000;
    }

    if(lastMoveTick > 0 && state == 0)    //持续行走
    {
      if(MainCanvas.paused)
      {
        lastMoveTick = -1;
        return flag;
      }
      if(MainCanvas.frameCounter > lastMoveTick + 1)
      {
        if(player == null)
          player = findPerson(playerId);
        if(player != null && player.lastX % 2 == 0 && player.lastY % 2 == 0)
          player.moveTo(player.direction, this, true, false, false);
      }
    }
    return flag;
  }

  public final int[] handlePointer(int xy[])
  {
    if(xy != null && player != null)
    {
      int transX = (player.lastX << 3) + offsetX - cameraX;
      int transY = (player.lastY << 3) + offsetY - cameraY;
      int ka = -1000;
      if(MainCanvas.handleMenuTap(this))    //开启菜单
        return null;
      int button;
      if(!MainCanvas.isInRect(xy, transX, transY - 16, 16, 32))
      {
        if(checkHotSpot(xy) != 0)
          return null;
        if(hitPerson(xy))
          return null;
        int x = xy[0];
        int y = xy[1];
        if(y < transY && Math.abs(transX - x) <= Math.abs(transY - y))//up
        {
          button = 1;
        }
        else if(y > transY && Math.abs(transX - x) <= Math.abs(transY - y))//down
        {
          button = 6;
        }
        else if(x < transX && Math.abs(transX - x) > Math.abs(transY - y))//left
        {
          button = 2;
        }
        else if(x > transX && Math.abs(transX - x) > Math.abs(transY - y))//right
        {
          button = 5;
        }
        else return xy;
      }
      else button = computeLayer(player);
      if(button != -1000)
        ka = MainCanvas.instance.getKeyCode(button);
      if(ka != -1000)
      {
        handleKey(ka);
      }
      if(MainCanvas.pointerHeldPos != null)
      {
        lastMoveTick = MainCanvas.frameCounter;
      }
    }
    return null;
  }

  private int checkHotSpot(int xy[])
  {
    for(int j = 0; j < hotspots.length / 4; j++)
    {
      int k = (hotspots[j << 2] << 4) + offsetX - cameraX;
      int l = (hotspots[(j << 2) + 1] << 4) + offsetY - cameraY;
      if(!MainCanvas.isInRect(xy, k, l, 16, 16))
        continue;
      if(Math.abs(player.lastX / 2 - hotspots[j << 2]) < 3 && Math.abs(player.lastY / 2 - hotspots[(j << 2) + 1]) < 3 && MainCanvas.isDoubleTap)
      {
        short l2 = (short)((hotspots[(j << 2) + 2] & 0xff) + ((hotspots[(j << 2) + 3] & 0xff) << 8));
        if(l2 % 10 != 0)
        {
          MainCanvas.paused = true;
          MainCanvas.sendMessage("t l " + l2);//跳转地图
          MainCanvas.loadingTicks = 60;
          return 1;
        }
      }
      return 0;
    }
    return 0;
  }

  private boolean hitPerson(int xy[])
  {
    for(int i = persons.size() - 1; i >= 0; i--)
    {
      GameChannel gamechannel = (GameChannel)persons.elementAt(i);
      if(MainCanvas.isInRect(xy, (gamechannel.startTile << 4) + offsetX - cameraX, (gamechannel.finishTile << 4) + offsetY - cameraY - 16, 16, 32) && gamechannel.npcNumber >= 1000 && Math.abs(player.lastX / 2 - gamechannel.startTile) < 4 && Math.abs(player.lastY / 2 - gamechannel.finishTile) < 4)
      {
        String s5 = gamechannel.buildMenuText();
        MainCanvas.pointerHeldPos = null;
        lastMoveTick = -1;
        if(s5 != null)
        {
          if(MainCanvas.sceneController.screenStack.size() == 0)
            MainCanvas.pendingEvents.addElement(s5);
        }
        else
        {
          MainCanvas.paused = true;
          MainCanvas.sendMessage("o 1 " + gamechannel.npcNumber);
          MainCanvas.loadingTicks = 60;
        }
        return true;
      }
    }
    return false;
  }

  public final void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    int i = cameraX / 16 - 1;
    int j = (cameraX + viewWidth) / 16 + 1;
    int k = cameraY / 16 - 1;
    int l = (cameraY + viewHeight) / 16 + 1;
    q_paint(g, i, j, k, l);
  }

  private void q_paint(Graphics g, int minX, int maxX, int minY, int maxY)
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
        bufferGraphics.drawImage(mapImage, 0, 0, 20);
        bufferGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
        bufferGraphics.drawImage(mapImage, lastCameraX - cameraX, lastCameraY - cameraY, 20);
        if(cameraX != lastCameraX && cameraY != lastCameraY)    //斜向移动时整屏重画(只补画一角会留下错位条带)
        {
          lastCameraX = cameraX;
          lastCameraY = cameraY;
        }
        if(cameraX != lastCameraX)
        {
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
        for(int i1 = fromY; i1 <= toY; i1++)
        {
          if(i1 < 0 || i1 >= mapHeight)
            continue;
          int i4 = (i1 << 4) - cameraY;
          for(int j1 = fromX; j1 <= toX; j1++)
          {
            int transX;
            if(j1 >= 0 && j1 < mapWidth && (transX = (j1 << 4) - cameraX) > -16 && transX < viewWidth && i4 > -16 && i4 < viewHeight)
              drawTile(bufferGraphics, j1, i1, transX + offsetX, i4 + offsetY);
          }
        }

        Image image1;
        image1 = mapImage;
        mapImage = bufferImage;
        bufferImage = image1;
        Graphics graphics1;
        graphics1 = mapGraphics;
        mapGraphics = bufferGraphics;
        bufferGraphics = graphics1;
      }
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.drawImage(mapImage, 0, 0, 20);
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
          flashTimer = MainCanvas.random.nextInt() % 20 + 20;
          if(MainCanvas.random.nextInt() % 2 == 0)
          {
            int i5 = MainCanvas.random.nextInt();
            flashX = i5 / Math.abs(i5) * (viewWidth / 2 + 12) + MainCanvas.screenWidth / 2 + i5 % (MainCanvas.screenWidth / 2 - viewWidth / 2 - 6);
            flashY = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenHeight;
          }
          else
          {
            flashX = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenWidth;
            int j5 = MainCanvas.random.nextInt();
            flashY = j5 / Math.abs(j5) * (viewHeight / 2 + 12) + MainCanvas.screenHeight / 2 + j5 % (MainCanvas.screenHeight / 2 - viewHeight / 2 - 6);
          }
        }
      }
    }
    int k = animatedTiles.size();
    for(int k1 = 0; k1 < k; k1++)
    {
      byte abyte0[] = (byte[])animatedTiles.elementAt(k1);
      int j4 = (abyte0[1] << 4) - cameraY;
      int k5;
      if((k5 = (abyte0[0] << 4) - cameraX) > -16 && k5 < viewWidth && j4 > -16 && j4 < viewHeight)
        drawTile(g, abyte0[0], abyte0[1], k5 + offsetX, j4 + offsetY);
    }

    if(objectData != null)
    {
      for(int l1 = 0; l1 < objectData.length / 12; l1++)
      {
        int k2 = l1 * 12;
        if(objectData[k2 + 10] != 0)
        {
          int k3 = (objectData[k2 + 4] & 0xff) + ((objectData[k2 + 5] & 0xff) << 8) - cameraX;
          int l4 = (objectData[k2 + 6] & 0xff) + ((objectData[k2 + 7] & 0xff) << 8) - cameraY;
          if(k3 > -(objectData[k2 + 8] & 0xff) && k3 < viewWidth && l4 > -(objectData[k2 + 9] & 0xff) && l4 < viewHeight)
          {
            g.setClip(k3, l4, objectData[k2 + 8] & 0xff, objectData[k2 + 9] & 0xff);
            Image image2 = (Image)objectImages.elementAt(objectData[k2]);
            g.drawImage(image2, k3 + offsetX, l4 + offsetY, 20);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(image2, k3 + offsetX, l4 + offsetY, 20);
          }
        }
      }
    }
    Vector vector;
    int l = (vector = persons).size();
    for(int i2 = 0; i2 < l - 1; i2++)    //按纵坐标排序
    {
      int k3;
      int l4 = k3 = i2;
      GameChannel gamechannel = (GameChannel)vector.elementAt(k3);
      for(int i5 = i2 + 1; i5 < l; i5++)
      {
        GameChannel gamechannel1;
        if(gamechannel.lastY > (gamechannel1 = (GameChannel)vector.elementAt(i5)).lastY)
        {
          gamechannel = gamechannel1;
          l4 = i5;
        }
      }

      if(k3 != l4)
      {
        GameChannel gamechannel2 = (GameChannel)vector.elementAt(k3);
        vector.setElementAt(gamechannel, k3);
        vector.setElementAt(gamechannel2, l4);
      }
    }

    for(int j2 = 0; j2 < persons.size(); j2++)
    {
      GameChannel gamechannel;
      int l5 = ((gamechannel = (GameChannel)persons.elementAt(j2)).lastX << 3) - cameraX;
      int j6 = (gamechannel.lastY << 3) - cameraY;
      if(l5 >= -gamechannel.frameCounter && l5 <= viewWidth && j6 >= 0 && j6 <= viewHeight && (!busy || gamechannel.npcNumber >= 1000 || gamechannel.equals(player)))
      {
        int k6 = l5 + offsetX;
        int j9 = j6 + offsetY;
        try
        {
          if(gamechannel.moving && gamechannel.playerName != null)
          {
            int i10;
            if((i10 = tileData[gamechannel.startTile + gamechannel.finishTile * mapWidth << 2] >> 4 & 0xf) > 11)
              i10 -= 15;
            int l10 = j9 + (16 - i10);
            EmojiSprite cp;
            if((cp = GameChannel.getImage(gamechannel.playerName)) != null)
              cp.drawForState(g, gamechannel, k6, l10, MainCanvas.frameCounter);
            EmojiSprite cp2;
            if(gamechannel.ownerTag != null && (cp2 = GameChannel.getImage(gamechannel.ownerTag)) != null)
            {
              byte kk = gamechannel.speedCounter == 127 ? gamechannel.facing : gamechannel.speedCounter;
              int k10 = k6 + gamechannel.baseSpeed;
              if(MainCanvas.nameMode < 2)
                cp2.drawFrame(g, k10, l10 - gamechannel.offsetY - MainCanvas.fontHeight - 2, kk, MainCanvas.frameCounter);
              else
                cp2.drawFrame(g, k10, l10 - gamechannel.offsetY, kk, MainCanvas.frameCounter);
            }
          }
        }
        catch(Exception exception) { }
      }
    }

    drawTiles(g, minX, maxX, minY, maxY);
    if(MainCanvas.nameMode < 2)    //绘制在顶层的名字
    {
      for(int j2 = 0; j2 < persons.size(); j2++)
      {
        GameChannel gamechannel4;
        int k6 = ((gamechannel4 = (GameChannel)persons.elementAt(j2)).lastX << 3) - cameraX;
        int i7 = (gamechannel4.lastY << 3) - cameraY;
        if(k6 >= -gamechannel4.frameCounter && k6 <= viewWidth && i7 >= 0 && i7 <= viewHeight && gamechannel4.moving && gamechannel4.names != null)
        {
          drawPerson(g, gamechannel4, k6 + offsetX, i7 + offsetY);
        }
      }
    }
    else if(player != null)
    {
      drawPerson(g, player, (player.lastX << 3) - cameraX + offsetX, (player.lastY << 3) - cameraY + offsetY);
    }
    if(followTarget != null)
    {
      int ai[] = followTarget;
      int i6 = -1;
      for(int i3 = 0; i3 < objectData.length / 12; i3++)
      {
        if((objectData[i3 * 12 + 11] & 0xff) == ai[0])
        {
          i6 = i3;
          break;
        }
      }

      if(i6 != -1)
      {
        int base = i6 * 12;
        int k7 = (objectData[base + 4] & 0xff) + ((objectData[base + 5] & 0xff) << 8);
        int i8 = (objectData[base + 6] & 0xff) + ((objectData[base + 7] & 0xff) << 8);
        if(ai[1] != 0)
        {
          k7 = ai[2];
          i8 = ai[3];
        }
        else
        {
          if(Math.abs(k7 - ai[2]) >= 8)
            k7 += k7 <= ai[2] ? 8 : -8;
          if(Math.abs(i8 - ai[3]) >= 8)
            i8 += i8 <= ai[3] ? 8 : -8;
        }
        objectData[base + 4] = (byte)k7;
        objectData[base + 5] = (byte)(k7 >> 8);
        objectData[base + 6] = (byte)i8;
        objectData[base + 7] = (byte)(i8 >> 8);
      }
    }
    if(showHint && pendingScript != null && MainCanvas.frameCounter / 3 % 2 == 0)    //剧情提示图标
    {
      g.setClip(MainCanvas.screenWidth / 2 - 20, 5, 41, 20);
      g.drawImage(overlayImage, MainCanvas.screenWidth / 2 - 20, 5, 20);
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
    g.fillRect(0, MainCanvas.screenHeight - 3, expNumerator * MainCanvas.screenWidth / expDenominator, 2);
    if(player != null && player.lastX % 2 == 0 && player.lastY % 2 == 0)
    {
      int j8 = player.lastX;
      int j7 = player.lastY;
      String s1;
      label0:
      {
        if((j8 % 2 != 1 && j7 % 2 != 1) || j8 <= 2 || j7 <= 2)
        {
          int i4 = j8 / 2;
          int k8 = j7 / 2;
          if(textMap != null)
          {
            for(int l8 = 0; l8 < hotspots.length / 4; l8++)
            {
              if(hotspots[l8 << 2] != i4 || hotspots[(l8 << 2) + 1] != k8)
                continue;
              Integer integer = new Integer((hotspots[(l8 << 2) + 2] & 0xff) + ((hotspots[(l8 << 2) + 3] & 0xff) << 8));
              int i9 = integer.intValue();
              if((player.facing / 2 == 0 && i9 / 1000 == 5) || (player.facing / 2 == 1 && i9 / 1000 == 6) || (player.facing / 2 == 2 && i9 / 1000 == 12) || (player.facing / 2 == 3 && i9 / 1000 == 8))
              {
                s1 = null;
                break label0;
              }
              for(int k9 = 0; k9 < textMap.size(); k9 += 2)
              {
                if(textMap.elementAt(k9).equals(new Integer(i9 / 100)))
                {
                  s1 = (String)textMap.elementAt(k9 + 1);
                  break label0;
                }
              }
              s1 = null;
              break label0;
            }
          }
        }
        s1 = null;
      }
      caption = s1;
    }
    if(caption != null)    //中心标题
    {
      int k4 = MainCanvas.font.stringWidth(caption);
      MainCanvas.instance.drawFrame(g, MainCanvas.screenWidth / 2 - k4 / 2 - 3, MainCanvas.screenHeight / 3 - MainCanvas.fontHeight - 3, k4 + 6, MainCanvas.fontHeight + 6);
      g.setColor(0xffffff);
      g.drawString(caption, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight / 3, 33);
    }
    if(countdown > 0)    //倒计时
    {
      StringBuffer stringbuffer = new StringBuffer(waitMsg);
      int j4 = waitMsg.indexOf("*");
      if(j4 != -1)
      {
        stringbuffer.deleteCharAt(j4);
        stringbuffer.insert(j4, countdown / 10 + 1);
      }
      MainCanvas.instance.drawTiledBackground(g, "tou7", 0, MainCanvas.screenHeight * 3 / 4 - 20, MainCanvas.screenWidth, 25);
      g.setColor(0);
      g.drawString(stringbuffer.toString(), MainCanvas.screenWidth / 2 + 1, (MainCanvas.screenHeight * 3) / 4 - 2, 33);
      g.setColor(0xffffff);
      g.drawString(stringbuffer.toString(), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight * 3) / 4 - 3, 33);
      g.drawImage(MainCanvas.loadImage("jd0"), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight * 3) / 4, 33);
      g.setClip(MainCanvas.screenWidth / 2 - 43, 0, (((countdownTotal - countdown) * 87) / countdownTotal), MainCanvas.screenHeight);
      g.drawImage(MainCanvas.loadImage("jd1"), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight * 3) / 4, 33);
      countdown--;
    }
    else if(afterWaitMsg != null)
    {
      countdown = -1;
      MainCanvas.sendMessage(afterWaitMsg);
      MainCanvas.paused = false;
      waitMsg = null;
      afterWaitMsg = null;
    }
    for(int k2 = 0; k2 < persons.size(); k2++)    //泡泡内容
    {
      GameChannel gamechannel;
      int l9 = ((gamechannel = (GameChannel)persons.elementAt(k2)).lastY << 3) - cameraY + offsetY - gamechannel.offsetY;
      int l6 = (gamechannel.lastX << 3) - cameraX + offsetX;
      if(l6 >= -gamechannel.frameCounter && l6 <= viewWidth && l9 >= 0 && l9 <= viewHeight)
      {
        if(gamechannel.segments != null)
        {
          int j10 = l6 - gamechannel.segments[0].width / 2 + 8;
          if(j10 < 5)
            j10 = 5;
          if(j10 > MainCanvas.screenWidth - gamechannel.segments[0].width - 9)
            j10 = MainCanvas.screenWidth - gamechannel.segments[0].width - 9;
          int k11 = 0;
          if(gamechannel.ownerTag != null)
            k11 += GameChannel.getImage(gamechannel.ownerTag).height + 2;
          g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          int i11;
          if(gamechannel.segments[1] == null)
            i11 = gamechannel.segments[0].height;
          else
            i11 = 40;
          g.setColor(0xffffff);
          g.fillRoundRect(j10 - 4, l9 - k11 - i11 - 4, gamechannel.segments[0].width + 8, i11 + 4, 8, 8);
          g.setColor(0);
          g.drawRoundRect(j10 - 4, l9 - k11 - i11 - 4, gamechannel.segments[0].width + 8, i11 + 4, 8, 8);
          int j11 = 0;
          for(int l11 = 0; l11 < 2 && gamechannel.segments[l11] != null; l11++)
          {
            gamechannel.segments[l11].draw(g, 0xffffff, j10, l9 - k11 - i11 + j11, false);
            j11 += gamechannel.segments[l11].height;
          }

          g.drawImage(MainCanvas.loadImage("sa"), (gamechannel.lastX << 3) - cameraX + 8 + offsetX, l9 - k11, 17);//绘制泡泡小尖
        }
        else
        {
          gamechannel.segments = null;
        }
      }
    }
  }

  public final byte handleEvents(Vector vector)
  {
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
    while(i < vector.size())
    {
      Object obj = vector.elementAt(i);
      byte c;
      if(obj.getClass().isArray())
      {
        byte[] blocks = (byte[])obj;
        int result;
        if(blocks.length >= 3 && blocks.length >= (blocks[0] << 8) + (blocks[1] & 0xFF) + 2)
        {
          readPos = 3;
          if(blocks[2] == 1)    //切换场景
          {
            if(blocks[readPos] == 0 || blocks.length < 7)
              result = 1;
            else
            {
              String s5 = new String(blocks, 4, (blocks[3] & 0xff) - 128).trim();
              if(!"".equals(s5))
              {
                textMap = new Vector();
                System.out.println("创建场景： " + s5);
                String s11 = s5.substring(0, s5.length() - 2) + "sj";
                byte abyte1[] = null;
                if(MainCanvas.cacheKey != null && MainCanvas.cacheValue != null)
                {
                  if(s11.equals(MainCanvas.cacheKey))
                  {
                    abyte1 = MainCanvas.cacheValue;
                    MainCanvas.saveCacheMaps();
                  }
                }
                else
                {
                  abyte1 = MainCanvas.getCachedMap(s11);
                }
                if(abyte1 == null)
                {
                  MainCanvas.sendMessage("#map 60 " + s11);
                  MainCanvas.waitingForMap = true;
                  MainCanvas.loadingTicks = 60;
                  result = -1;
                }
                else
                {
                  loadScene(abyte1);
                  result = 1;
                }
              }
              else
                result = 1;
            }
          }
          else
          {
            if(blocks[2] == 4)    //添加人物
            {
              while(readPos < blocks.length - 6)
              {
                String s0 = readString(blocks, readPos);
                int figure = readValue(blocks, readPos);
                byte facing = (byte)readValue(blocks, readPos);
                short number = (short)readValue(blocks, readPos);
                int x = readValue(blocks, readPos);
                int y = readValue(blocks, readPos);
                if(figure >= 10)
                {
                  addPerson(s0, figure, facing, number, x, y);
                }
              }
            }
            else if(blocks[2] == 5)
            {
              readValue(blocks, readPos);
              while(readPos < blocks.length)
              {
                short s2 = (short)readValue(blocks, readPos);
                byte ch0 = (byte)readValue(blocks, readPos);
                GameChannel gamechannel3;
                if((gamechannel3 = findPerson(s2)) != null)
                {
                  if(gamechannel3.pendingCommands == null)
                    gamechannel3.pendingCommands = "";
                  gamechannel3.pendingCommands += ch0;
                }
              }
            }
            else if(blocks[2] == 6)    //删除人物
            {
              while(readPos < blocks.length)
              {
                removePerson(readValue(blocks, readPos));
              }
            }
            else if(blocks[2] == 7)    //设置人物位置
            {
              int s6 = readValue(blocks, readPos);
              byte ch6 = (byte)readValue(blocks, readPos);
              byte ch7 = (byte)readValue(blocks, readPos);
              readValue(blocks, readPos);
              readValue(blocks, readPos);
              byte ch8 = (byte)readValue(blocks, readPos);
              GameChannel gamechannel;
              if((gamechannel = findPerson(s6)) != null)
              {
                setPosition(gamechannel, ch6, ch7);
                gamechannel.facing = ch8;
                computeLayer(gamechannel);
                if(gamechannel == player)
                {
                  centerOn(gamechannel);
                }
              }
            }
            else if(blocks[2] == 13)
            {
              GameChannel gamechannel;
              if((gamechannel = findPerson(readValue(blocks, readPos))) != null)
                gamechannel.setNames(readString(blocks, readPos), gamechannel.npcNumber);
            }
            else if(blocks[2] == 15)    //移到另一人物处
            {
              GameChannel gamechannel1 = findPerson(readValue(blocks, readPos));
              GameChannel gamechannel3 = findPerson(readValue(blocks, readPos));
              readValue(blocks, readPos);
              readValue(blocks, readPos);
              byte byte1_1 = (byte)readValue(blocks, readPos);
              if(gamechannel1 != null && gamechannel3 != null)
              {
                setPosition(gamechannel1, gamechannel3.startTile, gamechannel3.finishTile);
                gamechannel1.facing = byte1_1;
                computeLayer(gamechannel1);
              }
            }
            else if(blocks[2] == 19)    //换装
            {
              GameChannel gamechannel2 = findPerson(readValue(blocks, readPos));
              int a = readValue(blocks, readPos);
              System.out.println("换装 " + a);
              if(gamechannel2 != null)
              {
                if(a % 10 == 0)
                {
                  gamechannel2.playerName = "" + (a / 10);
                }
                else
                  gamechannel2.playerName = "" + (a / 10) + (char)(a % 10 - 1 + 97);
              }
            }
            else if(blocks[2] == 23)
            {
              while(readPos < blocks.length)
              {
                byte ch9 = (byte)readValue(blocks, readPos);
                byte ch10 = (byte)readValue(blocks, readPos);
                byte ch11 = (byte)readValue(blocks, readPos);
                byte ch12 = (byte)readValue(blocks, readPos);
                tileData[ch10 * mapWidth + ch9 << 2] = ch11;
                tileData[(ch10 * mapWidth + ch9 << 2) + 1] = ch12;
              }
            }
            else if(blocks[2] == 25)
            {
              while(readPos < blocks.length)
              {
                byte ch2 = (byte)readValue(blocks, readPos);
                byte ch13 = (byte)readValue(blocks, readPos);
                byte ch14 = (byte)readValue(blocks, readPos);
                byte ch15 = (byte)readValue(blocks, readPos);
                tileData[(ch13 * mapWidth + ch2 << 2) + 2] = ch14;
                tileData[(ch13 * mapWidth + ch2 << 2) + 3] = ch15;
              }
            }
            else if(blocks[2] == 27)
            {
              while(readPos < blocks.length)
              {
                byte ch4 = (byte)readValue(blocks, readPos);
                byte ch16 = (byte)readValue(blocks, readPos);
                byte ch17 = (byte)readValue(blocks, readPos);
                tileData[(ch16 * mapWidth + ch4 << 2) + 3] = ch17;
              }
            }
            else if(blocks[2] == 29)    //更新热点
            {
              while(readPos < blocks.length)
              {
                byte ch5 = (byte)readValue(blocks, readPos);
                byte ch18 = (byte)readValue(blocks, readPos);
                short s7 = (short)readValue(blocks, readPos);
                boolean flag2 = false;
                for(int l9 = 0; l9 < hotspots.length / 4; l9++)
                {
                  if(hotspots[l9 << 2] != ch5 || hotspots[(l9 << 2) + 1] != ch18)
                    continue;
                  hotspots[(l9 << 2) + 2] = (byte)s7;
                  hotspots[(l9 << 2) + 3] = (byte)(s7 >> 8);
                  flag2 = true;
                  break;
                }

                if(!flag2)
                {
                  byte abyte1[] = new byte[hotspots.length + 4];
                  System.arraycopy(hotspots, 0, abyte1, 0, hotspots.length);
                  abyte1[hotspots.length] = ch5;
                  abyte1[hotspots.length + 1] = ch18;
                  abyte1[hotspots.length + 2] = (byte)s7;
                  abyte1[hotspots.length + 3] = (byte)(s7 >> 8);
                  hotspots = abyte1;
                }
              }
            }
            else
            {
              GameChannel gamechannel4;
              if(blocks[2] == 31 && (gamechannel4 = findPerson(readValue(blocks, readPos))) != null)
              {
                if(readPos < blocks.length)
                {
                  gamechannel4.ownerTag = "" + readValue(blocks, readPos);
                  gamechannel4.speedCounter = (byte)readValue(blocks, readPos);
                  gamechannel4.baseSpeed = (byte)readValue(blocks, readPos);
                }
                else
                  gamechannel4.ownerTag = null;
              }
            }
            result = 1;
          }
        }
        else
          result = 1;
        c = (byte)result;
      }
      else
      {
        c = handleCommand((String)obj);
      }
      if(c != 0)
      {
        if(vector.size() > i)
          vector.removeElementAt(i);
        if(c < 0)
          return c;
        continue;
      }
      i++;
    }
    return 0;
  }

  private byte handleCommand(String s)
  {
    if(countdown > 0)
      return 0;
    if(s.startsWith("<a>"))
    {
      if(pendingScript == null)
      {
        MainCanvas.scriptRunning = true;
        pendingScript = new Vector();
        overlayImage = MainCanvas.loadImage("dh");
        MainCanvas.loadingTicks = -1;
      }
      pendingScript.addElement(s);
      return 1;
    }
    if(s.startsWith("<r>cdcp"))
    {
      MainCanvas.instance.setInput(s, 8, ",");
      int createType = Integer.parseInt(MainCanvas.instance.readToken());
      pendingDoodads[createType] = new Vector();
      pendingChanges[createType] = 1;
      String token;
      while((token = MainCanvas.instance.readToken()) != null)
      {
        int pos = token.indexOf("|");
        pendingDoodads[createType].addElement(token.substring(0, pos));    //旧颜色
        pendingDoodads[createType].addElement(token.substring(pos + 1));    //新颜色
      }
      return 1;
    }
    if(s.startsWith("<r>cdc"))
    {
      MainCanvas.instance.setInput(s, 7, ",");
      for(int j = 0; j < 3; j++)
        doodadIds[j] = Integer.parseInt(MainCanvas.instance.readToken());

      return 1;
    }
    if(s.startsWith("<r>ctc"))
    {
      chapterIndex = Integer.parseInt(s.substring(7)) - 1;
      return 1;
    }
    if(s.startsWith("<cid"))
    {
      MainCanvas.clientId = s.substring(5);
      MainCanvas.lengthMask = 0;
      for(int l = 0; l < MainCanvas.clientId.length(); l++)
        MainCanvas.lengthMask += MainCanvas.clientId.charAt(l);

      return 1;
    }
    if(s.startsWith("<r>bird"))
    {
      return 1;
    }
    if(s.startsWith("<r>tns"))//编号文字注释
    {
      textMap = new Vector();
      MainCanvas.instance.setInput(s, 7, ",");
      String s1;
      while((s1 = MainCanvas.instance.readToken()) != null)
      {
        int j1 = s1.indexOf("|");
        textMap.addElement(new Integer(Integer.parseInt(s1.substring(0, j1))));
        textMap.addElement(s1.substring(j1 + 1));
      }
      return 1;
    }
    if(s.startsWith("<r>wait"))
    {
      MainCanvas.instance.setInput(s, 8, ",");
      countdownTotal = countdown = MainCanvas.instance.readInt() * 10;
      afterWaitMsg = MainCanvas.instance.readToken();
      waitMsg = MainCanvas.instance.readToken();
      MainCanvas.loadingTicks = -1;
      MainCanvas.paused = true;
      return 1;
    }
    if(s.equals("<r>stop"))
    {
      state = -4;
      return 1;
    }
    if(s.equals("<r>noenter"))
    {
      MainCanvas.paused = false;
      MainCanvas.loadingTicks = -1;
      return 1;
    }
    else if(s.equals("<r>cnt"))
    {
      MainCanvas.paused = false;
      MainCanvas.loadingTicks = -1;
      return 1;
    }
    else if(s.startsWith("<r>intros"))
    {
      GameChannel.setChatLines(s);
      return 1;
    }
    else if(s.startsWith("<r>npc"))
    {
      int i = s.indexOf(":");
      GameChannel gamechannel3;
      if((gamechannel3 = findPerson(Integer.parseInt(s.substring(7, i)))) != null)
      {
        if(i == s.length() - 1)
          gamechannel3.cachedMessage = null;
        else
          gamechannel3.cachedMessage = s.substring(i + 1);
      }
      return 1;
    }
    else if(s.startsWith("<r>auto"))
    {
      if(s.charAt(8) == '1')
        MainCanvas.autoFight = true;
      else
        MainCanvas.autoFight = false;
      return 1;
    }
    else if(s.startsWith("<r>turn"))
    {
      MainCanvas.instance.setInput(s, 8, ",");
      String s4;
      while((s4 = MainCanvas.instance.readToken()) != null)
      {
        GameChannel gamechannel;
        if((gamechannel = findPerson(Integer.parseInt(s4))) != null)
          gamechannel.active = true;
      }
      return 1;
    }
    else if(s.startsWith("<r>walk"))
    {
      playerId = (short)Integer.parseInt(s.substring(8));
      player = findPerson(playerId);
      if(player != null)
        centerOn(player);
      state = 0;
      return 1;
    }
    else if(s.startsWith("<r>follow"))
    {
      playerId = (short)Integer.parseInt(s.substring(10));
      player = findPerson(playerId);
      if(player != null)
        centerOn(player);
      state = -3;
      return 1;
    }
    else if(s.startsWith("<r>monster"))
    {
      monsterId = Integer.parseInt(s.substring(11));
      return 1;
    }
    else if(s.startsWith("<r>killcycle "))
    {
      killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
      return 1;
    }
    else if(s.startsWith("<r>combat"))
    {
      BattleScreen battlescreen = new BattleScreen();
      MainCanvas.sceneController.activeItem = null;
      battlescreen.ownId = (short)Integer.parseInt(s.substring(10));
      Graphics g;
      if(viewWidth > 0 && viewHeight > 0)
      {
        clampCamera((mapWidth / 2 << 4) - viewWidth / 2, (mapHeight / 2 << 4) - viewHeight / 2);
        renderScene(cameraX, cameraY);
        battlescreen.background = mapImage;
        g = battlescreen.background.getGraphics();
        drawTiles(g, cameraX / 16 - 1, (cameraX + viewWidth) / 16 + 1, cameraY / 16 - 1, (cameraY + viewHeight) / 16 + 1);
      }
      else
      {
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        battlescreen.background = Image.createImage(viewWidth, viewHeight);
        g = battlescreen.background.getGraphics();
      }
      MainCanvas.instance.drawPanelBack(g, MainCanvas.screenWidth / 2 - 72, MainCanvas.screenHeight / 2 - 49);
      MainCanvas.instance.drawTiledBackground(g, "tou5", offsetX, offsetY, viewWidth, viewHeight);
      MainCanvas.currentScene = battlescreen;
      MainCanvas.sceneController.screenStack.removeAllElements();
      return -2;
    }
    else if(s.startsWith("<r>hide"))
    {
      setVisibility(s, (byte)0);
      return 1;
    }
    else if(s.startsWith("<r>show"))
    {
      setVisibility(s, (byte)1);
      return 1;
    }
    else if(s.startsWith("<r>anim"))
    {
      setAnimFrames(s);
      return 1;
    }
    else if(s.startsWith("<r>exp"))
    {
      MainCanvas.instance.setInput(s, 7, ",");
      try
      {
        expNumerator = Integer.parseInt(MainCanvas.instance.readToken());
        expDenominator = Integer.parseInt(MainCanvas.instance.readToken());
      }
      catch(NumberFormatException numberformatexception)
      {
        numberformatexception.printStackTrace();
      }
      return 1;
    }
    else
    {
      if(s.startsWith("<r>"))
        return 1;
    }
    return 0;
  }

  private void addPerson(String name, int GodNum, int figure, int f, int x, int y)
  {
    GameChannel needpeo = new GameChannel();
    needpeo.moving = true;
    needpeo.setNames(name, f);
    System.out.println("new person " + GodNum);
    if(GodNum > 0)
    {
      if(GodNum % 10 == 0)
        needpeo.playerName = "" + (GodNum / 10);
      else
        needpeo.playerName = "" + (GodNum / 10) + (char)(GodNum % 10 - 1 + 97);
    }
    needpeo.facing = (byte)figure;
    needpeo.npcNumber = (short)f;
    needpeo.startTile = x;
    needpeo.finishTile = y;
    needpeo.lastX = needpeo.startTile << 1;
    needpeo.lastY = needpeo.finishTile << 1;
    needpeo.destX = needpeo.lastX;
    needpeo.destY = needpeo.lastY;
    if(needpeo.npcNumber < 0 || needpeo.npcNumber > 4096)    //高位为名字颜色
    {
      int ai[] = needpeo.nameColors;
      int ai1[];
      ai[0] = (ai1 = (new int[]{
                        0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 12632256, 0xff0000, 255
                      }))[needpeo.npcNumber >> 12 & 7];
      needpeo.npcNumber &= 0xfff;
    }
    if(needpeo.npcNumber < 999)
      computeLayer(needpeo);
    persons.addElement(needpeo);
  }

  private static int computeLayer(GameChannel gamechannel)
  {
    if(gamechannel.facing < 2)
      gamechannel.direction = 6;
    else if(gamechannel.facing < 4)
      gamechannel.direction = 1;
    else if(gamechannel.facing < 6)
      gamechannel.direction = 2;
    else
      gamechannel.direction = 5;
    return gamechannel.direction;
  }

  private void setVisibility(String s, byte c)
  {
    MainCanvas.instance.setInput(s, 8, ",");
    String s1;
    while((s1 = MainCanvas.instance.readToken()) != null)
    {
      int j = Integer.parseInt(s1);
      for(int i = 0; i < objectData.length / 12; i++)
      {
        if((objectData[i * 12 + 11] & 0xff) != j)
          continue;
        objectData[i * 12 + 10] = c;
        break;
      }

    }
  }

  private void setAnimFrames(String s)
  {
    followTarget = new int[4];
    MainCanvas.instance.setInput(s, 8, ",");
    for(int i = 0; i < followTarget.length; i++)
      followTarget[i] = Integer.parseInt(MainCanvas.instance.readToken());

  }

  private void renderScene(int xStart, int yStart)//绘制地图背景
  {
    mapImage = null;
    mapImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
    mapGraphics = mapImage.getGraphics();
    mapGraphics.setFont(MainCanvas.font);
    Graphics g1 = mapGraphics;
    Image abyte0[] = new Image[4];
    Random randm = MainCanvas.random;
    for(int i = 0; i < 4; i++)
      abyte0[i] = MainCanvas.loadImage("frame" + (i + 1));

    for(int i = 0; i < MainCanvas.screenWidth / 16 + 1; i++)//背景
      g1.drawImage(abyte0[0], i << 4, 0, 20);

    for(int i = 0; i < 5; i++)
    {
      int j = randm.nextInt();
      if(i == 4)
        g1.drawRegion(abyte0[2], xOffsetsTable[i], 0, 33, 38, 0, j / Math.abs(j) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 + j % (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(j) % MainCanvas.screenHeight, 20);
      else
        g1.drawRegion(abyte0[2], xOffsetsTable[i], 0, 40, 38, 0, j / Math.abs(j) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 + j % (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(j) % MainCanvas.screenHeight, 20);

      int k = randm.nextInt();
      if(i == 4)
        g1.drawRegion(abyte0[2], xOffsetsTable[i], 0, 33, 38, 0, Math.abs(k) % MainCanvas.screenWidth, k / Math.abs(k) * viewHeight / 2 - 20 + MainCanvas.screenHeight / 2 + k % (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1), 20);
      else
        g1.drawRegion(abyte0[2], xOffsetsTable[i], 0, 40, 38, 0, Math.abs(k) % MainCanvas.screenWidth, k / Math.abs(k) * viewHeight / 2 - 20 + MainCanvas.screenHeight / 2 + k % (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1), 20);
    }

    g1.setClip(offsetX - 4, offsetY - 4, viewWidth + 8, viewHeight + 8);//镶边
    for(int i1 = 0; i1 < viewWidth / 30 + 1; i1++)
    {
      g1.drawRegion(abyte0[1], 14, 0, 30, 4, 0, offsetX + i1 * 30 - 4, offsetY - 4, 20);
      g1.drawRegion(abyte0[1], 14, 61, 30, 4, 0, offsetX + i1 * 30 - 4, offsetY + viewHeight, 20);
    }

    for(int j1 = 0; j1 < viewHeight / 37 + 1; j1++)
    {
      g1.drawRegion(abyte0[1], 0, 14, 4, 37, 0, offsetX - 4, offsetY + j1 * 37 - 4, 20);
      g1.drawRegion(abyte0[1], 54, 14, 4, 37, 0, offsetX + viewWidth, offsetY + j1 * 37 - 4, 20);
    }

    g1.drawRegion(abyte0[1], 0, 0, 14, 14, 0, offsetX - 4, offsetY - 4, 20);//边角
    g1.drawRegion(abyte0[1], 44, 0, 14, 14, 0, offsetX + viewWidth - 10, offsetY - 4, 20);
    g1.drawRegion(abyte0[1], 0, 51, 14, 14, 0, offsetX - 4, offsetY + viewHeight - 10, 20);
    g1.drawRegion(abyte0[1], 44, 51, 14, 14, 0, offsetX + viewWidth - 10, offsetY + viewHeight - 10, 20);
    int minX = xStart / 16 - 1;
    int maxX = (xStart + viewWidth) / 16 + 1;
    int minY = yStart / 16 - 1;
    int maxY = (yStart + viewHeight) / 16 + 1;
    for(int j5 = minY; j5 < maxY; j5++)    //背景层绘制
    {
      if(j5 >= 0 && j5 < mapHeight)
      {
        int i4 = (j5 << 4) - yStart;
        for(int i2 = minX; i2 < maxX; i2++)
        {
          int j4;
          if(i2 >= 0 && i2 < mapWidth && (j4 = (i2 << 4) - xStart) >= -16 && j4 <= viewWidth && i4 >= -16 && i4 <= viewHeight)
            drawTile(mapGraphics, i2, j5, j4 + offsetX, i4 + offsetY);
        }
      }
    }

    if(MainCanvas.loadingTicks > 0)
      MainCanvas.loadingTicks = -1;
    currentAction = null;
  }

  //绘制人物名字
  private void drawPerson(Graphics g, GameChannel gamechannel, int xCoordinate, int yCoordinate)
  {
    int j5;
    if((j5 = tileData[gamechannel.startTile + gamechannel.finishTile * mapWidth << 2] >> 4 & 0xf) > 11)
      j5 -= 15;
    byte direction;
    if((direction = gamechannel.npcNumber < 1000 ? MainCanvas.nameMode : (byte)0) < 0 || direction >= 2)
      direction = 0;
    int i4 = yCoordinate + (12 - j5);
    xCoordinate += 8;
    int i5 = i4 - gamechannel.offsetY - MainCanvas.fontHeight;
    if(gamechannel.names[direction] != null)
    {
      MainCanvas.drawText(g, xCoordinate + 1, i5 + 1, gamechannel.names[direction], 0, 17);
      MainCanvas.drawText(g, xCoordinate, i5, gamechannel.names[direction], gamechannel.nameColors[direction], 17);
    }
  }

  private void drawTiles(Graphics graphics, int k, int l, int i1, int j1)
  {
    for(int k1 = i1; k1 < j1 + 1; k1++)
    {
      if(k1 < 0 || k1 >= mapHeight)
        continue;
      int i2 = (k1 << 4) - cameraY;
      for(int i3 = k; i3 < l + 1; i3++)
      {
        if(i3 < 0 || i3 >= mapWidth)
          continue;
        int j3 = (i3 << 4) - cameraX;
        if(j3 > -16 && j3 < viewWidth && i2 > -16 && i2 < viewHeight)
        {
          if((tileData[(k1 * mapWidth + i3 << 2) + 3] & 0x80) > 0)
            drawTileAnim(graphics, i3, k1, j3 + offsetX, i2 + offsetY, MainCanvas.frameCounter);
        }
      }

    }
  }

  private void drawTile(Graphics g, int xCoordinate, int yCoordinate, int j, int k)
  {
    int index = yCoordinate * mapWidth + xCoordinate << 2;
    int set;
    if((set = tileData[index] & 0xf) < 15)    //自动拼接图块 按四个角分别绘制
    {
      ImageBlock block = tileSets[set];
      byte flags = tileData[index + 1];
      int tick;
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
      g.setClip(j, k, 8, 8);
      g.drawImage(block.image, j - (block.frameTable[block.frame * 20 + block.quarterFrames[0]] << 3), k, 20);
      g.setClip(j + 8, k, 8, 8);
      g.drawImage(block.image, j + 8 - (block.frameTable[block.frame * 20 + block.quarterFrames[1]] << 3), k, 20);
      g.setClip(j, k + 8, 8, 8);
      g.drawImage(block.image, j - (block.frameTable[block.frame * 20 + block.quarterFrames[2]] << 3), k + 8, 20);
      g.setClip(j + 8, k + 8, 8, 8);
      g.drawImage(block.image, j + 8 - (block.frameTable[block.frame * 20 + block.quarterFrames[3]] << 3), k + 8, 20);
    }
    else
    {
      g.setClip(j, k, 16, 16);
      int j1;
      if((j1 = tileData[index + 1] & 0xff) < 255)
      {
        short tid = tileFrameRefs[j1];
        if(tid >= 192)
        {
          int big = tid - 192;
          g.drawImage(bigTileImages[big / 16], j - 16 * (big % 16), k, 20);
        }
        else
          g.drawImage(tileImages[tid >> 6], j - 16 * (tid & 0x3f & 7), k - 16 * ((tid & 0x3f) >> 3), 20);
      }
    }
    if((tileData[index + 3] & 0x80) == 0)
      drawTileAnim(g, xCoordinate, yCoordinate, j, k, MainCanvas.frameCounter);
  }

  private void drawTileAnim(Graphics graphics, int i, int j, int k, int l, int i1)
  {
    int j1;
    if((j1 = tileData[(j * mapWidth + i << 2) + 2] & 0xff) == 255)
      return;
    graphics.setClip(k, l, 16, 16);
    if(tileFrameRefs[j1] >= 192)
    {
      if(frameDelays[j1] > 0)
      {
        int i8 = tileFrameRefs[j1] - 192 + i1 / 2 % (frameDelays[j1] + 1);
        graphics.drawImage(bigTileImages[i8 / 16], k - 16 * (i8 % 16), l, 20);
        return;
      }
      int i8 = tileFrameRefs[j1] - 192;
      graphics.drawImage(bigTileImages[i8 / 16], k - 16 * (i8 % 16), l, 20);
      return;
    }
    if(frameDelays[j1] > 0)
    {
      int i8 = tileFrameRefs[j1] + i1 / 2 % (frameDelays[j1] + 1);
      graphics.drawImage(tileImages[i8 >> 6], k - 16 * (i8 & 0x3f & 7), l - 16 * ((i8 & 0x3f) >> 3), 20);
      return;
    }
    short s1 = tileFrameRefs[j1];
    graphics.drawImage(tileImages[s1 >> 6], k - 16 * (s1 & 0x3f & 7), l - 16 * ((s1 & 0x3f) >> 3), 20);
  }

  private void loadScene(byte abyte0[])    //地图加载
  {
    if(tileImages == null)
    {
      tileImages = new Image[3];
    }
    for(int i3 = 0; i3 < 3; i3++)    //地图块图片 按需换色
    {
      if(doodadIds[i3] == loadedVersions[i3] && tileImages[i3] != null && pendingChanges[i3] == 0)
      {
        System.out.println("no need change " + i3);
      }
      else
      {
        String path = "/d/0" + i3 + ".dat";
        byte abyte1[] = MainCanvas.readResource(path);
        MainCanvas.xorUnmixBytes(abyte1, (byte)abyte1.length);
        int k6 = (databuf_doodad = readBlob(abyte1, 37)).length;
        if(pendingChanges[i3] == 1)
        {
          System.out.println("start change p");
          for(int i7 = 0; i7 < pendingDoodads[i3].size(); i7 += 2)
          {
            int oldColor = Integer.parseInt((String)pendingDoodads[i3].elementAt(i7), 16);
            int i6 = 4;
            while(i6 < k6)
            {
              if(oldColor != ((0xff & databuf_doodad[i6]) << 16 | (0xff & databuf_doodad[i6 + 1]) << 8 | 0xff & databuf_doodad[i6 + 2]))
              {
                i6 += 3;
                continue;
              }
              int newColor = Integer.parseInt((String)pendingDoodads[i3].elementAt(i7 + 1), 16);
              databuf_doodad[i6] = (byte)(newColor >> 16 & 0xff);
              databuf_doodad[i6 + 1] = (byte)(newColor >> 8 & 0xff);
              databuf_doodad[i6 + 2] = (byte)newColor;
              break;
            }
          }

          appendCrc(databuf_doodad, abyte1, k6, 37);
          loadedVersions[i3] = doodadIds[i3];
          System.out.println("change over p");
          pendingDoodads[i3] = null;
          pendingChanges[i3] = 0;
        }
        else if(doodadIds[i3] != loadedVersions[i3])
        {
          System.out.println("start change doodad");
          if(doodadIds[i3] != 0 && (databuf_doodad = loadResource(path + doodadIds[i3])) != null)
          {
            System.arraycopy(databuf_doodad, 0, abyte1, 41, databuf_doodad.length);
          }
          loadedVersions[i3] = doodadIds[i3];
          System.out.println("change over doodad");
        }
        tileImages[i3] = Image.createImage(abyte1, 0, abyte1.length);
        databuf_doodad = null;
      }
    }
    persons.removeAllElements();
    animatedTiles.removeAllElements();
    objectData = new byte[0];
    objectImages = null;
    int setCount = abyte0[2] & 0xf;
    int setTable = (abyte0[4] & 0xff) + ((abyte0[5] & 0xff) << 8);
    tileSets = new ImageBlock[setCount];
    for(int i8 = 0; i8 < setCount; i8++)
    {
      int offset = (abyte0[setTable + i8 * 4] & 0xff) + ((abyte0[setTable + i8 * 4 + 1] & 0xff) << 8);
      int length = (abyte0[setTable + i8 * 4 + 2] & 0xff) + ((abyte0[setTable + i8 * 4 + 3] & 0xff) << 8);
      if(offset == 0)    //外部图块文件
      {
        byte abyte1[] = MainCanvas.readResource("/d/" + length + ".tij");
        tileSets[i8] = new ImageBlock(abyte1, 2, abyte1.length - 2, length);
      }
      else
      {
        tileSets[i8] = new ImageBlock(abyte0, offset, length, -1);
      }
    }

    int i6 = abyte0[6] & 0xff;
    int k2 = (abyte0[8] & 0xff) + ((abyte0[9] & 0xff) << 8);
    frameDelays = new byte[i6];
    tileFrameRefs = new short[i6];
    short maxRef = 0;
    for(int j6 = 0; j6 < i6; j6++)
    {
      frameDelays[j6] = abyte0[k2 + j6 * 3];
      tileFrameRefs[j6] = (short)(abyte0[k2 + j6 * 3 + 1] & 0xff);
      tileFrameRefs[j6] += (abyte0[k2 + j6 * 3 + 2] & 0xff) << 8;
      if(tileFrameRefs[j6] > maxRef)
      {
        maxRef = tileFrameRefs[j6];
      }
    }

    if(maxRef >= 192)    //大图块
    {
      int j7 = (maxRef - 192 + 1) / 16;
      if((maxRef - 192 + 1) % 16 != 0)
      {
        j7++;
      }
      bigTileImages = new Image[j7];
      int k7 = k2 + i6 * 3;
      for(int l5 = 0; l5 < j7; l5++)
      {
        int offset = (abyte0[k7 + l5 * 4] & 0xff) + ((abyte0[k7 + l5 * 4 + 1] & 0xff) << 8);
        int length = (abyte0[k7 + l5 * 4 + 2] & 0xff) + ((abyte0[k7 + l5 * 4 + 3] & 0xff) << 8);
        bigTileImages[l5] = Image.createImage(abyte0, offset, length);
      }
    }
    else
    {
      bigTileImages = null;
    }

    int objectCount;
    if((objectCount = abyte0[10] & 0xff) > 0)    //地图物件
    {
      objectImages = new Vector();
      int l7 = (abyte0[12] & 0xff) + ((abyte0[13] & 0xff) << 8);
      objectData = new byte[objectCount * 12];
      System.arraycopy(abyte0, l7, objectData, 0, objectData.length);
      for(int j8 = 0; j8 < objectCount; j8++)
      {
        int offset = (abyte0[l7 + j8 * 12] & 0xff) + ((abyte0[l7 + j8 * 12 + 1] & 0xff) << 8);
        int length = (abyte0[l7 + j8 * 12 + 2] & 0xff) + ((abyte0[l7 + j8 * 12 + 3] & 0xff) << 8);
        boolean found = false;
        for(int k7 = 0; k7 < objectImages.size(); k7 += 2)
        {
          if(offset == ((Integer)objectImages.elementAt(k7)).intValue())
          {
            objectData[j8 * 12] = (byte)(k7 + 1);
            found = true;
            break;
          }
        }
        if(!found)
        {
          objectImages.addElement(new Integer(offset));
          objectImages.addElement(Image.createImage(abyte0, offset, length));
          objectData[j8 * 12] = (byte)(objectImages.size() - 1);
        }
      }

    }
    int hotspotCount = abyte0[14] & 0xff;
    int hotspotStart = (abyte0[16] & 0xff) + ((abyte0[17] & 0xff) << 8);
    hotspots = new byte[hotspotCount << 2];
    System.arraycopy(abyte0, hotspotStart, hotspots, 0, hotspots.length);
    mapWidth = abyte0[18];
    mapHeight = abyte0[19];
    tileData = new byte[mapWidth * mapHeight << 2];
    System.arraycopy(abyte0, 20, tileData, 0, tileData.length);
    for(int j4 = 0; j4 < mapHeight; j4++)    //记录需要动画的图块
    {
      for(int l7 = 0; l7 < mapWidth; l7++)
      {
        int i13 = j4 * mapWidth + l7 << 2;
        int i14;
        if((i14 = tileData[i13] & 0xf) < 15)
        {
          if(tileSets[i14].entryCount > 1)
          {
            byte abyte5[] = new byte[2];
            abyte5[0] = (byte)l7;
            abyte5[1] = (byte)j4;
            animatedTiles.addElement(abyte5);
            continue;
          }
        }
        else
        {
          int i15;
          if((i15 = tileData[i13 + 1] & 0xff) < 255 && (tileData[i13 + 3] & 0x80) == 0 && frameDelays[i15] > 0)
          {
            byte abyte5[] = new byte[2];
            abyte5[0] = (byte)l7;
            abyte5[1] = (byte)j4;
            animatedTiles.addElement(abyte5);
            continue;
          }
        }
        int i15;
        if((i15 = tileData[i13 + 2] & 0xff) < 255 && (tileData[i13 + 3] & 0x80) == 0 && frameDelays[i15] > 0)
        {
          byte abyte5[] = new byte[2];
          abyte5[0] = (byte)l7;
          abyte5[1] = (byte)j4;
          animatedTiles.addElement(abyte5);
        }
      }
    }

    viewWidth = 16 * mapWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth : 16 * mapWidth;
    viewHeight = 16 * mapHeight > MainCanvas.screenHeight ? MainCanvas.screenHeight : 16 * mapHeight;
    offsetY = 16 * mapHeight < MainCanvas.screenHeight ? (MainCanvas.screenHeight - 16 * mapHeight) / 2 : 0;    //地图居中
    offsetX = 16 * mapWidth < MainCanvas.screenWidth ? (MainCanvas.screenWidth - 16 * mapWidth) / 2 : 0;
    MainCanvas.bufferGraphics.setFont(MainCanvas.font);
    MainCanvas.bufferGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    MainCanvas.bufferGraphics.setColor(0xffffff);
    MainCanvas.bufferGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    mapImage = null;
    bufferImage = null;
    if(state != -4)
    {
      state = 0;
    }
    lastMoveTick = -1;
    MainCanvas.sceneController.currentMessage = null;
    monsterId = 0;
    MainCanvas.paused = false;
  }

  private static byte setPosition(GameChannel gamechannel, int i, int j)
  {
    gamechannel.startTile = i;
    gamechannel.finishTile = j;
    gamechannel.destX = i << 1;
    gamechannel.destY = j << 1;
    gamechannel.lastX = gamechannel.destX;
    gamechannel.lastY = gamechannel.destY;
    if(gamechannel.pendingCommands != null)
      gamechannel.pendingCommands = "";
    return 1;
  }

  private void removePerson(int i)
  {
    for(int j = 0; j < persons.size(); j++)
    {
      GameChannel gamechannel;
      if((gamechannel = (GameChannel)persons.elementAt(j)).npcNumber == i)
      {
        persons.removeElementAt(j);
        return;
      }
    }

  }

  private void clampCamera(int lx, int ly)
  {
    cameraX = lx;
    cameraY = ly;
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

  private void centerOn(GameChannel gamechannel)
  {
    clampCamera((gamechannel.startTile << 4) - viewWidth / 2, (gamechannel.finishTile << 4) - viewHeight / 2);
    renderScene(cameraX, cameraY);
    lastCameraX = cameraX;
    lastCameraY = cameraY;
  }

  private GameChannel findPerson(int i)
  {
    int j = persons.size();
    for(int k = j - 1; k >= 0; k--)    //定位人物
    {
      GameChannel gamechannel;
      if((gamechannel = (GameChannel)persons.elementAt(k)).npcNumber == i)
        return gamechannel;
    }

    return null;
  }

  public final boolean checkInteract(int i, int j)
  {
    if((i % 2 != 1 && j % 2 != 1) || i <= 2 || j <= 2)
      for(int k = 0; k < persons.size(); k++)
      {
        GameChannel gamechannel;
        if((gamechannel = (GameChannel)persons.elementAt(k)).startTile != i / 2 || gamechannel.finishTile != j / 2 || gamechannel.npcNumber < 1000)
          continue;
        String s5 = gamechannel.buildMenuText();
        MainCanvas.pointerHeldPos = null;
        lastMoveTick = -1;
        if(s5 != null)
        {
          if(MainCanvas.sceneController.screenStack.size() == 0)
            MainCanvas.pendingEvents.addElement(s5);
        }
        else
        {
          MainCanvas.paused = true;
          MainCanvas.sendMessage("o 1 " + gamechannel.npcNumber);
          MainCanvas.loadingTicks = 60;
        }
        return true;
      }

    return false;
  }

  public final int hotspotAt(int i, int j, int k)
  {
    if((i % 2 == 1 || j % 2 == 1) && i > 2 && j > 2)
    {
      return 0;
    }
    i /= 2;
    int j1 = j / 2;
    for(int k1 = 0; k1 < hotspots.length / 4; k1++)
    {
      if(hotspots[k1 << 2] != i || hotspots[(k1 << 2) + 1] != j1)
      {
        continue;
      }
      int l;
      if((l = (short)((hotspots[(k1 << 2) + 2] & 0xff) + ((hotspots[(k1 << 2) + 3] & 0xff) << 8))) > 1000 && l < 4000)
      {
        return l;
      }
      if(l >= 4000 && l < 20000)
      {
        if(k == 5 && l >= 12000)
        {
          return l;
        }
        if(k == 2 && l >= 8000 && l < 12000)
        {
          return l;
        }
        if(k == 6 && l >= 6000 && l < 8000)
        {
          return l;
        }
        if(k == 1 && l >= 5000 && l < 6000)
        {
          return l;
        }
      }
    }

    return 0;
  }

  //读取变长数值: 127 后跟两字节小端, 否则为单字节
  private int readValue(byte abyte0[], int i)
  {
    if(abyte0[i] == 127)
    {
      readPos = i + 3;
      return ((abyte0[i + 2] & 0xff) << 8) + (abyte0[i + 1] & 0xff);
    }
    if(abyte0[i] < 127)
    {
      readPos = i + 1;
      return abyte0[i];
    }
    else
      return -1;
  }

  private String readString(byte abyte0[], int i)
  {
    try
    {
      int l1 = (abyte0[i] & 0xff) - 128;
      byte abyte1[] = new byte[l1 - 1];
      System.arraycopy(abyte0, i + 1, abyte1, 0, l1 - 1);
      readPos = i + l1 + 1;
      return new String(abyte1, "UTF-8");
    }
    catch(Exception exception) { }
    return "";
  }

  static byte[] readBlob(byte abyte0[], int i)
  {
    int j = ((abyte0[i - 4] & 0xff) << 24) | ((abyte0[i - 3] & 0xff) << 16) | ((abyte0[i - 2] & 0xff) << 8) | (abyte0[i - 1] & 0xff);
    databuf_doodad = new byte[j + 4];
    System.arraycopy(abyte0, i, databuf_doodad, 0, databuf_doodad.length);
    return databuf_doodad;
  }

  static byte[] loadResource(String s)    //获得资源
  {
    byte abyte0[] = null;
    try
    {
      DataInputStream datainputstream = new DataInputStream((new Object()).getClass().getResourceAsStream(s));
      byte abyte1[] = new byte[4];
      for(int i = 0; i < 4; i++)
        abyte1[i] = datainputstream.readByte();

      int j = ((abyte1[0] & 0xff) << 24) | ((abyte1[1] & 0xff) << 16) | ((abyte1[2] & 0xff) << 8) | (abyte1[3] & 0xff);
      abyte0 = new byte[j - 4];
      datainputstream.readFully(abyte0);
      datainputstream.close();
      System.out.println("getColor SUCCESS!");
    }
    catch(Exception exception)
    {
      System.out.println("getColor ERROR! " + s);
    }
    return abyte0;
  }
}
