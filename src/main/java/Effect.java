/*
 * Draws one floating battle effect per frame and reports when it has run its course. The first
 * update call fixes startTime from the caller's frame counter. Each later call turns elapsed
 * frames over the effect's life into a position between (x, y) and (endX, endY). kind then picks
 * how to draw it: digits from the number strip, a rounded speech box, or shadowed banner text.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 战斗画面上的一个浮动效果：文字横幅、对白或伤害数字
 */
public final class Effect {
	/** 效果被显示的帧数（duration 为 0 时，即对白与伤害数字） */
	private static final int DEFAULT_LIFE = 10;

	/** 0 = 文字横幅, 1 = 对白, 2 = 伤害数字 */
	int kind;
	/** 对白或伤害数字的内容 */
	String label;
	/** 对白的颜色 / 伤害数字在 "num" 图中的行 (0..2) */
	byte variant;
	/** 横幅文字 */
	String text;
	/** 横幅文字的像素宽度 (measure) */
	int width;
	int x;
	int y;
	int endX;
	int endY;
	/** 0 = 静止, 2 = 从 y 升到 endY, 3 = 从 x 滑到 endX（以 x 为文字中心） */
	int motion;
	/** 持续帧数，0 表示取 DEFAULT_LIFE */
	int duration;
	/** 角色属于 0 队：对白框向右展开 */
	boolean mirror;

	/**
	 * -1 means the effect has not been drawn yet; the first update stamps it with that call's
	 * frame number.
	 */
	private int startTime = -1;

	public final void measure() {
		width = MainCanvas.font.stringWidth(text);
	}

	/** 画一帧，效果结束时返回 true */
	public final boolean update(Graphics g, int now) {
		if (startTime < 0) {
			startTime = now;
		}
		int life = duration > 0 ? duration : DEFAULT_LIFE;
		int elapsed = now - startTime;
		// Clamping holds the interpolation at its end point once the life is over, e.g. life 10
		// and 14 frames elapsed is treated as 10.
		if (elapsed > life) {
			elapsed = life;
		}
		int drawX = x;
		int drawY = y;
		if (motion == 2) {
			// With y = 100, endY = 80, life 10 and 5 frames elapsed, drawY = 100 + (-20) * 5 / 10
			// = 90.
			drawY = y + (endY - y) * elapsed / life;
		} else if (motion == 3) {
			// width comes from measure(); if it was never called it is 0 and the text starts at x
			// rather than being centred on it.
			drawX = x + (endX - x) * elapsed / life - (width >> 1);
		}
		if (kind == 2) {
			// 角色中心在 x + 16 (x = prevX - 8)
			MainCanvas.instance.drawNumber(g, drawX + 16 - label.length() * 7 / 2, drawY, label, variant, -1);
		} else if (kind == 1) {
			int textWidth = MainCanvas.font.stringWidth(label);
			// A mirrored box starts at the creature's centre and grows right; otherwise it ends
			// there, 8 pixels of padding included.
			int boxX = mirror ? drawX + 16 : drawX + 16 - textWidth - 8;
			if (boxX < 0) {
				boxX = 0;
			}
			// The box is clamped to the left edge first, then to the right, so on a narrow screen
			// the right-edge limit wins.
			if (boxX > MainCanvas.screenWidth - textWidth - 9) {
				boxX = MainCanvas.screenWidth - textWidth - 9;
			}
			int boxY = drawY - MainCanvas.fontHeight - 2;
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0xffffff);
			g.fillRoundRect(boxX, boxY, textWidth + 8, MainCanvas.fontHeight + 2, 8, 8);
			g.setColor(0);
			g.drawRoundRect(boxX, boxY, textWidth + 8, MainCanvas.fontHeight + 2, 8, 8);
			g.setColor(variant == 1 ? 0xC00000 : variant == 2 ? 0x0000C0 : 0);
			g.drawString(label, boxX + 4, boxY + 1, Graphics.LEFT | Graphics.TOP);
		} else {
			MainCanvas.drawText(g, drawX + 1, drawY + 1, text, 0, Graphics.LEFT | Graphics.TOP);
			MainCanvas.drawText(g, drawX, drawY, text, 0xffffff, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// With life 10, this returns true on the call where 9 frames have elapsed, so the effect
		// is drawn 10 times.
		return now - startTime + 1 >= life;
	}
}
