package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calrarel.CalraRel;

/**
 * Draws level tiles into the frame that GameCore paints, relative to the view box.
 */
public final class LevelRenderer {
	static {
		CalraRel.classLoaded("bm");
	}

	public static LevelRenderer defaultRenderer = new LevelRenderer();

	/** The size of the level's obstacle cells. */
	public int cellWidth, cellHeight;

	/** The frame being painted. */
	public Graphics graphics;

	/** Draws the tile with its top left corner at x, y of the level; depth is its y for ordering. */
	public final void paintTile(Box view, int tile, int x, int y, int depth) {
		Image column = GameUtils.columnOf(tile);
		if (column == null)
			return;
		int size = column.getWidth();
		int top = (tile & 0xff) * size;
		// This skips an index past the bottom of the strip. A 64-pixel strip of 16-pixel tiles
		// holds indices 0 to 3 only.
		if (top + size > column.getHeight())
			return;
		// Level coordinates become frame coordinates by subtracting the view's top left corner.
		graphics.drawRegion(column, 0, top, size, size, Sprite.TRANS_NONE, x - view.getX(), y - view.getY(),
				Graphics.TOP | Graphics.LEFT);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bm");
		defaultRenderer = new LevelRenderer();
	}

	public static void staticSuperCleaningRoutine() {
		defaultRenderer = null;
	}
}
