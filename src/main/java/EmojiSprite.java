import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmojiSprite {
    String name;
    int width;
    int height;
    private byte frameCount;
    byte[] frameOffsets;
    byte[] frameData;
    private Image image = null;
    private int columns;
    private DirectGraphics directGraphics;

    public EmojiSprite(byte[] buffer, String chapter) {
        this.name = chapter;
        this.width = buffer[2] & 255;
        this.height = buffer[3] & 255;
        this.frameCount = buffer[6];
        this.frameOffsets = new byte[this.frameCount + 1];
        System.arraycopy(buffer, 7, this.frameOffsets, 0, this.frameCount + 1);
        byte palette = buffer[7 + this.frameCount];
        this.frameData = new byte[this.frameOffsets[this.frameCount]];
        System.arraycopy(buffer, 8 + this.frameCount, this.frameData, 0, palette);
        char sign;
        int cright;
        int[][] palettes;
        if ((sign = chapter.charAt(chapter.length() - 1)) >= 'A') {
            System.out.println(new StringBuffer().append("need change char color ").append(sign).toString());
            byte[] jpeg;
            if (sign >= 'A' && sign <= 'Z') {
                cright = sign - 65 + 1;
                palettes = MapScreen.palette;
                jpeg = MapScreen.readBlob(buffer, 8 + this.frameCount + palette + 37);
                recolor(cright, jpeg, palettes);
                MapScreen.appendCrc(jpeg, buffer, jpeg.length, 8 + this.frameCount + palette + 37);
            } else if (sign >= 'a' && sign <= 'z') {
                cright = sign - 97 + 1;
                palettes = MapScreen.chapterData;
                jpeg = MapScreen.readBlob(buffer, 8 + this.frameCount + palette + 37);
                recolor(cright, jpeg, palettes);
                MapScreen.appendCrc(jpeg, buffer, jpeg.length, 8 + this.frameCount + palette + 37);
            }
        }
        this.image = Image.createImage(buffer, 8 + this.frameCount + palette, buffer.length - (8 + this.frameCount + palette));
        this.columns = this.image.getWidth() / this.width;
    }

    private static void recolor(int color, byte[] jpeg, int[][] colors) {
        for (int i = 4; i < jpeg.length; i += 3) {
            int rgb = (0xFF & jpeg[i]) << 16 | (0xFF & jpeg[i + 1]) << 8 | (0xFF & jpeg[i + 2]);
            for (int j = 0; j < colors[0].length; j++) {
                if (rgb == colors[0][j]) {
                    if (colors.length > color) {
                        jpeg[i] = (byte) ((colors[color][j] >> 16) & 255);
                        jpeg[i + 1] = (byte) ((colors[color][j] >> 8) & 255);
                        jpeg[i + 2] = (byte) (colors[color][j] & 255);
                    }
                    break;
                }
            }
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int spriteIndex, int direction) {
        try {
            g.setClip(x + 8 - this.width / 2, y - this.height, this.width, this.height);
            int idx = 0;
            if (spriteIndex >= this.frameCount) {
                return;
            }

            if (this.frameOffsets[spriteIndex + 1] - this.frameOffsets[spriteIndex] == 0) {
                return;
            }

            int index;
            if (((index = this.frameData[this.frameOffsets[spriteIndex] + direction % (this.frameOffsets[spriteIndex + 1] - this.frameOffsets[spriteIndex])] & 255) & 255) >= 255) {
                return;
            }

            int offsetX;
            if (index >= 128) {
                index -= 128;
                offsetX = x + (8 - this.width / 2);
                this.directGraphics = DirectUtils.getDirectGraphics(g);
                g.setClip(offsetX, y - this.height, this.width, this.height);
                this.directGraphics.drawImage(this.image, offsetX - (this.image.getWidth() - this.width * (index + 1)), y - this.height, 20, 8192);
            } else {
                offsetX = x + (8 - this.width / 2 - this.width * index);
                g.drawImage(this.image, offsetX, y - this.height, 20);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("add bad name a").append(name).toString());
            e.printStackTrace();
        }

    }

    public final void drawClipped(Graphics g, int x, int y, int spriteIndex, int direction, int viewX, int viewWidth) {
        int clipWidth = this.width;
        int clipX = x;
        if (x <= viewX) {
            clipX = viewX;
            if ((clipWidth = this.width + x - viewX) < 0) {
                clipWidth = 0;
            }
        }

        if (x > viewX + viewWidth - this.width) {
            clipWidth = viewX + viewWidth - x;
        }

        g.setClip(clipX, y - this.height, clipWidth, 24);
        byte index = this.frameData[0];
        if (0 < this.frameCount) {
            if (this.frameOffsets[1] - this.frameOffsets[0] == 0) {
                return;
            }

            index = this.frameData[this.frameOffsets[0] + direction % (this.frameOffsets[1] - this.frameOffsets[0])];
        }

        int frame = index & 255;
        if (frame >= 128 && frame < 255) {
            // 镜像帧：与 drawFrame 一样水平翻转整图，再对齐到第 frame - 128 格
            DirectUtils.getDirectGraphics(g).drawImage(this.image, x - (this.image.getWidth() - this.width * (frame - 127)), y, 36, 8192);
        } else if (frame < 255) {
            x += -this.width * index;
            g.drawImage(this.image, x, y, 36);
        }
    }

    public final void drawForState(Graphics g, GameChannel gameState, int x, int y, int facing) {
        // 首次绘制时记录精灵宽高
        if (gameState.frameCounter == 0) {
            gameState.frameCounter = this.width;
            gameState.offsetY = this.height;
        }

        this.drawFrame(g, x, y, gameState.facing, facing);
    }

    public final void drawIndexed(Graphics g, int x, int y, int index) {
        g.setClip(x, y - this.height / 2, this.width, this.height);
        if (index < this.columns << 1) {
            if (index % 2 == 1) {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                g.setClip(x, y - this.height / 2, this.width, this.height);
                x -= this.image.getWidth();
                x += this.width + this.width * ((index - 1) / 2);
                directGraphics.drawImage(this.image, x, y, 6, 8192);
            } else {
                g.drawImage(this.image, x - this.width * (index / 2), y, 6);
            }
        } else if (!"53".equals(this.name) && !"54".equals(this.name) && this.name.indexOf("53") != 0 && this.name.indexOf("54") != 0) {
            System.out.println("index 超范围，显示'提'字");
            GameChannel.getImage("14").drawIndexed(g, x, y, 0);
            MainCanvas.pendingEvents.addElement(new StringBuffer().append("<msg>ch name ").append(this.name).append(" index ").append(index).toString());
        } else {
            EmojiSprite extra;
            if ((extra = GameChannel.getImage(new StringBuffer().append("a").append(this.name).toString())) != null && extra.columns << 1 > index - (this.columns << 1)) {
                extra.drawIndexed(g, x, y, index - (this.columns << 1));
            }
        }

    }
}
