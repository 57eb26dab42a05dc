/*
 * Renders one menu or text panel and turns key and touch input into outgoing commands. Laid-out
 * MenuItem lines sit in a Vector: the first fixedCount are pinned, and the rest scroll in a window
 * from topIndex to bottomIndex inside a framed viewport. drawMenu recomputes bottomIndex,
 * drawnHeight, lineCount and listTop on each paint, and handleKey and handlePointer read them, so
 * input relies on an earlier paint. Chosen actions go out through MainCanvas.sendMessage or are
 * queued on MainCanvas.pendingEvents, and the view usually removes itself from the scene
 * controller's screen stack. In mode 5 the list is a chat log whose per-channel state lives in the
 * scene controller and is kept up to date by appendItems.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Modes 3 and 31 are selectable lists, 5 is the multi-channel chat log and 8 is a point-allocation
 * list with a value column. Modes 2 and 4 get extra handling in handleKey and handleCommand, and
 * mode 6 suppresses the scroll dots; every mode without its own branch scrolls by line or page in
 * handleKey's generic branch.
 */
public final class MenuView implements ChatHandler {
    /**
     * Holds MenuItem lines: indexes 0 to fixedCount-1 are pinned lines drawn above the list, and
     * the rest form the scrollable list.
     */
    Vector items;
    /**
     * Top pixel row of the list viewport; when a headerItem exists, drawMenu adds headerHeight to
     * it exactly once, guarded by offsetApplied.
     */
    int viewTop;
    /**
     * Bottom pixel row of the list viewport; a detail panel has it set from the screen height by
     * its parent before each draw.
     */
    int viewBottom;
    /**
     * Pixel height painted by the last drawMenu; handleKey divides it by MainCanvas.fontHeight to
     * get a page size in lines.
     */
    private int drawnHeight;
    /**
     * Running sum of every appended line's height; appendItems never lowers it, even when mode 5
     * trims old lines, and it is compared with the viewport height to decide whether scrolling is
     * allowed.
     */
    int totalHeight;
    /**
     * Index into items of the first scrollable line drawn; in mode 5 drawMenu overwrites it from
     * the scene controller's channel state on every paint.
     */
    int topIndex;
    /**
     * Index into items of the last line reached by the previous paint, used to tell whether more
     * lines lie below the window.
     */
    int bottomIndex;
    /**
     * Selection counted from the first scrollable line, so the selected item is
     * items[selectedIndex + fixedCount].
     */
    int selectedIndex;
    int width;
    /**
     * Number of pinned leading items; they are drawn first and the list window never starts before
     * them.
     */
    int fixedCount;
    /**
     * Read at indexes 0 to 3: [1] and [3] are the labels handed to drawTitleBar, and [0] and [2]
     * are appended to prefix as the commands for the left and right soft keys.
     */
    String[] softKeys;
    /**
     * Names used to build submenus: either all of them in order, or the ones picked by option
     * characters in selectItem, where 0-9 give indexes 0-9 and letters from 'a' give 10 upward, up
     * to index 35.
     */
    String[] subNames;
    int mode;
    /**
     * Prepended to outgoing commands; the empty default makes the concatenations below yield the
     * bare item value.
     */
    String prefix = "";
    /**
     * When non-null, drawn in a coloured strip just below viewBottom together with an animated
     * button icon.
     */
    String prompt;
    /**
     * Menu depth character: compared with 'a' before popping commands, and written as level+1 into
     * the "(g:" tag of submenu markup that selectItem builds.
     */
    char level;
    int originX;
    /**
     * Marks a server-selection list: selecting an item may start a login, and the back key pops
     * commands only once level is past 'a'.
     */
    boolean serverList;
    boolean locked;
    /**
     * Frame choice used by drawMenu: -1 draws no frame, -3 tiles "tou5" behind the list, 100 fills
     * a plain bordered rectangle, and any other value calls drawFrame.
     */
    int frameStyle;
    byte titleStyle;
    /**
     * Overlay menu drawn after this one; while set, handleKey and handlePointer send input to it
     * before anything else.
     */
    MenuView subMenu;
    /**
     * Largest visible line count seen by scrollMenu; it only grows, so paging keeps a stable step
     * once a full page has been shown.
     */
    private int pageStep;
    MenuItem headerItem;
    char alignChar;
    int headerHeight;
    /**
     * Guards the one-time shift of viewTop by headerHeight; without it each paint would push the
     * list further down.
     */
    private boolean offsetApplied;
    /**
     * True while appended lines are revealed one after another; the first key press only clears
     * it, so that key finishes the reveal instead of acting.
     */
    boolean typing = false;
    /**
     * Reveal animation flag: drawMenu shows scrollCount lines and adds one more per step until all
     * items are shown.
     */
    boolean scrolling = false;
    /**
     * Paint counter for the reveal animation; drawMenu advances a step once it reaches zero or
     * more, so a negative value delays the next step by that many paints.
     */
    int scrollTick = 2;
    int scrollCount;
    /**
     * Shared by all instances and loaded lazily on the first paint with a prompt; it is drawn only
     * from the following paint on.
     */
    private static EmojiSprite iconSprite;
    private String buttonKey;
    String touName;
    /**
     * Command sent when paging back past the first line, after which the view closes.
     */
    String backTarget;
    /**
     * Command sent when paging forward past the last line, after which the view closes.
     */
    String nextTarget;
    /**
     * Pool of unassigned points in mode 8; moving a counter up takes one from it and moving one
     * down gives one back.
     */
    int points;
    /**
     * Label shown before points at the bottom of the mode 8 screen; a default is filled in on
     * first paint when null.
     */
    String pointsLabel = null;
    boolean showArrows;
    /**
     * When 11, the '0' key selects the tenth item; otherwise '0' maps to index -1, which
     * selectItem rejects.
     */
    int nextNumber;
    /**
     * Loop passes counted in the last paint, used by handlePointer as the number of list rows to
     * hit-test below listTop.
     */
    private int lineCount;
    /**
     * Mode 5 items index of the oldest retained line in the current view; drawMenu shows the
     * upward dot while topIndex is past it.
     */
    private int firstIndex = 0;
    
    /**
     * Y of the tappable up and down scroll dots, reset to -1000 on each paint and set only when a
     * dot is drawn, so handlePointer hit-tests only visible dots.
     */
    private int upButtonY;
    private int downButtonY;
    /**
     * Y where scrollable rows begin in the last paint; handlePointer ignores list taps while it is
     * negative.
     */
    private int listTop;
    /**
     * Count of items trimmed from the front in mode 5. Line ids stored in the channel lists come
     * from itemCounter, and id - idOffset - 1 turns one back into a current items index: after 201
     * appends and one trim, id 201 maps to index 199, the last line.
     */
    private int idOffset;
    /**
     * Running 1-based id given to each appended line; it keeps growing after trimming, which is
     * why idOffset is needed.
     */
    private int itemCounter;
    
    /**
     * 构造函数
     */
    public MenuView(int type) {
        // The constructor argument becomes mode, which selects the drawing and key-handling
        // branches.
        this.mode = type;
        this.headerItem = null;
        this.alignChar = 'm';
        this.offsetApplied = false;
        // Leaves a 10-pixel margin on each side of the screen.
        this.width = MainCanvas.screenWidth - 20; // 减去左右边距
        this.touName = null;
        this.items = new Vector();
    }
    
    /**
     * 绘制菜单
     */
    public final void drawMenu(Graphics g) {
    	
        // In mode 5 the window comes from the scene controller, not from this view's own fields.
        // channelChar - 48 turns the digit character into an array index, '0' being the combined
        // view, while channelLineIds is indexed by channelChar - 49, so channel '1' uses slot 0.
        if (this.mode == 5) {
            // While picking a message, the window starts at the message selectionOffset positions
            // above the selected one, so the selection stays visible.
            if (MainCanvas.sceneController.selectingMessage) {
                if (MainCanvas.sceneController.channelMessageStarts[ChatScreen.channelChar - 48].size() > 0) {
                    // Keeps selectionOffset between 0 and the selected message's position, so the
                    // index used below is never negative.
                    if (MainCanvas.sceneController.selectionOffset < 0) {
                        MainCanvas.sceneController.selectionOffset = 0;
                    } else if (MainCanvas.sceneController.channelSelection[ChatScreen.channelChar - 48] < MainCanvas.sceneController.selectionOffset) {
                        MainCanvas.sceneController.selectionOffset = MainCanvas.sceneController.channelSelection[ChatScreen.channelChar - 48];
                    }
                    // Message start ids minus idOffset minus 1 give items indexes; for example id
                    // 57 with idOffset 10 gives index 46.
                    this.topIndex = ((Integer) MainCanvas.sceneController.channelMessageStarts[ChatScreen.channelChar - 48].
                    		elementAt(MainCanvas.sceneController.channelSelection[ChatScreen.channelChar - 48] -
                    				MainCanvas.sceneController.selectionOffset)).intValue() -
                    				this.idOffset - 1;
                    this.firstIndex = ((Integer) MainCanvas.sceneController.channelMessageStarts[ChatScreen.channelChar - 48].
                    		elementAt(MainCanvas.sceneController.channelFirstMessage[ChatScreen.channelChar - 48])).intValue() -
                    		this.idOffset - 1;
                } else {
                    this.topIndex = 0;
                    this.firstIndex = 0;
                }
            } else if (ChatScreen.channelChar > '0') {
                // In a single-channel view, channelScroll counts entries of that channel's line-id
                // list, which are then turned into items indexes.
                if (MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size() > 0) {
                    this.topIndex = ((Integer) MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].
                    		elementAt(MainCanvas.sceneController.channelScroll[ChatScreen.channelChar - 48])).intValue() - 
                    		this.idOffset - 1;
                    this.firstIndex = ((Integer) MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].elementAt(0)).intValue() - this.idOffset - 1;
                } else {
                    this.topIndex = 0;
                    this.firstIndex = 0;
                }
            } else {
                // In the combined view, channelScroll is already an items index and every retained
                // line counts, so the oldest is index 0.
                this.topIndex = MainCanvas.sceneController.channelScroll[ChatScreen.channelChar - 48];
                this.firstIndex = 0;
            }
        }
        
        // Only the mode 8 branch sets this, so the up-dot position below uses 0 in other modes.
        int fixedHeight = 0;
        
        if (this.touName != null) {
            // The background covers the whole screen and is drawn first so everything else paints
            // over it.
            MainCanvas.instance.drawTiledBackground(g, this.touName, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        
        if (this.headerItem != null) {
            // State 0 stops any line-by-line reveal on the header.
            this.headerItem.state = 0;
            if (!this.offsetApplied) {
                this.viewTop += this.headerHeight;
                this.offsetApplied = true;
            }
            
            // Resets the clip because earlier drawing, including a detail panel or subMenu of
            // another view, may have narrowed it.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            
            // 根据对齐方式计算绘制位置
            int itemX, actualWidth, backgroundX;
            
            // Works out header placement. With width 220 and a 100-pixel header, 'c' puts it at
            // originX + 60 over a 220-wide backing, 'l' at originX over 100, and 'r' at originX +
            // 120 over 100; other characters behave like 'c' without centring.
            switch (this.alignChar) {
                case 'c': // 居中
                    itemX = this.originX + (this.width - this.headerItem.width) / 2;
                    actualWidth = this.width;
                    backgroundX = this.originX;
                    break;
                case 'l': // 左对齐
                    itemX = this.originX;
                    actualWidth = this.headerItem.width;
                    backgroundX = this.originX;
                    break;
                case 'r': // 右对齐
                    itemX = this.originX + (this.width - this.headerItem.width);
                    actualWidth = this.headerItem.width;
                    backgroundX = this.originX + (this.width - this.headerItem.width);
                    break;
                default:
                	itemX = this.originX;
                    actualWidth = this.width;
                    backgroundX = this.originX;
                    break;
            }
            
            // 根据frameStyle决定是否绘制背景框
            if (this.frameStyle != -1 && this.frameStyle != -3) {
                MainCanvas.instance.drawFrame(g, backgroundX - 5, 
                                   this.viewTop - this.headerHeight - 4, 
                                   actualWidth + 10, 
                                   this.headerHeight);
            }
            
            // A header wider than the viewport is clamped to the full width and drawn from originX
            // with the flag set, the same flag list items get when their text overflows.
            if (this.headerItem.width > this.width) {
                this.headerItem.maxWidth = this.width;
                this.headerItem.draw(g, 0xFFFFFF, this.originX, this.viewTop - this.headerHeight, true);
            } else {
                this.headerItem.maxWidth = actualWidth;
                this.headerItem.draw(g, 0xFFFFFF, itemX, this.viewTop - this.headerHeight, false);
            }
            
            // The two arrows sway by up to 3 pixels with frameCounter; handlePointer treats
            // 30-by-35 areas above viewTop at each end as taps on them.
            if (this.showArrows) {
                MainCanvas.instance.drawArrow(g, this.originX + MainCanvas.frameCounter % 4, 
                                   this.viewTop - this.headerHeight, 0);
                MainCanvas.instance.drawArrow(g, this.originX + actualWidth - MainCanvas.frameCounter % 4 - 15, 
                                   this.viewTop - this.headerHeight, 1);
            }
        }
        
        // The list background spans the viewport plus 5 pixels on each side.
        if (this.frameStyle == 100) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0x584d1f);
            g.fillRect(this.originX - 5, this.viewTop - 2, this.width + 10, this.viewBottom - this.viewTop + 2);
            g.setColor(0xfefa99);
            g.drawRect(this.originX - 5, this.viewTop - 2, this.width + 10, this.viewBottom - this.viewTop + 2);
        } else if (this.frameStyle == -3) { // 0xFFFFFFFD=背景5
            MainCanvas.instance.drawTiledBackground(g, "tou5", this.originX, this.viewTop - 2, 
                                  this.width, 
                                  this.viewBottom - this.viewTop + 2);
        } else if (this.frameStyle != -1) { // 0xFFFFFFFF=无边框
            MainCanvas.instance.drawFrame(g, this.originX - 5, this.viewTop - 2, this.width + 10, 
                               this.viewBottom - this.viewTop + 4);
        }
        
        // Reset here and increased by each drawn line's height, so after the paint it holds the
        // height actually used.
        this.drawnHeight = 0;
        
        // Mode 8 draws each line with its text in the left three quarters and the numeric value in
        // the right quarter, plus the points total at the bottom of the screen.
        if (this.mode == 8) {
            g.setClip(this.originX, this.viewTop, this.width, this.viewBottom - this.viewTop);
            
            int startIdx;
            this.lineCount = 0;
            
            // Pinned lines are drawn first at the top of the viewport, with no selection
            // highlight.
            for (startIdx = 0; startIdx < this.fixedCount; startIdx++) {
                MenuItem item = (MenuItem) this.items.elementAt(startIdx);
                item.maxWidth = this.width;
                
                boolean isSelected = (startIdx == this.selectedIndex + this.fixedCount) && (this.mode == 3 || this.mode == 8);
                boolean needArrow = isSelected && item.width > this.width / 2;
                
                item.draw(g, 0, this.originX, this.viewTop + this.drawnHeight, needArrow);
                this.drawnHeight += item.height;
            }
            
            fixedHeight = this.drawnHeight;
            // Scrollable lines start at topIndex, but never before the last pinned line.
            startIdx = (startIdx < this.topIndex) ? this.topIndex : startIdx;
            this.listTop = this.viewTop + this.drawnHeight;
            
            // lineCount is incremented before the checks below, so a pass that stops at the end of
            // items or at a line that does not fit is still counted.
            while (this.drawnHeight < this.viewBottom - this.viewTop) {
                this.lineCount++;
                
                if (startIdx >= this.items.size()) {
                    break;
                }
                
                MenuItem item = (MenuItem) this.items.elementAt(startIdx);
                item.maxWidth = this.width;
                
                // A line that would cross viewBottom ends the page; partial lines are never drawn.
                if (this.viewTop + this.drawnHeight + item.height > this.viewBottom) {
                    break;
                }
                
                g.setClip(this.originX, this.viewTop, this.width, this.viewBottom - this.viewTop);
                
                
                // 检查是否被选中
                byte isSelected = 0;
                // The selected row gets a filled highlight, and its detail panel, if any, is drawn
                // pinned 28 pixels above the screen bottom.
                if (startIdx == this.selectedIndex + this.fixedCount) {
                    isSelected = 1;
                    g.setColor(0xa98ece);
                    g.fillRect(this.originX, this.viewTop + this.drawnHeight, this.width, item.height);
                    MenuView detail;
                    if ((detail = item.detailPanel) != null) {
                        detail.viewTop = MainCanvas.screenHeight - 28 - detail.totalHeight;
                        detail.viewBottom = MainCanvas.screenHeight - 28;
                        detail.drawMenu(g);
                        // The detail panel's drawMenu changed the clip, so it is restored before
                        // this row's text is drawn.
                        g.setClip(this.originX, this.viewTop, this.width, this.viewBottom - this.viewTop);
                    }
                }
                
                // 为数值留出右侧四分之一空间,左侧减去左边框
                int textMaxWidth = (this.width * 3 / 4) - 12;
                // Overrides the full width set a few lines earlier, so the text wraps or clips
                // before the value column.
                item.maxWidth = textMaxWidth;
                
                // 绘制项目文本
                int itemY = this.viewTop + this.drawnHeight;  // 保存项目的Y坐标
                item.draw(g, 0, this.originX, this.viewTop + this.drawnHeight, isSelected == 1);
                this.drawnHeight += item.height;
                
                // 在右侧四分之一区域绘制数值
                g.setColor(0x000000);
                // The value is drawn at x = width*3/4 without originX, one pixel down and right in
                // black, then in white, and vertically centred in the row using fontHeight.
                g.drawString(item.value, this.width * 3 / 4 + 1, itemY + item.height / 2 - MainCanvas.fontHeight / 2 + 1, Graphics.TOP | Graphics.LEFT); // 阴影
                g.setColor(0xffffff);
                g.drawString(item.value, this.width * 3 / 4, itemY + item.height / 2 - MainCanvas.fontHeight / 2, Graphics.TOP | Graphics.LEFT); // 前景
                
                // 可调整的数值项绘制增减图标
                if (item.hasCounter) {
                    // Icon 43 appears only when the item has points to take back, and icon 44 only
                    // while the pool still has points; handlePointer maps taps at these same
                    // offsets to keys 4 and 6.
                    if (item.count > 0) {
                        MainCanvas.instance.drawIcon(g, this.width * 3 / 4 + 15, itemY + item.height / 2 - 9, 43);
                    }
                    if (this.points > 0) {
                        MainCanvas.instance.drawIcon(g, this.width * 3 / 4 + 30, itemY + item.height / 2 - 9, 44);
                    }
                }
                
                this.bottomIndex = startIdx;
                startIdx++;
            }
            
            // Clip is reset so the total can be drawn at the very bottom of the screen, outside
            // the viewport.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (this.pointsLabel == null) {
                this.pointsLabel = "\u70b9\u6570: ";
            }
            g.setColor(0x000000);
            g.drawString(new StringBuffer().append(this.pointsLabel).append(this.points).toString(), 
                MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER); // 阴影
            g.setColor(0xffffff);
            g.drawString(new StringBuffer().append(this.pointsLabel).append(this.points).toString(), 
                MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER); // 前景
        } else if (this.scrolling) {
            this.scrollTick++;
            if (this.scrollTick >= 0) {
                if (this.scrollCount < this.items.size()) {
                    if (this.drawnHeight <= this.viewBottom - this.viewTop) {
                        this.scrollCount++;
                    }
                } else {
                    this.scrolling = false;
                }
                // Resetting to 0 means the next paint's increment gives 1, which passes the >= 0
                // check again.
                this.scrollTick = 0;
            }
            
            for (int idx = 0; idx < this.scrollCount; idx++) {
                MenuItem item = (MenuItem) this.items.elementAt(idx);
                // Revealed lines are forced into full display, so they appear whole rather than
                // being typed out.
                item.state = 1;
                item.shownCells = 1000;
                item.maxWidth = this.width;
                
                // The animation stops at the first line that would overflow the viewport even if
                // scrollCount is larger.
                if (this.drawnHeight + item.height > this.viewBottom - this.viewTop) {
                    break;
                }
                
                boolean isSelected = (idx == this.selectedIndex + this.fixedCount) && (this.mode == 3 || this.mode == 8);
                boolean needArrow = isSelected && item.width > this.width;
                
                item.draw(g, 0, this.originX, this.viewTop + this.drawnHeight, needArrow);
                this.drawnHeight += item.height;
            }
            
            // Treats the whole list as shown, so the scroll dots are not drawn for this state.
            this.bottomIndex = this.items.size() - 1;
        } else {
            // -1000 marks the list start as unknown while the pinned lines are drawn, so a touch
            // cannot hit stale row positions.
            this.listTop = -1000;
            
            int idx;
            for (idx = 0; idx < this.fixedCount; idx++) {
                MenuItem item = (MenuItem) this.items.elementAt(idx);
                g.setClip(this.originX, this.viewTop, this.width, this.viewBottom - this.viewTop);
                // Pinned lines in this branch are drawn with colour 0xFFFFFF, unlike the list rows
                // below.
                item.draw(g, 0xFFFFFF, this.originX, this.viewTop + this.drawnHeight, false);
                this.drawnHeight += item.height;
            }
            
            this.listTop = this.viewTop + this.drawnHeight;
            // Same start rule as mode 8: topIndex, but not inside the pinned lines.
            int startIdx = (idx < this.topIndex) ? this.topIndex : idx;
            boolean anyTyping = false;
            this.lineCount = 0;
            boolean reachedEnd = false;
            byte hasUnread = 0;
            
            // Unlike mode 8, this loop continues while drawnHeight equals the viewport height, so
            // it always makes one more pass that ends at the fit check or the end of items.
            while (this.drawnHeight <= this.viewBottom - this.viewTop) {
                // Running out of items is recorded so lineCount is not reduced below; stopping for
                // lack of space removes the count of the line that was not drawn.
                if (startIdx == this.items.size()) {
                    reachedEnd = true;
                    break;
                }
                
                this.lineCount++;
                MenuItem item = (MenuItem) this.items.elementAt(startIdx);
                
                // Outside a reveal every line is reset to state 0, so all of it shows at once.
                if (!this.typing) {
                    item.state = 0;
                }
                
                // Line-by-line reveal: state 1 is the line being revealed and state 2 a queued
                // line. The first queued line met while no line is active becomes active, so lines
                // appear one after another in list order.
                if (item.state == 1) {
                    anyTyping = true;
                }
                
                if (item.state == 2 && !anyTyping) {
                    item.state = 1;
                    anyTyping = true;
                }
                
                // As in mode 8, the first line that would cross viewBottom ends the page.
                if (this.viewTop + this.drawnHeight + item.height > this.viewBottom) {
                    break;
                }
                
                g.setClip(this.originX, this.viewTop, this.width, this.viewBottom - this.viewTop);
                
                // Selection highlight for the selectable modes; the index test compares the
                // absolute items index with selectedIndex + fixedCount.
                if (startIdx == this.selectedIndex + this.fixedCount && (this.mode == 3 || this.mode == 31 || this.mode == 8)) {
                    g.setColor(0xa98ece);
                    g.fillRect(this.originX, this.viewTop + this.drawnHeight, this.width, item.height);
                }
                
                item.maxWidth = this.width;
                
                // In mode 5 only lines of the current channel, or every line in the combined '0'
                // view, are drawn; other modes draw every line.
                if ((item.channel == ChatScreen.channelChar || ChatScreen.channelChar == '0') && this.mode == 5 || this.mode != 5) {
                    // While a message is being picked, rows of the selected message get a
                    // full-width blue band. In a single channel this is matched through channelPos
                    // and channelSelection of that channel, and in the combined view through
                    // globalPos and channelSelection[0].
                    if (MainCanvas.sceneController.channelSelection != null && this.mode == 5 && ((ChatScreen.channelChar > '0' && item.channelPos == MainCanvas.sceneController.channelSelection[item.channel - 48]) || (ChatScreen.channelChar == '0' && item.globalPos == MainCanvas.sceneController.channelSelection[0])) && MainCanvas.sceneController.selectingMessage) {
                        g.setColor(0x21849c);
                        g.fillRect(this.originX, this.viewTop + this.drawnHeight, MainCanvas.screenWidth, item.height);
                        // hasUnread records that the selected message was found in this paint;
                        // when it was not, selectionOffset is reduced after the loop.
                        hasUnread = 1;
                    }
                    
                    // While picking, lines with a negative channelPos are neither drawn nor given
                    // height, so only numbered messages take up rows.
                    if ((MainCanvas.sceneController.selectingMessage && item.channelPos >= 0) || !MainCanvas.sceneController.selectingMessage || this.mode != 5) {
                        boolean isSelected = (startIdx == this.selectedIndex + this.fixedCount) && (this.mode == 3 || this.mode == 8);
                        boolean needArrow = isSelected && item.width > item.maxWidth;
                        
                        item.draw(g, 0, this.originX, this.viewTop + this.drawnHeight, needArrow);
                        this.drawnHeight += item.height;
                    }
                }
                
                // bottomIndex advances even for lines skipped by the channel filter, so it marks
                // how far the scan reached, not just the last drawn row.
                this.bottomIndex = startIdx;
                startIdx++;
            }
            
            // If the selected message was not visible, shrinking selectionOffset moves the window
            // start toward it on the next paint, one message per paint, never below 0.
            if (this.mode == 5 && MainCanvas.sceneController.selectingMessage && hasUnread == 0) {
                MainCanvas.sceneController.selectionOffset--;
                if (MainCanvas.sceneController.selectionOffset < 0) {
                    MainCanvas.sceneController.selectionOffset = 0;
                }
            }
            
            if (!reachedEnd) {
                this.lineCount--;
            }
            // Once no line is active or queued, the reveal is over and key presses act normally
            // again.
            if (!anyTyping) {
                this.typing = false;
            }
        }
        
        // The prompt strip sits right below viewBottom and is one font line tall, inside a frame 6
        // pixels taller.
        if (this.prompt != null) {
            MainCanvas.instance.drawFrame(g, this.originX - 5, this.viewBottom - 1, this.width + 10, MainCanvas.fontHeight + 6);
            g.setColor(0xd85f7e);
            g.fillRect(this.originX, this.viewBottom + 2, this.width, MainCanvas.fontHeight);
            g.setColor(0xFFFFFF);
            g.drawString(this.prompt, MainCanvas.screenWidth / 2, this.viewBottom + 2, Graphics.HCENTER | Graphics.TOP);
            
            // The icon key comes from the stored record "button", falling back to "15" when that
            // is missing or empty.
            this.buttonKey = MainCanvas.getRecord("button");
            if (this.buttonKey == null || "".equals(this.buttonKey)) {
                this.buttonKey = "15";
            }
            
            // On the first paint with a prompt the sprite is only loaded; from the next paint it
            // is animated with frameCounter near the right end of the strip.
            if (iconSprite == null) {
                iconSprite = GameChannel.getImage(this.buttonKey);
            } else {
                iconSprite.drawFrame(g, MainCanvas.screenWidth - 33, this.viewBottom + 2 + 12, 
                    0, MainCanvas.frameCounter);
            }
        }
        
        // 初始化两个按钮位置为不可见
        this.upButtonY = -1000;
        // Both dots start hidden on every paint; handlePointer checks for a value >= 0, so a dot
        // that is not drawn cannot be tapped.
        this.downButtonY = -1000;
        
        // Dots appear only when content is taller than the viewport, never in mode 6 and never
        // during the reveal animation.
        if (this.totalHeight > this.viewBottom - this.viewTop && this.mode != 6) {
            int dotOffset = MainCanvas.frameCounter % 4;
            
            if (!this.scrolling) {
                // Lines above exist when the window starts after the pinned lines; the up dot sits
                // just under the mode 8 pinned block, which is 0 pixels tall in other modes.
                if (this.topIndex > this.fixedCount) {
                    // 上方还有内容,设置上按钮位置
                    this.upButtonY = this.viewTop + fixedHeight - dotOffset + 3;
                    MainCanvas.instance.drawDot(g, this.width, this.upButtonY, 2);
                }
                
                // The down dot shows while the last line reached is not the last item.
                if (this.bottomIndex < this.items.size() - 1) {
                    // 下方还有内容,设置下按钮位置
                    this.downButtonY = this.viewBottom - 12 + dotOffset;
                    MainCanvas.instance.drawDot(g, this.width, this.downButtonY, 3);
                }
            }
        }
        
        // Mode 5 also draws its own dots at the right edge of the screen, based on the oldest
        // retained line and the newest line of the current channel.
        if (this.mode == 5) {
            if (this.topIndex > this.firstIndex) {
                MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 20, 10 - MainCanvas.frameCounter % 4, 2);
            }
            int channelIdx = ChatScreen.channelChar - 48;
            if (channelIdx > 0) {
                // In a single-channel view, more lines exist below only if the channel's newest
                // line id, turned into an items index, lies past bottomIndex.
                if (MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size() > 0 && this.bottomIndex < ((Integer) MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].
                        elementAt(MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size() - 1)).intValue() - this.idOffset - 1) {
                    MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 10 + MainCanvas.frameCounter % 4, 3);
                }
            } else if (this.bottomIndex < this.items.size() - 1) {
                MainCanvas.instance.drawDot(g, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 10 + MainCanvas.frameCounter % 4, 3);
            }
        }
        
        if (this.softKeys != null) {
            // Title bar labels come from softKeys[1] and [3]; titleStyle 2 sets its flag.
            MainCanvas.instance.drawTitleBar(g, this.softKeys[1], this.softKeys[3], this.titleStyle == 2);
        }
        
        if (this.subMenu != null) {
            // Drawn last so the overlay appears on top of this menu.
            this.subMenu.drawMenu(g);
        }
    }
    
    /**
     * 处理按键输入
     */
    public final int handleKey(int keyCode) {
        // 非模式8时清除按住状态
        if (this.mode != 8) {
            // moveSelection treats these held flags as left and right presses, so they are cleared
            // outside mode 8.
            MainCanvas.leftHeld = false;
            MainCanvas.rightHeld = false;
        }
        
        // -1000 is passed through unchanged as its own game action, so callers can feed a no-key
        // value without asking the canvas to map it.
        int gameAction = (keyCode == -1000) ? -1000 : MainCanvas.instance.getGameAction(keyCode);
        
        // 检查文字是否正在逐字显示
        if (this.typing) {
            this.typing = false;
            return -1000;
        }
        
        if (this.scrolling) {
            this.scrolling = false;
            return -1000;
        }
        
        // An open subMenu gets the keys first: the right soft key (-7) closes only the overlay,
        // while the left soft key (-6) or FIRE sends a command and closes this view.
        if (this.subMenu != null) {
            // 子菜单模式
            if (keyCode == -7) {
                this.subMenu = null;
            } else if (keyCode == -6 || gameAction == Canvas.FIRE) {
                // The command is prefix, then the selected main item's value in mode 3, then the
                // chosen subitem's value. With prefix "x " and values "7" and " a", "x 7 a" is
                // sent.
                String cmd = this.prefix;
                String sendCmd = null;
                
                if (this.mode == 3) {
                    MenuItem item = (MenuItem) this.items.elementAt(this.selectedIndex + this.fixedCount);
                    cmd = new StringBuffer().append(cmd).append(item.value).toString();
                }
                
                MenuItem subItem = (MenuItem) this.subMenu.items.elementAt(
                    this.subMenu.selectedIndex + this.subMenu.fixedCount);
                // The expanded text is stored back into the subitem, so the "mps" substitution
                // stays in place afterwards.
                subItem.value = expandSubstitutions(subItem.value);
                
                sendCmd = new StringBuffer().append(cmd).append(subItem.value).toString();
                MainCanvas.sendMessage(sendCmd);
                
                this.subMenu = null;
                MainCanvas.sceneController.waiting = false;
                MainCanvas.sceneController.screenStack.removeElement(this);
            } else {
                this.scrollMenu(this.subMenu, gameAction);
            }
        } else if (this.mode == 8) {
            // 模式8处理
            if (keyCode == -7) {
                if (this.level > 0) {
                    popCommand(this, this.level);
                }
                MainCanvas.sendMessage("cl");
                MainCanvas.sceneController.screenStack.removeElement(this);
                MainCanvas.sceneController.waiting = false;
            } else if (keyCode == -6) {
                // The left soft key commits every scrollable item's count in order, each followed
                // by a comma; with counts 2, 0 and 3 this sends prefix + " 2,0,3,".
                String cmd = new StringBuffer().append(this.prefix).append(" ").toString();
                
                for (int i = this.fixedCount; i < this.items.size(); i++) {
                    MenuItem item = (MenuItem) this.items.elementAt(i);
                    cmd = new StringBuffer().append(cmd).append(item.count).append(",").toString();
                }
                
                System.out.println(cmd);
                MainCanvas.sendMessage(cmd);
                MainCanvas.sceneController.screenStack.removeElement(this);
                MainCanvas.sceneController.waiting = false;
            } else {
                // Any other key goes to moveSelection, which moves the selection or shifts a point
                // between the pool and the selected item.
                MenuItem currentItem = (MenuItem) this.items.elementAt(this.selectedIndex + this.fixedCount);
                this.moveSelection(gameAction, currentItem);
            }
        } else if (this.mode == 3 || this.mode == 31) {
            // 模式3或31处理
            if (keyCode == -7) {
                // Back pops the command stack only when the list is not locked and is either not a
                // server list or is one past level 'a'; the view closes either way.
                if (!this.locked && (!this.serverList || (this.serverList && this.level > 'a'))) {
                    MenuView.popCommand(this, this.level);
                    MainCanvas.sceneController.screenStack.removeElement(this);
                } else {
                	MainCanvas.sceneController.screenStack.removeElement(this);
                }
            } else if (keyCode >= '0' && keyCode <= '9') {
            	// Digits '1' to '9' pick indexes 0 to 8. '0' picks index 9 only when nextNumber is
            	// 11, otherwise it yields -1, which selectItem ignores.
            	int selIdx = 0;
                if (this.nextNumber == 11 && keyCode == '0') {
                    selIdx = 9; // 0键选择第10项
                } else {
                	selIdx = keyCode - '1';
                }
                selectItem(selIdx);
            } else if (keyCode == -6 || gameAction == Canvas.FIRE) {
                // A locked list also resets ConnectionMenu.screenMode to 0 and sets
                // MainCanvas.loadingTicks to 60 before the selection is acted on.
                if (this.locked) {
                    ConnectionMenu.screenMode = 0;
                    MainCanvas.loadingTicks = 60;
                }
                this.selectItem(this.selectedIndex);
            } else {
                // Arrow keys either move the selection or page the list.
                this.scrollMenu(this, gameAction);
            }
        } else if (this.mode == 5) {
        	// 模式5 - 频道模式处理
            int channelIdx = ChatScreen.channelChar - 48; // 频道索引
            
            if (keyCode == Canvas.KEY_NUM0) {  // 0键 - 切换频道
                // 切换到下一个频道
                if (ChatScreen.channelChar < (char)(MainCanvas.sceneController.channelNames.length - 1 + '0')) {
                	ChatScreen.channelChar++;
                } else {
                	ChatScreen.channelChar = '0';
                }
                
                // 显示频道切换提示
                MainCanvas.sceneController.notice = new MenuItem();
                MainCanvas.sceneController.notice.maxWidth = MainCanvas.screenWidth;
                MainCanvas.sceneController.notice.layout(
                    new StringBuffer().append("<")
                        .append(MainCanvas.sceneController.channelNames[ChatScreen.channelChar - 48])
                        .append(">")
                        .append("按左右翻页,按0换频道")
                        .toString(),
                    0, 1000, '1', '1'
                );
                
            } else if (keyCode == -7 || keyCode == Canvas.KEY_POUND) {  // 返回键或#键
                // 关闭频道
                MainCanvas.sceneController.screenStack.removeElement(this);
                MainCanvas.sceneController.mode = 0;
            }
            
            // 如果正在挑选消息（7键）
            if (MainCanvas.sceneController.selectingMessage) {
                // Up moves the pick one message back, clamped to the oldest retained message, and
                // lowers selectionOffset so the window follows.
                if (gameAction == Canvas.UP) {  // 上键 - 上一条
                    MainCanvas.sceneController.selectionOffset--;
                    if (MainCanvas.sceneController.selectionOffset < 0) {
                        MainCanvas.sceneController.selectionOffset = 0;
                    }
                    MainCanvas.sceneController.channelSelection[channelIdx]--;
                    if (MainCanvas.sceneController.channelSelection[channelIdx] < MainCanvas.sceneController.channelFirstMessage[channelIdx]) {
                        MainCanvas.sceneController.channelSelection[channelIdx] = MainCanvas.sceneController.channelFirstMessage[channelIdx];
                    }
                } else if (gameAction == Canvas.DOWN) {  
                    MainCanvas.sceneController.channelSelection[channelIdx]++;
                    MainCanvas.sceneController.selectionOffset++;
                    if (MainCanvas.sceneController.channelSelection[channelIdx] == MainCanvas.sceneController.channelCounts[channelIdx] - 1) {
                    	MainCanvas.sceneController.selectionOffset -= 2;
                    } else if (MainCanvas.sceneController.channelSelection[channelIdx] > MainCanvas.sceneController.channelCounts[channelIdx] - 1) {
                    	MainCanvas.sceneController.channelSelection[channelIdx] = MainCanvas.sceneController.channelCounts[channelIdx] - 1;
                    	MainCanvas.sceneController.selectionOffset--;
                    	return -1000;
                    }
                    
                } else if (gameAction != Canvas.FIRE && keyCode != -6) {
                    // Left and right jump five messages, clamped to the retained range, and reset
                    // selectionOffset so the picked message becomes the window's first line.
                    if (gameAction == Canvas.LEFT) {  // 左键 - 后退5条
                        MainCanvas.sceneController.channelSelection[channelIdx] -= 5;
                        MainCanvas.sceneController.selectionOffset = 0;
                        if (MainCanvas.sceneController.channelSelection[channelIdx] < MainCanvas.sceneController.channelFirstMessage[channelIdx]) {
                            MainCanvas.sceneController.channelSelection[channelIdx] = MainCanvas.sceneController.channelFirstMessage[channelIdx];
                        }
                    } else if (gameAction == Canvas.RIGHT) {  // 右键 - 前进5条
                        MainCanvas.sceneController.channelSelection[channelIdx] += 5;
                        MainCanvas.sceneController.selectionOffset = 0;
                        if (MainCanvas.sceneController.channelSelection[channelIdx] > MainCanvas.sceneController.channelCounts[channelIdx] - 1) {
                            MainCanvas.sceneController.channelSelection[channelIdx] = MainCanvas.sceneController.channelCounts[channelIdx] - 1;
                        }
                    }
                } else {  // 确认
                    // FIRE or the left soft key opens an action menu for the picked message.
                    // appendItems stored its sender as "id<tab>name" under the key "<channel>
                    // <position>".
                    char channel = ChatScreen.channelChar;
                    String cmd = "<menu(tou:5)>请选择操作";
                    String key = new StringBuffer().append(channel).append(" ")
                    		.append(MainCanvas.sceneController.channelSelection[channel - 48]).toString();
                    
                    String value = (String) MainCanvas.sceneController.messageSenders.get(key);
                    
                    String userId = null;
                    String userName = null;
                    
                    if (value != null) {
                        int tabIndex = value.indexOf("\t");
                        if (tabIndex >= 0) {
                            userId = value.substring(0, tabIndex);
                            userName = value.substring(tabIndex + 1);
                        }
                        
                        // appendItems stores "a" when the id or name is unknown, so those options
                        // are left out for such senders.
                        if (!"a".equals(userName)) {
                            cmd = new StringBuffer().append(cmd).append("|[\u001b<input(box)(t:你要对")
                                   .append(userName).append("悄悄说什么？)(x:chatfb 1 ")
                                   .append(userName).append(" )>请输入对话内容：").append("]")
                                   .append("发悄悄话给").append(userName)
                                   .append("|[chatfb 2 ").append(userName).append("]")
                                   .append("加")
                                   .append(userName).append("为好友").toString();
                        }
                        
                        if (!"a".equals(userId)) {
                            cmd = new StringBuffer().append(cmd).append("|[chatfb 3 ")
                                   .append(userId).append("]查看物品").toString();
                        }
                        
                        if (cmd != null) {
                        	// The markup is queued on pendingEvents rather than sent, so it is
                        	// presumably handled later as a new menu.
                        	MainCanvas.pendingEvents.addElement(cmd);
                        }
                    }
                }
            } else { // 未挑选消息时的翻页
                if (gameAction == Canvas.UP) {  // 上键
                    // Scrolling up is allowed only when the content is taller than the viewport
                    // and the channel scroll is above 0.
                    if (this.totalHeight > this.viewBottom - this.viewTop && MainCanvas.sceneController.channelScroll[channelIdx] > 0) {
                    	MainCanvas.sceneController.channelScroll[channelIdx]--;
                    }
                } else if (gameAction == Canvas.DOWN) {  // 下键
                    // In a single channel, scrolling down is allowed only while that channel's
                    // newest line lies past the last line reached.
                    if (channelIdx > 0) {
                        if (MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size() > 0 && 
                            this.bottomIndex < ((Integer) MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].
                                elementAt(MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size() - 1)).intValue() - 
                            this.idOffset - 1) {
                        	MainCanvas.sceneController.channelScroll[channelIdx]++;
                        }
                    } else if (this.bottomIndex < this.items.size() - 1) {
                    	MainCanvas.sceneController.channelScroll[channelIdx]++;
                    }
                } else if (gameAction == Canvas.LEFT) {  // 左键 - 上一页
                	// Left pages back by the number of font lines drawn last time; with
                	// drawnHeight 160 and fontHeight 16, that is 10 lines, floored at 0.
                	MainCanvas.sceneController.channelScroll[channelIdx] -= this.drawnHeight / MainCanvas.fontHeight;
                    if (MainCanvas.sceneController.channelScroll[channelIdx] < 0) {
                    	MainCanvas.sceneController.channelScroll[channelIdx] = 0;
                    }
                } else if (gameAction == Canvas.RIGHT) {  // 右键 - 下一页
                    if (ChatScreen.channelChar > '0') {
                        int listSize = MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size();
                        if (listSize == 0) {
                            return -1000;
                        }
                        if (this.bottomIndex < ((Integer) MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].
                                elementAt(MainCanvas.sceneController.channelLineIds[ChatScreen.channelChar - 49].size() - 1)).intValue() - 
                            this.idOffset - 1) {
                        	// Right pages forward by one screen of lines but no further than
                        	// listSize - page + 1; with 40 lines and a 10-line page the scroll
                        	// stops at 31.
                        	MainCanvas.sceneController.channelScroll[channelIdx] += this.drawnHeight / MainCanvas.fontHeight;
                            if (MainCanvas.sceneController.channelScroll[channelIdx] > listSize - this.drawnHeight / MainCanvas.fontHeight) {
                            	MainCanvas.sceneController.channelScroll[channelIdx] = listSize - this.drawnHeight / MainCanvas.fontHeight + 1;
                            }
                        }
                    } else if (this.bottomIndex < this.items.size() - 1) {
                    	// In the combined view the next page starts just after the last line
                    	// reached, clamped the same way against items.size().
                    	MainCanvas.sceneController.channelScroll[channelIdx] = this.bottomIndex + 1;
                        if (MainCanvas.sceneController.channelScroll[channelIdx] > this.items.size() - this.drawnHeight / MainCanvas.fontHeight) {
                        	MainCanvas.sceneController.channelScroll[channelIdx] = this.items.size() - this.drawnHeight / MainCanvas.fontHeight + 1;
                        }
                    }
                }
            }
        } else if (gameAction == Canvas.UP) {  
            // The generic modes scroll one line at a time, only when the content is taller than
            // the viewport and more lines remain in that direction.
            if (this.totalHeight > this.viewBottom - this.viewTop && 
                this.topIndex > 0) {
                this.topIndex--;
            }
        } else if (gameAction == Canvas.DOWN) { 
            if (this.totalHeight > this.viewBottom - this.viewTop && 
                this.bottomIndex < this.items.size() - 1) {
                this.topIndex++;
            }
        } else if (gameAction == Canvas.LEFT) {  
            if (this.topIndex > 0) {
                this.bottomIndex = this.topIndex - 1;
                int heightSum = 0;
                
                // 向上累加高度,找到上一页的起始项
                do {
                    if (this.bottomIndex < 0) {
                        return -1000;
                    }
                    
                    MenuItem item = (MenuItem) this.items.elementAt(this.bottomIndex);
                    heightSum += item.height;
                    
                    if (heightSum > this.viewBottom - this.viewTop) {
                        this.topIndex = this.bottomIndex + 1;
                        return -1000;
                    }
                    this.bottomIndex--;
                } while (this.bottomIndex >= 0);
                
                // Everything above fits on one screen, so the list returns to its start.
                this.topIndex = 0;
                return -1000;
            } else if (this.backTarget != null) {
                // At the top the back target is sent once, cleared and the view closed.
                MainCanvas.sendMessage(this.backTarget);
                this.backTarget = null;
                MainCanvas.sceneController.screenStack.removeElement(this);
                MainCanvas.sceneController.waiting = false;
            }
        } else if (gameAction == Canvas.RIGHT) {  // 右键
            if (this.bottomIndex < this.items.size() - 1) {
                // Right starts the next page right after the last line reached, clamped to size -
                // page + 1; with 50 items and 10-line pages, topIndex stops at 41.
                this.topIndex = this.bottomIndex + 1;
                if (this.topIndex > this.items.size() - this.drawnHeight / MainCanvas.fontHeight) {
                    this.topIndex = this.items.size() - this.drawnHeight / MainCanvas.fontHeight + 1;
                }
            } else if (this.nextTarget != null) {
                MainCanvas.sendMessage(this.nextTarget);
                this.backTarget = null;
                MainCanvas.sceneController.screenStack.removeElement(this);
                MainCanvas.sceneController.waiting = false;
            }
        } else if (this.softKeys == null && this.mode == 2) {
            // In mode 2 without soft keys, any key other than the four directions closes the view,
            // popping the command stack first when a level is set.
            if (this.level > 0) {
                MenuView.popCommand(this, this.level);
            }
            MainCanvas.sceneController.screenStack.removeElement(this);
            MainCanvas.sceneController.waiting = false;
        } else if (this.softKeys != null) {
            if (this.softKeys[1] != null && keyCode == -6) {  // 0xFFFFFFFA=左软键
                if (this.subNames != null) {
                    // With subNames, the left soft key opens a submenu of all of them instead of
                    // sending softKeys[0].
                    this.subMenu = MainCanvas.sceneController.parseListPanel(this.buildMenuText(), false);
                } else {
                    this.handleCommand(new StringBuffer().append(this.prefix).append(this.softKeys[0]).toString());
                }
            } else if (this.softKeys[3] != null && keyCode == -7) {  // 0xFFFFFFF9=右软键
                this.handleCommand(new StringBuffer().append(this.prefix).append(this.softKeys[2]).toString());
            }
        }
        
        return -1000;
    }
    
    
    /**
     * 处理触摸输入
     */
    public final int[] handlePointer(int[] point) {
    	
    	// A non-null point is a tap; null means a hold poll that reads MainCanvas.pointerHeldPos
    	// and holdTicks. Taps are turned into handleKey calls, and the method returns the point
    	// only for a mode 8 row tap that reached its value column, otherwise null.
    	if (point != null) {
            // 检查点击返回箭头
            if (this.showArrows && MainCanvas.isInRect(point, this.originX, this.viewTop - 35, 30, 35)) {
                if (this.backTarget != null) {
                    MainCanvas.sendMessage(this.backTarget);
                    this.backTarget = null;
                    MainCanvas.sceneController.screenStack.removeElement(this);
                    MainCanvas.sceneController.waiting = false;
                }
                return null;
            }
            if (this.showArrows && MainCanvas.isInRect(point, this.originX + this.width - 30, this.viewTop - 35, 30, 35)) {
                if (this.nextTarget != null) {
                    MainCanvas.sendMessage(this.nextTarget);
                    this.backTarget = null;
                    MainCanvas.sceneController.screenStack.removeElement(this);
                    MainCanvas.sceneController.waiting = false;
                }
                return null;
            }
            // The soft-key areas act as the left and right soft keys except in mode 5, which has
            // no soft keys; clearing pointerHeldPos stops the same touch from also counting as a
            // hold.
            if (MainCanvas.isInLeftButton(point) && this.mode != 5) {
                // 点击左软键
                MainCanvas.pointerHeldPos = null;
                handleKey(-6);
                return null;
            }
            if (MainCanvas.isInRightButton(point) && this.mode != 5) {
                // 点击右软键
                MainCanvas.pointerHeldPos = null;
                handleKey(-7);  // 0xFFFFFFF9=右软键/返回键
                return null;
            }
            // The scroll dots are hit-tested at a fixed x of 200 with a 40-pixel-wide area, and a
            // tap pages (LEFT or RIGHT) rather than scrolling a single line.
            if (this.upButtonY >= 0 && MainCanvas.isInRect(point, 200, this.upButtonY - 10, 40, 28)) {
                // 点击上按钮
                handleKey(MainCanvas.instance.getKeyCode(Canvas.LEFT));
                MainCanvas.pointerHeldPos = null;
                return null;
            }
            if (this.downButtonY >= 0 && MainCanvas.isInRect(point, 200, this.downButtonY - 10, 40, 38)) {
                // 点击下按钮
                handleKey(MainCanvas.instance.getKeyCode(Canvas.RIGHT));
                MainCanvas.pointerHeldPos = null;
                return null;
            }
            // In mode 2 any other tap is forwarded as the '5' key.
            if (this.mode == 2 && this.subMenu == null) {
                handleKey(Canvas.KEY_NUM5);  // '5'键
                return null;
            }
            if ((this.mode == 3 || this.mode == 31 || this.mode == 8) && this.listTop >= 0 && this.subMenu == null) {
            	// 统一处理模式3、31和8的点击逻辑
                int drawOffset = 0;
                
                // 确定绘制偏移量
                int indexShift = (this.fixedCount == this.topIndex) ? this.fixedCount : 2 * this.fixedCount - this.topIndex;
                
                // 遍历可见的列表项
                for (int i = this.fixedCount; i < this.fixedCount + this.lineCount; i++) {
                    MenuItem item = (MenuItem) this.items.elementAt(i);
                    
                    if (MainCanvas.isInRect(point, 0, this.listTop + drawOffset, MainCanvas.screenWidth, item.height)) {
                        // The first tap on a row only selects it; a tap on the row already
                        // selected acts on it.
                        if (this.selectedIndex != i - indexShift) {
                            this.selectedIndex = i - indexShift;
                            return null;
                        }
                        if (this.mode != 8) {
                            handleKey(-6);  // 0xFFFFFFFA = 左软键
                            return null;
                        }
                        // 模式8: 检查是否点击了增减按钮
                        if (MainCanvas.isInRect(MainCanvas.pointerPos, 
                            this.width * 3 / 4 + 15, this.listTop + drawOffset, 
                            15, 15)) {
                            handleKey(Canvas.KEY_NUM4); // '4'
                        } else if (MainCanvas.isInRect(MainCanvas.pointerPos, 
                            this.width * 3 / 4 + 30, this.listTop + drawOffset, 
                            15, 15)) {
                            handleKey(Canvas.KEY_NUM6); // '6'
                        }
                        return point;
                    }
                    
                    drawOffset += item.height;
                }
            } else if (this.subMenu != null) {
                // 子菜单点击
                int drawOffset = 0;
                
                // Subitems are matched from the subMenu's own listTop, with the same
                // select-then-activate two-tap rule.
                for (int i = 0; i < this.subMenu.items.size(); i++) {
                    MenuItem item = (MenuItem) this.subMenu.items.elementAt(i);
                    
                    if (MainCanvas.isInRect(point, 0, this.subMenu.listTop + drawOffset, 
                            this.subMenu.width, item.height)) {
                        if (this.subMenu.selectedIndex != i) {
                            this.subMenu.selectedIndex = i;
                        } else {
                            handleKey(-6);
                        }
                        return null;
                    }
                    
                    drawOffset += item.height;
                }
            }
            
            // Taps not claimed above go to MainCanvas.handleMenuTap; null is returned either way.
            if (MainCanvas.handleMenuTap(this)) {
                return null;
            }
            return null;
            
        } else {
        	
        	if (MainCanvas.pointerHeldPos != null) {
                // While a touch is held on a list row for more than 7 ticks, the left soft key is
                // sent once and the hold is cleared, so it does not repeat.
                if ((this.mode == 3 || this.mode == 31) && this.listTop >= 0 && this.subMenu == null) {
                    int drawOffset = 0;
                    for (int i = this.fixedCount; i < this.items.size(); i++) {
                    	MenuItem item = (MenuItem) this.items.elementAt(i);
                        if (MainCanvas.isInRect(MainCanvas.pointerHeldPos, 
                                0, this.listTop + drawOffset, MainCanvas.screenWidth, item.height)
                                && MainCanvas.holdTicks > 7) {
                            handleKey(-6);
                            MainCanvas.pointerHeldPos = null;
                            return null;
                        }
                        drawOffset += item.height;
                    }
                } else if (this.subMenu != null) {
                	// 子菜单长按
                    int drawOffset = 0;

                    for (int i = 0; i < this.subMenu.items.size(); i++) {
                    	MenuItem item = (MenuItem) this.subMenu.items.elementAt(i);
                        
                        if (MainCanvas.isInRect(MainCanvas.pointerHeldPos, 
                                0, this.subMenu.listTop + drawOffset, 
                                this.subMenu.width, item.height)) {
                            if (MainCanvas.holdTicks > 7) {
                                handleKey(-6);
                                MainCanvas.pointerHeldPos = null;
                                return null;
                            }
                        }
                        
                        drawOffset += item.height;
                    }
                } else if (this.mode == 8) {
                	// 模式8的长按
                    int drawOffset = 0;
                    
                    // In mode 8 a hold over an icon of the selected row sends key 4 or 6 on every
                    // poll and the hold is not cleared, so the value keeps changing until release.
                    for (int i = this.fixedCount; i < this.items.size(); i++) {
                    	MenuItem item = (MenuItem) this.items.elementAt(i);
                        
                        if (this.selectedIndex == i - this.fixedCount) {
                            if (MainCanvas.isInRect(MainCanvas.pointerHeldPos, 
                                    this.width * 3 / 4 + 15, this.listTop + drawOffset, 
                                    15, 15)) {
                                handleKey(Canvas.KEY_NUM4);  // 减
                            }
                            
                            if (MainCanvas.isInRect(MainCanvas.pointerHeldPos, 
                                    this.width * 3 / 4 + 30, this.listTop + drawOffset, 
                                    15, 15)) {
                                handleKey(Canvas.KEY_NUM6);  // 加
                            }
                        }
                        
                        drawOffset += item.height;
                    }
                }
                return null;
            }
        }
        
        return point;
    }
    
    /**
     * Moves the selection and adjusts counters in mode 8, then scrolls the window so the selected
     * item stays in view.
     */
    private void moveSelection(int direction, MenuItem item) {
        
        // Up and down wrap around: above the first scrollable item the selection goes to the last,
        // and below the last back to 0.
        if (direction == Canvas.UP) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else {
                this.selectedIndex = this.items.size() - this.fixedCount - 1;
            }
        } else if (direction == Canvas.DOWN) {  // 下键
            if (this.selectedIndex < this.items.size() - this.fixedCount - 1) {
                this.selectedIndex++;
            } else {
                this.selectedIndex = 0;
            }
        } else if (direction == Canvas.LEFT || MainCanvas.leftHeld) {  // 左键
            // 数字项减少
            if (item.hasCounter && item.count > 0) {
                item.count--;
                this.points++;
                // 更新显示文本
                int currentValue = Integer.parseInt(item.value);
                item.value = new StringBuffer().append("").append(currentValue - 1).toString();
            }
        } else if ((direction == Canvas.RIGHT || MainCanvas.rightHeld) && item.hasCounter && this.points > 0) {  // 右键
            // Right or a held right needs a non-empty pool: with value "3", count 1 and points 5,
            // it gives value "4", count 2 and points 4.
            item.count++;
            this.points--;
            // 更新显示文本
            int currentValue = Integer.parseInt(item.value);
            item.value = new StringBuffer().append("").append(currentValue + 1).toString();
        }
        
        // Pulls the window up until it starts no later than the selected item.
        while (this.topIndex > this.selectedIndex + this.fixedCount) {
            this.topIndex--;
        }
        
        // Pushes topIndex down by the number of items the selection lies below bottomIndex; with
        // bottomIndex 9 and the selected item at 11, topIndex grows by 2. bottomIndex itself is
        // refreshed by the next paint.
        for (int i = 0; this.bottomIndex + i < this.selectedIndex + this.fixedCount; i++) {
            this.topIndex++;
        }
    }
    
    /**
     * Moves the selection or pages the given menu, this one or its subMenu, but backTarget,
     * nextTarget and the closing always act on this view.
     */
    private void scrollMenu(MenuView menu, int direction) {
        // Page size comes from the last paint's window, and pageStep only ever grows.
        int visibleCount = menu.bottomIndex - menu.topIndex + 1;
        
        if (menu.pageStep < visibleCount) {
            menu.pageStep = visibleCount;
        }
        
        if (direction == Canvas.UP) {
            if (menu.selectedIndex > 0) {
                menu.selectedIndex--;
            } else {
                menu.selectedIndex = menu.items.size() - menu.fixedCount - 1;
            }
        } else if (direction == Canvas.DOWN) {
            if (menu.selectedIndex < menu.items.size() - menu.fixedCount - 1) {
                menu.selectedIndex++;
            } else {
                menu.selectedIndex = 0;
            }
        } else if (direction == Canvas.LEFT) {  // 上一页
            if (menu.topIndex > menu.fixedCount) {
                // Paging back shifts top, bottom and selection together by pageStep, then clamps
                // top to the pinned lines and selection to 0. With fixedCount 0, top 10, bottom
                // 19, selection 12 and step 10, the result is 0, 9 and 2.
                menu.topIndex -= menu.pageStep;
                menu.bottomIndex -= menu.pageStep;
                menu.selectedIndex -= menu.pageStep;
                
                if (menu.topIndex < menu.fixedCount) {
                    menu.topIndex = menu.fixedCount;
                }
                
                if (menu.selectedIndex < 0) {
                    menu.selectedIndex = 0;
                }
            } else if (this.backTarget != null) {
                MainCanvas.sendMessage(this.backTarget);
                this.backTarget = null;
                MainCanvas.sceneController.screenStack.removeElement(this);
            }
        } else if (direction == Canvas.RIGHT) {  // 下一页
            if (menu.bottomIndex < menu.items.size() - 1) {
                // Paging forward shifts all three by pageStep, then clamps top to the last index
                // and the selection to the last scrollable item.
                menu.topIndex += menu.pageStep;
                menu.bottomIndex += menu.pageStep;
                menu.selectedIndex += menu.pageStep;
                
                int remaining = menu.items.size() - 1 - menu.topIndex;
                if (remaining < 0) {
                    menu.topIndex += remaining;
                }
                
                remaining = menu.items.size() - 1 - menu.fixedCount - menu.selectedIndex;
                if (remaining < 0) {
                    menu.selectedIndex += remaining;
                }
            } else if (this.nextTarget != null) {
                MainCanvas.sendMessage(this.nextTarget);
                this.backTarget = null;
                MainCanvas.sceneController.screenStack.removeElement(this);
            }
        }
        
        // The same two adjustments as in moveSelection keep the selection inside the window after
        // wrapping or clamping.
        while (menu.topIndex > menu.selectedIndex + menu.fixedCount) {
            menu.topIndex--;
        }
        
        for (int i = 0; menu.bottomIndex + i < menu.selectedIndex + menu.fixedCount; i++) {
            menu.topIndex++;
        }
    }
    
    /**
     * Acts on the item at a scrollable index: opening an action menu, starting a login, or sending
     * prefix + value, and usually closes the view.
     */
    private void selectItem(int index) {
        // Out-of-range indexes, including the -1 from the '0' key, are ignored without changing
        // the selection.
        if (index < 0 || index + this.fixedCount >= this.items.size()) {
            return;
        }
        
        this.selectedIndex = index;
        
        MenuItem item = (MenuItem) this.items.elementAt(this.selectedIndex + this.fixedCount);
        item.value = expandSubstitutions(item.value);
        
        int delimiterPos;
        
        // A character code 24 after the first position marks option characters in the item's
        // source; at position 0 it is not treated as a marker.
        if ((delimiterPos = item.source.indexOf(24)) > 0) {
            if (this.subNames == null) {
                MenuItem menuItem = item;
                MenuView currentMenu = this;
                char optionChar;
                
                // Option 's' queues "<r>select", the character after 's', a space, the prefix and
                // the item value.
                if ((optionChar = menuItem.source.charAt(delimiterPos + 1)) == 's') {
                    // 选择命令
                    String cmd = new StringBuffer().append("<r>select").append(menuItem.source.charAt(delimiterPos + 2)).append(" ").toString();
                    
                    if (currentMenu.prefix != null) {
                        cmd = new StringBuffer().append(cmd).append(currentMenu.prefix).toString();
                    }
                    
                    cmd = new StringBuffer().append(cmd).append(menuItem.value).toString();
                    MainCanvas.pendingEvents.addElement(cmd);
                } else {
                    // 构建新菜单
                    StringBuffer cmdBuf = new StringBuffer("<menu");
                    
                    // The generated menu records a depth one above this one, so popCommand can
                    // later skip it.
                    if (currentMenu.level >= 'a') {
                        cmdBuf.append("(g:");
                        cmdBuf.append((char)(currentMenu.level + 1));
                        cmdBuf.append(")");
                    }
                    
                    if (currentMenu.touName != null) {
                        cmdBuf.append("(tou:");
                        // The first three characters of touName are dropped before it is written
                        // into the "(tou:" tag.
                        cmdBuf.append(currentMenu.touName.substring(3));
                        cmdBuf.append(")");
                    }
                    
                    cmdBuf.append(">");
                    
                    
                    System.out.println(menuItem.source);
                    // The menu title is the source text between its first '.' and the marker; with
                    // no '.', it starts at index 0.
                    cmdBuf.append(menuItem.source.substring(menuItem.source.indexOf(".") + 1, delimiterPos));
                    
                    // 添加快捷选项
                    int semicolonPos;
                    
                    // Option letters run from just after the marker to the first ';', or to the
                    // end when there is none.
                    if ((semicolonPos = menuItem.source.indexOf(";", delimiterPos + 1)) < 0) {
                        semicolonPos = menuItem.source.length();
                    }
                    
                    for (int i = delimiterPos + 1; i < semicolonPos; i++) {
                        // Letters 'a' to 'r' each add an entry "[prefix value letter]label". The
                        // label comes from the stored secondary record for that letter, or else
                        // from MainCanvas.actionNames at letter - 'a'.
                        if ((optionChar = menuItem.source.charAt(i)) >= 'a' && optionChar <= 'r') {
                            String label = null;
                            
                            if ((label = MainCanvas.getSecondaryRecord(new StringBuffer().append("").append(optionChar).toString())) == null || 
                                label.equals("")) {
                                label = MainCanvas.actionNames[optionChar - 97];
                            }
                            
                            // Without any label the whole action is dropped and the view closed.
                            if (label == null) {
                            	MainCanvas.sceneController.screenStack.removeElement(this);
                                return;
                            }
                            
                            cmdBuf.append("|[");
                            if (currentMenu.prefix != null) {
                                cmdBuf.append(currentMenu.prefix);
                            }
                            cmdBuf.append(menuItem.value);
                            cmdBuf.append(" ");
                            cmdBuf.append(optionChar);
                            cmdBuf.append("]");
                            cmdBuf.append(label);
                        }
                    }
                    
                    // 添加基础展开项
                    String token;
                    // Text after the ';' is split on ";[" into tokens of the form "[cmd]label",
                    // and each one adds "[prefix value cmd]" with its label.
                    MainCanvas.instance.setInput(menuItem.source, semicolonPos + 1, ";[");
                    
                    for (; (token = MainCanvas.instance.readToken()) != null; 
                           cmdBuf.append(token.substring(token.indexOf("]") + 1))) {
                        int endBracket = token.indexOf("]");
                        cmdBuf.append("|[");
                        if (currentMenu.prefix != null) {
                            cmdBuf.append(currentMenu.prefix);
                        }
                        cmdBuf.append(menuItem.value);
                        cmdBuf.append(" ");
                        cmdBuf.append(token.substring(1, endBracket));
                        cmdBuf.append("]");
                    }
                    
                    token = cmdBuf.toString();
                    MainCanvas.pendingEvents.addElement(token);
                    
                    System.out.println(new StringBuffer().append("子菜单   ").append(token).toString());
                }
                
               // This view closes after the menu or select command is queued; the subNames branch
               // below keeps it open with the new subMenu.
               MainCanvas.sceneController.screenStack.removeElement(this);
            } else {
                StringBuffer cmdBuf = new StringBuffer("<menu(s)(nonum)>");
                
                // 'z' lists every subName. Otherwise each character after the marker is an index:
                // '0'-'9' give 0-9 and 'a' upward give 10 upward, so "3b" lists subNames[3] then
                // subNames[11]. Characters mapping outside 0-35 are skipped.
                if (item.source.charAt(delimiterPos + 1) == 'z') {
                    for (int i = 0; i < this.subNames.length; i++) {
                        cmdBuf.append('|');
                        cmdBuf.append(this.subNames[i]);
                    }
                } else {
                    for (int i = delimiterPos + 1; i < item.source.length(); i++) {
                        char charValue;
                        int nameIndex;
                        
                        if ((charValue = item.source.charAt(i)) >= 'a') {
                            nameIndex = (char) ((charValue = (char) (charValue - 97)) + 10);
                        } else {
                            nameIndex = (char) (charValue - 48);
                        }
                        
                        if (nameIndex >= 0 && nameIndex < 36) {
                            cmdBuf.append('|');
                            cmdBuf.append(this.subNames[nameIndex]);
                        }
                    }
                }
                
                this.subMenu = MainCanvas.sceneController.parseListPanel(cmdBuf.toString(), false);
            }
        } else if (this.serverList) {
            // In a server list, a value starting with '1' gives the gateway address after that
            // character, stores prefix as the login id, sets countdown to 133 and starts the
            // login.
            if (item.value.charAt(0) == '1') {
                MainCanvas.gatewayAddress = item.value.substring(1);
                MainCanvas.lastLoginId = this.prefix;
                MainCanvas.countdown = 133;
                MainCanvas.startLogin();
                
                MainCanvas.sceneController.screenStack.removeElement(this);
            } else if (item.value.charAt(0) == 28) {
                // 特殊command
                MainCanvas.sendMessage(item.value);
                MainCanvas.sceneController.screenStack.removeElement(this);
            }
        } else {
            String cmd;
            // prefix + value is sent only when non-empty, but the view closes in both cases.
            if ((cmd = new StringBuffer().append(this.prefix).append(item.value).toString()).length() > 0) {
                MainCanvas.sendMessage(cmd);
            }
            
            MainCanvas.sceneController.screenStack.removeElement(this);
        }
    }
    
    private String buildMenuText() {
        // Builds the "<menu(s)(nonum)>" markup listing every subName as a '|' entry, which
        // parseListPanel turns into a submenu.
        StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
        
        for (int i = 0; i < this.subNames.length; i++) {
            buffer.append('|');
            buffer.append(this.subNames[i]);
        }
        
        return buffer.toString();
    }
    
    private void handleCommand(String command) {
        // A lone ESC character means "go back": the command stack is popped instead of sending
        // anything.
        if (command.equals("\u001b")) {  // Escape命令
            MenuView.popCommand(this, this.level);
        } else {
            String expanded;
            if ((expanded = expandSubstitutions(command)).length() > 0) {
                MainCanvas.sendMessage(expanded);
            }
        }
        
        // Modes 2 and 4 also clear the scene controller's waiting flag; every mode closes the
        // view.
        if (this.mode == 2 || this.mode == 4) {
            MainCanvas.sceneController.waiting = false;
        }
        
        MainCanvas.sceneController.screenStack.removeElement(this);
    }
    
    private static String expandSubstitutions(String text) {
        int mpsIndex;
        
        // From the first "mps" onward the text is replaced with the even-indexed entries of
        // MainCanvas.eventHistory, each followed by a comma. With history [x, y, z, w], "give mps
        // 1" becomes "give x,z,". Text without "mps" is returned unchanged.
        if ((mpsIndex = text.indexOf("mps")) > -1) {
            StringBuffer buffer = new StringBuffer(text.substring(0, mpsIndex));
            
            for (int i = 0; i < MainCanvas.eventHistory.size(); i += 2) {
                buffer.append(new StringBuffer().append((String) MainCanvas.eventHistory.elementAt(i)).append(",").toString());
            }
            
            text = buffer.toString();
        }
        
        return text;
    }
    
    /**
     * Returns to an earlier command: entries are popped until one is found that has no "(g:" tag
     * or whose tag character is below level. That entry is queued again and pushed back, so it
     * stays on top for the next pop.
     */
    public static void popCommand(MenuView menu, char level) {
        String cmd = null;
        
        // 跳过层级不低于level的菜单命令
        while (!MainCanvas.commandStack.empty()) {
            String entry;
            int levelIndex;
            
            if ((levelIndex = (entry = (String) MainCanvas.commandStack.pop()).indexOf("(g:")) >= 0) {
                
                // Menus at this depth or deeper are dropped. With level 'c', an entry tagged
                // "(g:c" or "(g:d" is skipped and one tagged "(g:b" is kept.
                if (entry.charAt(levelIndex + 3) >= level) {
                    continue;
                }
            }
            
            cmd = entry;
            break;
        }
        
        if (cmd != null) {
            MainCanvas.pendingEvents.addElement(cmd);
            MainCanvas.commandStack.push(cmd);
            
            // For levels 'c', 'e' and so on up to 'w', a "?" request, prefixed for a non-server
            // menu, is also sent after the restored menu.
            if (level > 'a' && level < 'y' && (level - 'a') % 2 == 0) {
                if (menu == null) {
                    MainCanvas.sendMessage("?");
                    return;
                }
                
                if (!menu.serverList) {
                    MainCanvas.sendMessage(new StringBuffer().append(menu.prefix).append("?").toString());
                }
            }
        } else {
            // When the stack runs out, a "?" request is sent instead and MainCanvas.paused is
            // cleared.
            if (menu != null) {
                MainCanvas.sendMessage(new StringBuffer().append(menu.prefix).append("?").toString());
            } else {
                MainCanvas.sendMessage("?");
            }
            MainCanvas.paused = false;
        }
    }
    /**
     * 将字符串解析为菜单项并追加到当前菜单
     * @param text 要解析的内容
     * @param style 解析时使用的起始样式字符
     * @param lineWidth 行宽度
     * @param channel 频道字符
     * @return 追加内容的总高度
     */
    final int appendItems(String text, char style, int lineWidth, char channel) {
        int textPos = 0;
        int addedHeight=0;
        char baseStyle = style;
        // Makes sure only the first line of this text is registered as the start of a message.
        byte queuedFirst = 0;
        
        
        while (textPos < text.length()) {
            MenuItem line = new MenuItem();
            line.channel = channel;
            // layout consumes text from textPos and returns where the next line begins;
            // MenuItem.lastStyle carries the style over, so wrapped lines keep the formatting they
            // were in.
            textPos = line.layout(text, textPos, lineWidth, style, baseStyle);
            style = MenuItem.lastStyle;
            
            // addedHeight covers only this call, while totalHeight keeps the running sum over all
            // calls.
            addedHeight = addedHeight+line.height;
            this.totalHeight = this.totalHeight+line.height;
            
            
            // 如果文字正在逐字显示，设置状态为2
            if (this.typing) {
                // During a reveal, new lines are queued as state 2 and drawMenu activates them one
                // at a time.
                line.state = 2;
            }
            
            // All lines of one message share the same channel and global message numbers, because
            // the counters advance only after the loop.
            if (MainCanvas.sceneController.channelCounts != null && MainCanvas.sceneController.hasSender && channel > '0' && this.mode == 5) {
            	line.channelPos = MainCanvas.sceneController.channelCounts[channel - '0'];
            	line.globalPos = MainCanvas.sceneController.channelCounts[0];
            }
            this.items.addElement(line);
            this.itemCounter++;
            if (channel > '0' && this.mode == 5) {
                // Single-channel line ids go into channelLineIds[channel - 49], which drawMenu and
                // handleKey turn back into items indexes with idOffset.
                MainCanvas.sceneController.channelLineIds[channel - 49].addElement(new Integer(this.itemCounter));
                
                if (queuedFirst == 0 && MainCanvas.sceneController.hasSender) {
                    queuedFirst = 1;
                    // The message's first line id is added both to its channel's start list and to
                    // the combined list at slot 0.
                    MainCanvas.sceneController.channelMessageStarts[channel - '0'].addElement(new Integer(this.itemCounter));
                    MainCanvas.sceneController.channelMessageStarts[0].addElement(new Integer(this.itemCounter));
                }
            }
        }
        
        if (MainCanvas.sceneController.channelCounts != null && MainCanvas.sceneController.hasSender && this.mode == 5) {

            // Unknown senders are stored as "a", which the message action menu in handleKey treats
            // as absent.
            if (MainCanvas.sceneController.userId == null) {
            	MainCanvas.sceneController.userId = "a";
            }
            
            if (MainCanvas.sceneController.userName == null) {
            	MainCanvas.sceneController.userName = "a";
            }
            
            // The sender is recorded under both "<channel> <number>" and "0 <global number>",
            // matching the key handleKey builds for the picked message.
            String key = new StringBuffer().append(channel).append(" ")
                .append(MainCanvas.sceneController.channelCounts[channel - '0']).toString();
            
            MainCanvas.sceneController.messageSenders.put(key,
                new StringBuffer().append(MainCanvas.sceneController.userId)
                    .append("\t").append(MainCanvas.sceneController.userName).toString());
            
            key = new StringBuffer().append("0 ").append(MainCanvas.sceneController.channelCounts[0]).toString();
            MainCanvas.sceneController.messageSenders.put(key,
                new StringBuffer().append(MainCanvas.sceneController.userId)
                    .append("\t").append(MainCanvas.sceneController.userName).toString());
            
            if (channel > '0' && this.mode == 5) {
            	// Channel and global counters advance once per message, for single channels only.
            	MainCanvas.sceneController.channelCounts[channel - '0']++;
            	MainCanvas.sceneController.channelCounts[0]++;
            }
        }
        
        if (this.mode == 5) {
        	MenuItem oldest;

            // 最多保留200项
            while (this.items.size() > 200) {
            	oldest = (MenuItem) this.items.elementAt(0);
                
            	if (oldest.channelPos > 0 && oldest.channel > '0' && this.mode == 5) {
            		MainCanvas.sceneController.channelFirstMessage[oldest.channel - 48] = oldest.channelPos + 1;
                    if (MainCanvas.sceneController.channelSelection[oldest.channel - 48] < oldest.channelPos + 1) {
                    	MainCanvas.sceneController.channelSelection[oldest.channel - 48] = oldest.channelPos + 1;
                    }
                    
                    MainCanvas.sceneController.channelFirstMessage[0] = oldest.globalPos + 1;
                    if (MainCanvas.sceneController.channelSelection[0] < oldest.globalPos + 1) {
                    	MainCanvas.sceneController.channelSelection[0] = oldest.globalPos + 1;
                    }
                }
            	
            	// The channel's oldest recorded line id is removed as well, when its list is not
            	// empty and its newest id is at least idOffset.
            	if (MainCanvas.sceneController.channelLineIds != null && oldest.channel > '0') {
                    if (MainCanvas.sceneController.channelLineIds[oldest.channel - 49].size() > 0 && 
                        ((Integer) MainCanvas.sceneController.channelLineIds[oldest.channel - 49]
                            .elementAt(MainCanvas.sceneController.channelLineIds[oldest.channel - 49].size() - 1)).intValue() >= this.idOffset) {
                        MainCanvas.sceneController.channelLineIds[oldest.channel - 49].removeElementAt(0);
                    }
                }
            	
            	this.items.removeElementAt(0);
                // Each trimmed line raises idOffset, so id - idOffset - 1 still gives the current
                // index of every retained line.
                this.idOffset++;
            }
        }
        // Returns the height added by this call, not the running totalHeight.
        return addedHeight;
    }

    public final byte handleEvents(Vector list) {
        // Always returns 0 and ignores the list.
        return 0;
    }

    public final void paint(Graphics g) {
        // Painting is the same as drawMenu.
        drawMenu(g);
    }


}
