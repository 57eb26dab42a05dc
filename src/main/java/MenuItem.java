/*
 * Lays out and draws one line of rich text. layout walks the source from a given position: it
 * applies style escapes and measures each cell with cell(). It stops at a line break, at the
 * submenu marker, or when the next cell would overflow. It keeps the consumed substring and the
 * style the line started with. draw replays that substring with the same cell measurement, scrolls
 * it sideways when it is wider than maxWidth, and in state 1 reveals one more cell per call. The
 * static lastStyle hands the ending style to the next line's layout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 一行富文本: {名字} 图标, {.精灵|宽} 精灵, \u001b+字符 换颜色, \u001a 换行, \u0018 后面是子菜单(不画)
 */
public final class MenuItem {
    /** 上一次 layout 停下时的样式字符 */
    static char lastStyle;
    /** 样式字符 '0'..';' 的颜色; 其他字符和块默认样式用调用者给的颜色 */
    private static final int[] COLOURS = {
        0xFFFFFF, 0xFF4040, 0x40FF40, 0xFFFF00, 0x40C0FF, 0xFF80FF,
        0xFF9900, 0xC0C0C0, 0x9966FF, 0x00FFFF, 0x808080, 0x000000 };

    int width, height, maxWidth;
    String value;
    String source;
    MenuView detailPanel;
    boolean hasCounter;
    int count;
    /**
     * state 1 is a gradual reveal: draw shows only shownCells cells, adds one each call, and sets
     * state back to 0 once the whole line fits.
     */
    int state, shownCells;
    char channel;
    int channelPos, globalPos;
    boolean locked;

    /**
     * style is the style in force where this line starts; base is the style that keeps the
     * caller's colour.
     */
    private char style, base;
    // 当前单元 (cell): 宽、高、图标号、精灵名
    private int cellW, cellH, cellIcon;
    private String cellSprite;

    /** 排一行, 返回下一行的起点 */
    final int layout(String src, int from, int maxW, char cur, char base) {
        this.base = base;
        style = cur;
        width = 0;
        height = MainCanvas.fontHeight;
        int i = from, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            // A line break (26) is consumed and ends the line; the submenu marker (24) ends the
            // whole source, so the text after it is never laid out.
            if (c == 26) {
                i++;
                break;
            }
            if (c == 24) {
                i = n;
                break;
            }
            if (c == 27) {
                // An escape consumes itself and the following style char; an escape at the very
                // end is skipped.
                if (++i < n) cur = src.charAt(i++);
                continue;
            }
            int next = cell(src, i);
            // The i > from test puts at least one cell on every line, even one wider than maxW, so
            // layout always advances.
            if (width + cellW > maxW && i > from) break;
            width += cellW;
            if (height < cellH) height = cellH;
            i = next;
        }
        lastStyle = cur;
        source = src.substring(from, i);
        return i;
    }

    /** 量出 i 处的单元, 返回单元之后的位置 */
    private int cell(String s, int i) {
        cellIcon = -1;
        cellSprite = null;
        cellW = MainCanvas.font.charWidth(s.charAt(i));
        cellH = MainCanvas.fontHeight;
        int end;
        // A '{' with no closing '}', or with an unknown name, is measured as the plain character
        // '{'.
        if (s.charAt(i) == '{' && (end = s.indexOf('}', i)) > 0) {
            String name = s.substring(i + 1, end);
            int bar;
            // "{.name|40}" is a sprite cell 40 pixels wide and 24 high.
            if (name.startsWith(".") && (bar = name.indexOf('|')) > 0) {
                cellSprite = name.substring(1, bar);
                cellW = Integer.parseInt(name.substring(bar + 1));
                cellH = 24;
                return end + 1;
            }
            for (int k = 0; k < MainCanvas.iconNames.length; k++) {
                if (name.equals(MainCanvas.iconNames[k])) {
                    cellIcon = k;
                    cellW = 16;
                    cellH = 16;
                    return end + 1;
                }
            }
        }
        return i + 1;
    }

    /** (x,y) 是左上角; scroll 时文字在 maxWidth 里横向滚动 */
    final void draw(Graphics g, int colour, int x, int y, boolean scroll) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int left = x, right = x + width;
        if (scroll && width > maxWidth) {
            right = x + maxWidth;
            // With width 100 and maxWidth 60, off cycles over -15..54 and is clamped to 0..40, so
            // the text pauses at both ends of each scroll.
            int off = (MainCanvas.frameCounter * 3) % (width - maxWidth + 30) - 15;
            x -= off < 0 ? 0 : off > width - maxWidth ? width - maxWidth : off;
            g.clipRect(left, y, maxWidth, height);
        }
        // callers give either an RGB colour or a style char ('9', '1'; 0 for the plain style)
        if (colour < 256) colour = COLOURS[colour >= '0' && colour <= ';' ? colour - '0' : 0];
        char cur = style;
        int cells = 0;
        String s = source;
        int i = 0, n = s.length();
        while (i < n && (state != 1 || cells < shownCells)) {
            char c = s.charAt(i);
            if (c == 26 || c == 24) break;
            if (c == 27) {
                if (++i < n) cur = s.charAt(i++);
                continue;
            }
            int next = cell(s, i);
            // Only cells that overlap the visible span are drawn, but x and the cell count advance
            // for every cell.
            if (x + cellW > left && x < right) {
                if (cellSprite != null) {
                    MainCanvas.drawSpriteText(g, x, y + (height - 24) / 2, cellSprite, left, right - left, true, cellW);
                } else if (cellIcon >= 0) {
                    MainCanvas.instance.drawIcon(g, x, y + (height - 16) / 2, cellIcon);
                } else {
                    g.setColor(cur == base || cur < '0' || cur > ';' ? colour : COLOURS[cur - '0']);
                    g.drawChar(c, x, y + (height - MainCanvas.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                }
                // After an icon or sprite cell, the saved clip is put back and narrowed again when
                // scrolling, so the following cells draw under the same clip.
                if (next > i + 1) {
                    g.setClip(cx, cy, cw, ch);
                    if (right - left < width) g.clipRect(left, y, maxWidth, height);
                }
            }
            x += cellW;
            cells++;
            i = next;
        }
        if (state == 1) {
            if (i >= n || s.charAt(i) == 26 || s.charAt(i) == 24) state = 0;
            else shownCells++;
        }
        // Restores the caller's clip, which the scroll narrowing changed.
        g.setClip(cx, cy, cw, ch);
    }
}
