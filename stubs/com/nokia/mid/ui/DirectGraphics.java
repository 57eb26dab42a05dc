/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no
 * registry serves. drawImage takes Nokia's manipulation bits (FLIP_HORIZONTAL 8192,
 * FLIP_VERTICAL 16384, ROTATE_90/180/270 90/180/270) and draws through the MIDP 2.0
 * Graphics.drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & 8192) != 0;
        boolean flipV = (manipulation & 16384) != 0;
        int rotation = (manipulation & 0x1FFF) % 360;
        // Nokia rotates counter-clockwise; MIDP's ROT transforms turn clockwise.
        int transform;
        if (flipH && flipV) {
            rotation = (rotation + 180) % 360;
            transform = rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        } else if (flipH || flipV) {
            if (flipV) {
                rotation = (rotation + 180) % 360;
            }
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT270 : rotation == 180 ? Sprite.TRANS_MIRROR_ROT180
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_MIRROR;
        } else {
            transform = rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
