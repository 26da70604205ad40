package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves: only the image
 * drawing with a horizontal flip that SpriteSheet3 (game unnamed.Main) uses.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;

	/** Draws img at x, y by anchor, mirrored left to right when manipulation is FLIP_HORIZONTAL. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
