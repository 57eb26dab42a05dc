/**
 * 表单的一行: 文字 (MenuItem) 和输入框 (MessageBubble) 依次排列
 */
public final class TextLine {
    /**
     * Parts keep the order in which they were added.
     */
    Object[] parts = new Object[0];
    /** 输入框的个数 */
    int inputCount;
    int width, height;

    final void add(MenuItem item) {
        append(item, item.width, item.height);
    }

    final void add(MessageBubble bubble) {
        inputCount++;
        append(bubble, bubble.width, bubble.height);
    }

    /**
     * Each add copies the array into one that is one element longer; width is the sum of the part
     * widths, height the largest part height.
     */
    private void append(Object part, int w, int h) {
        Object[] grown = new Object[parts.length + 1];
        System.arraycopy(parts, 0, grown, 0, parts.length);
        grown[parts.length] = part;
        parts = grown;
        width += w;
        if (height < h) height = h;
    }

    /** 表单回复: 只有输入框的内容 */
    public final String toString() {
        // Only input-box texts are joined, in order and with no separator; text items add nothing.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof MessageBubble) sb.append(parts[i].toString());
        }
        return sb.toString();
    }
}
