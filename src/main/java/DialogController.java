/*
 * Turns a markup string into a scrollable form of text runs and numbered input fields, draws it on
 * the shared canvas, and sends the filled-in result back as one message. parse must run first: it
 * wraps text and fields into TextLine rows held in blocks. After that, paint and handleKey share
 * the scroll offset, the selected field and the keypad state. Selecting a field opens a TextBox
 * whose commands come back through commandAction. That can store the new text, or show an icon
 * keypad whose digit keys add a braced icon name to the box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Form view: lays out text and editable fields from a markup string, with an emoticon keypad overlay.
public final class DialogController implements CommandListener, ChatHandler {
    private Display display;
    /**
     * Laid-out rows, filled once by parse; every later method reads this array rather than
     * pendingLines.
     */
    private TextLine[] blocks;
    private TextBox inputBox;
    /**
     * Sent ahead of the serialized form on submit and ahead of "cancel" on cancel; an "(x:...)"
     * header option replaces it.
     */
    private String prefix = "";
    /**
     * Pair split by ChatScreen.splitButtonPair; paint uses only entries 1 and 3 as the left and
     * right bar labels.
     */
    private String[] softKeys;
    /**
     * Added to each row's y; UP only raises it while it is negative, so it starts at zero and
     * mostly stays zero or below.
     */
    private int scrollOffset;
    /**
     * Screen y just past the last row, as computed by the latest paint; DOWN and the lower arrow
     * compare it with the usable height.
     */
    private int contentBottom;
    private boolean lineMode;
    /**
     * Style carried from one wrapped text chunk to the next, so a style set in one run holds
     * across later runs and fields.
     */
    private char lastStyle;
    private Vector pendingLines;
    private TextLine currentLine;
    /**
     * One-based number of the selected field, matching MessageBubble.index as assigned in parse.
     */
    private int selectedIndex;
    private MessageBubble editingItem;
    /**
     * Row of the field found by findItem, kept so commandAction can grow that row after an edit.
     */
    private int selectedLine;
    /**
     * Set when the selection moves; paint then shifts the view 16 pixels per frame until the
     * selected row fits.
     */
    private boolean needsScroll;
    private int itemCount;
    private boolean keypadVisible;
    /**
     * Either 0 or 1, toggled by LEFT/RIGHT; it picks which nine icons the keypad shows and
     * inserts.
     */
    private int keypadPage;
    private static String hintSelect = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
    private static String hintPage = "\u5de6\u53f3\u952e\u7ffb\u9875";

    public DialogController(Display display) {
        this.display = display;
        lastStyle = '9';
        pendingLines = new Vector();
        selectedIndex = 1;
    }

    public final void parse(String body) {
        // Options in parentheses precede `>`; after it, text runs alternate with `[field]` markers.
        int headerEnd = body.indexOf(62);
        // Header options run from index 5 up to the first '>' (code 62). Each step jumps past the
        // next ')' (code 41), so "(x:", "(c:" and "(line" are matched only at the start of an
        // option.
        for (int pos = 5; pos >= 0 && pos < headerEnd; pos = body.indexOf(41, pos) + 1) {
            if (body.startsWith("(x:", pos)) {
                prefix = body.substring(pos + 3, body.indexOf(41, pos));
            } else if (body.startsWith("(c:", pos)) {
                softKeys = ChatScreen.splitButtonPair(body.substring(pos + 3, body.indexOf(41, pos)));
            } else if (body.startsWith("(line", pos)) {
                lineMode = true;
            }
        }
        if (softKeys == null) {
            softKeys = ChatScreen.splitButtonPair("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        }
        // In the body, '[' (91) and ']' (93) mark a field. Text between fields is wrapped by
        // appendText, and the loop ends when no complete pair remains.
        int segStart = headerEnd + 1;
        while (true) {
            int itemStart = body.indexOf(91, segStart);
            int itemEnd = body.indexOf(93, itemStart + 1);
            if (itemStart < 0 || itemEnd <= itemStart) break;
            if (itemStart > 0) {
                appendText(body.substring(segStart, itemStart));
                // A code 26 just before '[' closes the current row, so the field starts a new one.
                if (body.charAt(itemStart - 1) == 26 && currentLine != null) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                }
            }
            MessageBubble part = new MessageBubble();
            itemCount++;
            part.index = itemCount;
            int pos = itemStart;
            pos++;
            // Field options are read in order. The first text that is not an option becomes the
            // field's initial text, up to ']'.
            for (; pos > 0 && pos < itemEnd; pos = body.indexOf(41, pos) + 1) {
                if (body.startsWith("(t:", pos)) {
                    switch (body.charAt(pos + 3)) {
                        case 's':
                            part.constraints = TextField.ANY;
                            part.emojiAllowed = true;
                            break;
                        case 'n':
                            part.constraints = TextField.NUMERIC;
                            break;
                        case 'p':
                            part.constraints = TextField.PHONENUMBER;
                            break;
                        default:
                            part.constraints = TextField.ANY;
                    }
                } else if (body.startsWith("(n:", pos)) {
                    int end;
                    if ((end = body.indexOf(41, pos)) > 0 && end < itemEnd) {
                        part.maxLength = Integer.parseInt(body.substring(pos + 3, end));
                    }
                    // The length option only narrows a width that is already set. With
                    // wideCharWidth 12 and maxLength 10 the cap is 60, so a width of 100 becomes
                    // 62. A "(w:" given later sets the width again, limited only by the screen
                    // width.
                    if (part.width > MainCanvas.wideCharWidth * part.maxLength / 2) {
                        part.width = MainCanvas.wideCharWidth * part.maxLength / 2 + 2;
                    }
                } else if (body.startsWith("(a:", pos)) {
                    part.align = body.charAt(pos + 3);
                } else {
                    if (!body.startsWith("(w:", pos)) {
                        part.text = body.substring(pos, itemEnd);
                        break;
                    }
                    int requestedWidth = 0;
                    int end;
                    if ((end = body.indexOf(41, pos)) > 0 && end < itemEnd) {
                        String raw = body.substring(pos + 3, end);
                        requestedWidth = Integer.parseInt(raw);
                    }
                    part.width = requestedWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth : requestedWidth;
                }
            }
            if (part.text != null) {
                // Initial text longer than the field's limit is cut to maxLength before setText
                // measures it.
                if (part.text.length() > part.maxLength) {
                    part.text = part.text.substring(0, part.maxLength);
                }
                part.setText(part.text);
            }
            appendPart(part);
            // A code 26 right after ']' also ends the row, and itemEnd moves past it so the
            // character is not laid out as text.
            if (itemEnd < body.length() - 3 && body.charAt(itemEnd + 1) == 26 && currentLine != null) {
                pendingLines.addElement(currentLine);
                currentLine = null;
                itemEnd++;
            }
            segStart = itemEnd + 1;
        }
        appendText(body.substring(segStart));
        if (currentLine != null) {
            pendingLines.addElement(currentLine);
            currentLine = null;
        }
        blocks = new TextLine[pendingLines.size()];
        pendingLines.copyInto(blocks);
        // pendingLines is released here, so parse must run only once per instance.
        pendingLines = null;
        currentLine = null;
    }

    public final void paint(Graphics g) {
        MainCanvas.instance.drawFrame(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (keypadVisible) {
            // The keypad is a 100-pixel square with title and hint bands of fontHeight. The rest
            // is split into three rows; with fontHeight 16, (100-32)/3 = 22 pixels per row.
            int cellHeight = (100 - 2 * MainCanvas.fontHeight) / 3;
            int left = (MainCanvas.screenWidth - 100) / 2;
            int top = (MainCanvas.screenHeight - 100) / 2;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(16777215);
            g.fillRect(left, top, 100, 100);
            g.setColor(0);
            g.drawRect(left, top, 99, 99);
            g.fillRect(left + 2, top + 2, 96, MainCanvas.fontHeight);
            g.setColor(16777215);
            g.drawString(hintSelect, MainCanvas.screenWidth / 2, top + 2, 17);
            g.setColor(0);
            g.fillRect(left + 2, top + (100 - MainCanvas.fontHeight), 96, MainCanvas.fontHeight);
            g.setColor(16777215);
            g.drawString(hintPage, MainCanvas.screenWidth / 2 - 6, top + (100 - MainCanvas.fontHeight), 17);
            int rowY = top + 4 + MainCanvas.fontHeight;
            g.setColor(0);
            for (int row = 0; row < 3; row++) {
                int cellX = left + 2;
                for (int col = 0; col < 3; col++) {
                    // Each cell is 33 pixels wide: 10 for the digit, 23 for the icon. The icon
                    // number (2+keypadPage)*9 + row*3 + col gives 18..26 on page 0 and 27..35 on
                    // page 1, the same offsets handleKey uses for digits 1..9.
                    g.setClip(cellX, rowY, 33, cellHeight);
                    g.drawString(String.valueOf(row * 3 + col + 1), cellX, rowY, 20);
                    cellX += 10;
                    MainCanvas.instance.drawIcon(g, cellX, rowY, (2 + keypadPage) * 9 + row * 3 + col);
                    cellX += 23;
                }
                rowY += cellHeight;
            }
            MainCanvas.instance.drawDot(g, left + 2, top + 100 - 11, 0);
            MainCanvas.instance.drawDot(g, left + 87, top + 100 - 11, 1);
            return;
        }
        if (blocks != null) {
            int yOnScreen = scrollOffset;
            for (int row = 0; row < blocks.length; row++) {
                // Only rows that overlap the area above the bottom 22 pixels are drawn, but every
                // row's height still moves yOnScreen, so contentBottom covers the whole form.
                if (yOnScreen + blocks[row].height > 0 && yOnScreen < MainCanvas.screenHeight - 22) {
                    TextLine line = blocks[row];
                    int x = 0;
                    // A row holding a single part that is its only field can be centred by its 'c'
                    // alignment. Otherwise parts are placed left to right, each field padded by
                    // one pixel on both sides, and every part is centred vertically in the row.
                    if (line.parts.length == 1 && line.inputCount == 1) {
                        MessageBubble bubble;
                        if ((bubble = (MessageBubble) line.parts[0]).align == 'c') {
                            x = MainCanvas.screenWidth / 2 - bubble.width / 2;
                        }
                        bubble.draw(g, x, yOnScreen + line.height / 2 - bubble.height / 2, selectedIndex, lineMode);
                    } else {
                        for (int seg = 0; seg < line.parts.length; seg++) {
                            if (line.parts[seg] instanceof MenuItem) {
                                MenuItem item;
                                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                (item = (MenuItem) line.parts[seg]).draw(g, 57, x, yOnScreen + line.height / 2 - item.height / 2, false);
                                x += item.width;
                            } else {
                                MessageBubble bubble = (MessageBubble) line.parts[seg];
                                x++;
                                bubble.draw(g, x, yOnScreen + line.height / 2 - bubble.height / 2, selectedIndex, lineMode);
                                x += bubble.width + 1;
                            }
                        }
                    }
                }
                yOnScreen += blocks[row].height;
            }
            contentBottom = yOnScreen;
        }
        if (needsScroll) {
            int bot = 0;
            int top = 0;
            int y = 0;
            int count = 0;
            // Finds the row holding the selected field by summing inputCount row by row until it
            // reaches selectedIndex, then takes that row's top and bottom on screen.
            for (int ln = 0; ln < blocks.length; ln++) {
                if (count + blocks[ln].inputCount >= selectedIndex) {
                    top = scrollOffset + y;
                    bot = scrollOffset + y + blocks[ln].height;
                    break;
                }
                y += blocks[ln].height;
                count += blocks[ln].inputCount;
            }
            // Moves 16 pixels toward the row and keeps needsScroll set, so later paints repeat the
            // step until the row lies between 0 and the usable height.
            if ((top < 0) || (bot >= MainCanvas.screenHeight - 22)) {
                if (top < 0) {
                    scrollOffset += 16;
                } else if (bot > MainCanvas.screenHeight - 22) {
                    scrollOffset -= 16;
                }
            } else {
                needsScroll = false;
            }
            if ((top >= 0) && (bot <= MainCanvas.screenHeight - 22)) {
                needsScroll = false;
            }
        }
        if (scrollOffset < 0) {
            // frameCounter % 6 makes the arrows bob across six pixels; the upper one means content
            // is above, the lower one content below.
            MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 20, MainCanvas.frameCounter % 6, 2);
        }
        if (contentBottom > MainCanvas.screenHeight - 22) {
            MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 22 - 20 + MainCanvas.frameCounter % 6, 3);
        }
        if (softKeys != null) {
            MainCanvas.instance.drawTitleBar(g, softKeys[1], softKeys[3], false);
        }
    }

    public final int handleKey(int keyCode) {
        // -1000 is passed back unchanged, and every handled key also returns -1000.
        if (keyCode == -1000) {
            return keyCode;
        }
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        if (keypadVisible) {
            // Digits 1..9 add "{name}" for the matching icon only if the result still fits the
            // box's maximum size. Either way the TextBox comes back, as it does for key codes -6
            // and -7.
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                String text;
                if ((text = inputBox.getString() + "{" + MainCanvas.iconNames[18 + (keyCode - Canvas.KEY_NUM1) + keypadPage * 9] + "}").length() <= inputBox.getMaxSize()) {
                    inputBox.setString(text);
                }
                display.setCurrent(inputBox);
            } else if (keyCode != -6 && keyCode != -7) {
                if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                    keypadPage = 1 - keypadPage;
                }
            } else {
                display.setCurrent(inputBox);
            }
        } else if (gameAction == Canvas.UP) {
            // UP and DOWN scroll by 16 when more content lies that way, and move the selection
            // within 1..itemCount. Each move sets needsScroll so paint brings the new field into
            // view.
            if (scrollOffset < 0) {
                scrollOffset += 16;
            }
            if (selectedIndex > 1) {
                selectedIndex--;
                needsScroll = true;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (contentBottom > MainCanvas.screenHeight - 22) {
                scrollOffset -= 16;
            }
            if (selectedIndex < itemCount) {
                selectedIndex++;
                needsScroll = true;
            }
        } else if (keyCode == -6) {
            // Submits the prefix followed by every row's own text form, in row order, then takes
            // this screen off the scene stack.
            StringBuffer body = new StringBuffer();
            if (prefix != null) {
                body.append(prefix);
            }
            for (int b = 0; b < blocks.length; b++) {
                body.append(blocks[b].toString());
            }
            MainCanvas.sendMessage(body.toString());
            MainCanvas.sceneController.screenStack.removeElement(this);
        } else if (keyCode == -7) {
            MainCanvas.sendMessage(prefix + "cancel");
            MainCanvas.sceneController.screenStack.removeElement(this);
        } else {
            // Any other key edits the selected field. The TextBox takes its title, text, size and
            // constraints from the field, and the icon command is added only for fields marked
            // with the 's' type.
            editingItem = findItem(selectedIndex);
            if (editingItem != null) {
                String title = "\u8f93\u5165\u6700\u591a" + editingItem.maxLength + "\u5b57";
                inputBox = new TextBox(title, editingItem.text, editingItem.maxLength, editingItem.constraints);
                Command cmdBack = new Command("\u8fd4\u56de", Command.BACK, 1);
                inputBox.addCommand(new Command("\u786e\u5b9a", Command.SCREEN, 1));
                inputBox.addCommand(cmdBack);
                if (editingItem.emojiAllowed) {
                    Command cmdKeypad = new Command("\u8868\u60c5", Command.SCREEN, 1);
                    inputBox.addCommand(cmdKeypad);
                }
                inputBox.setCommandListener(this);
                display.setCurrent(inputBox);
            }
        }
        return -1000;
    }

    private MessageBubble findItem(int targetIndex) {
        // Scans every row and part in layout order and returns the first field with the given
        // index, recording its row in selectedLine; returns null if no field has that index.
        for (int l = 0; l < blocks.length; l++) {
            for (int p = 0; p < blocks[l].parts.length; p++) {
                MessageBubble part;
                if (blocks[l].parts[p] instanceof MessageBubble) {
                    if ((part = (MessageBubble) blocks[l].parts[p]).index == targetIndex) {
                        selectedLine = l;
                        return part;
                    }
                }
            }
        }
        return null;
    }

    private void appendText(String text) {
        int cursor = 0;
        // Wraps text into parts as wide as the room left on the row. MenuItem.layout returns the
        // next cursor and leaves its closing style in MenuItem.lastStyle, which is passed on to
        // the next chunk.
        while (cursor < text.length()) {
            MenuItem item = new MenuItem();
            int usedWidth = currentLine == null ? 0 : currentLine.width;
            // When less than half a wide character is left, the row is closed and the same cursor
            // is tried on a fresh row. The cursor moves only in the else branch.
            if ((MainCanvas.screenWidth - usedWidth) < MainCanvas.wideCharWidth / 2 && currentLine != null) {
                pendingLines.addElement(currentLine);
                currentLine = null;
            } else {
                cursor = item.layout(text, cursor, MainCanvas.screenWidth - usedWidth, lastStyle, lastStyle);
                lastStyle = MenuItem.lastStyle;
                appendPart(item);
                // A code 26 just before the cursor ends the row, unless it is at the very end of
                // the text.
                if (cursor < text.length() - 1 && cursor > 0 && text.charAt(cursor - 1) == 26) {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                }
            }
        }
    }

    private void appendPart(Object part) {
        // The first part on a fresh row is always added, even if wider than the screen. This makes
        // the recursive calls below stop after one retry.
        if (currentLine == null) {
            currentLine = new TextLine();
            if (part instanceof MessageBubble) {
                currentLine.add((MessageBubble) part);
            } else {
                currentLine.add((MenuItem) part);
            }
        } else {
            if (part instanceof MessageBubble) {
                MessageBubble bubble;
                if ((bubble = (MessageBubble) part).width + currentLine.width <= MainCanvas.screenWidth) {
                    currentLine.add(bubble);
                } else {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                    appendPart(part);
                }
            } else {
                MenuItem item = (MenuItem) part;
                if (item.width + currentLine.width <= MainCanvas.screenWidth) {
                    currentLine.add(item);
                } else {
                    pendingLines.addElement(currentLine);
                    currentLine = null;
                    appendPart(part);
                }
            }
        }
    }

    public final byte handleEvents(Vector items) {
        return 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == inputBox) {
            if (command.getLabel().equals("\u786e\u5b9a")) {
                editingItem.setText(inputBox.getString());
                // A row only ever grows to fit a taller edited field; it never shrinks back.
                if (blocks[selectedLine].height < editingItem.height) {
                    blocks[selectedLine].height = editingItem.height;
                }
                inputBox = null;
                keypadVisible = false;
                display.setCurrent(MainCanvas.instance);
            } else if (command.getLabel().equals("\u8fd4\u56de")) {
                inputBox = null;
                keypadVisible = false;
                display.setCurrent(MainCanvas.instance);
            } else if (command.getLabel().equals("\u8868\u60c5")) {
                keypadVisible = true;
                display.setCurrent(MainCanvas.instance);
            }
        }
    }

    public final int[] handlePointer(int[] values) {
        return null;
    }
}
