/*
 * Runs the start and login menu and the character-selection screens that follow it, as a handler
 * the canvas drives through handleKey, handlePointer, handleEvents and paint. The static
 * screenMode picks the screen: 0 is the five-entry main menu, 60 (and 110, which shares its
 * layout) is the choice between two figures, and 80 is the character-slot list. Pointer taps are
 * turned into the same key codes that handleKey reads. Server replies and dialog results arrive as
 * strings in handleEvents, which switches screens and queues follow-up commands on
 * MainCanvas.pendingEvents. Menu choices and dialog results meet through subState: the entry
 * chosen on the main menu decides what a later "setted" result does.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConnectionMenu implements ChatHandler {
    /**
     * True when the "usr" record exists and does not begin with character code 31. While false,
     * paint and drawBackground draw an extra hint image over the menu.
     */
    private boolean hasAccount = false;
    /**
     * Row last picked by a tap. A second tap on the same row activates it.
     */
    private int focusIndex = 0;
    private String chosenFigure;
    private String characterName;
    /**
     * Raw character-list reply, kept so the right button (-7) on the figure screen can rebuild the
     * slot list without a new request.
     */
    private String characterList;
    /**
     * Up to three sprites; addFigure fills the first empty entry.
     */
    private EmojiSprite[] figures;
    private String[] slotLabels;
    /**
     * Number of slots shown in mode 80, from 1 to 3. It is set by showCharacterList.
     */
    private int itemCount;
    private int selectedIndex;
    private boolean createRequested;
    private Image[] coverImages;
    private int animFrame;
    /**
     * Current screen. It is static, so it is shared by every instance and survives a new
     * ConnectionMenu only until that constructor resets it to 0.
     */
    static int screenMode;
    /**
     * Highlighted main-menu row, 0 to 4, wrapping at both ends. handleEvents also reads it to
     * choose what a "setted" result does.
     */
    private static int subState;

    public ConnectionMenu() {
        // The palette is loaded before any cover image. coverImages[i-1] gets "cover"+i, so
        // "cover1" through "cover6" fill indexes 0 to 5.
        MapScreen.loadPalette();
        if (coverImages == null) {
            coverImages = new Image[6];
            for (int i = 1; i < 7; i++) {
                coverImages[i - 1] = MainCanvas.loadImage("cover" + i);
            }
        }
        String val;
        if ((val = MainCanvas.getRecord("usr")) != null && val.charAt(0) != 31) {
            hasAccount = true;
        }
        figures = new EmojiSprite[3];
        screenMode = 0;
        subState = 0;
    }

    /**
     * Returns null in every branch shown, which marks the input as consumed. A non-null array is a
     * fresh tap; null means a possible long press is checked instead.
     */
    public final int[] handlePointer(int[] touchPoints) {
        if (touchPoints != null) {
            int i;
            if (screenMode == 0) {
                if (MainCanvas.isInRect(touchPoints, 0, 103, MainCanvas.screenWidth, 105)) {
                    // Menu rows start at y=103 and are 21 pixels tall. For example, y=150 gives
                    // (150-103)/21 = 2, the third row. The hit box is 105 high, so y=208 gives 5,
                    // which is clamped to 4.
                    subState = (touchPoints[1] - 103) / 21;
                    if (subState > 4) subState = 4;
                    if (focusIndex != subState) {
                        focusIndex = subState;
                    } else {
                        handleKey(-6);
                    }
                }
                return null;
            } else if (screenMode == 60 || screenMode == 110) {
                for (i = 0; i < 2; i++) {
                    // Two figure hit boxes, each 40 wide and 100 tall, centred at one third and
                    // two thirds of the width. With a width of 240, the boxes span x 60 to 100 and
                    // x 140 to 180.
                    if (MainCanvas.isInRect(touchPoints, (MainCanvas.screenWidth / 3) * (i + 1) - 20,
                            (MainCanvas.screenHeight / 2) - ((MainCanvas.screenHeight * 3) / 10), 40, 100)) {
                        if (selectedIndex == i) {
                            handleKey(-6);
                        } else {
                            selectedIndex = i;
                        }
                    }
                }
            } else if (screenMode == 80) {
                for (i = 0; i < itemCount; i++) {
                    // Slots are spaced at width/(itemCount+1). With 3 items and a width of 240,
                    // the centres are 60, 120 and 180, matching paint.
                    if (MainCanvas.isInRect(touchPoints, ((MainCanvas.screenWidth / (itemCount + 1))) * (i + 1) - 20,
                            (MainCanvas.screenHeight / 2) - ((MainCanvas.screenHeight * 3) / 10), 40, 100)) {
                        if (selectedIndex == i) {
                            handleKey(-6);
                        } else {
                            selectedIndex = i;
                        }
                    }
                }
            }
            // Taps on the soft-button areas map to key -6 (left) and -7 (right). These are the
            // codes the rest of this class treats as confirm and back.
            if (MainCanvas.isInLeftButton(touchPoints)) {
                handleKey(-6);
            } else if (MainCanvas.isInRightButton(touchPoints)) {
                handleKey(-7);
            }
            return null;
        }
        // continuous pointer hold: trigger menu select if held long enough
        if (MainCanvas.pointerHeldPos != null) {
            // A long press inside the given area on the main menu activates the highlighted row
            // once held for more than 7 ticks, but only when no overlay screen is stacked. The
            // held position and tick count are cleared afterwards so the action does not repeat.
            if (screenMode == 0 &&
                    MainCanvas.isInRect(MainCanvas.pointerHeldPos, 3, 180, 82, 315) &&
                    MainCanvas.holdTicks > 7 && MainCanvas.sceneController.screenStack.size() == 0) {
                handleKey(-6);
                MainCanvas.pointerHeldPos = null;
                MainCanvas.holdTicks = 0;
            }
            return null;
        }
        return touchPoints;
    }

    public final int handleKey(int keyCode) {
        // -1000 is the "no key" value; it is also what handleKey returns after handling a key.
        if (keyCode == -1000) return -1000;
        int action = keyCode != -1000 ? MainCanvas.instance.getGameAction(keyCode) : -1000;

        if (screenMode == 0) {
            if (action == Canvas.LEFT || action == Canvas.UP) {
                --subState;
                if (subState < 0) subState = 4;
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                ++subState;
                if (subState > 4) subState = 0;
            } else if (action == Canvas.FIRE || keyCode == -6) {
                // Rows 0 and 1 both lead to the connection info page, unless the UA page must be
                // shown first.
                if (subState < 2) {
                    int uaMode = -1;
                    // With an empty platform property, only the version string is built. No UA
                    // page is opened and the connection info follows.
                    if ("".equals(System.getProperty("microedition.platform"))) {
                        MainCanvas.buildVersionString("simulator");
                    } else if (MainCanvas.getRecord("ua_finish") == null) {
                        String version = MainCanvas.buildVersionString(null);
                        MainCanvas.instance.setInput(version, 0, ".");
                        int segments = 0;
                        String seg = null;
                        // Reads up to five "."-separated tokens of the version string. The loop
                        // stops on the fifth token, leaving it in seg, or earlier when tokens run
                        // out, in which case segments stays below 5.
                        while ((seg = MainCanvas.instance.readToken()) != null && ++segments != 5) {
                        }
                        // A fifth token longer than 10 characters that starts with "1" sets mode
                        // -2. A negative mode skips the UA page.
                        if (segments == 5 && seg.length() > 10 && seg.startsWith("1")) {
                            uaMode = -2;
                        }
                        // Two record lookups pick mode 1 or 0. When both records are absent, the
                        // second assignment wins with 0.
                        if (uaMode == -1) {
                            if (MainCanvas.getRecord("") == null) uaMode = 1;
                            if (MainCanvas.getRecord("") == null) uaMode = 0;
                        }
                    }
                    // Any non-negative mode clears the stacked screens and the info panel, opens
                    // the UA page and starts a loading delay. The method then returns, so the
                    // connection info is shown only later, through the "<r>finish_getua" event.
                    if (uaMode >= 0) {
                        MainCanvas.sceneController.waiting = false;
                        MainCanvas.sceneController.screenStack.removeAllElements();
                        MainCanvas.sceneController.parseInfoPanel("");
                        ChatScreen.openUaPage(uaMode, null);
                        MainCanvas.loadingTicks = 60;
                        return -1000;
                    }
                    showConnectionInfo();
                } else if (subState == 2) {
                    byte[] raw = MainCanvas.readResource("/t/help.dat");
                    // The help data is unmixed in place with its own length, cut to a byte, as the
                    // key. For example, 300 bytes use 300 & 0xFF = 44. The text is then decoded as
                    // UTF-8 and sent as a "<pmg>" page.
                    MainCanvas.xorUnmixBytes(raw, (byte) raw.length);
                    try {
                        MainCanvas.sceneController.handleCommand("<pmg>" + new String(raw, "UTF-8").trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (subState == 3) {
                    // The current networkSetting is passed as the menu's selected entry. The loop
                    // then appends the five labels as "|[0]…" through "|[4]…".
                    String cmd = "<menu(sel:" + MainCanvas.networkSetting + ")(x:\u001b<setting)>\u001b9\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                    String[] options = {"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2", "\u8bbe\u7f6e\u8bf4\u660e"};
                    for (int i = 0; i < options.length; i++) {
                        cmd = cmd + "|[" + i + "]" + options[i];
                    }
                    MainCanvas.sceneController.handleCommand(cmd);
                } else if (subState == 4) {
                    // The QuitNoteScreen constructor pushes itself onto the screen stack, so the
                    // object is not kept here.
                    new QuitNoteScreen();
                }
            }
        } else if (screenMode == 60) {
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                // There are only two figures, so left and right both flip between index 0 and 1.
                selectedIndex = 1 - selectedIndex;
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                chosenFigure = figures[selectedIndex].name;
                // If the create reply asked for it, the figure name is sent straight away and the
                // menu returns to mode 0. Otherwise a name-input dialog is requested, whose
                // "<name" result is handled in handleEvents.
                if (createRequested) {
                    MainCanvas.sendMessage(chosenFigure);
                    screenMode = 0;
                    MainCanvas.loadingTicks = 60;
                } else {
                    MainCanvas.sendMessage("\u001b<input(x:\u001b<name)>\u8bf7\u8f93\u5165\u540d\u5b57");
                }
            } else if (keyCode == -7) {
                if (characterList != null) showCharacterList(characterList);
            }
        } else if (screenMode == 80) {
            if (action == Canvas.LEFT) {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = itemCount - 1;
            } else if (action == Canvas.RIGHT) {
                selectedIndex++;
                if (selectedIndex >= itemCount) selectedIndex = 0;
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                // A slot with a non-empty label is an existing character, so a one-entry menu is
                // queued to enter the game with its 1-based slot number. An empty slot opens the
                // figure choice to create a new character.
                if (slotLabels[selectedIndex] != null && !slotLabels[selectedIndex].equals("")) {
                    screenMode = 80;
                    MainCanvas.pendingEvents.addElement("<menu(s)(nonum)(g:a)(c)>|[sel  " + (selectedIndex + 1) + "]\u8fdb\u5165\u6e38\u620f " + (selectedIndex + 1) + "");
                } else {
                    showFigureChoice();
                }
            } else if (keyCode == -7) {
                // Back from the slot list clears the client id and length mask before returning to
                // the main menu.
                MainCanvas.clientId = "";
                MainCanvas.lengthMask = 0;
                screenMode = 0;
            }
        }
        return -1000;
    }

    /**
     * Consumes the string events this screen understands and leaves all other items, including
     * arrays, in the vector for other handlers. A handled item is removed without advancing i, so
     * the next element, which shifts into index i, is checked next.
     */
    public final byte handleEvents(Vector items) {
        for (int i = 0; i < items.size(); ) {
            int action;
            Object item = items.elementAt(i);
            String str;
            action = 0;
            if (!item.getClass().isArray()) {
                str = (String) item;
                if (str.startsWith("back")) {
                    action = 1;
                    subState = 0;
                    screenMode = 0;
                    System.out.println("");
                } else if (str.startsWith("setted")) {
                    action = 1;
                    // The "setted" result acts on the main-menu row that led here. Row 0 queues
                    // the stored "borough" record, row 1 opens a two-field login input filled from
                    // the stored account if there is one, and row 2 starts an HttpTask.
                    if (subState == 0) {
                        MainCanvas.pendingEvents.addElement(MainCanvas.getRecord("borough"));
                    } else if (subState == 1) {
                        String cmd = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u5e10\u53f7";
                        String userId = MainCanvas.getRecord("usr");
                        String pwd = MainCanvas.getRecord("pwd");
                        if (userId != null && userId.charAt(0) != 31) {
                            cmd = cmd + "\u001d" + userId + "\u001e\u5bc6\u7801\u001d" + pwd;
                        } else {
                            cmd += "\u001e\u5bc6\u7801";
                        }
                        cmd += "";
                        MainCanvas.pendingEvents.addElement(cmd);
                    } else if (subState == 2) {
                        Vector payload = new Vector();
                        payload.addElement("");
                        new HttpTask(payload, null, 0, 0L);
                    }
                } else if (str.startsWith("<logon")) {
                    action = 1;
                    int sep = str.indexOf('\u001e');
                    String user = str.substring(6, sep);
                    String password = str.substring(sep + 1);
                    if (user.length() == 0 || password.length() == 0) {
                        screenMode = 0;
                    } else {
                        MainCanvas.putRecord("usr", user);
                        MainCanvas.putRecord("pwd", password);
                        MainCanvas.pendingEvents.addElement(MainCanvas.getRecord("borough"));
                    }
                } else if (str.startsWith("<r>charset")) {
                    action = 1;
                    showCharacterList(str);
                    // A negative loadingTicks ends the loading display started when the request
                    // was sent.
                    MainCanvas.loadingTicks = -1;
                } else if (str.startsWith("<r>finish_getua")) {
                    action = 1;
                    showConnectionInfo();
                } else if (str.startsWith("<r>create")) {
                    action = 1;
                    showFigureChoice();
                    MainCanvas.loadingTicks = -1;
                    if (str.indexOf("") > 0) {
                        createRequested = true;
                    }
                } else if (str.startsWith("<name")) {
                    action = 1;
                    // The name follows the five-character "<name" prefix. An empty name reopens
                    // the figure choice instead of sending a create request.
                    if (str.length() > 5) {
                        characterName = str.substring(5);
                        // The create request is "<create>" + figure + ":" + name, using the figure
                        // stored when the player confirmed on the mode-60 screen.
                        MainCanvas.sendMessage("<create>" + chosenFigure + ":" + characterName);
                        screenMode = 60;
                        MainCanvas.loadingTicks = 60;
                    } else {
                        showFigureChoice();
                    }
                }
            }
            if (action != 0) {
                if (items.size() > i) items.removeElementAt(i);
                if (action < 0) return (byte) action;
            } else {
                ++i;
            }
        }
        return 0;
    }

    /**
     * Queues an info page whose two buttons are tagged setted and back, the same words
     * handleEvents matches. It shows the stored user name and password when hasAccount is set,
     * then the connection method.
     */
    private void showConnectionInfo() {
        StringBuffer sb = new StringBuffer("<pmg(c:[\u001bsetted]{ok}\u786e\u5b9a|[\u001bback]{del}\u8fd4\u56de)>");
        if (hasAccount) {
            sb.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
            sb.append(MainCanvas.getRecord("usr"));
            sb.append("\u001b0\uff0c\u5bc6\u7801\uff1a\u001b3");
            sb.append(MainCanvas.getRecord("pwd"));
            sb.append("\u001b0\u001a");
        }
        sb.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        String[] methods = {"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2"};
        // An out-of-range setting is written back to MainCanvas as 2, so the fix-up persists. For
        // example, 5 becomes 2 and the third label is shown.
        if (MainCanvas.networkSetting < 0 || MainCanvas.networkSetting > 3) {
            MainCanvas.networkSetting = 2;
        }
        sb.append(methods[MainCanvas.networkSetting]);
        sb.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        MainCanvas.pendingEvents.addElement(sb.toString());
    }

    /**
     * Loads the sprite and stores it in the first empty entry. When all three entries are filled,
     * figures is left unchanged.
     */
    private void addFigure(String spriteName) {
        EmojiSprite sprite = MainCanvas.loadSprite(spriteName);
        for (int i = 0; i < figures.length; i++) {
            if (figures[i] == null) {
                figures[i] = sprite;
                return;
            }
        }
    }

    /**
     * Fresh arrays drop any figures from a character list. Sprites "54" and "53" fill slots 0 and
     * 1 with empty labels, and selection starts on the first.
     */
    private void showFigureChoice() {
        figures = new EmojiSprite[3];
        slotLabels = new String[3];
        addFigure("54");
        addFigure("53");
        slotLabels[0] = "";
        slotLabels[1] = "";
        selectedIndex = 0;
        screenMode = 60;
    }

    /**
     * Tokenises the reply from offset 11 on "|[". Each token becomes a slot label, and the text
     * between index 3 and the first ":" names its sprite. For example, "xyz42:Hero" loads sprite
     * "42", and paint shows "Hero".
     */
    private void showCharacterList(String raw) {
        characterList = raw;
        slotLabels = new String[3];
        figures = new EmojiSprite[3];
        MainCanvas.instance.setInput(raw, 11, "|[");
        String token = null;
        int idx = 0;
        while ((token = MainCanvas.instance.readToken()) != null) {
            slotLabels[idx] = token;
            addFigure(token.substring(3, token.indexOf(":")));
            idx++;
        }
        if (idx >= 3) {
            itemCount = 3;
        } else {
            itemCount = idx + 1;
            slotLabels[idx] = "";
            addFigure("22");
        }
        selectedIndex = 0;
        screenMode = 80;
    }

    public final void paint(Graphics g) {
        // While an overlay screen is stacked, only the background is drawn, except in mode 80,
        // which keeps painting its slot list.
        if (MainCanvas.sceneController.screenStack.size() > 0 && screenMode != 80) {
            drawBackground(g);
            return;
        }
        // animFrame runs from 0 to 15 and wraps. It slides coverImages[1] by width/7 per frame;
        // with a width of 240, that is 34 pixels a step.
        if (animFrame < 15) {
            animFrame++;
        } else {
            animFrame = 0;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int x;

        if (screenMode == 0) {
            // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, the MIDP Graphics constants.
            g.drawImage(coverImages[0], 12, 1, 20);
            g.drawImage(coverImages[1], (MainCanvas.screenWidth / 7) * animFrame, 0, 20);
            g.drawImage(coverImages[2], 0, 0, 20);
            // Clipping to the 21-pixel band of the highlighted row makes coverImages[3] show only
            // there, which serves as the highlight. The clip is then restored to the full screen.
            g.setClip(0, 103 + subState * 21, MainCanvas.screenWidth, 21);
            g.drawImage(coverImages[3], 0, 103, 20);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (!hasAccount) {
                if (subState == 0) {
                    g.drawImage(coverImages[5], 0, 103, 20);
                } else {
                    g.drawImage(coverImages[4], 12, 106, 20);
                }
            }
            return;
        }

        drawBackground(g);
        if (screenMode == 60 || screenMode == 110) {
            // The panel starts a fifth of the way down and is 3/5 of the height tall. For example,
            // a height of 320 gives menuY = 160 - 96 = 64 and a panel 192 tall, with the 28-pixel
            // title frame above it.
            int menuY = MainCanvas.screenHeight / 2 - ((MainCanvas.screenHeight * 3) / 10);
            MainCanvas.instance.drawFrame(g, 3, menuY - 30, MainCanvas.screenWidth - 6, 28);
            x = MainCanvas.screenWidth / 2;
            MainCanvas.drawText(g, x, menuY - 22, "", 0xFFFFFF, 17);
            MainCanvas.instance.drawIcon(g, x - ((MainCanvas.wideCharWidth / 2) * 3) - 16, menuY - 22, 0);
            MainCanvas.instance.drawIcon(g, x + (MainCanvas.wideCharWidth / 2) * 3, menuY - 22, 0);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(3, menuY, MainCanvas.screenWidth - 6, (MainCanvas.screenHeight * 3) / 5);
            MainCanvas.instance.drawFrame(g, 3, menuY, MainCanvas.screenWidth - 6, (MainCanvas.screenHeight * 3) / 5);

            for (int i = 0; i < 2; i++) {
                if (i == selectedIndex) {
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.drawImage(MainCanvas.loadImage("charback"), MainCanvas.screenWidth / 3 * (i + 1), menuY + 1, 17);
                    figures[i].drawFrame(g, MainCanvas.screenWidth / 3 * (i + 1) - 8, menuY + 85, 1, MainCanvas.frameCounter / 2);
                    MainCanvas.drawText(g, MainCanvas.screenWidth / 3 * (i + 1), menuY + 95, slotLabels[i], 0xFFFFFF, 17);
                } else {
                    // An unselected figure is drawn with the sprite whose numeric name is 7
                    // higher, so "54" uses "61".
                    EmojiSprite icon = GameChannel.getImage("" + (Integer.parseInt(figures[i].name) + 7));
                    icon.drawFrame(g, MainCanvas.screenWidth / 3 * (i + 1) - 8, menuY + 85, 0, MainCanvas.frameCounter / 2);
                }
            }
            MainCanvas.leftIconId = 34;
            MainCanvas.rightIconId = 35;
            if (characterList != null) {
                MainCanvas.instance.drawTitleBar(g, "", "", false);
            } else {
                MainCanvas.instance.drawTitleBar(g, "", null, false);
            }
        } else if (screenMode == 80) {
            int menuY = MainCanvas.screenHeight / 2 - ((MainCanvas.screenHeight * 3) / 10);
            MainCanvas.instance.drawFrame(g, 3, menuY - 30, MainCanvas.screenWidth - 6, 28);
            MainCanvas.drawText(g, MainCanvas.screenWidth / 2, menuY - 22, "", 0xFFFFFF, 17);
            MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth / 2 - ((MainCanvas.wideCharWidth / 2) * 3) - 16, menuY - 22, 0);
            MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth / 2 + (MainCanvas.wideCharWidth / 2) * 3, menuY - 22, 0);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(3, menuY, MainCanvas.screenWidth - 6, (MainCanvas.screenHeight * 3) / 5);
            MainCanvas.instance.drawFrame(g, 3, menuY, MainCanvas.screenWidth - 6, (MainCanvas.screenHeight * 3) / 5);

            for (int i = 0; i < itemCount; i++) {
                String label = slotLabels[i];
                if (label != null) {
                    // The label text after the first ":" is the character name. An empty name
                    // marks the new-character slot, which keeps animation frame 0 even when
                    // selected.
                    String text = label.substring(label.indexOf(":") + 1);
                    if (i == selectedIndex) {
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        g.drawImage(MainCanvas.loadImage("charback"), MainCanvas.screenWidth / (itemCount + 1) * (i + 1), menuY + 1, 17);
                        if (text.equals("")) {
                            figures[i].drawFrame(g, MainCanvas.screenWidth / (itemCount + 1) * (i + 1) - 8, menuY + 85, 0, MainCanvas.frameCounter / 2);
                        } else {
                            figures[i].drawFrame(g, MainCanvas.screenWidth / (itemCount + 1) * (i + 1) - 8, menuY + 85, 1, MainCanvas.frameCounter / 2);
                        }
                        MainCanvas.drawText(g, MainCanvas.screenWidth / (itemCount + 1) * (i + 1), menuY + 95, text, 0xFFFFFF, 17);
                    } else {
                        if (text.equals("")) {
                            // Unselected slots are drawn 5 pixels higher (menuY+80) than the
                            // selected one (menuY+85).
                            figures[i].drawFrame(g, MainCanvas.screenWidth / (itemCount + 1) * (i + 1) - 8, menuY + 80, 0, MainCanvas.frameCounter / 2);
                        } else {
                            EmojiSprite icon = GameChannel.getImage("" + (Integer.parseInt(figures[i].name) + 7));
                            icon.drawFrame(g, MainCanvas.screenWidth / (itemCount + 1) * (i + 1) - 8, menuY + 80, 0, MainCanvas.frameCounter / 2);
                        }
                    }
                }
            }
            MainCanvas.leftIconId = 34;
            MainCanvas.rightIconId = 35;
            MainCanvas.instance.drawTitleBar(g, "", "", false);
        }
    }

    /**
     * Draws the logo, the frame and the no-account hint, then tiles "tou5" over the whole screen.
     */
    private void drawBackground(Graphics g) {
        g.drawImage(coverImages[0], 12, 1, 20);
        g.drawImage(coverImages[2], 0, 0, 20);
        if (!hasAccount) {
            if (subState == 0) {
                g.drawImage(coverImages[5], 0, 103, 20);
            } else {
                g.drawImage(coverImages[4], 12, 106, 20);
            }
        }
        MainCanvas.instance.drawTiledBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
}
