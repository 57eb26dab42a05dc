import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implementers are stacked as layers; each call either consumes the input or hands it down.
 */
interface ChatHandler {

    /** 绘制窗口。 */
    abstract void paint(Graphics g);

    /** 处理按键：返回 -1000 表示按键已处理，否则返回交给下一层的键值。 */
    abstract int handleKey(int key);

    /** 处理触屏点击：返回 null 表示点击已处理，否则返回交给下一层的坐标。 */
    abstract int[] handlePointer(int[] point);

    /** 处理事件队列：返回 0 时，本帧的按键、点击和其余事件继续交给下一层。 */
    abstract byte handleEvents(Vector events);
}
