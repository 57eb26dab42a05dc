/*
 * Loads a sprite sheet from a byte blob holding the cell size, per-sequence frame lists and an
 * embedded image, and can recolor the image's palette before decoding it. The image is one row of
 * equal-width cells. The draw methods clip the Graphics to one cell and shift the whole image so
 * the chosen cell lands under the clip. Frame bytes 128 to 254 pick cell frame-128 drawn mirrored
 * through DirectGraphics, and 255 draws nothing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmojiSprite {
    String name;
    int width;
    int height;
    private byte sequenceCount;
    /**
     * Holds sequenceCount+1 positions into frameData; sequence s owns entries frameOffsets[s] up
     * to frameOffsets[s+1], so equal neighbours mean an empty sequence.
     */
    byte[] frameOffsets;
    byte[] frameData;
    private Image image = null;
    private int columns;
    private DirectGraphics directGraphics;

    /**
     * Header layout as read here: bytes 2 and 3 are the unsigned cell width and height, and byte 6
     * is the sequence count n. Then come n+1 offsets from byte 7 and the frame bytes from 8+n. The
     * image runs from 8+n plus the last offset to the end of data.
     */
    public EmojiSprite(byte[] data, String spriteName) {
        this.name = spriteName;
        this.width = data[2] & 255;
        this.height = data[3] & 255;
        this.sequenceCount = data[6];
        this.frameOffsets = new byte[this.sequenceCount + 1];
        System.arraycopy(data, 7, this.frameOffsets, 0, this.sequenceCount + 1);
        byte frameDataLength = data[7 + this.sequenceCount];
        this.frameData = new byte[this.frameOffsets[this.sequenceCount]];
        System.arraycopy(data, 8 + this.sequenceCount, this.frameData, 0, frameDataLength);
        char colorLetter;
        int colorIndex;
        int[][] palettes;
        // A name ending in a letter picks a color row: uppercase uses MapScreen.palette and
        // lowercase uses MapScreen.loadedPalette. 'A' or 'a' maps to row 1, since row 0 holds the
        // source colors. Other characters at or above 'A' only print. Recoloring edits data in
        // place, so it must come before createImage reads those bytes.
        if ((colorLetter = spriteName.charAt(spriteName.length() - 1)) >= 'A') {
            System.out.println(new StringBuffer().append("need change char color ").append(colorLetter).toString());
            byte[] paletteChunk;
            if (colorLetter >= 'A' && colorLetter <= 'Z') {
                colorIndex = colorLetter - 65 + 1;
                palettes = MapScreen.palette;
                paletteChunk = MapScreen.readBlob(data, 8 + this.sequenceCount + frameDataLength + 37);
                recolor(colorIndex, paletteChunk, palettes);
                MapScreen.appendCrc(paletteChunk, data, paletteChunk.length, 8 + this.sequenceCount + frameDataLength + 37);
            } else if (colorLetter >= 'a' && colorLetter <= 'z') {
                colorIndex = colorLetter - 97 + 1;
                palettes = MapScreen.loadedPalette;
                paletteChunk = MapScreen.readBlob(data, 8 + this.sequenceCount + frameDataLength + 37);
                recolor(colorIndex, paletteChunk, palettes);
                MapScreen.appendCrc(paletteChunk, data, paletteChunk.length, 8 + this.sequenceCount + frameDataLength + 37);
            }
        }
        this.image = Image.createImage(data, 8 + this.sequenceCount + frameDataLength, data.length - (8 + this.sequenceCount + frameDataLength));
        this.columns = this.image.getWidth() / this.width;
    }

    /**
     * Walks RGB triplets from byte 4 of the chunk. A color found at palettes[0][j] becomes
     * palettes[colorIndex][j], and only the first match counts. The color is left alone when the
     * table has no row colorIndex. Example: colorIndex 2 and a triplet equal to palettes[0][3]
     * takes the value of palettes[2][3].
     */
    private static void recolor(int colorIndex, byte[] paletteChunk, int[][] palettes) {
        for (int i = 4; i < paletteChunk.length; i += 3) {
            int rgb = (0xFF & paletteChunk[i]) << 16 | (0xFF & paletteChunk[i + 1]) << 8 | (0xFF & paletteChunk[i + 2]);
            for (int j = 0; j < palettes[0].length; j++) {
                if (rgb == palettes[0][j]) {
                    if (palettes.length > colorIndex) {
                        paletteChunk[i] = (byte) ((palettes[colorIndex][j] >> 16) & 255);
                        paletteChunk[i + 1] = (byte) ((palettes[colorIndex][j] >> 8) & 255);
                        paletteChunk[i + 2] = (byte) (palettes[colorIndex][j] & 255);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The cell box has its bottom at y and its centre at x+8. The frame is
     * frameData[frameOffsets[sequence] + tick % length], so a rising tick cycles through the
     * sequence. A sequence past the table, an empty sequence or frame 255 draws nothing, and
     * exceptions are printed together with the sprite name.
     */
    public final void drawFrame(Graphics g, int x, int y, int sequence, int tick) {
        try {
            g.setClip(x + 8 - this.width / 2, y - this.height, this.width, this.height);
            if (sequence >= this.sequenceCount) {
                return;
            }

            if (this.frameOffsets[sequence + 1] - this.frameOffsets[sequence] == 0) {
                return;
            }

            int frame;
            if (((frame = this.frameData[this.frameOffsets[sequence] + tick % (this.frameOffsets[sequence + 1] - this.frameOffsets[sequence])] & 255) & 255) >= 255) {
                return;
            }

            int offsetX;
            if (frame >= 128) {
                frame -= 128;
                offsetX = x + (8 - this.width / 2);
                this.directGraphics = DirectUtils.getDirectGraphics(g);
                g.setClip(offsetX, y - this.height, this.width, this.height);
                // Flipping mirrors the whole image, so cell c lands at imageWidth - width*(c+1)
                // from the left, and shifting left by that amount puts it under the clip. Example:
                // a 96-wide image of 24-wide cells with frame 129 gives c=1 and a shift of 48.
                this.directGraphics.drawImage(this.image, offsetX - (this.image.getWidth() - this.width * (frame + 1)), y - this.height, 20, 8192);
            } else {
                // An unmirrored cell c sits at width*c in the image, so the image moves left by
                // that much.
                offsetX = x + (8 - this.width / 2 - this.width * frame);
                g.drawImage(this.image, offsetX, y - this.height, 20);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("add bad name a").append(name).toString());
            e.printStackTrace();
        }

    }

    /**
     * Always reads from sequence 0, with the left edge at x and the bottom at y. The clip is
     * limited to the strip viewX..viewX+viewWidth and to 24 pixels of height. Example: width 24, x
     * 10 and viewX 20 give clipX 20 and clipWidth 14; a sprite wholly left of viewX gets width 0.
     */
    public final void drawClipped(Graphics g, int x, int y, int sequence, int tick, int viewX, int viewWidth) {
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
        if (0 < this.sequenceCount) {
            if (this.frameOffsets[1] - this.frameOffsets[0] == 0) {
                return;
            }

            index = this.frameData[this.frameOffsets[0] + tick % (this.frameOffsets[1] - this.frameOffsets[0])];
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

    public final void drawForState(Graphics g, GameChannel gameState, int x, int y, int tick) {
        // 首次绘制时记录精灵宽高
        if (gameState.width == 0) {
            gameState.width = this.width;
            gameState.height = this.height;
        }

        this.drawFrame(g, x, y, gameState.facing, tick);
    }

    /**
     * Index i draws column i/2, plain when i is even and mirrored when odd, centred vertically on
     * y. Beyond 2*columns, names starting with 53 or 54 continue into sprite 'a'+name at index
     * i-2*columns; for example, 4 columns and index 11 give index 3 there. Any other sprite draws
     * cell 0 of sprite 14 and queues a message.
     */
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
