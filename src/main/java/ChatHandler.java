import java.util.Vector;

import javax.microedition.lcdui.Graphics;

interface ChatHandler {

    /** 绘制窗口。 */
    abstract void paint(Graphics g);

    /** 获取模式值。 */
    abstract int getMode(int state);

    /** 转换传递过来的参数。 */
    abstract int[] transformValues(int[] key);

    /** 控制列表。 */
    abstract byte handleList(Vector v);
}
