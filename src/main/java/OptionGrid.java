/*
 * Parses a markup string that describes a grid of cells, lets the user move a selection through it
 * by keys or pointer, sends the chosen cell's command, and draws the grid with scrolling. parse
 * must run first: it sets rows, cols, cells, colWidths and the options that the other methods
 * read. The selection is one index, row * cols + column, shared by handleKey, handlePointer and
 * paint. paint also sets headerOffset and moves originX and originY, which handlePointer then uses
 * for hit testing, so taps match the last frame drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionGrid implements ChatHandler {

    private int  rows;
    private int  cols;
    private MenuItem[][] cells;
    private int[] colWidths;
    private char align;
    private int  rowHeight;
    private boolean rowMode;
    private boolean drawGrid;
    private MenuItem header;
    private int  originX;
    private int  originY;
    private String[] softKeys;
    private String prefix = "";
    /**
     * Flat index of the focused cell, row * cols + column; for 3 rows of 4 columns it runs from 0
     * to 11.
     */
    private int  selected;
    private int  bgIndex = -1;
    private int  totalWidth;
    private boolean noFocus;
    private boolean noFirst;
    private int  headerOffset;

    public OptionGrid() {
        rowHeight = MainCanvas.fontHeight;
        align     = 'l';
        noFocus   = false;
        noFirst   = false;
        drawGrid  = true;
    }

    /**
     * Returns false if no "(cells:r*c)" option gave both counts non-zero. Options are read in the
     * order written, so "(cells:...)" must come before "(spl:...)", which writes into colWidths,
     * and before "(sel:...)" and "(noFirst)", which read rows and cols.
     */
    public final boolean parse(String input) {
        int closeIdx = input.indexOf('>');
        // Options are scanned from index 6 on. Each step jumps past the next ')', and a missing
        // ')' makes pos 0, which ends the loop.
        int pos = 6;

        // options in parentheses up to '>', then the optional header and the rows separated by '/'
        while (pos > 0 && pos < closeIdx) {

            if (input.startsWith("(c:", pos)) {
                String body = input.substring(pos + 3, input.indexOf(')', pos));
                int sep = body.indexOf('|');
                softKeys = ChatScreen.splitButtons(
                    body.substring(0, sep), body.substring(sep + 1));

            } else if (input.startsWith("(cells:", pos)) {
                // "(cells:3*4)" gives 3 rows and 4 columns, each column starting two wide
                // characters wide.
                String size = input.substring(pos + 7, input.indexOf(")", pos));
                int star = size.indexOf('*');
                rows = Integer.parseInt(size.substring(0, star));
                cols = Integer.parseInt(size.substring(star + 1));
                cells = new MenuItem[rows][cols];
                colWidths = new int[cols];
                for (int i = 0; i < colWidths.length; i++)
                    colWidths[i] = MainCanvas.wideCharWidth << 1;

            } else if (input.startsWith("(x:", pos)) {
                prefix = input.substring(pos + 3, input.indexOf(')', pos));

            } else if (input.startsWith("(sel:", pos)) {
                String val = input.substring(pos + 5, input.indexOf(")", pos));
                selected = Integer.parseInt(val);
                // Clamps to the last cell; with 3*4 cells, "(sel:20)" becomes 11.
                if (selected > rows * cols - 1) selected = rows * cols - 1;

            } else if (input.startsWith("(align:", pos)) {
                align = input.charAt(pos + 7);

            } else if (input.startsWith("(spl:", pos)) {
                String val = input.substring(pos + 5, input.indexOf(")", pos));
                int star = val.indexOf('*');
                int col = Integer.parseInt(val.substring(0, star));
                int halves = Integer.parseInt(val.substring(star + 1));
                // Width is given in half wide characters: "(spl:1*5)" makes column 1 two and a
                // half wide characters wide.
                colWidths[col] = MainCanvas.wideCharWidth * halves / 2;

            } else if (input.startsWith("(row)", pos)) {
                rowMode = true;

            } else if (input.startsWith("(noFocus)", pos)) {
                noFocus = true;

            } else if (input.startsWith("(noFirst)", pos)) {
                noFirst = true;
                // With noFirst the first row cannot hold the focus, so a selection of 0 moves down
                // one row, to index cols.
                if (selected == 0) selected += cols;

            } else if (input.startsWith("(noline)", pos)) {
                drawGrid = false;

            } else if (input.startsWith("(bg)", pos)) {
                bgIndex = 0;
            }

            pos = input.indexOf(")", pos) + 1;
        }

        if (cols == 0 || rows == 0) return false;

        totalWidth = 0;
        for (int i = 0; i < colWidths.length; i++)
            totalWidth += colWidths[i];
        // A grid narrower than the screen is centred; a wider one keeps originX at 0 and is
        // scrolled by paint.
        if (totalWidth < MainCanvas.screenWidth)
            originX = MainCanvas.screenWidth / 2 - totalWidth / 2;

        int bodyStart = closeIdx + 1;
        int headerEnd;
        // Text between '>' and the first '|' is the header unless the body starts directly with
        // "|[".
        if (!input.startsWith("|[", closeIdx + 1)) {
            headerEnd = input.indexOf("|", bodyStart);
            header = new MenuItem();
            String hdr = input.substring(closeIdx + 1, headerEnd);
            header.layout(hdr, 0, 1000, '9', '9');
        } else {
            headerEnd = bodyStart;
        }

        // Rows are the '/'-separated pieces after the header; rows past the declared count are
        // ignored.
        MainCanvas.instance.setInput(input, headerEnd, "/");
        Vector rowData = new Vector();
        String token;
        while ((token = MainCanvas.instance.readToken()) != null)
            rowData.addElement(token);

        MenuItem cell = null;

        for (int r = 0; r < rows && r < rowData.size(); r++) {
            String rowStr = (String) rowData.elementAt(r);
            if (rowStr.length() <= 0) continue;

            int c = 0;
            // Within a row, cells are '|'-separated from index 1. An empty piece still advances c,
            // so it leaves a blank cell, and pieces past cols are dropped.
            MainCanvas.instance.setInput(rowStr, 1, "|");
            while ((token = MainCanvas.instance.readToken()) != null) {
                if (token.length() > 0) {
                    cell = new MenuItem();
                    // a leading "[...]" holds the command sent when the cell is chosen
                    if (token.charAt(0) == '[') {
                        int bracket = token.indexOf(']');
                        cell.value = token.substring(1, bracket);
                        token = token.substring(bracket + 1);
                    }
                    cell.layout(token, 0, 1000, '9', '9');
                    cells[r][c] = cell;
                    // All rows share one height, the tallest laid-out cell or the font height if
                    // that is larger.
                    if (rowHeight < cell.height) rowHeight = cell.height;
                }
                c++;
                if (!(c < cols)) break;
            }
        }

        // Without a "(c:...)" option the soft keys fall back to the built-in ok and del buttons.
        if (softKeys == null)
            softKeys = ChatScreen.splitButtons("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");

        return true;
    }

    /**
     * Moves the selection with wrap-around or sends a command, and always returns -1000. Example
     * with 3 rows of 4: UP from 1 goes to 9, DOWN from 9 goes to 1, LEFT from 0 goes to 11, RIGHT
     * from 11 goes to 0. With noFirst, any result in row 0 is pushed to the same column of the
     * last row (UP, LEFT) or of row 1 (DOWN, RIGHT).
     */
    public final int handleKey(int keyCode) {
        int gameAction = MainCanvas.mapKeyCode(keyCode);

        if (gameAction == Canvas.UP) {
            if (selected >= cols)
                selected -= cols;
            else
                selected = cols * (rows - 1) + selected;

            if (noFirst && selected < cols)
                selected = cols * (rows - 1) + selected;

        } else if (gameAction == Canvas.DOWN) {
            if (selected < cols * (rows - 1))
                selected += cols;
            else
                selected %= cols;

            if (noFirst && selected < cols)
                selected += cols;

        } else if (gameAction == Canvas.LEFT) {
            if (--selected < 0)
                selected = cols * rows - 1;

            if (noFirst && selected < cols)
                selected = cols * (rows - 1) + selected;

        } else if (gameAction == Canvas.RIGHT) {
            if (++selected > cols * rows - 1)
                selected = 0;

            if (noFirst && selected < cols)
                selected += cols;

        } else if (gameAction == Canvas.FIRE || keyCode == -6) {
            // In row mode the first cell of the selected row that has a command is sent, and then
            // the grid leaves the screen stack; a row with no command does nothing.
            if (rowMode) {
                int row = selected / cols;
                for (int c = 0; c < cells[row].length; c++) {
                    if (cells[row][c] != null && cells[row][c].value != null) {
                        MainCanvas.sendMessage(prefix + cells[row][c].value);
                        MainCanvas.sceneController.screenStack.removeElement(this);
                        return -1000;
                    }
                }
                return -1000;
            }

            int r = selected / cols;
            int c = selected % cols;
            // A cell without a "[...]" command cannot be chosen; the grid stays open.
            if (cells[r][c] != null && cells[r][c].value != null) {
                MainCanvas.sendMessage(prefix + cells[r][c].value);
                MainCanvas.sceneController.screenStack.removeElement(this);
            }

        } else if (keyCode == -7) {
            MainCanvas.sendMessage(prefix + "?");
            MainCanvas.sceneController.screenStack.removeElement(this);
        }

        return -1000;
    }

    /**
     * Events are ignored; 0 is always returned.
     */
    public final byte handleEvents(Vector v) { return 0; }

    /**
     * Always returns null. Taps on the soft buttons or the two 20-pixel squares at the right edge
     * are turned into key presses.
     */
    public final int[] handlePointer(int[] point) {
        if (point == null) return null;

        if (MainCanvas.isInLeftButton(point)) {
            MainCanvas.pointerHeldPos = null;
            handleKey(-6);
            return null;
        }
        if (MainCanvas.isInRightButton(point)) {
            MainCanvas.pointerHeldPos = null;
            handleKey(-7);
            return null;
        }
        if (MainCanvas.isInRect(point, MainCanvas.screenWidth - 20, 0, 20, 20)) {
            handleKey(MainCanvas.instance.getKeyCode(Canvas.UP));
            MainCanvas.pointerHeldPos = null;
            return null;
        }
        if (MainCanvas.isInRect(point, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 30, 20, 20)) {
            handleKey(MainCanvas.instance.getKeyCode(Canvas.DOWN));
            MainCanvas.pointerHeldPos = null;
            return null;
        }

        // Hit testing repeats paint's cell placement, including alignment and headerOffset from
        // the last paint. The first tap on a cell selects it and a second tap on the same cell
        // confirms it.
        int y = headerOffset;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    int x = originX + columnOffset(c);
                    if (align == 'r')
                        x += colWidths[c] - cells[r][c].width;
                    else if (align == 'c')
                        x += colWidths[c] / 2 - cells[r][c].width / 2;

                    if (MainCanvas.isInRect(point, x, originY + y, cells[r][c].width, rowHeight)) {
                        System.out.println("point " + r + "  " + c);
                        if (selected != r * cols + c) {
                            selected = r * cols + c;
                        } else {
                            handleKey(-6);
                        }
                        return null;
                    }
                }
            }
            y += rowHeight;
        }
        return null;
    }

    /**
     * Sums the widths of the columns before col, so col == cols gives totalWidth, the right edge
     * of the grid.
     */
    private int columnOffset(int col) {
        int offset = 0;
        for (int i = 0; i < col; i++)
            offset += colWidths[i];
        return offset;
    }

    public final void paint(Graphics g) {
        // A "(bg)" option sets bgIndex to 0, which skips the tiled background.
        if (bgIndex == -1)
            MainCanvas.instance.drawTiledBackground(g, "tou7", 0, 0,
                MainCanvas.screenWidth, MainCanvas.screenHeight);

        int startRow = 0;
        int endRow   = 0;

        headerOffset = (header == null) ? 0 : header.height;

        int focusX = originX + columnOffset(selected % cols);
        int focusY = originY + rowHeight * (selected / cols) + headerOffset;
        // Focus at or above this line scrolls down, so with noFirst the first row stays hidden
        // under the header.
        int topLimit = 0 + ((header == null) ? 0 : header.height) + (noFirst ? rowHeight : 0);

        // scroll the grid so the selected cell stays on screen
        if (focusX < 0) {
            originX += 16;
            if (originX > 0) originX = 0;
        } else if (focusX + colWidths[selected % cols] > MainCanvas.screenWidth) {
            originX -= 16;
        }

        if (focusY <= topLimit) {
            originY += 16;
            if (originY > 0) originY = 0;
        }
        // The bottom 22 pixels are kept free of cells.
        if (focusY + rowHeight > MainCanvas.screenHeight - 22) {
            originY -= 16;
        }

        if (header != null && originY >= -headerOffset) {
            header.draw(g, 57, originX, originY, false);
        }

        for (endRow = 0; endRow <= rows; endRow++) {
            if (originY + headerOffset + rowHeight * endRow > MainCanvas.screenHeight - 22) {
                endRow--;
                break;
            }
        }
        if (endRow > rows) endRow = rows;

        if (!noFocus) {
            int selX = originX + columnOffset(selected % cols);
            int selY = originY + rowHeight * (selected / cols) + headerOffset;
            // The highlight is drawn only for a selected row within the endRow visible rows.
            if (selY < originY + headerOffset + rowHeight * endRow) {
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0x21849c);
                if (rowMode)
                    g.fillRect(originX, selY, totalWidth, rowHeight);
                else
                    g.fillRect(selX, selY, colWidths[selected % cols], rowHeight);
            }
        }

        if (drawGrid) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xffffff);
            int baseY = originY + headerOffset;
            // endRow + 1 horizontal lines and cols + 1 vertical lines outline the visible rows.
            for (int i = 0; i <= endRow; i++)
                g.drawLine(originX, baseY + rowHeight * i,
                           originX + totalWidth, baseY + rowHeight * i);
            for (int j = 0; j <= cols; j++)
                g.drawLine(originX + columnOffset(j), baseY,
                           originX + columnOffset(j), baseY + rowHeight * endRow);
        }

        int y = headerOffset;
        int r = 0;
        for (r = startRow; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    int x = originX + columnOffset(c);
                    if (align == 'r')
                        x += colWidths[c] - cells[r][c].width;
                    else if (align == 'c')
                        x += colWidths[c] / 2 - cells[r][c].width / 2;
                    cells[r][c].draw(g, 57, x, originY + y, false);
                }
            }
            y += rowHeight;
            // Drawing stops once endRow rows below the header are done, leaving r at the last
            // drawn row.
            if (header == null && y >= rowHeight * endRow) break;
            if (header != null && y >= rowHeight * endRow + header.height) break;
        }

        // The animated dots show that rows are hidden above (originY below 0) or below (r before
        // the last row); frameCounter % 4 shifts them by 0 to 3 pixels.
        if (originY < 0)
            MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 10,
                MainCanvas.frameCounter % 4, 2);
        if (r < cells.length - 1)
            MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 10,
                MainCanvas.screenHeight - 30 - MainCanvas.frameCounter % 4, 3);

        if (softKeys != null)
            MainCanvas.instance.drawTitleBar(g, softKeys[1], softKeys[3], false);
    }
}
