/*
 * Turns a markup string into an input screen, either a Form of TextFields or a single TextBox, and
 * sends the entered text with a prefix through MainCanvas.sendMessage when OK is chosen.
 * buildScreen must run first, because it sets the fields, prefix and flags that commandAction and
 * keyPressed read. When the markup enables emoji, the emoji command shows this canvas as a
 * two-page 3x3 picker. Its number keys append a {name} tag to the input and switch back. Outgoing
 * text passes through filterText, which strips control characters and replaces unknown brace tags.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 文字输入画布类，用于输出文字，当你要输入文字的时候就会出现。同时会兼容emoji表情系统，但是在无emoji表情系统下不会被影响
 *
 */
public final class TextInputCanvas extends Canvas implements CommandListener {

    /**
     * 输出管道前缀
     */
    private String prefix = "";
    /**
     * 输入界面
     */
    private Displayable screen;
    /**
     * TextField 列表，下标从0开始
     */
    private TextField[] fields;
    /**
     * 启用Emoji表情系统
     */
    private boolean emojiEnabled;
    /**
     * 当前表情页 从0开始
     */
    private int emojiPage;
    /**
     * 是否使用 TextBox 而非 Form
     */
    private boolean useTextBox;

    public TextInputCanvas() {
        MainCanvas.pointerHeldPos = null;
    }

    /**
     * 构建文字/输入屏幕
     * @param body 输入描述字符串
     */
    public final void buildScreen(String body) {
        // 先初始化以获取input line的TextField数目
        int fieldCount = 1;
        // Options start right after the count digit at index 6, or at index 6 itself when there is
        // no digit. Only '1' to '8' count, since the test excludes '9'. Options are parsed up to
        // the first '>', and the text after it supplies labels.
        int pos = 7;
        int endOffset = body.indexOf('>');
        // 有传入有fieldCount(数量)
        char ch;
        if ((ch = body.charAt(6)) > '0' && ch < '9') {
            // 大于number0 小于number9 是可行的
            // 所以转化为真正的数字
            fieldCount = (char) (ch - 48);
        } else {
            // 没有传入fieldCount(数量)
            pos = 6;
        }
        // 初始化
        fields = new TextField[fieldCount];
        for (int i = 0; i < fields.length; i++) {
            // 最大长度 200
            fields[i] = new TextField("", "", 200, TextField.ANY);
        }
        // 表单标题
        String title = "";
        // 末尾文字
        String text = null;

        boolean needNumber = false;
        boolean needPhone = false;
        // 最大长度 32
        int maxLength = 32;

        // Each option is a parenthesised group, and pos moves to the character after its ')'. The
        // specific prefixes are tested before the bare '(' case, which would otherwise catch them.
        // A bare length such as (50-1) sets the max size of field 1 to 50 and also records 50 as
        // the TextBox length.
        while (pos >= 0 && pos < endOffset) {
            if (body.startsWith("(x:", pos)) {
                // 包含有x:xxx的字样，表示输出前缀
                prefix = body.substring(pos + 3, body.indexOf(41, pos));

            } else if (body.startsWith("(t:", pos)) {
                // 包含有t：的字样，表示这条输入语句所对应的表单名称（标题）
                title = body.substring(pos + 3, body.indexOf(41, pos));

            } else if (body.startsWith("(@)", pos)) {
                // 开启了emoji表情支持
                emojiEnabled = true;

            } else if (body.startsWith("(num", pos)) {
                // 纯数字
                fields[parseFieldIndex(body, pos)].setConstraints(TextField.NUMERIC);
                needNumber = true;

            } else if (body.startsWith("(phone", pos)) {
                // 输入手机号
                fields[parseFieldIndex(body, pos)].setConstraints(TextField.PHONENUMBER);
                needPhone = true;

            } else if (body.startsWith("(box)", pos)) {
                // box表示使用 TextBox
                useTextBox = true;

            } else if (body.startsWith("(", pos)) {
                // 最大可输入字符长度
                int numEnd;
                if ((numEnd = body.indexOf('-', pos)) < 0 || numEnd > body.indexOf(41, pos)) {
                    numEnd = body.indexOf(41, pos);
                }
                fields[parseFieldIndex(body, pos)]
                        .setMaxSize(maxLength = Integer.parseInt(body
                                .substring(pos + 1, numEnd)));
            }
            // 搜索的起始位置移到')'的下一位置
            pos = body.indexOf(41, pos) + 1;
        }

        if (!useTextBox) {
            int sep;
            // In Form mode, text after a \037 character that follows the '>' becomes a trailing
            // text item. It is cut off the body so it is not read as a label.
            if ((sep = body.indexOf('\037', endOffset)) > 0) {
                text = body.substring(sep + 1);
                body = body.substring(0, sep);
            }

            // 设置分割字符
            MainCanvas.instance.setInput(body, endOffset + 1, "\036");
            // 正在读取
            int index = 0;
            String token;
            // Tokens after '>' are split on \036, one per field in order. A \035 inside a token
            // separates the label from the initial text, but a \035 at position 0 stays part of
            // the label. Extra tokens beyond the field count are ignored.
            while ((token = MainCanvas.instance.readToken()) != null) {
                if ((sep = token.indexOf('\035')) > 0) {
                    // 找到\035
                    fields[index].setLabel(token.substring(0, sep));
                    fields[index].setString(token.substring(sep + 1));

                } else {
                    // 未找到\035
                    fields[index].setLabel(token);
                }

                // 到了fieldCount的上限了
                if (++index == fields.length) {
                    break;
                }
            }

            Form form = new Form(title);
            for (int i = 0; i < fields.length; i++) {
                form.append(fields[i]);
            }

            if (text != null) {

                form.append(text);
            }

            screen = form;

        } else {
            // 使用TextBox
            TextBox textBox = new TextBox(title, "", maxLength, TextField.ANY);
            // When both phone and num options appear, phone wins. The TextBox keeps the last bare
            // length as its max size, 32 by default.
            if (needPhone) {
                textBox.setConstraints(TextField.PHONENUMBER);

            } else if (needNumber) {
                textBox.setConstraints(TextField.NUMERIC);
            }

            // The text after '>' is the TextBox title, optionally followed by \035 and the initial
            // text.
            String rest = body.substring(endOffset + 1);
            int sep;
            if ((sep = rest.indexOf('\035')) > 0) {
                textBox.setTitle(rest.substring(0, sep));
                textBox.setString(rest.substring(sep + 1));
            } else {
                textBox.setTitle(rest);
            }

            screen = textBox;
        }

        // commandAction tells the two commands apart by label, so these labels must match the
        // strings it compares.
        screen.addCommand(new Command("确定", Command.OK, 1));
        if (emojiEnabled) {
            // 开启表情时添加表情按钮
            screen.addCommand(new Command("表情", Command.BACK, 2));
        }
        screen.setCommandListener(this);
        MainCanvas.setDisplayable(screen);
    }

    /**
     * 解析输入框的索引
     *
     * @param line 缓冲区的文本
     * @param pos  缓冲区起始位置
     * @return 结果索引
     */
    private static int parseFieldIndex(String line, int pos) {
        // Reads the character just before the option's ')'. It counts as an index only when it is
        // a digit preceded by '-'. Example: (num-2) gives 2, while (num) or (num2) give 0.
        int idx = line.indexOf(')', pos) - 1;
        char ch;
        if ((ch = line.charAt(idx)) < '0' || ch > '9' || line.charAt(idx - 1) != '-') {
            return 0;
        }

        return line.charAt(idx) - 48;
    }

    /**
     * 监听Command事件
     *
     * @param command       按下的按钮
     * @param displayable 输入法弹窗屏幕
     */
    public final void commandAction(Command command, Displayable displayable) {
        // 如果是输入法弹窗点击
        if (displayable == screen) {
            // The main canvas is shown again before the text is read. With a chatfb prefix an
            // empty entry sends nothing. With two or more fields the \036 separators keep content
            // non-empty, so that check only applies to a single field or a TextBox.
            if ("确定".equals(command.getLabel())) {
                // 点击了确定
                MainCanvas.setDisplayable(MainCanvas.instance);
                // 返回原界面
                String content = null;
                if (useTextBox) {
                    // TextBox
                    // 得到文字
                    content = filterText(((TextBox) screen).getString());
                    if ("".equals(content) && prefix.startsWith("chatfb")) {
                        return;
                    }
                    // 管道
                    content = prefix + content;
                } else {
                    // 多个输入框按照 \036 分词得到文字
                    content = filterText(fields[0].getString());
                    for (int i = 1; i < fields.length; i++) {
                        content = content + '\036' + filterText(fields[i].getString());
                    }

                    if ("".equals(content) && prefix.startsWith("chatfb")) {
                        return;
                    }
                    // 管道
                    content = prefix + content;
                }

                // content is empty only when both the prefix and the entry are, and then a single
                // question mark is sent.
                if ("".equals(content)) {
                    // 内容为空
                    MainCanvas.sendMessage("?");
                    return;
                }

                MainCanvas.sendMessage(content);
                return;
            }

            if ("表情".equals(command.getLabel())) {
                // 表情
                MainCanvas.setDisplayable(this);
                repaint();
            }
        }
    }

    /**
     * 过滤字符串
     *
     * @param text 字符串
     * @return 被过滤后的字符串
     */
    private static String filterText(String text) {
        StringBuffer buffer = new StringBuffer(text);
        // { }
        Vector openBraces = new Vector();
        int start = 0;
        // Scans left to right, deleting control characters and stray '}' and stepping i back so
        // the next character is not skipped. Open braces are stacked by index, and a '}' pairs
        // with the latest one. A name not in MainCanvas.iconNames has its whole tag replaced by
        // {:-D}, with i set on the new '}'. Example: a{xy}b{ becomes a{:-D}b when xy is not an
        // icon name.
        for (int i = 0; i < buffer.length(); i++) {
            // 是换行或者非法字符
            if (buffer.charAt(i) == '\n' || buffer.charAt(i) == '\r' || buffer.charAt(i) < ' ') {
                buffer.deleteCharAt(i--);
            } else if (buffer.charAt(i) == '{') {
                // 起始处位置
                openBraces.addElement(new Integer(i));
            } else if (buffer.charAt(i) == '}') {
                if (openBraces.size() == 0) {
                    // openBraces等于0 ，即出现了独立的'}' 例如 sad}d
                    buffer.deleteCharAt(i--);
                } else {
                    // 此时 i 处为 }
                    // name 为 起始和}之间的文字
                    String name = buffer.toString().substring(
                            ((Integer) openBraces.lastElement()).intValue() + 1, i);

                    boolean isEmotion = false;
                    // 表情搜索
                    for (int j = 0; j < MainCanvas.iconNames.length; j++) {
                        if (name.equals(MainCanvas.iconNames[j])) {
                            isEmotion = true;
                            break;
                        }
                    }
                    // 未找到表情，即替换为 {:-D}
                    if (!isEmotion) {
                        start = ((Integer) openBraces.lastElement()).intValue();
                        buffer.delete(start, i + 1);
                        buffer.insert(start, "{:-D}");
                        i = start + 4;
                    }
                    openBraces.removeElementAt(openBraces.size() - 1);
                }
            }
        }

        // Leftover '{' are deleted from the highest index down, so each removal leaves the stored
        // positions of earlier braces valid.
        while (openBraces.size() > 0) {
            // 还有头标识说明尾标识丢失了, 直接去掉
            buffer.deleteCharAt(((Integer) openBraces.lastElement()).intValue());
            openBraces.removeElementAt(openBraces.size() - 1);
        }

        return buffer.toString();
    }

    /**
     * 绘制表情系统页面
     * @param g 画笔
     */
    protected final void paint(Graphics g) {
        // The box is 100 pixels high, or the canvas height if that is smaller. The title row and 8
        // pixels of padding are taken off before the rest is split into three rows. Example:
        // canvas height 80 and font height 16 give cells of (80-16-8)/3 = 18 pixels.
        int boxHeight = 100 > getHeight() ? getHeight() : 100;
        int cellHeight = (boxHeight - MainCanvas.fontHeight - 8) / 3;
        int left = (getWidth() - 100) / 2;
        int top = (getHeight() - boxHeight) / 2;
        // On screens at least 208 wide the frame widens to 130 pixels, starting 15 to the left,
        // while the grid keeps its 100-pixel position.
        if (MainCanvas.screenWidth >= 208) {
            // 白色的底
            g.setColor(0xffffff);
            g.fillRect(left - 15, top, 130, boxHeight);

            // 黑色
            g.setColor(0);
            g.drawRect(left - 15, top, 129, boxHeight - 1);

            // 标题栏背景 黑色
            g.fillRect(left + 2 - 15, top + 2, 126, MainCanvas.fontHeight);
        } else {
            // 白色的底
            g.setColor(0xffffff);
            g.fillRect(left, top, 100, boxHeight);

            // 黑色
            g.setColor(0);
            g.drawRect(left, top, 99, boxHeight - 1);

            // 标题栏背景 黑色
            g.fillRect(left + 2, top + 2, 96, MainCanvas.fontHeight);
        }

        g.setColor(0xffffff);
        g.setFont(MainCanvas.font);
        g.drawString("按数字键选择", getWidth() / 2, top + 2, 17);
        g.setColor(0);

        int rowY = top + 4 + MainCanvas.fontHeight;
        // 3x3 表情
        for (int i = 0; i < 3; i++) {
            int cellX = left + 2;
            for (int k = 0; k < 3; k++) {
                g.setClip(cellX, rowY, 33, cellHeight);
                g.drawString(String.valueOf(i * 3 + k + 1), cellX, rowY, 20);
                // 绘制表情
                cellX += 10;
                // Each cell is 33 pixels wide, with the key digit at its left and the icon 10
                // pixels in. The icon number is emojiPage*9 + row*3 + column; on page 1 the
                // bottom-left cell, key 7, shows icon 15.
                MainCanvas.instance.drawIcon(g, cellX, rowY, emojiPage * 9 + i * 3 + k);
                cellX += 23;
            }
            rowY += cellHeight;
        }
        // 表情页底部
        MainCanvas.instance.drawDot(g, left + 2, top + boxHeight - 11, 0);
        MainCanvas.instance.drawDot(g, left + 87, top + boxHeight - 11, 1);

    }

    /**
     * 按键的功能映射
     * @param keyCode 按键的状态码
     */
    public final void keyPressed(int keyCode) {
        // 点击了数字 1-9
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM1 to KEY_NUM9 are consecutive key codes, so the difference gives 0 to 8,
            // matching the digit shown in paint. In Form mode the tag always goes into the first
            // field. The tag is added only when it fits the max size; otherwise it is dropped, but
            // the input screen is still shown again.
            String emoji = "{" + MainCanvas.iconNames[keyCode - Canvas.KEY_NUM1 + emojiPage * 9] + "}";
            if (useTextBox) {
                // TextBox 模式下表情加到显示的文本框里
                TextBox textBox = (TextBox) screen;
                if (textBox.size() + emoji.length() <= textBox.getMaxSize()) {
                    textBox.insert(emoji, textBox.size());
                }
            } else if (fields[0].getString().length() + emoji.length() <= fields[0].getMaxSize()) {
                fields[0].setString(fields[0].getString() + emoji);
            }
            MainCanvas.setDisplayable(screen);
            return;
        }
        // -6/-7 键返回输入界面
        if (keyCode == -6 || keyCode == -7) {
            MainCanvas.setDisplayable(screen);
            return;
        }
        // 左右方向键或者4/6按钮
        if (keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
            // 切换表情页
            emojiPage = 1 - emojiPage;
            // The page has just flipped between 0 and 1, so only icons 0 to 17 are reachable.
            repaint();
        }
    }
}
