/*
 * Parses map markup into parallel arrays of place names, commands and screen coordinates, then
 * puts itself on the scene controller's screen stack. paint draws the title, a dot and label for
 * each place, and a bobbing marker over the selected place. Keys and taps either move the
 * selection, with wrap-around, or call go, which sends prefix plus the place's command and removes
 * the page. While subMenu is set, a list panel is built from the places, and keys and taps go to
 * that panel instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 地图页（向导）。
 *
 * 格式：<mp>(x:P)标题|[cmd]地名,x,y|[cmd]地名,x,y…
 *   (x:P) 可省略；x,y 为地点在屏幕上的像素坐标；至少一个地点。
 * 方向键选地点，确定发送 P+cmd 并关闭；返回键关闭（同 <pilot>delete）。
 * '*' 切换 subMenu：地点列表（<menu>，标题为 <pilot>menu:X 的名字，否则用页标题），
 * 列表项发本地命令 \u001bmap go N，由 handleMapCommand 选中地点 N。
 */
public final class MapPage implements ChatHandler {
    boolean subMenu;
    private MenuView list;
    private String prefix = "";
    private String title;
    private String[] names;
    private String[] commands;
    private int[] xs;
    private int[] ys;
    private int selected;

    final void parse(String body) {
        int start = 0;
        // prefix is the text between "(x:" and the first ')'; start moves past the ')'. For "(x:go
        // )Town|[a]..." the prefix is "go " and the title is "Town".
        if (body.startsWith("(x:")) {
            prefix = body.substring(3, start = body.indexOf(')'));
            start++;
        }
        int end = body.indexOf("|[", start);
        title = body.substring(start, end);

        Vector tokens = new Vector();
        // Reading starts at the '[' after '|', which is why each token's command begins at index 1
        // below.
        MainCanvas.instance.setInput(body, end + 1, "|[");
        for (String token; (token = MainCanvas.instance.readToken()) != null; )
            tokens.addElement(token);

        names = new String[tokens.size()];
        commands = new String[tokens.size()];
        xs = new int[tokens.size()];
        ys = new int[tokens.size()];
        for (int i = 0; i < names.length; i++) {
            String token = (String) tokens.elementAt(i);
            int bracket = token.indexOf(']');
            // Both commas are taken from the end, so a name may contain commas: "[w]East,
            // gate,40,60" gives name "East, gate", x 40, y 60.
            int yComma = token.lastIndexOf(',');
            int xComma = token.lastIndexOf(',', yComma - 1);
            commands[i] = token.substring(1, bracket);
            names[i] = token.substring(bracket + 1, xComma);
            xs[i] = Integer.parseInt(token.substring(xComma + 1, yComma));
            ys[i] = Integer.parseInt(token.substring(yComma + 1));
        }

        // Any earlier map page is dropped from the stack before this one is added; close later
        // clears the mapPage reference.
        MainCanvas.sceneController.screenStack.removeElement(MainCanvas.sceneController.mapPage);
        MainCanvas.sceneController.screenStack.addElement(this);
    }

    /** map go N：选中并前往地点 N。 */
    final byte handleMapCommand(String command) {
        if (command.startsWith("map go "))
            go(Integer.parseInt(command.substring(7)));
        // Returns 1 whether or not the command matched.
        return 1;
    }

    private void go(int index) {
        String cmd;
        // An empty prefix plus an empty command sends nothing, but the page still closes.
        if ((cmd = prefix + commands[index]).length() > 0)
            MainCanvas.sendMessage(cmd);
        close();
    }

    private void close() {
        MainCanvas.sceneController.screenStack.removeElement(this);
        MainCanvas.sceneController.mapPage = null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.instance.drawFrame(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawText(g, MainCanvas.screenWidth / 2 + 1, 3, title, 0, 17);
        MainCanvas.drawText(g, MainCanvas.screenWidth / 2, 2, title, 0xFFFFFF, 17);
        for (int i = 0; i < names.length; i++) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(i == selected ? 0xd85f7e : 0xFFFFFF);
            g.fillRect(xs[i] - 2, ys[i] - 2, 5, 5);
            MainCanvas.drawText(g, xs[i] + 1, ys[i] + 5, names[i], 0, 17);
            MainCanvas.drawText(g, xs[i], ys[i] + 4, names[i], i == selected ? 0xd85f7e : 0xFFFFFF, 17);
        }
        // The marker rises by frameCounter % 4, i.e. 0 to 3 pixels, so it bobs over a four-frame
        // cycle.
        MainCanvas.instance.drawDot(g, xs[selected] - 4, ys[selected] - 12 - MainCanvas.frameCounter % 4, 3);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.leftIconId = 34;
        MainCanvas.rightIconId = 35;
        MainCanvas.instance.drawTitleBar(g, "确定", "返回", false);

        // The list is dropped when the submenu is off, so the next opening rebuilds it with the
        // current selection.
        if (!subMenu)
            list = null;
        else {
            if (list == null) {
                StringBuffer menu = new StringBuffer("<menu(x:\u001bmap go )(sel:");
                menu.append(selected).append(")>");
                menu.append(MainCanvas.sceneController.menuName != null ? MainCanvas.sceneController.menuName : title);
                for (int i = 0; i < names.length; i++)
                    menu.append("|[").append(i).append(']').append(names[i]);
                list = MainCanvas.sceneController.parseListPanel(menu.toString(), false);
            }
            list.paint(g);
        }
    }

    public final int handleKey(int key) {
        if (subMenu) {
            if (key == -7)
                subMenu = false;
            else if (list != null)
                list.handleKey(key);
            // Every key is reported as -1000, whether or not the page used it.
            return -1000;
        }
        int action = MainCanvas.mapKeyCode(key);
        // Key -7 closes the page; key -6 or FIRE goes to the selected place.
        if (key == -7)
            close();
        else if (key == -6 || action == Canvas.FIRE)
            go(selected);
        else if (action == Canvas.UP || action == Canvas.LEFT) {
            // Up or left from the first place wraps to the last; down or right from the last wraps
            // to the first.
            if (--selected < 0)
                selected = names.length - 1;
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            if (++selected >= names.length)
                selected = 0;
        }
        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        if (subMenu) {
            if (point != null && MainCanvas.isInRightButton(point))
                handleKey(-7);
            else if (list != null)
                list.handlePointer(point);
            return null;
        }
        if (point == null)
            return null;
        if (MainCanvas.isInLeftButton(point))
            handleKey(-6);
        else if (MainCanvas.isInRightButton(point))
            handleKey(-7);
        else {
            for (int i = 0; i < names.length; i++) {
                int w = MainCanvas.font.stringWidth(names[i]);
                // The hit box is centred on the place's x, spans the label width, and runs from
                // just above the dot down through the label.
                if (MainCanvas.isInRect(point, xs[i] - w / 2, ys[i] - 3, w, MainCanvas.fontHeight + 7)) {
                    // The first tap on a place only selects it; a tap on the place that is already
                    // selected goes there.
                    if (i == selected)
                        go(i);
                    else
                        selected = i;
                    return null;
                }
            }
            // A tap that hits neither button nor any place is passed to handleMenuTap.
            MainCanvas.handleMenuTap(this);
        }
        return null;
    }

    public final byte handleEvents(Vector v) {
        // The page takes no events.
        return 0;
    }
}
